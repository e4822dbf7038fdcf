/*
 * Tracks how the player is signed in: as a guest, through Google, through Facebook, or through
 * both. A new login is merged with the last type saved in shared preferences, so signing into one
 * provider keeps the other. Closing either provider steps the type down and saves it again. Only
 * the login type is persisted; the guest flag and Google connection live in memory.
 */
package com.tormerix.fandanztap.model;

import com.tormerix.fandanztap.helper.AppSharedPreferencesHelper;

public class Sesion extends Entidad {

    private static Sesion sesion;
    private static final String TAG = Sesion.class.getSimpleName();

    /**
     * Key under which the enum name is stored, as written by toString and read back by valueOf.
     */
    public static final String SP_CLAVE_ULTIMO_TIPO_SESION = "sesion";

    private TIPO tipoLogin = TIPO.INVITADO;
    private boolean invitado = true;
    /**
     * Not persisted, so after a restart it stays false until setTipoLogin or cerrarGoogle runs.
     */
    private boolean conectadoAGoogle = false;

    public static Sesion getInstance() {
        if (sesion == null) {
            sesion = new Sesion();
        }
        return sesion;
    }

    /**
     * In the combined values the first provider is the one signed in first: a saved FACEBOOK
     * followed by a Google login gives FACEBOOK_GOOGLE.
     */
    public enum TIPO {INVITADO,GOOGLE,FACEBOOK,GOOGLE_FACEBOOK,FACEBOOK_GOOGLE}

    public void setTipoLogin(TIPO tipoLogin) {
        // A saved type matching none of the branches keeps the incoming value, as with GOOGLE
        // after GOOGLE; combined values passed in directly are stored as they are.
        if (tipoLogin != TIPO.INVITADO) {
            if  (tipoLogin == TIPO.GOOGLE) {
                conectadoAGoogle = true;
                if (obtenerUltimoTipoLogin() == TIPO.FACEBOOK || obtenerUltimoTipoLogin() == TIPO.FACEBOOK_GOOGLE) {
                    tipoLogin = TIPO.FACEBOOK_GOOGLE;
                }
                else if (obtenerUltimoTipoLogin() == TIPO.GOOGLE_FACEBOOK) {
                    tipoLogin = TIPO.GOOGLE_FACEBOOK;
                }
                else if (obtenerUltimoTipoLogin() == TIPO.INVITADO) {
                    tipoLogin = TIPO.GOOGLE;
                }
            }
            else if (tipoLogin == TIPO.FACEBOOK) {
                if (obtenerUltimoTipoLogin() == TIPO.GOOGLE || obtenerUltimoTipoLogin() == TIPO.GOOGLE_FACEBOOK) {
                    tipoLogin = TIPO.GOOGLE_FACEBOOK;
                    conectadoAGoogle = true; // Nunca hemos cerrado sesion con Google
                }
                else if (obtenerUltimoTipoLogin() == TIPO.FACEBOOK_GOOGLE) {
                    tipoLogin = TIPO.FACEBOOK_GOOGLE;
                    conectadoAGoogle = true;
                }
                else if (obtenerUltimoTipoLogin() == TIPO.INVITADO) {
                    tipoLogin = TIPO.FACEBOOK;
                    conectadoAGoogle = false;
                }
            }
        }
        else {
            // Signing in as a guest drops the Google connection but keeps conectadoAGoogle unset
            // for every other type not matched below.
            conectadoAGoogle = false;
        }
        this.tipoLogin = tipoLogin;
        comprobarInvitado(tipoLogin);
        // Saving also rewrites tipoLogin, so the in-memory value always matches the stored one.
        guardarUltimoTipoLogin(tipoLogin);
    }

    public TIPO getTipoLogin() {
        return tipoLogin;
    }

    public void guardarUltimoTipoLogin(TIPO ultimoTipoLogin) {
        AppSharedPreferencesHelper.getInstance().putString(SP_CLAVE_ULTIMO_TIPO_SESION, ultimoTipoLogin.toString());
        tipoLogin = ultimoTipoLogin;
    }

    public TIPO obtenerUltimoTipoLogin() {
        return convertirStringATipo(AppSharedPreferencesHelper.getInstance().getString(SP_CLAVE_ULTIMO_TIPO_SESION));
    }

    public TIPO convertirStringATipo(String valor) {
        // An empty stored string means no login yet and maps to INVITADO; any other text must be
        // an exact enum name or valueOf throws IllegalArgumentException.
        return !valor.equals("") ? TIPO.valueOf(valor) : TIPO.INVITADO;
    }

    public void cerrarGoogle() {
        // Combined logins fall back to FACEBOOK, plain GOOGLE to INVITADO, and any other type is
        // saved unchanged.
        if (tipoLogin == TIPO.FACEBOOK_GOOGLE || tipoLogin == TIPO.GOOGLE_FACEBOOK) {
             tipoLogin = TIPO.FACEBOOK;
        }
        else if (tipoLogin == TIPO.GOOGLE) {
             tipoLogin = TIPO.INVITADO;
        }
        comprobarInvitado(tipoLogin);
        guardarUltimoTipoLogin(tipoLogin);
        conectadoAGoogle = false;
    }

    public void cerrarFacebook() {
        // Mirrors cerrarGoogle: combined logins become GOOGLE and FACEBOOK becomes INVITADO;
        // conectadoAGoogle is left untouched.
        if (tipoLogin == TIPO.FACEBOOK_GOOGLE || tipoLogin == TIPO.GOOGLE_FACEBOOK) {
            tipoLogin = TIPO.GOOGLE;
        }
        else if (tipoLogin == TIPO.FACEBOOK) {
            tipoLogin = TIPO.INVITADO;
        }
        comprobarInvitado(tipoLogin);
        guardarUltimoTipoLogin(tipoLogin);
    }


    private void comprobarInvitado(TIPO tipoLogin) {
        if (tipoLogin != TIPO.INVITADO)
            invitado = false;
        else
            invitado = true;
    }

    public boolean esInvitado() {
        return invitado;
    }

    public boolean estaConectadoAGoogle() {
        return conectadoAGoogle;
    }
}
