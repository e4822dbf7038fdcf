/*
 * Holds fixed string keys for analytics segmentation fields and event identifiers, plus the
 * analytics server address and an enum of app-level events; the class has no state or behavior
 * beyond these constants.
 */
package com.tormerix.fandanztap.model.analiticas;

public class Analytics {

    /**
     * USUARIO
     */
    public static final String CLAVE_USUARIO = "usuario";
    /**
     * Keys from here down to app_version name segmentation fields attached to events, written in
     * the same snake_case style as the event IDs below.
     */
    public static final String CLAVE_PAIS = "pais";
    public static final String CLAVE_SEG_CANCION_DESBLOQUEADA = "cancion_desbloqueada";
    public static final String CLAVE_SEG_PRODUCTO_COMPRADO = "producto_comprado";
    public static final String CLAVE_SEG_COMPRA_PRODUCTO_CANCELADA = "producto_compra_cancelada";
    public static final String CLAVE_SEG_INICIA_PROCESO_COMPRA = "producto_compra_iniciada";
    public static final String CLAVE_SEG_APP_VERSION = "app_version";

    /**
     * EVENTOS ID
     */
    public static final String CLAVE_ENTRA_APP = "entra_en_app";
    public static final String CLAVE_SALE_APP = "sale_de_app";
    public static final String CLAVE_NUEVO_JUEGO = "nueva_partida";
    public static final String CLAVE_FIN_JUEGO = "fin_partida";
    public static final String CLAVE_ABRE_TIENDA = "abre_tienda";
    public static final String CLAVE_CIERRA_TIENDA = "cierra_tienda";
    /**
     * Holds the same string as CLAVE_USUARIO, so either constant yields an identical key.
     */
    public static final String CLAVE_SEG_USUARIO = "usuario";
    public static final String CLAVE_INICIA_COMPRA = "proceso_compra_iniciado";
    public static final String CLAVE_CANCELA_COMPRA = "proceso_compra_cancelado";
    public static final String CLAVE_COMPRA_REALIZADA = "compra_realizada";
    public static final String CLAVE_DESBLOQUEA_CANCION = "cancion_desbloqueada_con_fancoinz";

    /**
     * These two keys are private, so only code inside this class can reach them.
     */
    private static final String CLAVE_SEG_TIPO_INICIO = "tipo_inicio";
    private static final String CLAVE_INICIO_SESION = "inicio_sesion";

    /**
     * Base address of the analytics server, kept as a full https URL.
     */
    public static final String SERVIDOR = "https://cloud.count.ly";

    /**
     * Six values, matching the first six event ID constants above in the same order; the purchase
     * and song-unlock events have no value here.
     */
    public enum EVENTO {
        ENTRA_APP,
        SALE_APP,
        NUEVO_JUEGO,
        FIN_JUEGO,
        ABRE_TIENDA,
        CIERRA_TIENDA
    }
}
