/*
 * Disables an ImageButton for tiempoPausa milliseconds, then enables it again. Disabling happens
 * in onPreExecute and re-enabling in onPostExecute, so both touch the view on the UI thread, while
 * only the wait runs in the background.
 */
package com.tormerix.fandanztap.tasks;

import android.os.AsyncTask;
import android.widget.ImageButton;

public class CancelarPulsacionBotonTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = CancelarPulsacionBotonTask.class.getSimpleName();

    private ImageButton boton;
    private long tiempoPausa;

    public CancelarPulsacionBotonTask(ImageButton boton, long tiempoPausa) {
        this.boton = boton;
        this.tiempoPausa = tiempoPausa;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        boton.setEnabled(false);
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // If interrupted, the wait ends early and the button is re-enabled sooner.
            Thread.sleep(this.tiempoPausa);
        } catch (InterruptedException e) {
            // No se ha podido esperar el tiempo necesario
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        boton.setEnabled(true);
    }

}
