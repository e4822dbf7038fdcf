/*
 * Survey answer that Jackson maps from id and texto; texto stays null when that key is absent.
 */
package com.tormerix.fandanztap.model.encuesta;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Respuesta de una encuesta. Dos respuestas son iguales si tienen el mismo id.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Respuesta {

    @JsonProperty("id")
    private int id;

    @JsonProperty("texto")
    private String texto;

    public int getId() {
        return id;
    }

    public String getTexto() {
        return texto;
    }

    @Override
    public boolean equals(Object o) {
        // Returns false for null or any other type; texto is not compared, so two answers with id
        // 3 match whatever their texts.
        return o instanceof Respuesta && ((Respuesta) o).id == id;
    }

    @Override
    public int hashCode() {
        // Using the id keeps hashing consistent with equals.
        return id;
    }
}
