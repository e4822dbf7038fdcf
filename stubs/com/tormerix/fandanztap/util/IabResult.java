// Sustituto del resultado del ayudante de facturación: un código de respuesta, 0 es éxito.
package com.tormerix.fandanztap.util;

public class IabResult {

    private final int respuesta;

    /**
     * Takes no message, unlike the real class.
     */
    public IabResult(int respuesta) {
        this.respuesta = respuesta;
    }

    public int getResponse() {
        return respuesta;
    }

    public boolean isSuccess() {
        return respuesta == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
