package com.tormerix.fandanztap.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.gms.plus.CuentaGoogle;
import com.tormerix.fandanztap.Conductor;
import com.tormerix.fandanztap.R;
import com.tormerix.fandanztap.helper.SesionHelper;
import com.tormerix.fandanztap.model.juego.Tap;
import com.tormerix.fandanztap.servidor.ServidorJuego;
import com.tormerix.fandanztap.views.ButtonView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * El juego desde la ventana de ranking de una canción hasta el resultado, y el tutorial. El juego
 * cuenta su tiempo con hilos reales, así que las esperas siguen el reloj real.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JuegoFragmentTest {

    private static final int ID_CANCION = 101;

    /** Se toca cada nota viva (salvo las trampas) en cuanto aparece; cuenta los toques por tipo. */
    @Test
    public void cancionConGoogleHastaElResultadoYElRankingSiguiente() throws Exception {
        CuentaGoogle.entregar(new CuentaGoogle("juego-ana", "Ana", "ana@correo.example", "https://fotos.example/ana.png"));
        Conductor c = Conductor.arrancar();
        tocar(c, R.id.btnGoogle, () -> principal(c) instanceof LegalesFragment);
        ((CheckBox) c.actividad().findViewById(R.id.cbAceptarLegales)).setChecked(true);
        tocar(c, R.id.imbtnAceptarLegales, () -> visible(c, R.id.ibCerrarAviso));
        tocar(c, R.id.ibCerrarAviso, () -> visible(c, R.id.rlEncuesta));
        tocar(c, R.id.ibCerrarEncuesta, () -> !visible(c, R.id.rlEncuesta));
        abrirRanking(c);
        ServidorJuego.Jugador ana = ServidorJuego.usuario("google", "juego-ana");
        int monedasAntes = ana.monedas;

        // En el juego las animaciones van con el reloj real, como la cuenta atrás y el tiempo (hilos).
        ShadowChoreographer.setPaused(true);
        tocar(c, R.id.btnJugar, () -> principal(c) instanceof JuegoFragment);
        int[] toques = new int[5];
        Map<ButtonView, Long> vivas = new HashMap<>();
        c.esperarHasta(() -> tocarNotas(c, vivas, 0, toques) && toques[Tap.ILUMINADO] >= 20, 30000);
        c.guardarPantalla("juego");
        assertEquals(View.VISIBLE, c.actividad().findViewById(R.id.llContenedorAnimacionCombo).getVisibility());
        c.esperarHasta(() -> tocarNotas(c, vivas, 0, toques) && principal(c) instanceof ResultadoFragment, 60000);

        // El resultado muestra lo que ha llegado al servidor, y eso es lo que dan los toques.
        c.esperarHasta(() -> ana.mejoresPuntuaciones.containsKey(ID_CANCION)
                && texto(c, R.id.tv_total).equals(String.valueOf(ana.mejoresPuntuaciones.get(ID_CANCION))), 10000);
        c.guardarPantalla("resultado");
        ShadowChoreographer.setPaused(false);
        int combos = Integer.parseInt(texto(c, R.id.tv_contador_combos));
        assertTrue(combos > 0);
        int puntos = 5 * toques[Tap.ILUMINADO] + 10 * toques[Tap.SUMA] + 30 * combos;
        assertEquals(puntos, (int) ana.mejoresPuntuaciones.get(ID_CANCION));
        assertEquals(monedasAntes + toques[Tap.MONEDA], ana.monedas);
        assertTrue(ana.cancionesSuperadas.contains(ID_CANCION));

        tocar(c, R.id.ib_cerrar_resultado, () -> principal(c) instanceof MenuFragment);
        abrirRanking(c);
        c.esperarHasta(() -> texto(c, R.id.tv_puntos_rank_0).equals(String.valueOf(puntos)), 10000);
    }

    /** El tutorial se juega tocando cada nota (salvo la trampa) hacia la mitad de su tiempo. */
    @Test
    public void tutorialHastaElFinal() throws Exception {
        Conductor c = Conductor.arrancar();
        tocar(c, R.id.btnInvitado, () -> principal(c) instanceof LegalesFragment);
        ((CheckBox) c.actividad().findViewById(R.id.cbAceptarLegales)).setChecked(true);
        tocar(c, R.id.imbtnAceptarLegales, () -> visible(c, R.id.btnAviso));
        tocar(c, R.id.btnAviso, () -> principal(c) instanceof JuegoFragment);
        Map<ButtonView, Long> vivas = new HashMap<>();
        c.esperarHasta(() -> tocarNotas(c, vivas, 1450, new int[5]) && principal(c) instanceof MenuFragment, 90000);
        assertTrue(SesionHelper.getInstance().getUsuario().isTutorialHecho());
        c.esperarHasta(() -> ServidorJuego.peticiones().contains("servidor.example/juego/sync/tutorial/done"), 5000);
    }

    /**
     * Toca en su centro las notas que llevan vivas al menos retardo ms; las trampas no se tocan.
     * Devuelve true para poder encadenarse en las condiciones de espera.
     */
    private static boolean tocarNotas(Conductor c, Map<ButtonView, Long> vivas, long retardo, int[] toques) {
        ViewGroup filas = c.actividad().findViewById(R.id.llBotones);
        for (int i = 0; filas != null && i < filas.getChildCount(); i++) {
            ViewGroup fila = (ViewGroup) filas.getChildAt(i);
            for (int j = 0; j < fila.getChildCount(); j++) {
                ButtonView boton = (ButtonView) fila.getChildAt(j);
                int tipo = boton.getTipoCasilla();
                long ahora = System.currentTimeMillis();
                if (tipo == Tap.VACIO || tipo == Tap.RESTA) {
                    vivas.remove(boton);
                } else if (ahora - vivas.computeIfAbsent(boton, b -> ahora) >= retardo) {
                    MotionEvent toque = MotionEvent.obtain(ahora, ahora, MotionEvent.ACTION_DOWN,
                            boton.getMeasuredWidth() / 2f, boton.getMeasuredHeight() / 2f, 0);
                    boton.dispatchTouchEvent(toque);
                    toques[tipo]++;
                    vivas.remove(boton);
                }
            }
        }
        return true;
    }

    private static void abrirRanking(Conductor c) throws Exception {
        tocar(c, 1, () -> visible(c, R.id.imbtnElegirCancion));
        tocar(c, R.id.imbtnElegirCancion, () -> visible(c, R.id.rlCancionSlot1));
        tocar(c, R.id.rlCancionSlot1, () -> visible(c, R.id.btnJugar));
    }

    private static void tocar(Conductor c, int id, BooleanSupplier hasta) {
        c.actividad().findViewById(id).performClick();
        c.esperarHasta(hasta, 15000);
    }

    private static Fragment principal(Conductor c) {
        return c.actividad().getFragmentManager().findFragmentById(R.id.container_body);
    }

    private static boolean visible(Conductor c, int id) {
        View v = c.actividad().findViewById(id);
        return v != null && v.isShown();
    }

    private static String texto(Conductor c, int id) {
        View v = c.actividad().findViewById(id);
        return v instanceof TextView ? ((TextView) v).getText().toString() : "";
    }
}
