// Sustituto de com.google.android.gms.common.api.PendingResult (Google Play services), solo con lo que llama la app.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

/**
 * Resultado de una llamada a los servicios. Los datos del sustituto están en memoria, así que el
 * resultado ya está listo al crearse; el callback se entrega en el hilo principal, como en el real.
 */
public class PendingResult<R> {

    private final R resultado;

    public PendingResult(R resultado) {
        this.resultado = resultado;
    }

    public R await(long tiempo, TimeUnit unidad) {
        // Ignores the timeout; the result is already available.
        return resultado;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(resultado);
            }
        });
    }
}
