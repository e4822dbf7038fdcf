// Sustituto de com.facebook.CallbackManager (SDK de Facebook), solo con lo que se usa.
package com.facebook;

import android.content.Intent;

/**
 * En el sustituto el inicio de sesión no abre ninguna activity: LoginManager entrega el resultado
 * directamente al callback registrado, así que ningún resultado de activity es de Facebook.
 */
public interface CallbackManager {

    boolean onActivityResult(int codigoPeticion, int codigoResultado, Intent datos);

    class Factory {
        public static CallbackManager create() {
            return (codigoPeticion, codigoResultado, datos) -> false;
        }
    }
}
