// Sustituto de com.google.android.gms.common.api.Status (Google Play services), solo con lo que llama la app.
package com.google.android.gms.common.api;

public final class Status {

    private final int codigo;

    public Status(int codigo) {
        this.codigo = codigo;
    }

    public int getStatusCode() {
        return codigo;
    }
}
