/*
 * Shows the legal terms in one of two modes. By default it is read-only with a close button; when
 * the "mostrar_aceptar_legales" argument is true it shows a checkbox and an accept button instead.
 * While attached it sets the static mostrado flag and turns off the side menu, the store popup and
 * the coin, and onDetach turns them back on and may prompt the tutorial. Accepting with the box
 * ticked starts a server sync, marks the session user as accepted, resumes the host's loading and
 * empties the back stack. Accepting without the tick shows a notice instead.
 */
package com.tormerix.fandanztap.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.tormerix.fandanztap.FandanzTapApplication;
import com.tormerix.fandanztap.R;
import com.tormerix.fandanztap.activities.MenuFragmentActivity;
import com.tormerix.fandanztap.helper.SesionHelper;
import com.tormerix.fandanztap.helper.TiendaHelper;
import com.tormerix.fandanztap.model.Aviso;
import com.tormerix.fandanztap.tasks.SyncLegalesAceptadosTask;

public class LegalesFragment extends Fragment implements View.OnClickListener {

    /**
     * Static and public, so other classes can tell whether the terms screen is currently attached;
     * it is true from attach to detach.
     */
    public static boolean mostrado = false;

    private boolean mostrarAceptarLegales = false;

    private Activity activity;
    private FandanzTapApplication app;

    private LinearLayout llBotonesLegales;
    private ImageButton imbtnCerrarLegales, imbtnAceptarLegales;

    private CheckBox cbAceptarLegales;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // getBoolean returns false when the key is missing, so the read-only mode is the
            // default.
            mostrarAceptarLegales = getArguments().getBoolean("mostrar_aceptar_legales");
        }

        app = FandanzTapApplication.getInstance();
        activity = getActivity();

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_legales, container, false);

        llBotonesLegales = (LinearLayout)rootView.findViewById(R.id.llBotonesLegales);

        imbtnCerrarLegales = (ImageButton)rootView.findViewById(R.id.imbtnCerrarLegales);
        imbtnCerrarLegales.setOnClickListener(this);

        imbtnAceptarLegales = (ImageButton)rootView.findViewById(R.id.imbtnAceptarLegales);
        imbtnAceptarLegales.setOnClickListener(this);

        cbAceptarLegales = (CheckBox)rootView.findViewById(R.id.cbAceptarLegales);

        // This must run after the button row and close button have been found.
        mostrarOcultarBotones();

        app.inicializarImageButtonFeedback(imbtnAceptarLegales, imbtnCerrarLegales);

        return rootView;
    }

    @Override
    public void onClick(View v) {

        app.manejarClickBoton(v);

        switch (v.getId()) {
            case R.id.imbtnCerrarLegales:

               app.reproducirEfecto(R.raw.efecto_cerrar_ventana);

                // Close uses the application's current activity, not this fragment's own activity
                // reference, to empty the back stack.
                if (app.getActivityActual() != null && app.getActivityActual() instanceof MenuFragmentActivity) {
                    ((MenuFragmentActivity)app.getActivityActual()).vaciarBackStack();
                }
                break;

            case R.id.imbtnAceptarLegales:

                // The server sync starts asynchronously before the local flag is set. The host
                // then resumes its loading and clears the back stack, which removes this screen
                // and triggers onDetach.
                if (cbAceptarLegales.isChecked()) {

                    if (activity != null && activity instanceof MenuFragmentActivity) {

                        //Syncronizamos en servidor
                        new SyncLegalesAceptadosTask().execute();

                        //Guardamos
                        SesionHelper.getInstance().getUsuario().setLegalesAceptado(true);
                        ((MenuFragmentActivity)activity).resumirProcesoCarga();
                        ((MenuFragmentActivity)activity).vaciarBackStack();
                    }
                } else {

                    // The notice has no button and does not clear the back stack, so the terms
                    // stay underneath it and the side menu stays off.
                    Aviso aviso = new Aviso();
                    aviso.setConBoton(false);
                    aviso.setTituloAviso(getResources().getString(R.string.aviso_obligatorio_aceptar_bases_titulo));
                    aviso.setTextoAviso(getResources().getString(R.string.aviso_obligatorio_aceptar_bases_texto));
                    aviso.setIdImagen(R.drawable.img_icono_huella);
                    aviso.setHabilitarMenuLateral(false);
                    aviso.setVaciarBackStack(false);

                    if (activity != null && activity instanceof MenuFragmentActivity) {
                        ((MenuFragmentActivity)activity).mostrarAviso(aviso, false);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Exactly one of the accept row and the close button is visible.
     */
    private void mostrarOcultarBotones() {

        if (mostrarAceptarLegales) {
            llBotonesLegales.setVisibility(View.VISIBLE);
            imbtnCerrarLegales.setVisibility(View.GONE);
        } else {
            llBotonesLegales.setVisibility(View.GONE);
            imbtnCerrarLegales.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        manejarOnAttach(activity);
    }

    @TargetApi(23)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        manejarOnAttach(context);
    }

    /**
     * Side menu, store and coin are disabled while the terms are shown, and onDetach turns them
     * back on.
     */
    private void manejarOnAttach(Context context) {

        // mostrado is raised before anything else, so it is already true while the side menu,
        // store and coin are turned off.
        mostrado = true;
        MenuFragmentActivity.deshabilitarMenuLateral();

        TiendaHelper.getInstance().sePuedeMostrar = false;

        if (context instanceof MenuFragmentActivity) {
            ((MenuFragmentActivity)context).deshabilitarMoneda();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        MenuFragmentActivity.habilitarMenuLateral();

        TiendaHelper.getInstance().sePuedeMostrar = true;

        if (activity != null && activity instanceof MenuFragmentActivity) {
            ((MenuFragmentActivity)activity).habilitarMoneda();
        }

        mostrado = false;

        // After the terms leave, the host is asked to show the tutorial prompt unless a tutorial
        // is already running. This casts activity to MenuFragmentActivity without checking the
        // type.
        if (!MenuFragmentActivity.tutorialEnCurso) {
            ((MenuFragmentActivity)activity).mostrarAvisoHacerTutorial(false);
        }
    }
}
