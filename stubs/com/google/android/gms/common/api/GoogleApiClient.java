// Sustituto de com.google.android.gms.common.api.GoogleApiClient (Google Play services), solo con lo que llama la app.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.plus.CuentaGoogle;

import java.util.ArrayList;
import java.util.List;

/**
 * Cliente de los servicios de Google. connect() inicia sesión con la cuenta entregada por
 * CuentaGoogle.entregar y avisa a onConnected; sin cuenta avisa a onConnectionFailed. Los avisos
 * llegan después, en el hilo principal.
 */
public class GoogleApiClient {

    private final Context contexto;
    private final List<ConnectionCallbacks> callbacksConexion;
    private final List<OnConnectionFailedListener> listenersFallo;
    private final Handler hiloPrincipal = new Handler(Looper.getMainLooper());
    private boolean conectando;
    private CuentaGoogle cuenta;

    private GoogleApiClient(Builder builder) {
        contexto = builder.contexto;
        callbacksConexion = builder.callbacksConexion;
        listenersFallo = builder.listenersFallo;
    }

    public void connect() {
        if (cuenta != null || conectando) {
            return;
        }
        conectando = true;
        hiloPrincipal.post(() -> {
            if (!conectando) {
                return; // desconectado mientras tanto
            }
            conectando = false;
            cuenta = CuentaGoogle.getEntregada();
            if (cuenta != null) {
                for (ConnectionCallbacks callback : callbacksConexion) {
                    callback.onConnected(null);
                }
            } else {
                for (OnConnectionFailedListener listener : listenersFallo) {
                    // Always reports SIGN_IN_REQUIRED with no resolution, while Play services may
                    // report other codes and offer a resolution.
                    listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
                }
            }
        });
    }

    public void disconnect() {
        conectando = false;
        cuenta = null;
    }

    public boolean isConnected() {
        return cuenta != null;
    }

    public boolean isConnecting() {
        return conectando;
    }

    /** Cuenta con la que está conectado el cliente, o null. */
    public CuentaGoogle getCuenta() {
        return cuenta;
    }

    public Context getContexto() {
        return contexto;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle datos);

        void onConnectionSuspended(int causa);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult resultado);
    }

    public static final class Builder {

        private final Context contexto;
        private final List<ConnectionCallbacks> callbacksConexion = new ArrayList<>();
        private final List<OnConnectionFailedListener> listenersFallo = new ArrayList<>();

        public Builder(Context contexto) {
            this.contexto = contexto;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacksConexion.add(callback);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            listenersFallo.add(listener);
            return this;
        }

        /** El sustituto sirve todas sus APIs a cualquier cliente. */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
