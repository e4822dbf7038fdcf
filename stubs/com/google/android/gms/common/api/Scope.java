// Sustituto de com.google.android.gms.common.api.Scope (Google Play services): permiso pedido al iniciar sesión.
package com.google.android.gms.common.api;

public final class Scope {

    private final String nombre;

    public Scope(String nombre) {
        this.nombre = nombre;
    }

    @Override
    public String toString() {
        return nombre;
    }
}
