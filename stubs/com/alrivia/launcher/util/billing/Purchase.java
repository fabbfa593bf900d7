// Stand-in for the Play in-app billing client (not served): one owned in-app product.
package com.alrivia.launcher.util.billing;

public class Purchase {

    private final String sku;
    private final long purchaseTime;

    Purchase(String sku, long purchaseTime) {
        this.sku = sku;
        this.purchaseTime = purchaseTime;
    }

    public String getSku() {
        return sku;
    }

    @Override
    public String toString() {
        return "Purchase: " + sku + " at " + purchaseTime;
    }
}
