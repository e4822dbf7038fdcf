/*
 * Holds the settings for a shared picture: a name and a description, three flags for background,
 * Google Play logo and web header, and an ordered list of ElementoImagen pieces. All three flags
 * start as true, so a caller must turn off any part it does not want.
 */
package com.tormerix.fandanztap.model.compartir;

import java.util.ArrayList;

public class Imagen {

    private boolean conFondo = true;
    private boolean conLogoGooglePlay = true;
    private boolean conCabeceraWeb = true;

    /**
     * Defaults used by the no-argument constructor.
     */
    private String nombre = "FanDanzTap";
    private String descripcion = "Shared image";

    private ArrayList<ElementoImagen> listaElementos = new ArrayList<ElementoImagen>();

    public Imagen() {
        super();
    }

    /**
     * Takes the description first and the name second, the reverse of the field order above, so
     * swapped arguments still compile.
     */
    public Imagen(String descripcion, String nombre) {
        super();
        this.descripcion = descripcion;
        this.nombre = nombre;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    /**
     * Elements keep the order in which they are added.
     */
    public void addElemento(ElementoImagen elemento) {
        if (listaElementos != null) {
            listaElementos.add(elemento);
        }
    }

    /**
     * Returns the list itself, so elements a caller adds or removes through it change this Imagen.
     */
    public ArrayList<ElementoImagen> getListaElementos() {
        return listaElementos;
    }

    public boolean isConCabeceraWeb() {
        return conCabeceraWeb;
    }

    public void setConCabeceraWeb(boolean conCabeceraWeb) {
        this.conCabeceraWeb = conCabeceraWeb;
    }

    public boolean isConFondo() {
        return conFondo;
    }

    public void setConFondo(boolean conFondo) {
        this.conFondo = conFondo;
    }

    public boolean isConLogoGooglePlay() {
        return conLogoGooglePlay;
    }

    public void setConLogoGooglePlay(boolean conLogoGooglePlay) {
        this.conLogoGooglePlay = conLogoGooglePlay;
    }

}
