/*
 * Holds one album as Jackson reads it from JSON: id, title, cover URL and a nested Artista object,
 * with extra keys ignored; the setters let other code build or change it outside Jackson.
 */
package com.tormerix.fandanztap.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Album de una canción. La carátula es una URL completa que se pasa tal cual a Glide.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Album extends Entidad {

    @JsonProperty("id")
    private int id = 0;
    @JsonProperty("titulo")
    private String titulo = "";
    @JsonProperty("caratula")
    private String caratula = "";
    /**
     * Comes from the same JSON; it stays null when the key is absent, so getArtista can return
     * null.
     */
    @JsonProperty("artista")
    private Artista artista;

    public void setId(int id) {
        this.id = id;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public String getCaratula() {
        return caratula;
    }

    public void setCaratula(String caratula) {
        this.caratula = caratula;
    }

    public Artista getArtista() {
        return artista;
    }

    public void setArtista(Artista artista) {
        this.artista = artista;
    }
}
