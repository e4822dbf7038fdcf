// Sustituto de com.facebook.FacebookException (SDK de Facebook).
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String mensaje) {
        super(mensaje);
    }
}
