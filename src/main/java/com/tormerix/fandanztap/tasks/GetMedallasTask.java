/*
 * Loads the user's medals from the server and spreads them across the session user,
 * MedallasHelper, the menu drawer and the achievement checks. The task reads the current activity
 * and session user when it is built. It sends the user's friends as JSON along with the id and
 * token. On successNumber 1, it clears the helper and stores the gold, silver and bronze totals.
 * It then stores each pack's song medal array under its pack id, refreshes the drawer if the menu
 * is showing, and runs the medal achievement check.
 */
package com.tormerix.fandanztap.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.tormerix.fandanztap.FandanzTapApplication;
import com.tormerix.fandanztap.activities.MenuFragmentActivity;
import com.tormerix.fandanztap.helper.LogrosHelper;
import com.tormerix.fandanztap.helper.MedallasHelper;
import com.tormerix.fandanztap.helper.SesionHelper;
import com.tormerix.fandanztap.model.Usuario;
import com.tormerix.fandanztap.util.JSON;
import com.tormerix.fandanztap.util.red.HttpManager;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMedallasTask extends AsyncTask<Void, Void, String> {

    private URL urlConexion;
    private HttpManager httpManager;
    private Usuario usuario;
    private Activity activity;
    private FandanzTapApplication app;

    /**
     * The activity is the one current at construction; if the user moves on before the task ends,
     * the drawer refresh uses that older activity or is skipped.
     */
    public GetMedallasTask() {
        app = FandanzTapApplication.getInstance();
        activity = FandanzTapApplication.getInstance().getActivityActual();
        usuario = SesionHelper.getInstance().getUsuario();

        httpManager = new HttpManager(activity);
        try {
            urlConexion = new URL("https://rhythmgame.example/app/get/medals");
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
        return this.getMedallasUsuario();
    }

    @Override
    protected void onPostExecute(String resultado) {
        super.onPostExecute(resultado);

        app.asyncTaskFinalizado(this, resultado);

        if (resultado != null && !resultado.equals("null")) {
            try {
                JSONObject jsonResultado = new JSONObject(resultado);
                // getInt throws when successNumber is missing or not a number, and the catch then
                // just prints the error.
                int exito = jsonResultado.getInt("successNumber");

                if (exito == 1) {
                    // Clearing happens before anything is read, so a JSONException further down
                    // leaves the helper empty or only partly filled.
                    MedallasHelper.getInstance().vaciarListaMedallas();

                    JSONObject jsonTotalMedallas = jsonResultado.getJSONObject("total_medallas");

                    // The same totals go to both the Usuario and MedallasHelper, which keeps the
                    // two in step; for example, oro 3 gives 3 in both.
                    usuario.setNumMedallasOro(jsonTotalMedallas.getInt("oro"));
                    usuario.setNumMedallasPlata(jsonTotalMedallas.getInt("plata"));
                    usuario.setNumMedallasBronce(jsonTotalMedallas.getInt("bronce"));

                    MedallasHelper.getInstance().setNumMedallas(jsonTotalMedallas.getInt("oro"), jsonTotalMedallas.getInt("plata"), jsonTotalMedallas.getInt("bronce"));

                    JSONArray jsonMedallasArray = jsonResultado.getJSONArray("medallas");

                    // Each element carries an idpack and its canciones array, stored as-is under
                    // that pack id, so a repeated idpack keeps the last array.
                    for (int i = 0; i < jsonMedallasArray.length(); i++) {
                        JSONObject jsonMedallas = jsonMedallasArray.getJSONObject(i);
                        int idPack = jsonMedallas.getInt("idpack");

                        JSONArray jsonArrayMedallasCanciones = jsonMedallas.getJSONArray("canciones");
                        MedallasHelper.getInstance().setJsonArrayCanciones(idPack, jsonArrayMedallasCanciones);

                    }

                    // Refrescar el Drawer si la actividad actual es el menu
                    if (activity != null && activity instanceof MenuFragmentActivity) {
                        ((MenuFragmentActivity) activity).actualizarListaDrawer();
                    }

                    // Comprobar si se han completado nuevos logros por medallas
                    LogrosHelper.getInstance().comprobarLogrosMedallas();
                }
            } catch (JSONException jsone) {
                jsone.printStackTrace();
            }
        }
    }

    /**
     * Gives null without any request when the friends JSON cannot be built or encoding fails;
     * onPostExecute then does nothing beyond reporting to the application.
     */
    private String getMedallasUsuario() {
        String respuesta = null;
        JSONArray jsonArrayAmigos = JSON.generarJSONArrayAmigos(usuario);

        if (jsonArrayAmigos != null) {
            try {
                String parametros =
                        "amigos=" + URLEncoder.encode(jsonArrayAmigos.toString(), "UTF-8") // Array JSON de amigos
                                + "&idusuario=" + usuario.getId()
                                + "&token=" + usuario.getToken();

                respuesta = httpManager.conectar(urlConexion, parametros);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return respuesta;
    }

}
