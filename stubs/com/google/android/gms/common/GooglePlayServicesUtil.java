// Sustituto de com.google.android.gms.common.GooglePlayServicesUtil (Google Play services), solo con lo que llama la app.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;

public class GooglePlayServicesUtil {

    /** Los servicios del sustituto están siempre presentes. */
    public static int isGooglePlayServicesAvailable(Context contexto) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * El sustituto no tiene diálogos de error: deja el error en el log y no devuelve diálogo
     * (la app descarta el valor devuelto).
     */
    public static Dialog getErrorDialog(int codigoError, Activity activity, int codigoPeticion) {
        Log.w("GooglePlayServicesUtil", "Error de conexión " + codigoError + " (petición " + codigoPeticion + ")");
        return null;
    }
}
