/*
 * Records the text result of a background load and its start and end times, and from these works
 * out the result's size and transfer speed.
 */
package com.tormerix.fandanztap.model;

public class DatosAsyncTask {

    private long tamanoResultado;
    private String resultado;
    private long tiempoInicio, tiempoFin;

    public String getResultado() {
        return resultado;
    }

    public void setResultado(String resultado) {
        this.resultado = resultado;
        if(this.resultado != null) {
            // Size in whole kilobytes of characters, rounded down: 5000 characters give 4.
            this.tamanoResultado = resultado.length()/1024;
        } else {
            this.tamanoResultado = 0;
        }
    }

    public void setTiempoFin(long tiempoFin) {
        this.tiempoFin = tiempoFin;
    }

    public void setTiempoInicio(long tiempoInicio) {
        this.tiempoInicio = tiempoInicio;
    }

    public long getTiempoTranscurrido(){
        return tiempoFin - tiempoInicio;
    }

    // Velocidad en KB/s
    public long getVelocidad(){
        // Times are treated as milliseconds: 4 KB over 2500 ms gives 4 / 2 = 2. Less than one
        // whole second elapsed returns -1.
        return (getTiempoTranscurrido() != 0 && getTiempoTranscurrido()/1000 != 0)? (tamanoResultado/(getTiempoTranscurrido()/1000)) : -1;
    }

}
