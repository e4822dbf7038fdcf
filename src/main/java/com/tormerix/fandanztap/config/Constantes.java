package com.tormerix.fandanztap.config;

/**
 * Constantes empleadas en el proyecto.
 */

public class Constantes {

    /**
     * Las dos opciones de ventana de un pack.
     */

    public enum VENTANA {
        /**
         * A pack window either offers the pack or shows its information.
         */
        OBTENER_PACK, INFO_PACK
    }

    /**
     * Las acciones que se pueden realizar al cerrar un aviso.
     */

    public enum ACCION_CERRAR_DESTINO {
        EASTER_CANCELADO
    }

    /**
     * Las acciones que se pueden realizar desde un aviso.
     */

    public enum ACCION_DESTINO {
        /**
         * Actions a notice can trigger after the user confirms it.
         */
        PAGO_CONFIRMADO, EMAIL_MAS_PACKS, COMPARTIR_LOGRO_AVISO
    }

    /**
     * Las ventanas desde las que se puede lanzar un aviso personalizado.
     */

    public enum VENTANA_AVISO_DESTINO {
        /**
         * Screens that can open a custom notice.
         */
        TIENDA, LOGROS, LOGIN, MENU_FRAGMENT, JUEGO, SIN_INTERNET, ACERCA_DE, TUTORIAL
    }
}
