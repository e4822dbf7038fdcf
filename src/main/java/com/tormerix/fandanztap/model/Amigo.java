/*
 * A friend entry that adds a string id and a numeric app id to the name and photo URL it inherits
 * from Persona.
 */
package com.tormerix.fandanztap.model;

public class Amigo extends Persona {

    /**
     * Starts as an empty string, so equals and hashCode can call methods on it after the
     * no-argument constructor.
     */
    private String id = "";
    private int idApp = 0;

    public Amigo(){}

    public Amigo(String id, String nombre, String fotoUrl) {
        super(nombre, fotoUrl);
        this.id = id;
    }

    public int getIdApp() {
        return idApp;
    }

    public void setIdApp(int idApp) {
        this.idApp = idApp;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public boolean equals (Object o) {
        boolean igual = true;
        if (this == o) {
            igual = true;
        } else if (o == null || getClass() != o.getClass()) {
            igual = false;
        } else {
            Amigo that = (Amigo) o;
            if (!that.id.equals(id)) {
                igual = false;
            } else if (!that.nombre.equals(nombre)) {
                igual = false;
            } else if (!that.fotoUrl.equals(fotoUrl)) {
                igual = false;
            }
        }
        return igual;
    }

    @Override
    public int hashCode() {
        // Hashes on id alone, which agrees with equals because equal friends always share the same
        // id.
        return id.hashCode();
    }
}
