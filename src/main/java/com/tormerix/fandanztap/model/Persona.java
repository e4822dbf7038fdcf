package com.tormerix.fandanztap.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Base común de PersonaGoogle, PersonaFacebook y Amigo. Las claves JSON son las mismas que la app
 * envía al servidor con los datos del usuario (nombre, email, foto_url). Los textos empiezan
 * vacíos y no a null porque Amigo.equals los compara sin comprobar null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Persona extends Entidad {

    @JsonProperty("nombre")
    protected String nombre = "";
    @JsonProperty("email")
    protected String email = "";
    @JsonProperty("foto_url")
    protected String fotoUrl = "";

    /**
     * Jackson needs this no-argument constructor to deserialize.
     */
    public Persona() {}

    /**
     * Leaves email empty. Passing null here bypasses the empty-string defaults that equality
     * relies on.
     */
    public Persona(String nombre, String fotoUrl) {
        this.nombre = nombre;
        this.fotoUrl = fotoUrl;
    }

    /**
     * Chains to the two-argument constructor first, then sets email.
     */
    public Persona(String nombre, String email, String fotoUrl) {
        this(nombre, fotoUrl);
        this.email = email;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFotoUrl() {
        return fotoUrl;
    }

    public void setFotoUrl(String fotoUrl) {
        this.fotoUrl = fotoUrl;
    }
}
