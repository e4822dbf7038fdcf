/*
 * Uploads the outcome of a finished game (score, coins, combos, song, pack and whether the song
 * was passed) to the results endpoint, then reports server problems to the user on the given
 * activity. Most values are copied from the Juego in the constructor, while combos, the passed
 * flag and the pack are read from it when the request is built on the background thread. Only
 * failures produce visible output: a generic API error for no reply, or the server's own message
 * when successNumber is 0.
 */
package com.tormerix.fandanztap.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.tormerix.fandanztap.FandanzTapApplication;
import com.tormerix.fandanztap.R;
import com.tormerix.fandanztap.model.juego.Juego;
import com.tormerix.fandanztap.util.red.HttpManager;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncResultado extends AsyncTask<Void, Void, String> {

    private static final String TAG = SyncResultado.class.getSimpleName();

    private FandanzTapApplication app;

    // Juego al que se le subirán los resultados.
    private Juego juegoRealizado;

    // Datos del juego y usuario.
    private int idusuario;
    private int puntosTotales;
    private int puntosUsuario;
    private int monedas;
    private String token;
    private int idCancion;

    // Actividad.
    private Activity activity;

    private URL url;

    // Gestor de conexiones a internet.
    private HttpManager httpManager;

    /**
     * Constructor.
     * @param juegoRealizado juego al que se subirán los resultados.
     */
    public SyncResultado(Activity activity, Juego juegoRealizado) {
        // The application is taken from the activity, so activity must be non-null; onPreExecute
        // reads it again the same way.
        app = (FandanzTapApplication) activity.getApplication();

        this.juegoRealizado = juegoRealizado;
        this.idusuario = juegoRealizado.getUsuario().getId();
        this.puntosTotales = juegoRealizado.getPuntosTotales();
        this.puntosUsuario = juegoRealizado.getUsuario().getPuntos();
        this.monedas = juegoRealizado.getMonedas();
        this.token = juegoRealizado.getUsuario().getToken();
        // getCancion() must be non-null at construction; its id is fixed here, but isSuperada is
        // read later when the body is built.
        this.idCancion = juegoRealizado.getCancion().getId();
        this.activity = activity;

        try {
            url = new URL("https://servidor.example/juego/sync/result");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        httpManager = new HttpManager(activity);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        app = (FandanzTapApplication) activity.getApplication();
    }

    @Override
    protected String doInBackground(Void... params) {
        return syncResultado();
    }

    @Override
    protected void onPostExecute(String respuesta) {
        super.onPostExecute(respuesta);

        app.asyncTaskFinalizado(this, respuesta);

        if (respuesta != null && !respuesta.equals("null")) {
            // Conversión del JSON devuelto a objeto.
            JSONObject jsonRespuesta;
            try {
                jsonRespuesta = new JSONObject(respuesta);

                if (jsonRespuesta != null && jsonRespuesta.has("successNumber")) {
                    int exito = jsonRespuesta.getInt("successNumber");
                    // A successNumber of 1, or 0 without an error field, shows nothing.
                    if (exito == 0 && jsonRespuesta.has("error")) {
                        String errorMsg = jsonRespuesta.getString("error");
                        app.mostrarMsgServidor(activity, errorMsg);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            // Reached for a null reply and for a body that is the literal null.
            app.mostrarMsgServidor(activity, activity.getString(R.string.api_error));
        }

    }

    private String syncResultado() {
        // Example body:
        // idusuario=7&token=t&puntos=1200&monedas=15&combos=3&idcancion=4&superada=true&idpack=2;
        // superada prints as true or false and no value is URL-encoded.
        String parametros = "idusuario=" + idusuario + "&" +
                "token=" + token + "&" +
                "puntos=" + puntosTotales + "&" +
                "monedas=" + monedas + "&" +
                "combos=" + juegoRealizado.getNumCombos() + "&" +
                "idcancion=" + idCancion + "&" +
                "superada=" + juegoRealizado.getCancion().isSuperada() + "&" +
                "idpack=" + juegoRealizado.getPack().getId();

        return httpManager.conectar(url, parametros);
    }

}
