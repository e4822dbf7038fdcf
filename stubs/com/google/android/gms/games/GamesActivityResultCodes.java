// Sustituto de com.google.android.gms.games.GamesActivityResultCodes (Google Play services), solo con lo que se usa.
package com.google.android.gms.games;

public final class GamesActivityResultCodes {

    /** Resultado de una ventana de Games cuando el usuario ha cerrado la sesión desde ella. */
    public static final int RESULT_RECONNECT_REQUIRED = 10001;

    private GamesActivityResultCodes() {
    }
}
