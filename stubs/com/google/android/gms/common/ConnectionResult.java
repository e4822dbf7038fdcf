// Sustituto de com.google.android.gms.common.ConnectionResult (Google Play services), solo con lo que llama la app.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

/**
 * Resultado de una conexión fallida. El sustituto no tiene pantallas de resolución, así que
 * ningún resultado tiene resolución.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;
    /** Hace falta una cuenta con la que iniciar sesión. */
    public static final int SIGN_IN_REQUIRED = 4;

    private final int codigoError;

    public ConnectionResult(int codigoError) {
        this.codigoError = codigoError;
    }

    public boolean hasResolution() {
        // Always false; real results can carry a resolution intent.
        return false;
    }

    public void startResolutionForResult(Activity activity, int codigoPeticion) throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("Sin resolución para el error " + codigoError);
    }

    public int getErrorCode() {
        return codigoError;
    }
}
