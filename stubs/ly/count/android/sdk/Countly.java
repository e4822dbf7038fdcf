// Sustituto de ly.count.android.sdk.Countly (SDK de Countly), solo con lo que llama la app.
package ly.count.android.sdk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Guarda en memoria los eventos registrados (clave, segmentación y cuenta) y, con el log activo,
 * los escribe en el log; onStart/onStop llevan la cuenta de activities que tienen abierta la sesión.
 */
public class Countly {

    private static final Countly instancia = new Countly();
    private static final String TAG = "Countly";

    private final List<Evento> eventos = new ArrayList<>();
    private String servidor;
    private boolean logActivo;
    private int activitiesIniciadas;

    public static Countly sharedInstance() {
        return instancia;
    }

    public synchronized Countly init(Context contexto, String urlServidor, String claveApp) {
        servidor = urlServidor;
        log("init " + urlServidor + " app " + contexto.getPackageName());
        return this;
    }

    public Countly setLoggingEnabled(boolean activo) {
        logActivo = activo;
        return this;
    }

    public synchronized void onStart() {
        activitiesIniciadas++;
        log("onStart, activities " + activitiesIniciadas);
    }

    public synchronized void onStop() {
        // Can go negative; real Countly throws on onStop without onStart.
        activitiesIniciadas--;
        log("onStop, activities " + activitiesIniciadas);
    }

    public synchronized void recordEvent(String clave, Map<String, String> segmentacion, int cuenta) {
        // No key or count check; real Countly throws on those.
        eventos.add(new Evento(clave, new HashMap<>(segmentacion), cuenta));
        log("evento " + clave + " " + segmentacion + " x" + cuenta + " -> " + servidor);
    }

    public synchronized List<Evento> getEventos() {
        return Collections.unmodifiableList(new ArrayList<>(eventos));
    }

    private void log(String texto) {
        if (logActivo) {
            Log.d(TAG, texto);
        }
    }

    public static final class Evento {
        public final String clave;
        public final Map<String, String> segmentacion;
        public final int cuenta;

        Evento(String clave, Map<String, String> segmentacion, int cuenta) {
            this.clave = clave;
            this.segmentacion = segmentacion;
            this.cuenta = cuenta;
        }
    }
}
