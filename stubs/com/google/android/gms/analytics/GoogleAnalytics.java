// Sustituto de com.google.android.gms.analytics.GoogleAnalytics (Google Play services), solo con lo que se usa.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private static GoogleAnalytics instancia;

    private final Logger logger = new Logger();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context contexto) {
        if (instancia == null) {
            instancia = new GoogleAnalytics();
        }
        return instancia;
    }

    public Logger getLogger() {
        return logger;
    }

    /** Tracker para el id de seguimiento dado (lo pide la clase Application en getDefaultTracker). */
    public Tracker newTracker(String idSeguimiento) {
        return new Tracker(idSeguimiento, logger);
    }
}
