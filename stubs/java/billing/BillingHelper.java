package billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * Stand-in for Google Play billing (the store's in-app billing service), which cannot be reached
 * here. It answers as the store does for a user who has bought nothing: setup succeeds, the
 * inventory holds no purchase, a purchase flow ends cancelled by the user, and no item details are
 * known. No key is checked. Only a test can put a purchase in it (setTestPurchase).
 */
public class BillingHelper {
    // Store response codes
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;

    private static Purchase testPurchase;

    public final BillingService service = new BillingService();
    public boolean asyncInProgress = false;

    public interface SetupFinishedListener {
        void onIabSetupFinished(BillingResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onIabPurchaseFinished(BillingResult result, Purchase purchase);
    }

    // The store's item details: none are known here, so the list it answers is empty.
    public static class BillingService {
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) throws RemoteException {
            Bundle details = new Bundle();
            details.putInt("RESPONSE_CODE", RESULT_OK);
            details.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
            return details;
        }
    }

    /**
     * For tests only: the purchase the store then holds (null for none). Nothing else makes it
     * report a purchase.
     */
    public static void setTestPurchase(Purchase purchase) {
        testPurchase = purchase;
    }

    public BillingHelper(Context context, String publicKey) {
    }

    // The stand-in writes no log of its own.
    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(SetupFinishedListener listener) {
        listener.onIabSetupFinished(new BillingResult(RESULT_OK, "Setup successful."));
    }

    public boolean isSubscriptionSupported() {
        return true;
    }

    public void queryInventoryAsync(QueryInventoryListener listener) {
        Inventory inventory = new Inventory();
        if (testPurchase != null)
            inventory.addPurchase(testPurchase);
        listener.onQueryInventoryFinished(new BillingResult(RESULT_OK, "Inventory refresh successful."), inventory);
    }

    // No store page opens: the flow ends at once, cancelled unless a test put this SKU's purchase in.
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseFinishedListener listener) {
        if (testPurchase != null && testPurchase.getSku().equals(sku))
            listener.onIabPurchaseFinished(new BillingResult(RESULT_OK, "Success"), testPurchase);
        else
            listener.onIabPurchaseFinished(new BillingResult(RESULT_USER_CANCELED, "User canceled."), null);
    }

    // No flow waits for an activity result, so none is handled here.
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }
}
