// Sustituto de com.facebook.AccessToken (SDK de Facebook), solo con lo que se usa.
package com.facebook;

/** Token de la sesión de Facebook, ligado a la cuenta que inició sesión. */
public class AccessToken {

    private static AccessToken actual;

    private final CuentaFacebook cuenta;
    private final long caducidad;

    public AccessToken(CuentaFacebook cuenta, long caducidad) {
        this.cuenta = cuenta;
        this.caducidad = caducidad;
    }

    public static AccessToken getCurrentAccessToken() {
        return actual;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        // Memory only; the real SDK also persists it.
        actual = token;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= caducidad;
    }

    public String getToken() {
        return cuenta.getToken();
    }

    CuentaFacebook getCuenta() {
        return cuenta;
    }
}
