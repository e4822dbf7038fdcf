// Stand-in for the in-app billing helper's inventory: the purchases owned, none unless given.
package com.tormerix.fandanztap.util;

import java.util.HashMap;

public class Inventory {

    private final HashMap<String, Purchase> compras = new HashMap<String, Purchase>();

    public boolean hasPurchase(String sku) {
        return compras.containsKey(sku);
    }
}
