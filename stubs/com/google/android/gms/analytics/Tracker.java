// Sustituto de com.google.android.gms.analytics.Tracker (Google Play services), solo con lo que se usa.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Guarda los hits enviados (los valores fijados con set y la pantalla, más los del hit) y los
 * deja en el log de analytics.
 */
public class Tracker {

    private final String idSeguimiento;
    private final Logger logger;
    private final Map<String, String> valores = new HashMap<>();
    private final List<Map<String, String>> hitsEnviados = new ArrayList<>();

    Tracker(String idSeguimiento, Logger logger) {
        this.idSeguimiento = idSeguimiento;
        this.logger = logger;
    }

    public void set(String clave, String valor) {
        valores.put(clave, valor);
    }

    public void setScreenName(String pantalla) {
        set("pantalla", pantalla);
    }

    /**
     * Stores and logs the hit without uploading it, unlike the SDK, which sends it.
     */
    public void send(Map<String, String> parametros) {
        Map<String, String> hit = new HashMap<>(valores);
        hit.putAll(parametros);
        hitsEnviados.add(hit);
        logger.registrar(idSeguimiento + " " + hit);
    }

    public List<Map<String, String>> getHitsEnviados() {
        return Collections.unmodifiableList(hitsEnviados);
    }
}
