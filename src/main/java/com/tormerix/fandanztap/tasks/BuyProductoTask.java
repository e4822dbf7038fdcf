/*
 * Reports an in-app product purchase, identified by its SKU, to the server for the session user.
 * The request parameters are built in the constructor, and doInBackground posts them.
 * onPostExecute only deregisters the task and reads the reply; it changes no user state and shows
 * no message.
 */
package com.tormerix.fandanztap.tasks;

import android.os.AsyncTask;

import com.tormerix.fandanztap.FandanzTapApplication;
import com.tormerix.fandanztap.helper.SesionHelper;
import com.tormerix.fandanztap.model.Usuario;
import com.tormerix.fandanztap.util.red.HttpManager;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyProductoTask extends AsyncTask<Void, Void, String> {

    private static final String TAG = BuyProductoTask.class.getSimpleName();

    private FandanzTapApplication app;
    private HttpManager httpManager;
    private URL u;
    private Usuario usuario;
    private String sku;
    private String parametros;

    public BuyProductoTask(String sku) {
        this.app = FandanzTapApplication.getInstance();
        this.usuario = SesionHelper.getInstance().getUsuario();
        this.sku = sku;
        this.httpManager = new HttpManager(this.app);
        try {
            this.u = new URL("https://tienda.example/app/buy/product");
            // If there is no session user, this throws NullPointerException, which the catch
            // swallows; parametros then stays null.
            this.parametros = "idusuario=" + usuario.getId() + "&token=" + usuario.getToken() +
                    "&sku=" + sku;
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.app.nuevoAsyncTaskEnCurso(this);
    }

    @Override
    protected String doInBackground(Void... params) {
        return comprarProducto();
    }

    @Override
    protected void onPostExecute(String respuesta) {
        super.onPostExecute(respuesta);
        app.asyncTaskFinalizado(this, respuesta);
        // A null reply, or the text "null", skips parsing. Malformed JSON is printed and ignored.
        if (respuesta != null && !respuesta.equals("null")) {
            try {
                JSONObject jsonRespuesta = new JSONObject(respuesta);
                if (jsonRespuesta != null) {
                    if (jsonRespuesta.has("successNumber")) {
                        jsonRespuesta.getInt("successNumber");
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private String comprarProducto() {
        // Uses the URL and parameters prepared in the constructor, so it sends nothing extra per
        // call.
        return httpManager.conectar(u, parametros);
    }
}
