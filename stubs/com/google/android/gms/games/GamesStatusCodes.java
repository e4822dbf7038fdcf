// Sustituto de com.google.android.gms.games.GamesStatusCodes (Google Play services), solo con lo que se usa.
package com.google.android.gms.games;

public final class GamesStatusCodes {

    public static final int STATUS_OK = 0;
    /** El cliente no está conectado. */
    public static final int STATUS_CLIENT_RECONNECT_REQUIRED = 2;

    private GamesStatusCodes() {
    }
}
