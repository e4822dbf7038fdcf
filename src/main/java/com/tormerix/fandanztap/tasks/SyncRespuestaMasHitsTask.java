/*
 * Submits the user's answer to the more-hits poll and, when the server confirms it, credits the
 * user with 10 coins and marks that poll as answered. The constructor captures the session user
 * and the answer text, doInBackground posts them, and onPostExecute reads the reply on the UI
 * thread. Whatever the outcome, a registered SyncRespuestaMasHitsListener is told through
 * terminaProcesoEncuestaHits whether the process succeeded.
 */
package com.tormerix.fandanztap.tasks;

import android.os.AsyncTask;

import com.tormerix.fandanztap.FandanzTapApplication;
import com.tormerix.fandanztap.debug.Logging;
import com.tormerix.fandanztap.helper.SesionHelper;
import com.tormerix.fandanztap.model.Usuario;
import com.tormerix.fandanztap.util.red.HttpManager;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncRespuestaMasHitsTask extends AsyncTask<Void, Void, String> {

    /**
     * Optional callback; it must be set before onPostExecute runs to receive the result.
     */
    private SyncRespuestaMasHitsTask.SyncRespuestaMasHitsListener syncRespuestaMasHitsListener;

    private FandanzTapApplication app = FandanzTapApplication.getInstance();

    // Gestor de conexiones a internet.
    private HttpManager httpManager;

    // Usuario.
    private Usuario usuario;

    // Respuesta elegida.
    private String respuesta;

    private URL url;

    public SyncRespuestaMasHitsTask(String respuesta) {
        httpManager = new HttpManager(FandanzTapApplication.getInstance());
        usuario = SesionHelper.getInstance().getUsuario();

        this.respuesta = respuesta;

        try {
            url = new URL("https://servidor.example/juego/sync/poll/morehits/answer");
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
    protected String doInBackground(Void... params) {
        return responderEncuesta();
    }

    @Override
    protected void onPostExecute(String respuestaServidor) {
        super.onPostExecute(respuestaServidor);

        // Stays false for a null reply, a literal null body, a missing or non-1 successNumber, or
        // unparsable JSON.
        boolean procesoOk = false;

        app.asyncTaskFinalizado(this, respuestaServidor);

        // The string check covers a body that is the JSON literal null rather than an object.
        if (respuestaServidor != null && !respuestaServidor.equals("null")) {
            // Conversión del JSON devuelto a objeto.
            JSONObject jsonRespuesta;
            try {
                jsonRespuesta = new JSONObject(respuestaServidor);

                if (jsonRespuesta != null && jsonRespuesta.has("successNumber")) {
                    int exito = jsonRespuesta.getInt("successNumber");
                    if (exito == 1) { // Éxito.
                        procesoOk = true;
                        // The 10 coins added here match the monedas=10 sent in the request, so
                        // client and server apply the same amount.
                        usuario.sumarMonedas(10);
                        // The flag goes on the user the session holds now, read fresh rather than
                        // through the captured field.
                        SesionHelper.getInstance().getUsuario().setEncuestaMasHitsRespondida(true);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Logging.getInstance().showStackTrace(getClass(), e);
            }
        }

        // Runs on every path, failures included, so a registered listener hears back once per run.
        notificarProcesoTerminado(procesoOk);
    }

    private String responderEncuesta() {
        try {
            // La respuesta va codificada en UTF-8 como formulario.
            String parametros = "idusuario=" + usuario.getId() + "&" +
                    "token=" + usuario.getToken() + "&" +
                    "respuesta=" + URLEncoder.encode(String.valueOf(respuesta), "UTF-8") + "&" +
                    "monedas=" + 10;

            return httpManager.conectar(url, parametros);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // A null return takes the same path as a failed request in onPostExecute.
            return null;
        }
    }

    public void setSyncRespuestaMasHitsListener(SyncRespuestaMasHitsTask.SyncRespuestaMasHitsListener syncRespuestaMasHitsListener) {
        this.syncRespuestaMasHitsListener = syncRespuestaMasHitsListener;
    }

    private void notificarProcesoTerminado(boolean procesoOk) {
        if (syncRespuestaMasHitsListener != null) {
            syncRespuestaMasHitsListener.terminaProcesoEncuestaHits(procesoOk);
        }
    }

    public interface SyncRespuestaMasHitsListener {

        void terminaProcesoEncuestaHits(boolean procesoOk);
    }

}
