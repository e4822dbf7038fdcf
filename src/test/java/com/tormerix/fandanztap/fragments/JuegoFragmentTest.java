package com.tormerix.fandanztap.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.plus.CuentaGoogle;
import com.tormerix.fandanztap.Conductor;
import com.tormerix.fandanztap.FandanzTapApplication;
import com.tormerix.fandanztap.R;
import com.tormerix.fandanztap.helper.SesionHelper;
import com.tormerix.fandanztap.model.juego.Tap;
import com.tormerix.fandanztap.servidor.ServidorJuego;
import com.tormerix.fandanztap.views.ButtonView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * El juego desde la ventana de ranking de una canción hasta el resultado, y el tutorial. El juego
 * cuenta su tiempo con hilos reales, así que las esperas siguen el reloj real.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JuegoFragmentTest {

    private static final int ID_CANCION = 101;

    @After
    public void reanudarCoreografo() {
        // Runs even when a test fails, so a paused Choreographer is never left for the next test.
        ShadowChoreographer.setPaused(false);
    }

    /**
     * Se toca cada nota viva (salvo las trampas) en cuanto aparece; cuenta los toques por tipo. Tras
     * el primer combo, la canción se repite desde la pausa.
     */
    @Test
    public void cancionConGoogleHastaElResultadoYElRankingSiguiente() throws Exception {
        // Bea, amiga de Ana, tenía ya una puntuación baja en la canción: Ana la supera. Carla ya iba
        // detrás de Ana.
        CuentaGoogle.entregar(new CuentaGoogle("juego-ana", "Ana", "ana@correo.example", "https://fotos.example/ana.png",
                new CuentaGoogle("juego-bea", "Bea", "bea@correo.example", "https://fotos.example/bea.png"),
                new CuentaGoogle("juego-carla", "Carla", "carla@correo.example", "https://fotos.example/carla.png")));
        // Ana ya había superado las otras cuatro canciones del pack: esta es la quinta.
        ServidorJuego.iniciar();
        ServidorJuego.Jugador ana = darDeAlta("juego-ana", "Ana");
        ana.cancionesSuperadas.addAll(Arrays.asList(102, 103, 104, 105));
        // Ana's earlier best is 5, which is below Bea's 10 and above Carla's 1.
        ana.mejoresPuntuaciones.put(ID_CANCION, 5);
        Conductor c = entrarConGoogle();
        ServidorJuego.Jugador bea = darDeAlta("juego-bea", "Bea"), carla = darDeAlta("juego-carla", "Carla");
        bea.mejoresPuntuaciones.put(ID_CANCION, 10);
        carla.mejoresPuntuaciones.put(ID_CANCION, 1);
        abrirRanking(c);
        int monedasAntes = ana.monedas;

        // En el juego las animaciones van con el reloj real, como la cuenta atrás y el tiempo (hilos).
        ShadowChoreographer.setPaused(true);
        tocar(c, R.id.btnJugar, () -> c.principal() instanceof JuegoFragment);
        // One counter per Tap type, indexed by the type value, so types must be below 5.
        int[] toques = new int[5];
        Map<ButtonView, Long> vivas = new HashMap<>();
        // At least 20 lit taps are reached before the screenshot, and by then the combo animation
        // must be showing.
        c.esperarHasta(() -> tocarNotas(c, vivas, 0, toques) && toques[Tap.ILUMINADO] >= 20, 30000);
        c.guardarPantalla("juego");
        assertEquals(View.VISIBLE, c.actividad().findViewById(R.id.llContenedorAnimacionCombo).getVisibility());
        // Repetir desde la pausa: puntos y combos cuentan solo desde el nuevo intento (las monedas
        // tocadas se quedan).
        tocar(c, R.id.imbtnReanudarPausarJuego, () -> c.visible(R.id.tvJuegoPausado));
        ProgressBar progreso = c.actividad().findViewById(R.id.progressBar);
        // Progress under 500 with no pause label shows the song restarted from the beginning.
        tocar(c, R.id.imbtnRepetirJuego, () -> progreso.getProgress() < 500 && !c.visible(R.id.tvJuegoPausado));
        // MONEDA is kept, because coins touched in both attempts reach the balance.
        toques[Tap.ILUMINADO] = toques[Tap.SUMA] = 0;
        vivas.clear();
        c.esperarHasta(() -> tocarNotas(c, vivas, 0, toques) && c.principal() instanceof ResultadoFragment, 60000);

        // El resultado muestra lo que ha llegado al servidor, y eso es lo que dan los toques.
        c.esperarHasta(() -> ana.mejoresPuntuaciones.containsKey(ID_CANCION)
                && c.texto(R.id.tv_total).equals(String.valueOf(ana.mejoresPuntuaciones.get(ID_CANCION))), 10000);
        c.guardarPantalla("resultado");
        int combos = Integer.parseInt(c.texto(R.id.tv_contador_combos));
        assertTrue(combos > 0);
        // For example, 40 lit taps, 3 plus taps and 2 combos give 5·40 + 10·3 + 30·2 = 290 points.
        int puntos = 5 * toques[Tap.ILUMINADO] + 10 * toques[Tap.SUMA] + 30 * combos;
        assertEquals(puntos, (int) ana.mejoresPuntuaciones.get(ID_CANCION));
        // Every coin note touched, across both attempts, is added to the balance.
        assertEquals(monedasAntes + toques[Tap.MONEDA], ana.monedas);
        assertTrue(ana.cancionesSuperadas.contains(ID_CANCION));
        // This fifth song completes the pack, so one pack counts as passed.
        assertEquals(1, SesionHelper.getInstance().getUsuario().getNumPacksSuperados());
        // Bea queda segunda y se le avisa de que la han superado; a Carla, que no, no.
        c.esperarHasta(() -> c.texto(R.id.tv_puntos_1).equals("10")
                && ServidorJuego.peticiones().contains("rhythmgame.example/app/push/friend/pass"), 10000);
        // Bea's 10 was beaten, so she gets one notice. Carla's 1 was already below Ana's earlier
        // 5, so she gets none.
        assertEquals(1, bea.avisosSuperado);
        assertEquals(0, carla.avisosSuperado);

        // Compartir guarda la imagen del resultado en la carpeta del juego de la tarjeta (bajo Robolectric,
        // una carpeta temporal que hace de tarjeta montada) y la envía con el texto del resultado.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        tocar(c, R.id.ib_compartir, () -> !c.intentsExternos.isEmpty());
        Intent compartir = c.intentsExternos.get(0);
        assertEquals(Intent.ACTION_SEND, compartir.getAction());
        File imagen = new File(((Uri) compartir.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The image lands in the FanDanzTap folder at the root of external storage.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "FanDanzTap"), imagen.getParentFile());
        assertTrue(imagen.length() > 0);
        // Volver de compartir no cuenta otra vez la canción superada ni vuelve a pedir los rankings.
        int superadas = SesionHelper.getInstance().getUsuario().getNumCancionesSuperadas();
        int peticiones = ServidorJuego.peticiones().size();
        c.salirYVolver().asentar();
        assertEquals(superadas, SesionHelper.getInstance().getUsuario().getNumCancionesSuperadas());
        // Only the requests made after returning are checked, sliced from the count taken before
        // leaving.
        assertFalse(ServidorJuego.peticiones().subList(peticiones, ServidorJuego.peticiones().size()).contains("juego.example/get/song/ranking"));

        // La siguiente canción empieza sin pasar por su ranking; atrás la deja y libera el juego.
        String titulo = c.texto(R.id.tv_titulo_cancion);
        tocar(c, R.id.ib_jugar_siguiente, () -> c.principal() instanceof JuegoFragment
                && !c.texto(R.id.tvCancionCabeceraJuego).isEmpty() && !c.texto(R.id.tvCancionCabeceraJuego).equals(titulo));
        // Progress over 1000 means the next song is well under way.
        c.esperarHasta(() -> ((ProgressBar) c.actividad().findViewById(R.id.progressBar)).getProgress() > 1000, 15000);
        // Atrás cierra antes el aviso de la medalla de oro que ha llegado sobre el juego.
        c.esperarHasta(() -> {
            if (!(c.principal() instanceof MenuFragment)) c.actividad().onBackPressed();
            return c.principal() instanceof MenuFragment;
        }, 10000);
        // Al salir el juego (tras su animación) no queda ninguna partida guardada.
        c.esperarHasta(() -> FandanzTapApplication.getInstance().recuperarEstadoJuego() == null, 5000);
        ShadowChoreographer.setPaused(false);
        assertEquals(View.GONE, c.actividad().findViewById(R.id.llContenedorAnimacionCombo).getVisibility());

        abrirRanking(c);
        // Ana's new total now tops the song's ranking.
        c.esperarHasta(() -> c.texto(R.id.tv_puntos_rank_0).equals(String.valueOf(puntos)), 10000);
    }

    /**
     * El primer paso del tutorial se deja pasar sin tocar hasta que se ofrece repetirlo o seguir;
     * "Siguiente" presenta una sola vez el paso siguiente. Luego se toca cada nota (salvo la trampa)
     * hacia la mitad de su tiempo.
     */
    @Test
    public void tutorialHastaElFinal() throws Exception {
        Conductor c = Conductor.arrancar();
        tocar(c, R.id.btnInvitado, () -> c.principal() instanceof LegalesFragment);
        ((CheckBox) c.actividad().findViewById(R.id.cbAceptarLegales)).setChecked(true);
        tocar(c, R.id.imbtnAceptarLegales, () -> c.visible(R.id.btnAviso));
        tocar(c, R.id.btnAviso, () -> c.principal() instanceof JuegoFragment);
        // Up to 40 s for the first step to play out untouched.
        c.esperarHasta(() -> c.visible(R.id.llBotonesTutorial), 40000);
        tocar(c, R.id.imbtnSiguientePasoTutorial, () -> !c.visible(R.id.llBotonesTutorial));
        // Sin tocarla, en 8 s la nota del paso siguiente aparece una vez (tras su cuenta atrás de 3,5 s).
        Map<ButtonView, Long> vivas = new HashMap<>();
        int[] apariciones = new int[1];
        // The 8 s window is wall-clock time, since the game runs on real threads.
        long fin = System.currentTimeMillis() + 8000;
        c.esperarHasta(() -> {
            Set<ButtonView> antes = new HashSet<>(vivas.keySet());
            // With Long.MAX_VALUE, no note is ever old enough to touch; the call only records
            // which buttons hold live notes.
            tocarNotas(c, vivas, Long.MAX_VALUE, new int[5]);
            // A button that was not in the map before this poll counts as a new appearance.
            vivas.keySet().forEach(b -> apariciones[0] += antes.contains(b) ? 0 : 1);
            return System.currentTimeMillis() > fin;
        }, 10000);
        assertEquals(1, apariciones[0]);
        // Each note is touched 1450 ms after it appears. A note that disappears first is dropped
        // without a touch.
        c.esperarHasta(() -> tocarNotas(c, vivas, 1450, new int[5]) && c.principal() instanceof MenuFragment, 90000);
        assertTrue(SesionHelper.getInstance().getUsuario().isTutorialHecho());
        c.esperarHasta(() -> ServidorJuego.peticiones().contains("servidor.example/juego/sync/tutorial/done"), 5000);
    }

    /**
     * Un invitado que no toca ninguna nota no supera la canción (su mapa se pide en la forma de
     * invitado) y su resultado no se envía. En medio, pausa con el botón, sale de la app y vuelve:
     * la partida guardada sigue tras la cuenta atrás. Al final, la juega otra vez.
     */
    @Test
    public void invitadoPausaVuelveYNoSuperaLaCancion() throws Exception {
        Conductor c = Conductor.arrancar();
        tocar(c, R.id.btnInvitado, () -> c.principal() instanceof LegalesFragment);
        ((CheckBox) c.actividad().findViewById(R.id.cbAceptarLegales)).setChecked(true);
        tocar(c, R.id.imbtnAceptarLegales, () -> c.visible(R.id.ibCerrarAviso));
        tocar(c, R.id.ibCerrarAviso, () -> !c.visible(R.id.ibCerrarAviso));
        abrirRanking(c);
        // The request count before playing, so later checks look only at requests made from here
        // on.
        int antes = ServidorJuego.peticiones().size();
        ShadowChoreographer.setPaused(true);
        tocar(c, R.id.btnJugar, () -> c.principal() instanceof JuegoFragment);
        // A guest asks for the song map through the guest path.
        assertTrue(ServidorJuego.peticiones().subList(antes, ServidorJuego.peticiones().size()).contains("api.example/get/song/map/guest"));
        ProgressBar progreso = c.actividad().findViewById(R.id.progressBar);
        c.esperarHasta(() -> progreso.getProgress() > 3000, 20000);

        tocar(c, R.id.imbtnReanudarPausarJuego, () -> c.visible(R.id.tvJuegoPausado));
        int pausado = progreso.getProgress();
        // Pausada sin dejar de verse, al volver el reproductor de antes queda liberado.
        MediaPlayer primero = reproductor(c);
        c.pausarYVolver();
        // END means release() was called on that player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(primero).getState());
        c.salirYVolver().esperarHasta(() -> c.visible(R.id.ibContinuarJugando), 5000);
        c.guardarPantalla("juego_continuar");
        // While waiting on the continue screen, the game must not have moved more than 100 past
        // the pause point.
        assertTrue(progreso.getProgress() < pausado + 100);
        tocar(c, R.id.ibContinuarJugando, () -> progreso.getProgress() > pausado + 1000);
        c.guardarPantalla("juego_reanudado");
        assertFalse(c.visible(R.id.tvJuegoPausado));
        assertEquals(c.actividad().getString(R.string.pausar_juego), c.texto(R.id.tvReanudarPausarJuego));
        // Una pausa después sigue la música desde donde iba, no desde la partida guardada.
        tocar(c, R.id.imbtnReanudarPausarJuego, () -> c.visible(R.id.tvJuegoPausado));
        int continuado = progreso.getProgress();
        tocar(c, R.id.imbtnReanudarPausarJuego, () -> progreso.getProgress() > continuado + 500);
        // The player position passes the progress at the pause, so the music went on from there.
        assertTrue(reproductor(c).getCurrentPosition() > continuado);

        // Repetir desde la pausa vuelve a empezar la canción desde el principio, tras la cuenta atrás.
        tocar(c, R.id.imbtnReanudarPausarJuego, () -> c.visible(R.id.tvJuegoPausado));
        int repetido = progreso.getProgress();
        tocar(c, R.id.imbtnRepetirJuego, () -> progreso.getProgress() < 500 && !c.visible(R.id.tvJuegoPausado));
        // Repetir otra vez durante la cuenta atrás.
        tocar(c, R.id.imbtnReanudarPausarJuego, () -> c.visible(R.id.tvJuegoPausado));
        tocar(c, R.id.imbtnRepetirJuego, () -> !c.visible(R.id.tvJuegoPausado));
        c.esperarHasta(() -> progreso.getProgress() > 1000, 15000);
        // Still below the position before the restarts, so the second restart also began from the
        // start.
        assertTrue(progreso.getProgress() < repetido);
        assertTrue(c.principal() instanceof JuegoFragment);
        // Pasadas las dos cuentas atrás, el tiempo del juego sigue al reloj, no va doble.
        c.esperarHasta(() -> progreso.getProgress() > 4000, 15000);
        long desde = System.currentTimeMillis();
        int progresoDesde = progreso.getProgress();
        c.esperarHasta(() -> System.currentTimeMillis() > desde + 2000, 5000);
        // Time must track the clock. In 2 s progress should grow by about 2000; two timers running
        // would give about 4000, beyond the 1.4× bound of 2800.
        assertTrue(progreso.getProgress() - progresoDesde < 1.4 * (System.currentTimeMillis() - desde));

        c.esperarHasta(() -> c.principal() instanceof ResultadoFragment, 60000);
        ShadowChoreographer.setPaused(false);
        c.asentar().guardarPantalla("resultado_invitado");
        assertTrue(c.texto(R.id.tv_te_faltan_puntos).startsWith(c.actividad().getString(R.string.te_faltan)));
        // A guest is offered sign-in on the result screen.
        assertTrue(c.visible(R.id.ll_inicia_sesion));
        List<String> peticiones = ServidorJuego.peticiones();
        // No result request appears among those made since antes.
        assertFalse(peticiones.subList(antes, peticiones.size()).contains("servidor.example/juego/sync/result"));
        // Escuchar abre Deezer fuera de la app.
        int externos = c.intentsExternos.size();
        tocar(c, R.id.ibtn_deezer, () -> c.intentsExternos.size() > externos);
        assertEquals(Intent.ACTION_VIEW, c.intentsExternos.get(externos).getAction());

        // Jugar otra vez vuelve a empezar la misma canción; atrás la deja y vuelve al menú.
        String titulo = c.texto(R.id.tv_titulo_cancion);
        ShadowChoreographer.setPaused(true);
        tocar(c, R.id.ib_jugar_otra_vez, () -> c.principal() instanceof JuegoFragment
                && c.texto(R.id.tvCancionCabeceraJuego).equals(titulo));
        ProgressBar otraVez = c.actividad().findViewById(R.id.progressBar);
        c.esperarHasta(() -> otraVez.getProgress() > 1000, 15000);
        c.esperarHasta(() -> {
            if (!(c.principal() instanceof MenuFragment)) c.actividad().onBackPressed();
            return c.principal() instanceof MenuFragment;
        }, 10000);
    }

    /** El juego escondido de Acerca de termina volviendo atrás y anota en el servidor las monedas tocadas. */
    @Test
    public void easterEggHastaElFinalConGoogle() throws Exception {
        CuentaGoogle.entregar(new CuentaGoogle("juego-eva", "Eva", "eva@correo.example", "https://fotos.example/eva.png"));
        Conductor c = entrarConGoogle();
        ServidorJuego.Jugador eva = ServidorJuego.usuario("google", "juego-eva");
        int monedasAntes = eva.monedas;
        DrawerLayout drawer = c.actividad().findViewById(R.id.drawer_layout);
        // Drawing into this bitmap on each poll lets the drawer animation advance.
        Canvas pantalla = new Canvas(Bitmap.createBitmap(drawer.getWidth(), drawer.getHeight(), Bitmap.Config.ARGB_8888));
        tocar(c, R.id.btnMenuLateral, () -> {
            drawer.getRootView().draw(pantalla);
            return drawer.isDrawerOpen(GravityCompat.START);
        });
        ViewGroup filas = c.actividad().findViewById(R.id.rvMenuLateral);
        // Clicks every row whose text is the About entry.
        for (int i = 0; i < filas.getChildCount(); i++) {
            View fila = filas.getChildAt(i);
            TextView tv = fila.findViewById(R.id.tv_elemento_texto);
            if (tv != null && tv.getText().toString().equals(c.actividad().getString(R.string.drawer_sobre_fandanztap))) {
                fila.performClick();
            }
        }
        c.esperarHasta(() -> c.principal() instanceof AcercaDeFragment, 10000);
        // A long press on the About logo offers the hidden game.
        c.actividad().findViewById(R.id.iv_acerca_logo).performLongClick();
        c.esperarHasta(() -> c.visible(R.id.btnAviso), 5000);

        ShadowChoreographer.setPaused(true);
        tocar(c, R.id.btnAviso, () -> c.principal() instanceof JuegoFragment);
        ImageView fondo = c.actividad().findViewById(R.id.ivFondoJuego);
        c.esperarHasta(() -> fondo.getDrawable() != null, 10000);
        // The hidden game uses its own background drawable.
        assertEquals(R.drawable.fondo_easter_egg, shadowOf(fondo.getDrawable()).getCreatedFromResId());
        int[] toques = new int[5];
        Map<ButtonView, Long> vivas = new HashMap<>();
        c.esperarHasta(() -> tocarNotas(c, vivas, 0, toques) && !(c.principal() instanceof JuegoFragment), 60000);
        ShadowChoreographer.setPaused(false);
        c.esperarHasta(() -> eva.easterHecho, 10000);
        assertTrue(toques[Tap.MONEDA] > 0);
        // Every coin touched is added to Eva's balance on the server.
        assertEquals(monedasAntes + toques[Tap.MONEDA], eva.monedas);
    }

    /** Da de alta a un jugador en el servidor con la misma petición que hace la app al entrar. */
    private static ServidorJuego.Jugador darDeAlta(String id, String nombre) throws Exception {
        HttpURLConnection alta = (HttpURLConnection) new URL("https://servidor.example/juego/sync").openConnection();
        alta.setDoOutput(true);
        // Sends the same fields the app sends on sign-in: service, id and name.
        alta.getOutputStream().write(("servicio=google&id=" + id + "&nombre=" + nombre).getBytes(StandardCharsets.UTF_8));
        alta.getInputStream().close();
        return ServidorJuego.usuario("google", id);
    }

    /** Entra con la cuenta de Google entregada, acepta las condiciones y cierra el aviso y la encuesta. */
    private static Conductor entrarConGoogle() {
        Conductor c = Conductor.arrancar();
        tocar(c, R.id.btnGoogle, () -> c.principal() instanceof LegalesFragment);
        ((CheckBox) c.actividad().findViewById(R.id.cbAceptarLegales)).setChecked(true);
        tocar(c, R.id.imbtnAceptarLegales, () -> c.visible(R.id.ibCerrarAviso));
        tocar(c, R.id.ibCerrarAviso, () -> !c.visible(R.id.ibCerrarAviso));
        // The poll may show only after pending work has run, so it is checked again after
        // settling.
        if (c.visible(R.id.rlEncuesta) || c.asentar().visible(R.id.rlEncuesta)) {
            tocar(c, R.id.ibCerrarEncuesta, () -> !c.visible(R.id.rlEncuesta));
        }
        return c;
    }

    /**
     * Toca en su centro las notas que llevan vivas al menos retardo ms; las trampas no se tocan.
     * Devuelve true para poder encadenarse en las condiciones de espera.
     */
    private static boolean tocarNotas(Conductor c, Map<ButtonView, Long> vivas, long retardo, int[] toques) {
        ViewGroup filas = c.actividad().findViewById(R.id.llBotones);
        // llBotones is null when the game is not in front, and then nothing is touched, so the
        // call fits in any wait condition.
        for (int i = 0; filas != null && i < filas.getChildCount(); i++) {
            ViewGroup fila = (ViewGroup) filas.getChildAt(i);
            for (int j = 0; j < fila.getChildCount(); j++) {
                ButtonView boton = (ButtonView) fila.getChildAt(j);
                int tipo = boton.getTipoCasilla();
                long ahora = System.currentTimeMillis();
                // Empty cells and traps drop their entry. A trap is never touched, and an emptied
                // cell starts a fresh timer for its next note.
                if (tipo == Tap.VACIO || tipo == Tap.RESTA) {
                    vivas.remove(boton);
                } else if (ahora - vivas.computeIfAbsent(boton, b -> ahora) >= retardo) {
                    // Only ACTION_DOWN is sent, at the button's centre, with no matching UP.
                    MotionEvent toque = MotionEvent.obtain(ahora, ahora, MotionEvent.ACTION_DOWN,
                            boton.getMeasuredWidth() / 2f, boton.getMeasuredHeight() / 2f, 0);
                    // Dos veces: el segundo toque, sobre la nota ya tocada, no cuenta.
                    boton.dispatchTouchEvent(toque);
                    boton.dispatchTouchEvent(toque);
                    // Counted by the type read before the touch.
                    toques[tipo]++;
                    // Removed so that a later note on the same button is timed from its own
                    // appearance.
                    vivas.remove(boton);
                }
            }
        }
        return true;
    }

    /** El reproductor de la canción del juego que está delante. */
    private static MediaPlayer reproductor(Conductor c) throws ReflectiveOperationException {
        // Read by reflection, so the field name must match the one in JuegoFragment.
        Field campo = JuegoFragment.class.getDeclaredField("mainMediaPlayer");
        campo.setAccessible(true);
        return (MediaPlayer) campo.get(c.principal());
    }

    private static void abrirRanking(Conductor c) throws Exception {
        tocar(c, 1, () -> c.visible(R.id.imbtnElegirCancion));
        tocar(c, R.id.imbtnElegirCancion, () -> c.visible(R.id.rlCancionSlot1));
        tocar(c, R.id.rlCancionSlot1, () -> c.visible(R.id.btnJugar));
    }

    private static void tocar(Conductor c, int id, BooleanSupplier hasta) {
        // Clicks the view directly, then waits up to 15 s for the condition.
        c.actividad().findViewById(id).performClick();
        c.esperarHasta(hasta, 15000);
    }
}
