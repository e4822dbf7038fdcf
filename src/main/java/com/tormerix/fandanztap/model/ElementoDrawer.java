/*
 * An entry of the side drawer menu: an id, a text and an icon resource id, all set by the only
 * constructor.
 */
package com.tormerix.fandanztap.model;

public class ElementoDrawer {

    /**
     * One id per drawer option, passed as the constructor's id, so entries can be told apart
     * through getId instead of by their text.
     */
    public static final int ID_TIENDA = 1;
    public static final int ID_LOGROS = 2;
    public static final int ID_CONECTAR_GOOGLE = 3;
    public static final int ID_CONECTAR_FACEBOOK = 4;
    public static final int ID_LOGIN = 5;
    public static final int ID_AYUDA = 6;
    public static final int ID_SOBRE_FANDANZTAP = 7;
    public static final int ID_CONDICIONES_LEGALES = 8;
    public static final int ID_CERRAR_SESION = 9;
    public static final int ID_TUTORIAL = 10;


    /**
     * The -1 default is always replaced, because the only constructor assigns id.
     */
    private int id = -1;
    private String texto;
    private int idIcono;

    public ElementoDrawer(int id, String texto, int idIcono){
        this.id = id;
        this.texto = texto;
        this.idIcono = idIcono;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIdIcono() {
        return idIcono;
    }

    public void setIdIcono(int idIcono) {
        this.idIcono = idIcono;
    }

    public String getTexto() {
        return texto;
    }

    public void setTexto(String texto) {
        this.texto = texto;
    }
}
