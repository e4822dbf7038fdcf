// Sustituto de com.google.android.gms.iid.InstanceID (Google Play services), solo con lo que llama la app.
package com.google.android.gms.iid;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Token de mensajería hecho con el paquete de la app, el id del remitente y el ámbito. */
public class InstanceID {

    private final String paquete;

    private InstanceID(String paquete) {
        this.paquete = paquete;
    }

    public static InstanceID getInstance(Context contexto) {
        return new InstanceID(contexto.getPackageName());
    }

    public String getToken(String idRemitente, String ambito, android.os.Bundle extras) throws IOException {
        String origen = paquete + ":" + idRemitente + ":" + ambito;
        // Built locally, unlike the real server-issued token.
        return paquete + ":" + UUID.nameUUIDFromBytes(origen.getBytes(StandardCharsets.UTF_8));
    }
}
