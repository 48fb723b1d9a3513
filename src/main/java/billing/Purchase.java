/*
 * Holds one bought SKU and its purchase time, both set once in the constructor and read through
 * the getters.
 */
package billing;

/**
 * A bought item: its SKU and when it was bought (ms since the epoch).
 */
public class Purchase {
    private String sku;
    private long purchaseTime;

    public Purchase(String sku, long purchaseTime) {
        this.sku = sku;
        this.purchaseTime = purchaseTime;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }
}
