package com.tormerix.fandanztap.helper;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tormerix.fandanztap.FandanzTapApplication;
import com.tormerix.fandanztap.R;
import com.tormerix.fandanztap.model.Cancion;
import com.tormerix.fandanztap.model.Producto;
import com.tormerix.fandanztap.model.Sesion;
import com.tormerix.fandanztap.model.Usuario;
import com.tormerix.fandanztap.model.analiticas.Analytics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ly.count.android.sdk.Countly;

/**
 * Sends every event to both Countly and Google Analytics, always adding the default segmentation
 * of app version, country and user email.
 */
public class AnalyticsHelper {
    private Tracker mTracker;

    // instancia singleton
    public static AnalyticsHelper getInstance() {
        // The holder class is loaded on the first call here, so the constructor, and with it
        // Countly init, runs once, lazily and thread-safe under class initialization rules.
        return AnalyticsHelperHolder.instance;
    }

    /**
     * Constructor de la clase
     */
    public AnalyticsHelper() {
        // Both tools are set up in the constructor, so the application instance must already exist
        // before the first getInstance call.
        inicializarGoogleAnalytics();
        inicializarCountly();
    }

    /******************************************** ANALYTICS METHODS  *******************************************************/

    /**
     * Pide un track a Google Analytics para realizar las analíticas.
     */
    private void inicializarGoogleAnalytics() {
        // inicia Google Analytics
        mTracker = FandanzTapApplication.getInstance().getDefaultTracker();
        // Log level 0 is passed straight to the Google Analytics logger; the tracker itself comes
        // from the application.
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(FandanzTapApplication.getInstance());
        // Setea el nivel de log del logger de Google Analytics
        analytics.getLogger().setLogLevel(0);
    }


    /**
     * Inicializa las analíticas de Countly
     */
    public void inicializarCountly() {
        final Context context = FandanzTapApplication.getInstance();
        // The app key is read from resources; Countly reports to its public cloud server.
        Countly.sharedInstance().init(context, "https://cloud.count.ly", context.getResources().getString(R.string.countly_app_key));
        Countly.sharedInstance().setLoggingEnabled(true);
    }

    /**
     * Notifica que se enpieza enviar analytics a Countly. Se debe llamar en el onStart de activities en las que se envie analytics
     */
    public void start() {
        // Must be paired with stop in the same activity; Countly counts sessions from these calls.
        Countly.sharedInstance().onStart();
    }

    /**
     * Notifica que se deja de enviar analytics a Countly. Se debe llamar en el onStop de activities en las que se envie analytics
     */
    public void stop() {
        Countly.sharedInstance().onStop();
    }

    /******************************************** ANALYTICS EVENTO *******************************************************/

    /**
     * Captura el nuevo evento notificado mediante Analytics.
     */
    public void nuevoEvento(Analytics.EVENTO evento) {
        // Only ABRE_TIENDA goes through the overload with a null map, which falls back to the
        // default segmentation, so the result is the same as the other cases.
        switch (evento) {
            case ENTRA_APP:
                enviarEvento("entra_en_app");
                break;
            case SALE_APP:
                enviarEvento("sale_de_app");
                break;
            case NUEVO_JUEGO:
                enviarEvento("nueva_partida");
                break;
            case FIN_JUEGO:
                enviarEvento("fin_partida");
                break;
            case ABRE_TIENDA:
                enviarEvento("abre_tienda", null);
                break;
            case CIERRA_TIENDA:
                enviarEvento("cierra_tienda");
                break;
        }
    }

    /**
     * Does nothing if either argument is null; no event is sent.
     */
    public void desbloqueaCancionConMonedas(Usuario usuario, Cancion cancion) {
        if (usuario != null && cancion != null) {
            HashMap<String, String> segmentacion = new HashMap<>();
            segmentacion.put("cancion_desbloqueada", cancion.getTitulo());
            segmentacion.put("usuario", usuario.getEmail());
            enviarEvento("cancion_desbloqueada_con_fancoinz", segmentacion);
        }
    }

    public void nuevoInicioSesion(Sesion sesion) {
        if (sesion != null) {
            HashMap<String, String> segmentacion = new HashMap<>();
            segmentacion.put("tipo_inicio", String.valueOf(sesion.getTipoLogin()));
            enviarEvento("inicio_sesion", segmentacion);
        }
    }

    public void iniciaProcesoCompra(Producto producto) {
        if (producto != null) {
            HashMap<String, String> segmentacion = new HashMap<>();
            segmentacion.put("producto_compra_iniciada", producto.getSku());
            enviarEvento("proceso_compra_iniciado", segmentacion);
        }
    }

    public void productoComprado(Producto producto) {
        if (producto != null) {
            HashMap<String, String> segmentacion = new HashMap<>();
            segmentacion.put("producto_comprado", producto.getSku());
            enviarEvento("compra_realizada", segmentacion);
        }
    }


    public void compraProductoCancelado(Producto producto) {
        if (producto != null) {
            HashMap<String, String> segmentacion = new HashMap<>();
            segmentacion.put("producto_compra_cancelada", producto.getSku());
            enviarEvento("proceso_compra_cancelado", segmentacion);
        }
    }

    /******************************************** ANALYTICS TOOL METHODS  *******************************************************/
    /**
     * Envia un registro de evento a las herramientas de análisis (Countly y GA) con la segmentación por defecto de la applicación
     * más la definida como parametro del metodo.
     *
     * @param clave         String identificador del evento
     * @param segmentacion  HashMap con la segmentación
     */
    private void enviarEvento(String clave, HashMap<String, String> segmentacion) {
        // A null map is routed to the single-argument overload so the default segmentation is
        // still attached.
        if (segmentacion != null) {
            // envia el evento a Countly con su segmentación
            HashMap<String, String> resSegmentacion = anadirSegmentacionPorDefecto(segmentacion);
            // The caller's map is modified in place and reused as the Countly segmentation; the
            // count is always 1.
            Countly.sharedInstance().recordEvent(clave, resSegmentacion, 1);
            // envia el evento a GA
            enviarEventoGA(resSegmentacion, clave, 1);
        } else {
            enviarEvento(clave);
        }
    }

    /**
     * Envia un registro de evento a las herramientas de análisis (Countly y GA) con la segmentación por defecto de la applicación
     *
     * @param clave String identificador del evento
     */
    private void enviarEvento(String clave) {
        // envia el evento a Countly con su segmentación
        HashMap<String, String> segmentacion = generarSegmentacionPorDefecto();
        // Each event recorded with a count of 1.
        Countly.sharedInstance().recordEvent(clave, segmentacion, 1);
        // envia el evento a GA
        enviarEventoGA(segmentacion, clave, 1);
    }

    /**
     * Genera una map con la segmentación por defecto de la applicación
     *
     * @return HashMap con la segmentación por defecto de la applicación
     */
    private HashMap<String, String> generarSegmentacionPorDefecto() {
        // Needs a logged-in user: getUsuario() is dereferenced directly, so every event sent
        // without a user in session throws NullPointerException.
        HashMap<String, String> segmentacionPorDefecto = new HashMap<>();
        segmentacionPorDefecto.put("app_version", FandanzTapApplication.getInstance().getAppVersion());
        segmentacionPorDefecto.put("pais", SesionHelper.getInstance().getUsuario().getPais(FandanzTapApplication.getInstance()));
        segmentacionPorDefecto.put("usuario", SesionHelper.getInstance().getUsuario().getEmail());
        return segmentacionPorDefecto;
    }

    /**
     * Metodo que concadena el HashMap indeicado como parametro con la segmentacion por defecto de la aplicacion
     *
     * @param segmentacion HashMap con la segmentacion para Countly
     * @return HashMap resultante de concatenar la segmentacion indicada como parametro con la segmentación por defecto.
     */
    private HashMap<String, String> anadirSegmentacionPorDefecto(HashMap<String, String> segmentacion) {
        // concatena la segmentación por defecto
        for (Iterator<Map.Entry<String, String>> it = generarSegmentacionPorDefecto().entrySet().iterator(); it.hasNext(); ) {
            // Default keys overwrite caller keys with the same name, e.g. "usuario" set by
            // desbloqueaCancionConMonedas is replaced with the session user's email.
            Map.Entry pair = it.next();
            segmentacion.put(pair.getKey().toString(), pair.getValue().toString());
            // Removing entries only empties the freshly built default map, not the caller's.
            it.remove();
        }
        return segmentacion;
    }

    /**
     * >>>>>>>>>>ENVIA PARAMETROS PERSONALIZADOS A GA<<<<<<<<
     *
     * @param segmentacion parametros personalizados a enviar
     * @param categoria    categoria del evento
     * @param valor        valor del evento
     */
    private void enviarEventoGA(HashMap<String, String> segmentacion, String categoria, int valor) {
        // The event name goes in as the GA category with value 1; no action or label is set.
        Map<String, String> hitEvento = new HitBuilders.EventBuilder()
                .setCategory(categoria)
                .setValue(valor)
                .build();
        enviarEventoGA(segmentacion, hitEvento);
    }

    /**
     * Envia un registro de evento a google analytics con la segmentación indicada como parametro.
     *
     * @param segmentacion parametros a establecer en el tracker
     * @param hitEvento    datos del evento a enviar
     */
    private void enviarEventoGA(Map<String, String> segmentacion, Map<String, String> hitEvento) {
        if (hitEvento != null) {
            if (segmentacion != null) {
                for (Map.Entry<String, String> entry : segmentacion.entrySet()) {
                    // Values set on the tracker persist for all later hits, not just this one.
                    mTracker.set(entry.getKey(), entry.getValue());
                }
            }
            // Requires a current activity; a null getActivityActual() throws here.
            mTracker.setScreenName(FandanzTapApplication.getInstance().getActivityActual().getClass().getSimpleName());
            mTracker.send(hitEvento);
        }
    }

    private static class AnalyticsHelperHolder {
        private static final AnalyticsHelper instance = new AnalyticsHelper();
    }

}
