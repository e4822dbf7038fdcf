package com.tormerix.fandanztap.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.tormerix.fandanztap.FandanzTapApplication;

/**
 * Wraps one private preferences file shared by the whole app; writes use commit, so they block
 * until written to disk.
 */
public class AppSharedPreferencesHelper {
    private SharedPreferences preferences;

    private AppSharedPreferencesHelper() {
        this.preferences = FandanzTapApplication.getInstance().getSharedPreferences("fandanz_tap_prefs_file", Context.MODE_PRIVATE);
    }

    // instancia singleton
    public static AppSharedPreferencesHelper getInstance() {
        return AppSharedPreferencesHelperHolder.instance;
    }

    /**
     * Guarda un booelan en las preferencias.
     *
     * @param clave clave del boolean
     * @param valor valor a guardar
     */
    public void putBoolean(String clave, boolean valor) {
        // commit is synchronous; callers on the UI thread wait for the disk write.
        preferences.edit().putBoolean(clave, valor).commit();
    }

    /**
     * Guarda un String en las preferencias.
     *
     * @param clave clave del String
     * @param valor valor a guardar
     */
    public void putString(String clave, String valor) {
        preferences.edit().putString(clave, valor).commit();
    }

    /**
     * Recupera un objeto boolean del fichero de preferencias.
     *
     * @param clave clave del boolean a buscar
     */
    public boolean getBoolean(String clave) {
        // A missing key reads as false, which callers cannot tell from a stored false.
        return preferences.getBoolean(clave, false);
    }

    /**
     * Recupera un objeto String del fichero de preferencias.
     *
     * @param clave clave del String a buscar
     */
    public String getString(String clave) {
        // A missing key reads as an empty string, never null.
        return preferences.getString(clave, "");
    }


    /**
     * Recupera un objeto int del fichero de preferencias.
     *
     * @param clave clave del int a buscar
     */
    public int getInt(String clave) {
        // A missing key reads as 0, which EncuestaHelper relies on for its session counters.
        return preferences.getInt(clave, 0);
    }

    public SharedPreferences getAppSharedPreferences() {
        return preferences;
    }

    private static class AppSharedPreferencesHelperHolder {
        private static final AppSharedPreferencesHelper instance = new AppSharedPreferencesHelper();
    }
}
