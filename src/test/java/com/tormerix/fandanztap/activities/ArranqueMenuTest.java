/*
 * Drives the app through Conductor from launch into the main menu and checks what the menu does on
 * its own. It shows the legal terms on first entry and the tutorial offer once they are accepted.
 * It shows a server survey and sends the answer back. A push notification reopens the app and
 * appears as a notice. Each test starts from the launcher with a fresh guest session, and the
 * shared helper accepts the terms before later steps.
 */
package com.tormerix.fandanztap.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormerix.fandanztap.Conductor;
import com.tormerix.fandanztap.R;
import com.tormerix.fandanztap.fragments.JuegoFragment;
import com.tormerix.fandanztap.fragments.LegalesFragment;
import com.tormerix.fandanztap.servidor.ServidorJuego;
import com.tormerix.fandanztap.service.GCMListenerService;
import com.google.android.gms.plus.CuentaGoogle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import static org.robolectric.Shadows.shadowOf;
import org.robolectric.annotation.GraphicsMode;

/**
 * Lo que la pantalla principal arranca por sí misma: condiciones legales y oferta del tutorial,
 * encuesta, notificaciones push y logros.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArranqueMenuTest {

    /** Espera las condiciones legales de la primera entrada y las acepta con la casilla y el botón. */
    private static void aceptarLegales(Conductor c) {
        // Waits for the menu activity and the legal fragment together, since the menu opens
        // asynchronously after sign-in. pulsar settles the screen after each click, so the
        // checkbox is ticked before the accept button is pressed.
        c.esperarHasta(() -> c.actividad() instanceof MenuFragmentActivity && c.principal() instanceof LegalesFragment, 10000);
        c.pulsar(R.id.cbAceptarLegales).pulsar(R.id.imbtnAceptarLegales);
    }

    @Test
    public void primeraEntradaMuestraLegalesYTrasAceptarOfreceElTutorial() throws Exception {
        Conductor c = Conductor.arrancar().pulsar(R.id.btnInvitado);
        c.esperarHasta(() -> c.actividad() instanceof MenuFragmentActivity && c.principal() instanceof LegalesFragment, 10000);
        c.guardarPantalla("legales");
        // La moneda no abre nada mientras se muestran las condiciones.
        c.pulsar(R.id.llMonedas);
        assertFalse(c.visible(R.id.rlAviso));
        assertTrue(c.principal() instanceof LegalesFragment);
        // Sin marcar la casilla, aceptar avisa de que es obligatorio y las condiciones siguen debajo.
        c.pulsar(R.id.imbtnAceptarLegales);
        assertTrue(c.visible(R.id.rlAviso));
        assertEquals(c.actividad().getString(R.string.aviso_obligatorio_aceptar_bases_titulo), c.texto(R.id.tvTituloAviso));
        c.pulsar(R.id.ibCerrarAviso);
        assertTrue(c.principal() instanceof LegalesFragment);
        // The tutorial offer reuses the same rlAviso panel that held the mandatory-acceptance
        // notice, so its title is what tells the two apart.
        aceptarLegales(c);
        c.guardarPantalla("aviso_tutorial");
        assertEquals(View.VISIBLE, c.actividad().findViewById(R.id.rlAviso).getVisibility());
        assertEquals(c.actividad().getString(R.string.titulo_aviso_hacer_tutorial), c.texto(R.id.tvTituloAviso));
        c.pulsar(R.id.btnAviso);
        c.esperarHasta(() -> c.principal() instanceof JuegoFragment, 10000);
        c.guardarPantalla("tutorial");
        // The game fragment opened from the notice button is a tutorial only if it received the
        // es_tutorial argument.
        assertTrue(c.principal().getArguments().getBoolean("es_tutorial"));
    }

    @Test
    public void encuestaDelServidorSeMuestraYSuRespuestaLlegaAlServidor() throws Exception {
        // The account is handed over before launch so the Google button signs in with it. The
        // server record is later looked up by the same provider and id.
        CuentaGoogle.entregar(new CuentaGoogle("g-encuesta", "Eva", "eva@correo.example", "https://juego.example/fotos/eva.png"));
        Conductor c = Conductor.arrancar().pulsar(R.id.btnGoogle);
        aceptarLegales(c);
        c.esperarHasta(() -> c.actividad().findViewById(R.id.rlEncuesta).getVisibility() == View.VISIBLE, 10000);
        c.guardarPantalla("encuesta");
        assertEquals("¿Qué género quieres en el próximo pack?", c.texto(R.id.tvPreguntaEncuesta));
        assertTrue(c.texto(R.id.tvPremioEncuesta).endsWith(" 20"));
        LinearLayout respuestas = (LinearLayout) c.actividad().findViewById(R.id.llRespuestasEncuesta);
        assertEquals(3, respuestas.getChildCount());
        assertEquals("Flamenco", ((TextView) respuestas.getChildAt(1)).getText().toString());
        // The answer is clicked directly rather than through pulsar, so the wait below is what
        // gives the answer request time to reach the server.
        respuestas.getChildAt(1).performClick();
        ServidorJuego.Jugador eva = ServidorJuego.usuario("google", "g-encuesta");
        c.esperarHasta(() -> eva.respuestasEncuestas.containsKey(1), 10000);
        assertEquals(2, (int) eva.respuestasEncuestas.get(1));
        assertEquals(View.GONE, c.actividad().findViewById(R.id.rlEncuesta).getVisibility());
        // Los productos de la tienda se han pedido al arrancar, antes de poder abrirla.
        assertTrue(ServidorJuego.peticiones().contains("juego.example/sync/products"));
    }

    @Test
    public void mensajePushAbreLaAppYSeMuestraEnElMenu() throws Exception {
        Conductor c = Conductor.arrancar();
        Context app = RuntimeEnvironment.getApplication();
        Intent mensaje = new Intent(app, GCMListenerService.class).putExtra("from", "remitente")
                .putExtra("title", "Pack nuevo").putExtra("message", "Ya está aquí")
                .putExtra("message_large", "Ya puedes jugar el pack de los noventa");
        // Builds and starts the service directly with a message intent carrying title, short
        // message and long message extras. The first notification the shadow recorded is then the
        // one it posted.
        Robolectric.buildService(GCMListenerService.class, mensaje).create().startCommand(0, 1);
        Notification notificacion = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("Pack nuevo", shadowOf(notificacion).getContentTitle().toString());
        // The front activity is kept so the wait can tell that sending the content intent put a
        // new login activity in front.
        android.app.Activity primera = c.actividad();
        notificacion.contentIntent.send();
        c.esperarHasta(() -> c.actividad() != primera && c.actividad() instanceof LoginActivity, 10000);
        c.pulsar(R.id.btnInvitado);
        aceptarLegales(c);
        c.guardarPantalla("push");
        // After a guest sign-in and accepting the terms, the notice panel shows the push title and
        // the long message, not the short one.
        assertEquals(View.VISIBLE, c.actividad().findViewById(R.id.rlAviso).getVisibility());
        assertEquals("Pack nuevo", c.texto(R.id.tvTituloAviso));
        assertEquals("Ya puedes jugar el pack de los noventa", c.texto(R.id.tvTextoAviso));
    }
}
