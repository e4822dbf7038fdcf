// Sustituto de com.facebook.login.LoginManager (SDK de Facebook), solo con lo que llama la app.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.CuentaFacebook;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

/**
 * Inicio de sesión con Facebook: solo entra la cuenta entregada con entregarCuenta; el resultado
 * va después, en el hilo principal, al callback registrado (onSuccess con un token nuevo, que pasa
 * a ser el actual) o, sin cuenta entregada, a onCancel.
 */
public class LoginManager {

    private static final LoginManager instancia = new LoginManager();
    private static final long DURACION_TOKEN = TimeUnit.DAYS.toMillis(60);

    private static CuentaFacebook cuentaEntregada;

    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return instancia;
    }

    /** Entrega la cuenta con la que entrará el próximo inicio de sesión; null la quita. */
    public static void entregarCuenta(CuentaFacebook cuenta) {
        cuentaEntregada = cuenta;
    }

    /**
     * Ignores callbackManager; in the SDK the login result reaches the callback through it from
     * onActivityResult, here it is posted directly.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permisos) {
        final CuentaFacebook cuenta = cuentaEntregada;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback == null) {
                return;
            }
            if (cuenta != null) {
                AccessToken token = new AccessToken(cuenta, System.currentTimeMillis() + DURACION_TOKEN);
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult(token));
            } else {
                callback.onCancel();
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
