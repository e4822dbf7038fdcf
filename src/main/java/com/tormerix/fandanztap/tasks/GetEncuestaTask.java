/*
 * Fetches the current poll for a user in the device's language and stores it in EncuestaHelper.
 * The request is sent in the background with the user's id, token and language. On the main
 * thread, the response first goes to the application. Only when successNumber is 1 is the whole
 * response object mapped to an Encuesta with Jackson. Any other answer leaves the helper's poll as
 * it was.
 */
package com.tormerix.fandanztap.tasks;

import android.os.AsyncTask;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tormerix.fandanztap.FandanzTapApplication;
import com.tormerix.fandanztap.debug.Logging;
import com.tormerix.fandanztap.helper.EncuestaHelper;
import com.tormerix.fandanztap.model.Usuario;
import com.tormerix.fandanztap.model.encuesta.Encuesta;
import com.tormerix.fandanztap.util.Dispositivo;
import com.tormerix.fandanztap.util.red.HttpManager;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class GetEncuestaTask extends AsyncTask<Void, Void, String> {

    private FandanzTapApplication app;
    private HttpManager httpManager;
    private URL url;
    /**
     * Each task has its own default ObjectMapper, which is used once in onPostExecute.
     */
    private ObjectMapper mapper = new ObjectMapper();
    private Usuario usuario;

    public GetEncuestaTask(Usuario usuario) {
        app = FandanzTapApplication.getInstance();
        this.usuario = usuario;
        this.httpManager = new HttpManager(app);
        try {
            this.url = new URL("https://rhythmgame.example/app/get/poll");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        app.nuevoAsyncTaskEnCurso(this);
    }

    @Override
    protected String doInBackground(Void... params) {
        return this.getEncuesta();
    }

    @Override
    protected void onPostExecute(String respuesta) {
        super.onPostExecute(respuesta);

        app.asyncTaskFinalizado(this, respuesta);

        if (respuesta != null && !respuesta.equals("null")) {
            try {
                JSONObject jsonRespuesta = new JSONObject(respuesta);

                if (jsonRespuesta != null) {
                    if (jsonRespuesta.has("successNumber")) {
                        int exito = jsonRespuesta.getInt("successNumber");
                        if (exito == 1) {
                            // The whole response, successNumber included, is mapped. With default
                            // mapper settings, any key Encuesta does not accept throws
                            // JsonMappingException, and then no poll is stored.
                            Encuesta encuesta = mapper.readValue(jsonRespuesta.toString(), Encuesta.class);
                            EncuestaHelper encuestaHelper = EncuestaHelper.getInstance();
                            encuestaHelper.setEncuesta(encuesta);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Logging.getInstance().showStackTrace(this.getClass(), e);
            } catch (JsonMappingException e) {
                e.printStackTrace();
                Logging.getInstance().showStackTrace(this.getClass(), e);
            } catch (JsonParseException e) {
                e.printStackTrace();
                Logging.getInstance().showStackTrace(this.getClass(), e);
            } catch (IOException e) {
                e.printStackTrace();
                Logging.getInstance().showStackTrace(this.getClass(), e);
            }
        }
    }

    /**
     * Returns HttpManager's answer as it is, null included; the body looks like
     * "idusuario=…&token=…&idioma=…".
     */
    private String getEncuesta() {
        String parametros =
                "idusuario=" + usuario.getId()
                        + "&token=" + usuario.getToken()
                        + "&idioma=" + Dispositivo.getIdioma();
        return httpManager.conectar(url, parametros);
    }
}
