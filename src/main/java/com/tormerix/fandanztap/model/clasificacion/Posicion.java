/*
 * Adds a rank (puesto) and a score to the data inherited from Amigo, so a ranking entry stores one
 * friend's place and points.
 */
package com.tormerix.fandanztap.model.clasificacion;

import com.tormerix.fandanztap.model.Amigo;

public class Posicion extends Amigo {

    private int puesto;
    private int puntuacion;

    public int getPuesto() {
        return puesto;
    }

    public void setPuesto(int puesto) {
        this.puesto = puesto;
    }

    public int getPuntuacion() {
        return puntuacion;
    }

    public void setPuntuacion(int puntuacion) {
        this.puntuacion = puntuacion;
    }

}
