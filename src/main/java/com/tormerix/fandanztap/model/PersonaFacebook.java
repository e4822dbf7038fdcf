/*
 * A person signed in through Facebook, holding the id and token from JSON and rewriting the
 * inherited photo URL so it asks for a 225 by 225 picture.
 */
package com.tormerix.fandanztap.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PersonaFacebook extends Persona{

    private static final String TAG = PersonaFacebook.class.getSimpleName();

    @JsonProperty("token")
    private String token = "";
    @JsonProperty("id")
    private String id;

    /**
     * Width and height both go into the photo URL query built by getFotoUrl.
     */
    private final static int ANCHO_FOTO_FACEBOOK = 225;
    private final static int ALTO_FOTO_FACEBOOK = 225;

    public PersonaFacebook() {
        super();
    }

    public PersonaFacebook(String id, String nombre, String email, String fotoUrl) {
        super(nombre, email, fotoUrl);
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /*
    * Completa la URL de la foto para que pida siempre un ancho y un alto de 225.
    * */
    @Override
    public String getFotoUrl() {
        String urlFoto = super.getFotoUrl();

        if (urlFoto != null) {
            // Example: ".../picture?width=225" gains "&height=225"; the next check then sees the
            // width and adds nothing more.
            if (urlFoto.contains("?width=" + ANCHO_FOTO_FACEBOOK) && !urlFoto.contains("&height=" + ALTO_FOTO_FACEBOOK)) {
                urlFoto += "&height=" + ALTO_FOTO_FACEBOOK;
            }

            // Example: ".../picture" becomes ".../picture?width=225&height=225"; a URL that
            // already has "&height=225" but no width is returned unchanged.
            if (!urlFoto.contains("?width=" + ANCHO_FOTO_FACEBOOK) && !urlFoto.contains("&height=" + ALTO_FOTO_FACEBOOK)) {
                urlFoto += "?width=" + ANCHO_FOTO_FACEBOOK + "&height=" + ALTO_FOTO_FACEBOOK;
            }
        }

        return urlFoto;
    }
}
