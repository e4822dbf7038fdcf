/*
 * A person signed in through Google whose inherited photo URL is rewritten to request a 300-pixel
 * image through its "sz=" parameter.
 */
package com.tormerix.fandanztap.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PersonaGoogle extends Persona{

    private static final String TAG = PersonaGoogle.class.getSimpleName();

    public static final int TAMANO_IMAGEN_PERFIL_GOOGLE = 300;
    @JsonProperty("id") private String id = "";


    public PersonaGoogle() {
        super();
    }

    public PersonaGoogle(String id, String nombre, String email, String fotoUrl) {
        super(nombre, email, fotoUrl);
        this.id = id;
    }

    @Override
    public String getFotoUrl(){
        String urlFoto = super.getFotoUrl();
        try {
            // Everything from the last "sz=" to the end becomes "sz=300", so "photo.jpg?sz=50"
            // turns into "photo.jpg?sz=300".
            String textoResolucion = urlFoto.substring(urlFoto.lastIndexOf("sz="), urlFoto.length());
            urlFoto = urlFoto.replace(textoResolucion, "sz=" + TAMANO_IMAGEN_PERFIL_GOOGLE);
        } catch (StringIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return urlFoto;
    }

    public String getId() {
        return id;
    }


}
