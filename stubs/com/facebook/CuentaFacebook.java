// Parte del sustituto del SDK de Facebook (no existe en el SDK real): la cuenta de Facebook con la que el
// arranque o una prueba permite iniciar sesión (LoginManager.entregarCuenta), con su perfil y sus amigos.
package com.facebook;

import java.util.Arrays;
import java.util.List;

public class CuentaFacebook {

    private final String id;
    private final String nombre;
    private final String email;
    private final String fotoUrl;
    private final String token;
    private final List<CuentaFacebook> amigos;

    public CuentaFacebook(String id, String nombre, String email, String fotoUrl, String token, CuentaFacebook... amigos) {
        this.id = id;
        this.nombre = nombre;
        this.email = email;
        this.fotoUrl = fotoUrl;
        this.token = token;
        this.amigos = Arrays.asList(amigos);
    }

    public String getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    public String getEmail() {
        return email;
    }

    public String getFotoUrl() {
        return fotoUrl;
    }

    public String getToken() {
        return token;
    }

    public List<CuentaFacebook> getAmigos() {
        return amigos;
    }
}
