/*
 * Counts down from tiempoInicio in 100 ms steps on a background thread and sends each value to a
 * listener on the UI thread. The listener gets actualizaCuenta for every step, tagged with id, and
 * finalizaCuenta when a published value is zero or less.
 */
package com.tormerix.fandanztap.tasks;

import android.os.AsyncTask;

public class CuentaAtrasTask extends AsyncTask<Void, Integer, Void> {

    public interface CuentaAtrasListener {
        void actualizaCuenta(int id, int tiempo);
        void finalizaCuenta(int id);
    }

    private int id = 0;
    private int delay = 0;
    private int tiempoInicio;
    private int cuenta;
    private boolean delayHecho = false;
    private CuentaAtrasListener listener;

    public CuentaAtrasTask(int id, int tiempoInicio) {
        this.id = id;
        this.tiempoInicio = tiempoInicio;
        this.cuenta = tiempoInicio;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


    @Override
    protected Void doInBackground(Void... params) {
        // Example: tiempoInicio 300 publishes 300, 200, 100 and 0, then stops at -100. With 250,
        // it publishes 250, 150 and 50, so no published value reaches 0.
        while (cuenta >= 0) {
            publishProgress(cuenta);
            try {
                    Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            cuenta -= 100;
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... cuenta) {
        super.onProgressUpdate(cuenta);
        if (listener != null) {
            listener.actualizaCuenta(id, cuenta[0]);
            // A value of 0 is published only when tiempoInicio is a non-negative multiple of 100.
            // Otherwise finalizaCuenta never fires.
            if (cuenta[0] <= 0) {
                listener.finalizaCuenta(id);
            }
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

    }

    public void setActualizaCuentaListener(CuentaAtrasListener listener) {
        this.listener = listener;
    }
}
