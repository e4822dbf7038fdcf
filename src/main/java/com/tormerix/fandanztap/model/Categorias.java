package com.tormerix.fandanztap.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Categorias extends Entidad {
    /**
     * When the categorias key is absent, the list stays empty instead of null.
     */
    @JsonProperty("categorias")
    private ArrayList<Categoria> listaCategorias = new ArrayList<Categoria>();

    public ArrayList<Categoria> getListaCategorias() {
        return listaCategorias;
    }

    public void add(Categoria categoria) {
        listaCategorias.add(categoria);
    }

    /**
     * Desbloquea la canción del pack en la categoría con ese id; los packs y canciones se buscan
     * por id dentro de la categoría (Categoria.desbloquearCancionPack).
     */
    public void desbloquearCancion(int idCategoria, Cancion cancion, Pack pack) {
        // Every category with a matching id is unlocked, not only the first; no match leaves
        // everything unchanged and reports nothing.
        for (Categoria categoria : listaCategorias) {
            if (categoria.getId() == idCategoria)
                categoria.desbloquearCancionPack(cancion, pack);
        }
    }

}
