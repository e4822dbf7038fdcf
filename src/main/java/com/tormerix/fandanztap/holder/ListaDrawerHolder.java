package com.tormerix.fandanztap.holder;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormerix.fandanztap.FandanzTapApplication;
import com.tormerix.fandanztap.R;
import com.tormerix.fandanztap.activities.InstruccionesActivity;
import com.tormerix.fandanztap.activities.LoginActivity;
import com.tormerix.fandanztap.activities.MenuFragmentActivity;
import com.tormerix.fandanztap.config.Constantes;
import com.tormerix.fandanztap.fragments.AcercaDeFragment;
import com.tormerix.fandanztap.fragments.LegalesFragment;
import com.tormerix.fandanztap.helper.LogrosHelper;
import com.tormerix.fandanztap.helper.SesionHelper;
import com.tormerix.fandanztap.helper.TiendaHelper;
import com.tormerix.fandanztap.model.Aviso;
import com.tormerix.fandanztap.model.ElementoDrawer;
import com.tormerix.fandanztap.model.Usuario;

/**
 * Drawer row holder whose fields depend on the view type: type 0 fills only the user header views,
 * type 1 fills only the menu item views and listens for clicks. Fields of the other type stay
 * null.
 */
public class ListaDrawerHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


    /**
     * Mirrors the view type given to the constructor. Any other type leaves it at 0 with no views
     * bound.
     */
    public int holderId = 0;

    private Activity activity;
    private Context contexto;
    private FandanzTapApplication app;
    private SesionHelper sesionHelper;
    private Usuario usuario;

    public TextView tvNombre;
    public ImageView ivFotoUsuario;
    public TextView tvMedallasOro;
    public TextView tvMedallasPlata;
    public TextView tvMedallasBronce;

    public TextView tvElementoTexto;
    public ImageView ivItemMenu;

    /**
     * Set by establecerOpcionSeleccionada on each bind. onClick reads it without a null check, so
     * it must be set before a menu row can be clicked.
     */
    private ElementoDrawer elementoDrawerSeleccionado;


    /**
     * Constructor del holder para realizar los respectivos findViewById que
     * dependen de lo que se trata de mostrar (información de usuario o información de menú)
     *
     * @param itemView vista del elemento
     * @param tipoView 0 para la información de usuario, 1 para un elemento del menú
     * @param activity actividad que contiene el drawer
     */
    public ListaDrawerHolder(View itemView, int tipoView, Activity activity) {
        super(itemView);
        this.activity = activity;

        // The activity must be non-null here, so the later null check on activity in the Login
        // branch can never fail.
        contexto = this.activity.getApplicationContext();
        app = (FandanzTapApplication) this.activity.getApplication();
        sesionHelper = SesionHelper.getInstance();
        // The user is read again on each click, so a login or logout after construction is seen
        // when checking esInvitado.
        usuario = sesionHelper.getUsuario();

        if (tipoView == 0) { //Para la parte del drawer de información de usuario
            tvNombre = (TextView) itemView.findViewById(R.id.tv_nombre_usuario);
            ivFotoUsuario = (ImageView) itemView.findViewById(R.id.iv_foto_usuario);
            tvMedallasOro = (TextView) itemView.findViewById(R.id.tv_medallas_oro);
            tvMedallasPlata = (TextView) itemView.findViewById(R.id.tv_medallas_plata);
            tvMedallasBronce = (TextView) itemView.findViewById(R.id.tv_medallas_bronce);

            holderId = 0;
        } else if (tipoView == 1) { //Para la parte del drawer de opciones de usuario
            tvElementoTexto = (TextView) itemView.findViewById(R.id.tv_elemento_texto);
            ivItemMenu = (ImageView) itemView.findViewById(R.id.iv_elemento_imagen);

            holderId = 1;

            // Only menu rows are clickable; the user header row has no listener.
            itemView.setOnClickListener(this);
        }


    }

    /**
     * Dispatches on the selected element's id, from 1 to 10. Any other id only plays the click
     * handling and closes the drawer. Most branches cast the activity to MenuFragmentActivity, so
     * the holder must be hosted there.
     */
    @Override
    public void onClick(View v) {
        app.manejarClickBoton(v);
        MenuFragmentActivity.cerrarDrawer();
        usuario = sesionHelper.getUsuario();

        // Closing the session does not change the usuario field.
        if (elementoDrawerSeleccionado.getId() == ElementoDrawer.ID_CERRAR_SESION) { //Cerrar sesión
            sesionHelper.cerrarSesion();
        } else if (elementoDrawerSeleccionado.getId() == ElementoDrawer.ID_TIENDA) { //Tienda
            if (usuario.esInvitado()) { //Checar si el usuario es invitado o si se encuentra logueado en una red social
                Aviso aviso = new Aviso();

                aviso.setIdImagen(R.drawable.juan_bien_facutrado_avisos);
                aviso.setIdImageBoton(R.drawable.aceptar);
                aviso.setTituloAviso(activity.getResources().getString(R.string.titulo_tienda_no_disponible));
                aviso.setTextoAviso(activity.getResources().getString(R.string.tienda_no_disponible));
                aviso.setTextoBoton(activity.getResources().getString(R.string.ir_a_login));
                aviso.setVentanaDestino(Constantes.VENTANA_AVISO_DESTINO.LOGIN);

                ((MenuFragmentActivity) activity).mostrarAviso(aviso, false);
            } else { //Si el usuario ya se encuentra logueado en una red social
                // The shop opens at most once per true value of this flag. Opening it clears the
                // flag. With the flag false, nothing is shown and no notice appears.
                if (TiendaHelper.getInstance().sePuedeMostrar) { //Checar si es posible mostrar la ventana de la tienda
                    if (app.isInternetConectado()) { //Checar si existe conexion a Internet
                        ((MenuFragmentActivity) activity).mostrarVentanaTienda();
                        TiendaHelper.getInstance().sePuedeMostrar = false; //Se deshabilita esa bandera para que no se pueda abrir la tienda nuevamente
                    } else { //No hay conexion a Internet
                        Aviso aviso = new Aviso();

                        aviso.setIdImagen(R.drawable.aviso_sin_conexion_copia);
                        aviso.setIdImageBoton(R.drawable.aceptar);
                        aviso.setTituloAviso(activity.getResources().getString(R.string.titulo_sin_conexion));
                        aviso.setTextoAviso(activity.getResources().getString(R.string.sin_conexion));
                        aviso.setTextoBoton(activity.getResources().getString(R.string.reintentar));
                        aviso.setVentanaDestino(Constantes.VENTANA_AVISO_DESTINO.SIN_INTERNET);

                        ((MenuFragmentActivity) activity).mostrarAviso(aviso, false);
                    }
                }
            }
        } else if (elementoDrawerSeleccionado.getId() == ElementoDrawer.ID_CONECTAR_FACEBOOK) { //Conexión con Facebook
            // Facebook connection clears the pending shop opening. The Google branch leaves it
            // unchanged.
            TiendaHelper.getInstance().setHayQueAbrir(false); //Se registra que no se eligió mostrar la tienda
            sesionHelper.setgApiResolvingError(false);
            sesionHelper.conectarFacebook();
        } else if (elementoDrawerSeleccionado.getId() == ElementoDrawer.ID_CONECTAR_GOOGLE) { //Conexión con Google
            sesionHelper.setgApiResolvingError(false);
            sesionHelper.conectarGoogle();
        } else if (elementoDrawerSeleccionado.getId() == ElementoDrawer.ID_LOGIN) { //Login
            app.iniciarActivity(LoginActivity.class, null, false);

            // The Login activity is started before the menu activity is finished, so there is
            // always a screen to move to.
            if (activity != null && activity instanceof MenuFragmentActivity) {
                app.finalizarActivity(activity);
            }
        } else if (elementoDrawerSeleccionado.getId() == ElementoDrawer.ID_AYUDA) { //Instrucciones
            TiendaHelper.getInstance().setHayQueAbrir(false); //Se declara que el usuario no eligio ver la tienda
            // Both flags are cleared so the shop cannot open on its own when returning from the
            // instructions.
            TiendaHelper.getInstance().sePuedeMostrar = false; //Se marca que de ninguna manera se debe de mostrar
            Bundle bundle = new Bundle();
            // Tells InstruccionesActivity to return to the menu rather than follow its normal
            // flow.
            bundle.putBoolean("volver_al_menu",true);

            app.iniciarActivity(InstruccionesActivity.class, bundle, false);
        } else if (elementoDrawerSeleccionado.getId() == ElementoDrawer.ID_LOGROS) { //Logros
            if (usuario.esInvitado()) { //Checar si el usuario es invitado o si se encuentra logueado en una red social
                Aviso aviso = new Aviso();

                aviso.setIdImagen(R.drawable.aviso_sin_conexion_copia);
                aviso.setIdImageBoton(R.drawable.aceptar);
                aviso.setTituloAviso(activity.getResources().getString(R.string.titulo_logros_no_disponible));
                aviso.setTextoAviso(activity.getResources().getString(R.string.logros_no_disponible));
                aviso.setTextoBoton(activity.getResources().getString(R.string.ir_a_login));
                aviso.setVentanaDestino(Constantes.VENTANA_AVISO_DESTINO.LOGIN);

                ((MenuFragmentActivity) activity).mostrarAviso(aviso, false);
            } else { //Si el usuario ya se encuentra logueado en una red social
                if (app.isInternetConectado()) { //Checar si existe conexion a Internet
                    if (sesionHelper.isGApiClientConnected()) { //Checar si se encuentra conectado a Google Play Services
                        LogrosHelper.getInstance().mostrarVentanaLogros();
                    } else { //Debe de volverse a loguear en Google Play Services
                        // When Google is not connected, the flag is set so the achievements window
                        // can open once the connection started here completes.
                        sesionHelper.conectarGoogle();
                        LogrosHelper.getInstance().setHayQueAbrir(true);
                    }
                } else { //No hay conexion a Internet
                    Aviso aviso = new Aviso();

                    aviso.setIdImagen(R.drawable.aviso_sin_conexion_copia);
                    aviso.setIdImageBoton(R.drawable.aceptar);
                    aviso.setTituloAviso(activity.getResources().getString(R.string.titulo_sin_conexion));
                    aviso.setTextoAviso(activity.getResources().getString(R.string.sin_conexion));
                    aviso.setTextoBoton(activity.getResources().getString(R.string.reintentar));
                    aviso.setVentanaDestino(Constantes.VENTANA_AVISO_DESTINO.SIN_INTERNET);

                    ((MenuFragmentActivity) activity).mostrarAviso(aviso, false);
                }
            }
        } else if (elementoDrawerSeleccionado.getId() == ElementoDrawer.ID_SOBRE_FANDANZTAP) { //Acerca de nosotros
            ((MenuFragmentActivity) activity).reemplazarFragmentPrincipalInvertido(new AcercaDeFragment(), null, true);
            // The flag is cleared after the fragment is swapped, so the shop also stays hidden
            // while the About screen is shown.
            TiendaHelper.getInstance().sePuedeMostrar = false; //Se declara que de ninguna manera se debe de mostrar la tienda
        } else if (elementoDrawerSeleccionado.getId() == ElementoDrawer.ID_CONDICIONES_LEGALES) { //Legales
            Bundle bundle = new Bundle();
            // The legal screen is opened for reading only, with no acceptance button.
            bundle.putBoolean("mostrar_aceptar_legales", false);

            ((MenuFragmentActivity) activity).reemplazarFragmentPrincipalInvertido(new LegalesFragment(), bundle, true);
        } else if (elementoDrawerSeleccionado.getId() == ElementoDrawer.ID_TUTORIAL) { //Tutorial
            ((MenuFragmentActivity) activity).iniciarTutorial();
        }

    }

    public void establecerOpcionSeleccionada(ElementoDrawer elementoDrawerSeleccionado) {
        this.elementoDrawerSeleccionado = elementoDrawerSeleccionado;
    }

}
