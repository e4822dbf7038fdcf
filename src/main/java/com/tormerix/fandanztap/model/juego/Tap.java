/*
 * Describes one note in a game step: a two-character code in nota, a start and end time, and an
 * optional extra bitmap.
 */
package com.tormerix.fandanztap.model.juego;

import android.graphics.Bitmap;

import com.tormerix.fandanztap.model.Entidad;

public class Tap extends Entidad {

    public static final int VACIO = 0;
    public static final int ILUMINADO = 1;
    public static final int SUMA = 2;
    public static final int RESTA = 3;
    public static final int MONEDA = 4;
    public static final int LARGO = 5;

    private static final int NUM_IMGS_EXPLOSION = 15;

    /**
     * The first digit is the cell and the second the cell type, so "23" gives cell 2 and type
     * RESTA. The default "0" holds only the cell, so setTipoCasilla must run before getTipoCasilla
     * reads a second character.
     */
    private String nota = "0";

    /**
     * Marked transient, so Java serialization skips it and it is null on an object read back.
     */
    private transient Bitmap imagenExtra;

    private long tiempoInicio;
    private long tiempoFin;

    public String getNota() {
        return nota;
    }

    public void setNota(String nota) {
        this.nota = nota;
    }

    public int getCasilla() {
        return Character.getNumericValue(nota.charAt(0));
    }

    /**
     * Keeps the cell digit and appends the new type; cell 2 with SUMA gives "22".
     */
    public void setTipoCasilla(int tipoCasilla) {
        this.nota = "" + getCasilla() + tipoCasilla;
    }

    public int getTipoCasilla() {
        return Character.getNumericValue(nota.charAt(1));
    }

    public Bitmap getImagenExtra() {
        return imagenExtra;
    }

    public void setImagenExtra(Bitmap imagenExtra) {
        this.imagenExtra = imagenExtra;
    }

    /**
     * For example, start 1000 and end 1500 give 500; the result is negative if the end is before
     * the start.
     */
    public long getTiempoDisponible() {
        return tiempoFin - tiempoInicio;
    }

    public long getTiempoInicio() {
        return tiempoInicio;
    }

    public void setTiempoInicio(long tiempoInicio) {
        this.tiempoInicio = tiempoInicio;
    }

    public long getTiempoFin() {
        return tiempoFin;
    }

    public void setTiempoFin(long tiempoFin) {
        this.tiempoFin = tiempoFin;
    }

}
