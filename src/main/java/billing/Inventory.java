/*
 * Maps each bought SKU to its Purchase. addPurchase is package-private and keys by getSku, so a
 * second purchase of the same SKU replaces the first.
 */
package billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the store holds for this user, by SKU.
 */
public class Inventory {
    private Map<String, Purchase> purchases = new HashMap<>();

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    // The purchase of the SKU, or null when it was not bought
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
