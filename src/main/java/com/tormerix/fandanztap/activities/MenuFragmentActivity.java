package com.tormerix.fandanztap.activities;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.tormerix.fandanztap.FandanzTapApplication;
import com.tormerix.fandanztap.R;
import com.tormerix.fandanztap.adapter.ListaDrawerAdapter;
import com.tormerix.fandanztap.config.Constantes;
import com.tormerix.fandanztap.fragments.InfoPackFragment;
import com.tormerix.fandanztap.fragments.JuegoFragment;
import com.tormerix.fandanztap.fragments.LegalesFragment;
import com.tormerix.fandanztap.fragments.ListaCancionesFragment;
import com.tormerix.fandanztap.fragments.MenuFragment;
import com.tormerix.fandanztap.fragments.ObtenerPackFragment;
import com.tormerix.fandanztap.fragments.RankingCancionesJugarFragment;
import com.tormerix.fandanztap.fragments.TiendaFragment;
import com.tormerix.fandanztap.helper.AnalyticsHelper;
import com.tormerix.fandanztap.helper.EncuestaHelper;
import com.tormerix.fandanztap.helper.PushHelper;
import com.tormerix.fandanztap.helper.SesionHelper;
import com.tormerix.fandanztap.helper.TiendaHelper;
import com.tormerix.fandanztap.model.Aviso;
import com.tormerix.fandanztap.model.ElementoDrawer;
import com.tormerix.fandanztap.model.Sesion;
import com.tormerix.fandanztap.model.Usuario;
import com.tormerix.fandanztap.model.encuesta.Encuesta;
import com.tormerix.fandanztap.model.encuesta.Respuesta;
import com.tormerix.fandanztap.model.juego.tutorial.Tutorial;
import com.tormerix.fandanztap.service.GCMRegistrationIntentService;
import com.tormerix.fandanztap.tasks.CancelarBotonAtrasTask;
import com.tormerix.fandanztap.tasks.GetEncuestaTask;
import com.tormerix.fandanztap.tasks.SyncProductsTask;
import com.tormerix.fandanztap.util.FragmentUtils;
import com.tormerix.fandanztap.util.IabHelper;

import java.util.ArrayList;

/**
 * Pantalla principal: aloja todos los fragments en R.id.container_body, el menú lateral, los
 * avisos, la encuesta, el contador de monedas y la navegación hacia atrás.
 */
public class MenuFragmentActivity extends Activity implements
        View.OnClickListener,
        MenuFragment.MenuFragmentListener,
        InfoPackFragment.InfoPackFragmentListener,
        ListaCancionesFragment.OnListaCancionesFragmentListener,
        ObtenerPackFragment.ObtenerPackFragmentListener,
        RankingCancionesJugarFragment.OnRankingCancionesJugarListener,
        TiendaFragment.TiendaFragmentListener,
        EncuestaHelper.EncuestaListener,
        SesionHelper.SesionConectadaListener {

    /**
     * Lo pone CancelarBotonAtrasTask durante medio segundo para ignorar pulsaciones repetidas.
     */
    public static boolean atrasPulsado = false;
    /**
     * The flag is set by iniciarTutorial and cleared when back navigation leaves a screen for the
     * menu.
     */
    public static boolean tutorialEnCurso = false;

    // Los fragments y las clases que no tienen la activity la usan a través de estos estáticos.
    private static FragmentManager fragmentManager;
    /**
     * These statics are overwritten in each onCreate, so they refer to the last created activity.
     * Static methods that use them fail with a NullPointerException before the first onCreate.
     */
    private static DrawerLayout drawerLayout;
    /**
     * volatile makes the fragment set through setJuegoFragment visible to any reading thread.
     */
    private static volatile JuegoFragment juegoFragment;
    private static ObtenerPackFragment obtenerPackFragment;

    private FandanzTapApplication app;
    private MenuFragment menuFragment;
    private MenuFragmentActivityListener menuFragmentActivityListener;
    /**
     * Fragments add and remove themselves here. onBackPressed iterates over a copy, so a listener
     * can remove itself while being notified.
     */
    private ArrayList<OnBackButtonPressedListener> listaOnBackButtonPressedListener = new ArrayList<>();
    private Aviso.AvisoListener avisoListener;

    private RecyclerView rvMenuLateral;
    private LinearLayout llMonedas, llContenedorAnimacionCombo, llRespuestasEncuesta;
    private TextView tvMonedas, tvContadorCombo, tvTituloAviso, tvTextoAviso, tvPreguntaEncuesta, tvPremioEncuesta;
    private ImageView ivAnimacionCombo, ivImagenAviso;
    private View rlAviso, llVentanaAviso, rlEncuesta;
    private Button btnAviso;
    private ImageButton ibCerrarAviso, ibCerrarEncuesta;

    /**
     * While false, taps on the coin counter do nothing and the counter is drawn at half alpha.
     */
    private boolean monedaHabilitada = true;
    // Verdadero mientras el usuario no haya aceptado las condiciones legales.
    private boolean procesoCargaPendiente = false;
    /**
     * The field is non-null while a notice is on screen. cerrarAviso clears it before the exit
     * animation, so another notice can be shown during it.
     */
    private Aviso avisoActual;
    private Encuesta encuestaActual;

    //<editor-fold desc="CICLO DE VIDA">

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_fragment);

        app = (FandanzTapApplication) getApplication();
        app.setActivityActual(this);
        // The manager is refreshed on every creation, including after a configuration change, so
        // the static helpers use this instance's manager.
        fragmentManager = getFragmentManager();

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        rvMenuLateral = (RecyclerView) findViewById(R.id.rvMenuLateral);
        rvMenuLateral.setLayoutManager(new LinearLayoutManager(this));
        llMonedas = (LinearLayout) findViewById(R.id.llMonedas);
        tvMonedas = (TextView) findViewById(R.id.tvMonedas);
        llContenedorAnimacionCombo = (LinearLayout) findViewById(R.id.llContenedorAnimacionCombo);
        tvContadorCombo = (TextView) findViewById(R.id.tvContadorCombo);
        ivAnimacionCombo = (ImageView) findViewById(R.id.ivAnimacionCombo);
        rlAviso = findViewById(R.id.rlAviso);
        llVentanaAviso = findViewById(R.id.llVentanaAviso);
        ivImagenAviso = (ImageView) findViewById(R.id.ivImagenAviso);
        tvTituloAviso = (TextView) findViewById(R.id.tvTituloAviso);
        tvTextoAviso = (TextView) findViewById(R.id.tvTextoAviso);
        btnAviso = (Button) findViewById(R.id.btnAviso);
        ibCerrarAviso = (ImageButton) findViewById(R.id.ibCerrarAviso);
        rlEncuesta = findViewById(R.id.rlEncuesta);
        tvPreguntaEncuesta = (TextView) findViewById(R.id.tvPreguntaEncuesta);
        tvPremioEncuesta = (TextView) findViewById(R.id.tvPremioEncuesta);
        llRespuestasEncuesta = (LinearLayout) findViewById(R.id.llRespuestasEncuesta);
        ibCerrarEncuesta = (ImageButton) findViewById(R.id.ibCerrarEncuesta);

        findViewById(R.id.btnMenuLateral).setOnClickListener(this);
        llMonedas.setOnClickListener(this);
        btnAviso.setOnClickListener(this);
        ibCerrarAviso.setOnClickListener(this);
        ibCerrarEncuesta.setOnClickListener(this);
        app.inicializarImageButtonFeedback(ibCerrarAviso, ibCerrarEncuesta);

        Usuario usuario = SesionHelper.getInstance().getUsuario();
        // The session user must already exist here. LoginActivity creates it before any login, so
        // getMonedas has a user.
        tvMonedas.setText(usuario.getMonedas() + "");
        actualizarListaDrawer();

        // Both listeners are removed in onDestroy, so the helpers stop calling a destroyed
        // activity.
        SesionHelper.getInstance().setSesionConectadaListener(this);
        EncuestaHelper.getInstance().setEncuestaListener(this);

        // This runs only on a fresh start. After recreation the FragmentManager restores the
        // fragments, and the load process is not run again.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().replace(R.id.container_body, new MenuFragment()).commit();

            // Sin las condiciones legales aceptadas el resto de la carga espera a LegalesFragment,
            // que llama a resumirProcesoCarga y, al cerrarse, ofrece el tutorial.
            if (usuario.isLegalesAceptado()) {
                resumirProcesoCarga();
                mostrarAvisoHacerTutorial(false);
            } else {
                procesoCargaPendiente = true;
                Bundle bundle = new Bundle();
                bundle.putBoolean("mostrar_aceptar_legales", true);
                reemplazarFragmentPrincipalInvertido(new LegalesFragment(), bundle, true);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics tracking covers the visible period: it starts here and stops in onStop.
        AnalyticsHelper.getInstance().start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        app.setActivityActual(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsHelper.getInstance().stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EncuestaHelper.getInstance().eliminarEncuestaListener();
        SesionHelper.getInstance().setSesionConectadaListener(null);
        TiendaHelper.getInstance().destroyInAppBilling();
    }

    /**
     * Continúa la carga del menú: encuesta y productos de la tienda para usuarios registrados y
     * registro de las notificaciones push.
     */
    public void resumirProcesoCarga() {
        // The flag is cleared first, so from now on back navigation, notices and push messages
        // behave as with accepted terms.
        procesoCargaPendiente = false;
        Usuario usuario = SesionHelper.getInstance().getUsuario();
        // Guests get neither the survey nor the store products.
        if (!usuario.esInvitado()) {
            EncuestaHelper.getInstance().setDebeAumentarVezEncuesta(true);
            new GetEncuestaTask(usuario).execute();
            // Los productos se piden antes de que se pueda abrir la tienda.
            new SyncProductsTask(this, usuario).execute();
        }
        // Push registration needs Play Services. Without them, no service is started.
        if (app.checkPlayServices()) {
            startService(new Intent(this, GCMRegistrationIntentService.class));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SesionHelper sesionHelper = SesionHelper.getInstance();

        if (requestCode == 1001) { //Resolución del error de conexión con Google
            if (resultCode == RESULT_OK) {
                sesionHelper.conectarGoogle();
            } else {
                sesionHelper.setgApiResolvingError(false);
            }
        } else if (requestCode == 1002) { //Compra en la tienda
            IabHelper iabHelper = TiendaHelper.getInstance().getInAppBillingHelper();
            // With no billing helper, the purchase result is dropped.
            if (iabHelper != null) {
                iabHelper.handleActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == 1003) { //Ventana de logros
            // El usuario ha cerrado la sesión de Google desde la ventana de logros.
            if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
                sesionHelper.stopGoogleApiClient();
                sesionHelper.getUsuario().getSesion().cerrarGoogle();
                // The drawer is rebuilt so it only offers the options of the remaining session.
                actualizarListaDrawer();
            }
        } else {
            sesionHelper.getFacebookCallbackManager().onActivityResult(requestCode, resultCode, data);
        }
    }
    //</editor-fold>

    @Override
    public void onClick(View v) {
        app.manejarClickBoton(v);

        switch (v.getId()) {
            case R.id.btnMenuLateral:
                // The button only opens an unlocked drawer. It is locked closed during the
                // tutorial and the survey.
                if (drawerLayout.getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_UNLOCKED) {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
                break;
            case R.id.llMonedas:
                if (monedaHabilitada) {
                    // Guests get a notice that leads to login instead of the store.
                    if (SesionHelper.getInstance().getUsuario().esInvitado()) {
                        Aviso aviso = new Aviso();
                        aviso.setIdImagen(R.drawable.juan_bien_facutrado_avisos);
                        aviso.setIdImageBoton(R.drawable.boton_bloqueado);
                        aviso.setTituloAviso(getString(R.string.titulo_tienda_no_disponible));
                        aviso.setTextoAviso(getString(R.string.tienda_no_disponible));
                        aviso.setTextoBoton(getString(R.string.ir_a_login));
                        aviso.setVentanaDestino(Constantes.VENTANA_AVISO_DESTINO.LOGIN);
                        mostrarAviso(aviso, false);
                    } else {
                        mostrarVentanaTienda();
                    }
                }
                break;
            case R.id.btnAviso:
                cerrarAviso(true);
                break;
            case R.id.ibCerrarAviso:
                cerrarAviso(false);
                break;
            case R.id.ibCerrarEncuesta:
                // Cerrar sin elegir envía la opción "sin respuesta".
                responderEncuesta(encuestaActual.getSinRespuesta());
                break;
        }
    }

    //<editor-fold desc="NAVEGACIÓN ENTRE FRAGMENTS">

    public static FragmentManager getAppFragmentManager() {
        return fragmentManager;
    }

    /**
     * Cambia el contenido de idContenedor con una transición lateral y la guarda en la pila.
     */
    public static void reemplazarFragmentCentralAnimadoLateral(Fragment fragment, Bundle argumentos, int idContenedor) {
        // This is static, so it works from any fragment with the last created activity's manager.
        // The four animators are enter, exit, pop-enter and pop-exit. The back-stack entry is
        // named after the fragment class.
        fragment.setArguments(argumentos);
        fragmentManager.beginTransaction()
                .setCustomAnimations(
                        R.animator.animator_menu_entrada_derecha,
                        R.animator.animator_menu_salida_izquierda,
                        R.animator.animator_menu_entrada_izquierda,
                        R.animator.animator_menu_salida_derecha
                )
                .replace(idContenedor, fragment)
                .addToBackStack(fragment.getClass().getSimpleName())
                .commit();
    }

    /**
     * Pone el fragment en el contenedor principal. Con anadirAPila la pantalla queda en la pila;
     * si no, vaciarBackStack la quita al volver al menú.
     */
    public void reemplazarFragmentPrincipal(Fragment fragment, Bundle argumentos, boolean anadirAPila) {
        reemplazarFragment(fragment, argumentos, anadirAPila, R.animator.animator_menu_entrada_derecha,
                R.animator.animator_menu_salida_izquierda);
    }

    /**
     * Igual que reemplazarFragmentPrincipal, con la transición en sentido contrario (desde el lado
     * del menú lateral).
     */
    public void reemplazarFragmentPrincipalInvertido(Fragment fragment, Bundle argumentos, boolean anadirAPila) {
        reemplazarFragment(fragment, argumentos, anadirAPila, R.animator.animator_menu_entrada_izquierda,
                R.animator.animator_menu_salida_derecha);
    }

    /**
     * Back-stack entries are named after the fragment's simple class name.
     */
    private void reemplazarFragment(Fragment fragment, Bundle argumentos, boolean anadirAPila, int entrada, int salida) {
        if (argumentos != null) {
            fragment.setArguments(argumentos);
        }
        // Los animators se ponen siempre: varios fragments los cargan al salir sin comprobarlos.
        FragmentTransaction transaccion = fragmentManager.beginTransaction()
                .setCustomAnimations(entrada, salida, entrada, salida)
                .replace(R.id.container_body, fragment);
        if (anadirAPila) {
            transaccion.addToBackStack(fragment.getClass().getSimpleName());
        }
        // commitAllowingStateLoss lets this run after onSaveInstanceState, for example from async
        // callbacks, at the cost of losing the change if the activity is then recreated.
        transaccion.commitAllowingStateLoss();
    }

    /**
     * Vuelve al menú: vacía la pila y quita la pantalla que se puso sin pila (juego, resultado),
     * de modo que en el contenedor solo queda el MenuFragment.
     */
    public void vaciarBackStack() {
        // A null name with INCLUSIVE pops every entry synchronously, before the replace below
        // runs.
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // The replace then removes whatever was added without the stack. The known MenuFragment is
        // reused when set.
        fragmentManager.beginTransaction()
                .setCustomAnimations(
                        R.animator.animator_menu_entrada_izquierda,
                        R.animator.animator_menu_salida_derecha
                )
                .replace(R.id.container_body, menuFragment != null ? menuFragment : new MenuFragment())
                .commitAllowingStateLoss();
        // The replace runs now, so callers can read the container as soon as this returns.
        fragmentManager.executePendingTransactions();
    }

    public void vaciarBackStackSinAnimacionPop() {
        // The flag only needs to hold while vaciarBackStack runs, because that method executes its
        // transactions before returning.
        FragmentUtils.deshabilitarAnimacionPop = true;
        vaciarBackStack();
        FragmentUtils.deshabilitarAnimacionPop = false;
    }

    /**
     * Tras vaciarBackStack el contenedor ya solo tiene el menú; se asegura que sea así.
     */
    public void finishFragment() {
        if (!(fragmentManager.findFragmentById(R.id.container_body) instanceof MenuFragment)) {
            vaciarBackStack();
        }
    }

    public static void setJuegoFragment(JuegoFragment fragment) {
        juegoFragment = fragment;
    }

    public static void setObtenerPackFragment(ObtenerPackFragment fragment) {
        obtenerPackFragment = fragment;
    }

    public void setMenuFragment(MenuFragment fragment) {
        menuFragment = fragment;
    }

    public MenuFragment getMenuFragment() {
        return menuFragment;
    }

    /**
     * Cierra la ventana central y vuelve al menú. Si la ventana está sobre el menú se oculta antes
     * su capa transparente.
     */
    @Override
    public void onBotonAtrasPresionado() {
        if (menuFragment != null && menuFragment.isVisible()) {
            menuFragment.mostrarOcultarCapaTransparencia(false);
        }
        vaciarBackStack();
    }

    @Override
    public void onBotonAtrasPresionadoTienda() {
        onBotonAtrasPresionado();
    }

    /**
     * Abre la tienda sobre el menú, como MenuFragment abre un pack.
     */
    public void mostrarVentanaTienda() {
        if (TiendaHelper.sePuedeMostrar) {
            // The stack is emptied first, so the store opens over the menu rather than over
            // another window.
            vaciarBackStack();
            if (menuFragment != null) {
                menuFragment.mostrarOcultarCapaTransparencia(true);
                menuFragment.mostrarVentanaCentralAnimada(new TiendaFragment(), null);
            }
        }
    }

    /**
     * Juego del tutorial con sus datos fijos, dentro de esta activity.
     */
    public void iniciarTutorial() {
        // The tutorial flag is set before the game is generated. Back navigation clears it.
        tutorialEnCurso = true;
        deshabilitarMoneda();
        deshabilitarMenuLateral();
        Bundle bundle = new Bundle();
        bundle.putSerializable("juego_actual", Tutorial.crearJuegoTutorial(this));
        bundle.putBoolean("es_tutorial", true);
        new JuegoFragment().generarJuego(this, bundle);
    }

    /**
     * Ofrece el tutorial si no está hecho (o siempre, con forzar).
     */
    public void mostrarAvisoHacerTutorial(boolean forzar) {
        // No tapa otro aviso abierto (el mensaje push que se muestra al volver al menú).
        if (avisoActual == null && (forzar || !SesionHelper.getInstance().getUsuario().isTutorialHecho())) {
            Aviso aviso = new Aviso();
            aviso.setIdImagen(R.drawable.icono_app);
            aviso.setTituloAviso(getString(R.string.titulo_aviso_hacer_tutorial));
            aviso.setTextoAviso(getString(R.string.texto_aviso_hacer_tutorial));
            aviso.setTextoBoton(getString(R.string.boton_hacer_tutorial));
            aviso.setVentanaDestino(Constantes.VENTANA_AVISO_DESTINO.TUTORIAL);
            mostrarAviso(aviso, false);
        }
    }

    @Override
    public void onBackPressed() {
        if (atrasPulsado) {
            return;
        }
        // The task starts before any handling, so a second press during the transition returns
        // early.
        new CancelarBotonAtrasTask().execute();

        // Only one thing is closed per press, in this order: the drawer, then a notice, then the
        // screen.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            cerrarDrawer();
        } else if (avisoActual != null) {
            cerrarAviso(false);
        } else {
            // A copy is iterated because listeners may remove themselves during the call.
            for (OnBackButtonPressedListener listener : new ArrayList<>(listaOnBackButtonPressedListener)) {
                listener.backButtonPressed();
            }
            if (menuFragmentActivityListener != null) {
                menuFragmentActivityListener.backPressed();
            }

            // Desde el menú sin nada encima (o con las condiciones legales sin aceptar) se sale.
            if (procesoCargaPendiente || (fragmentManager.getBackStackEntryCount() == 0
                    && fragmentManager.findFragmentById(R.id.container_body) instanceof MenuFragment)) {
                super.onBackPressed();
            } else {
                // Going back to the menu from any screen ends the tutorial and drops the game
                // loading flag.
                tutorialEnCurso = false;
                FragmentUtils.mostrarCargandoJuegoMenu = false;
                onBotonAtrasPresionado();
            }
        }
    }

    public void setMenuFragmentActivityListener(MenuFragmentActivityListener listener) {
        menuFragmentActivityListener = listener;
    }

    public void addOnBackButtonPressedListener(OnBackButtonPressedListener listener) {
        listaOnBackButtonPressedListener.add(listener);
    }

    public void removeOnBackButtonPressedListener(OnBackButtonPressedListener listener) {
        listaOnBackButtonPressedListener.remove(listener);
    }
    //</editor-fold>

    //<editor-fold desc="MENÚ LATERAL">

    public static void cerrarDrawer() {
        // This and the next two methods are static and act on the drawer of the last created
        // activity.
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    public static void habilitarMenuLateral() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    public static void deshabilitarMenuLateral() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Rehace la lista lateral con el usuario actual: la cabecera (foto, nombre y medallas) y los
     * elementos que corresponden a su tipo de sesión.
     */
    public void actualizarListaDrawer() {
        Usuario usuario = SesionHelper.getInstance().getUsuario();
        Sesion.TIPO tipo = usuario.getTipoLogin();
        ArrayList<ElementoDrawer> elementos = new ArrayList<>();

        if (usuario.esInvitado()) {
            elementos.add(new ElementoDrawer(ElementoDrawer.ID_LOGIN, getString(R.string.drawer_login), R.drawable.drawer_icono_login));
        }
        elementos.add(new ElementoDrawer(ElementoDrawer.ID_TIENDA, getString(R.string.drawer_tienda), R.drawable.hex_money));
        elementos.add(new ElementoDrawer(ElementoDrawer.ID_LOGROS, getString(R.string.drawer_logros), R.drawable.medal_action_c));
        // Only the provider not yet linked is offered: Facebook sessions get Google and vice
        // versa. Guests get neither.
        if (tipo == Sesion.TIPO.FACEBOOK) {
            elementos.add(new ElementoDrawer(ElementoDrawer.ID_CONECTAR_GOOGLE, getString(R.string.drawer_conectar_google), R.drawable.gplus_white_28));
        } else if (tipo == Sesion.TIPO.GOOGLE) {
            elementos.add(new ElementoDrawer(ElementoDrawer.ID_CONECTAR_FACEBOOK, getString(R.string.drawer_conectar_facebook), R.drawable.drawer_icono_facebook));
        }
        elementos.add(new ElementoDrawer(ElementoDrawer.ID_TUTORIAL, getString(R.string.tutorial), R.drawable.icon_tic));
        elementos.add(new ElementoDrawer(ElementoDrawer.ID_AYUDA, getString(R.string.drawer_ayuda), R.drawable.drawer_icono_ayuda));
        elementos.add(new ElementoDrawer(ElementoDrawer.ID_SOBRE_FANDANZTAP, getString(R.string.drawer_sobre_fandanztap), R.drawable.icono_app));
        elementos.add(new ElementoDrawer(ElementoDrawer.ID_CONDICIONES_LEGALES, getString(R.string.drawer_condiciones_legales), R.drawable.img_icono_huella));
        if (!usuario.esInvitado()) {
            elementos.add(new ElementoDrawer(ElementoDrawer.ID_CERRAR_SESION, getString(R.string.drawer_cerrar_sesion), R.drawable.drawer_icono_cerrar_sesion));
        }

        // El adaptador guarda el usuario, así que se crea uno nuevo con el usuario actual.
        ListaDrawerAdapter adaptador = new ListaDrawerAdapter(this, elementos, usuario);
        // Guests see no medals in the drawer header.
        adaptador.setDebeMostrarMedallas(!usuario.esInvitado());
        rvMenuLateral.setAdapter(adaptador);
    }

    @Override
    public void conectado() {
        actualizarListaDrawer();
    }

    /**
     * Las ventanas de logros de Google Play se muestran sobre esta activity.
     */
    public void setLogrosView(GoogleApiClient googleApiClient) {
        Games.setViewForPopups(googleApiClient, drawerLayout);
    }
    //</editor-fold>

    //<editor-fold desc="MONEDAS Y COMBO">

    public void animarCantidadMonedas(int cantidadActual, int nuevaCantidad) {
        // The animator interpolates integers from the old to the new amount over one second. For
        // example, 100 to 150 passes through intermediate values and ends exactly at 150.
        ValueAnimator animacion = ValueAnimator.ofInt(cantidadActual, nuevaCantidad);
        animacion.setDuration(1000);
        animacion.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                tvMonedas.setText(animator.getAnimatedValue() + "");
            }
        });
        animacion.start();
    }

    public void habilitarMoneda() {
        monedaHabilitada = true;
        llMonedas.setAlpha(1f);
    }

    public void deshabilitarMoneda() {
        monedaHabilitada = false;
        llMonedas.setAlpha(0.5f);
    }

    /**
     * Deshabilita la moneda durante ms milisegundos, por ejemplo mientras se cierra la tienda.
     */
    public void deshabilitarMoneda(int ms) {
        deshabilitarMoneda();
        llMonedas.postDelayed(new Runnable() {
            @Override
            public void run() {
                habilitarMoneda();
            }
        }, ms);
    }

    public boolean isMonedaHabilitada() {
        return monedaHabilitada;
    }

    /**
     * Durante el juego el contenedor del combo ocupa el sitio de la moneda.
     */
    public void mostrarContenedorAnimacionCombo() {
        llMonedas.setVisibility(View.GONE);
        llContenedorAnimacionCombo.setVisibility(View.VISIBLE);
    }

    public void ocultarContenedorAnimacionCombo() {
        llContenedorAnimacionCombo.setVisibility(View.GONE);
        llMonedas.setVisibility(View.VISIBLE);
    }

    /**
     * Reproduce los fotogramas del combo (unos 30 por segundo) junto al número de aciertos.
     */
    public void mostrarComboCompletado(final int[] fotogramas, int contadorCombo) {
        tvContadorCombo.setText(contadorCombo + "");
        // With 30 frames this runs 990 ms, through indices 0 to 29. The array needs at least one
        // frame, or the animated index would be -1.
        ValueAnimator animacion = ValueAnimator.ofInt(0, fotogramas.length - 1);
        animacion.setDuration(fotogramas.length * 33);
        animacion.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // Frames can be skipped if the UI thread lags, but the animation ends on the last
                // index.
                ivAnimacionCombo.setImageResource(fotogramas[(int) animator.getAnimatedValue()]);
            }
        });
        animacion.start();
    }
    //</editor-fold>

    //<editor-fold desc="AVISOS">

    /**
     * Muestra el aviso. Todos los avisos actuales se muestran con false (modo normal).
     */
    public void mostrarAviso(Aviso aviso, boolean modo) {
        // This replaces any notice on screen. The replaced notice's close actions are not run.
        avisoActual = aviso;

        // The image comes from the internet URL first, then from the drawable id. Id 0 means no
        // image, and the image view is hidden.
        if (aviso.isImagenInternet()) {
            ivImagenAviso.setVisibility(View.VISIBLE);
            Glide.with(getApplicationContext()).load(aviso.getUrlImagen()).into(ivImagenAviso);
        } else if (aviso.getIdImagen() != 0) {
            ivImagenAviso.setVisibility(View.VISIBLE);
            ivImagenAviso.setImageResource(aviso.getIdImagen());
        } else {
            ivImagenAviso.setVisibility(View.GONE);
        }
        tvTituloAviso.setText(aviso.getTituloAviso());
        tvTextoAviso.setText(aviso.getTextoAviso());

        btnAviso.setVisibility(aviso.isConBoton() ? View.VISIBLE : View.GONE);
        // A null button text falls back to the accept text, and a background id of 0 falls back to
        // the general button.
        btnAviso.setText(aviso.getTextoBoton() != null ? aviso.getTextoBoton() : getString(R.string.aceptar));
        btnAviso.setBackgroundResource(aviso.getIdImageBoton() != 0 ? aviso.getIdImageBoton() : R.drawable.boton_general);

        rlAviso.setVisibility(View.VISIBLE);
        // The enter animation restarts on every call, even when it replaces a notice already
        // visible.
        Animator entrada = AnimatorInflater.loadAnimator(this, R.animator.animator_entrada_centro);
        entrada.setTarget(llVentanaAviso);
        entrada.start();
    }

    public void setAvisoListener(Aviso.AvisoListener listener) {
        avisoListener = listener;
    }

    /**
     * Cierra el aviso con su animación y, al terminar, hace lo que indica: la acción del botón,
     * vaciar la pila, habilitar el menú lateral y abrir la ventana de destino.
     */
    private void cerrarAviso(final boolean botonPulsado) {
        final Aviso aviso = avisoActual;
        if (aviso == null) {
            return;
        }
        // The field is cleared before the animation, so back or a second close during it returns
        // early.
        avisoActual = null;

        Animator salida = AnimatorInflater.loadAnimator(this, R.animator.animator_salida_pop_central);
        salida.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (avisoListener != null) {
                    avisoListener.iniciaSalida();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Si entre tanto se ha mostrado otro aviso, ese se queda a la vista.
                if (avisoActual == null) {
                    rlAviso.setVisibility(View.GONE);
                }
                terminarAviso(aviso, botonPulsado);
                if (avisoListener != null) {
                    avisoListener.terminaSalida();
                }
            }
        });
        salida.setTarget(llVentanaAviso);
        salida.start();
    }

    private void terminarAviso(Aviso aviso, boolean botonPulsado) {
        // Las acciones sobre la pantalla actual van antes de vaciar la pila.
        if (botonPulsado) {
            if (aviso.getAccionDestino() == Constantes.ACCION_DESTINO.PAGO_CONFIRMADO) {
                if (obtenerPackFragment != null) {
                    obtenerPackFragment.pagoConfirmado();
                }
            } else if (aviso.getAccionDestino() == Constantes.ACCION_DESTINO.COMPARTIR_LOGRO_AVISO) {
                Intent compartir = new Intent(Intent.ACTION_SEND);
                compartir.setType("text/plain");
                compartir.putExtra(Intent.EXTRA_TEXT, aviso.getTituloAviso() + "\n" + aviso.getTextoAviso()
                        + "\n" + aviso.getUrlImagen());
                startActivity(Intent.createChooser(compartir, aviso.getTextoBoton()));
            }
            // Solo el aviso del easter egg (desde Acerca de) avisa al listener del botón.
            if (aviso.getVentanaDestino() == Constantes.VENTANA_AVISO_DESTINO.ACERCA_DE && avisoListener != null) {
                avisoListener.botonOkPulsado();
            }
        } else if (aviso.getAccionCerrarDestino() == Constantes.ACCION_CERRAR_DESTINO.EASTER_CANCELADO
                && avisoListener != null) {
            avisoListener.avisoEasterCancelado();
        }

        // Each step depends on the notice's own flags. The push message sets vaciarBackStack to
        // false, so the current screen stays.
        if (aviso.vaciarBackStack()) {
            vaciarBackStack();
        }
        // While the legal terms are pending, the drawer stays locked whatever the notice asks.
        if (aviso.habilitarMenuLateral() && !procesoCargaPendiente) {
            habilitarMenuLateral();
        }

        if (botonPulsado && aviso.getVentanaDestino() != null) {
            switch (aviso.getVentanaDestino()) {
                case LOGIN:
                    // The login screen is started before this activity finishes. A new login
                    // therefore builds the menu again through onCreate.
                    app.iniciarActivity(LoginActivity.class, null, false);
                    app.finalizarActivity(this);
                    break;
                case TIENDA:
                    mostrarVentanaTienda();
                    break;
                case TUTORIAL:
                    iniciarTutorial();
                    break;
                default:
                    // MENU_FRAGMENT, SIN_INTERNET, JUEGO y ACERCA_DE: basta con cerrar el aviso.
                    break;
            }
        }
    }

    /**
     * Muestra una sola vez el título y el mensaje de la última notificación push recibida. Espera
     * a que se acepten las condiciones legales.
     */
    public void mostrarMensajePush() {
        PushHelper pushHelper = PushHelper.getInstance();
        // While the legal terms are pending, the push flag stays set, so a later call shows the
        // message. Otherwise the flag is cleared before showing.
        if (!procesoCargaPendiente && pushHelper.debeMostrarContenidoPush()) {
            pushHelper.setMostrarContenidoPush(false);
            Aviso aviso = new Aviso();
            aviso.setIdImagen(R.drawable.icono_app);
            aviso.setConBoton(false);
            aviso.setVaciarBackStack(false);
            aviso.setTituloAviso(pushHelper.getTitulo());
            aviso.setTextoAviso(pushHelper.getMensajeLargo());
            mostrarAviso(aviso, false);
        }
    }
    //</editor-fold>

    //<editor-fold desc="ENCUESTA">

    /**
     * Muestra la pregunta, el premio y un botón por cada respuesta válida.
     */
    @Override
    public void mostrarEncuesta(Encuesta encuesta) {
        encuestaActual = encuesta;
        tvPreguntaEncuesta.setText(encuesta.getPregunta());
        tvPremioEncuesta.setText(getString(R.string.premio_encuesta) + " " + encuesta.getPremio());

        // Previous answer buttons are removed, so a second survey does not accumulate them.
        llRespuestasEncuesta.removeAllViews();
        for (final Respuesta respuesta : encuesta.getRespuestasValidas()) {
            Button btnRespuesta = new Button(this);
            btnRespuesta.setText(respuesta.getTexto());
            btnRespuesta.setBackgroundResource(R.drawable.boton_general);
            btnRespuesta.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.manejarClickBoton(v);
                    responderEncuesta(respuesta);
                }
            });
            llRespuestasEncuesta.addView(btnRespuesta);
        }

        // The survey is marked as shown as soon as it is displayed, before any answer.
        EncuestaHelper.getInstance().setEncuestaMostrada(encuesta.getId(), true);
        rlEncuesta.setVisibility(View.VISIBLE);
        // The drawer and the coin stay disabled until responderEncuesta enables them again.
        deshabilitarMenuLateral();
        deshabilitarMoneda();
    }

    private void responderEncuesta(Respuesta respuesta) {
        EncuestaHelper encuestaHelper = EncuestaHelper.getInstance();
        // A null answer is not sent, but the survey still closes.
        if (respuesta != null) {
            encuestaHelper.responderEncuesta(respuesta);
        }
        // Contestada (o descartada) la encuesta, deja de estar pendiente en esta sesión, así el
        // menú vuelve a habilitar el menú lateral.
        encuestaHelper.setEncuesta(null);
        rlEncuesta.setVisibility(View.GONE);
        habilitarMenuLateral();
        habilitarMoneda();
    }
    //</editor-fold>

    /**
     * Lo implementan los fragments que necesitan saber que se ha pulsado atrás (ResultadoFragment).
     */
    public interface MenuFragmentActivityListener {
        void backPressed();
    }

    /**
     * Lo implementan los fragments que deben liberar recursos al pulsar atrás (JuegoFragment).
     */
    public interface OnBackButtonPressedListener {
        void backButtonPressed();
    }
}
