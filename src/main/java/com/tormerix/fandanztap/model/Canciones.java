/*
 * Keeps one shared, lazily created list of songs. It offers linear lookups by id or by song
 * number, plus updates that mark matching songs as unlocked or completed. Jackson can also build
 * an instance from a "canciones" key, but that instance is a separate object from the one
 * getInstance returns.
 */
package com.tormerix.fandanztap.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

// Singleton que almacena la lista de canciones
@JsonIgnoreProperties(ignoreUnknown = true)
public class Canciones extends Entidad {

    @SuppressWarnings("unused")
    private static final String TAG = Canciones.class.getSimpleName();

    /**
     * Created on the first getInstance call and reused after that; setListaCanciones replaces the
     * list it holds.
     */
    private static Canciones canciones;

    public static Canciones getInstance() {
        if (canciones == null) {
            canciones = new Canciones();
        }
        return canciones;
    }

    @JsonProperty("canciones")
    private ArrayList<Cancion> listaCanciones = new ArrayList<Cancion>();

    public ArrayList<Cancion> getListaCanciones() {
        return listaCanciones;
    }

    public void setListaCanciones(ArrayList<Cancion> listaCanciones) {
        this.listaCanciones = listaCanciones;
    }

    public void add(Cancion cancion) {
        listaCanciones.add(cancion);
    }

    /**
     * Neither Cancion nor Entidad overrides equals, so this removes only that same object, not
     * another song with the same id.
     */
    public void remove(Cancion cancion) {
        listaCanciones.remove(cancion);
    }

    /**
     * Returns the first song with that id, or null when none matches.
     */
    public Cancion getCancionPorId(int id){

        Cancion cancionSeleccionada = null;

        for(Cancion cancion : listaCanciones){

            if(cancion.getId() == id) {

                cancionSeleccionada = cancion;
                break;
            }
        }

        return cancionSeleccionada;
    }

    /**
     * Returns the first song with that number, or null when none matches.
     */
    public Cancion getCancionPorNumero(int numero){

        Cancion cancionSeleccionada = null;

        for(Cancion cancion : listaCanciones){

            if(cancion.getNumeroCancion() == numero) {

                cancionSeleccionada = cancion;
                break;
            }
        }

        return cancionSeleccionada;
    }

    /**
     * Only the argument's id is used. Every song in this list with that id is marked, so the
     * argument itself is not changed unless it is one of those entries.
     */
    public void desbloquearCancion(Cancion cancionADesbloquear){

        for(Cancion cancion : listaCanciones){

            if(cancion.getId() == cancionADesbloquear.getId()) {

                cancion.setDisponible(true);
            }
        }
    }

    /**
     * Same matching as desbloquearCancion, but it sets the completed flag.
     */
    public void setCancionSuperada(Cancion cancionASuperar){

        for(Cancion cancion : listaCanciones){

            if(cancion.getId() == cancionASuperar.getId()) {

                cancion.setSuperada(true);
            }
        }
    }

}
