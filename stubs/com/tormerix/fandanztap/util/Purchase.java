// Sustituto de la compra del ayudante de facturación: el SKU del producto comprado.
package com.tormerix.fandanztap.util;

public class Purchase {

    private final String sku;

    /**
     * Takes only a SKU, not purchase JSON and signature.
     */
    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
