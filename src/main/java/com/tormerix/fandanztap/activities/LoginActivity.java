package com.tormerix.fandanztap.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tormerix.fandanztap.FandanzTapApplication;
import com.tormerix.fandanztap.R;
import com.tormerix.fandanztap.helper.SesionHelper;
import com.tormerix.fandanztap.model.Sesion;
import com.tormerix.fandanztap.tasks.GetPacksTask;

/**
 * Pantalla de inicio. Se entra como invitado, con Google o con Facebook; GetPacksTask abre el menú
 * y cierra esta pantalla cuando los packs han llegado.
 */
public class LoginActivity extends Activity implements View.OnClickListener {

    private FandanzTapApplication app;
    private SesionHelper sesionHelper;

    private View flCargandoLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        app = (FandanzTapApplication) getApplication();
        app.setActivityActual(this);
        // The session helper is a single shared instance, so login state outlives this screen.
        sesionHelper = SesionHelper.getInstance();

        // Los callbacks de Google, Facebook y SyncUsuario leen el usuario de sesión sin comprobarlo,
        // así que tiene que existir antes de cualquier login.
        if (sesionHelper.getUsuario() == null) {
            sesionHelper.setUsuario(null, Sesion.TIPO.INVITADO);
        }

        flCargandoLogin = findViewById(R.id.flCargandoLogin);
        findViewById(R.id.btnInvitado).setOnClickListener(this);
        findViewById(R.id.btnGoogle).setOnClickListener(this);
        findViewById(R.id.btnFacebook).setOnClickListener(this);

        // Error enviado por MenuFragment cuando no se ha podido cargar ninguna categoría.
        if (getIntent().getBooleanExtra("mostrar_error", false)) {
            TextView tvErrorLogin = (TextView) findViewById(R.id.tvErrorLogin);
            tvErrorLogin.setText(getIntent().getStringExtra("texto_error"));
            tvErrorLogin.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        app.setActivityActual(this);
        // GetPacksTask sólo abre el menú con esta puerta abierta.
        app.setMostrarMenuFragmentActivity(true);
    }

    @Override
    public void onClick(View v) {
        app.manejarClickBoton(v);
        // The loading layer goes up before any login starts. It stays until the menu opens or a
        // failure hides it through mostrarOcultarCargando(false).
        mostrarOcultarCargando(true);

        switch (v.getId()) {
            case R.id.btnInvitado:
                // Guest entry resets the session user to a guest before requesting the packs.
                sesionHelper.setUsuario(null, Sesion.TIPO.INVITADO);
                new GetPacksTask(this).execute();
                break;
            case R.id.btnGoogle:
                // onConnected de SesionHelper lanza SyncUsuario, que lanza GetPacksTask.
                sesionHelper.setgApiSignInClicked(true);
                sesionHelper.conectarGoogle();
                break;
            case R.id.btnFacebook:
                // onSuccess de SesionHelper pide los datos a Facebook y lanza SyncUsuario.
                sesionHelper.setFacebookProcesoLoginIniciado(true);
                sesionHelper.conectarFacebook();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001 is also the Google resolution code handled in MenuFragmentActivity.
        if (requestCode == 1001) {
            // Vuelta de la resolución de Google: se reintenta si el usuario la ha aceptado.
            if (resultCode == RESULT_OK) {
                sesionHelper.conectarGoogle();
            } else {
                mostrarOcultarCargando(false);
            }
        } else {
            // Any other request code is handed to Facebook's callback manager.
            sesionHelper.getFacebookCallbackManager().onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Muestra u oculta la capa de carga. SyncUsuario y SesionHelper la ocultan cuando un login falla.
     */
    public void mostrarOcultarCargando(boolean mostrar) {
        flCargandoLogin.setVisibility(mostrar ? View.VISIBLE : View.GONE);
    }
}
