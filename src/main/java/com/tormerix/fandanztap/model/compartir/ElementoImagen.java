/*
 * Pairs an Android View with a horizontal and vertical scale factor and a vertical margin,
 * describing one piece to be placed in a composed image. Each constructor sets only the values it
 * takes, and the others keep their defaults.
 */
package com.tormerix.fandanztap.model.compartir;

import android.view.View;

public class ElementoImagen {

    private View view;

    /**
     * Defaults are a margin of 0 and a scale factor of 1 on each axis, which is what any
     * constructor that omits these arguments leaves in place.
     */
    private int margenVertical = 0;
    private float escalaX = 1;
    private float escalaY = 1;

    public ElementoImagen(View view) {
        super();
        this.view = view;
    }

    public ElementoImagen(View view, float escalaX, float escalaY) {
        super();
        this.escalaX = escalaX;
        this.escalaY = escalaY;
        this.view = view;
    }

    public ElementoImagen(View view, float escalaX, float escalaY, int margenVertical) {
        super();
        this.escalaX = escalaX;
        this.escalaY = escalaY;
        this.margenVertical = margenVertical;
        this.view = view;
    }

    /**
     * Sets only the margin, so both scale factors stay at 1.
     */
    public ElementoImagen(View view, int margenVertical) {
        super();
        this.margenVertical = margenVertical;
        this.view = view;
    }

    public void setEscalaY(float escalaY) {
        this.escalaY = escalaY;
    }

    public void setEscalaX(float escalaX) {
        this.escalaX = escalaX;
    }

    public float getEscalaX() {
        return escalaX;
    }

    public float getEscalaY() {
        return escalaY;
    }

    public int getMargenVertical() {
        return margenVertical;
    }

    public void setMargenVertical(int margenVertical) {
        this.margenVertical = margenVertical;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

}
