/*
 * Buys a song pack on the server for the session user and applies the result on the UI thread. The
 * constructor captures the current activity, which must be a MenuFragmentActivity. doInBackground
 * posts the user id, token and pack id. On success, onPostExecute checks the ten-packs
 * achievement, deducts the returned price from the user's coins, marks the pack as bought,
 * notifies the listener and clears the back stack. The task registers itself with the application
 * in onPreExecute and deregisters in onPostExecute.
 */
package com.tormerix.fandanztap.tasks;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;

import com.tormerix.fandanztap.FandanzTapApplication;
import com.tormerix.fandanztap.R;
import com.tormerix.fandanztap.activities.MenuFragmentActivity;
import com.tormerix.fandanztap.fragments.ObtenerPackFragment;
import com.tormerix.fandanztap.helper.LogrosHelper;
import com.tormerix.fandanztap.model.Pack;
import com.tormerix.fandanztap.model.Usuario;
import com.tormerix.fandanztap.util.red.HttpManager;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyPackTask extends AsyncTask<Void, Void, String> {

    public static final String TAG = BuyPackTask.class.getSimpleName();

    private Activity activity;
    private URL url;
    private FandanzTapApplication app;
    private Usuario usuario;
    private Pack pack;
    private int idPack;
    private Fragment fragment;

    private HttpManager httpManager;
    private MenuFragmentActivity menuFragmentActivity;

    private OnPackCompradoListener onPackCompradoListener;

    public BuyPackTask(Usuario usuario, Pack pack, Fragment fragment) {
        this.activity = FandanzTapApplication.getInstance().getActivityActual();
        // The cast throws ClassCastException unless the current activity is a
        // MenuFragmentActivity, and a null activity fails at getApplication below.
        this.menuFragmentActivity = (MenuFragmentActivity)activity;
        this.usuario = usuario;
        this.pack = pack;
        this.idPack = pack.getId();
        this.fragment = fragment;
        this.app = (FandanzTapApplication) activity.getApplication();
        this.httpManager = new HttpManager(this.app);
        try {
            url = new URL("https://tienda.example/app/buy/pack");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Pairs with asyncTaskFinalizado in onPostExecute, so the application can track running
        // tasks.
        this.app.nuevoAsyncTaskEnCurso(this);
    }

    @Override
    protected String doInBackground(Void... params) {
        return buyPack();
    }

    @Override
    protected void onPostExecute(String respuesta) {
        super.onPostExecute(respuesta);
        app.asyncTaskFinalizado(this, respuesta);
        // The text "null" is handled like no response: a generic API error is shown and the
        // progress indicator is hidden.
        if (respuesta != null && !respuesta.equals("null")) {
            try {
                JSONObject jsonRespuesta = new JSONObject(respuesta);
                if (jsonRespuesta != null) {
                    if (jsonRespuesta.has("successNumber")) {
                        int exito = jsonRespuesta.getInt("successNumber");
                        if (exito == 1) {
                            // This has to run before sumarPackComprado, because the check reads
                            // the count that existed before this purchase.
                            comprobarLogroDiezPacksComprados();
                            // The price comes from the server reply, not from the local pack.
                            usuario.restarMonedas(jsonRespuesta.getInt("precio"));
                            usuario.sumarPackComprado();
                            ocultarVentanaProgreso();
                            desbloquearPack();
                            cerrarVentana();
                        } else if (exito == 0) {
                            if (jsonRespuesta.has("error")) {
                                String errorMsg = jsonRespuesta.getString("error");
                                int errorNumber = jsonRespuesta.getInt("errorNumber");
                                app.mostrarMsgServidor(activity, errorMsg);
                                ocultarVentanaProgreso();
                                if (errorNumber == 1) {
                                    cerrarVentana();
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ocultarVentanaProgreso();
            }

        } else {
            app.mostrarMsgServidor(activity, activity.getString(R.string.api_error));
            ocultarVentanaProgreso();
        }
    }

    private String buyPack() {
        // The body is form-encoded text sent through HttpManager.conectar; the reply is returned
        // as a raw string, or null.
        String parametros = "idusuario=" + usuario.getId() + "&token=" + usuario.getToken() + "&idpack=" + idPack;
        return httpManager.conectar(url, parametros);
    }

    private void ocultarVentanaProgreso() {
        // Only ObtenerPackFragment has a purchase progress indicator; any other fragment, or null,
        // is left untouched.
        if (fragment != null) {
            if (fragment instanceof ObtenerPackFragment) {
                ((ObtenerPackFragment)fragment).ocultarProgresoCompra();
            }
        }
    }

    private void cerrarVentana() {
        menuFragmentActivity.vaciarBackStack();
    }

    private void desbloquearPack() {
        // The pack is marked bought locally before the listener is told, so the listener sees the
        // updated state.
        pack.setComprado(true);
        if (onPackCompradoListener != null) {
            onPackCompradoListener.packComprado(pack);
        }
    }

    private void comprobarLogroDiezPacksComprados() {
        // With 9 packs already bought, the current purchase is the tenth.
        if (usuario.getCantidadPacksComprados() >= 9) {
            LogrosHelper.getInstance().desbloquearLogro(activity.getResources().getString(R.string.achievement_arma_de_diversin_masiva));
        }
    }

    public void setOnPackCompradoListener(OnPackCompradoListener onPackCompradoListener) {
        this.onPackCompradoListener = onPackCompradoListener;
    }

    public interface OnPackCompradoListener {
        void packComprado(Pack pack);
    }
}
