// Sustituto de com.google.android.gms.common.api.Api (Google Play services): marca de una API que se añade al cliente.
package com.google.android.gms.common.api;

public final class Api {

    private final String nombre;

    public Api(String nombre) {
        this.nombre = nombre;
    }

    @Override
    public String toString() {
        return nombre;
    }
}
