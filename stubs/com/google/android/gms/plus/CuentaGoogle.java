// Parte del sustituto de Google Play services (no existe en la librería real): la cuenta de Google con la que
// el arranque o una prueba permite iniciar sesión, con su perfil, sus amigos y el estado de sus logros.
package com.google.android.gms.plus;

import com.google.android.gms.plus.model.people.Person;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CuentaGoogle implements Person {

    private static CuentaGoogle entregada;

    private final String id;
    private final String nombre;
    private final String email;
    private final String fotoUrl;
    private final List<Person> amigos;
    private final Map<String, Integer> estadosLogros = new HashMap<>();

    /**
     * @param fotoUrl url de la foto; el servicio la da con el tamaño pedido ("sz="), que se añade si falta.
     */
    public CuentaGoogle(String id, String nombre, String email, String fotoUrl, CuentaGoogle... amigos) {
        this.id = id;
        this.nombre = nombre;
        this.email = email;
        this.fotoUrl = fotoUrl.contains("sz=") ? fotoUrl : fotoUrl + (fotoUrl.contains("?") ? "&" : "?") + "sz=50";
        this.amigos = Arrays.<Person>asList(amigos);
    }

    /**
     * Entrega la cuenta con la que iniciará sesión el próximo GoogleApiClient.connect(); null la quita.
     */
    public static void entregar(CuentaGoogle cuenta) {
        entregada = cuenta;
    }

    public static CuentaGoogle getEntregada() {
        return entregada;
    }

    public String getEmail() {
        return email;
    }

    public List<Person> getAmigos() {
        return amigos;
    }

    /** Logros desbloqueados (0) o revelados (1) de la cuenta, por id. */
    public Map<String, Integer> getEstadosLogros() {
        return estadosLogros;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDisplayName() {
        return nombre;
    }

    @Override
    public Image getImage() {
        return () -> fotoUrl;
    }
}
