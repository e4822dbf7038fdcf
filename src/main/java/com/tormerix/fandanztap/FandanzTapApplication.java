package com.tormerix.fandanztap;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.tormerix.fandanztap.activities.MenuFragmentActivity;
import com.tormerix.fandanztap.debug.Logging;
import com.tormerix.fandanztap.helper.SesionHelper;
import com.tormerix.fandanztap.model.Categorias;
import com.tormerix.fandanztap.model.DatosAsyncTask;
import com.tormerix.fandanztap.model.Usuario;
import com.tormerix.fandanztap.model.juego.Juego;
import com.tormerix.fandanztap.tasks.CancelarPulsacionBotonTask;
import com.tormerix.fandanztap.util.SoundPoolBuilder;
import com.tormerix.fandanztap.util.red.Conexion;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Aplicación de FandanzTap. Guarda el estado común a todas las pantallas (activity actual, catálogo,
 * partida en pausa, tareas en curso) y ofrece los servicios compartidos (efectos de sonido, loading,
 * pulsación de botones, tamaños de imagen...).
 */
public class FandanzTapApplication extends Application {

    // Tiempo durante el que un ImageButton ignora nuevas pulsaciones tras una pulsación (ms)
    private static final long TIEMPO_CANCELAR_PULSACION = 500;
    // Duración de una vuelta de la animación de loading (ms)
    private static final long DURACION_VUELTA_LOADING = 1000;
    // Tamaños en dp de las imágenes del juego
    private static final int TAMANO_IMAGEN_EXTRA_DP = 60;
    /**
     * Each size getter converts its dp constant at call time with the current display density, so
     * 120 dp becomes 240 px on a 2.0-density screen.
     */
    private static final int TAMANO_IMAGEN_EXPLOSION_BIEN_DP = 120;
    private static final int TAMANO_IMAGEN_EXPLOSION_MAL_DP = 120;
    private static final int TAMANO_IMAGEN_ANIMACION_MONEDA_DP = 60;
    // Identificador de seguimiento de Google Analytics (marcador: no hay cuenta real)
    private static final String ID_SEGUIMIENTO_ANALYTICS = "UA-00000000-0";

    // Instancia única, disponible desde la construcción de la aplicación
    private static FandanzTapApplication instancia;

    // Marca si hay una animación de entrada o salida en curso (la leen y escriben los fragments)
    public boolean animacionEnCurso = false;

    /**
     * This class only overwrites this field and never clears it, so it can point to a finishing
     * activity. Callers check estaFinalizandoActivityODestruida before touching its views.
     */
    private Activity activityActual;
    private boolean mostrarMenuFragmentActivity = false;

    // Catálogo descargado por GetPacksTask (se guarda desde un hilo de fondo)
    private volatile Categorias categorias = new Categorias();
    // Partida en pausa
    private volatile Juego juegoGuardado;

    /**
     * This is a one-shot permission. cargarInterstitial consumes it, so each set to true allows at
     * most one interstitial.
     */
    private boolean sePuedeMostrarPublicidad = false;

    // Tareas de red en curso con sus datos de tiempo y tamaño
    private final Map<AsyncTask<?, ?, ?>, DatosAsyncTask> asyncTasksEnCurso = new ConcurrentHashMap<AsyncTask<?, ?, ?>, DatosAsyncTask>();

    // Animación de loading
    private boolean loadingEnCurso = false;
    /**
     * The reference is weak so the loading image of a closed screen can still be collected. get()
     * may return null at any moment.
     */
    private WeakReference<ImageView> ivLoading = new WeakReference<ImageView>(null);
    private final Random random = new Random();

    // Efectos de sonido: id del recurso raw -> id del sonido en el SoundPool
    private SoundPool soundPool;
    /**
     * This map is filled with every raw resource at startup. A resource missing from it is loaded
     * on demand in reproducirEfecto.
     */
    private final Map<Integer, Integer> efectos = new ConcurrentHashMap<Integer, Integer>();
    /**
     * This set is written by reproducirEfecto and emptied by the SoundPool load callback, hence
     * the synchronized set.
     */
    private final Set<Integer> efectosPendientes = Collections.synchronizedSet(new HashSet<Integer>());

    /**
     * The tracker is created lazily inside the synchronized getDefaultTracker.
     */
    private Tracker tracker;

    public FandanzTapApplication() {
        // Los singletons leen la instancia en sus constructores, así que se fija lo antes posible
        instancia = this;
    }

    public static FandanzTapApplication getInstance() {
        return instancia;
    }

    /******************************************** ACTIVITY ACTUAL *******************************************************/

    /**
     * Cada activity se registra aquí al crearse y al volver a primer plano. El valor no se borra al
     * pausarse: los helpers y tareas la necesitan mientras exista alguna. La primera crea además el
     * SoundPool de los efectos.
     */
    public void setActivityActual(Activity activity) {
        // Only the first registration builds the SoundPool. Later activities reuse it, and nothing
        // here rebuilds it.
        activityActual = activity;
        if (soundPool == null) {
            inicializarEfectos(activity);
        }
    }

    public Activity getActivityActual() {
        return activityActual;
    }

    /**
     * Indica si la activity actual ya no admite cambios en sus vistas.
     */
    public boolean estaFinalizandoActivityODestruida() {
        // isDestroyed exists only from API 17. Below that, only isFinishing is checked.
        return activityActual == null || activityActual.isFinishing()
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activityActual.isDestroyed());
    }

    /**
     * Indica si GetPacksTask puede abrir el menú. La abre el login al estar en pantalla y se cierra
     * en cuanto se inicia el menú, para no abrirlo dos veces.
     */
    public boolean getMostrarMenuFragmentActivity() {
        return mostrarMenuFragmentActivity;
    }

    public void setMostrarMenuFragmentActivity(boolean mostrarMenuFragmentActivity) {
        this.mostrarMenuFragmentActivity = mostrarMenuFragmentActivity;
    }

    /**
     * Inicia una activity desde la actual (o desde la aplicación si no queda ninguna viva).
     *
     * @param clase         activity a iniciar
     * @param extras        extras del intent, o null
     * @param conTransicion si se entra con un fundido
     */
    public void iniciarActivity(Class<?> clase, Bundle extras, boolean conTransicion) {
        boolean desdeActivity = !estaFinalizandoActivityODestruida();
        // With no live activity the application context starts the new one.
        Context contexto = desdeActivity ? activityActual : this;
        Intent intent = new Intent(contexto, clase);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-activity
        // context.
        if (!desdeActivity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (clase == MenuFragmentActivity.class) {
            // El menú se abre una sola vez
            mostrarMenuFragmentActivity = false;
        }
        contexto.startActivity(intent);
        // overridePendingTransition must come right after startActivity and only applies to an
        // activity, so there is no fade when started from the application.
        if (conTransicion && desdeActivity) {
            activityActual.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    public void finalizarActivity(Activity activity) {
        activity.finish();
    }

    /**
     * Vuelve a ocultar las barras del sistema en la activity actual (modo inmersivo).
     */
    public void ocultarBarraNavegacion() {
        // Immersive sticky flags exist from KitKat, so older devices keep their bars. Sticky mode
        // hides the bars again after a swipe reveals them.
        if (activityActual != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activityActual.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Muestra al usuario el mensaje del servidor sobre la activity indicada.
     */
    public void mostrarMsgServidor(Activity activity, String mensaje) {
        Logging.getInstance().showErrorLog(getClass(), "Mensaje del servidor: " + mensaje);
        Toast.makeText(activity, mensaje, Toast.LENGTH_LONG).show();
    }

    /******************************************** TAREAS EN CURSO *******************************************************/

    /**
     * Registra una tarea de red que empieza.
     */
    public void nuevoAsyncTaskEnCurso(AsyncTask<?, ?, ?> task) {
        // The task instance itself is the key, so the same object must be passed to
        // asyncTaskFinalizado. Registering it twice restarts its timing.
        DatosAsyncTask datos = new DatosAsyncTask();
        datos.setTiempoInicio(System.currentTimeMillis());
        asyncTasksEnCurso.put(task, datos);
    }

    /**
     * Da por terminada una tarea de red y deja en el log su duración y su velocidad. Una tarea no
     * registrada se ignora; el resultado puede ser null.
     */
    public void asyncTaskFinalizado(AsyncTask<?, ?, ?> task, String resultado) {
        // remove makes a second finish call for the same task a no-op.
        DatosAsyncTask datos = asyncTasksEnCurso.remove(task);
        if (datos != null) {
            datos.setTiempoFin(System.currentTimeMillis());
            datos.setResultado(resultado);
            // The count in the log is the number of tasks still running after this one was
            // removed.
            Logging.getInstance().showErrorLog(getClass(), task.getClass().getSimpleName() + " finalizada en "
                    + datos.getTiempoTranscurrido() + " ms (" + datos.getVelocidad() + " KB/s), quedan "
                    + asyncTasksEnCurso.size());
        }
    }

    public boolean isInternetConectado() {
        return Conexion.estaConectado(this);
    }

    /******************************************** LOADING *******************************************************/

    /**
     * Al ocultarse el loading se para su animación; mostrarAnimacionLoading la arranca.
     */
    public void setLoadingVisible(boolean visible) {
        // Only a hide with a live image resets the state. If the reference is already empty,
        // loadingEnCurso is left as it is; setLoadingEnCurso(false) resets it.
        ImageView iv = ivLoading.get();
        if (!visible && iv != null) {
            iv.clearAnimation();
            ivLoading.clear();
            loadingEnCurso = false;
        }
    }

    /**
     * Con false, la siguiente llamada a mostrarAnimacionLoading vuelve a arrancar la animación.
     */
    public void setLoadingEnCurso(boolean enCurso) {
        loadingEnCurso = enCurso;
    }

    /**
     * Hace girar la imagen de loading, salvo que ya esté girando.
     */
    public void mostrarAnimacionLoading(ImageView iv) {
        // The call is skipped only when the same view is already spinning. Passing a different
        // ImageView starts the animation on that view, and the previous view is not stopped.
        if (loadingEnCurso && ivLoading.get() == iv) {
            return;
        }
        // The pivot is at half the view's own width and height, that is, its center. The image
        // makes one full turn per second, forever, at constant speed.
        RotateAnimation giro = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        giro.setDuration(DURACION_VUELTA_LOADING);
        giro.setRepeatCount(Animation.INFINITE);
        giro.setInterpolator(new LinearInterpolator());
        iv.startAnimation(giro);
        ivLoading = new WeakReference<ImageView>(iv);
        loadingEnCurso = true;
    }

    /**
     * Devuelve una frase al azar para la pantalla de carga.
     *
     * @param cargandoJuego true si lo que se carga es una partida
     */
    public String obtenerFraseCargando(boolean cargandoJuego) {
        // nextInt throws on a zero length, so both string arrays need at least one entry.
        String[] frases = getResources().getStringArray(cargandoJuego ? R.array.frases_cargando_juego : R.array.frases_cargando);
        return frases[random.nextInt(frases.length)];
    }

    /******************************************** BOTONES Y SONIDO *******************************************************/

    /**
     * Primer paso común de cada pulsación: un ImageButton ignora las pulsaciones repetidas durante
     * un instante.
     */
    public void manejarClickBoton(View v) {
        // Only ImageButtons are blocked for the interval.
        if (v instanceof ImageButton) {
            // The task runs on the thread pool, so it is not queued behind other AsyncTasks on the
            // serial executor.
            new CancelarPulsacionBotonTask((ImageButton) v, TIEMPO_CANCELAR_PULSACION)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Oscurece cada botón mientras está pulsado. No consume el evento, así que el click sigue
     * llegando.
     */
    public void inicializarImageButtonFeedback(ImageButton... botones) {
        // One listener is shared by all the buttons. The cast assumes it is only set on
        // ImageButtons.
        View.OnTouchListener feedback = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ImageButton boton = (ImageButton) v;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // MULTIPLY with gray scales each channel by 136/255, so white becomes
                    // 136,136,136. That is roughly half brightness.
                    boton.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    boton.clearColorFilter();
                }
                return false;
            }
        };
        for (ImageButton boton : botones) {
            boton.setOnTouchListener(feedback);
        }
    }

    /**
     * Crea el SoundPool con la primera activity y precarga todos los efectos de res/raw.
     */
    private void inicializarEfectos(Activity activity) {
        soundPool = SoundPoolBuilder.buildSoundPool(activity);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int idSonido, int estado) {
                // Un efecto pedido antes de estar cargado suena en cuanto termina su carga
                if (estado == 0 && efectosPendientes.remove(idSonido)) {
                    // This uses the same parameters as reproducirEfecto: full volume on both
                    // channels, priority 1, no loop, normal rate.
                    pool.play(idSonido, 1f, 1f, 1, 0, 1f);
                }
            }
        });
        // Every field of the generated R.raw class is loaded, so adding a file to res/raw also
        // loads it at startup.
        for (Field campo : R.raw.class.getFields()) {
            try {
                // Resource ids are static fields, hence getInt(null).
                int idRecurso = campo.getInt(null);
                // load returns the sound id at once. The sample becomes playable only when
                // onLoadComplete reports it.
                efectos.put(idRecurso, soundPool.load(this, idRecurso, 1));
            } catch (IllegalAccessException e) {
                Logging.getInstance().showStackTrace(getClass(), e);
            }
        }
    }

    /**
     * Reproduce un efecto de sonido de res/raw. Sin SoundPool (ninguna activity aún) no suena nada.
     */
    public void reproducirEfecto(int idRecurso) {
        if (soundPool == null) {
            return;
        }
        // A resource that was not preloaded is loaded now and marked pending. The load callback
        // plays it once ready, instead of playing it here.
        Integer idSonido = efectos.get(idRecurso);
        if (idSonido == null) {
            idSonido = soundPool.load(this, idRecurso, 1);
            efectos.put(idRecurso, idSonido);
            efectosPendientes.add(idSonido);
        } else {
            soundPool.play(idSonido, 1f, 1f, 1, 0, 1f);
        }
    }

    /******************************************** DATOS *******************************************************/

    /**
     * Devuelve el catálogo guardado (vacío hasta que GetPacksTask lo descarga).
     */
    public Categorias getCategorias() {
        return categorias;
    }

    public void setCategorias(Categorias categorias) {
        // This is written from GetPacksTask's background thread. Because the field is volatile,
        // the UI thread sees the new catalog.
        this.categorias = categorias;
    }

    public void guardarEstadoJuego(Juego juego) {
        // Only one paused game is kept, so saving replaces the previous one.
        juegoGuardado = juego;
    }

    /**
     * Devuelve la partida en pausa sin borrarla, o null si no hay ninguna.
     */
    public Juego recuperarEstadoJuego() {
        return juegoGuardado;
    }

    public void eliminarEstadoJuegoGuardado() {
        juegoGuardado = null;
    }

    /******************************************** PUBLICIDAD *******************************************************/

    public void setSePuedeMostrarPublicidad(boolean sePuedeMostrarPublicidad) {
        this.sePuedeMostrarPublicidad = sePuedeMostrarPublicidad;
    }

    /**
     * El proyecto no incluye librería de anuncios: solo decide si ahora toca un interstitial (está
     * permitido y el usuario tiene publicidad) y consume el permiso.
     */
    public void cargarInterstitial() {
        Usuario usuario = SesionHelper.getInstance().getUsuario();
        // The flag is consumed only when an interstitial is due. With no user, or a user without
        // ads, the permission remains for a later call.
        if (sePuedeMostrarPublicidad && usuario != null && usuario.isConPublicidad()) {
            sePuedeMostrarPublicidad = false;
            Logging.getInstance().showErrorLog(getClass(), "Toca mostrar un interstitial");
        }
    }

    /******************************************** TAMAÑOS *******************************************************/

    public int convertirDpiAPixeles(int dp) {
        // applyDimension multiplies by the density and the cast truncates. 60 dp gives 90 px at
        // 1.5, and a result of 62.7 px becomes 62.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * The value is returned as a float but is already truncated to whole pixels.
     */
    public float getTamanoImagenExtra() {
        return convertirDpiAPixeles(TAMANO_IMAGEN_EXTRA_DP);
    }

    public float getTamanoImagenExplosionBien() {
        return convertirDpiAPixeles(TAMANO_IMAGEN_EXPLOSION_BIEN_DP);
    }

    public float getTamanoImagenExplosionMal() {
        return convertirDpiAPixeles(TAMANO_IMAGEN_EXPLOSION_MAL_DP);
    }

    public float getTamanoImagenAnimacionMoneda() {
        return convertirDpiAPixeles(TAMANO_IMAGEN_ANIMACION_MONEDA_DP);
    }

    /******************************************** SERVICIOS DE GOOGLE *******************************************************/

    /**
     * Comprueba si Google Play Services está disponible en el dispositivo.
     */
    public boolean checkPlayServices() {
        int resultado = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // Any result other than SUCCESS counts as unavailable, including ones the user could
        // resolve. Nothing is shown to the user here.
        if (resultado != ConnectionResult.SUCCESS) {
            Logging.getInstance().showErrorLog(getClass(), "Google Play Services no disponible: " + resultado);
            return false;
        }
        return true;
    }

    /**
     * Devuelve el tracker de Google Analytics de la aplicación, creándolo la primera vez.
     */
    public synchronized Tracker getDefaultTracker() {
        // Because the method is synchronized, two threads asking at once share a single tracker.
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(ID_SEGUIMIENTO_ANALYTICS);
        }
        return tracker;
    }

    /**
     * Devuelve el nombre de versión de la aplicación.
     */
    public String getAppVersion() {
        try {
            // Flag 0 requests only the basic package info. If the package lookup throws, callers
            // get an empty string.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logging.getInstance().showStackTrace(getClass(), e);
            return "";
        }
    }
}
