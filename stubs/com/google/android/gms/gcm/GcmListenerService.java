// Sustituto de com.google.android.gms.gcm.GcmListenerService (Google Play services), solo con lo que se usa.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Servicio que recibe los mensajes push. Un mensaje se entrega arrancando el servicio con un
 * Intent cuyos extras son los datos del mensaje y, en "from", el id del remitente; cada arranque
 * llama a onMessageReceived(from, datos).
 */
public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle datos) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int idArranque) {
        Bundle datos = intent != null && intent.getExtras() != null ? intent.getExtras() : new Bundle();
        String from = datos.getString("from");
        datos.remove("from");
        onMessageReceived(from, datos);
        stopSelf(idArranque);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
