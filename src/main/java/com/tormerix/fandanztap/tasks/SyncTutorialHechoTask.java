/*
 * Tells the tutorial-done endpoint that the session user has finished the tutorial, sending the
 * user's id and token from a background thread and parsing the reply on the UI thread. It keeps no
 * user of its own; the session user is read at request time.
 */
package com.tormerix.fandanztap.tasks;

import android.os.AsyncTask;

import com.tormerix.fandanztap.FandanzTapApplication;
import com.tormerix.fandanztap.helper.SesionHelper;
import com.tormerix.fandanztap.util.red.HttpManager;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncTutorialHechoTask extends AsyncTask<Void, Void, String> {

    // Gestor de conexiones a internet.
    private HttpManager httpManager;
    private URL url;


    public SyncTutorialHechoTask() {
        httpManager = new HttpManager(FandanzTapApplication.getInstance());

        try {
            url = new URL("https://servidor.example/juego/sync/tutorial/done");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected String doInBackground(Void... params) {
        return syncTutorialHecho();
    }

    @Override
    protected void onPostExecute(String respuesta) {
        super.onPostExecute(respuesta);

        // Null replies are ignored and malformed JSON is only printed, so the task has no visible
        // outcome.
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

    private String syncTutorialHecho() {
        // Both reads happen on the background thread, so the session must hold a user when the
        // request is built, e.g. idusuario=42&token=abc.
        String parametros = "idusuario=" + SesionHelper.getInstance().getUsuario().getId() + "&" +
                "token=" + SesionHelper.getInstance().getUsuario().getToken();

        return httpManager.conectar(url, parametros);
    }

}
