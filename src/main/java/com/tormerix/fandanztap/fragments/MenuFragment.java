/*
 * Builds the main menu as a grid of pack covers, three per row, from the packs of every category
 * the application holds. It adds one "more hits" survey tile after the real packs and invisible
 * filler tiles to complete the last row. A click looks up the Pack by the clicked view's id and
 * does one of three things: shows a "coming soon" notice, opens InfoPackFragment as an animated
 * central window over a fading shade, or animates in the survey panel. The survey answer goes out
 * through SyncRespuestaMasHitsTask, and its callback re-enables sending. The shared flags
 * app.animacionEnCurso, TiendaHelper.sePuedeMostrar and FragmentUtils.mostrarCargandoJuegoMenu
 * decide whether overlays, the store window or the full-screen loading view may appear.
 */
package com.tormerix.fandanztap.fragments;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tormerix.fandanztap.FandanzTapApplication;
import com.tormerix.fandanztap.R;
import com.tormerix.fandanztap.activities.LoginActivity;
import com.tormerix.fandanztap.activities.MenuFragmentActivity;
import com.tormerix.fandanztap.helper.EncuestaHelper;
import com.tormerix.fandanztap.helper.SesionHelper;
import com.tormerix.fandanztap.helper.TiendaHelper;
import com.tormerix.fandanztap.model.Aviso;
import com.tormerix.fandanztap.model.Categoria;
import com.tormerix.fandanztap.model.Pack;
import com.tormerix.fandanztap.model.Usuario;
import com.tormerix.fandanztap.tasks.BuyPackTask;
import com.tormerix.fandanztap.tasks.CuentaAtrasTask;
import com.tormerix.fandanztap.tasks.GetMedallasTask;
import com.tormerix.fandanztap.tasks.SyncRespuestaMasHitsTask;
import com.tormerix.fandanztap.util.FragmentUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as its own click handler and as the callback target for pack purchases, countdown ends and
 * the survey-sync result.
 */
public class MenuFragment extends Fragment implements
        View.OnClickListener,
        BuyPackTask.OnPackCompradoListener,
        CuentaAtrasTask.CuentaAtrasListener,
        SyncRespuestaMasHitsTask.SyncRespuestaMasHitsListener {

    private MenuFragmentListener menuFragmentListener;
    private MenuFragmentActivity menuFragmentActivity;
    private Activity activity;
    private FandanzTapApplication app;
    private FrameLayout flElegirCancionContenedor;
    private RelativeLayout rlCapaTransparencia;
    private TextView tvAgradecimientoEncuestaMasHits;
    private LinearLayout llContenedorListas;
    /**
     * Created once in onCreate; holds only packs that are not purchased, each mapped to the
     * properties icon placed in the corner of its cover.
     */
    private HashMap<Pack, View> listaIconoPropiedadesPacks;
    /**
     * Filled by inicializarListas with real packs only; the synthetic survey and filler tiles are
     * never added here.
     */
    private HashMap<ImageView, Pack> listaImageViewPack;
    /**
     * Maps view id to Pack for every generated tile, synthetic ones included, and onClick depends
     * on it. Several filler tiles share ID_PACK_VACIO, so they collapse into a single entry.
     */
    private HashMap<Integer, Pack> listaIdsPacks;
    private String tipoLogin;
    private EditText etRespuestaEncuestaMasHits;
    private ImageButton btnEnviarRespuestaMasHits, ibCerrarEncuestaMasHits;
    private LinearLayout llCargandoCompleta;
    private ImageView ivAnimacionLoading;
    private TextView tvTextCargando;
    private LinearLayout llAgradecimientoEncuestaMasHits;
    private RelativeLayout rlEncuestaMasHits, rlRespondeEncuestaMasHits;
    private Usuario usuario;
    private Context contexto;
    /**
     * Last text taken from the survey field when send was pressed; it is handed to
     * SyncRespuestaMasHitsTask.
     */
    private String respuesta;
    //para evitar que se añada el signo de más packs más de una vez
    private boolean masPacksAnadido = false;
    //para no enviar dos mensajes a la vez
    private boolean procesoEncuestaMasHitsEnCurso = false;

    public MenuFragment() {
        // Required empty public constructor
    }

    //<editor-fold desc="METODO ONCREATE y Arguments">

    /**
     * Se reciben los valores desde la activity anterior como el tipo de login
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; without them tipoLogin stays null.
        if (getArguments() != null) {
            tipoLogin = getArguments().getString("tipo_login");
        }

        //para componentes y método en varios fragments
        activity = getActivity();
        // The host must be a MenuFragmentActivity, because the cast right after this would throw a
        // ClassCastException for any other activity.
        app = (FandanzTapApplication) activity.getApplication();

        menuFragmentActivity = (MenuFragmentActivity) activity;
        // Registers this fragment with the host so the activity can call back into it; onDetach
        // clears the registration again.
        menuFragmentActivity.setMenuFragment(this);
        // Read once here; onCreateView needs it to pick the guest or registered-user thank-you
        // text.
        usuario = SesionHelper.getInstance().getUsuario();

        //Para tener una referencia de cada pack con el ImageView que contiene sus propiedades
        listaIconoPropiedadesPacks = new HashMap<>();
    }
    //</editor-fold>
    //<editor-fold desc="METODO ONCREATEVIEW">

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragmentLayout = inflater.inflate(R.layout.fragment_menu, container, false);

        //Accedemos a los controles del XML correspondientes.
        flElegirCancionContenedor = (FrameLayout) fragmentLayout.findViewById(R.id.flElegirCancionContenedor);
        rlCapaTransparencia = (RelativeLayout) fragmentLayout.findViewById(R.id.rlCapaTransparencia);
        llCargandoCompleta = (LinearLayout) fragmentLayout.findViewById(R.id.llCargandoCompleta);
        llContenedorListas = (LinearLayout) fragmentLayout.findViewById(R.id.llContenedorListas);
        ivAnimacionLoading = (ImageView) fragmentLayout.findViewById(R.id.ivAnimacionLoading);
        tvTextCargando = (TextView) fragmentLayout.findViewById(R.id.tvTextCargando);
        tvAgradecimientoEncuestaMasHits = (TextView) fragmentLayout.findViewById(R.id.tvAgradecimientoEncuestaMasHits);

        // Guests and registered users get different thank-you messages after answering the survey.
        if(usuario.esInvitado()){
            tvAgradecimientoEncuestaMasHits.setText(getResources().getString(R.string.agradecimiento_encuesta_invitado));
        }else{
            tvAgradecimientoEncuestaMasHits.setText(getResources().getString(R.string.agradecimiento_encuesta));
        }

        //inicializamos la lista
        inicializarListas();

        //para encuesta hits
        etRespuestaEncuestaMasHits = (EditText) fragmentLayout.findViewById(R.id.etRespuestaEncuestaMasHits);
        btnEnviarRespuestaMasHits = (ImageButton) fragmentLayout.findViewById(R.id.btnEnviarRespuestaMasHits);
        btnEnviarRespuestaMasHits.setOnClickListener(this);
        ibCerrarEncuestaMasHits = (ImageButton) fragmentLayout.findViewById(R.id.ibCerrarEncuestaMasHits);
        ibCerrarEncuestaMasHits.setOnClickListener(this);
        llAgradecimientoEncuestaMasHits = (LinearLayout) fragmentLayout.findViewById(R.id.llAgradecimientoEncuestaMasHits);
        rlEncuestaMasHits = (RelativeLayout) fragmentLayout.findViewById(R.id.rlEncuestaMasHits);
        rlRespondeEncuestaMasHits = (RelativeLayout) fragmentLayout.findViewById(R.id.rlRespondeEncuestaMasHits);

        menuFragmentActivity.mostrarMensajePush();

        app.inicializarImageButtonFeedback(btnEnviarRespuestaMasHits);

        return fragmentLayout;
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        Animator animatorSet;
        // When this fragment leaves and pop animations are turned off globally, the supplied
        // animator is still loaded but with a duration of 0, so the fragment disappears at once.
        // Every other case uses the default behaviour. The attached listener does nothing.
        if (!enter && FragmentUtils.deshabilitarAnimacionPop) {
            animatorSet = AnimatorInflater.loadAnimator(activity, nextAnim);
            animatorSet.setDuration(0);
            animatorSet.addListener(new Animator.AnimatorListener() {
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
        }else {
            animatorSet = super.onCreateAnimator(transit, enter, nextAnim);
        }

        return animatorSet;
    }

    //</editor-fold>
    //<editor-fold desc="ATTACH, DETACH, START, RESUME">

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @TargetApi(23)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Versiones menores de Marshmallow lanzaran onAttach(Activity activity)
        manejarOnAttach(context);
    }

    // Para versiones menores a la 23
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Versiones menores de Marshmallow lanzaran onAttach(Activity activity)
        manejarOnAttach(activity);
    }

    /**
     * Shared by both onAttach overloads. It throws a RuntimeException unless the host implements
     * MenuFragmentListener, and it keeps the context for later use.
     */
    private void manejarOnAttach (Context context) {
        if (context instanceof MenuFragmentListener) {
            menuFragmentListener = (MenuFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement MenuFragmentListener");
        }

        //autentificarse en Google
        SesionHelper.getInstance().reconectarGoogle();

        contexto = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Undoes the registration made in onCreate so the activity stops referring to a detached
        // fragment.
        menuFragmentActivity.setMenuFragment(null);
        menuFragmentListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        app.cargarInterstitial();

        //habilitamos el icono de moneda
        if(menuFragmentActivity != null) {
            if (!menuFragmentActivity.isMonedaHabilitada()) {
                menuFragmentActivity.ocultarContenedorAnimacionCombo();
                menuFragmentActivity.habilitarMoneda();
            }
        }

        //comprobar las medallas de Google
        new GetMedallasTask().execute();

        actualizarDrawer();

        // While the game is still loading, the store is blocked and the full-screen loading view
        // is shown. Otherwise the store is allowed, the side menu is enabled only when no survey
        // is due, and the loading view is hidden.
        if(FragmentUtils.mostrarCargandoJuegoMenu){
            TiendaHelper.getInstance().sePuedeMostrar = false;
            mostrarCargandoCompleta();
        }else {
            TiendaHelper.getInstance().sePuedeMostrar = true;
            if(!EncuestaHelper.getInstance().seDebeMostrarEncuesta()){
                MenuFragmentActivity.habilitarMenuLateral();
            }
            ocultarCargandoCompleta();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        //marcar la tienda como accesible, salvo mientras se carga el juego
        TiendaHelper.getInstance().sePuedeMostrar = !FragmentUtils.mostrarCargandoJuegoMenu;

        // onCreateView runs before onResume, so this reset prepares the next view rebuild to add
        // the survey tile again instead of only filler tiles.
        masPacksAnadido = false;
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    //</editor-fold>

    @Override
    public void onClick(View v) {
        // Runs for every click before any routing below.
        app.manejarClickBoton(v);

        if (v == ibCerrarEncuestaMasHits) {
            // The text is cleared even when an animation in progress prevents the panel from
            // closing.
            if (!app.animacionEnCurso) {
                ocultarEncuestaMasHits();
            }
            etRespuestaEncuestaMasHits.setText("");
        } else if (v == btnEnviarRespuestaMasHits) {
            respuesta = etRespuestaEncuestaMasHits.getText().toString();
            // Empty answers are ignored. The flag and the disabled button block a second send
            // until terminaProcesoEncuestaHits re-enables them.
            if (!respuesta.equals("") && !procesoEncuestaMasHitsEnCurso) {
                procesoEncuestaMasHitsEnCurso = true;
                btnEnviarRespuestaMasHits.setEnabled(false);
                SyncRespuestaMasHitsTask syncRespuestaMasHitsTask = new SyncRespuestaMasHitsTask(respuesta);
                syncRespuestaMasHitsTask.setSyncRespuestaMasHitsListener(this);
                syncRespuestaMasHitsTask.execute();
            }
        }


        // Every click reaches this lookup. Views not registered in listaIdsPacks give null, which
        // gestionarClickPack ignores.
        Pack pack = listaIdsPacks.get(v.getId());
        gestionarClickPack(pack);
    }

    private void gestionarClickPack(Pack pack) {
        if (pack != null) {
            // The survey tile is detected by its id before the coming-soon check. Real packs then
            // open either the notice or the info window.
            if(pack.getId() != Pack.ID_PACK_MAS_HITS) {
                if (pack.isProximamente()) {
                    gestionarClickPackProximamente(pack);
                } else {
                    gestionarClickPackNormal(pack);
                }
            }else{
                gestionarClickPackEncuesta();
            }
        }
    }

    private void gestionarClickPackProximamente(Pack pack) {
        if (pack != null) {
            mostrarAvisoProximamente();
        }
    }

    private void gestionarClickPackNormal(Pack pack) {
        if (pack != null) {
            //comprobar las medallas de Google
            new GetMedallasTask().execute();

            if (!app.animacionEnCurso) {
                // The shade is raised before the window transaction so touches on the grid are
                // blocked immediately.
                mostrarOcultarCapaTransparencia(true);

                Bundle bundle = new Bundle();
                bundle.putSerializable("pack", pack);
                mostrarVentanaCentralAnimada(new InfoPackFragment(), bundle);
            }
        }
    }

    private void gestionarClickPackEncuesta() {
        if (!app.animacionEnCurso) {
            mostrarEncuestaMasHits();
        }
    }

    private void mostrarAvisoProximamente() {
        Aviso aviso = new Aviso();
        aviso.setIdImagen(R.drawable.icono_app);
        aviso.setConBoton(false);
        aviso.setTituloAviso(activity.getResources().getString(R.string.aviso_pack_proximamente));
        aviso.setTextoAviso(activity.getResources().getString(R.string.aviso_mas_packs_pronto_disponible));
        menuFragmentActivity.mostrarAviso(aviso, false);
    }

    @Override
    public void terminaProcesoEncuestaHits(boolean procesoOk) {
        // On failure only the lock is released, so the answer form stays on screen and the user
        // can send again.
        if (procesoOk) {
            llAgradecimientoEncuestaMasHits.setVisibility(View.VISIBLE);
            rlRespondeEncuestaMasHits.setVisibility(View.GONE);
        }
        procesoEncuestaMasHitsEnCurso = false;
        btnEnviarRespuestaMasHits.setEnabled(true);
    }

    //<editor-fold desc="MÉTODOS OnPackCompradoListener">

    @Override
    public void packComprado(Pack packComprado) {
        //buscamos el pack comprado y recargamos su carátula
        for (int i = 0; i < llContenedorListas.getChildCount(); i++) {
            // Relies on the structure built by inicializarListas: each row holds RelativeLayout
            // tiles whose first child is the cover ImageView, and that view's id equals the pack
            // id.
            LinearLayout llFila = (LinearLayout) llContenedorListas.getChildAt(i);
            for (int j = 0; j < llFila.getChildCount(); j++) {
                RelativeLayout rlCaratula = (RelativeLayout) llFila.getChildAt(j);
                if (rlCaratula.getChildAt(0).getId() == packComprado.getId()) {
                    // Remote covers are loaded from their URL with disk caching. Local covers are
                    // resolved by drawable name. Both are scaled to 400x400.
                    if (packComprado.isCaratulaDeInternet()) {
                        //cargamos la imagen desde la URL
                        Glide.with(this)
                                .load(packComprado.getCaratula())
                                .centerCrop()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .override(400, 400)
                                .into((ImageView) rlCaratula.getChildAt(0));
                    } else {
                        //la cargamos desde nuestro drawable
                        Glide.with(this).load(getResources().getIdentifier(packComprado.getCaratula(), "drawable", activity.getPackageName())).override(400, 400).into((ImageView) rlCaratula.getChildAt(0));
                    }
                }
            }
        }
    }
//</editor-fold>

    //<editor-fold desc="MÉTODOS CuentaAtrasListener">
    @Override
    public void actualizaCuenta(int id, int cuenta) {

    }

    @Override
    public void finalizaCuenta(int id) {
        // The countdown id is ignored; any finished countdown closes the survey panel unless an
        // animation is running.
        if(!app.animacionEnCurso) {
            ocultarEncuestaMasHits();
        }
    }
    //</editor-fold>

    //<editor-fold desc="MÉTODOS PARA SIMULAR UN VENTANA QUE SALE DESDE EL CENTRO DE LA PANTALLA">

    public void mostrarVentanaCentralAnimada(Fragment fragment, Bundle extras) {
        // Works as a one-at-a-time lock for the store. The first call takes the lock by clearing
        // sePuedeMostrar, and later calls return without showing anything until the flag is set
        // true again, as onStart and onResume do.
        if(fragment instanceof TiendaFragment){
            if (TiendaHelper.getInstance().sePuedeMostrar) {
                //bloquear la tienda
                TiendaHelper.getInstance().sePuedeMostrar = false;
            }else{
                return;
            }
        }

        if (extras != null) {
            //agregar argumentos
            fragment.setArguments(extras);
        }

        FragmentManager fragmentManager = MenuFragmentActivity.getAppFragmentManager();

        app.reproducirEfecto(R.raw.whip);

        // The same pop-in and pop-out animators are used for enter, exit, pop-enter and pop-exit.
        // The back-stack entry is named after the fragment's simple class name, so back navigation
        // removes the window again.
        fragmentManager
                .beginTransaction()
                .setCustomAnimations(
                        R.animator.animator_entrada_pop_central,
                        R.animator.animator_salida_pop_central,
                        R.animator.animator_entrada_pop_central,
                        R.animator.animator_salida_pop_central
                )
                .replace(R.id.flElegirCancionContenedor, fragment)
                .addToBackStack(fragment.getClass().getSimpleName())
                .commit();

        flElegirCancionContenedor.setVisibility(View.VISIBLE);
    }

    /**
     * Showing makes the layer visible and touch-blocking first, then fades it in. Hiding only
     * starts the fade, and the layer is disabled once the fade reaches the end.
     */
    public void mostrarOcultarCapaTransparencia(boolean mostrar) {
        if (mostrar) {
            habilitarDeshabilitarCapaFondo(true);
            mostrarCapaAnimada();
        } else {
            ocultarCapaAnimada();
        }
    }

    private void mostrarCapaAnimada() {

        // Animates the background drawable's alpha from 0 to 255 over 700 ms; the layout must
        // supply a background for getBackground to work.
        ValueAnimator colorCapaAnimacion = ValueAnimator.ofObject(new IntEvaluator(),
                0,
                255
        );
        colorCapaAnimacion.setDuration(700);

        colorCapaAnimacion.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                rlCapaTransparencia.getBackground().setAlpha((int) animator.getAnimatedValue());
            }

        });

        colorCapaAnimacion.start();
    }

    private void ocultarCapaAnimada() {

        ValueAnimator colorCapaAnimacion = ValueAnimator.ofObject(new IntEvaluator(),
                255,
                0
        );

        colorCapaAnimacion.setDuration(700);

        colorCapaAnimacion.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                rlCapaTransparencia.getBackground().setAlpha((int) animator.getAnimatedValue());
                // The test uses <= 1 rather than == 0, so the layer and the central window
                // container are hidden on the last frames of the fade. This can happen on more
                // than one frame, which only repeats the same GONE calls.
                if ((int) animator.getAnimatedValue() <= 1) {
                    habilitarDeshabilitarCapaFondo(false);
                }
            }

        });

        colorCapaAnimacion.start();
    }

    /**
     * While enabled, the clickable and focusable layer takes every touch, so the grid beneath
     * cannot be tapped. Disabling it also hides the central window container.
     */
    private void habilitarDeshabilitarCapaFondo(boolean habilitar) {
        if (habilitar) {
            rlCapaTransparencia.setVisibility(View.VISIBLE);
        } else {
            rlCapaTransparencia.setVisibility(View.GONE);
            flElegirCancionContenedor.setVisibility(View.GONE);
        }

        //hacemos visible la capa transparente y activamos o desactivamos el focusable, focusableInTouchMode y clickable
        rlCapaTransparencia.setFocusable(habilitar);
        rlCapaTransparencia.setFocusableInTouchMode(habilitar);
        rlCapaTransparencia.setClickable(habilitar);

    }

    //</editor-fold>

//<editor-fold desc="INICIALIZAR LISTAS">
    private void inicializarListas() {

        // Packs from all categories are flattened into one list in category order. Null categories
        // and categories without a pack list are skipped.
        if(app.getCategorias().getListaCategorias() != null &&
           app.getCategorias().getListaCategorias().size() > 0 ) {

            //inicializamos las listas
            listaImageViewPack = new HashMap<>();
            listaIdsPacks = new HashMap<>();

            ArrayList<Pack> listaPacks = new ArrayList<>();

            for (Categoria categoria : app.getCategorias().getListaCategorias()) {
                if (categoria != null &&
                        categoria.getPacks() != null &&
                        categoria.getPacks().getListaPacks() != null) {
                    for (Pack p : categoria.getPacks().getListaPacks()) {
                        listaPacks.add(p);
                    }
                }
            }

            //el + 1 es para añadir la imagen con el simbolo de + packs
            double numeroFilas = (listaPacks.size() + 1) / 3.0;
            //si después de la coma tenemos decimales, se debe de crear una fila más para que se alineen bien los botones
            int numeroFilasTemp = (int) numeroFilas;
            if (numeroFilas - numeroFilasTemp > 0) {
                numeroFilas = numeroFilasTemp + 1;
            }

            int contadorPacks = 0;
            LinearLayout llFila;
            Pack pack;
            RelativeLayout rlCaratula;
            ImageView ivPack;
            for (int i = 0; i < numeroFilas; i++) {
                //creamos la fila
                llFila = crearContenedorFila();
                for (int j = 0; j < 3; j++) {
                    //comprobamos que haya más packs. Si hay, se le asigna; si no, se deja a null y se crea una carátula vacía
                    pack = null;
                    try {
                        // An index past the end leaves pack null, and generarCaratulaPack then
                        // builds a synthetic tile. The counter still advances for those slots.
                        pack = listaPacks.get(contadorPacks);
                    } catch (IndexOutOfBoundsException e) {
                        //no habrán más packs a parte de 'mas packs comprando' y 'vacio'. sale del try para crear la carátula
                    }

                    //creamos la carátula que tendrá la caratula y la imagen de propiedades del pack
                    rlCaratula = crearContenedorCaratula();

                    ivPack = generarCaratulaPack(pack);
                    rlCaratula.addView(ivPack);

                    // Only real, unpurchased packs get the properties icon. Synthetic tiles always
                    // reach here with pack still null, because generarCaratulaPack replaces only
                    // its own parameter.
                    if(pack != null && !pack.isComprado()){
                        rlCaratula.addView(generarPropiedadesCaratulaNormal(pack));
                    }

                    //agregamos la carátula a la linear layout
                    llFila.addView(rlCaratula);
                    contadorPacks++;
                    if (pack != null) {
                        //lo agregamos a una hashMap
                        listaImageViewPack.put(ivPack, pack);
                    }
                }

                //agregamos la fila al contenedor de la lista
                llContenedorListas.addView(llFila);
            }
        }else {
            //no hay imagenes de nigun tipo. Es algo extraño y no debería de darse, pero por si acaso lo controlamos
            Bundle bundle = new Bundle();
            // When there are no categories, the user is sent back to the login screen with a
            // connection error and this activity is finished.
            bundle.putBoolean("mostrar_error", true);
            bundle.putString("texto_error", getResources().getString(R.string.imposible_conectar));
            app.iniciarActivity(LoginActivity.class, bundle, false);
            app.finalizarActivity(activity);
        }
    }

    private LinearLayout crearContenedorFila() {
        LinearLayout llContenedor = new LinearLayout(activity);
        llContenedor.setOrientation(LinearLayout.HORIZONTAL);
        llContenedor.setBackgroundResource(0);
        LinearLayout.LayoutParams llContenedorParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        llContenedor.setLayoutParams(llContenedorParams);
        return llContenedor;
    }

    private RelativeLayout crearContenedorCaratula() {
        RelativeLayout rlContenedorCaratula = new RelativeLayout(activity);
        // Width 0 with weight 1.0 makes the three tiles in a row share its width equally.
        // TableLayout.LayoutParams extends LinearLayout.LayoutParams, so the LinearLayout row
        // accepts it. These margins are raw pixels.
        TableLayout.LayoutParams rlContenedorPackParams = new TableLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.0f
        );
        rlContenedorPackParams.setMargins(2, 2, 2, 2);
        rlContenedorCaratula.setLayoutParams(rlContenedorPackParams);
        return rlContenedorCaratula;
    }

    private ImageView generarCaratulaPack(Pack pack) {
        if (pack == null) {
            // The first null slot becomes the survey tile and every later null slot becomes a
            // filler, all controlled by masPacksAnadido.
            if (!masPacksAnadido) {
                pack = crearCaratulaMasHits();
                masPacksAnadido = true;
            } else {
                pack = crearCaratulaVacia();
            }

        }

        listaIdsPacks.put(pack.getId(), pack);

        ImageView ivPack = new ImageView(activity);
        // Using the pack id as the view id is what lets onClick and packComprado find the pack
        // again.
        ivPack.setId(pack.getId());

        RelativeLayout.LayoutParams ivPackLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        );

        // 2 dp converted to pixels for the current density; at a density of 3.0 this gives 6 px.
        int margenIvPack = (int)(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()
        ));
        ivPackLayoutParams.setMargins(
                margenIvPack,
                margenIvPack,
                margenIvPack,
                margenIvPack
        );
        ivPack.setLayoutParams(ivPackLayoutParams);
        ivPack.setSoundEffectsEnabled(false);
        ivPack.setAdjustViewBounds(true);
        ivPack.setScaleType(ImageView.ScaleType.FIT_XY);
        ivPack.setOnClickListener(this);

        // Filler tiles are INVISIBLE rather than GONE, so they keep their slot and the row
        // alignment, and they get no clicks.
        if (pack.getId() == Pack.ID_PACK_VACIO) {
            //ocultar si no hay nada mas
            ivPack.setVisibility(View.INVISIBLE);
        } else if (pack.isCaratulaDeInternet() || pack.isCaratulaComprarDeInternet()) {
            //cargamos la imagen desde la URL
            Glide.with(this)
                    .load(pack.getCaratula())
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .override(400, 400)
                    .into(ivPack);
        } else {
            //la cargamos desde nuestro drawable
            Glide.with(this)
                    .load(getResources().getIdentifier(pack.getCaratula(), "drawable", activity.getPackageName()))
                    .override(400, 400)
                    .into(ivPack);
        }

        return ivPack;
    }

    private Pack crearCaratulaMasHits() {
        Pack packMasPacks = new Pack();
        packMasPacks.setNombre("Mas packs");
        packMasPacks.setId(Pack.ID_PACK_MAS_HITS);
        // getResourceName returns the full "package:type/entry" name, which generarCaratulaPack
        // passes straight to getIdentifier.
        packMasPacks.setCaratula(activity.getResources().getResourceName(R.drawable.encuesta_hits));
        packMasPacks.setCaratulaDeInternet(false);
        packMasPacks.setCaratulaComprarDeInternet(false);
        packMasPacks.setComprado(true);
        return packMasPacks;
    }

    private Pack crearCaratulaVacia() {
        // Its cover is never loaded, because generarCaratulaPack hides filler tiles before
        // reaching the image-loading branches.
        Pack packVacio = new Pack();
        packVacio.setNombre("Vacio");
        packVacio.setId(Pack.ID_PACK_VACIO);
        packVacio.setCaratula("mas_packs");
        packVacio.setComprado(true);
        return packVacio;
    }

    private ImageView generarPropiedadesCaratulaNormal(Pack p) {

        ImageView ivPropiedadesPack = new ImageView(activity);
        RelativeLayout.LayoutParams ivPropiedadesPackLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );

        // Pinned to the cover's top-right corner with 2 dp margins, and held at exactly 30 dp
        // square by equal minimum and maximum sizes.
        ivPropiedadesPackLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        ivPropiedadesPackLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        int margenPropiedadesPack = (int)(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()
        ));
        ivPropiedadesPackLayoutParams.setMargins(
                margenPropiedadesPack,
                margenPropiedadesPack,
                margenPropiedadesPack,
                margenPropiedadesPack
        );
        ivPropiedadesPack.setMaxWidth(app.convertirDpiAPixeles(30));
        ivPropiedadesPack.setMaxHeight(app.convertirDpiAPixeles(30));

        ivPropiedadesPack.setMinimumHeight(app.convertirDpiAPixeles(30));
        ivPropiedadesPack.setMinimumWidth(app.convertirDpiAPixeles(30));
        ivPropiedadesPack.setAdjustViewBounds(true);
        ivPropiedadesPack.setLayoutParams(ivPropiedadesPackLayoutParams);

        // Stored on the pack and in listaIconoPropiedadesPacks so that code holding the Pack can
        // reach its icon view.
        p.setIvPropiedadesPack(ivPropiedadesPack);
        listaIconoPropiedadesPacks.put(p, ivPropiedadesPack);

        return ivPropiedadesPack;
    }

    //</editor-fold>

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        // Refreshes the drawer whenever the fragment becomes visible again.
        if (menuVisible) {
            /**
             * Se vuelve a actualizar el drawer
             */
            actualizarDrawer();
        }
    }

    private void actualizarDrawer() {
        // activity is only set in onCreate, so this guard covers calls that arrive before it.
        if (activity != null && (activity instanceof MenuFragmentActivity)) {
            ((MenuFragmentActivity)activity).actualizarListaDrawer();
        }
    }

    //interface usada para pasar información desde este fragment a la activity principal
    public interface MenuFragmentListener {
    }

    /**
     * Usado para mostrar loading en el layout completo
     */
    public void mostrarCargandoCompleta() {
        llCargandoCompleta.setVisibility(View.VISIBLE);
        // Marks the loader as visible but not yet running, then starts the loading animation on
        // ivAnimacionLoading.
        tvTextCargando.setText(app.obtenerFraseCargando(true));
        app.setLoadingEnCurso(false);
        app.setLoadingVisible(true);
        app.mostrarAnimacionLoading(ivAnimacionLoading);
    }

    /**
     * Usado para ocultar loading en el layout completo
     */
    public void ocultarCargandoCompleta() {
        llCargandoCompleta.setVisibility(View.GONE);
        app.setLoadingVisible(false);
    }

    public void mostrarEncuestaMasHits() {
        rlEncuestaMasHits.setVisibility(View.VISIBLE);

        // While a send is still pending, a notice is shown instead of choosing between form and
        // thanks, but the panel is still animated in. Otherwise the user's answered flag picks the
        // thank-you view or the form.
        if (!procesoEncuestaMasHitsEnCurso) {
            if (!SesionHelper.getInstance().getUsuario().isEncuestaMasHitsRespondida()) {
                rlRespondeEncuestaMasHits.setVisibility(View.VISIBLE);
                llAgradecimientoEncuestaMasHits.setVisibility(View.GONE);
            } else {
                llAgradecimientoEncuestaMasHits.setVisibility(View.VISIBLE);
                rlRespondeEncuestaMasHits.setVisibility(View.GONE);
            }
        } else {
            Aviso aviso = new Aviso();
            aviso.setIdImagen(R.drawable.icono_app);
            aviso.setConBoton(false);
            aviso.setTituloAviso(getResources().getString(R.string.titulo_aviso_proceso_en_curso));
            aviso.setTextoAviso(getResources().getString(R.string.aviso_proceso_en_curso));
            menuFragmentActivity.mostrarAviso(aviso, false);
        }

        AnimatorSet set = (AnimatorSet) AnimatorInflater.loadAnimator(activity, R.animator.animator_entrada_centro);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // From the start of the animation, the busy flag, the shade and the disabled coin
                // and side menu stop any other overlay from opening. Only the busy flag is cleared
                // when the animation ends.
                app.animacionEnCurso = true;
                mostrarOcultarCapaTransparencia(true);
                menuFragmentActivity.deshabilitarMoneda();
                MenuFragmentActivity.deshabilitarMenuLateral();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                app.animacionEnCurso = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        set.setTarget(rlEncuestaMasHits);
        set.start();
    }

    private void ocultarEncuestaMasHits() {
        AnimatorSet set = (AnimatorSet) AnimatorInflater.loadAnimator(activity, R.animator.animator_salida_pop_central);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Reverses what mostrarEncuestaMasHits set up. The panel is set to GONE only when
                // the animation ends, so it stays visible while it animates out.
                app.animacionEnCurso = true;
                mostrarOcultarCapaTransparencia(false);
                menuFragmentActivity.habilitarMoneda();
                MenuFragmentActivity.habilitarMenuLateral();
                app.ocultarBarraNavegacion();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                app.animacionEnCurso = false;
                rlEncuestaMasHits.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        set.setTarget(rlEncuestaMasHits);
        set.start();
    }
}
