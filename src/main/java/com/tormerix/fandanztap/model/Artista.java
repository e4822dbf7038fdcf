/*
 * Artist record that Jackson binds to the id and nombre keys, ignoring any others; when a key is
 * absent, id stays 0 and the name stays empty.
 */
package com.tormerix.fandanztap.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Artista extends Entidad {

    @JsonProperty("id")
    private int id = 0;
    @JsonProperty("nombre")
    private String nombre = "";

    public void setId(int id) {
        this.id = id;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }
}
