/*
 * Shows the store product list in a RecyclerView behind a loading layout that stays visible until
 * setMostrarCargandoTienda(false) hides it. Products and user are read from the TiendaHelper and
 * SesionHelper singletons in onCreate, and logins that involve Google also start a Google
 * connection there. The application and the loading layout are kept in static fields so the static
 * setter can hide the layout without a fragment reference; a static flag covers the case where
 * loading ended before onStart. Attaching sets TiendaHelper.sePuedeMostrar to false and logs an
 * open event, onResume sets it false again, onStop sets it true, and onDetach logs a close event.
 */
package com.tormerix.fandanztap.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.tormerix.fandanztap.adapter.ListaTiendaAdapter;
import com.tormerix.fandanztap.helper.AnalyticsHelper;
import com.tormerix.fandanztap.helper.SesionHelper;
import com.tormerix.fandanztap.helper.TiendaHelper;
import com.tormerix.fandanztap.model.Productos;
import com.tormerix.fandanztap.model.Sesion;
import com.tormerix.fandanztap.model.Usuario;
import com.tormerix.fandanztap.model.analiticas.Analytics;

public class TiendaFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = TiendaFragment.class.getSimpleName();
    /**
     * Assigned in onCreate; static because setMostrarCargandoTienda uses it.
     */
    private static FandanzTapApplication app;

    private RecyclerView recyclerView;
    private ListaTiendaAdapter adaptadorTienda;
    /**
     * Static, so it always holds the layout of the most recently created store view.
     */
    private static LinearLayout progresTienda;
    private LinearLayoutManager layoutManager;
    private ImageButton ibCerrarTienda;
    private ImageView ivAnimacionLoading;
    private TextView tvAleatorioLoading;
    private Context contexto;

    /**
     * Static and starting true; once set false it stays false for later store fragments until set
     * true again.
     */
    private static boolean mostrarCargandoTienda = true;

    private Productos productos;
    private Usuario usuario;
    private TiendaHelper tiendaHelper;
    private SesionHelper sesionHelper;

    private TiendaFragmentListener tiendaFragmentListener;


    public TiendaFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
        app = FandanzTapApplication.getInstance();
        tiendaHelper = TiendaHelper.getInstance();
        sesionHelper = SesionHelper.getInstance();
        productos = tiendaHelper.getProductos();
        usuario = sesionHelper.getUsuario();
        // The three login types that include Google each trigger the connection.
        if (usuario.getSesion().getTipoLogin() == Sesion.TIPO.GOOGLE
                || usuario.getSesion().getTipoLogin() == Sesion.TIPO.FACEBOOK_GOOGLE
                || usuario.getSesion().getTipoLogin() == Sesion.TIPO.GOOGLE_FACEBOOK) {
            sesionHelper.conectarGoogle();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragmentLayout = inflater.inflate(R.layout.fragment_tienda, container, false);

        ibCerrarTienda = (ImageButton) fragmentLayout.findViewById(R.id.ib_cerrar_tienda);
        ibCerrarTienda.setOnClickListener(this);
        recyclerView = (RecyclerView) fragmentLayout.findViewById(R.id.rv_tienda);
        progresTienda= (LinearLayout) fragmentLayout.findViewById(R.id.progres_cargando_tienda);
        // Every new view starts with the loading layout visible, whatever the static flag says;
        // onStart applies the flag afterwards.
        progresTienda.setVisibility(View.VISIBLE);

        ivAnimacionLoading = (ImageView)fragmentLayout.findViewById(R.id.iv_animacion_loading);
        app.setLoadingVisible(true);
        app.mostrarAnimacionLoading(ivAnimacionLoading);
        tvAleatorioLoading = (TextView) fragmentLayout.findViewById(R.id.tv_aleatorio_loading);
        tvAleatorioLoading.setText(app.obtenerFraseCargando(false));

        // When the helper has no products the adapter is not built and the list is given a null
        // adapter.
        if(productos!=null)
            adaptadorTienda = new ListaTiendaAdapter(productos.getListaProductos(),app.getActivityActual());

        recyclerView.setAdapter(adaptadorTienda);
        // contexto is set in manejarOnAttach, which runs before the view is created.
        layoutManager = new LinearLayoutManager(contexto);
        recyclerView.setLayoutManager(layoutManager);

        return fragmentLayout;
    }

    @Override
    public void onClick(View v) {
        app.manejarClickBoton(v);

        switch (v.getId()){
            case R.id.ib_cerrar_tienda:
                if (tiendaFragmentListener != null)
                    tiendaFragmentListener.onBotonAtrasPresionadoTienda();
                if(app.getActivityActual()!=null && app.getActivityActual() instanceof MenuFragmentActivity)((MenuFragmentActivity)app.getActivityActual()).deshabilitarMoneda(700);
                break;
        }
    }




    public void onAttach(Activity context) {
        super.onAttach(context);
        // From API 23 onAttach(Context) calls this overload and runs manejarOnAttach itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            manejarOnAttach(context);
        }
    }

    @Override
    @TargetApi(23)
    public void onAttach(Context context) {
        super.onAttach(context);
        manejarOnAttach(context);
    }


    private void manejarOnAttach(Context context){

        if (context instanceof TiendaFragmentListener) {
            tiendaFragmentListener = (TiendaFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() +
                    " must implement TiendaFragmentListener");
        }
        // Stays false while the store is attached; onStop sets it back to true.
        TiendaHelper.getInstance().sePuedeMostrar = false;
        contexto = context;
        // One open event per attach, matched by the close event logged in onDetach.
        AnalyticsHelper.getInstance().nuevoEvento(Analytics.EVENTO.ABRE_TIENDA);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        tiendaFragmentListener = null;
        AnalyticsHelper.getInstance().nuevoEvento(Analytics.EVENTO.CIERRA_TIENDA);

    }

    public interface TiendaFragmentListener {
        public void onBotonAtrasPresionadoTienda();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onStop(){
        super.onStop();
        TiendaHelper.getInstance().sePuedeMostrar = true;

    }

    /**
     * Called with false while a store view exists, it hides the layout now and clears the
     * application loading state; called with false before any view exists, only the flag is stored
     * and onStart applies it. Passing true hides nothing.
     */
    public static void setMostrarCargandoTienda(boolean mostrarCargandoActual) {
        if(!mostrarCargandoActual){
            if(progresTienda!=null){progresTienda.setVisibility(View.GONE);app.setLoadingVisible(false);}
        }
        mostrarCargandoTienda = mostrarCargandoActual;
    }

    public void onStart(){
        super.onStart();
        // progresTienda is already set here because onCreateView runs before onStart.
        if (!mostrarCargandoTienda){progresTienda.setVisibility(View.GONE);app.setLoadingVisible(false);}
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the flag false again after resuming, since onStop set it true.
        TiendaHelper.getInstance().sePuedeMostrar = false;
    }
}
