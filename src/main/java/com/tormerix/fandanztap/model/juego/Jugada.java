/*
 * Groups a list of Tap objects with a start time, an end time and a started flag. listaTaps is
 * never created by the class and stays null until setListaTaps is called, so getListaTaps can
 * return null.
 */
package com.tormerix.fandanztap.model.juego;

import com.tormerix.fandanztap.model.Entidad;

import java.util.ArrayList;

public class Jugada extends Entidad {

    public static final String TAG = Jugada.class.getSimpleName();

    private ArrayList<Tap> listaTaps;

    private long inicio = 0;
    private long fin = 0;

    private boolean iniciado = false;

    public long getInicio() {
        return inicio;
    }

    public void setInicio(long inicio) {
        this.inicio = inicio;
    }

    public long getFin() {
        return fin;
    }

    public void setFin(long fin) {
        this.fin = fin;
    }

    public boolean isIniciado() {
        return iniciado;
    }

    public void setIniciado(boolean iniciado) {
        this.iniciado = iniciado;
    }

    public ArrayList<Tap> getListaTaps() {
        return listaTaps;
    }

    public void setListaTaps(ArrayList<Tap> listaTaps) {
        this.listaTaps = listaTaps;
    }

}
