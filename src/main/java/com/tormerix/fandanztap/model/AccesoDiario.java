/*
 * Holds the JSON result of a daily access, which Jackson reads through the annotated keys; unknown
 * keys are skipped, so extra server fields don't break parsing.
 */
package com.tormerix.fandanztap.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AccesoDiario extends Entidad {

    /**
     * The JSON key "cantidad" is the coin total after the access, not the amount added; the added
     * amount arrives separately under "cantidad_monedas_sumadas".
     */
    @JsonProperty("cantidad")
    private int cantidadMonedasResultantes;
    @JsonProperty("cantidad_monedas_sumadas")
    private int cantidadMonedasSumadas;
    @JsonProperty("hay_premio")
    private boolean hayPremio;

    public int getCantidadMonedasResultantes() {
        return cantidadMonedasResultantes;
    }

    public void setCantidadMonedasResultantes(int cantidadMonedasResultantes) {
        this.cantidadMonedasResultantes = cantidadMonedasResultantes;
    }

    public int getCantidadMonedasSumadas() {
        return cantidadMonedasSumadas;
    }

    public void setCantidadMonedasSumadas(int cantidadMonedasSumadas) {
        this.cantidadMonedasSumadas = cantidadMonedasSumadas;
    }

    public boolean hayPremio() {
        return hayPremio;
    }

    public void setHayPremio(boolean hayPremio) {
        this.hayPremio = hayPremio;
    }

    @Override
    public String toString() {
        // Summary text for logs: with true, 120 and 20 it prints "Hay premio: true, cantidad
        // monedas resultantes: 120, sumadas: 20".
        return "Hay premio: "+hayPremio+", cantidad monedas resultantes: "+cantidadMonedasResultantes+", sumadas: "+cantidadMonedasSumadas;
    }
}
