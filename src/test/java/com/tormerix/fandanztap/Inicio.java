package com.tormerix.fandanztap;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * El arranque del programa: servidor sustituto, actividad de inicio del manifiesto y la pantalla
 * guardada en target/pantallas/inicio.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Inicio {

    @Test
    public void arrancar() throws Exception {
        Conductor conductor = Conductor.arrancar();
        // Native graphics mode renders real pixels, so a non-empty file shows the first screen was
        // drawn.
        assertTrue(conductor.guardarPantalla("inicio").length() > 0);
    }
}
