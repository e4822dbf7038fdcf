// Stand-in for the in-app billing helper's result: a response code, 0 being success.
package com.tormerix.fandanztap.util;

public class IabResult {

    private final int respuesta;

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
