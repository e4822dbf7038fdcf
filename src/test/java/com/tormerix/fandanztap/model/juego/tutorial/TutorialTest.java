package com.tormerix.fandanztap.model.juego.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tormerix.fandanztap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Reglas de los pasos del tutorial, como las usa JuegoFragment. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    /** Un reintento del último paso empieza sin los toques perfectos del intento fallido. */
    @Test
    public void elReintentoDelPasoMultipleNoArrastraLosToquesPerfectos() {
        Tutorial tutorial = new Tutorial(null);
        // This loops forever if the tutorial has no multiple step.
        while (!tutorial.isPasoMultiple()) {
            tutorial.siguientePaso(null, null);
        }
        Paso paso = tutorial.getPaso();
        paso.setPerfecto(true);
        // Four finished taps use up the attempts of this step.
        for (int i = 0; i < 4; i++) {
            paso.aumentarNumTapsTerminados();
        }
        // Agotados los intentos, el paso vuelve a empezar para el reintento.
        assertTrue(tutorial.isMaxIntentosAlcanzado());
        paso.setPerfecto(true);
        // One perfect tap after the restart is not enough, which shows the failed attempt's
        // perfect taps were cleared.
        assertFalse(paso.isTodosTapsPulsadosPerfecto());
        paso.setPerfecto(true);
        assertTrue(paso.isTodosTapsPulsadosPerfecto());
    }

    /** Tras un "¡Bien!" en el primer paso, el segundo lo tiene en cuenta; un tutorial nuevo empieza sin él. */
    @Test
    public void elBienDelPrimerPasoLoVeElSegundo() {
        Context app = RuntimeEnvironment.getApplication();
        Tutorial tutorial = new Tutorial(app);
        // Reading the first step's message is what the second step takes into account.
        tutorial.getPaso().getMensajeBien();
        tutorial.siguientePaso(null, null);
        assertEquals(app.getString(R.string.paso_1_bien), tutorial.getPaso().getMensajeBien());
        Tutorial nuevo = new Tutorial(app);
        nuevo.siguientePaso(null, null);
        // A new tutorial gives the default message, so the earlier reading is not shared between
        // tutorials.
        assertEquals(app.getString(R.string.pulsar_perfecto), nuevo.getPaso().getMensajeBien());
    }
}
