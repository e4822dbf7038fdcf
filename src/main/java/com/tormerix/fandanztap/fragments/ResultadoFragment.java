/*
 * Shows the result screen after a song is played and records its outcome. Combo points, total
 * points and a progress arc animate in a chain, the arc running from zero to the song's maximum
 * score with a marker at its minimum. On the first start while attached it checks the
 * perfect-score achievement and whether the song was passed, sends the result, and requests two
 * rankings through GetRankingCancionTask: id 1 for this song and id 2 for the next one. Ranking
 * callbacks fill up to three friend rows and keep the rankings that a replay or next-song game
 * starts with. setJuegoFragment must be called before onStart, because onStart and both play
 * buttons use that JuegoFragment.
 */
package com.tormerix.fandanztap.fragments;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tormerix.fandanztap.FandanzTapApplication;
import com.tormerix.fandanztap.R;
import com.tormerix.fandanztap.activities.LoginActivity;
import com.tormerix.fandanztap.activities.MenuFragmentActivity;
import com.tormerix.fandanztap.helper.LogrosHelper;
import com.tormerix.fandanztap.helper.SesionHelper;
import com.tormerix.fandanztap.helper.TiendaHelper;
import com.tormerix.fandanztap.model.Aviso;
import com.tormerix.fandanztap.model.Cancion;
import com.tormerix.fandanztap.model.Categoria;
import com.tormerix.fandanztap.model.Pack;
import com.tormerix.fandanztap.model.Sesion;
import com.tormerix.fandanztap.model.Usuario;
import com.tormerix.fandanztap.model.clasificacion.Clasificacion;
import com.tormerix.fandanztap.model.clasificacion.Posicion;
import com.tormerix.fandanztap.model.compartir.ElementoImagen;
import com.tormerix.fandanztap.model.compartir.Imagen;
import com.tormerix.fandanztap.model.juego.Juego;
import com.tormerix.fandanztap.tasks.CrearImagenCompartirTask;
import com.tormerix.fandanztap.tasks.DesbloquearCancionTask;
import com.tormerix.fandanztap.tasks.GetRankingCancionTask;
import com.tormerix.fandanztap.tasks.SyncResultado;
import com.tormerix.fandanztap.util.CircleTransform;
import com.tormerix.fandanztap.util.FragmentUtils;
import com.tormerix.fandanztap.util.Utils;
import com.tormerix.fandanztap.views.ArcProgress;

import java.util.ArrayList;

/**
 * Acts as its own click listener, as the menu activity's back-press listener, as the share-image
 * task's listener and as the ranking tasks' listener, so every asynchronous result comes back into
 * this instance.
 */
public class ResultadoFragment extends Fragment implements View.OnClickListener, MenuFragmentActivity.MenuFragmentActivityListener, CrearImagenCompartirTask.CrearImagenCompartirListener, GetRankingCancionTask.ClasificacionListener {

    /**
     * Static, so the current game is shared by every instance of this class and outlives each one;
     * jugarCancionSiguiente replaces it with the next song's game.
     */
    private static Juego juegoActual;
    private FandanzTapApplication app;
    private Activity activity;
    private MenuFragmentActivity menuFragmentActivity;
    private View fragmentLayout;
    private JuegoFragment juegoFragment;
    private LogrosHelper gestorLogros;
    /**
     * Both ranking tasks are kept so that onDetach can remove this fragment as their listener.
     */
    private GetRankingCancionTask getRankingCancionTask;
    private GetRankingCancionTask getRankingCancionSiguienteTask;
    private Usuario usuario;

    private ImageButton
            ibtnDeezer,
            ibCompartir,
            ibCerrarResultado,
            btnIniciarSesion,
            jugarOtraVez,
            jugarSiguiente;

    private TextView
            tvCombos,
            tvContadorCombos,
            tvTotal,
            tvTextoTotal,
            tvAleatorioLoading,
            tvTituloCancion,
            tvArtista,
            tvNombreRank0,
            tvNombreRank1,
            tvNombreRank2,
            tvPuntosRank0,
            tvPuntosRank1,
            tvPuntosRank2,
            tvNoHayAmigos,
            tvTeFaltanPuntos;

    private ImageView
            ivRank0,
            ivRank1,
            ivRank2,
            ivCaratulaAlbum,
            ivAnimacionLoading;

    private LinearLayout
            llRankingAmigos,
            llIniciaSesion,
            llCabeceraResultado,
            llJugarSiguiente,
            llCargandoRanking,
            llPuntosJuego,
            llRank0,
            llRank1,
            llRank2;

    private TextView[]
            listaTvNombre,
            listaTvPuntos;

    private ImageView[]
            listaIvFotosAmigo;

    private LinearLayout[]
            listaLlRank;

    /**
     * Copied from the game in onCreate; puntosTotalesUsuario holds the game's total points, not
     * the user's accumulated points, and drives the pass check, the total animation and the share
     * text.
     */
    private int
            puntosJuego,
            monedas,
            puntosCombo,
            numCombos,
            usuarioMonedas,
            puntosTotalesUsuario;

    private ArcProgress
            circularProgressbarPuntos;

    private View
            separador;

    /**
     * clasificacionInicial is the ranking before this result and is compared with the fresh one to
     * notify surpassed friends. clasificacionActualizada feeds a replay, and
     * clasificacionCancionSiguiente feeds the next-song game.
     */
    private Clasificacion
            clasificacionInicial,
            clasificacionActualizada,
            clasificacionCancionSiguiente;

    /**
     * Each flag limits its send (friend notification, result sync) to once per attachment;
     * onDetach resets both.
     */
    private boolean pushAmigosSuperadosEnviado = false;
    private boolean juegoRealizadoEnviado = false;
    // onStart runs again when the user comes back from the share sheet or the browser; this game's
    // result is checked and its rankings requested only once while attached.
    private boolean resultadoComprobado = false;

    /**
     * URIs of every share image created while attached, deleted in onDetach.
     */
    private ArrayList<Uri> listaUriImagenesCompartir;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the int fields stay 0 and juegoActual keeps whatever game the static
        // field already held.
        if (getArguments() != null) {
            juegoActual = (Juego) getArguments().getSerializable("juego_actual");
            monedas = juegoActual.getMonedas();
            usuarioMonedas = juegoActual.getUsuario().getMonedas();
            puntosTotalesUsuario = juegoActual.getPuntosTotales();
            puntosCombo = juegoActual.getPuntosCombo();
            puntosJuego = juegoActual.getPuntosJuego();
            numCombos = juegoActual.getNumCombos();
        }

        activity = getActivity();
        // The cast requires the host to be a MenuFragmentActivity; any other host throws
        // ClassCastException here.
        menuFragmentActivity = (MenuFragmentActivity) activity;
        app = (FandanzTapApplication) activity.getApplication();
        usuario = SesionHelper.getInstance().getUsuario();
        gestorLogros = LogrosHelper.getInstance();
        // The game has ended, so the application's saved in-progress game state is discarded.
        app.eliminarEstadoJuegoGuardado();
        // Registers for backPressed; onDetach clears this registration.
        menuFragmentActivity.setMenuFragmentActivityListener(this);
        listaUriImagenesCompartir = new ArrayList<>();
    }


    @Override
    public Animator onCreateAnimator(int transit, final boolean enter, int nextAnim) {
        Animator animator;
        // When pop animations are disabled and this fragment is leaving, the exit animator is
        // still loaded but with zero duration, so it finishes at once.
        if (!enter && FragmentUtils.deshabilitarAnimacionPop) {
            animator = AnimatorInflater.loadAnimator(activity, nextAnim);
            animator.setDuration(0);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                }
                @Override
                public void onAnimationCancel(Animator animation) {
                }
                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        } else {
            // In every other case the framework's default animator choice applies.
            animator = super.onCreateAnimator(transit, enter, nextAnim);
        }
        return animator;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        fragmentLayout = inflater.inflate(R.layout.fragment_resultado_juego, container, false);

        separador = fragmentLayout.findViewById(R.id.separador);

        ibtnDeezer = (ImageButton) fragmentLayout.findViewById(R.id.ibtn_deezer);
        ibtnDeezer.setOnClickListener(this);

        ibCompartir = (ImageButton) fragmentLayout.findViewById(R.id.ib_compartir);
        ibCompartir.setOnClickListener(this);

        jugarOtraVez = (ImageButton) fragmentLayout.findViewById(R.id.ib_jugar_otra_vez);
        jugarOtraVez.setOnClickListener(this);

        jugarSiguiente = (ImageButton) fragmentLayout.findViewById(R.id.ib_jugar_siguiente);
        jugarSiguiente.setOnClickListener(this);

        ibCerrarResultado = (ImageButton) fragmentLayout.findViewById(R.id.ib_cerrar_resultado);
        ibCerrarResultado.setOnClickListener(this);

        btnIniciarSesion = (ImageButton) fragmentLayout.findViewById(R.id.btn_iniciar_sesion);
        btnIniciarSesion.setOnClickListener(this);

        llJugarSiguiente = (LinearLayout) fragmentLayout.findViewById(R.id.ll_jugar_siguiente);

        llIniciaSesion = (LinearLayout) fragmentLayout.findViewById(R.id.ll_inicia_sesion);
        llRankingAmigos = (LinearLayout) fragmentLayout.findViewById(R.id.ll_ranking_amigos);

        llCabeceraResultado = (LinearLayout)fragmentLayout.findViewById(R.id.ll_cabecera_resultado);
        llPuntosJuego = (LinearLayout)fragmentLayout.findViewById(R.id.ll_puntos_juego);

        // Guests see the sign-in prompt instead of the friend ranking, which only signed-in users
        // can have.
        if (usuario.esInvitado()) {
            llIniciaSesion.setVisibility(LinearLayout.VISIBLE);
            llRankingAmigos.setVisibility(LinearLayout.GONE);
        } else {
            llRankingAmigos.setVisibility(LinearLayout.VISIBLE);
            llIniciaSesion.setVisibility(LinearLayout.GONE);
        }

        tvNoHayAmigos = (TextView)fragmentLayout.findViewById(R.id.tv_no_hay_amigos);
        // Stays hidden until a this-song ranking with no positions arrives.
        tvNoHayAmigos.setVisibility(tvNoHayAmigos.GONE);

        tvTotal = (TextView) fragmentLayout.findViewById(R.id.tv_total);
        tvTextoTotal = (TextView) fragmentLayout.findViewById(R.id.tv_texto_total);
        tvCombos = (TextView) fragmentLayout.findViewById(R.id.tv_combos);
        tvContadorCombos = (TextView) fragmentLayout.findViewById(R.id.tv_contador_combos);
        tvAleatorioLoading = (TextView) fragmentLayout.findViewById(R.id.tv_cargando_aleatorio);
        tvAleatorioLoading.setText(app.obtenerFraseCargando(false));
        tvTituloCancion = (TextView) fragmentLayout.findViewById(R.id.tv_titulo_cancion);
        tvTituloCancion.setText(juegoActual.getCancion().getTitulo());
        tvArtista = (TextView) fragmentLayout.findViewById(R.id.tv_artista);
        tvArtista.setText(juegoActual.getCancion().getAlbum().getArtista().getNombre());
        tvTeFaltanPuntos = (TextView) fragmentLayout.findViewById(R.id.tv_te_faltan_puntos);

        // Must run after tvTeFaltanPuntos and activity are set, because it writes to that view
        // using colors from activity.
        mostrarPuntosParaSuperarCancion();

        ivCaratulaAlbum = (ImageView) fragmentLayout.findViewById(R.id.iv_caratula_album);
        ivAnimacionLoading = (ImageView) fragmentLayout.findViewById(R.id.iv_animacion_loading);

        // The album cover is requested at 120x120, center-cropped and then cut into a circle.
        Glide.with(this)
                .load(juegoActual.getCancion().getAlbum().getCaratula())
                .override(120, 120)
                .centerCrop()
                .transform(new CircleTransform(activity))
                .into(ivCaratulaAlbum);

        llCargandoRanking  = (LinearLayout) fragmentLayout.findViewById(R.id.ll_clasificacion_loading);
        // Hidden at first; shown when replay is tapped and hidden again by ocultarCargandoRanking.
        llCargandoRanking.setVisibility(View.GONE);

        circularProgressbarPuntos = (ArcProgress) fragmentLayout.findViewById(R.id.cb_puntos);
        // Converts 10dp to pixels; on a screen with density 3.0 this gives 30, so the marker
        // bitmap below is scaled to 30x30 after the int cast truncates any fraction.
        float tamanoMarcaPuntuacionMinima = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                10.0f,
                activity.getResources().getDisplayMetrics());

        Bitmap bmMarcaPuntuacionMinima = Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(activity.getResources(), R.drawable.marca_puntuacion_minima),
                (int) tamanoMarcaPuntuacionMinima, (int) tamanoMarcaPuntuacionMinima, true);

        circularProgressbarPuntos.setImagenMarcaPuntuacionMinima(bmMarcaPuntuacionMinima);
        // The arc spans zero to the song's maximum with a visible marker at its minimum;
        // animarPuntosCirculoProgreso hides the marker once progress reaches the minimum.
        circularProgressbarPuntos.setMax(juegoActual.getCancion().getPuntuacionMaxima());
        circularProgressbarPuntos.setPuntuacionMinima(juegoActual.getCancion().getPuntuacionMinima());
        circularProgressbarPuntos.setMarcaPuntuacionMinimaVisible(true);

        // Adds this game's points and combos to the in-memory user counters before cumulative
        // achievements are checked below.
        usuario.sumarPuntos(juegoActual.getPuntosTotales());
        usuario.sumarCombos(juegoActual.getNumCombos());

        tvNombreRank0 = (TextView) fragmentLayout.findViewById(R.id.tv_nombre_0);
        tvNombreRank1 = (TextView) fragmentLayout.findViewById(R.id.tv_nombre_1);
        tvNombreRank2 = (TextView) fragmentLayout.findViewById(R.id.tv_nombre_2);
        // These arrays are indexed by a ranking position's puesto, so crearPosicion can fill rows
        // 0, 1 and 2 directly.
        listaTvNombre = new TextView[] { tvNombreRank0, tvNombreRank1, tvNombreRank2 };
        tvPuntosRank0 = (TextView) fragmentLayout.findViewById(R.id.tv_puntos_0);
        tvPuntosRank1 = (TextView) fragmentLayout.findViewById(R.id.tv_puntos_1);
        tvPuntosRank2 = (TextView) fragmentLayout.findViewById(R.id.tv_puntos_2);
        listaTvPuntos = new TextView[] { tvPuntosRank0, tvPuntosRank1, tvPuntosRank2 };
        ivRank0 = (ImageView) fragmentLayout.findViewById(R.id.iv_foto_amigo_0);
        ivRank1 = (ImageView) fragmentLayout.findViewById(R.id.iv_foto_amigo_1);
        ivRank2 = (ImageView) fragmentLayout.findViewById(R.id.iv_foto_amigo_2);
        listaIvFotosAmigo = new ImageView[] { ivRank0, ivRank1, ivRank2 };
        llRank0 = (LinearLayout) fragmentLayout.findViewById(R.id.ll_rank_0);
        llRank1 = (LinearLayout) fragmentLayout.findViewById(R.id.ll_rank_1);
        llRank2 = (LinearLayout) fragmentLayout.findViewById(R.id.ll_rank_2);
        listaLlRank = new LinearLayout[] { llRank0, llRank1, llRank2 };

        app.eliminarEstadoJuegoGuardado();

        // Checked after the user counters were increased above, so the new points and combos
        // count.
        gestorLogros.comprobarLogrosAcumulables();

        return fragmentLayout;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The ranking from before this result is captured only on the first start, so it stays the
        // baseline for the friend-surpassed comparison.
        if (!resultadoComprobado) {
            clasificacionInicial = juegoActual.getClasificacion();
        }

        // Liberamos los recursos del juego anterior.
        juegoFragment.liberarRecursos();

        // Clears the store's pending-open flag.
        TiendaHelper.getInstance().setHayQueAbrir(false);

        // Comprobamos el logro de puntuación perfecta y si la canción ha sido superada.
        if (!resultadoComprobado) {
            // The pass check, the song and pack updates and the result sync run once per
            // attachment, even though onStart runs again after returning from the share sheet or
            // browser.
            comprobarLogroPerfecto();
            comprobarCancionSuperada();
        }

        // Songs are looked up by number, so the next song is the current number plus one.
        int numCancionSiguiente = juegoActual.getCancion().getNumeroCancion() + 1;
        Cancion cancionSiguiente = juegoActual.getPack().getCanciones().getCancionPorNumero(numCancionSiguiente);

        /**
         * Si es la última canción del pack o la siguiente no está disponible,
         * ocultamos el botón para jugar la siguiente canción.
         */
        if (juegoActual.getCancion().getNumeroCancion() >= juegoActual.getPack().getCanciones().getListaCanciones().size() ||
                !cancionSiguiente.isDisponible()) {
            // Nothing in this class shows the button again once it is hidden.
            llJugarSiguiente.setVisibility(View.GONE);
        }

        // The flag is set only after both requests start, and onDetach clears it so a later
        // attachment asks again.
        if (!resultadoComprobado) {
            solicitarClasificacionActualizada();
            solicitarClasificacionCancionSiguiente();
            resultadoComprobado = true;
        }
    }

    /**
     * Both onAttach overloads forward to manejarOnAttach, so the work happens whichever overload
     * the platform version calls.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        manejarOnAttach(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        manejarOnAttach(activity);
    }

    /**
     * Clears the static TiendaHelper.sePuedeMostrar flag and asks SesionHelper to reconnect
     * Google.
     */
    private void manejarOnAttach(Context context) {
        TiendaHelper.sePuedeMostrar = false;
        SesionHelper.getInstance().reconectarGoogle();
    }

    private void solicitarClasificacionActualizada() {
        // Id 1 tags the response as this song's ranking in actualizarClasificacion and
        // ocultarCargandoClasificacion.
        getRankingCancionTask = new GetRankingCancionTask(
                1,
                juegoActual.getCancion().getId(),
                juegoActual.getPack().getId(),
                activity);
        getRankingCancionTask.setClasificacionListener(this);
        getRankingCancionTask.execute();
    }

    private void solicitarClasificacionCancionSiguiente() {
        int numCancionSiguiente = juegoActual.getCancion().getNumeroCancion() + 1;
        Cancion cancionSiguiente = juegoActual.getPack().getCanciones().getCancionPorNumero(numCancionSiguiente);
        // No request is made when there is no next song, so clasificacionCancionSiguiente then
        // stays null.
        if (cancionSiguiente != null) {
            getRankingCancionSiguienteTask = new GetRankingCancionTask(
                    2,
                    cancionSiguiente.getId(),
                    juegoActual.getPack().getId(),
                    activity);
            getRankingCancionSiguienteTask.setClasificacionListener(this);
            getRankingCancionSiguienteTask.execute();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Removes the listener so a ranking response arriving later does not update this detached
        // fragment.
        if (getRankingCancionTask != null) {
            getRankingCancionTask.setClasificacionListener(null);
        }
        if (getRankingCancionSiguienteTask != null) {
            getRankingCancionSiguienteTask.setClasificacionListener(null);
        }

        // Stops the menu activity from calling backPressed on this detached fragment.
        menuFragmentActivity.setMenuFragmentActivityListener(null);

        // Resetting these flags lets a later attachment check and send the result and the friend
        // notification again.
        pushAmigosSuperadosEnviado = false;
        juegoRealizadoEnviado = false;
        resultadoComprobado = false;

        // Deletes the share images created during this attachment.
        if (listaUriImagenesCompartir != null && listaUriImagenesCompartir.size() > 0) {
            Utils.eliminarImagenesUri(listaUriImagenesCompartir);
        }
    }

    @Override
    public void onClick(View v) {

        // The application handles every click before the button-specific action below.
        app.manejarClickBoton(v);

        switch (v.getId()) {
            case R.id.ibtn_deezer:
                Intent intentDeezer = new Intent(Intent.ACTION_VIEW);
                intentDeezer.setData(Uri.parse("http://www.deezer.com/"));
                startActivity(intentDeezer);
                break;
            // Sign-in from the result screen marks the session's login type as guest, opens
            // LoginActivity and finishes the menu activity.
            case R.id.btn_iniciar_sesion:
                FragmentUtils.mostrarCargandoJuegoMenu = false;
                app.setSePuedeMostrarPublicidad(true);
                usuario.getSesion().setTipoLogin(Sesion.TIPO.INVITADO);
                app.iniciarActivity(LoginActivity.class, null, false);

                if (activity != null && activity instanceof MenuFragmentActivity) {
                    app.finalizarActivity(activity);
                }

                break;
            case R.id.ib_compartir:

                // The share image is built from the current views; the finished URI comes back
                // through imagenCompartirCreada.
                CrearImagenCompartirTask crearImagenCompartirTask =
                        new CrearImagenCompartirTask(inicializarImagenCompartir());
                crearImagenCompartirTask.setCrearImagenCompartirListener(this);
                crearImagenCompartirTask.execute();

                break;


            case R.id.ib_jugar_otra_vez:
                app.setSePuedeMostrarPublicidad(false);
                // Shows the loading panel while the new game is prepared.
                llCargandoRanking.setVisibility(View.VISIBLE);
                Bundle bundle = new Bundle();
                // The replay starts with this song's ranking, which already includes this result.
                juegoActual.setClasificacion(clasificacionActualizada);
                juegoActual.setPausado(false);
                bundle.putSerializable("juego_actual", juegoActual);
                // Resets the flag on the JuegoFragment that just finished, before it is replaced
                // below.
                juegoFragment.movimientosTerminados = false;

                // Without a connection the game is not started and a no-connection notice is shown
                // instead.
                if (app.isInternetConectado()) {
                    juegoFragment = new JuegoFragment();
                    if (juegoFragment != null) {
                        // The back stack is emptied without a pop animation before the new game is
                        // generated from the bundle.
                        menuFragmentActivity.vaciarBackStackSinAnimacionPop();
                        juegoFragment.generarJuego(activity, bundle);
                    }
                }
                else {
                    Aviso aviso = new Aviso();
                    aviso.setIdImagen(R.drawable.aviso_sin_conexion_copia);
                    aviso.setIdImageBoton(R.drawable.aceptar);
                    aviso.setTituloAviso(getResources().getString(R.string.titulo_sin_conexion));
                    aviso.setTextoAviso(getResources().getString(R.string.sin_conexion));
                    aviso.setTextoBoton(getResources().getString(R.string.reintentar));

                    menuFragmentActivity.mostrarAviso(aviso, false);
                }

                break;
            case R.id.ib_jugar_siguiente:
                app.setSePuedeMostrarPublicidad(false);
                jugarCancionSiguiente();
                break;
            // Closing empties the back stack, finishes this fragment and re-enables the side menu.
            case R.id.ib_cerrar_resultado:
                app.setSePuedeMostrarPublicidad(true);
                FragmentUtils.mostrarCargandoJuegoMenu = false;
                menuFragmentActivity.vaciarBackStack();
                menuFragmentActivity.finishFragment();
                menuFragmentActivity.habilitarMenuLateral();
                break;
        }
    }


    /**
     * Builds the share image with the song title as heading and the total as subtitle, for example
     * 1500 points gives "1500 " followed by the points string. Elements are added in the order
     * they will appear, each with its own scale factors. The separator view is reused as a
     * divider, and the friend ranking is included only for signed-in users.
     */
    private Imagen inicializarImagenCompartir() {
        Imagen imagenCompartir = new Imagen(
            juegoActual.getCancion().getTitulo(),
            String.valueOf(juegoActual.getPuntosTotales()) + " " + getResources().getString(R.string.puntos));

        imagenCompartir.addElemento(new ElementoImagen(ivCaratulaAlbum, 1.2f, 1.2f));
        imagenCompartir.addElemento(new ElementoImagen(tvArtista, 0.941f, 0.941f, 6));
        imagenCompartir.addElemento(new ElementoImagen(tvTituloCancion, 0.840f, 0.840f));
        imagenCompartir.addElemento(new ElementoImagen(separador, 0.580f, 2f, 16));
        imagenCompartir.addElemento(new ElementoImagen(tvTotal, 1.280f, 1.280f));
        imagenCompartir.addElemento(new ElementoImagen(tvTextoTotal, 0.811f, 0.811f));

        if (llRankingAmigos != null && !usuario.esInvitado()) {
            imagenCompartir.addElemento(new ElementoImagen(separador, 0.580f, 2f, 8));
            imagenCompartir.addElemento(new ElementoImagen(llRankingAmigos, 1.26f, 1.26f, 20));
        }

        return imagenCompartir;
    }

    /**
     * Hides the ranking loading panel and the application's loading indicator; used by both
     * ranking callbacks.
     */
    public void ocultarCargandoRanking() {
        llCargandoRanking.setVisibility(View.GONE);
        app.setLoadingVisible(false);
    }


    /**
     * A perfect game is one whose total reaches or passes the song's maximum score, for example
     * 1000 of 1000; guests never unlock it.
     */
    private void comprobarLogroPerfecto(){
        // Si el juego ha sido superado con la puntuación máxima de la canción, se desbloquea el logro.
        if (usuario != null && !usuario.esInvitado()) {
            if (juegoActual.getPuntosTotales() >= juegoActual.getCancion().getPuntuacionMaxima()) {
                gestorLogros.desbloquearLogro(getResources().getString(R.string.achievement_la_perfeccin_hecha_movimiento));
            }
        }
    }

    /**
     * Unlocks only when a next song exists and is not yet passed. The song is marked available,
     * the matching category's copy of the pack is updated, and the unlock is sent to the server
     * through DesbloquearCancionTask.
     */
    private void desbloquearCancionSiguiente() {
        if (juegoActual.getCancionSiguiente() != null && !juegoActual.getCancionSiguiente().isSuperada()) {
            // Se desbloquea la siguiente canción, ya que ha sido superada la actual
            juegoActual.getCancionSiguiente().setDisponible(true);

            for (Categoria cat : app.getCategorias().getListaCategorias()) {
                if (juegoActual.getPack().getIdCategoria() == cat.getId()) {
                    cat.desbloquearCancionPack(juegoActual.getCancionSiguiente(), juegoActual.getPack());
                }
            }
            new DesbloquearCancionTask(usuario, juegoActual.getCancionSiguiente(), juegoActual.getPack(), false).execute();
        }
    }

    /**
     * Passing means the game total is at least the song's minimum, for example 950 against a
     * minimum of 800. The steps run in order: count the pass, mark the song, check its
     * achievement, unlock the next song, then check the pack. enviarJuegoRealizado runs whatever
     * the outcome and applies its own guest check.
     */
    private void comprobarCancionSuperada() {
        // Si el juego ha sido superado con la puntuación minima de la canción, se desbloquea la siguiente y se actualiza el contador de canciones superadas y se comprueba el logro si procede.
        if (usuario != null && !usuario.esInvitado()) {
            if (puntosTotalesUsuario >= juegoActual.getCancion().getPuntuacionMinima()) {
                usuario.aumentarCancionSuperada();
                // Marcamos la canción como superada en el objeto Categorías, para que se pinte ya la próxima vez
                // que el usuario consulte el pack.
                superarCancion();
                comprobarLogroCancion(juegoActual.getCancion());
                desbloquearCancionSiguiente();
                comprobarPackSuperado();
            }

            gestorLogros.comprobarLogrosAcumulables();
        }

        enviarJuegoRealizado();
    }

    /**
     * Marks both the game's song and the copy held in the matching category, so the pack screen
     * shows it as passed.
     */
    private void superarCancion() {
        juegoActual.getCancion().setSuperada(true);
        for (Categoria cat : app.getCategorias().getListaCategorias()) {
            if (juegoActual.getPack().getIdCategoria() == cat.getId()) {
                cat.superarCancionPack(juegoActual.getCancion(), juegoActual.getPack());
            }
        }
    }

    /**
     * While online, the result is sent at most once per attachment. Offline, a notice is shown and
     * the flag stays false, so a call after a later attachment can still send it.
     */
    private void enviarJuegoRealizado() {
        if (usuario != null && !usuario.esInvitado()) {

            if (app.isInternetConectado()) {
                if (!juegoRealizadoEnviado) {
                    new SyncResultado(activity, juegoActual).execute();
                    juegoRealizadoEnviado = true;
                }

            } else {
                Aviso aviso = new Aviso();
                aviso.setIdImagen(R.drawable.aviso_sin_conexion_copia);
                aviso.setIdImageBoton(R.drawable.aceptar);
                aviso.setTituloAviso(getResources().getString(R.string.titulo_sin_conexion));
                aviso.setTextoAviso(getResources().getString(R.string.sin_conexion));
                aviso.setTextoBoton(getResources().getString(R.string.reintentar));

                menuFragmentActivity.mostrarAviso(aviso, false);
            }
        }
    }


    /**
     * A pack counts as passed once its passed-song count reaches Pack.NUM_CANCIONES_SUPERADO. The
     * user counter rises only the first time, while the pack achievement is checked every time the
     * threshold is met.
     */
    private void comprobarPackSuperado() {
        if (juegoActual.getPack().getNumCancionesSuperadas() >= Pack.NUM_CANCIONES_SUPERADO) {
            // Evitamos contar el mismo pack superado más de una vez.
            if (!juegoActual.getPack().isSuperado()) {
                // Actualizamos el contador de packs superados.
                usuario.aumentarPackSuperado();
            }
            juegoActual.getPack().setSuperado(true);
            comprobarLogroPack(juegoActual.getPack());
        }
    }

    /**
     * Only positions with a positive score are drawn. puesto is used directly as the row index, so
     * it must be 0 to 2 because the arrays hold three rows. Each row is made visible and shows the
     * name, the score and a 200x200 circular photo.
     */
    private void crearPosicion(Posicion posicion) {
        if (posicion.getPuntuacion() > 0) {
            int pos = posicion.getPuesto() ;

            if (listaTvNombre[pos] != null && listaTvPuntos[pos] != null && listaIvFotosAmigo[pos] != null) {
                listaLlRank[pos].setVisibility(View.VISIBLE);
                listaTvNombre[pos].setText(posicion.getNombre());
                listaTvPuntos[pos].setText(posicion.getPuntuacion() + "");
                Glide.with(activity)
                        .load(posicion.getFotoUrl())
                        .centerCrop()
                        .override(200, 200)
                        .transform(new CircleTransform(activity))
                        .into(listaIvFotosAmigo[pos]);
            }
        }
    }

    /**
     * Counts the combo text from zero to puntosCombo over one second, then starts the total
     * animation when it ends.
     */
    private void animarPuntosCombo() {
        ValueAnimator textoPuntos = ValueAnimator.ofInt(0, puntosCombo);
        textoPuntos.setDuration(1000);
        textoPuntos.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                tvCombos.setText(String.valueOf(animator.getAnimatedValue()));
            }
        });
        textoPuntos.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                animarPuntosTotales();
            }
            @Override
            public void onAnimationCancel(Animator animation) {
            }
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        textoPuntos.start();
    }

    /**
     * Counts the total text from zero to the game total over one second. The arc animation starts
     * when this one starts, so the two run side by side.
     */
    private void animarPuntosTotales() {
        ValueAnimator textoPuntos = ValueAnimator.ofInt(0, puntosTotalesUsuario);
        textoPuntos.setDuration(1000);
        textoPuntos.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                tvTotal.setText(String.valueOf(animator.getAnimatedValue()));
            }
        });
        textoPuntos.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animarPuntosCirculoProgreso();
            }
            @Override
            public void onAnimationEnd(Animator animation) {
            }
            @Override
            public void onAnimationCancel(Animator animation) {
            }
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        textoPuntos.start();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With combo points the chain is combos, then totals with the arc; with zero combo points
        // the combo text is not animated and the chain begins at totals.
        if (puntosCombo > 0) {
            tvContadorCombos.setText(String.valueOf(numCombos));
            animarPuntosCombo();
        } else {
            animarPuntosTotales();
        }
    }


    /**
     * Unlocks the song's own achievement for signed-in users when the song has one with an id.
     */
    private void comprobarLogroCancion(Cancion cancion) {
        if (!usuario.esInvitado() && cancion.getLogro() != null && !cancion.getLogro().getId().equals("")) {
            cancion.getLogro().desbloquear();
        }
    }

    /**
     * Same rule as comprobarLogroCancion, applied to the pack's achievement.
     */
    private void comprobarLogroPack(Pack pack) {
        if (!usuario.esInvitado() && pack.getLogro() != null && !pack.getLogro().getId().equals("")) {
            pack.getLogro().desbloquear();
        }
    }


    /**
     * Must be called before onStart; onStart releases this fragment's resources, and the play
     * buttons reset its movimientosTerminados flag.
     */
    public void setJuegoFragment(JuegoFragment juegoFragment) {
        this.juegoFragment = juegoFragment;
    }

    @Override
    public void actualizarClasificacion(int id, Clasificacion clasificacion) {
        /**
         * Solo se notifica una vez a los amigos superados, con la clasificación de esta canción.
         */
        if (id == 1 && !pushAmigosSuperadosEnviado) {
            // The pre-result ranking is compared with the fresh one to notify friends this user
            // just overtook; the flag is set even when there was no earlier ranking, so no later
            // response triggers it.
            if (clasificacionInicial != null) {
                clasificacionInicial.notificarAmigosSuperados(SesionHelper.getInstance().getUsuario().getId(), juegoActual.getCancion(), clasificacionInicial, clasificacion);
            }
            pushAmigosSuperadosEnviado = true;
        }

        // En este caso se trata de una clasificación normal.
        if (id == 1) {
            // Kept so a replay of this song started from this screen uses its updated ranking.
            clasificacionActualizada = clasificacion;

            ocultarCargandoRanking();

            // A ranking with no positions shows the no-friends text instead of rows.
            if (clasificacion.size() > 0) {
                for (Posicion posicion : clasificacion.toArrayList()) {
                    crearPosicion(posicion);
                }
            } else {
                tvNoHayAmigos.setVisibility(View.VISIBLE);
            }

        }

        // Clasificación de la canción siguiente.
        else if (id == 2) {
            clasificacion.getPosicion(1);
            clasificacion.getPosicion(2);
            clasificacion.getPosicion(3);
            // Kept for the next-song game; it is also written into the current game, and a replay
            // then overwrites it with clasificacionActualizada.
            clasificacionCancionSiguiente = clasificacion;
            juegoActual.setClasificacion(clasificacion);
        }


        // This song's ranking becomes the starting ranking for later comparisons.
        if (id == 1) {
            // Done after the notification step, so that comparison above used the older ranking
            // before it is replaced here.
            clasificacionInicial = clasificacion;
        }
    }


    @Override
    public void ocultarCargandoClasificacion(int codigo) {
        // Only this song's ranking controls the loading panel; a call with code 2 leaves it as is.
        if (codigo == 1) {
            ocultarCargandoRanking();
        }
    }

    /**
     * Builds a fresh game for the next song with all counters zeroed and the ranking from the id 2
     * response, which stays null if that response has not arrived. The static juegoActual is
     * replaced before connectivity is checked. Play goes ahead only when the current song is
     * passed or the next one is available.
     */
    private void jugarCancionSiguiente() {
        int numCancionSiguiente = juegoActual.getCancion().getNumeroCancion() + 1;
        Cancion cancionSiguiente = juegoActual.getPack().getCanciones().getCancionPorNumero(numCancionSiguiente);
        juegoFragment.movimientosTerminados = false;

        if (juegoActual.getCancion().isSuperada() || cancionSiguiente.isDisponible()) {
            Pack packActual = juegoActual.getPack();
            juegoActual = new Juego();
            Bundle bundle = new Bundle();
            juegoActual.setPack(packActual);
            juegoActual.setCancion(cancionSiguiente);
            juegoActual.setPuntosTotales(0);
            juegoActual.setPuntosJuego(0);
            juegoActual.setPuntosCombo(0);
            juegoActual.setMonedas(0);
            // The new game's next song is one further on; for example, playing on from song 3
            // starts song 4 with song 5 as its next song.
            juegoActual.setCancionSiguiente(juegoActual.getPack().getCanciones().getCancionPorNumero(cancionSiguiente.getNumeroCancion() + 1));
            juegoActual.setCancionFinalizada(false);
            juegoActual.setContadorCombo(0);
            juegoActual.setJuegoFinalizado(false);
            juegoActual.setPasoCancion(0);
            juegoActual.setTiempoCancion(0);
            juegoActual.setNumCombos(0);
            juegoActual.setClasificacion(clasificacionCancionSiguiente);
            juegoActual.setNumCombos(0);
            juegoActual.setPausado(false);
            bundle.putSerializable("juego_actual", juegoActual);
            bundle.putBoolean("es_easter_egg", false);

            if (app.isInternetConectado()) {
                juegoFragment = new JuegoFragment();
                menuFragmentActivity.vaciarBackStackSinAnimacionPop();
                juegoFragment.generarJuego(activity, bundle);
            } else {
                Aviso aviso = new Aviso();
                aviso.setIdImagen(R.drawable.aviso_sin_conexion_copia);
                aviso.setIdImageBoton(R.drawable.aceptar);
                aviso.setTituloAviso(getResources().getString(R.string.titulo_sin_conexion));
                aviso.setTextoAviso(getResources().getString(R.string.sin_conexion));
                aviso.setTextoBoton(getResources().getString(R.string.reintentar));

                menuFragmentActivity.mostrarAviso(aviso, false);
            }
        }
    }

    @Override
    public void backPressed() {
        menuFragmentActivity.habilitarMenuLateral();
    }

    /**
     * Animates the arc from zero to the game total over one second. After each progress update,
     * the minimum marker is hidden once the animated value reaches the song's minimum, so with a
     * minimum of 500 it disappears when progress reaches 500.
     */
    public void animarPuntosCirculoProgreso() {
        ValueAnimator puntosAnimation = ValueAnimator.ofObject(new IntEvaluator(), 0, juegoActual.getPuntosTotales());
        puntosAnimation.setDuration(1000);
        puntosAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                circularProgressbarPuntos.setProgress((int)animator.getAnimatedValue());

                if ((int)animator.getAnimatedValue() >= juegoActual.getCancion().getPuntuacionMinima() && circularProgressbarPuntos != null) {
                    circularProgressbarPuntos.setMarcaPuntuacionMinimaVisible(false);
                }
            }
        });
        puntosAnimation.start();
    }

    /**
     * Below the minimum, shows in red how many points are missing, for example 150 for a minimum
     * of 800 and a total of 650. A total equal to the minimum counts as passed, matching the check
     * in comprobarCancionSuperada.
     */
    private void mostrarPuntosParaSuperarCancion(){
        if (juegoActual.getCancion().getPuntuacionMinima() > juegoActual.getPuntosTotales()) {

            tvTeFaltanPuntos.setTextColor(ContextCompat.getColor(activity, R.color.rojo));
            int puntosQueTeFaltan = juegoActual.getCancion().getPuntuacionMinima() - juegoActual.getPuntosTotales();
            tvTeFaltanPuntos.setText(getResources().getString(R.string.te_faltan) + " " + puntosQueTeFaltan + " " + getResources().getString(R.string.para_superar));
            tvTeFaltanPuntos.setVisibility(View.VISIBLE);

        } else {
            tvTeFaltanPuntos.setTextColor(ContextCompat.getColor(activity, R.color.verde_oscuro));
            tvTeFaltanPuntos.setText(getResources().getString(R.string.superado));
            tvTeFaltanPuntos.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Stores the URI for deletion in onDetach, then opens the share chooser with a text built from
     * resource pieces, the points, the title and the artist. The JPEG is attached as the stream
     * and as the "imagen_uri" string extra. The read-permission flag lets the receiving app open
     * the URI.
     */
    @Override
    public void imagenCompartirCreada(Uri uri) {

        listaUriImagenesCompartir.add(uri);

        final Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT,
                getResources().getString(R.string.comparte_parte_uno) + " " +
                        puntosTotalesUsuario + " " +
                        getResources().getString(R.string.comparte_parte_dos) +  " " +
                        juegoActual.getCancion().getTitulo() + " " +
                        getResources().getString(R.string.comparte_parte_tres) + " " +
                        juegoActual.getCancion().getAlbum().getArtista().getNombre() + " " +
                        getResources().getString(R.string.comparte_parte_cuatro) + " " +
                        getResources().getString(R.string.comparte_parte_cinco));

        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        sendIntent.putExtra("imagen_uri", uri.toString());
        sendIntent.setType("image/jpeg");
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(sendIntent);
    }


}
