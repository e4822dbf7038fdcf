/*
 * Sends the session user's id, token and advertising flag to the ads sync endpoint from a
 * background thread, then parses the reply on the UI thread. The user is captured when the task
 * object is built, so later session changes do not affect what is sent. Each run is bracketed by
 * nuevoAsyncTaskEnCurso in onPreExecute and asyncTaskFinalizado in onPostExecute, both on the
 * application object.
 */
package com.tormerix.fandanztap.tasks;

import android.os.AsyncTask;

import com.tormerix.fandanztap.FandanzTapApplication;
import com.tormerix.fandanztap.helper.SesionHelper;
import com.tormerix.fandanztap.model.Usuario;
import com.tormerix.fandanztap.util.red.HttpManager;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncPublicidadTask extends AsyncTask<Void, Void, String> {

    private FandanzTapApplication app = FandanzTapApplication.getInstance();

    // Usuario.
    private Usuario usuario = SesionHelper.getInstance().getUsuario();

    // Gestor de conexiones a internet.
    private HttpManager httpManager;

    private URL url;

    public SyncPublicidadTask() {
        httpManager = new HttpManager(app);

        try {
            url = new URL("https://servidor.example/juego/sync/ads");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        app.nuevoAsyncTaskEnCurso(this);
    }

    @Override
    protected void onPostExecute(String respuesta) {
        super.onPostExecute(respuesta);

        app.asyncTaskFinalizado(this, respuesta);

        // A null reply skips parsing, and malformed JSON is only printed, so nothing reaches the
        // user.
        if (respuesta != null) {
            // Conversión del JSON devuelto a objeto.
            JSONObject jsonRespuesta;
            try {
                jsonRespuesta = new JSONObject(respuesta);

                if (jsonRespuesta != null && jsonRespuesta.has("successNumber")) {
                    jsonRespuesta.getInt("successNumber");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        return syncPublicidad();
    }

    private String syncPublicidad() {
        // The boolean prints as true or false; for id 42, token abc and ads off the body is
        // idusuario=42&token=abc&con_publi=false.
        String parametros = "idusuario=" + usuario.getId() + "&" +
                "token=" + usuario.getToken() + "&" +
                "con_publi=" + usuario.isConPublicidad();

        return httpManager.conectar(url, parametros);
    }

}
