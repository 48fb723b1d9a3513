/*
 * Drives subscription billing through BillingHelper and mirrors the owned subscription into
 * PreferenceStore feature flags. The constructor starts asynchronous setup; once it succeeds,
 * setupDone is set and prices and inventory are loaded, and the inventory result decides which
 * flags are on. launchPurchase starts a purchase flow whose outcome arrives only after the hosting
 * Activity forwards its onActivityResult here. Every entry point and callback checks helper and
 * setupDone first, so after dispose or a failed setup they only log.
 */
package billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenremex.security.util.AnalyticsApplication;
import com.fenremex.security.util.PreferenceStore;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import zms.LicenseActivity;

public class BillingManager {

	private Context context;
	private BillingHelper helper;
	private boolean setupDone = false;
	private FirebaseAnalytics analytics;

	/**
	 * Static, so shared by every instance and written by both listeners; null until an owned or
	 * newly bought subscription is seen.
	 */
	public static SubscriptionPeriod period;
	/**
	 * Holds the purchase time of the matched subscription; -1 means the last inventory query found
	 * none.
	 */
	public static long expiryTime = -1;

	public BillingManager(Context context) {
		this.context = context;
		// The application context must be an AnalyticsApplication, otherwise this cast throws
		// ClassCastException before any billing work.
		analytics = ((AnalyticsApplication) context.getApplicationContext()).getAnalytics();
		// In-app billing is only set up for the ZMS build
		if (!"WATCHDOG".equalsIgnoreCase("ZMS")) {
			return;
		}
		// Any nonzero result skips setup and leaves helper null, so the public methods and
		// listeners return early.
		if (LicenseActivity.initLicenseState(context) != 0) {
			return;
		}
		helper = new BillingHelper(context, com.fenremex.security.util.AppUtils.getLicenseKey());
		helper.enableDebugLogging(false);
		helper.startSetup(new BillingHelper.SetupFinishedListener() {
			@Override
			public void onIabSetupFinished(BillingResult result) {
				if (!result.isSuccess()) {
					Log.e("Billing", "Setup Error");
					return;
				}

				// A dispose that ran before this callback leaves helper null, and this check stops
				// work on a released helper.
				if (helper == null) {
					Log.e("Billing", "Helper null");
					return;
				}
				setupDone = true;
				Log.d("Billing", "Setup ok");
				loadPrices();
				queryInventory();
			}
		});
	}

	private BillingHelper.QueryInventoryListener queryListener = new BillingHelper.QueryInventoryListener() {
		@Override
		public void onQueryInventoryFinished(BillingResult result, Inventory inv) {

			Log.d("Billing", "Query inventory finished.");

			if (helper == null) return;
			if (!setupDone) return;

			if (result.isFailure()) {
				Log.e("Billing", "Query Error:" + result);
			} else {
				PreferenceStore store = PreferenceStore.getInstance(context);
				Purchase purchase;
				// SKUs are tried in this order and only the first owned one is applied; for
				// example, a user owning both premium2 and premium5m gets YEARLY from premium2.
				// The premium SKU alone marks a lifetime license and leaves expiryTime untouched.
				if (inv.getPurchase("com.fenremex.msecurity.premium") != null) {
					period = SubscriptionPeriod.YEARLY;
					store.put("is_life_time", true);
					store.put("prealtime", true);
					store.put("pantikeylogger", true);
					store.put("pautoupdate", true);
				}
				else if ((purchase = inv.getPurchase("com.fenremex.msecurity.premium2")) != null) {
					period = SubscriptionPeriod.YEARLY;
					expiryTime = purchase.getPurchaseTime();
					store.put("prealtime", true);
					store.put("pantikeylogger", true);
					store.put("pautoupdate", true);
				}
				else if ((purchase = inv.getPurchase("com.fenremex.msecurity.premium3")) != null) {
					period = SubscriptionPeriod.YEARLY;
					expiryTime = purchase.getPurchaseTime();
					store.put("prealtime", true);
					store.put("pantikeylogger", true);
					store.put("pautoupdate", true);
				}
				else if ((purchase = inv.getPurchase("com.fenremex.msecurity.premium4")) != null) {
					period = SubscriptionPeriod.YEARLY;
					expiryTime = purchase.getPurchaseTime();
					store.put("prealtime", true);
					store.put("pantikeylogger", true);
					store.put("pautoupdate", true);
				}
				else if ((purchase = inv.getPurchase("com.fenremex.msecurity.premium5m")) != null) {
					period = SubscriptionPeriod.MONTHLY;
					expiryTime = purchase.getPurchaseTime();
					store.put("prealtime", true);
					store.put("pantikeylogger", true);
					store.put("pautoupdate", true);
				}
				else if ((purchase = inv.getPurchase("com.fenremex.msecurity.premium5")) != null) {
					period = SubscriptionPeriod.YEARLY;
					expiryTime = purchase.getPurchaseTime();
					store.put("prealtime", true);
					store.put("pantikeylogger", true);
					store.put("pautoupdate", true);
				}
				else {
					expiryTime = -1;
					store.put("prealtime", false);
					store.put("pantikeylogger", false);
					store.put("pautoupdate", false);
				}
			}
		}
	};

	private BillingHelper.PurchaseFinishedListener purchaseListener = new BillingHelper.PurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(BillingResult result, Purchase purchase) {
			if (helper == null || !setupDone) {
				AnalyticsApplication.logEvent(context, analytics, "Premium", "Result", "r=Error");
			} else if (result.isFailure()) {
				Log.e("Billing", "Purchase Error:" + result);
				AnalyticsApplication.logEvent(context, analytics, "Premium", "Result", "r=Cancel");
			} else {
				// Only the two SKUs that launchPurchase offers are handled; a successful purchase
				// of any other SKU changes nothing and logs no result. Unlike the inventory path,
				// this branch also switches on realtime_protection and anti_keylogger.
				if (purchase.getSku().equals("com.fenremex.msecurity.premium5") || purchase.getSku().equals("com.fenremex.msecurity.premium5m")) {
					PreferenceStore store = PreferenceStore.getInstance(context);
					store.put("prealtime", true);
					store.put("pantikeylogger", true);
					store.put("pautoupdate", true);
					store.put("realtime_protection", true);
					store.put("anti_keylogger", true);

					expiryTime = purchase.getPurchaseTime();
					period = purchase.getSku().equals("com.fenremex.msecurity.premium5")
							? SubscriptionPeriod.YEARLY
							: SubscriptionPeriod.MONTHLY;

					Log.d("Billing", "Purchase successfull.");
					AnalyticsApplication.logEvent(context, analytics, "Premium", "Result", "r=Success");
					new AlertDialog.Builder(context)
							.setMessage("Share your opinion and helps us improve our app for you")
							.setPositiveButton("BEGIN", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/mobileantivirus/premium/survey")));

								}
							}).show();
				}
			}
		}
	};

	public static enum SubscriptionPeriod {
		MONTHLY, YEARLY;
	}

	/**
	 * Filled by loadPrices with the store's formatted price strings; each stays empty until that
	 * succeeds, or if its SKU is missing from the reply.
	 */
	public String monthlyPrice = "", yearlyPrice = "";

	/**
	 * Queries SKU details synchronously through the helper's bound service, using billing API
	 * version 3 and the subs item type, and assigns each price by productId. A nonzero
	 * RESPONSE_CODE leaves both prices unchanged, and a JSON error partway through the list keeps
	 * any price already set.
	 */
	private void loadPrices() {
		ArrayList<String> skuList = new ArrayList<String>();
		skuList.add("com.fenremex.msecurity.premium5");
		skuList.add("com.fenremex.msecurity.premium5m");
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		try {
			Bundle skuDetails = helper.service.getSkuDetails(3, "com.fenremex.msecurity", "subs", querySkus);
			int response = skuDetails.getInt("RESPONSE_CODE");
			if (response == 0) {
				ArrayList<String> responseList = skuDetails
						.getStringArrayList("DETAILS_LIST");
				for (String thisResponse : responseList) {
					JSONObject object = new JSONObject(thisResponse);
					String sku = object.getString("productId");
					String price = object.getString("price");
					switch (sku) {
						case "com.fenremex.msecurity.premium5":
							yearlyPrice = price;
							break;
						case "com.fenremex.msecurity.premium5m":
							monthlyPrice = price;
							break;
					}
				}
			}
		} catch (RemoteException | JSONException e) {
			e.printStackTrace();
		}
	}

	private void queryInventory() {
		if (helper == null || !setupDone) {
			Log.e("Billing", "Setup Error.");
			return;
		}
		if (!helper.isSubscriptionSupported()) {
			Log.e("Billing", "Subscription is not supported.");
			return;
		}
		if (context == null) {
			Log.e("Billing", "Context is null");
			return;
		}
		helper.queryInventoryAsync(queryListener);
	}

	/**
	 * Must be called from the hosting Activity's onActivityResult, because that is how the helper
	 * learns the purchase outcome and calls purchaseListener; a false return is only logged.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (helper == null || !setupDone) return;
		if (!helper.handleActivityResult(requestCode, resultCode, data)) {
			Log.i("Billing", "Error in onActivityResult");
		} else {
			Log.d("Billing", "onActivityResult handled by IABUtil.");
		}
	}

	/**
	 * The activity parameter shadows the context field and is what the purchase UI is launched
	 * from; request code 1001 comes back through onActivityResult.
	 */
	public void launchPurchase(Activity context, SubscriptionPeriod period) {
		if (helper == null || !setupDone) {
			Log.e("Billing", "Setup Error.");
			return;
		}
		if (!helper.isSubscriptionSupported()) {
			Log.e("Billing", "Subscription is not supported.");
			return;
		}
		// While the helper is busy, a second purchase attempt is refused and logged, not queued.
		if (!helper.asyncInProgress) {
			Log.d("Billing", "Buy process has started.");
			switch (period) {
			case MONTHLY:
				helper.launchPurchaseFlow(context, "com.fenremex.msecurity.premium5m",
						1001, purchaseListener);
				break;
			case YEARLY:
				helper.launchPurchaseFlow(context, "com.fenremex.msecurity.premium5",
						1001, purchaseListener);
			}
		} else {
			Log.e("Billing", "Purchase has already been started");
		}
	}

	public boolean isSetupDone() {
		return setupDone;
	}

	/**
	 * Afterwards every method returns early and late callbacks are ignored or logged as errors;
	 * the static period and expiryTime are left as they are.
	 */
	public void dispose() {
		Log.d("Billing", "Destroying helper.");

		if (helper != null) {
			helper.dispose();
			helper = null;
		}

		setupDone = false;
	}
}
