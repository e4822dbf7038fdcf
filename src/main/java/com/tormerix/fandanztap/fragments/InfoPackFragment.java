/*
 * Shows one pack's cover and name, and sends taps on to the song list, the purchase screen or
 * back. onCreate reads the "pack" argument and the application object. onCreateView binds the
 * views, and onStart then picks which button row to show from whether the pack is bought. onClick
 * hands every tap to the application first, then puts the pack in a bundle and replaces the
 * central fragment through MenuFragmentActivity. The host must implement InfoPackFragmentListener,
 * which is checked on attach and cleared on detach, and enter and exit animations raise a shared
 * flag on the application while they run.
 */
package com.tormerix.fandanztap.fragments;

import android.animation.Animator;
import android.animation.AnimatorInflater;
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
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tormerix.fandanztap.FandanzTapApplication;
import com.tormerix.fandanztap.R;
import com.tormerix.fandanztap.activities.MenuFragmentActivity;
import com.tormerix.fandanztap.config.Constantes;
import com.tormerix.fandanztap.model.Pack;

public class InfoPackFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = InfoPackFragment.class.getSimpleName();

    private Activity activity;
    private FandanzTapApplication app;

    private InfoPackFragmentListener infoPackFragmentListener;
    private Pack pack;

    //Elementos GUI
    private ImageButton btnAtrasElegirCancion;
    private ImageButton btnElegirCancion;
    private ImageButton imbtnVerPack;
    private ImageButton imbtnObtenerPack;
    private LinearLayout llCargandoDatos;

    private TextView tvNombrePack;
    private TextView tvAleatorioLoading;

    private ImageView ivImgPack;

    private LinearLayout llBotonesElegirCancion, llBotonesObtenerPack;


    /**
     * Loads the animator resource given as nextAnim and keeps app.animacionEnCurso true while it
     * runs. A cancelled Animator still reaches onAnimationEnd, so the flag is cleared there as
     * well, and the cancel callback can stay empty.
     */
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        Animator anim = AnimatorInflater.loadAnimator(getActivity(), nextAnim);
        anim.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                app.animacionEnCurso = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                app.animacionEnCurso = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

        });
        return anim;
    }

    /**
     * pack stays null when no arguments were given, and later steps check for that. activity and
     * app are captured here because onCreateView and onClick use app.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            pack = (Pack) getArguments().getSerializable("pack");
        }
        activity = getActivity();
        app = (FandanzTapApplication)activity.getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentLayout = inflater.inflate(R.layout.fragment_info_pack, container, false);

        btnElegirCancion = (ImageButton)fragmentLayout.findViewById(R.id.imbtnElegirCancion);
        btnElegirCancion.setOnClickListener(this);

        btnAtrasElegirCancion = (ImageButton)fragmentLayout.findViewById(R.id.imbtnAtras);
        btnAtrasElegirCancion.setOnClickListener(this);

        imbtnObtenerPack =  (ImageButton)fragmentLayout.findViewById(R.id.imbtnObtenerPack);
        imbtnObtenerPack.setOnClickListener(this);
        imbtnVerPack =  (ImageButton)fragmentLayout.findViewById(R.id.imbtnVerPack);
        imbtnVerPack.setOnClickListener(this);
        ivImgPack = (ImageView)fragmentLayout.findViewById(R.id.ivImgInfoPack);
        ivImgPack.setOnClickListener(this);

        tvNombrePack = (TextView)fragmentLayout.findViewById(R.id.tvInfo_nombre_pack);

        tvAleatorioLoading = (TextView)fragmentLayout.findViewById(R.id.tvAleatorioLoading);

        tvAleatorioLoading.setText(app.obtenerFraseCargando(false));

        llCargandoDatos = (LinearLayout)fragmentLayout.findViewById(R.id.llCargandoInfoPack);

        // With no pack, the loading panel is shown and the cover and name keep their layout
        // defaults.
        if (pack == null) {
            llCargandoDatos.setVisibility(View.VISIBLE);
        } else {

            // getCaratula is either a URL, which Glide loads scaled with fitCenter, or the name of
            // a drawable looked up in the app's own package; getIdentifier returns 0 when no
            // drawable has that name.
            if (pack.isCaratulaDeInternet()) {
                Glide.with(this).load(pack.getCaratula()).fitCenter().into(ivImgPack);
            } else {
                ivImgPack.setImageResource(getResources().getIdentifier(pack.getCaratula(), "drawable", activity.getPackageName()));
            }

            tvNombrePack.setText(pack.getNombre());
        }

        // These two rows are toggled by mostrarBotonesPack, which runs from onStart, after
        // onCreateView has found them here.
        llBotonesElegirCancion = (LinearLayout)fragmentLayout.findViewById(R.id.llBotonesElegirCancion);
        llBotonesObtenerPack = (LinearLayout)fragmentLayout.findViewById(R.id.llBotonesObtenerPack);

        // Press feedback is set up for three buttons only; the back button and the cover are left
        // out.
        app.inicializarImageButtonFeedback(btnElegirCancion, imbtnVerPack, imbtnObtenerPack);

        return fragmentLayout;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        manejarOnAttach(activity);
    }

    /**
     * Both onAttach overloads run the same check. On newer platforms both can be called for one
     * attach, and running the check twice does no harm.
     */
    @TargetApi(23)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        manejarOnAttach(context);
    }

    /**
     * Attaching to a host that lacks InfoPackFragmentListener throws, so only such hosts can show
     * this fragment.
     */
    private void manejarOnAttach(Context context) {

        // Seguridad - Confirmamos que la actividad padre implementa el interface de eventos, si no es así lanzamos una excepción
        if (!(context instanceof InfoPackFragment.InfoPackFragmentListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement InfoPackFragmentListener");
        }

        infoPackFragmentListener = (InfoPackFragment.InfoPackFragmentListener) context;
    }

    @Override
    public void onStart() {
        super.onStart();

        // A bought pack shows the play row and an unbought one shows the obtain row; with no pack
        // the layout defaults stay.
        if (pack != null) {
            mostrarBotonesPack(pack.isComprado());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once detached, the listener is null, so cerrar does nothing.
        infoPackFragmentListener = null;
    }

    @Override
    public void onClick(View v) {

        // Every click, whatever its id, goes to the application first.
        app.manejarClickBoton(v);

        // The bundle is built for every click, the back button included, and holds the pack under
        // "pack" even when it is null.
        Bundle bundle = new Bundle();
        bundle.putSerializable("pack", pack);

        switch (v.getId()) {
            case R.id.imbtnAtras:
                cerrar();
                break;
            // A purchased pack opens the song list in play mode, tagged INFO_PACK as its origin.
            // Without a pack there is no song list to open.
            case R.id.imbtnElegirCancion:
                if (pack == null) {
                    break;
                }

                bundle.putSerializable("clave_ventana", Constantes.VENTANA.INFO_PACK);

                MenuFragmentActivity.reemplazarFragmentCentralAnimadoLateral(new ListaCancionesFragment(), bundle, R.id.container_body);

                break;
            // Opens the purchase screen with the pack. This branch has no null check, so a missing
            // pack is passed on as null.
            case R.id.imbtnObtenerPack:

                bundle.putSerializable("pack", pack);

                MenuFragmentActivity.reemplazarFragmentCentralAnimadoLateral(new ObtenerPackFragment(), bundle, R.id.container_body);
                break;
            // Opens the song list in store mode, so picking a song there leads back to
            // ObtenerPackFragment rather than to the game.
            case R.id.imbtnVerPack:

                bundle.putSerializable("clave_ventana", Constantes.VENTANA.OBTENER_PACK);
                bundle.putSerializable("pack", pack);

                MenuFragmentActivity.reemplazarFragmentCentralAnimadoLateral(new ListaCancionesFragment(), bundle, R.id.container_body);
                break;
            // Tapping the cover opens the song list in play mode when the pack is bought, and in
            // store mode otherwise. Without a pack it does nothing.
            case R.id.ivImgInfoPack:
                if (pack == null) {
                    break;
                }

                if (pack.isComprado()) {
                    bundle.putSerializable("clave_ventana", Constantes.VENTANA.INFO_PACK);
                } else {
                    bundle.putSerializable("clave_ventana", Constantes.VENTANA.OBTENER_PACK);
                }

                MenuFragmentActivity.reemplazarFragmentCentralAnimadoLateral(new ListaCancionesFragment(), bundle, R.id.container_body);
                break;
            default:
                break;
        }
    }

    /**
     * Tells the listener that back was pressed, then empties the host's back stack. This casts the
     * host to MenuFragmentActivity and is skipped once detached.
     */
    private void cerrar() {

        if (infoPackFragmentListener != null) {
            infoPackFragmentListener.onBotonAtrasPresionado();
            ((MenuFragmentActivity)activity).vaciarBackStack();
        }
    }

    /**
     * A missing pack counts as locked, so the obtain row is shown for it.
     */
    private void mostrarBotonesPack(boolean desbloqueado) {

        boolean desbloqueadoConfirmado = pack == null ? false : desbloqueado;

         if (desbloqueadoConfirmado) {
            llBotonesElegirCancion.setVisibility(View.VISIBLE);
            llBotonesObtenerPack.setVisibility(View.GONE);
        } else {
             llBotonesElegirCancion.setVisibility(View.GONE);
             llBotonesObtenerPack.setVisibility(View.VISIBLE);
        }
    }

    public interface InfoPackFragmentListener {
        void onBotonAtrasPresionado();
    }

}
