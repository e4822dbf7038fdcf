/*
 * Posts the user's chosen answer to a poll and, on a confirmed reply, takes the user's coin amount
 * from the server and records the poll as answered. Whether coins are requested is fixed once in
 * the constructor from Encuesta.esRespuestaValida and sent as sumar_monedas. onPostExecute runs on
 * the UI thread and, whenever successNumber is 1, ends by saving the user back through
 * SesionHelper.
 */
package com.tormerix.fandanztap.tasks;

import android.os.AsyncTask;

import com.tormerix.fandanztap.FandanzTapApplication;
import com.tormerix.fandanztap.debug.Logging;
import com.tormerix.fandanztap.helper.EncuestaHelper;
import com.tormerix.fandanztap.helper.SesionHelper;
import com.tormerix.fandanztap.model.Usuario;
import com.tormerix.fandanztap.model.encuesta.Encuesta;
import com.tormerix.fandanztap.model.encuesta.Respuesta;
import com.tormerix.fandanztap.util.red.HttpManager;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase que registra una respuesta a una encuesta en servidor y
 * otorga al usuario las monedas asociadas a dicha respuesta.
 */
public class SyncRespuestaTask extends AsyncTask<Void, Void, String> {

    // Encuesta.
    private Encuesta encuesta;

    /**
     * Decided once at construction; it controls both the sumar_monedas flag sent and whether the
     * server's cantidad is applied locally.
     */
    private boolean sumarMonedas = false;

    // Respuesta elegida.
    private Respuesta respuesta;

    private FandanzTapApplication app = FandanzTapApplication.getInstance();

    // Gestor de conexiones a internet.
    private HttpManager httpManager;

    // Usuario.
    private Usuario usuario;

    private URL url;

    public SyncRespuestaTask(Encuesta encuesta, Respuesta respuesta) {
        httpManager = new HttpManager(FandanzTapApplication.getInstance());
        usuario = SesionHelper.getInstance().getUsuario();

        this.encuesta = encuesta;
        this.respuesta = respuesta;

        // encuesta must be non-null here, since the validity check calls into it.
        if (encuesta.esRespuestaValida(respuesta)) {
            sumarMonedas = true;
        }

        try {
            url = new URL("https://servidor.example/juego/sync/poll/answer");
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
        EncuestaHelper encuestaHelper = EncuestaHelper.getInstance();

        app.asyncTaskFinalizado(this, respuestaServidor);

        // A null or literal null reply changes nothing locally.
        if (respuestaServidor != null && !respuestaServidor.equals("null")) {
            // Conversión del JSON devuelto a objeto.
            JSONObject jsonRespuesta;
            try {
                jsonRespuesta = new JSONObject(respuestaServidor);

                if (jsonRespuesta != null && jsonRespuesta.has("successNumber")) {
                    int exito = jsonRespuesta.getInt("successNumber");
                    // On successNumber 1 the user is saved back through SesionHelper with its own
                    // login type, whether or not cantidad is present.
                    if (exito == 1) { // Éxito.

                        // Without cantidad the poll is not marked answered and coins are left
                        // untouched, though the user is still saved.
                        if (jsonRespuesta.has("cantidad")) {
                            // Actualización de las monedas del usuario con la cantidad devuelta por servidor.
                            if (sumarMonedas) {
                                // The server value is applied only when coins were requested; for
                                // an invalid answer the local coins keep their value.
                                int cantidadMonedasResultantes = jsonRespuesta.getInt("cantidad");
                                usuario.actualizarMonedas(cantidadMonedasResultantes);
                            }

                            // Marca de encuesta respondida.
                            encuestaHelper.setEncuestaRespondida(encuesta.getId(), true);
                        }

                        // Actualización de preferencias y memorias internas.
                        SesionHelper.getInstance().setUsuario(usuario, usuario.getTipoLogin());
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Logging.getInstance().showStackTrace(getClass(), e);
            }
        }
    }

    private String responderEncuesta() {
        // For answer 3 of poll 8 with a valid answer the body ends
        // idrespuesta=3&idencuesta=8&sumar_monedas=1; an invalid answer sends 0.
        String parametros = "idusuario=" + usuario.getId() + "&" +
                "token=" + usuario.getToken() + "&" +
                "idrespuesta=" + respuesta.getId() + "&" +
                "idencuesta=" + encuesta.getId() + "&" +
                "sumar_monedas=" + (sumarMonedas ? 1 : 0);

        return httpManager.conectar(url, parametros);
    }
}
