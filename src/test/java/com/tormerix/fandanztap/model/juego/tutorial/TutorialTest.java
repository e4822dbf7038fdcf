package com.tormerix.fandanztap.model.juego.tutorial;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Reglas de los pasos del tutorial, como las usa JuegoFragment. */
public class TutorialTest {

    /** Un reintento del último paso empieza sin los toques perfectos del intento fallido. */
    @Test
    public void elReintentoDelPasoMultipleNoArrastraLosToquesPerfectos() {
        Tutorial tutorial = new Tutorial(null);
        while (!tutorial.isPasoMultiple()) {
            tutorial.siguientePaso(null, null);
        }
        Paso paso = tutorial.getPaso();
        paso.setPerfecto(true);
        for (int i = 0; i < 4; i++) {
            paso.aumentarNumTapsTerminados();
        }
        // Agotados los intentos, el paso vuelve a empezar para el reintento.
        assertTrue(tutorial.isMaxIntentosAlcanzado());
        paso.setPerfecto(true);
        assertFalse(paso.isTodosTapsPulsadosPerfecto());
        paso.setPerfecto(true);
        assertTrue(paso.isTodosTapsPulsadosPerfecto());
    }
}
