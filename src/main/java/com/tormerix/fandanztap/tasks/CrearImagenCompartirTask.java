/*
 * Saves an image for sharing, from an Imagen, to a file in the background and passes its file Uri
 * to a listener. The activity is captured when the task is built and is used later by
 * Utils.guardarImagenDeView. The listener is called only when a non-empty path comes back.
 */
package com.tormerix.fandanztap.tasks;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;

import com.tormerix.fandanztap.FandanzTapApplication;
import com.tormerix.fandanztap.debug.Logging;
import com.tormerix.fandanztap.model.compartir.Imagen;
import com.tormerix.fandanztap.util.Utils;

import java.io.File;

public class CrearImagenCompartirTask extends AsyncTask<Void, Void, String> {

    private Activity activity;
    private Imagen imagenCompartir;
    private CrearImagenCompartirListener crearImagenCompartirListener;

    public interface CrearImagenCompartirListener {
        void  imagenCompartirCreada(Uri uriImagen);
    }

    public CrearImagenCompartirTask(Imagen imagenCompartir) {
        this.imagenCompartir = imagenCompartir;
        activity = FandanzTapApplication.getInstance().getActivityActual();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... params) {
        // Returns the saved file path; a null or empty result means nothing is delivered.
        return Utils.guardarImagenDeView(activity, imagenCompartir);
    }

    @Override
    protected void onPostExecute(String ruta) {
        super.onPostExecute(ruta);
        if (ruta != null && !ruta.equals("")) {
            if (crearImagenCompartirListener != null) {
                try {
                    // A NullPointerException raised while building the Uri, or inside the
                    // listener, is caught and logged instead of crashing onPostExecute.
                    crearImagenCompartirListener.imagenCompartirCreada(Uri.fromFile(new File(ruta)));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    Logging.getInstance().showStackTrace(this.getClass(), e);
                }

            }

        }
    }

    public void setCrearImagenCompartirListener(CrearImagenCompartirListener crearImagenCompartirListener) {
        this.crearImagenCompartirListener = crearImagenCompartirListener;
    }
}
