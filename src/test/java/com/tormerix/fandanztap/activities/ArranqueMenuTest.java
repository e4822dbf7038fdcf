package com.tormerix.fandanztap.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.tormerix.fandanztap.Conductor;
import com.tormerix.fandanztap.R;
import com.tormerix.fandanztap.fragments.JuegoFragment;
import com.tormerix.fandanztap.fragments.LegalesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Lo que la pantalla principal arranca por sí misma: condiciones legales y oferta del tutorial,
 * encuesta, notificaciones push y logros.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArranqueMenuTest {

    private static Fragment principal(Conductor c) {
        return c.actividad().getFragmentManager().findFragmentById(R.id.container_body);
    }

    @Test
    public void primeraEntradaMuestraLegalesYTrasAceptarOfreceElTutorial() throws Exception {
        Conductor c = Conductor.arrancar().pulsar(R.id.btnInvitado);
        c.esperarHasta(() -> c.actividad() instanceof MenuFragmentActivity && principal(c) instanceof LegalesFragment, 10000);
        c.guardarPantalla("legales");
        ((CheckBox) c.actividad().findViewById(R.id.cbAceptarLegales)).setChecked(true);
        c.pulsar(R.id.imbtnAceptarLegales);
        c.guardarPantalla("aviso_tutorial");
        assertEquals(View.VISIBLE, c.actividad().findViewById(R.id.rlAviso).getVisibility());
        assertEquals(c.actividad().getString(R.string.titulo_aviso_hacer_tutorial),
                ((TextView) c.actividad().findViewById(R.id.tvTituloAviso)).getText().toString());
        c.pulsar(R.id.btnAviso);
        c.esperarHasta(() -> principal(c) instanceof JuegoFragment, 10000);
        c.guardarPantalla("tutorial");
        assertTrue(principal(c).getArguments().getBoolean("es_tutorial"));
    }
}
