// Stand-in for the in-app billing helper's purchase: the bought product's SKU.
package com.tormerix.fandanztap.util;

public class Purchase {

    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
