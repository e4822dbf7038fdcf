/*
 * A category read from JSON, with an id, a name and a Packs wrapper; access to the pack list is
 * delegated to that wrapper. The unlock and complete methods find the pack by id, then the song by
 * id inside it, and change the song objects held in this category.
 */
package com.tormerix.fandanztap.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Categoria extends Entidad {

    @JsonProperty("id")
    private int id;

    @JsonProperty("nombre")
    private String nombre;

    @JsonProperty("packs")
    private Packs packs;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    /**
     * packs must be set, from JSON or through setPacks, before this method or the ones below are
     * called; otherwise a NullPointerException is thrown.
     */
    public ArrayList<Pack> getListaPacks() {
        return packs.getListaPacks();
    }

    public void setListaPacks(ArrayList<Pack> listaPacks) {
        this.packs.setListaPacks(listaPacks);
    }

    /**
     * The loop does not stop at a match, so if ids repeat, the last matching pack is returned;
     * null is returned when no pack matches.
     */
    public Pack getPackById(int packId){

        Pack packSeleccionado = null;

        for(Pack pack : getListaPacks()){

            if(pack.getId() == packId) {

                packSeleccionado = pack;
            }
        }

        return packSeleccionado;
    }

    public Packs getPacks() {
        return packs;
    }

    public void setPacks(Packs packs) {
        this.packs = packs;
    }

    /**
     * Only the ids of the two arguments are used, and the song object changed is the one inside
     * this category's own pack.
     */
    public void desbloquearCancionPack(Cancion cancionADesbloquear, Pack pack){

        for(Pack packLista : packs.getListaPacks()){

            if(packLista.getId() == pack.getId()) {

                for(Cancion cancion : packLista.getListaCanciones()){

                    if(cancion.getId() == cancionADesbloquear.getId()) {

                        cancion.setDisponible(true);
                    }
                }
            }
        }
    }

    /**
     * Same search as desbloquearCancionPack, but it sets the completed flag.
     */
    public void superarCancionPack(Cancion cancionASuperar, Pack pack){

        for(Pack packLista : packs.getListaPacks()){

            if(packLista.getId() == pack.getId()) {

                for(Cancion cancion : packLista.getListaCanciones()){

                    if(cancion.getId() == cancionASuperar.getId()) {

                        cancion.setSuperada(true);
                    }
                }
            }
        }
    }
}
