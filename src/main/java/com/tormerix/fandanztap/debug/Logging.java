package com.tormerix.fandanztap.debug;

import android.util.Log;

/**
 * Clase empleada para leer los diferentes mensajes de log de la aplicación en el logCat.
 * Nos facilitará la forma de obtener la información de forma más general.
 */

public class Logging {

    // Referencia general a nuestra instancia.
    public static Logging logging;

    //Obtenemos la única instancia que tendremos de la propia clase.
    public static Logging getInstance() {

        // Lazy singleton with no synchronization, so separate threads could create separate
        // instances; it holds no state, so this has no effect.
        if (logging == null) {
            logging = new Logging();
        }

        return logging;
    }

    /**
     * Obtenemos una traza en el logCat.
     */

    public void showErrorLog(Class clase, String message) {
        // The tag is the simple class name, so log output can be filtered by class.
        Log.e(clase.getSimpleName(), message);
    }

    /**
     * Obtenemos una traza en el logCat.
     */

    public void showStackTrace(Class clase, Exception ex) {
        // Passing the exception as well prints the full stack trace even when getMessage() is
        // null.
        Log.e(clase.getSimpleName(), ex.getMessage(), ex);
    }
}
