// Stand-in for the Play in-app billing client (not served): the purchases an account owns, as
// one inventory query found them.
package com.alrivia.launcher.util.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    private final Map<String, Purchase> purchases = new HashMap<>();

    Inventory(Map<String, Purchase> owned) {
        purchases.putAll(owned);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
