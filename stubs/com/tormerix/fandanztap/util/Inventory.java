// Sustituto del inventario del ayudante de facturación: las compras que se tienen, ninguna salvo que se den.
package com.tormerix.fandanztap.util;

import java.util.HashMap;

public class Inventory {

    private final HashMap<String, Purchase> compras = new HashMap<String, Purchase>();

    public boolean hasPurchase(String sku) {
        // Always false: nothing fills this map.
        return compras.containsKey(sku);
    }
}
