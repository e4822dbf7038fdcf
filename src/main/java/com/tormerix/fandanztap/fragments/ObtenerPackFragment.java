/*
 * Shows one pack the user may buy, with its cover, name and coin price, and leads the purchase
 * through a confirmation notice before starting BuyPackTask. onCreate reads the pack from the
 * "pack" argument and the user from the session, and registers the fragment through
 * MenuFragmentActivity.setObtenerPackFragment; onCreateView then builds every view from that pack,
 * so the argument must be set before the view is created. The buy button compares coins with the
 * price and shows one of three notices through the host activity; the confirm notice carries the
 * action PAGO_CONFIRMADO. pagoConfirmado runs the buy task and shows a progress layout that only
 * ocultarProgresoCompra hides.
 */
package com.tormerix.fandanztap.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tormerix.fandanztap.FandanzTapApplication;
import com.tormerix.fandanztap.R;
import com.tormerix.fandanztap.activities.MenuFragmentActivity;
import com.tormerix.fandanztap.config.Constantes;
import com.tormerix.fandanztap.helper.SesionHelper;
import com.tormerix.fandanztap.model.Aviso;
import com.tormerix.fandanztap.model.Pack;
import com.tormerix.fandanztap.model.Usuario;
import com.tormerix.fandanztap.tasks.BuyPackTask;

public class ObtenerPackFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = MenuFragmentActivity.class.getSimpleName();
    private MenuFragmentActivity menuFragmentActivity;
    private FandanzTapApplication app;
    private Activity activity;

    private TextView tvMonedasObtenerPack;
    private TextView tvNombrePackObtener;
    private TextView tvAleatorioLoading;
    private TextView tvAnadirPack;

    private LinearLayout llConfirmarCompra;
    private LinearLayout progresCargandoTiendaServidor;

    private ImageButton btnSalirObtenerPack;
    private ImageButton btnSalirConfirmar;
    private ImageButton btnObtenerPack;
    private ImageButton ibPagarConfirmado;

    private ImageView ivImgPackBloqueado;

    /**
     * Comes from the "pack" argument; onCreateView dereferences it at once, so a fragment created
     * without that argument fails when its view is built.
     */
    private Pack packSeleccionado;
    /**
     * Taken once in onCreate; both coin checks, in onClick and pagoConfirmado, read this same
     * object.
     */
    private Usuario usuario;
    private String mParam1;
    private String mParam2;
    /**
     * Set in manejarOnAttach and cleared in onDetach, which is why onClick tests it for null
     * before use.
     */
    private ObtenerPackFragmentListener obtenerPackFragmentListener;


    public ObtenerPackFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString("param1");
            mParam2 = getArguments().getString("param2");
            packSeleccionado = (Pack) getArguments().getSerializable("pack");
        }
        activity = getActivity();
        // Both casts require the application to be FandanzTapApplication and the host to be
        // MenuFragmentActivity; any other host fails here with a ClassCastException.
        app = (FandanzTapApplication) activity.getApplication();
        usuario = SesionHelper.getInstance().getUsuario();
        menuFragmentActivity = (MenuFragmentActivity) activity;
        MenuFragmentActivity.setObtenerPackFragment(this);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragmentLayout = inflater.inflate(R.layout.fragment_obtener_pack, container, false);

        btnSalirObtenerPack = (ImageButton) fragmentLayout.findViewById(R.id.ib_salir_obtener_pack);
        btnSalirObtenerPack.setOnClickListener(this);
        btnSalirConfirmar = (ImageButton) fragmentLayout.findViewById(R.id.ib_salir_confirmar_compra);
        btnSalirConfirmar.setOnClickListener(this);
        llConfirmarCompra = (LinearLayout) fragmentLayout.findViewById(R.id.confirmar_compra_layout);
        progresCargandoTiendaServidor = (LinearLayout) fragmentLayout.findViewById(R.id.progres_cargando_tienda);
        btnObtenerPack = (ImageButton) fragmentLayout.findViewById(R.id.ib_obtener_pack);
        btnObtenerPack.setOnClickListener(this);
        ibPagarConfirmado = (ImageButton) fragmentLayout.findViewById(R.id.ib_pagar_confirmado);
        ibPagarConfirmado.setOnClickListener(this);



        ivImgPackBloqueado = (ImageView) fragmentLayout.findViewById(R.id.iv_obtener_pack);
        // Two sources for the cover: a network address loaded by Glide, center-cropped, cached on
        // disk and resized to 400 by 400, or otherwise a drawable resource name.
        if(packSeleccionado.isCaratulaDeInternet()){
            Glide.with(this).load(packSeleccionado.getCaratula())
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .override(400, 400)
                    .into(ivImgPackBloqueado);
        }else {
            // getIdentifier returns 0 when no drawable has this name in the app package.
            int idImage = getResources().getIdentifier(packSeleccionado.getCaratula(), "drawable", activity.getPackageName());
            ivImgPackBloqueado.setImageResource(idImage);
        }

        tvNombrePackObtener = (TextView) fragmentLayout.findViewById(R.id.tv_nombre_pack_obtener);
        tvNombrePackObtener.setText(packSeleccionado.getNombre());
        tvMonedasObtenerPack = (TextView) fragmentLayout.findViewById(R.id.tv_monedas_obtener_pack);
        // Concatenating with an empty string turns the price into text; setText with a bare int
        // would treat it as a string resource id.
        tvMonedasObtenerPack.setText("" + packSeleccionado.getPrecio());
        tvAleatorioLoading = (TextView) fragmentLayout.findViewById(R.id.tv_aleatorio_loading);
        tvAleatorioLoading.setText(app.obtenerFraseCargando(false));
        tvAnadirPack = (TextView) fragmentLayout.findViewById(R.id.tv_anadir_pack);
        // For a pack named Rock priced 50 this yields the anadir string, " Rock ", the a_mi_lista
        // string, " 50 ", then the fandcoinzs string.
        tvAnadirPack.setText(getResources().getString(R.string.anadir) + " " + packSeleccionado.getNombre() + " " +
                             getResources().getString(R.string.a_mi_lista) + " " + packSeleccionado.getPrecio() + " " +
                                getResources().getString(R.string.fandcoinzs));

        // Only the two purchase buttons get the application's press feedback; the exit buttons do
        // not.
        app.inicializarImageButtonFeedback(btnObtenerPack, ibPagarConfirmado);
        return fragmentLayout;
    }

    /**
     * Platforms below API 23 deliver attachment only through this Activity overload, so the
     * listener is captured here as well as in onAttach(Context).
     */
    public void onAttach(Activity context) {
        super.onAttach(context);
        manejarOnAttach(context);
    }

    @Override
    @TargetApi(23)
    public void onAttach(Context context) {
        super.onAttach(context);
        manejarOnAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        obtenerPackFragmentListener = null;
    }


    private void manejarOnAttach(Context context){

        // A host that does not implement the listener makes attachment throw, so the back button
        // always has a receiver while attached.
        if (context instanceof ObtenerPackFragmentListener) {
            obtenerPackFragmentListener = (ObtenerPackFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() +
                    " must implement ObtenerPackFragmentListener");
        }

    }


    @Override
    public void onClick(View v) {
        // Every click first goes through the application's shared click handling, whatever button
        // was pressed.
        app.manejarClickBoton(v);

        switch (v.getId()){
            case R.id.ib_salir_obtener_pack:
                if (obtenerPackFragmentListener != null)
                    obtenerPackFragmentListener.onBotonAtrasPresionado();
                break;
            case R.id.ib_obtener_pack:
                // The check is inclusive: with 100 coins and a price of 100 the confirm notice
                // shows; with 80 coins a guest is sent to login and a signed-in user to the store.
                if(usuario.getMonedas() >= packSeleccionado.getPrecio()){
                    Aviso avisoPagar = new Aviso();
                    avisoPagar.setIdImagen(R.drawable.juan_bien_facutrado_avisos);
                    avisoPagar.setIdImageBoton(R.drawable.boton_general);
                    avisoPagar.setTituloAviso(getResources().getString(R.string.titulo_confirmar_compra));
                    avisoPagar.setTextoAviso(getResources().getString(R.string.confirmar_compra));
                    avisoPagar.setTextoBoton(getResources().getString(R.string.pagar));
                    // The confirm notice returns to the menu fragment carrying PAGO_CONFIRMADO as
                    // its action.
                    avisoPagar.setVentanaDestino(Constantes.VENTANA_AVISO_DESTINO.MENU_FRAGMENT);
                    avisoPagar.setAccionDestino(Constantes.ACCION_DESTINO.PAGO_CONFIRMADO);
                    menuFragmentActivity.mostrarAviso(avisoPagar, false);

                }else{
                    // A guest lacking coins is offered login rather than the store.
                    if (usuario.esInvitado()) {
                        Aviso avisoLogin = new Aviso();
                        avisoLogin.setIdImagen(R.drawable.juan_bien_facutrado_avisos);
                        avisoLogin.setIdImageBoton(R.drawable.boton_bloqueado);
                        avisoLogin.setTituloAviso(getResources().getString(R.string.titulo_tienda_no_disponible));
                        avisoLogin.setTextoAviso(getResources().getString(R.string.tienda_no_disponible));
                        avisoLogin.setTextoBoton(getResources().getString(R.string.ir_a_login));
                        avisoLogin.setVentanaDestino(Constantes.VENTANA_AVISO_DESTINO.LOGIN);
                        menuFragmentActivity.mostrarAviso(avisoLogin, false);
                    } else {
                        Aviso avisoNoMonedas = new Aviso();
                        avisoNoMonedas.setIdImagen(R.drawable.juan_bien_facutrado_avisos);
                        avisoNoMonedas.setIdImageBoton(R.drawable.boton_bloqueado);
                        avisoNoMonedas.setTituloAviso(getResources().getString(R.string.titulo_no_tienes_monedas));
                        avisoNoMonedas.setTextoAviso(getResources().getString(R.string.no_tienes_monedas));
                        avisoNoMonedas.setTextoBoton(getResources().getString(R.string.ir_a_tienda));
                        avisoNoMonedas.setVentanaDestino(Constantes.VENTANA_AVISO_DESTINO.TIENDA);
                        menuFragmentActivity.mostrarAviso(avisoNoMonedas, false);
                    }
                }
                break;
            case R.id.ib_salir_confirmar_compra:
                // The zoom-out starts before the layout is hidden, so the animation still plays
                // while the view goes.
                animarConfirmacionCompra(false);
                llConfirmarCompra.setVisibility(View.GONE);
                break;
        }
    }


    /**
     * Hides the progress layout that pagoConfirmado shows; nothing in this fragment calls it.
     */
    public void ocultarProgresoCompra(){
        progresCargandoTiendaServidor.setVisibility(View.GONE);
    }

    /**
     * Loads zoom-in when mostrar is true and zoom-out otherwise, and starts that animation
     * directly on the confirmation layout.
     */
    private void animarConfirmacionCompra(boolean mostrar){
        AnimationSet s = new AnimationSet(true);
        Animation animZoom;
        if(mostrar)
            animZoom = AnimationUtils.loadAnimation(activity, R.anim.zoom_in_2_0_menu);
        else
            animZoom = AnimationUtils.loadAnimation(activity, R.anim.zoom_out_2_0_menu);

        // Forces 500 ms, replacing any duration set in the animation resource.
        animZoom.setDuration(500);
        s.addAnimation(animZoom);
        llConfirmarCompra.startAnimation(animZoom);
    }



    /**
     * Coins are checked again here, so a balance that is below the price at confirmation time ends
     * in the store notice instead of a purchase.
     */
    public void pagoConfirmado(){

        if (usuario.getMonedas() >= packSeleccionado.getPrecio()) {
            BuyPackTask buyPackTask = new BuyPackTask(usuario,packSeleccionado,this);
            // The host's menu fragment receives the bought-pack callback from the task.
            buyPackTask.setOnPackCompradoListener(((MenuFragmentActivity) activity).getMenuFragment());
            buyPackTask.execute();
            // The progress layout is shown after the task starts and stays until
            // ocultarProgresoCompra runs.
            progresCargandoTiendaServidor.setVisibility(View.VISIBLE);
        } else {
            Aviso avisoNoMonedas = new Aviso();
            avisoNoMonedas.setIdImagen(R.drawable.juan_bien_facutrado_avisos);
            avisoNoMonedas.setIdImageBoton(R.drawable.boton_bloqueado);
            avisoNoMonedas.setTituloAviso(getResources().getString(R.string.titulo_no_tienes_monedas));
            avisoNoMonedas.setTextoAviso(getResources().getString(R.string.no_tienes_monedas));
            avisoNoMonedas.setTextoBoton(getResources().getString(R.string.ir_a_tienda));
            avisoNoMonedas.setVentanaDestino(Constantes.VENTANA_AVISO_DESTINO.TIENDA);
            menuFragmentActivity.mostrarAviso(avisoNoMonedas, false);
            // Besides the notice, the store window is opened straight away.
            menuFragmentActivity.mostrarVentanaTienda();
        }


    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface ObtenerPackFragmentListener {
        /**
         * Called when the exit button of the pack view is pressed.
         */
        public void onBotonAtrasPresionado();
    }

}
