/*
 * Fills the fixed song slots of a pack's list and starts a game for the slot that is tapped.
 * onCreate reads the origin window and the pack from the arguments. onCreateView shows the pack
 * name and creates a Juego bound to the pack. Each onResume fills the child slots of
 * llListaCanciones from the pack's song list and removes any slots beyond it. A tap sets the
 * current and next song on juego, and abrirJuego then opens either the ranking screen or the
 * store, depending on the origin. The host must implement OnListaCancionesFragmentListener, which
 * the close button calls.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tormerix.fandanztap.FandanzTapApplication;
import com.tormerix.fandanztap.R;
import com.tormerix.fandanztap.activities.MenuFragmentActivity;
import com.tormerix.fandanztap.config.Constantes;
import com.tormerix.fandanztap.helper.MedallasHelper;
import com.tormerix.fandanztap.model.Cancion;
import com.tormerix.fandanztap.model.Medalla;
import com.tormerix.fandanztap.model.Pack;
import com.tormerix.fandanztap.model.juego.Juego;
import com.tormerix.fandanztap.tasks.GetRankingCancionTask;

import java.util.ArrayList;

public class ListaCancionesFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = ListaCancionesFragment.class.getSimpleName();

    private Activity activity;
    private FandanzTapApplication app;
    private Context contexto;

    /**
     * Null when no "clave_ventana" was passed; abrirJuego then opens nothing.
     */
    private Constantes.VENTANA ventanaOrigen;

    private TextView tvNombrePack;

    private ImageButton btnCerrar;

    //Referencia al listener
    private OnListaCancionesFragmentListener onListaCancionesFragmentListener;

    //Lista de canciones
    private ArrayList<Cancion> listaCanciones;

    private LinearLayout llListaCanciones;

    /**
     * pack must not be null: onCreateView and onResume use it without a check.
     */
    private Pack pack;
    private Juego juego;

    private GetRankingCancionTask getRankingCancionTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            ventanaOrigen = (Constantes.VENTANA) getArguments().getSerializable("clave_ventana");
            pack = (Pack) getArguments().getSerializable("pack");
        }

        activity = getActivity();
        contexto = activity.getApplicationContext();

        app = (FandanzTapApplication)activity.getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentLayout = inflater.inflate(R.layout.fragment_lista_canciones, container, false);

        btnCerrar = (ImageButton)fragmentLayout.findViewById(R.id.imbtnCerrarListadoCanciones);
        btnCerrar.setOnClickListener(this);

        tvNombrePack = (TextView)fragmentLayout.findViewById(R.id.tvNombre_pack_listado);
        tvNombrePack.setText(pack.getNombre());

        //Recuperamos el linearlayout anadido a la vista
        llListaCanciones = (LinearLayout)fragmentLayout.findViewById(R.id.llListaCanciones);

        // One Juego is created per view, and each slot tap overwrites its songs.
        juego = new Juego();
        juego.setPack(pack);

        return fragmentLayout;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the first song that is neither passed nor available is marked as purchasable. For
        // example, with songs passed, passed, locked, locked, only the third is marked.
        boolean cancionComprableEncontrada = false;

        // The list is read again on every resume, so changes to the pack's songs show up when
        // returning to this screen.
        listaCanciones = pack.getCanciones().getListaCanciones();

        // getChildCount is read on every pass because removals shrink it. With 5 slots and 3
        // songs, i=3 throws and that slot is removed, then i goes back to 3 and the old fifth slot
        // is removed the same way, leaving 3 slots.
        for (int i = 0; i < llListaCanciones.getChildCount(); i ++) {

            //Si hay mas huecos que canciones, se elimina el hueco sobrante
            try {

                View v = llListaCanciones.getChildAt(i);

                Cancion cancion = listaCanciones.get(i);

                TextView tvNombreCancion = (TextView)v.findViewById(R.id.lista_cancion_nombre);
                tvNombreCancion.setText(cancion.getTitulo());

                TextView tvPuntosDesbloqueo = (TextView)v.findViewById(R.id.lista_cancion_puntos_desbloque);
                tvPuntosDesbloqueo.setText(cancion.getPuntuacionMinima()+ "");

                TextView tvNombreArtista = (TextView)v.findViewById(R.id.lista_cancion_artista);
                TextView tvNivel = (TextView)v.findViewById(R.id.lista_cancion_nivel);

                tvNombreArtista.setText(cancion.getAlbum().getArtista().getNombre());

                RelativeLayout rlDeshabilitado = (RelativeLayout)v.findViewById(R.id.rlDeshabilitado);

                ImageView ivNivel = (ImageView)v.findViewById(R.id.ivCancionNivel);

                dibujarMedalla(cancion, ivNivel);

                dibujarNivel(cancion, tvNivel);

                // setComprable changes the shared Cancion object, and nothing here ever sets it
                // back to false.
                if (!cancion.isSuperada() && !cancion.isDisponible() && !cancionComprableEncontrada) {
                    cancion.setComprable(true);
                    cancionComprableEncontrada = true;
                }

                // Unavailable songs get an overlay, but the click listener below is still set on
                // every slot.
                if (cancion.isDisponible()) {
                    rlDeshabilitado.setVisibility(View.GONE);
                } else {
                    rlDeshabilitado.setVisibility(View.VISIBLE);
                }

                v.setOnClickListener(this);

            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                // The following slot moves into index i, so i is stepped back to check it next.
                llListaCanciones.removeViewAt(i);
                i--;
            }

        }
    }

    /**
     * Maps difficulty 1, 2 and 3 to their labels. Any other value leaves the text as it was.
     */
    public void dibujarNivel(Cancion cancion, TextView tv) {

        switch (cancion.getDificultad()) {
            case 1: //Fácil
                tv.setText(R.string.dificultad_facil);

                break;
            case 2: // Medio
                tv.setText(R.string.dificultad_media);
                break;
            case 3: //Difícil
                tv.setText(R.string.dificultad_dificil);
                break;
        }
    }

    /**
     * Available songs are enlarged by 1.2. The icon follows the user's medal type, with the _c
     * image when the song is passed and the _g image otherwise. With no medal, a passed song gets
     * the passed icon, an available one gets the action icon, and any other song keeps its image.
     */
    public void dibujarMedalla(Cancion cancion, ImageView iv) {

        if (cancion.isDisponible()) {
            iv.setScaleX((float)1.2);
            iv.setScaleY((float)1.2);
        }

        Medalla.TIPO medallaUsuario = MedallasHelper.getInstance().getTipoMedalla(pack.getId(), cancion.getId());

        MedallasHelper.getInstance().getPosicionUsuario(pack.getId(), cancion.getId());

        if (medallaUsuario == Medalla.TIPO.ORO)
        {
            if (cancion.isSuperada()) {
                iv.setImageResource(R.drawable.medal_gold_c);
            }
            else
            {
                iv.setImageResource(R.drawable.medal_gold_g);
            }
        } else if (medallaUsuario == Medalla.TIPO.PLATA)
        {
            if(cancion.isSuperada()) {
                iv.setImageResource(R.drawable.medal_silver_c);
            }
            else
            {
                iv.setImageResource(R.drawable.medal_silver_g);
            }
        } else if (medallaUsuario == Medalla.TIPO.BRONCE)
        {
            if(cancion.isSuperada()) {
                iv.setImageResource(R.drawable.medal_bronze_c);
            }
            else
            {
                iv.setImageResource(R.drawable.medal_bronze_g);
            }
        } else if (medallaUsuario == Medalla.TIPO.SIN_MEDALLA)
        {
            if(cancion.isSuperada()) {
                iv.setImageResource(R.drawable.icon_superada_c);
            } else if (cancion.isDisponible()) {
                iv.setImageResource(R.drawable.medal_action_c);
            }
        }
    }

    @Override
    public void onClick(View v) {

        app.manejarClickBoton(v);

        switch (v.getId()){
            // Close only notifies the listener; the host decides how to go back.
            case R.id.imbtnCerrarListadoCanciones:
                if (onListaCancionesFragmentListener != null) {
                    onListaCancionesFragmentListener.onBotonAtrasPresionado();
                }
                break;
            // Each slot also sets the following song as the next one, or none when its song is
            // the last of the list.
            case R.id.rlCancionSlot1:
                juego.setCancion(listaCanciones.get(0));
                juego.setCancionSiguiente(listaCanciones.size() > 1 ? listaCanciones.get(1) : null);
                abrirJuego();
                break;
            case R.id.rlCancionSlot2:
                juego.setCancion(listaCanciones.get(1));
                juego.setCancionSiguiente(listaCanciones.size() > 2 ? listaCanciones.get(2) : null);
                abrirJuego();
                break;
            case R.id.rlCancionSlot3:
                juego.setCancion(listaCanciones.get(2));
                juego.setCancionSiguiente(listaCanciones.size() > 3 ? listaCanciones.get(3) : null);
                abrirJuego();
                break;
            case R.id.rlCancionSlot4:
                juego.setCancion(listaCanciones.get(3));
                juego.setCancionSiguiente(listaCanciones.size() > 4 ? listaCanciones.get(4) : null);
                abrirJuego();
                break;
            case R.id.rlCancionSlot5:
                juego.setCancion(listaCanciones.get(4));
                abrirJuego();
                break;
            default:
                break;
        }
    }

    /**
     * Both screens receive the pack and the current juego in the bundle.
     */
    private void abrirJuego() {

        Bundle bundle = new Bundle();
        bundle.putSerializable("pack", pack);
        bundle.putSerializable("juego_actual", juego);

        // From INFO_PACK, the ranking task is handed to the ranking fragment, which replaces this
        // one, and then started. Any other origin value besides the two handled here does nothing.
        if (ventanaOrigen == Constantes.VENTANA.INFO_PACK) {

            //Mostramos la ventana de ranking flotante de la cancion elegida

            RankingCancionesJugarFragment rankingCancionesJugarFragment = new RankingCancionesJugarFragment();

            getRankingCancionTask = new GetRankingCancionTask(0, juego.getCancion().getId(), juego.getPack().getId(), activity);
            getRankingCancionTask.setClasificacionListener(rankingCancionesJugarFragment);

            rankingCancionesJugarFragment.setGetRankingCancionTask(getRankingCancionTask);

            MenuFragmentActivity.reemplazarFragmentCentralAnimadoLateral(rankingCancionesJugarFragment, bundle, R.id.container_body);
            getRankingCancionTask.execute();
        } else if (ventanaOrigen == Constantes.VENTANA.OBTENER_PACK) {

            //Volvemos a la tienda
            MenuFragmentActivity.reemplazarFragmentCentralAnimadoLateral(new ObtenerPackFragment(), bundle, R.id.container_body);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        onListaCancionesFragmentListener = null;
    }

    @TargetApi(23)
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
     * Attaching to a host that lacks OnListaCancionesFragmentListener throws, and both onAttach
     * overloads run this same check.
     */
    private void manejarOnAttach(Context context) {

        // Seguridad - Confirmamos que la actividad padre implementa el interface de eventos, si no es así lanzamos una excepción
        if (!(context instanceof OnListaCancionesFragmentListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnListaCancionesFragmentListener");
        }

        onListaCancionesFragmentListener = (OnListaCancionesFragmentListener) context;
    }

    public interface OnListaCancionesFragmentListener {
        void onBotonAtrasPresionado();
    }
}
