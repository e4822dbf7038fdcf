package com.tormerix.fandanztap.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

/**
 * Se rellena con Jackson a partir de la respuesta completa de /sync/products, que trae además
 * successNumber; por eso se ignoran las claves desconocidas.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Productos extends Entidad {
    @JsonProperty("productos")
    private ArrayList<Producto> listaProductos = new ArrayList<Producto>();

    public ArrayList<Producto> getListaProductos() {
        return listaProductos;
    }

    /**
     * A null sku never matches and gives null. Products after the first one with a given sku are
     * never returned.
     */
    public Producto getProductoPorSku(String sku) {
        for (Producto producto : listaProductos) {
            // Devuelve el primero que coincide, o null si ninguno.
            if (producto.getSku().equals(sku))
                return producto;
        }

        return null;
    }

}
