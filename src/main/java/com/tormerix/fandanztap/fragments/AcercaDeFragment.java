package com.tormerix.fandanztap.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormerix.fandanztap.FandanzTapApplication;
import com.tormerix.fandanztap.R;
import com.tormerix.fandanztap.activities.MenuFragmentActivity;
import com.tormerix.fandanztap.config.Constantes;
import com.tormerix.fandanztap.helper.SesionHelper;
import com.tormerix.fandanztap.helper.TiendaHelper;
import com.tormerix.fandanztap.model.Album;
import com.tormerix.fandanztap.model.Artista;
import com.tormerix.fandanztap.model.Aviso;
import com.tormerix.fandanztap.model.Cancion;
import com.tormerix.fandanztap.model.Pack;
import com.tormerix.fandanztap.model.juego.Juego;

/**
 * Fragmento encargado de mostrar la información general de la aplicación y su versión, además
 * de preparar el easter egg que ofrece la aplicación.
 */

public class AcercaDeFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener,
        Aviso.AvisoListener {

    //El botón salir, para volver.
    private ImageButton btnSalir;

    //Información y datos de JuegoFragment, para iniciarlo en un easter egg.
    private Juego juego;
    private Artista artista;
    private Album album;
    private Cancion cancion;
    private Pack pack;
    private JuegoFragment juegoFragment;

    //El aviso empleado para confirmar el easter egg.
    private Aviso aviso;

    private int contadorVecesPulsada = 0;
    private boolean longClickPulsado = false;
    private boolean animacionTerminada = false;
    private boolean easterEgg = true;
    private boolean masCincoMonedas = false;

    //Un objeto Bundle, para pasar la información del juego a JuegoFragment.
    private Bundle bundle;

    // La activity en la que está, la referencia al MenuFragmentActivity y nuestra propia App.
    private Activity activity;
    private MenuFragmentActivity menuFragmentActivity;
    private FandanzTapApplication app;

    //Texto con la versión de la aplicación.
    private TextView txtVersionApp;

    //Texto aleatorio que se muestra mientras se carga.
    private TextView tvAleatorioLoading;

    //El logo de la aplicación, que puede ser clicado.
    private ImageView ivLogo;

    //La animación de carga.
    private ImageView ivAnimacionLoading;

    //El layout con la animación de loading y el texto.
    private LinearLayout llCargandoRanking;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }

        activity = getActivity();
        app = (FandanzTapApplication) activity.getApplication();
        menuFragmentActivity = (MenuFragmentActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Con el Fragmento.
        View fragmentLayout = inflater.inflate(R.layout.fragment_acerca_de, container, false);

        PackageInfo pInfo = null;

        try {
            pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // If getPackageInfo failed, pInfo is still null at this point.
        String version = pInfo.versionName;

        // Del layout inflado, obtenemos las referencias. Primero, los botones.
        btnSalir = (ImageButton) fragmentLayout.findViewById(R.id.btn_salir);
        btnSalir.setOnClickListener(this);

        txtVersionApp = (TextView) fragmentLayout.findViewById(R.id.txt_version_app);
        txtVersionApp.setText(activity.getResources().getString(R.string.version_app) + " " + version);

        tvAleatorioLoading = (TextView) fragmentLayout.findViewById(R.id.tv_aleatorio_loading);
        tvAleatorioLoading.setText(app.obtenerFraseCargando(false));

        ivLogo = (ImageView) fragmentLayout.findViewById(R.id.iv_acerca_logo);
        ivLogo.setOnLongClickListener(this);
        ivLogo.setOnClickListener(this);

        llCargandoRanking = (LinearLayout) fragmentLayout.findViewById(R.id.ll_cargando_ranking);

        ivAnimacionLoading = (ImageView) fragmentLayout.findViewById(R.id.imageView1);
        app.mostrarAnimacionLoading(ivAnimacionLoading);

        //Inicializamos todo lo necesario para el juego del easter egg. En este caso, en la
        //canción de Major Lazer.
        artista = new Artista();
        artista.setNombre("Major Lazer");
        artista.setId(1);

        album = new Album();
        album.setId(1);
        album.setArtista(artista);
        album.setTitulo("Peace Is The Mission");
        album.setCaratula("http://cdn.pitchfork.com/albums/21788/homepage_large.73894181.jpg");

        cancion = new Cancion();
        cancion.setTitulo("Lean On");
        cancion.setAlbum(album);
        cancion.setEnlace("http://cdn-preview-3.deezer.com/stream/3002218afe7e4b670c6783fc983cfba4-2.mp3");

        // The song is worth 25 coins in this special game.
        cancion.setNumeroMonedas(25);
        cancion.setUrlGuion("lean_on.json");

        pack = new Pack();
        // The background name is a drawable resource name resolved elsewhere, not a path.
        pack.setImagenFondoJuego("fondo_easter_egg");
        pack.setFondoDeInternet(false);

        juego = new Juego();
        juego.setPack(pack);
        // The game uses the user of the current session, read when the view is created.
        juego.setUsuario(SesionHelper.getInstance().getUsuario());
        juego.setCancion(cancion);

        // Devolvemos el fragmento para ser inflado.
        return fragmentLayout;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Both onAttach overloads disable the side menu: the Activity version runs on older
        // platforms, the Context version on API 23 and later.
        MenuFragmentActivity.deshabilitarMenuLateral();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onAttach(Context context) {
        super.onAttach(context);

        MenuFragmentActivity.deshabilitarMenuLateral();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Clears any tint left on the logo and resets the tap counter so the easter egg starts
        // from scratch each time the fragment starts.
        ivLogo.getDrawable().setColorFilter(null);
        contadorVecesPulsada = 0;
        aviso = new Aviso();

        ((MenuFragmentActivity)activity).setAvisoListener(this);

        // The loading layout stays hidden until the user confirms the easter egg.
        llCargandoRanking.setVisibility(View.GONE);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Undoes what onAttach did, and allows the store to be shown again.
        MenuFragmentActivity.habilitarMenuLateral();
        ivLogo.getDrawable().setColorFilter(null);

        TiendaHelper.getInstance();
        TiendaHelper.sePuedeMostrar = true;

        ((MenuFragmentActivity)activity).setAvisoListener(null);
    }

    @Override
    public void onClick(View v) {
        // Every click goes through the shared app handler first, before the view-specific action.
        FandanzTapApplication.getInstance().manejarClickBoton(v);

        switch (v.getId()) {
            case R.id.btn_salir:

                app.reproducirEfecto(R.raw.efecto_salir_ventana);

                // Leaving empties the whole back stack, not just this fragment.
                menuFragmentActivity.vaciarBackStack();

            break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // La pulsación larga sobre el logo lo tiñe y ofrece el juego del easter egg.
        ivLogo.getDrawable().setColorFilter(Color.YELLOW, PorterDuff.Mode.MULTIPLY);

        aviso.setIdImagen(R.drawable.icono_app);
        aviso.setTituloAviso(getString(R.string.titulo_aviso_easter_egg));
        aviso.setTextoAviso(getString(R.string.texto_aviso_easter_egg));
        aviso.setTextoBoton(getString(R.string.continuar));
        aviso.setVentanaDestino(Constantes.VENTANA_AVISO_DESTINO.ACERCA_DE);
        aviso.setAccionCerrarDestino(Constantes.ACCION_CERRAR_DESTINO.EASTER_CANCELADO);
        aviso.setVaciarBackStack(false);
        menuFragmentActivity.mostrarAviso(aviso, false);
        return true;
    }

    @Override
    public void iniciaSalida() {

    }

    @Override
    public void terminaSalida() {
        animacionTerminada = true;

        // The side menu is disabled again after the notice closes so it stays off while this
        // screen is shown.
        MenuFragmentActivity.deshabilitarMenuLateral();
    }

    @Override
    public void botonOkPulsado() {
        //En caso de pulsar sobre el botón de OK en el Aviso, se genera el juego del easter egg.

        llCargandoRanking.setVisibility(View.VISIBLE);
        // The loading view is shown before the game is built, because generarJuego may take a
        // while.
        app.mostrarAnimacionLoading(ivAnimacionLoading);

        app.setLoadingVisible(true);

        //Preparamos todo lo necesario para el easter egg.
        bundle = new Bundle();
        bundle.putSerializable("juego_actual", juego);
        // The flag tells JuegoFragment this game is the easter egg and not a normal pack game.
        bundle.putBoolean("es_easter_egg", easterEgg);

        juegoFragment = new JuegoFragment();
        juegoFragment.generarJuego(activity, bundle);

        masCincoMonedas = false;
    }

    @Override
    public void avisoEasterCancelado() {
        // Cancelling the notice only removes the logo tint; no game is created.
        ivLogo.getDrawable().setColorFilter(null);
    }
}
