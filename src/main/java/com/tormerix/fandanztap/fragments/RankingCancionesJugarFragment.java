/*
 * Shows one song's pre-play screen: its title, artist and round cover, whether it is locked, can
 * be bought with coins or can be played, a points-progress message, and up to three friend ranking
 * slots. onCreate reads the Juego and Pack from the arguments and the session user. onCreateView
 * binds the views and sets their first state from the song's flags. A GetRankingCancionTask,
 * registered through setGetRankingCancionTask, later delivers the ranking to
 * actualizarClasificacion. Buying goes through ComprarHit, whose callbacks update the shared song,
 * user and buttons, and pressing play builds a JuegoFragment that ocultarAnimado later hands the
 * layout and saved bundle to.
 */
package com.tormerix.fandanztap.fragments;

import android.animation.AnimatorSet;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.tormerix.fandanztap.FandanzTapApplication;
import com.tormerix.fandanztap.R;
import com.tormerix.fandanztap.activities.LoginActivity;
import com.tormerix.fandanztap.activities.MenuFragmentActivity;
import com.tormerix.fandanztap.config.Constantes;
import com.tormerix.fandanztap.helper.AnalyticsHelper;
import com.tormerix.fandanztap.helper.SesionHelper;
import com.tormerix.fandanztap.layouts.AnimationFrameLayout;
import com.tormerix.fandanztap.model.Aviso;
import com.tormerix.fandanztap.model.Cancion;
import com.tormerix.fandanztap.model.Pack;
import com.tormerix.fandanztap.model.Usuario;
import com.tormerix.fandanztap.model.clasificacion.Clasificacion;
import com.tormerix.fandanztap.model.clasificacion.Posicion;
import com.tormerix.fandanztap.model.juego.Juego;
import com.tormerix.fandanztap.tasks.ComprarHit;
import com.tormerix.fandanztap.tasks.GetRankingCancionTask;
import com.tormerix.fandanztap.util.CircleTransform;

public class RankingCancionesJugarFragment extends Fragment implements View.OnClickListener, ComprarHit.ComprarHitListener, GetRankingCancionTask.ClasificacionListener {

    /**
     * Host activity cached in onCreate and used as the Context for Glide, the animator inflater
     * and the invite dialog.
     */
    private Activity activity;

    private LinearLayout llCargando;

    private RelativeLayout llRankingCancionesJugar;

    private FandanzTapApplication app;

    private ImageView ivCancion;
    private ImageView ivBloqueadaCancion;

    private ImageButton btnJugar;
    private ImageButton btnSalirJugar;

    private ImageView ivAnimacionLoading;
    private TextView tvAleatorioLoading;

    private ImageButton btnInvitarAmigoFacebook;
    private TextView tvTituloCancion;
    /**
     * Game passed in under "juego_actual"; most visibility decisions read its Cancion flags, and a
     * successful purchase replaces its song.
     */
    private Juego juegoSeleccionado;
    private TextView tvArtista;

    /**
     * The slot row, photo, name and points arrays below are parallel: index i in each refers to
     * the same ranking slot, filled by crearPosicion using a position's puesto as the index.
     */
    private LinearLayout[] listaLlAmigos;
    private ImageView ivRank0;
    private ImageView ivRank1;
    private ImageView ivRank2;
    private ImageView[] listaIvFotosAmigo;

    private TextView[] listaTvNombre;
    private TextView tvNombreRank0;
    private TextView tvNombreRank1;
    private TextView tvNombreRank2;

    private TextView[] listaTvPuntos;
    private TextView tvPuntosRank0;
    private TextView tvPuntosRank1;
    private TextView tvPuntosRank2;

    private LinearLayout llRankingAmigos;

    private LinearLayout llIniciaSesion;

    private ImageButton btnIniciarSesion;

    private TextView tvNecesitasMasPuntos;
    private TextView tvPodrasDesbloquear;

    private AnimationFrameLayout afRankingCancionesJugar;

    private TextView tvCargandoClasificacion;

    private ImageButton btnComprarHit;
    private FrameLayout flComprarHit;
    private TextView tvBotonCompraHit;

    private TextView tvPuntuacionMinima;

    private FrameLayout flBotonJugar;

    /**
     * Created only when play is pressed while online; ocultarAnimado calls into it, so that method
     * relies on play having been pressed first.
     */
    private JuegoFragment juegoFragment;

    /**
     * Built on play with the game and its attached ranking, then reused by ocultarAnimado when the
     * game fragment is restarted.
     */
    private Bundle bundle;

    private RelativeLayout separadorTextos;

    private LinearLayout llAmigo0;
    private LinearLayout llAmigo1;
    private LinearLayout llAmigo2;

    /**
     * Pack read from the "pack" argument, passed both to ComprarHit and to the category unlock
     * after a successful purchase.
     */
    private Pack pack;

    private FrameLayout flInvitarAmigosFb;

    /**
     * Last ranking delivered by actualizarClasificacion; null until it arrives, and attached to
     * the game as-is when play is pressed.
     */
    private Clasificacion clasificacion;


    /**
     * Kept only so onDetach can clear its listener.
     */
    private GetRankingCancionTask getRankingCancionTask;

    /**
     * False between iniciaProcesoDeCompra and terminaProcesoDeCompra; while false, the buy button
     * shows a purchase-in-progress notice instead of starting a second purchase.
     */
    private boolean sePuedeComprarHit = true;

    private MenuFragmentActivity menuFragmentActivity;

    private TextView tvFaltanPtosOsuperada;

    /**
     * Session user read once in onCreate; guest status picks the login panel over the friend
     * ranking, blocks buying, and coins are deducted from it after a purchase.
     */
    private Usuario usuario;



    /**
     * Host callback for the exit button; manejarOnAttach throws unless the attaching context
     * implements it.
     */
    public interface OnRankingCancionesJugarListener {

        void onBotonAtrasPresionado();
    }

    private OnRankingCancionesJugarListener onRankingCancionesJugarListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        if (getArguments() != null) {
            // onCreateView reads juegoSeleccionado without a null check, so these arguments are
            // needed in practice.
            this.juegoSeleccionado = (Juego) getArguments().getSerializable("juego_actual");
            this.pack = (Pack) getArguments().getSerializable("pack");
        }
        activity = getActivity();
        app = (FandanzTapApplication) activity.getApplication();
        // Casts the host to MenuFragmentActivity, so attaching to any other activity fails here
        // with a ClassCastException.
        menuFragmentActivity = (MenuFragmentActivity) activity;
        usuario = SesionHelper.getInstance().getUsuario();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragmentLayout = inflater.inflate(R.layout.fragment_ranking_canciones_jugar, container, false);

        separadorTextos = (RelativeLayout) fragmentLayout.findViewById(R.id.separadorTextos);

        btnJugar = (ImageButton) fragmentLayout.findViewById(R.id.btnJugar);
        btnJugar.setOnClickListener(this);

        btnSalirJugar = (ImageButton) fragmentLayout.findViewById(R.id.btnSalirJugar);
        btnSalirJugar.setOnClickListener(this);

        btnIniciarSesion = (ImageButton) fragmentLayout.findViewById(R.id.btnIniciarSesion);
        btnIniciarSesion.setOnClickListener(this);

        btnComprarHit = (ImageButton) fragmentLayout.findViewById(R.id.btnComprarHit);
        btnComprarHit.setOnClickListener(this);

        btnInvitarAmigoFacebook = (ImageButton) fragmentLayout.findViewById(R.id.btnInvitarAmigoFacebook);
        btnInvitarAmigoFacebook.setOnClickListener(this);

        tvTituloCancion = (TextView) fragmentLayout.findViewById(R.id.tvTituloCancion);
        tvTituloCancion.setText(this.juegoSeleccionado.getCancion().getTitulo());

        tvArtista = (TextView) fragmentLayout.findViewById(R.id.tvArtista);
        tvArtista.setText(this.juegoSeleccionado.getCancion().getAlbum().getArtista().getNombre());

        ivCancion = (ImageView) fragmentLayout.findViewById(R.id.ivCancion);

        ivBloqueadaCancion = (ImageView) fragmentLayout.findViewById(R.id.ivBloqueadaCancion);

        ivAnimacionLoading = (ImageView) fragmentLayout.findViewById(R.id.ivAnimacionLoading);
        // The loading overlay starts visible. When online, it is hidden once the cover image is
        // ready or its load fails; when offline, right away.
        app.setLoadingVisible(true);
        app.mostrarAnimacionLoading(ivAnimacionLoading);

        flBotonJugar = (FrameLayout) fragmentLayout.findViewById(R.id.flBotonJugar);
        // Play is shown here only for a song that is available and not buyable; the two helper
        // calls below settle the other states.
        if (!juegoSeleccionado.getCancion().isComprable() && juegoSeleccionado.getCancion().isDisponible()) {
            flBotonJugar.setVisibility(View.VISIBLE);
        }

        flComprarHit = (FrameLayout) fragmentLayout.findViewById(R.id.flComprarHit);

        afRankingCancionesJugar = (AnimationFrameLayout) fragmentLayout.findViewById(R.id.afRankingCancionesJugar);

        llIniciaSesion = (LinearLayout) fragmentLayout.findViewById(R.id.llIniciaSesion);

        llRankingCancionesJugar = (RelativeLayout) fragmentLayout.findViewById(R.id.llRankingCancionesJugar);

        llRankingAmigos = (LinearLayout) fragmentLayout.findViewById(R.id.llRankingAmigos);

        tvCargandoClasificacion = (TextView) fragmentLayout.findViewById(R.id.tvCargandoClasificación);

        tvNecesitasMasPuntos = (TextView) fragmentLayout.findViewById(R.id.tvNecesitasMasPuntos);

        tvPodrasDesbloquear = (TextView) fragmentLayout.findViewById(R.id.tvPodrasDesbloquear);

        // Order matters: the locked-state helper runs first, and the buy helper may then overwrite
        // the need-more-points text and the button visibility. Example: a buyable, unavailable
        // song for a registered user shows the lock icon, switches the text to the
        // need-more-points-or-buy string, shows the buy frame and hides play.
        mostrarOcultarBotonesTextoJugar();

        mostrarOcultarBotonesTextoComprarHit();
        // Guests get the login panel; registered users get the friend ranking area.
        mostrarRlIniciarSesion();

        llCargando = (LinearLayout) fragmentLayout.findViewById(R.id.llCargando);

        // The cover is fetched only when online; offline, the overlay is dropped at once and the
        // cover view keeps its layout content.
        if (app.isInternetConectado()) {
            Glide.with(this)
                    .load(juegoSeleccionado.getCancion().getAlbum().getCaratula())
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            // Returning false lets Glide handle the failure itself. The loading
                            // overlay is cleared all the same.
                            llCargando.setVisibility(View.GONE);
                            app.setLoadingVisible(false);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            llCargando.setVisibility(View.GONE);
                            app.setLoadingVisible(false);
                            return false;
                        }
                    })

                   .override(120, 120)
                    .centerCrop()
                    .transform(new CircleTransform(activity))

                    .into(ivCancion);
        } else {
            llCargando.setVisibility(View.GONE);
            app.setLoadingVisible(false);
        }

        tvNombreRank0 = (TextView) fragmentLayout.findViewById(R.id.tv_nombre_rank_0);
        tvNombreRank1 = (TextView) fragmentLayout.findViewById(R.id.tv_nombre_rank_1);
        tvNombreRank2 = (TextView) fragmentLayout.findViewById(R.id.tv_nombre_rank_2);

        tvAleatorioLoading = (TextView) fragmentLayout.findViewById(R.id.tvAleatorioLoading);

        tvAleatorioLoading.setText(app.obtenerFraseCargando(false));

        this.listaTvNombre = new TextView[]{tvNombreRank0, tvNombreRank1, tvNombreRank2};

        tvPuntosRank0 = (TextView) fragmentLayout.findViewById(R.id.tv_puntos_rank_0);
        tvPuntosRank1 = (TextView) fragmentLayout.findViewById(R.id.tv_puntos_rank_1);
        tvPuntosRank2 = (TextView) fragmentLayout.findViewById(R.id.tv_puntos_rank_2);

        this.listaTvPuntos = new TextView[]{tvPuntosRank0, tvPuntosRank1, tvPuntosRank2};

        ivRank0 = (ImageView) fragmentLayout.findViewById(R.id.iv_rank_0);
        ivRank1 = (ImageView) fragmentLayout.findViewById(R.id.iv_rank_1);
        ivRank2 = (ImageView) fragmentLayout.findViewById(R.id.iv_rank_2);

        this.listaIvFotosAmigo = new ImageView[]{ivRank0, ivRank1, ivRank2};

        // All three friend slots start hidden and are shown one by one in crearPosicion; the
        // invite frame stays hidden unless an empty ranking arrives.
        llAmigo0 = (LinearLayout) fragmentLayout.findViewById(R.id.llAmigo0);
        llAmigo0.setVisibility(View.GONE);

        llAmigo1 = (LinearLayout) fragmentLayout.findViewById(R.id.llAmigo1);
        llAmigo1.setVisibility(View.GONE);

        llAmigo2 = (LinearLayout) fragmentLayout.findViewById(R.id.llAmigo2);
        llAmigo2.setVisibility(View.GONE);

        flInvitarAmigosFb = (FrameLayout) fragmentLayout.findViewById(R.id.flInvitarAmigosFb);
        flInvitarAmigosFb.setVisibility(View.GONE);

        this.listaLlAmigos = new LinearLayout[]{llAmigo0, llAmigo1, llAmigo2};

        app.inicializarImageButtonFeedback(btnJugar, btnIniciarSesion, btnComprarHit, btnInvitarAmigoFacebook);

        this.tvBotonCompraHit = (TextView) fragmentLayout.findViewById(R.id.tvBotonCompraHit);
        // Button caption is built as "<comprar_hit> <precio> <comprar_hit_dos> " from the song's
        // price.
        this.tvBotonCompraHit.setText(getResources().getString(R.string.comprar_hit) + " " + juegoSeleccionado.getCancion().getPrecio() + " " + getResources().getString(R.string.comprar_hit_dos) + " ");

        this.tvPuntuacionMinima = (TextView) fragmentLayout.findViewById(R.id.tvPuntuacionMinima);
        this.tvPuntuacionMinima.setText(" " + juegoSeleccionado.getCancion().getPuntuacionMinima() + " " + getResources().getString(R.string.puntos));

        this.tvFaltanPtosOsuperada = (TextView) fragmentLayout.findViewById(R.id.tvFaltanPtosOsuperada);
        // Runs last because it needs tvFaltanPtosOsuperada, which is bound on the line above.
        mostrarOcultarTvFaltanPuntosSuperada();

        return fragmentLayout;
    }

    @Override
    public android.animation.Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {

        // Inflates whatever transition animator the fragment transaction supplies; the attached
        // listener has empty callbacks and changes nothing.
        android.animation.Animator anim = android.animation.AnimatorInflater.loadAnimator(getActivity(), nextAnim);
        anim.addListener(new android.animation.Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(android.animation.Animator animation) {

            }

            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
            }

            @Override
            public void onAnimationCancel(android.animation.Animator animation) {

            }

            @Override
            public void onAnimationRepeat(android.animation.Animator animation) {

            }
        });

        return anim;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Both onAttach overloads route to manejarOnAttach, so the listener is registered on platforms
     * with and without the Context overload.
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

    private void manejarOnAttach(Context context) {
        // Turns advertising off for as long as this screen is shown, before the listener check
        // that may throw.
        FandanzTapApplication.getInstance().setSePuedeMostrarPublicidad(false);
        if (context instanceof OnRankingCancionesJugarListener) {
            onRankingCancionesJugarListener = (OnRankingCancionesJugarListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnRankingCancionesJugarListener");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        onRankingCancionesJugarListener = null;
        if (getRankingCancionTask != null) {
            getRankingCancionTask.setClasificacionListener(null);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        // Shared click handling from the application runs first for every button, then the
        // per-button branch below.
        app.manejarClickBoton(v);
        switch (v.getId()) {

            case R.id.btnInvitarAmigoFacebook:
                mostrarDialogoInvitarAmigosFacebook();
                break;

            case R.id.btnJugar:
                // Attaches the latest ranking, which is still null if the task has not answered
                // yet.
                juegoSeleccionado.setClasificacion(clasificacion);
                this.bundle = new Bundle();
                this.bundle.putSerializable("juego_actual", juegoSeleccionado);
                if (app.isInternetConectado()) {
                    // Shows the loading overlay with a new phrase, then builds the game; the coin
                    // button and the side menu are disabled while the game is prepared.
                    tvAleatorioLoading.setText(app.obtenerFraseCargando(true));
                    llCargando.setVisibility(View.VISIBLE);
                    app.setLoadingVisible(true);
                    app.mostrarAnimacionLoading(ivAnimacionLoading);
                    // The instance is kept so ocultarAnimado can restart it once the exit
                    // animation ends.
                    this.juegoFragment = new JuegoFragment(); //Util para poder iniciarlo posteriormente
                    this.juegoFragment.setRankingCancionesJugarFragment(this);
                    this.juegoFragment.generarJuego(activity, bundle);

                    this.menuFragmentActivity.deshabilitarMoneda();
                    MenuFragmentActivity.deshabilitarMenuLateral();
                } else {
                    // Offline: nothing is started, and a no-connection notice with a retry caption
                    // is shown instead.
                    Aviso aviso = new Aviso();
                    aviso.setIdImagen(R.drawable.aviso_sin_conexion_copia);
                    aviso.setIdImageBoton(R.drawable.aceptar);
                    aviso.setTituloAviso(getResources().getString(R.string.titulo_sin_conexion));
                    aviso.setTextoAviso(getResources().getString(R.string.sin_conexion));
                    aviso.setTextoBoton(getResources().getString(R.string.reintentar));
                    this.menuFragmentActivity.mostrarAviso(aviso, false);

                }
                break;

            case R.id.btnIniciarSesion:
                // Opens the login screen and finishes the current activity when it is a
                // MenuFragmentActivity, so the menu is not left underneath.
                app.iniciarActivity(LoginActivity.class, null, false);
                if (activity != null && activity instanceof MenuFragmentActivity) {
                    app.finalizarActivity(activity);
                }
                break;

            case R.id.btnComprarHit:
                // Guests get no reaction here; for them the buy frame is already hidden by
                // mostrarOcultarBotonesTextoComprarHit.
                if (!usuario.esInvitado()) {
                    if (sePuedeComprarHit) {
                        // With too few coins for the song's price, a notice with a button that
                        // leads to the shop is shown instead of buying.
                        if (usuario.tieneMonedasDisponibles(juegoSeleccionado.getCancion().getPrecio())) {
                            comprarHit();
                        } else {
                            Aviso aviso = new Aviso();
                            aviso.setIdImagen(R.drawable.aviso_sin_conexion_copia);
                            aviso.setIdImageBoton(R.drawable.aceptar);
                            aviso.setTextoBoton(getResources().getString(R.string.ir_a_tienda));
                            aviso.setVentanaDestino(Constantes.VENTANA_AVISO_DESTINO.TIENDA);
                            aviso.setConBoton(true);
                            aviso.setTituloAviso(getResources().getString(R.string.titulo_no_tienes_monedas));
                            aviso.setTextoAviso(getResources().getString(R.string.no_tienes_monedas));
                            aviso.setVaciarBackStack(false);
                            this.menuFragmentActivity.mostrarAviso(aviso, false);

                        }
                    } else {
                        // A purchase is already running, so only an informational notice without a
                        // button is shown.
                        Aviso aviso = new Aviso();
                        aviso.setIdImagen(R.drawable.aviso_sin_conexion_copia);
                        aviso.setVentanaDestino(Constantes.VENTANA_AVISO_DESTINO.MENU_FRAGMENT);
                        aviso.setConBoton(false);
                        aviso.setTituloAviso(getResources().getString(R.string.titulo_proceso_compra_iniciado));
                        aviso.setTextoAviso(getResources().getString(R.string.proceso_compra_iniciado));
                        aviso.setVaciarBackStack(false);
                        this.menuFragmentActivity.mostrarAviso(aviso, false);
                    }
                }
                break;

            case R.id.btnSalirJugar:
                if (onRankingCancionesJugarListener != null) {
                    onRankingCancionesJugarListener.onBotonAtrasPresionado();
                }
                break;
        }
    }

    private void mostrarDialogoInvitarAmigosFacebook() {
        // When AppInviteDialog.canShow() is false, the click does nothing.
        if (AppInviteDialog.canShow()) {
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl("https://fb.me/APP_LINK_ID")
                    .setPreviewImageUrl("https://cdn.example/res/imgs/fb_invite_img.jpg")
                    .build();
            AppInviteDialog.show(activity, content);
        }
    }




    @Override
    public void actualizarClasificacion(int idCancion, Clasificacion clasificacion) {
        this.clasificacion = clasificacion;
        ocultarCargandoClasificacion();
        if (clasificacion.size() > 0) {
            for (Posicion p : clasificacion.toArrayList()) {
                crearPosicion(p);

            }
        } else {
            flInvitarAmigosFb.setVisibility(View.VISIBLE);
            ocultarCargandoClasificacion();
            if (flInvitarAmigosFb.getVisibility() == View.VISIBLE && tvNecesitasMasPuntos.getVisibility() == View.VISIBLE) {
                separadorTextos.setVisibility(View.VISIBLE);
            } else {
                separadorTextos.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void ocultarCargandoClasificacion(int idCancion) {
        ocultarCargandoClasificacion();
    }


    @Override
    public void iniciaProcesoDeCompra() {
        llCargando.setVisibility(View.VISIBLE);
        sePuedeComprarHit = false;
    }

    @Override
    public void terminaProcesoDeCompra(boolean procesoOk, Cancion cancion) {
        llCargando.setVisibility(View.GONE);
        if (procesoOk) {

            AnalyticsHelper.getInstance().desbloqueaCancionConMonedas(usuario, cancion);

            this.separadorTextos.setVisibility(View.GONE);
            cancion.setDisponible(true);
            cancion.setComprable(false);
            cancion.setSuperada(false);
            this.juegoSeleccionado.setCancion(cancion);
            mostrarOcultarBotonesTextoJugar();
            flComprarHit.setVisibility(View.GONE);
            this.usuario.restarMonedas(cancion.getPrecio());
            this.tvNecesitasMasPuntos.setVisibility(View.GONE);
            this.ivBloqueadaCancion.setVisibility(View.GONE);
            this.flBotonJugar.setVisibility(View.VISIBLE);
            this.app.getCategorias().desbloquearCancion(juegoSeleccionado.getPack().getIdCategoria(), cancion, pack);
            juegoSeleccionado.setCancion(cancion);
        }
        sePuedeComprarHit = true;
    }


    private void comprarHit() {
        // The overlay is shown before the task starts, and the listener is set before
        // iniciarProceso so every callback reaches this fragment.
        llCargando.setVisibility(View.VISIBLE);
        ComprarHit comprarHit = new ComprarHit(this.usuario, this.pack, this.juegoSeleccionado.getCancion());
        comprarHit.setComprarHitListener(this);
        comprarHit.iniciarProceso();
    }

    private void crearPosicion(Posicion posicion) {
        // Positions with a score of zero or less are skipped and their slot stays hidden. Example:
        // puesto 1 with 3400 points shows llAmigo1, writes the name and "3400" into the rank-1
        // texts and loads the photo as a circle into ivRank1.
        if (posicion.getPuntuacion() > 0) {
            int pos = posicion.getPuesto();
            if (this.listaTvNombre[pos] != null && this.listaTvPuntos[pos] != null && this.listaIvFotosAmigo[pos] != null) {
                this.listaLlAmigos[pos].setVisibility(View.VISIBLE);
                this.listaTvNombre[pos].setText(posicion.getNombre());
                this.listaTvPuntos[pos].setText(posicion.getPuntuacion() + "");
                Glide.with(activity).load(posicion.getFotoUrl()).transform(new CircleTransform(activity)).into(this.listaIvFotosAmigo[pos]);
            }
        }
    }

    /**
     * Plays the exit animator on the main frame. The exit sound plays when it starts; when it
     * ends, the layout and the saved game bundle go to the game fragment's reiniciarFragment and
     * the loading flag is cleared. Cancel does nothing.
     */
    public void ocultarAnimado(final View layout) {

        // Carga la animación de salida
        AnimatorSet set = (AnimatorSet) android.animation.AnimatorInflater.loadAnimator(this.activity, R.animator.animator_salida_centro);
        set.addListener(new android.animation.Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(android.animation.Animator animation) {
                app.reproducirEfecto(R.raw.efecto_salir_ventana);
            }

            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                juegoFragment.reiniciarFragment(layout, bundle);
                app.setLoadingVisible(false);
            }

            @Override
            public void onAnimationCancel(android.animation.Animator animation) {

            }

            @Override
            public void onAnimationRepeat(android.animation.Animator animation) {

            }
        });
        set.setTarget(afRankingCancionesJugar);
        set.start();

    }


    private void mostrarRlIniciarSesion() {
        // Guests also have the ranking-loading text hidden here, since that panel is replaced by
        // the login panel.
        if (usuario.esInvitado()) {
            ocultarCargandoClasificacion();
            if (llIniciaSesion != null) {
                llIniciaSesion.setVisibility(View.VISIBLE);
            }

        } else {
            if (llRankingAmigos != null) {
                llRankingAmigos.setVisibility(View.VISIBLE);
            }
        }
    }


    private void mostrarOcultarBotonesTextoJugar() {
        // Acts only on locked songs: shows the lock, hides play, and shows the guest unlock hint
        // for guests or the need-more-points text for registered users. Available songs keep the
        // layout's defaults here.
        if (!this.juegoSeleccionado.getCancion().isDisponible()) {
            ivBloqueadaCancion.setVisibility(View.VISIBLE);
            flBotonJugar.setVisibility(View.GONE);
            if (this.usuario.esInvitado()) {
                this.tvNecesitasMasPuntos.setVisibility(View.GONE);
                this.tvPodrasDesbloquear.setVisibility(View.VISIBLE);
                this.tvPodrasDesbloquear.setText(R.string.necesitas_mas_puntos_invitado);
            } else {
                this.tvNecesitasMasPuntos.setVisibility(View.VISIBLE);

            }
        }


    }

    private void mostrarOcultarBotonesTextoComprarHit() {
        // Three cases: buyable, locked and not a guest shows the buy frame and hides play;
        // available shows play and hides buying; anything else just hides buying.
        if (this.juegoSeleccionado.getCancion().isComprable() && !this.juegoSeleccionado.getCancion().isDisponible() && !this.usuario.esInvitado()) {
            this.tvNecesitasMasPuntos.setText(R.string.necesitas_mas_puntos_o_comprar);
            this.flComprarHit.setVisibility(View.VISIBLE);
            this.flBotonJugar.setVisibility(View.GONE);
        } else if (this.juegoSeleccionado.getCancion().isDisponible()) {
            this.flComprarHit.setVisibility(View.GONE);
            this.flBotonJugar.setVisibility(View.VISIBLE);
        } else {
            this.flComprarHit.setVisibility(View.GONE);
        }
    }

    public void ocultarCargandoClasificacion() {
        // Null check guards a call made before onCreateView has bound the view.
        if (tvCargandoClasificacion != null) {
            this.tvCargandoClasificacion.setVisibility(View.GONE);
        }
    }

    /**
     * Lets the creator of the task register it, so onDetach can cut the task's link to this
     * fragment.
     */
    public void setGetRankingCancionTask(GetRankingCancionTask getRankingCancionTask) {
        this.getRankingCancionTask = getRankingCancionTask;
    }

    public void mostrarOcultarTvFaltanPuntosSuperada() {
        // Not passed with points still missing shows red small text, e.g. 250 missing gives
        // "<te_faltan> 250 <para_superar>" at size 10. Passed, or zero missing, shows the passed
        // string at size 14. A song never played hides the text in every case, because the last
        // check overrides both branches.
        if (!this.juegoSeleccionado.getCancion().isSuperada() && juegoSeleccionado.getCancion().getPuntuacionRestanteUsuario() != 0) {
            if (!this.juegoSeleccionado.getCancion().isSuperada()) {
                this.tvFaltanPtosOsuperada.setVisibility(View.VISIBLE);
                this.tvFaltanPtosOsuperada.setTextColor(ContextCompat.getColor(activity, R.color.rojo));
                this.tvFaltanPtosOsuperada.setText(getResources().getString(R.string.te_faltan) + " " + this.juegoSeleccionado.getCancion().getPuntuacionRestanteUsuario() + " " + getResources().getString(R.string.para_superar));
                this.tvFaltanPtosOsuperada.setTextSize(10);

            }
        } else {
            this.tvFaltanPtosOsuperada.setVisibility(View.VISIBLE);
            this.tvFaltanPtosOsuperada.setText(getResources().getString(R.string.superado));
            this.tvFaltanPtosOsuperada.setTextSize(14);

        }

        if (!this.juegoSeleccionado.getCancion().isCancionJugada()) {
            this.tvFaltanPtosOsuperada.setVisibility(View.GONE);
        }
    }
}
