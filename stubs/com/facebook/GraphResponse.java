// Sustituto de com.facebook.GraphResponse (SDK de Facebook), solo con lo que llama la app.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject json;

    GraphResponse(JSONObject json) {
        this.json = json;
    }

    /** Cuerpo de la respuesta, o null si la petición falló. */
    public JSONObject getJSONObject() {
        return json;
    }
}
