package com.tormerix.fandanztap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.tormerix.fandanztap.helper.AnalyticsHelper;
import com.tormerix.fandanztap.helper.LogrosHelper;
import com.tormerix.fandanztap.helper.SesionHelper;
import com.tormerix.fandanztap.model.Sesion;
import com.tormerix.fandanztap.servidor.ServidorJuego;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Lleva la aplicación bajo Robolectric como lo haría el sistema: arranca el servidor sustituto,
 * lanza la actividad MAIN/LAUNCHER del manifiesto, ejecuta lo que queda en la cola del hilo principal
 * mientras las AsyncTask trabajan en sus hilos, y abre o cierra las actividades que la aplicación
 * inicia o termina.
 */
public class Conductor {

    /** Duración que el reproductor de Robolectric da a cualquier canción. */
    public static final int DURACION_CANCION = 40000;

    /**
     * Controllers are kept in launch order and the last one is the front activity. It is never
     * empty after arrancar().
     */
    private final List<ActivityController<? extends Activity>> pila = new ArrayList<>();
    /** Intents sin actividad de la app (compartir, logros de Google...), en el orden en que se pidieron. */
    public final List<Intent> intentsExternos = new ArrayList<>();
    /**
     * This is the wall-clock time of the last queue run; correrCola advances Robolectric's clock
     * by the difference.
     */
    private long relojReal = System.currentTimeMillis();

    /** Arranca el servidor, da duración a las canciones y lanza la actividad de inicio. */
    public static Conductor arrancar() {
        // The server and session must be ready before launching, because setup() runs the launcher
        // activity's lifecycle straight away.
        ServidorJuego.iniciar();
        sesionNueva();
        // Every media source reports a 40000 ms duration and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo(DURACION_CANCION, 0));
        Intent lanzador = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first launcher activity declared in the manifest is used; get(0) throws if there is
        // none.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(lanzador, 0).get(0);
        lanzador.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Conductor conductor = new Conductor();
        conductor.lanzar(lanzador);
        // Logros is bound only after launch because it needs the activity instance.
        ligarLogros(conductor.actividad());
        // The conductor is settled before it is returned, so tests start from a quiet screen.
        conductor.asentar();
        return conductor;
    }

    /**
     * Robolectric reutiliza las clases de la aplicación entre pruebas: la sesión se deja como en un
     * proceso nuevo (invitado, sin Google ni Facebook) y ligada a la aplicación de esta prueba.
     */
    private static void sesionNueva() {
        SesionHelper sesion = SesionHelper.getInstance();
        try {
            // Field names must match the declared private fields; a rename fails here with
            // IllegalStateException.
            Field app = SesionHelper.class.getDeclaredField("app");
            app.setAccessible(true);
            app.set(sesion, RuntimeEnvironment.getApplication());
            // Las analíticas envían al tracker de la aplicación de esta prueba.
            Field tracker = AnalyticsHelper.class.getDeclaredField("mTracker");
            tracker.setAccessible(true);
            tracker.set(AnalyticsHelper.getInstance(), ((FandanzTapApplication) RuntimeEnvironment.getApplication()).getDefaultTracker());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The session is reset only after it points to this test's application.
        sesion.getGoogleApiClient().disconnect();
        sesion.getFacebookLoginManager().logOut();
        sesion.setUsuario(null, Sesion.TIPO.INVITADO);
    }

    /** LogrosHelper guarda también la aplicación y la activity de la prueba en la que se creó. */
    private static void ligarLogros(Activity actividad) {
        try {
            for (String campo : new String[]{"app", "activity"}) {
                Field f = LogrosHelper.class.getDeclaredField(campo);
                f.setAccessible(true);
                f.set(LogrosHelper.getInstance(), campo.equals("app") ? actividad.getApplication() : actividad);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void lanzar(Intent intent) {
        try {
            Class<? extends Activity> clase = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // The previous front activity is paused, not stopped, before the new one goes on top.
            if (!pila.isEmpty()) pila.get(pila.size() - 1).pause();
            pila.add(Robolectric.buildActivity(clase, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** La actividad que está delante. */
    public Activity actividad() {
        return pila.get(pila.size() - 1).get();
    }

    /** El fragment que ocupa un contenedor de la actividad de delante. */
    public Fragment fragmento(int idContenedor) {
        return actividad().getFragmentManager().findFragmentById(idContenedor);
    }

    /** El fragment de la pantalla principal del menú. */
    public Fragment principal() {
        return fragmento(R.id.container_body);
    }

    /** El texto de una vista de la actividad de delante, o "" si no hay tal TextView. */
    public String texto(int id) {
        View v = actividad().findViewById(id);
        return v instanceof TextView ? ((TextView) v).getText().toString() : "";
    }

    public boolean visible(int id) {
        View v = actividad().findViewById(id);
        return v != null && v.isShown();
    }

    /** Una vuelta: ejecuta la cola del hilo principal y abre o cierra las actividades pendientes. */
    private boolean vuelta() {
        correrCola();
        boolean cambio = false;
        Intent siguiente;
        // Every pending start is drained. Intents without a component are recorded, not launched.
        while ((siguiente = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (siguiente.getComponent() == null) {
                intentsExternos.add(siguiente);
                continue;
            }
            lanzar(siguiente);
            cambio = true;
        }
        // Walking backwards keeps removals from shifting indices still to be visited.
        for (int i = pila.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = pila.get(i);
            if (c.get().isFinishing()) {
                pila.remove(i);
                // After removal, i equal to size means the finished activity was on top; only then
                // is the new top restarted and resumed.
                boolean delante = i == pila.size();
                c.pause().stop().destroy();
                if (delante && !pila.isEmpty()) pila.get(pila.size() - 1).restart().resume();
                cambio = true;
            }
        }
        // A second run lets callbacks posted by these lifecycle changes execute in the same turn.
        correrCola();
        return cambio;
    }

    /**
     * Ejecuta la cola del hilo principal adelantando el reloj de Robolectric el tiempo real que ha
     * pasado desde la vez anterior, para que avancen las animaciones y los mensajes con retardo.
     */
    private void correrCola() {
        long ahora = System.currentTimeMillis();
        // Elapsed time is clamped at 0 in case the wall clock goes back. A 20 ms sleep advances
        // animations about 20 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, ahora - relojReal)));
        relojReal = ahora;
    }

    /** Espera hasta que se cumpla la condición, dando vueltas mientras tanto. */
    public Conductor esperarHasta(BooleanSupplier condicion, long msMaximo) {
        // The condition is checked at least once, even with msMaximo 0, and fails with
        // AssertionError once the deadline has passed.
        long fin = System.currentTimeMillis() + msMaximo;
        while (true) {
            vuelta();
            if (condicion.getAsBoolean()) return this;
            if (System.currentTimeMillis() > fin) throw new AssertionError("No se ha llegado al estado esperado");
            dormir(20);
        }
    }

    /** Da vueltas hasta que durante un rato no hay nada nuevo que ejecutar. */
    public Conductor asentar() {
        // The screen counts as settled after 15 quiet turns in a row, about 300 ms. After 20 s it
        // returns anyway without failing.
        int tranquilas = 0;
        long fin = System.currentTimeMillis() + 20000;
        while (tranquilas < 15 && System.currentTimeMillis() < fin) {
            // A turn is busy if the activity stack changed or the main looper still holds tasks.
            boolean pendiente = vuelta() || !shadowOf(Looper.getMainLooper()).isIdle();
            tranquilas = pendiente ? 0 : tranquilas + 1;
            dormir(20);
        }
        return this;
    }

    /** La actividad de delante pasa a segundo plano (botón de inicio) y vuelve, como al volver a la app. */
    public Conductor salirYVolver() {
        pila.get(pila.size() - 1).pause().stop();
        // Work posted while in the background runs before the activity comes back.
        correrCola();
        pila.get(pila.size() - 1).restart().resume();
        return this;
    }

    /** La actividad de delante se pausa y vuelve sin dejar de verse (un diálogo encima, por ejemplo). */
    public Conductor pausarYVolver() {
        pila.get(pila.size() - 1).pause();
        correrCola();
        pila.get(pila.size() - 1).resume();
        return this;
    }

    /** Pulsa una vista de la actividad que está delante y deja que la pantalla se asiente. */
    public Conductor pulsar(int id) {
        View v = actividad().findViewById(id);
        if (v == null) throw new AssertionError("No hay vista " + actividad().getResources().getResourceEntryName(id));
        v.performClick();
        return asentar();
    }

    /** Guarda lo que muestra la actividad de delante como PNG en target/pantallas. */
    public File guardarPantalla(String nombre) throws IOException {
        View decor = actividad().getWindow().getDecorView();
        // The capture takes the decor's current size; createBitmap throws if the decor has not
        // been laid out with non-zero size.
        Bitmap imagen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(imagen));
        // The path is relative, so it resolves against the test's working directory.
        File archivo = new File("target/pantallas/" + nombre + ".png");
        archivo.getParentFile().mkdirs();
        try (FileOutputStream salida = new FileOutputStream(archivo)) {
            imagen.compress(Bitmap.CompressFormat.PNG, 100, salida);
        }
        return archivo;
    }

    private static void dormir(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
