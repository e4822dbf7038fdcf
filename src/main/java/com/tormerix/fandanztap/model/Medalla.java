/*
 * A medal for a user's position in a song of a pack; setting the position also picks the medal
 * type.
 */
package com.tormerix.fandanztap.model;

public class Medalla {

    private int idCancion, idPack;

    private int posUsuario = 0;

    /**
     * Stays null until setPosUsuario runs, even though posUsuario starts at 0.
     */
    private TIPO tipo;

    public enum TIPO {
        ORO,
        PLATA,
        BRONCE,
        SIN_MEDALLA
    }

    public int getIdCancion() {
        return idCancion;
    }

    public void setIdCancion(int idCancion) {
        this.idCancion = idCancion;
    }

    public int getIdPack() {
        return idPack;
    }

    public void setIdPack(int idPack) {
        this.idPack = idPack;
    }

    public int getPosUsuario() {
        return posUsuario;
    }

    /**
     * Positions 1, 2 and 3 give ORO, PLATA and BRONCE, so 2 gives PLATA, while 0 or 4 give
     * SIN_MEDALLA. The type is set before the position is stored.
     */
    public void setPosUsuario(int posUsuario) {

        switch (posUsuario) {
            case 1:
                this.tipo = TIPO.ORO;
                break;
            case 2:
                this.tipo = TIPO.PLATA;
                break;
            case 3:
                this.tipo = TIPO.BRONCE;
                break;
            default:
                this.tipo = TIPO.SIN_MEDALLA; //si no hay una 1a, 2 o 3 posicion, entonces no hay medalla
                break;
        }

        this.posUsuario = posUsuario;
    }

    public TIPO getTipo() {
        return tipo;
    }
}
