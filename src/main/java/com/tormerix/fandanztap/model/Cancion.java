/*
 * Describes one song read from JSON: its id, price, difficulty, minimum score, number within its
 * pack, title, links, album and genre. The fields without a JSON key hold per-user state, such as
 * whether the pack was bought, completion, scores, counters and an achievement. isDisponible
 * combines the stored flag with the pack purchase. getPuntuacionRestanteUsuario derives the points
 * still needed from the minimum score and the user's best. Unknown JSON keys are ignored.
 */
package com.tormerix.fandanztap.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.tormerix.fandanztap.model.logros.Logro;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Cancion extends Entidad {

    @JsonProperty("id")
    private int id = 0;
    @JsonProperty("precio")
    private int precio = 0;
    /**
     * Defaults to 1 when the JSON has no "dificultad" key, while id and precio default to 0.
     */
    @JsonProperty("dificultad")
    private int dificultad = 1;
    @JsonProperty("puntuacion_minima")
    private int puntuacionMinima;
    @JsonProperty("numero_cancion")
    private int numeroCancion;
    /**
     * Raw value from JSON; isDisponible returns it only when the pack is bought and the song is
     * not number 1.
     */
    @JsonProperty("disponible")
    private boolean disponible = false;
    @JsonProperty("titulo_cancion")
    private String titulo = "";
    @JsonProperty("enlace")
    private String enlace = "";
    @JsonProperty("urlguion")
    private String urlGuion = "";
    @JsonProperty("album")
    private Album album;
    @JsonProperty("genero")
    private Genero genero;

    /**
     * Has no getter and is read only by isDisponible. It defaults to false, so every song reports
     * unavailable until setPackComprado(true) is called.
     */
    private boolean packComprado;

    private boolean superada = false;
    private boolean comprable = false;

    private int puntuacionMaxima;

    private int numeroCaritasExtra, numeroMonedas, numeroTrampas;

    private boolean cancionJugada;
    //Guarda la máxima puntuación obtenida por el usuario
    private int maxPuntuacionUsuario;

    /**
     * transient keeps the achievement out of the Java serialization inherited from Entidad, so it
     * is null after the object is deserialized.
     */
    private transient Logro logro;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getDificultad() {
        return dificultad;
    }

    public void setDificultad(int dificultad) {
        this.dificultad = dificultad;
    }

    public int getPuntuacionMinima() {
        return puntuacionMinima;
    }

    public void setPuntuacionMinima(int puntuacionMinima) {
        this.puntuacionMinima = puntuacionMinima;
    }

    public int getNumeroCancion() {
        return numeroCancion;
    }

    public void setNumeroCancion(int numeroCancion) {
        this.numeroCancion = numeroCancion;
    }

    public String getTitulo() {
        return this.titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public String getEnlace() {
        return enlace;
    }

    public void setEnlace(String enlace) {
        this.enlace = enlace;
    }

    public String getUrlGuion() {
        return urlGuion;
    }

    public void setUrlGuion(String urlGuion) {
        this.urlGuion = urlGuion;
    }

    public Album getAlbum() {  return album;  }

    public void setAlbum(Album album) {   this.album = album; }

    public Genero getGenero() { return genero;   }

    public void setGenero(Genero genero) { this.genero = genero;   }

    /**
     * Availability needs the pack to be bought. If the pack is not bought, the result is false
     * whatever the stored flag says. Song number 1 of a bought pack is always available, and any
     * other song of a bought pack uses the stored flag. For example, numeroCancion 3 with
     * packComprado true and disponible false gives false.
     */
    public boolean isDisponible() {
        boolean disponible = false;
        if (numeroCancion == 1 && packComprado) {
            disponible = true;
        } else if (packComprado)  {
                disponible = this.disponible;
        }
        return disponible;
    }

    public void setDisponible(boolean disponible) {
        this.disponible = disponible;
    }

    public void setPackComprado(boolean packComprado) {
        this.packComprado = packComprado;
    }

    public boolean isSuperada() {
        return superada;
    }

    public void setSuperada(boolean superada) {
        this.superada = superada;
    }

    public int getPuntuacionMaxima() {
        return puntuacionMaxima;
    }

    public void setPuntuacionMaxima(int puntuacionMaxima) {
        this.puntuacionMaxima = puntuacionMaxima;
    }

    public int getNumeroCaritasExtra() {
        return numeroCaritasExtra;
    }

    public void setNumeroCaritasExtra(int numeroCaritasExtra) {
        this.numeroCaritasExtra = numeroCaritasExtra;
    }

    public int getNumeroMonedas() {
        return numeroMonedas;
    }

    public void setNumeroMonedas(int numeroMonedas) {
        this.numeroMonedas = numeroMonedas;
    }

    public int getNumeroTrampas() {
        return numeroTrampas;
    }

    public void setNumeroTrampas(int numeroTrampas) {
        this.numeroTrampas = numeroTrampas;
    }

    public Logro getLogro() {
        return logro;
    }

    public void setLogro(Logro logro) {
        this.logro = logro;
    }

    public boolean isComprable() {
        return comprable;
    }

    public void setComprable(boolean comprable) {
        this.comprable = comprable;
    }

    public int getPrecio() {
        return precio;
    }

    public void setPrecio(int precio) {
        this.precio = precio;
    }

    public boolean isCancionJugada() {
        return cancionJugada;
    }

    public void setCancionJugada(boolean cancionJugada) {
        this.cancionJugada = cancionJugada;
    }

    public int getMaxPuntuacionUsuario() {
        return maxPuntuacionUsuario;
    }

    public void setMaxPuntuacionUsuario(int maxPuntuacionUsuario) {
        this.maxPuntuacionUsuario = maxPuntuacionUsuario;
    }

    /**
     * Points the user still needs to reach the minimum. Once the song has been played, the result
     * is the gap, floored at zero: a minimum of 800 and a best of 500 give 300, and a best of 950
     * gives 0. Before any play, it returns maxPuntuacionUsuario unchanged, which is 0 unless it
     * was set.
     */
    public int getPuntuacionRestanteUsuario() {

        int puntuacionRestante;

        if(cancionJugada) {

            if( puntuacionMinima - maxPuntuacionUsuario >= 0) {

                puntuacionRestante = puntuacionMinima - maxPuntuacionUsuario;

            } else {

                puntuacionRestante = 0;
            }

        } else {

            puntuacionRestante = maxPuntuacionUsuario;
        }

        return puntuacionRestante;
    }
}
