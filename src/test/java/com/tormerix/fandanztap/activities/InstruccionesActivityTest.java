/*
 * Opens the side menu as a guest, taps the help row, checks that the instructions screen shows
 * text, and presses back to return to the menu lists. fila finds a drawer row by its label text
 * and returns null while the rows are not yet laid out.
 */
package com.tormerix.fandanztap.activities;

import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.tormerix.fandanztap.Conductor;
import com.tormerix.fandanztap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InstruccionesActivityTest {

    @Test
    public void ayudaDelMenuLateralAbreLasInstruccionesYAtrasVuelveAlMenu() throws Exception {
        Conductor c = LoginActivityTest.entrar(Conductor.arrancar(), R.id.btnInvitado);
        c.actividad().findViewById(R.id.btnMenuLateral).performClick();
        RecyclerView lateral = (RecyclerView) c.actividad().findViewById(R.id.rvMenuLateral);
        String ayuda = c.actividad().getString(R.string.drawer_ayuda);
        // The RecyclerView binds its rows after the drawer opens, so the test waits until the help
        // row exists before clicking it.
        c.esperarHasta(() -> fila(lateral, ayuda) != null, 10000);
        fila(lateral, ayuda).performClick();

        c.esperarHasta(() -> c.actividad() instanceof InstruccionesActivity, 10000).guardarPantalla("instrucciones");
        assertTrue(((TextView) c.actividad().findViewById(R.id.tvInstrucciones)).getText().length() > 0);
        c.actividad().onBackPressed();
        // Back has to finish the instructions activity. Conductor then drops it and resumes the
        // menu, whose list container must be shown again.
        c.esperarHasta(() -> c.actividad() instanceof MenuFragmentActivity
                && c.actividad().findViewById(R.id.llContenedorListas).isShown(), 10000);
    }

    private static View fila(RecyclerView lateral, String texto) {
        for (int i = 0; i < lateral.getChildCount(); i++) {
            TextView tv = (TextView) lateral.getChildAt(i).findViewById(R.id.tv_elemento_texto);
            if (tv != null && tv.getText().toString().equals(texto)) {
                return lateral.getChildAt(i);
            }
        }
        return null;
    }
}
