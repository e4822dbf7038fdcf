/*
 * Holds the store's pack list, read by Jackson from the "packs" key, plus a lazily created shared
 * instance reached through getInstance. Packs are added, removed and looked up by id in that one
 * list.
 */
package com.tormerix.fandanztap.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Packs extends Entidad {
    @JsonProperty("packs")
    private ArrayList<Pack> listaPacks = new ArrayList<Pack>();

    private static Packs packs;

    public Packs() {
        listaPacks = new ArrayList<Pack>();
    }

    /**
     * The first call creates an empty instance; it is separate from any Packs object Jackson
     * builds, unless one is copied in through setListaPacks.
     */
    public static Packs getInstance() {
        if (packs == null)
            packs = new Packs();

        return packs;
    }


    public ArrayList<Pack> getListaPacks() {
        return listaPacks;
    }

    public void setListaPacks(ArrayList<Pack> listaPacks) {
        this.listaPacks = listaPacks;
    }

    public void add(Pack pack) {
        listaPacks.add(pack);
    }

    public void remove(Pack pack) {
        listaPacks.remove(pack);
    }

    /**
     * Linear scan where the first match wins if ids repeat; returns null when nothing matches, for
     * example for ID_PACK_VACIO unless a pack with id -1 was added.
     */
    public Pack getPackPorId(int id) {
        for (Pack pack : listaPacks) {
            if (id == pack.getId())
                return pack;
        }

        return null;
    }

}
