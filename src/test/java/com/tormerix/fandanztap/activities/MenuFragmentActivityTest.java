/*
 * Robolectric tests that start the app as a guest, or through the Facebook button, reach the main
 * menu and check what it shows and how it navigates. The entrarAlMenu helper is the common entry
 * path: choose guest, wait for the legal screen, tick the checkbox, accept, then close the
 * tutorial offer. The tests press views by id through a Conductor and read back fragments, texts
 * and visibility, while ServidorJuego.peticiones() lists the server requests that some checks look
 * for. The tests share process-wide singletons such as the application, SesionHelper and the
 * static atrasPulsado flag of MenuFragmentActivity, so the order of presses and waits matters
 * within each test.
 */
package com.tormerix.fandanztap.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Picture;
import android.net.ConnectivityManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.facebook.CuentaFacebook;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.AppInviteDialog;
import com.tormerix.fandanztap.Conductor;
import com.tormerix.fandanztap.FandanzTapApplication;
import com.tormerix.fandanztap.R;
import com.tormerix.fandanztap.fragments.InfoPackFragment;
import com.tormerix.fandanztap.fragments.LegalesFragment;
import com.tormerix.fandanztap.fragments.ListaCancionesFragment;
import com.tormerix.fandanztap.fragments.MenuFragment;
import com.tormerix.fandanztap.fragments.RankingCancionesJugarFragment;
import com.tormerix.fandanztap.helper.SesionHelper;
import com.tormerix.fandanztap.model.Aviso;
import com.tormerix.fandanztap.model.Categoria;
import com.tormerix.fandanztap.model.Pack;
import com.tormerix.fandanztap.servidor.ServidorJuego;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * La pantalla principal: los packs del catálogo, un pack hasta el ranking de una canción, el botón
 * atrás paso a paso y los avisos.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuFragmentActivityTest {

    /**
     * Dibuja la ventana como haría el sistema en cada fotograma (Robolectric no dibuja): el menú
     * lateral avanza su deslizamiento al dibujarse.
     */
    private static boolean dibujado(Conductor c) {
        // The decor view is recorded into a throwaway Picture sized to the window; only the
        // drawing pass matters, and the recording is never read.
        View decor = c.actividad().getWindow().getDecorView();
        Picture picture = new Picture();
        decor.draw(picture.beginRecording(decor.getWidth(), decor.getHeight()));
        picture.endRecording();
        // Always true, so the call can sit before && in a wait condition and force a draw on each
        // poll, as the drawer waits below do.
        return true;
    }

    /** Entra como invitado, acepta las condiciones legales de la primera entrada y cierra la oferta del tutorial. */
    private static Conductor entrarAlMenu() {
        Conductor c = Conductor.arrancar().pulsar(R.id.btnInvitado);
        // The legal screen comes only after the guest login finishes, so this waits up to 20000 ms
        // instead of checking at once.
        c.esperarHasta(() -> c.principal() instanceof LegalesFragment, 20000);
        ((CheckBox) c.actividad().findViewById(R.id.cbAceptarLegales)).setChecked(true);
        // The checkbox is set directly before the accept press; the last press closes the tutorial
        // offer shown on first entry.
        return c.pulsar(R.id.imbtnAceptarLegales).pulsar(R.id.ibCerrarAviso);
    }

    @Test
    public void elMenuMuestraLosPacksDelCatalogo() throws Exception {
        Conductor c = entrarAlMenu();
        c.guardarPantalla("menu");
        assertTrue(c.principal() instanceof MenuFragment);
        List<Pack> packs = new ArrayList<>();
        for (Categoria categoria : FandanzTapApplication.getInstance().getCategorias().getListaCategorias()) {
            packs.addAll(categoria.getPacks().getListaPacks());
        }
        // The catalogue is flattened across all categories, and the test expects exactly four
        // packs in total.
        assertEquals(4, packs.size());
        for (Pack pack : packs) {
            // Each pack's cover is found with the pack id as its view id, which is why pulsar(1)
            // or pulsar(4) presses a pack cover in the other tests.
            ImageView caratula = (ImageView) c.actividad().findViewById(pack.getId());
            assertTrue(caratula.isShown());
            assertNotNull(caratula.getDrawable());
        }
        // Appending "" turns the user's coin count into the text the header shows, so 150 becomes
        // "150".
        assertEquals(SesionHelper.getInstance().getUsuario().getMonedas() + "", c.texto(R.id.tvMonedas));
    }

    @Test
    public void unPackAbreSuInfoSusCancionesYElRankingYAtrasVuelvePasoAPasoHastaSalir() throws Exception {
        // Pressing id 1 opens pack 1; its info lands in the flElegirCancionContenedor container,
        // so it is read with fragmento and not principal.
        Conductor c = entrarAlMenu().pulsar(1);
        c.guardarPantalla("info_pack");
        assertTrue(c.fragmento(R.id.flElegirCancionContenedor) instanceof InfoPackFragment);
        assertEquals("Éxitos del verano", c.texto(R.id.tvInfo_nombre_pack));

        c.pulsar(R.id.imbtnElegirCancion);
        c.guardarPantalla("lista_canciones");
        assertTrue(c.principal() instanceof ListaCancionesFragment);
        assertEquals("Sol de medianoche", c.texto(R.id.lista_cancion_nombre));

        c.pulsar(R.id.rlCancionSlot1);
        c.guardarPantalla("ranking");
        assertTrue(c.principal() instanceof RankingCancionesJugarFragment);
        assertEquals("Sol de medianoche", c.texto(R.id.tvTituloCancion));
        // Requests are recorded as host and path without the scheme, so the check uses that form.
        assertTrue(ServidorJuego.peticiones().contains("juego.example/get/song/ranking"));

        // Atrás vuelve al menú; una segunda pulsación seguida se ignora (si no, saldría).
        MenuFragmentActivity menu = (MenuFragmentActivity) c.actividad();
        // Only the first press acts and goes back from the ranking to the menu; after both presses
        // the back stack must be empty and the activity still running.
        menu.onBackPressed();
        menu.onBackPressed();
        c.asentar().guardarPantalla("vuelta_al_menu");
        assertTrue(c.principal() instanceof MenuFragment);
        assertEquals(0, menu.getFragmentManager().getBackStackEntryCount());
        assertFalse(menu.isFinishing());

        // Con el menú lateral abierto, atrás lo cierra; desde el menú sin nada encima, sale.
        DrawerLayout drawer = (DrawerLayout) menu.findViewById(R.id.drawer_layout);
        // Robolectric runs no frames, so each poll draws the window to move the drawer's slide
        // forward until it reports open, within 5000 ms.
        c.pulsar(R.id.btnMenuLateral).esperarHasta(() -> dibujado(c) && drawer.isDrawerOpen(GravityCompat.START), 5000);
        c.guardarPantalla("menu_lateral");
        menu.onBackPressed();
        c.esperarHasta(() -> dibujado(c) && !drawer.isDrawerOpen(GravityCompat.START), 5000);
        assertFalse(menu.isFinishing());
        // Waits for the static atrasPulsado flag to clear, so the next press is not swallowed as a
        // repeat of the one that closed the drawer; only then does back from the bare menu finish
        // the activity.
        c.esperarHasta(() -> !MenuFragmentActivity.atrasPulsado, 5000);
        menu.onBackPressed();
        assertTrue(menu.isFinishing());
    }

    /** Sin conexión, la ventana de ranking de una canción no se queda tapada por la carga. */
    @Test
    public void sinConexionElRankingNoSeQuedaCargando() throws Exception {
        Conductor c = entrarAlMenu().pulsar(1).pulsar(R.id.imbtnElegirCancion);
        // The network is removed only after the song list is open, so only the ranking load runs
        // offline; llCargando must end up hidden.
        shadowOf((ConnectivityManager) c.actividad().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        c.pulsar(R.id.rlCancionSlot1);
        assertTrue(c.principal() instanceof RankingCancionesJugarFragment);
        assertFalse(c.visible(R.id.llCargando));
    }

    /** Con Facebook, el ranking aún vacío de la canción ofrece invitar a los amigos. */
    @Test
    public void conFacebookElRankingVacioInvitaALosAmigos() throws Exception {
        // The account is handed to LoginManager before the app starts, and entry then goes through
        // the Facebook button; pulsar(1) opens pack 1.
        LoginManager.entregarCuenta(new CuentaFacebook("f-invita", "Iria", "iria@correo.example", "https://juego.example/fotos/iria.png", "token-iria"));
        Conductor c = LoginActivityTest.entrar(Conductor.arrancar(), R.id.btnFacebook).pulsar(1);
        c.pulsar(R.id.imbtnElegirCancion).pulsar(R.id.rlCancionSlot1);
        // Waits up to 10000 ms because the invite button appears only once the empty ranking has
        // come back.
        c.esperarHasta(() -> c.visible(R.id.btnInvitarAmigoFacebook), 10000);
        // Invitations are counted before the press, so the check holds however many entries are
        // already in the static list; the press must add exactly one.
        int invitaciones = AppInviteDialog.getInvitaciones().size();
        c.pulsar(R.id.btnInvitarAmigoFacebook);
        assertEquals(invitaciones + 1, AppInviteDialog.getInvitaciones().size());
    }

    @Test
    public void unAvisoSeMuestraYSeCierraAvisandoASuListener() throws Exception {
        Conductor c = entrarAlMenu();
        List<String> llamadas = new ArrayList<>();
        ((MenuFragmentActivity) c.actividad()).setAvisoListener(new Aviso.AvisoListener() {
            public void botonOkPulsado() { llamadas.add("ok"); }
            public void avisoEasterCancelado() { llamadas.add("easter"); }
            public void iniciaSalida() { llamadas.add("inicia"); }
            public void terminaSalida() { llamadas.add("termina"); }
        });
        // El pack 4 del catálogo está "próximamente".
        c.pulsar(4).guardarPantalla("aviso_proximamente");
        assertEquals(View.VISIBLE, c.actividad().findViewById(R.id.rlAviso).getVisibility());
        assertEquals(c.actividad().getString(R.string.aviso_pack_proximamente), c.texto(R.id.tvTituloAviso));
        // The coming-soon notice has no action button; only the close button dismisses it.
        assertEquals(View.GONE, c.actividad().findViewById(R.id.btnAviso).getVisibility());

        c.pulsar(R.id.ibCerrarAviso);
        assertEquals(View.GONE, c.actividad().findViewById(R.id.rlAviso).getVisibility());
        // Closing fires iniciaSalida and then terminaSalida, and no other callback.
        assertEquals(List.of("inicia", "termina"), llamadas);

        // Al invitado la moneda le muestra un aviso cuyo botón lleva al login.
        c.pulsar(R.id.llMonedas).guardarPantalla("aviso_moneda");
        assertEquals(c.actividad().getString(R.string.titulo_tienda_no_disponible), c.texto(R.id.tvTituloAviso));
        c.pulsar(R.id.btnAviso);
        c.esperarHasta(() -> c.actividad() instanceof LoginActivity, 10000);
        // Leaving through the notice's button adds a second inicia/termina pair, and the list
        // holds nothing else.
        assertEquals(List.of("inicia", "termina", "inicia", "termina"), llamadas);
    }
}
