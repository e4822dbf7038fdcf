// Sustituto de com.facebook.GraphRequest (SDK de Facebook), solo con lo que llama la app.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Petición al Graph API, respondida con los datos de la cuenta del token: "/me" (id, name, email,
 * picture) y "/me/friends" (data con id, name y picture de cada amigo, y summary.total_count).
 * Otra ruta, o un token nulo o caducado, dan una respuesta sin cuerpo. La respuesta llega después,
 * en el hilo principal.
 */
public class GraphRequest {

    private final AccessToken token;
    private final String ruta;
    private Bundle parametros;
    private final Callback callback;

    public GraphRequest(AccessToken token, String ruta, Bundle parametros, HttpMethod metodo, Callback callback) {
        this.token = token;
        this.ruta = ruta;
        this.parametros = parametros;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, final GraphJSONObjectCallback callback) {
        return new GraphRequest(token, "/me", null, HttpMethod.GET,
                respuesta -> callback.onCompleted(respuesta.getJSONObject(), respuesta));
    }

    public final void setParameters(Bundle parametros) {
        this.parametros = parametros;
    }

    public void executeAsync() {
        // Answers from the token's in-memory account with no network call, unlike the SDK, which
        // sends an HTTP request to the Graph API.
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(new GraphResponse(responder())));
    }

    private JSONObject responder() {
        if (token == null || token.isExpired()) {
            return null;
        }
        CuentaFacebook cuenta = token.getCuenta();
        try {
            if ("/me".equals(ruta)) {
                return perfil(cuenta).put("email", cuenta.getEmail());
            } else if ("/me/friends".equals(ruta)) {
                JSONArray amigos = new JSONArray();
                for (CuentaFacebook amigo : cuenta.getAmigos()) {
                    amigos.put(perfil(amigo));
                }
                return new JSONObject().put("data", amigos)
                        .put("summary", new JSONObject().put("total_count", amigos.length()));
            }
        } catch (JSONException e) {
            Log.e("GraphRequest", "Respuesta de " + ruta, e);
        }
        Log.w("GraphRequest", "Ruta sin respuesta: " + ruta + " " + parametros);
        return null;
    }

    private static JSONObject perfil(CuentaFacebook cuenta) throws JSONException {
        return new JSONObject().put("id", cuenta.getId()).put("name", cuenta.getNombre())
                .put("picture", new JSONObject().put("data", new JSONObject().put("url", cuenta.getFotoUrl())));
    }

    public interface Callback {
        void onCompleted(GraphResponse respuesta);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject objeto, GraphResponse respuesta);
    }
}
