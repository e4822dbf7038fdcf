/*
 * Sends one request to the server's friend push endpoint, with the current session user, a song
 * title and a list of friends, and needs no caller callback. The user is read from the session
 * when the task is built, and the friends list is serialised to JSON only when the request runs.
 * After the response comes back, successNumber is read but not acted on. The task then empties and
 * drops the friends list it was given.
 */
package com.tormerix.fandanztap.tasks;

import android.os.AsyncTask;

import com.tormerix.fandanztap.FandanzTapApplication;
import com.tormerix.fandanztap.helper.SesionHelper;
import com.tormerix.fandanztap.model.Amigo;
import com.tormerix.fandanztap.model.Cancion;
import com.tormerix.fandanztap.model.Usuario;
import com.tormerix.fandanztap.util.JSON;
import com.tormerix.fandanztap.util.red.HttpManager;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class EnviarPushTask extends AsyncTask<Void, Void, String> {

    private ArrayList<Amigo> listaAmigos;
    private Cancion cancion;
    /**
     * Starts false and is not changed by this class, so doInBackground always sends.
     */
    private boolean enviado = false;

    private FandanzTapApplication app;
    private HttpManager httpManager;
    private URL url;
    private Usuario usuario;

    /**
     * Captures the session user at construction, so a session change before execute() does not
     * affect which user is sent.
     */
    public EnviarPushTask(ArrayList<Amigo> listaAmigos, Cancion cancion) {
        app = FandanzTapApplication.getInstance();
        usuario = SesionHelper.getInstance().getUsuario();
        this.listaAmigos = listaAmigos;
        this.cancion = cancion;
        this.httpManager = new HttpManager(app);
        try {
            this.url = new URL("https://rhythmgame.example/app/push/friend/pass");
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
        if (!enviado) {
            return enviarPush();
        }

        return null;
    }

    @Override
    protected void onPostExecute(String respuesta) {
        super.onPostExecute(respuesta);

        // The parsed result is not passed anywhere, and JSON errors are only printed.
        if (respuesta != null) {
            try {
                JSONObject jsonRespuesta = new JSONObject(respuesta);

                if (jsonRespuesta != null) {
                    if (jsonRespuesta.has("successNumber")) {
                        jsonRespuesta.getInt("successNumber");
                    }
                }
            } catch (JSONException jsone) {
                jsone.printStackTrace();
            }
        }

        // The list object belongs to the caller, so clearing it here also empties the caller's
        // list once the task ends.
        if (listaAmigos != null) {
            listaAmigos.clear();
            listaAmigos = null;
        }
    }

    /**
     * The title, the user name and the friends JSON are URL-encoded (UTF-8), so an '&' or '=' in
     * them does not split the fields.
     */
    private String enviarPush() {
        // Construir parametros en formato POST
        try {
            // String.valueOf turns a null title or name into the text "null" before encoding, so
            // encode never gets null.
            String parametros =
                    "idusuario=" + usuario.getId()
                            + "&token=" + usuario.getToken()
                            + "&cancion=" + URLEncoder.encode(String.valueOf(cancion.getTitulo()), "UTF-8")
                            + "&nombre_usuario=" + URLEncoder.encode(String.valueOf(usuario.getNombre()), "UTF-8")
                            + "&amigos=" + URLEncoder.encode(JSON.generarJSONArrayAmigos(listaAmigos, true).toString(), "UTF-8"); // JSON amigos

            return httpManager.conectar(url, parametros);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // A failure to encode skips the request entirely, and onPostExecute then only clears
            // the list.
            return null;
        }
    }
}
