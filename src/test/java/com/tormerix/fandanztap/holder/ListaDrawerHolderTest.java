/*
 * Robolectric tests that drive the app's side menu the way a person would, checking what each menu
 * row opens for guest, Google and Facebook sessions. Each test first calls entrar, which starts a
 * fresh Conductor in c, logs in with a login-screen button, and dismisses the legal and tutorial
 * screens. pulsarFila then opens the drawer with its button, redrawing the screen while it waits,
 * and clicks the row whose text matches. Fake Google and Facebook accounts are handed to the
 * stubbed SDKs before logging in. quitarCuentas withdraws them after each test.
 */
package com.tormerix.fandanztap.holder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.CuentaFacebook;
import com.facebook.login.LoginManager;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.plus.CuentaGoogle;
import com.tormerix.fandanztap.Conductor;
import com.tormerix.fandanztap.FandanzTapApplication;
import com.tormerix.fandanztap.R;
import com.tormerix.fandanztap.activities.LoginActivity;
import com.tormerix.fandanztap.activities.MenuFragmentActivity;
import com.tormerix.fandanztap.fragments.AcercaDeFragment;
import com.tormerix.fandanztap.fragments.JuegoFragment;
import com.tormerix.fandanztap.fragments.LegalesFragment;
import com.tormerix.fandanztap.fragments.MenuFragment;
import com.tormerix.fandanztap.helper.DesbloqueoLogrosHelper;
import com.tormerix.fandanztap.helper.LogrosHelper;
import com.tormerix.fandanztap.helper.SesionHelper;
import com.tormerix.fandanztap.model.Sesion;
import com.tormerix.fandanztap.servidor.ServidorJuego;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

import ly.count.android.sdk.Countly;

/**
 * Las opciones del menú lateral, pulsadas como lo haría una persona: se abre el menú con su botón
 * y se pulsa la fila.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListaDrawerHolderTest {

    /**
     * Fixed fake accounts shared by every test. Their display names are what the header assertions
     * expect to see.
     */
    private static final CuentaGoogle GOOGLE = new CuentaGoogle("g-drawer", "Gema Drawer", "gema@example.com", "https://fotos.example/gema.png");
    private static final CuentaFacebook FACEBOOK = new CuentaFacebook("f-drawer", "Fede Drawer", "fede@example.com", "https://fotos.example/fede.png", "tk");

    /**
     * Set only by entrar, so each test must call entrar before any helper that reads the activity.
     */
    private Conductor c;

    /**
     * Hands null to both stubbed account providers after every test, so a later test does not find
     * an account that an earlier one made available.
     */
    @After
    public void quitarCuentas() {
        CuentaGoogle.entregar(null);
        LoginManager.entregarCuenta(null);
    }

    @Test
    public void sobreFandanzTapMuestraLaVersionYOfreceElEasterEgg() throws Exception {
        entrar(R.id.btnInvitado);
        pulsarFila("Sobre Fandanz Tap", () -> principal() instanceof AcercaDeFragment);
        assertEquals("Versión " + FandanzTapApplication.getInstance().getAppVersion(), texto(R.id.txt_version_app));

        ImageView logo = (ImageView) c.actividad().findViewById(R.id.iv_acerca_logo);
        logo.performLongClick();
        c.esperarHasta(this::hayAviso, 5000).guardarPantalla("drawer-easter-egg");
        assertEquals(c.actividad().getString(R.string.titulo_aviso_easter_egg), texto(R.id.tvTituloAviso));
        // Cerrar el aviso cancela el easter egg: el logo pierde el tinte y no empieza ningún juego.
        pulsar(R.id.ibCerrarAviso, () -> !hayAviso());
        assertNull(logo.getDrawable().getColorFilter());
        assertTrue(principal() instanceof AcercaDeFragment);

        logo.performLongClick();
        c.esperarHasta(this::hayAviso, 5000);
        pulsar(R.id.btnAviso, () -> principal() instanceof JuegoFragment);
        assertTrue(principal().getArguments().getBoolean("es_easter_egg"));
        // The game start is checked twice, first as a Countly event and then as a hit on the
        // default tracker. The limit here is 20000, longer than the other waits.
        c.esperarHasta(() -> eventoCountly("nueva_partida"), 20000);
        assertTrue(FandanzTapApplication.getInstance().getDefaultTracker().getHitsEnviados().stream()
                .anyMatch(hit -> "nueva_partida".equals(hit.get("categoria"))));
    }

    @Test
    public void condicionesLegalesSeAbrenSoloParaLeer() throws Exception {
        entrar(R.id.btnInvitado);
        pulsarFila("Condiciones legales", () -> principal() instanceof LegalesFragment);
        c.guardarPantalla("drawer-legales");
        assertEquals(View.VISIBLE, c.actividad().findViewById(R.id.imbtnCerrarLegales).getVisibility());
        assertEquals(View.GONE, c.actividad().findViewById(R.id.llBotonesLegales).getVisibility());
    }

    @Test
    public void tiendaYLogrosPidenAlInvitadoIniciarSesionYLoginVuelveAlInicio() throws Exception {
        entrar(R.id.btnInvitado);
        pulsarFila("Tienda", this::hayAviso);
        assertEquals(c.actividad().getString(R.string.tienda_no_disponible), texto(R.id.tvTextoAviso));
        pulsar(R.id.ibCerrarAviso, () -> !hayAviso());
        pulsarFila("Logros", this::hayAviso);
        c.guardarPantalla("drawer-logros-invitado");
        assertEquals(c.actividad().getString(R.string.titulo_logros_no_disponible), texto(R.id.tvTituloAviso));
        assertEquals(c.actividad().getString(R.string.logros_no_disponible), texto(R.id.tvTextoAviso));
        assertEquals(c.actividad().getString(R.string.ir_a_login), texto(R.id.btnAviso));
        pulsar(R.id.ibCerrarAviso, () -> !hayAviso());

        pulsarFila("Iniciar sesión", () -> c.actividad() instanceof LoginActivity);
    }

    @Test
    public void logrosAbreLaListaDeLogrosDeGoogle() {
        CuentaGoogle.entregar(GOOGLE);
        entrar(R.id.btnGoogle);
        pulsarFila("Logros", () -> listaDeLogrosAbierta());
        // Sin conexión con Google, Logros conecta y abre la lista; una conexión posterior ya no la abre.
        SesionHelper.getInstance().getGoogleApiClient().disconnect();
        pulsarFila("Logros", () -> listaDeLogrosAbierta());
        SesionHelper.getInstance().getGoogleApiClient().disconnect();
        SesionHelper.getInstance().conectarGoogle();
        c.esperarHasta(() -> SesionHelper.getInstance().isGApiClientConnected(), 5000).asentar();
        assertFalse(listaDeLogrosAbierta());
    }

    /** Un logro ganado con Google desconectado queda pendiente y se desbloquea al volver a conectar. */
    @Test
    public void logroSinConexionSeDesbloqueaAlReconectarGoogle() {
        CuentaGoogle.entregar(GOOGLE);
        entrar(R.id.btnGoogle);
        String idLogro = c.actividad().getString(R.string.achievement_mi_primera_medalla);
        // Waits until LogrosHelper knows the achievement by this id before unlocking it.
        c.esperarHasta(() -> LogrosHelper.getInstance().getLogroPorId(idLogro).getId().equals(idLogro), 5000);
        SesionHelper.getInstance().getGoogleApiClient().disconnect();
        // With the client disconnected, the unlock has to stay queued in DesbloqueoLogrosHelper,
        // which the next assert confirms.
        LogrosHelper.getInstance().desbloquearLogro(idLogro);
        assertTrue(DesbloqueoLogrosHelper.getInstance().hayLogrosPendientes());
        c.esperarHasta(() -> !DesbloqueoLogrosHelper.getInstance().hayLogrosPendientes(), 5000);
        // The unlocked state is read back from the fake Google account.
        assertEquals(Achievement.STATE_UNLOCKED, (int) GOOGLE.getEstadosLogros().get(idLogro));
    }

    /** La ventana de logros de Google se ha pedido con el código 1003. */
    private boolean listaDeLogrosAbierta() {
        ShadowActivity.IntentForResult abierta;
        while ((abierta = shadowOf(c.actividad()).getNextStartedActivityForResult()) != null) {
            if (abierta.requestCode == 1003) {
                return "com.google.android.gms.games.VIEW_ACHIEVEMENTS".equals(abierta.intent.getAction());
            }
        }
        return false;
    }

    @Test
    public void conectarGoogleDesdeElMenuSincronizaYActualizaLaCabecera() throws Exception {
        LoginManager.entregarCuenta(FACEBOOK);
        entrar(R.id.btnFacebook);
        CuentaGoogle.entregar(GOOGLE);
        // Records the request count before the tap, so index peticiones is the first new request.
        // For example, with 3 earlier requests the sync call is at index 3.
        int peticiones = ServidorJuego.peticiones().size();
        pulsarFila("Conectar con Google", () -> SesionHelper.getInstance().isGApiClientConnected()
                && ServidorJuego.peticiones().size() > peticiones);
        // The row disappears once the Google link is done, so the screenshot shows the updated
        // menu.
        c.esperarHasta(() -> !filaVisible("Conectar con Google"), 10000).guardarPantalla("drawer-conectar-google");
        assertEquals(Sesion.TIPO.FACEBOOK_GOOGLE, SesionHelper.getInstance().getUsuario().getTipoLogin());
        assertEquals("servidor.example/juego/sync", ServidorJuego.peticiones().get(peticiones));
        // Child 0 of the list is the header, and it keeps the name of the account the user first
        // logged in with.
        assertEquals("Fede Drawer", ((TextView) lista().getChildAt(0).findViewById(R.id.tv_nombre_usuario)).getText().toString());
    }

    @Test
    public void conectarFacebookDesdeElMenuSincronizaYActualizaLaCabecera() throws Exception {
        CuentaGoogle.entregar(GOOGLE);
        entrar(R.id.btnGoogle);
        LoginManager.entregarCuenta(FACEBOOK);
        int peticiones = ServidorJuego.peticiones().size();
        // Waiting for both conditions makes sure the sync request is already recorded before the
        // assertions read it.
        pulsarFila("Conectar con Facebook", () -> !filaVisible("Conectar con Facebook")
                && ServidorJuego.peticiones().size() > peticiones);
        assertEquals(Sesion.TIPO.GOOGLE_FACEBOOK, SesionHelper.getInstance().getUsuario().getTipoLogin());
        assertEquals("servidor.example/juego/sync", ServidorJuego.peticiones().get(peticiones));
        assertEquals("Gema Drawer", ((TextView) lista().getChildAt(0).findViewById(R.id.tv_nombre_usuario)).getText().toString());
    }

    @Test
    public void cerrarSesionDejaAlUsuarioComoInvitado() {
        CuentaGoogle.entregar(GOOGLE);
        entrar(R.id.btnGoogle);
        MenuFragmentActivity menu = (MenuFragmentActivity) c.actividad();
        // Logging out finishes the menu activity, so the test keeps a reference to it from before
        // the tap.
        pulsarFila("Cerrar sesión", menu::isFinishing);
        assertTrue(SesionHelper.getInstance().getUsuario().esInvitado());
        assertTrue(!SesionHelper.getInstance().isGApiClientConnected());
    }

    // region Ayudas

    private Fragment principal() {
        return c.actividad().getFragmentManager().findFragmentById(R.id.container_body);
    }

    /**
     * Assumes the view exists and is a TextView; otherwise the cast or the call throws.
     */
    private String texto(int id) {
        return ((TextView) c.actividad().findViewById(id)).getText().toString();
    }

    /**
     * A notice counts as shown only while the rlAviso overlay is VISIBLE.
     */
    private boolean hayAviso() {
        return c.actividad().findViewById(R.id.rlAviso).getVisibility() == View.VISIBLE;
    }

    /**
     * True if any recorded Countly event has this key.
     */
    private boolean eventoCountly(String clave) {
        return Countly.sharedInstance().getEventos().stream().anyMatch(e -> e.clave.equals(clave));
    }

    /** Entra con el botón del login, acepta las condiciones legales y cierra el aviso del tutorial. */
    private void entrar(int boton) {
        // Each call starts a new app run, which replaces any previous Conductor.
        c = Conductor.arrancar();
        // Waits for both the menu activity and a fragment in its container, because the fragment
        // appears after the activity.
        pulsar(boton, () -> c.actividad() instanceof MenuFragmentActivity && principal() != null);
        // The legal screen appears only when the conditions have not been accepted yet. The box
        // must be checked before the accept button is pressed.
        if (principal() instanceof LegalesFragment) {
            ((CheckBox) c.actividad().findViewById(R.id.cbAceptarLegales)).setChecked(true);
            pulsar(R.id.imbtnAceptarLegales, () -> principal() instanceof MenuFragment);
        }
        // The tutorial notice may or may not appear, so it is closed only when it is visible.
        if (hayAviso()) {
            pulsar(R.id.ibCerrarAviso, () -> !hayAviso());
        }
    }

    /**
     * Clicks the view and then hands the condition to esperarHasta with a limit of 15000.
     */
    private void pulsar(int id, BooleanSupplier hasta) {
        c.actividad().findViewById(id).performClick();
        c.esperarHasta(hasta, 15000);
    }

    /**
     * The side menu's RecyclerView, whose first child is the header.
     */
    private RecyclerView lista() {
        return (RecyclerView) c.actividad().findViewById(R.id.rvMenuLateral);
    }

    /**
     * Only the children currently attached to the RecyclerView are searched. Rows without
     * tv_elemento_texto, such as the header, are skipped. Returns null when no row's text matches
     * exactly.
     */
    private View fila(String texto) {
        for (int i = 0; i < lista().getChildCount(); i++) {
            TextView tv = (TextView) lista().getChildAt(i).findViewById(R.id.tv_elemento_texto);
            if (tv != null && tv.getText().toString().equals(texto)) {
                return lista().getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Used to wait until the link rows vanish from the menu once an account is connected.
     */
    private boolean filaVisible(String texto) {
        return fila(texto) != null;
    }

    /**
     * Abre el menú lateral con su botón y pulsa la fila con ese texto. El menú se desliza al
     * dibujarse la pantalla, así que la espera la dibuja en cada vuelta.
     */
    private void pulsarFila(String texto, BooleanSupplier hasta) {
        DrawerLayout drawer = (DrawerLayout) c.actividad().findViewById(R.id.drawer_layout);
        // The bitmap takes the drawer's size, so the drawer must already be laid out. With a width
        // or height of zero, Bitmap.createBitmap throws.
        Canvas pantalla = new Canvas(Bitmap.createBitmap(drawer.getWidth(), drawer.getHeight(), Bitmap.Config.ARGB_8888));
        // Each poll draws the whole view tree into the canvas, which lets the slide animation
        // advance until the START drawer reports open.
        pulsar(R.id.btnMenuLateral, () -> {
            drawer.getRootView().draw(pantalla);
            return drawer.isDrawerOpen(GravityCompat.START);
        });
        View fila = fila(texto);
        // A missing row fails the test with its text, rather than a later NullPointerException.
        if (fila == null) {
            throw new AssertionError("No hay fila " + texto);
        }
        // Clicks the row and waits for the caller's condition, with the same 15000 limit as
        // pulsar.
        fila.performClick();
        c.esperarHasta(hasta, 15000);
    }
    // endregion
}
