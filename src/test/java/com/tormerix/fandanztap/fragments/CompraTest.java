/*
 * Robolectric tests that log in with a fresh Google account, buy packs and songs with coins, use
 * the store, answer the more-hits survey and check medals and achievements. Each result is read
 * both from the screen and from the ServidorJuego player record. Helpers build the path step by
 * step: entrarConGoogle reaches the menu, abrirPack opens a pack's info, comprarPack goes on to
 * the purchase button, abrirCancion opens a song's ranking and comprarCancion buys the song there.
 * Each test uses its own account id, so coin totals start from the stated 150 and can be worked
 * out per test.
 */
package com.tormerix.fandanztap.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.plus.CuentaGoogle;
import com.tormerix.fandanztap.Conductor;
import com.tormerix.fandanztap.R;
import com.tormerix.fandanztap.helper.EncuestaHelper;
import com.tormerix.fandanztap.helper.LogrosHelper;
import com.tormerix.fandanztap.helper.SesionHelper;
import com.tormerix.fandanztap.model.Pack;
import com.tormerix.fandanztap.model.Usuario;
import com.tormerix.fandanztap.model.encuesta.Encuesta;
import com.tormerix.fandanztap.servidor.ServidorJuego;
import com.tormerix.fandanztap.util.IabHelper;
import com.tormerix.fandanztap.util.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import ly.count.android.sdk.Countly;

/**
 * Compras con monedas (un pack, una canción), la tienda, la encuesta de más hits y las medallas,
 * desde el arranque y contra el servidor sustituto (150 monedas de inicio, pack 2 ya comprado,
 * pack 3 a 120 monedas y con tres canciones, pack 4 próximamente y canciones a 20).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompraTest {

    /** Entra con una cuenta de Google nueva y deja el menú a la vista (legales aceptadas, sin avisos ni encuesta). */
    private static Conductor entrarConGoogle(String id) {
        // Name, mail and photo address are all built from the id, so every test gets a distinct
        // account.
        CuentaGoogle.entregar(new CuentaGoogle(id, "Jugador " + id, id + "@correo.example", "https://juego.example/fotos/" + id + ".png"));
        // The current survey object is kept so the wait below can detect a new one by identity,
        // not by content.
        Encuesta anterior = EncuestaHelper.getInstance().getEncuesta();
        Conductor c = Conductor.arrancar().pulsar(R.id.btnGoogle);
        c.esperarHasta(() -> c.principal() instanceof LegalesFragment, 10000);
        ((CheckBox) c.actividad().findViewById(R.id.cbAceptarLegales)).setChecked(true);
        c.pulsar(R.id.imbtnAceptarLegales).pulsar(R.id.ibCerrarAviso);
        // La encuesta del servidor sale solo la primera vez que llega en el proceso.
        c.esperarHasta(() -> EncuestaHelper.getInstance().getEncuesta() != anterior, 10000);
        if (c.visible(R.id.rlEncuesta)) {
            // The survey panel is closed only if it is showing.
            c.pulsar(R.id.ibCerrarEncuesta);
        }
        // Returns only once neither the notice nor the survey panel is visible, within 5000 ms.
        return c.esperarHasta(() -> !c.visible(R.id.rlAviso) && !c.visible(R.id.rlEncuesta), 5000);
    }

    /** Abre la ficha del pack desde su carátula del menú. */
    private static void abrirPack(Conductor c, int idPack) {
        // The pack id doubles as the cover's view id, and the info fragment lives in the
        // flElegirCancionContenedor container.
        c.pulsar(idPack).esperarHasta(() -> c.fragmento(R.id.flElegirCancionContenedor) instanceof InfoPackFragment, 5000);
    }

    private static void comprarPack(Conductor c, int idPack) {
        abrirPack(c, idPack);
        c.pulsar(R.id.imbtnObtenerPack).esperarHasta(() -> c.principal() instanceof ObtenerPackFragment, 5000);
        // Presses the obtain button and returns without waiting; the next screen is a notice,
        // either a purchase confirmation or a not-enough-coins warning, so callers press btnAviso
        // or check the notice themselves.
        c.pulsar(R.id.ib_obtener_pack);
    }

    /** Abre la lista de canciones de un pack comprado y la ventana de ranking de la canción del hueco. */
    private static void abrirCancion(Conductor c, int idPack, int idHueco) {
        abrirPack(c, idPack);
        c.pulsar(R.id.imbtnElegirCancion).esperarHasta(() -> c.principal() instanceof ListaCancionesFragment, 5000);
        // idHueco is the view id of a slot in the song list, such as R.id.rlCancionSlot1.
        c.pulsar(idHueco).esperarHasta(() -> c.principal() instanceof RankingCancionesJugarFragment, 5000);
    }

    private static void comprarCancion(Conductor c, int idPack, int idHueco, int monedasTras) {
        abrirCancion(c, idPack, idHueco);
        // Waits for both the play button and the new coin total, compared as text; a first 20-coin
        // song takes 150 down to 130.
        c.pulsar(R.id.btnComprarHit).esperarHasta(() -> c.visible(R.id.flBotonJugar) && c.texto(R.id.tvMonedas).equals("" + monedasTras), 5000);
    }

    private static void avisoMuestra(Conductor c, int idTitulo) {
        c.esperarHasta(() -> c.visible(R.id.rlAviso), 5000);
        // The notice title is compared with the resolved string, not the resource id.
        assertEquals(c.actividad().getString(idTitulo), c.texto(R.id.tvTituloAviso));
    }

    @Test
    public void packALaVentaSeCompraConMonedasYAbreSusCanciones() throws Exception {
        Conductor c = entrarConGoogle("g-pack");
        c.pulsar(4);
        // Pack 4 is coming soon, so pressing it shows only a notice, which must be closed before
        // the next cover is pressed.
        avisoMuestra(c, R.string.aviso_pack_proximamente);
        c.pulsar(R.id.ibCerrarAviso).esperarHasta(() -> !c.visible(R.id.rlAviso), 5000);

        comprarPack(c, 3);
        avisoMuestra(c, R.string.titulo_confirmar_compra);
        c.guardarPantalla("compra_pack_confirmar");
        // Confirming the 120-coin pack leaves 150 - 120 = 30 coins, which must show in the header
        // once back on the menu.
        c.pulsar(R.id.btnAviso).esperarHasta(() -> c.principal() instanceof MenuFragment
                && c.texto(R.id.tvMonedas).equals("30"), 5000);
        // The server record is looked up by service and account id; it must hold the same 30 coins
        // and list pack 3.
        ServidorJuego.Jugador jugador = ServidorJuego.usuario("google", "g-pack");
        assertEquals(30, jugador.monedas);
        assertTrue(jugador.packs.contains(3));

        abrirCancion(c, 3, R.id.rlCancionSlot1);
        c.guardarPantalla("compra_pack_cancion");
        assertTrue(c.visible(R.id.flBotonJugar));
        // A song of a bought pack comes unlocked, with a play button and no lock image.
        assertFalse(c.visible(R.id.ivBloqueadaCancion));

        // Sus tres canciones ocupan los tres primeros huecos y la última abre su ranking.
        abrirPack(c.pulsar(R.id.btnSalirJugar), 3);
        c.pulsar(R.id.imbtnElegirCancion).esperarHasta(() -> c.principal() instanceof ListaCancionesFragment, 5000);
        // The pack has three songs, so slots 4 and 5 stay hidden.
        assertFalse(c.visible(R.id.rlCancionSlot4) || c.visible(R.id.rlCancionSlot5));
        c.pulsar(R.id.rlCancionSlot3).esperarHasta(() -> c.principal() instanceof RankingCancionesJugarFragment, 5000);
    }

    /** El logro de diez packs comprados no llega con el quinto. */
    @Test
    public void elQuintoPackCompradoNoDaElLogroDeLosDiez() throws Exception {
        Conductor c = entrarConGoogle("g-quinto-pack");
        Usuario usuario = SesionHelper.getInstance().getUsuario();
        // Only the local counter is raised to 4, so buying pack 3 makes 5.
        while (usuario.getCantidadPacksComprados() < 4) {
            usuario.sumarPackComprado();
        }
        comprarPack(c, 3);
        // Waits for the count to reach 5 before reading the achievement states.
        c.pulsar(R.id.btnAviso).esperarHasta(() -> usuario.getCantidadPacksComprados() == 5, 5000);
        String idLogro = c.actividad().getString(R.string.achievement_arma_de_diversin_masiva);
        // The ten-pack achievement id must be absent from the account's achievement states.
        assertFalse(SesionHelper.getInstance().getGoogleApiClient().getCuenta().getEstadosLogros().containsKey(idLogro));
    }

    @Test
    public void cancionBloqueadaSeCompraConMonedasHastaQueNoLlegaParaElPack() throws Exception {
        Conductor c = entrarConGoogle("g-cancion");
        // Pack 2 is already owned, yet its second song is still locked: the buy button shows and
        // the play button does not.
        abrirCancion(c, 2, R.id.rlCancionSlot2);
        assertTrue(c.visible(R.id.flComprarHit));
        assertFalse(c.visible(R.id.flBotonJugar));
        assertTrue(c.visible(R.id.ivBloqueadaCancion));
        // Sin red la compra falla: se quita la capa de carga y la canción sigue bloqueada.
        ConnectivityManager red = (ConnectivityManager) c.actividad().getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored after the offline attempt.
        NetworkInfo conRed = red.getActiveNetworkInfo();
        shadowOf(red).setActiveNetworkInfo(null);
        // Without a network the purchase must fail and drop the loading layer instead of leaving
        // it over the screen.
        c.pulsar(R.id.btnComprarHit).esperarHasta(() -> !c.visible(R.id.llCargando), 5000);
        assertTrue(c.visible(R.id.ivBloqueadaCancion));
        shadowOf(red).setActiveNetworkInfo(conRed);
        // With the network back, the same press buys the song: 150 - 20 = 130 coins, and song 202
        // joins the unlocked list on the server.
        c.pulsar(R.id.btnComprarHit).esperarHasta(() -> c.visible(R.id.flBotonJugar), 5000);
        assertFalse(c.visible(R.id.ivBloqueadaCancion));
        c.guardarPantalla("compra_cancion");
        assertEquals("130", c.texto(R.id.tvMonedas));
        ServidorJuego.Jugador jugador = ServidorJuego.usuario("google", "g-cancion");
        assertEquals(130, jugador.monedas);
        assertTrue(jugador.cancionesDesbloqueadas.contains(202));

        // A second song, from slot 3, costs another 20 and leaves 110.
        comprarCancion(c.pulsar(R.id.btnSalirJugar), 2, R.id.rlCancionSlot3, 110);
        comprarPack(c.pulsar(R.id.btnSalirJugar), 3);
        // Pack 3 costs 120 and only 110 remain, so the not-enough-coins notice replaces the
        // purchase confirmation.
        avisoMuestra(c, R.string.titulo_no_tienes_monedas);
        // The notice's button opens the store in the container, and the server total stays at 110.
        c.pulsar(R.id.btnAviso).esperarHasta(() -> c.fragmento(R.id.flElegirCancionContenedor) instanceof TiendaFragment, 5000);
        assertEquals(110, jugador.monedas);
    }

    @Test
    public void sinMonedasParaLaCancionAvisa() throws Exception {
        Conductor c = entrarConGoogle("g-sin-monedas");
        comprarPack(c, 3);
        // Buying pack 3 leaves 30 coins; the song in slot 2 then costs 20 and leaves 10.
        c.pulsar(R.id.btnAviso).esperarHasta(() -> c.texto(R.id.tvMonedas).equals("30"), 5000);
        comprarCancion(c, 3, R.id.rlCancionSlot2, 10);
        // La canción desbloqueada del pack comprado se puede jugar al volver a abrirla.
        abrirCancion(c.pulsar(R.id.btnSalirJugar), 3, R.id.rlCancionSlot2);
        assertTrue(c.visible(R.id.flBotonJugar));
        abrirCancion(c.pulsar(R.id.btnSalirJugar), 3, R.id.rlCancionSlot3);
        // The slot 3 song needs 20 coins with only 10 left, so the press shows the warning, the
        // song stays unplayable and the server keeps 10.
        c.pulsar(R.id.btnComprarHit);
        avisoMuestra(c, R.string.titulo_no_tienes_monedas);
        assertFalse(c.visible(R.id.flBotonJugar));
        assertEquals(10, ServidorJuego.usuario("google", "g-sin-monedas").monedas);
    }

    @Test
    public void tiendaListaLosProductosYUnaCompraTerminaSinPago() throws Exception {
        Conductor c = entrarConGoogle("g-tienda");
        // For a logged-in player the coin counter opens the store instead of a notice.
        c.pulsar(R.id.llMonedas).esperarHasta(() -> c.fragmento(R.id.flElegirCancionContenedor) instanceof TiendaFragment, 5000);
        RecyclerView lista = (RecyclerView) c.actividad().findViewById(R.id.rv_tienda);
        // The product list fills in later, so the test waits for exactly three rows.
        c.esperarHasta(() -> lista.getAdapter() != null && lista.getAdapter().getItemCount() == 3, 5000);
        c.guardarPantalla("compra_tienda");
        View fila = lista.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("100 FandCoinz", ((TextView) fila.findViewById(R.id.tv_nombre_producto_tienda)).getText().toString());
        // Name and price are compared as the text the row shows.
        assertEquals("0.99", ((TextView) fila.findViewById(R.id.tv_precio_producto_tienda)).getText().toString());
        assertTrue(ServidorJuego.peticiones().contains("juego.example/sync/products"));

        // The event count before the click marks the index where the new event must appear.
        int eventos = Countly.sharedInstance().getEventos().size();
        // With no purchase queued, the click must log proceso_compra_iniciado while the coins stay
        // at 150 and no buy request reaches the server.
        fila.findViewById(R.id.imbtn_producto_comprar).performClick();
        c.asentar();
        assertEquals("proceso_compra_iniciado", Countly.sharedInstance().getEventos().get(eventos).clave);
        assertEquals("150", c.texto(R.id.tvMonedas));
        assertFalse(ServidorJuego.peticiones().contains("tienda.example/app/buy/product"));

        // Con la compra pagada en la tienda de Google, el servidor suma las 500 monedas y la cabecera las muestra.
        IabHelper.compraSiguiente(new Purchase("com.tormerix.fandanztap.monedas500"));
        lista.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imbtn_producto_comprar).performClick();
        c.esperarHasta(() -> c.texto(R.id.tvMonedas).equals("650"), 5000);
        assertEquals(650, ServidorJuego.usuario("google", "g-tienda").monedas);
    }

    @Test
    public void encuestaMasHitsEnviaLaRespuestaYNoLaVacia() throws Exception {
        Conductor c = entrarConGoogle("g-encuesta");
        // Pack.ID_PACK_MAS_HITS is pressed like a cover id and opens the survey panel instead of a
        // pack's info.
        c.pulsar(Pack.ID_PACK_MAS_HITS).esperarHasta(() -> c.visible(R.id.rlRespondeEncuestaMasHits), 5000);
        EditText respuesta = (EditText) c.actividad().findViewById(R.id.etRespuestaEncuestaMasHits);
        c.pulsar(R.id.btnEnviarRespuestaMasHits);
        // An empty answer must not produce the answer request.
        assertFalse(ServidorJuego.peticiones().contains("servidor.example/juego/sync/poll/morehits/answer"));

        respuesta.setText("Salsa");
        // A non-empty answer shows the thanks panel and adds 10 coins, so 150 becomes 160.
        c.pulsar(R.id.btnEnviarRespuestaMasHits).esperarHasta(() -> c.visible(R.id.llAgradecimientoEncuestaMasHits)
                && c.texto(R.id.tvMonedas).equals("160"), 5000);
        c.guardarPantalla("compra_encuesta_mas_hits");
        assertEquals("Salsa", ServidorJuego.usuario("google", "g-encuesta").respuestaMasHits);
    }

    @Test
    public void medallasSeVenEnLaListaDeCancionesYEnElMenuLateral() throws Exception {
        Conductor c = entrarConGoogle("g-medallas");
        ServidorJuego.Jugador jugador = ServidorJuego.usuario("google", "g-medallas");
        // The result is posted straight to the server with the player's id and token: song 101,
        // 900 points, no coins or combos, not passed.
        enviar("https://servidor.example/juego/sync/result", "idusuario=" + jugador.id + "&token=" + jugador.token
                + "&idcancion=101&puntos=900&monedas=0&combos=0&superada=false");

        abrirPack(c, 1);
        c.pulsar(R.id.imbtnElegirCancion).esperarHasta(() -> c.principal() instanceof ListaCancionesFragment, 5000);
        c.guardarPantalla("compra_medallas");
        ImageView medalla = (ImageView) c.actividad().findViewById(R.id.rlCancionSlot1).findViewById(R.id.ivCancionNivel);
        // Those 900 points on song 101 must show a gold medal in slot 1 of pack 1.
        assertEquals(R.drawable.medal_gold_g, shadowOf(medalla.getDrawable()).getCreatedFromResId());
        RecyclerView drawer = (RecyclerView) c.actividad().findViewById(R.id.rvMenuLateral);
        // The first row of the side menu counts one gold medal.
        assertEquals("1", ((TextView) drawer.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_medallas_oro)).getText().toString());
        // El aviso del logro de la medalla de oro sale una vez: de vuelta en el menú, el pack no lo repite.
        assertTrue(c.visible(R.id.rlAviso));
        // The condition presses back on each poll until the menu is the main fragment, so the wait
        // itself drives the way back.
        c.pulsar(R.id.ibCerrarAviso).esperarHasta(() -> {
            if (!(c.principal() instanceof MenuFragment)) c.actividad().onBackPressed();
            return c.asentar().principal() instanceof MenuFragment;
        }, 5000);
        abrirPack(c, 1);
        // Reopening the pack must not bring the achievement notice back.
        assertFalse(c.asentar().visible(R.id.rlAviso));

        // La primera medalla desbloquea su logro, que vuelve desbloqueado al cargar de nuevo la lista.
        String idLogro = c.actividad().getString(R.string.achievement_mi_primera_medalla);
        // crearListaLogros(true) builds the list again, and the wait ends when the first-medal
        // achievement reports unlocked.
        LogrosHelper.getInstance().crearListaLogros(true);
        c.esperarHasta(() -> LogrosHelper.getInstance().getLogroPorId(idLogro).getEstado() == Achievement.STATE_UNLOCKED, 5000);
    }

    /** Una partida guardada en el servidor, como la enviaría otro dispositivo del jugador. */
    private static void enviar(String url, String cuerpo) throws Exception {
        HttpURLConnection conexion = (HttpURLConnection) new URL(url).openConnection();
        // setDoOutput makes the connection send the body as a POST.
        conexion.setDoOutput(true);
        try (OutputStream salida = conexion.getOutputStream()) {
            salida.write(cuerpo.getBytes(StandardCharsets.UTF_8));
        }
        // The server must answer 200; closing the input stream afterwards ends the exchange.
        assertEquals(200, conexion.getResponseCode());
        conexion.getInputStream().close();
    }
}
