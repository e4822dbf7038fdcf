/*
 * Covers the three ways in from the launch screen (guest, Google and Facebook) and the failed
 * sign-ins that must hide the loading overlay. Most tests go through entrar, which presses a
 * sign-in button, accepts the legal terms and closes the tutorial offer. The assertions then check
 * what the game server recorded and what the menu shows. Accounts are handed over before launch,
 * and a null account makes that sign-in fail or cancel.
 */
package com.tormerix.fandanztap.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.facebook.CuentaFacebook;
import com.facebook.login.LoginManager;
import com.google.android.gms.plus.CuentaGoogle;
import com.tormerix.fandanztap.Conductor;
import com.tormerix.fandanztap.R;
import com.tormerix.fandanztap.fragments.LegalesFragment;
import com.tormerix.fandanztap.fragments.TiendaFragment;
import com.tormerix.fandanztap.helper.SesionHelper;
import com.tormerix.fandanztap.model.Sesion;
import com.tormerix.fandanztap.servidor.ServidorJuego;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import ly.count.android.sdk.Countly;

/**
 * Las tres entradas desde la pantalla de inicio (invitado, Google y Facebook) hasta el menú, y el
 * inicio de sesión sin cuenta que no deja la pantalla bloqueada.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginActivityTest {

    @Test
    public void invitadoLlegaAlMenuConElCatalogoDelServidor() throws Exception {
        Conductor c = entrar(Conductor.arrancar(), R.id.btnInvitado);
        LinearLayout filas = (LinearLayout) c.actividad().findViewById(R.id.llContenedorListas);
        // Rows are filled only after the catalogue arrives, so the container must be both shown
        // and non-empty before the screenshot.
        c.esperarHasta(() -> filas.isShown() && filas.getChildCount() > 0, 10000).guardarPantalla("login_invitado");
        assertTrue(ServidorJuego.peticiones().contains("juego.example/get/packs/guest"));
        // Los 4 packs del catálogo y la carátula de "más packs", de tres en tres.
        assertEquals(2, filas.getChildCount());
    }

    @Test
    public void googleEntraConLaCuentaYMuestraSuFotoRedondaEnElMenuLateral() throws Exception {
        CuentaGoogle.entregar(new CuentaGoogle("g-login", "Ana", "ana@correo.example", "https://juego.example/fotos/ana.png"));
        Conductor c = entrar(Conductor.arrancar(), R.id.btnGoogle);
        ServidorJuego.Jugador j = ServidorJuego.usuario("google", "g-login");
        // The server receives the account's photo address with a size parameter of 300 appended.
        assertEquals("https://juego.example/fotos/ana.png?sz=300", j.google.fotoUrl);
        assertEquals(j.monedas + "", c.texto(R.id.tvMonedas));

        c.actividad().findViewById(R.id.btnMenuLateral).performClick();
        RecyclerView lateral = (RecyclerView) c.actividad().findViewById(R.id.rvMenuLateral);
        // Glide loads the photo asynchronously, and the header only holds a GlideBitmapDrawable
        // once the transformed bitmap has been set.
        c.esperarHasta(() -> foto(lateral) instanceof GlideBitmapDrawable, 10000);
        c.guardarPantalla("login_google_lateral");
        assertEquals("Ana", ((TextView) lateral.getChildAt(0).findViewById(R.id.tv_nombre_usuario)).getText().toString());
        Bitmap redonda = ((GlideBitmapDrawable) foto(lateral)).getBitmap();
        // An alpha of 0 at the top-left pixel and 0xFF at the centre shows that the circle crop
        // left the corners transparent and filled the middle.
        assertEquals(0, redonda.getPixel(0, 0) >>> 24);
        assertEquals(0xFF, redonda.getPixel(redonda.getWidth() / 2, redonda.getHeight() / 2) >>> 24);
    }

    @Test
    public void facebookEntraConLaCuenta() throws Exception {
        // El dispositivo tiene también una cuenta de Google, que nadie ha pedido ligar.
        CuentaGoogle.entregar(new CuentaGoogle("g-luis", "Luis", "luis@correo.example", "https://juego.example/fotos/luis.png"));
        LoginManager.entregarCuenta(new CuentaFacebook("f-login", "Luis", "luis@correo.example", "https://juego.example/fotos/luis.png", "token-luis"));
        Conductor c = Conductor.arrancar();
        // The analytics event count is taken before signing in, so only the events added by this
        // sign-in are checked.
        int eventos = Countly.sharedInstance().getEventos().size();
        entrar(c, R.id.btnFacebook);
        ServidorJuego.Jugador j = ServidorJuego.usuario("facebook", "f-login");
        assertEquals("Luis", j.facebook.nombre);
        // La URL de la foto, con su '?' y su '&', llega entera al servidor.
        assertEquals("https://graph.facebook.com/f-login/picture?width=225&height=225", j.facebook.fotoUrl);
        assertEquals(j.monedas + "", c.texto(R.id.tvMonedas));
        List<Countly.Evento> nuevos = Countly.sharedInstance().getEventos().subList(eventos, Countly.sharedInstance().getEventos().size());
        assertTrue(nuevos.stream().anyMatch(e -> e.clave.equals("inicio_sesion") && "FACEBOOK".equals(e.segmentacion.get("tipo_inicio"))));

        // La tienda de la moneda se abre sin conectar Google.
        c.pulsar(R.id.llMonedas).esperarHasta(() -> c.fragmento(R.id.flElegirCancionContenedor) instanceof TiendaFragment, 5000);
        assertEquals(Sesion.TIPO.FACEBOOK, SesionHelper.getInstance().getUsuario().getTipoLogin());
    }

    /** Sin cuenta entregada, Google falla y Facebook se cancela: la capa de carga se quita en ambos. */
    @Test
    public void sinCuentaLaPantallaDeInicioNoSeQuedaBloqueada() {
        CuentaGoogle.entregar(null);
        LoginManager.entregarCuenta(null);
        Conductor c = Conductor.arrancar();
        View cargando = c.actividad().findViewById(R.id.flCargandoLogin);
        // Each button is clicked directly so the overlay is seen as visible at once, before the
        // looper runs. The wait then lets the failed Google connection or cancelled Facebook login
        // hide it, and the login screen must still be in front.
        for (int boton : new int[]{R.id.btnGoogle, R.id.btnFacebook}) {
            c.actividad().findViewById(boton).performClick();
            assertEquals(View.VISIBLE, cargando.getVisibility());
            c.esperarHasta(() -> cargando.getVisibility() == View.GONE, 5000);
            assertTrue(c.actividad() instanceof LoginActivity);
        }
    }

    /** Pulsa el botón de entrada, acepta las condiciones legales y cierra la oferta del tutorial. */
    static Conductor entrar(Conductor c, int boton) {
        // Clicks directly and relies on waits instead of pulsar. The legal fragment's checkbox
        // must be shown before it is ticked, because the menu activity starts asynchronously after
        // sign-in.
        c.actividad().findViewById(boton).performClick();
        c.esperarHasta(() -> c.actividad() instanceof MenuFragmentActivity
                && c.actividad().getFragmentManager().findFragmentById(R.id.container_body) instanceof LegalesFragment
                && c.actividad().findViewById(R.id.cbAceptarLegales).isShown(), 15000);
        ((CheckBox) c.actividad().findViewById(R.id.cbAceptarLegales)).setChecked(true);
        c.actividad().findViewById(R.id.imbtnAceptarLegales).performClick();
        // The tutorial notice's close button only appears after acceptance. The method returns
        // once the notice panel is no longer shown.
        c.esperarHasta(() -> c.actividad().findViewById(R.id.ibCerrarAviso).isShown(), 10000);
        c.actividad().findViewById(R.id.ibCerrarAviso).performClick();
        return c.esperarHasta(() -> !c.actividad().findViewById(R.id.rlAviso).isShown(), 10000);
    }

    private static Drawable foto(RecyclerView lateral) {
        // The drawer header is the RecyclerView's first child. Before layout there is no child, so
        // null is returned, which the waits treat as not ready.
        View cabecera = lateral.getChildAt(0);
        return cabecera == null ? null : ((ImageView) cabecera.findViewById(R.id.iv_foto_usuario)).getDrawable();
    }
}
