package com.tormerix.fandanztap.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Producto de la tienda. El precio es texto: llega del servidor y se sustituye por el precio ya
 * formateado de la tienda de Google Play. La imagen es el nombre de un drawable de la app.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Producto extends Entidad {

    @JsonProperty("sku")
    private String sku = "";
    @JsonProperty("nombre")
    private String nombre = "";
    /**
     * Stays 0 when the server omits cantidad.
     */
    @JsonProperty("cantidad")
    private int cantidad = 0;
    @JsonProperty("precio")
    private String precio = "";
    @JsonProperty("imagen")
    private String imagen = "";

    public String getSku() {
        return sku;
    }

    public String getNombre() {
        return nombre;
    }

    public int getCantidad() {
        return cantidad;
    }

    public String getPrecio() {
        return precio;
    }

    /**
     * precio is the only settable field, so the store's formatted price can replace the server
     * one.
     */
    public void setPrecio(String precio) {
        this.precio = precio;
    }

    public String getImagen() {
        return imagen;
    }
}
