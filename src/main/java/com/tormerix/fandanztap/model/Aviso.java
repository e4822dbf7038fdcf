/*
 * Carries what a notice needs: text, title, button, image, and the actions to take on accept or
 * close. All values are plain fields with getters and setters. The nested listener interface
 * declares callbacks for the button press, cancellation, and the start and end of leaving. The
 * image can come from a resource id or from a URL, and whichever of those two setters ran last
 * decides what isImagenInternet reports.
 */
package com.tormerix.fandanztap.model;

import com.tormerix.fandanztap.config.Constantes;

public class Aviso {

    /**
     * A button is shown unless setConBoton(false) is called.
     */
    private boolean conBoton = true;
    private String textoAviso;
    private String tituloAviso;
    private Constantes.ACCION_DESTINO accionDestino;
    private Constantes.ACCION_CERRAR_DESTINO accionCerrarDestino;
    private int idImageBoton;
    private int idImagen;
    private String urlImagen;
    private String textoBoton;
    private Constantes.VENTANA_AVISO_DESTINO ventanaDestino;

    /**
     * Both default to true, so they only need setting to turn off clearing the back stack or
     * enabling the side menu.
     */
    private boolean vaciarBackStack = true;
    private boolean habilitarMenuLateral = true;

    /**
     * Has no setter of its own; only setIdImagen and setUrlImagen change it.
     */
    private boolean imagenInternet = false;

    /**
     * Callbacks for the OK button, the avisoEasterCancelado cancellation, and the start and end of
     * leaving the notice.
     */
    public interface AvisoListener {
        void botonOkPulsado();
        void avisoEasterCancelado();
        void iniciaSalida();
        void terminaSalida();
    }

    public String getTextoAviso() {
        return textoAviso;
    }

    public void setTextoAviso(String textoAviso) {
        this.textoAviso = textoAviso;
    }

    public String getTituloAviso() {
        return tituloAviso;
    }

    public void setTituloAviso(String tituloAviso) {
        this.tituloAviso = tituloAviso;
    }

    public Constantes.ACCION_DESTINO getAccionDestino() {
        return accionDestino;
    }

    public void setAccionDestino(Constantes.ACCION_DESTINO accionDestino) {
        this.accionDestino = accionDestino;
    }

    public Constantes.ACCION_CERRAR_DESTINO getAccionCerrarDestino() {
        return accionCerrarDestino;
    }

    public void setAccionCerrarDestino(Constantes.ACCION_CERRAR_DESTINO accionCerrarDestino) {
        this.accionCerrarDestino = accionCerrarDestino;
    }

    public int getIdImageBoton() {
        return idImageBoton;
    }

    public void setIdImageBoton(int idImageBoton) {
        this.idImageBoton = idImageBoton;
    }

    public int getIdImagen() {
        return idImagen;
    }

    public void setIdImagen(int idImagen) {
        // Switches the source back to the resource id; urlImagen keeps its old value, but
        // isImagenInternet now reports false.
        imagenInternet = false;
        this.idImagen = idImagen;
    }

    public String getUrlImagen() {
        return urlImagen;
    }

    public void setUrlImagen(String urlImagen) {
        // For example, calling setIdImagen and then setUrlImagen leaves isImagenInternet true,
        // while the reverse order leaves it false.
        imagenInternet = true;
        this.urlImagen = urlImagen;
    }

    public String getTextoBoton() {
        return textoBoton;
    }

    public void setTextoBoton(String textoBoton) {
        this.textoBoton = textoBoton;
    }

    public Constantes.VENTANA_AVISO_DESTINO getVentanaDestino() {
        return ventanaDestino;
    }

    public void setVentanaDestino(Constantes.VENTANA_AVISO_DESTINO ventanaDestino) {
        this.ventanaDestino = ventanaDestino;
    }

    public boolean vaciarBackStack() {
        return vaciarBackStack;
    }

    public void setVaciarBackStack(boolean vaciarBackStack) {
        this.vaciarBackStack = vaciarBackStack;
    }

    public boolean habilitarMenuLateral() {
        return habilitarMenuLateral;
    }

    public void setHabilitarMenuLateral(boolean habilitarMenuLateral) {
        this.habilitarMenuLateral = habilitarMenuLateral;
    }

    public boolean isConBoton() {
        return conBoton;
    }

    public void setConBoton(boolean conBoton) {
        this.conBoton = conBoton;
    }

    public boolean isImagenInternet() {
        return imagenInternet;
    }
}
