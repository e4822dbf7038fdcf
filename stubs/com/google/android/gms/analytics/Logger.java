// Sustituto de com.google.android.gms.analytics.Logger (Google Play services), solo con lo que se usa.
package com.google.android.gms.analytics;

import android.util.Log;

/** Log de analytics: con nivel 0 (verbose) se escribe cada hit enviado, con otro nivel solo se guarda. */
public final class Logger {

    private int nivel = 1;

    public void setLogLevel(int nivel) {
        this.nivel = nivel;
    }

    void registrar(String texto) {
        if (nivel == 0) {
            Log.v("GoogleAnalytics", texto);
        }
    }
}
