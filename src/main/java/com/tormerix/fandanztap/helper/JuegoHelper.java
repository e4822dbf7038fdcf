/*
 * Keeps the current game's button map and two lists of plays in one shared instance reached
 * through getInstance. The fields start null and are replaced only through the setters, and the
 * getters hand back the same objects that were stored, so callers share them.
 */
package com.tormerix.fandanztap.helper;

import com.tormerix.fandanztap.model.juego.Jugada;
import com.tormerix.fandanztap.views.ButtonView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Clase que guarda los botones y las jugadas de la partida en curso.
 */
public class JuegoHelper {
    /**
     * Null until setListaIdsBotones is called, so read it only after a setter has run.
     */
    private HashMap<Integer, ButtonView> listaIdsBotones;
    private ArrayList<Jugada> listaMovsTiempos;
    private ArrayList<Jugada> listaMovsRealizados;

    public static JuegoHelper getInstance() {
        return JuegoHelperHolder.instance;
    }

    public HashMap<Integer, ButtonView> getListaIdsBotones() {
        return listaIdsBotones;
    }

    public void setListaIdsBotones(HashMap<Integer, ButtonView> listaIdsBotones) {
        this.listaIdsBotones = listaIdsBotones;
    }

    public ArrayList<Jugada> getListaMovsTiempos() {
        return listaMovsTiempos;
    }

    public void setListaMovsTiempos(ArrayList<Jugada> listaMovsTiempos) {
        this.listaMovsTiempos = listaMovsTiempos;
    }

    public ArrayList<Jugada> getListaMovsRealizados() {
        return listaMovsRealizados;
    }

    public void setListaMovsRealizados(ArrayList<Jugada> listaMovsRealizados) {
        this.listaMovsRealizados = listaMovsRealizados;
    }

    /**
     * The JVM loads this holder, and so builds the single instance, on the first getInstance call.
     */
    private static class JuegoHelperHolder {
        private static final JuegoHelper instance = new JuegoHelper();
    }
}
