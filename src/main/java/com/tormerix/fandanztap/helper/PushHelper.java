/*
 * Holds the content of a received push message (code, title and long text) together with a flag
 * that says whether it still has to be shown. All of it lives in one shared instance from a lazy
 * holder.
 */
package com.tormerix.fandanztap.helper;

public class PushHelper {

    /**
     * False at creation, so nothing is shown until a caller sets it with setMostrarContenidoPush.
     */
    private boolean mostrarContenidoPush;
    private int codigo;
    private String titulo;
    private String mensajeLargo;

    public PushHelper(){
        mostrarContenidoPush = false;
    }

    public static PushHelper getInstance(){
        return PushHelperHolder.instance;
    }

    private static class PushHelperHolder {
        private static final PushHelper instance = new PushHelper();
    }

    public boolean debeMostrarContenidoPush() {
        return mostrarContenidoPush;
    }

    public void setMostrarContenidoPush(boolean mostrarContenidoPush) {
        this.mostrarContenidoPush = mostrarContenidoPush;
    }

    public void setCodigo(int codigo) {
        this.codigo = codigo;
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public String getMensajeLargo() {
        return mensajeLargo;
    }

    public void setMensajeLargo(String mensajeLargo) {
        this.mensajeLargo = mensajeLargo;
    }
}
