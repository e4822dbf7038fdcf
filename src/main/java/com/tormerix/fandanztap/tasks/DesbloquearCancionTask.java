/*
 * Sends an unlock request for one song in one pack to the server in the background, optionally
 * paid with coins, and reports the outcome through an optional listener. Before the request
 * starts, the task registers with the application and marks the song as available and not passed.
 * The POST body is built from the user's id and token, the song id, the pack id and the coin flag.
 * On the main thread, the raw response goes back to the application, and then the listener hears
 * success or failure depending on successNumber.
 */
package com.tormerix.fandanztap.tasks;

import android.os.AsyncTask;

import com.tormerix.fandanztap.FandanzTapApplication;
import com.tormerix.fandanztap.model.Cancion;
import com.tormerix.fandanztap.model.Pack;
import com.tormerix.fandanztap.model.Usuario;
import com.tormerix.fandanztap.util.red.HttpManager;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase que ejecuta la llamada al servidor para desbloquear una cancion
 */
public class DesbloquearCancionTask extends AsyncTask<Void, Void, String> {

    private static final String TAG = DesbloquearCancionTask.class.getSimpleName();

    private FandanzTapApplication app;
    private HttpManager httpManager;
    private URL url;
    private Usuario usuario;
    private Cancion cancion;
    private Pack pack;
    private DesbloquearCancionListener desbloquearCancionListener;
    /**
     * Sent as the con_moneda field, so true gives "con_moneda=true" and false gives
     * "con_moneda=false".
     */
    private boolean esConMonedas;

    public interface DesbloquearCancionListener {
        void cancionDesbloqueada();
        void errorDesbloqueandoCancion();
    }

    /**
     * The endpoint is fixed here; if building the URL threw, url stays null and only the stack
     * trace is printed.
     */
    public DesbloquearCancionTask(Usuario usuario, Cancion cancion, Pack pack, boolean esConMonedas) {
        app = FandanzTapApplication.getInstance();
        this.usuario = usuario;
        this.cancion = cancion;
        this.pack = pack;
        this.esConMonedas = esConMonedas;
        this.httpManager = new HttpManager(app);
        try {
            url = new URL("https://rhythmgame.example/app/unlock/song");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Pairs with asyncTaskFinalizado in onPostExecute, which is called on every outcome,
        // including a null response.
        app.nuevoAsyncTaskEnCurso(this);
        // These flags change before the server answers, and onPostExecute does not touch them
        // again on success or on error.
        cancion.setDisponible(true);
        cancion.setSuperada(false);
    }

    @Override
    protected String doInBackground(Void... params) {
        return this.desbloquearCancion();
    }

    @Override
    protected void onPostExecute(String respuesta) {
        super.onPostExecute(respuesta);

        // The application gets the raw response before the listener runs, even when it is null or
        // not JSON.
        app.asyncTaskFinalizado(this, respuesta);

        // A null result and the literal text "null" both mean there is no usable answer, which the
        // listener gets as an error.
        if (respuesta != null && !respuesta.equals("null")) {
            try {
                JSONObject jsonRespuesta = new JSONObject(respuesta);

                if (jsonRespuesta != null) {
                    if (jsonRespuesta.has("successNumber")) {
                        int exito = jsonRespuesta.getInt("successNumber");

                        // Only successNumber 1 or 0 reaches the listener; any other value ends
                        // silently, while a missing key or unparseable JSON is an error.
                        if (exito == 1) {
                            // Cancion desbloqueada con exito
                            if (desbloquearCancionListener != null) {
                                desbloquearCancionListener.cancionDesbloqueada();
                            }
                        } else if (exito == 0) {
                            if (desbloquearCancionListener != null) {
                                desbloquearCancionListener.errorDesbloqueandoCancion();
                            }
                        }
                    } else if (desbloquearCancionListener != null) {
                        desbloquearCancionListener.errorDesbloqueandoCancion();
                    }
                }
            } catch (JSONException jsone) {
                jsone.printStackTrace();
                if (desbloquearCancionListener != null) {
                    desbloquearCancionListener.errorDesbloqueandoCancion();
                }
            }
        } else if (desbloquearCancionListener != null) {
            desbloquearCancionListener.errorDesbloqueandoCancion();
        }
    }

    /**
     * Runs on whatever thread calls it, and returns whatever HttpManager.conectar returns for this
     * URL and body, which may be null. For example, user 7, song 12 and pack 3 paid with coins
     * give "idusuario=7&token=…&idcancion=12&idpack=3&con_moneda=true".
     */
    public String desbloquearCancion() {

        // Construir parametros en formato POST
        // idusuario=XXXX&token=XXXX&idcancion=XXXX&idpack=XXX&con_moneda=true/false
        String parametros =
                "idusuario=" + usuario.getId()
                        + "&token=" + usuario.getToken()
                        + "&idcancion=" + cancion.getId()
                        + "&idpack=" + pack.getId()
                        + "&con_moneda=" + esConMonedas;

        return httpManager.conectar(url, parametros);
    }

    /**
     * Needs to be set before the task finishes, because every callback is null-checked and is
     * skipped when no listener is set.
     */
    public void setDesbloquearCancionListener(DesbloquearCancionListener desbloquearCancionListener) {
        this.desbloquearCancionListener = desbloquearCancionListener;
    }
}
