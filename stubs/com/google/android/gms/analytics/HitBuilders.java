// Sustituto de com.google.android.gms.analytics.HitBuilders (Google Play services), solo con lo que llama la app.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {

        private final Map<String, String> parametros = new HashMap<>();

        public EventBuilder() {
            parametros.put("tipo", "evento");
        }

        public EventBuilder setCategory(String categoria) {
            parametros.put("categoria", categoria);
            return this;
        }

        public EventBuilder setValue(long valor) {
            parametros.put("valor", Long.toString(valor));
            return this;
        }

        /**
         * Keys tipo, categoria, valor here; Google Analytics uses &t, &ec, &ev instead.
         */
        public Map<String, String> build() {
            return new HashMap<>(parametros);
        }
    }
}
