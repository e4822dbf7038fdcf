/*
 * Static event hub for game events. Any object implementing JuegoListener registers through
 * addJuegoListener, and each notificar method calls the matching callback on every non-null
 * registered listener, in registration order. The list is shared global state, so listeners stay
 * registered until vaciarListenersJuego empties it and sets it to null. After that, notifications
 * do nothing until a new listener is added.
 */
package com.tormerix.fandanztap.interfaces;

import com.tormerix.fandanztap.views.ButtonView;

import java.util.ArrayList;

public class JuegoInterface {

    public interface JuegoListener {

        void juegoReiniciado();

        void movimientoTapTerminado(ButtonView buttonView);

        void juegoPausado(boolean esPausado);

        void botonNoPresionado(ButtonView buttonView);

        void botonPresionadoBien(ButtonView buttonView);

        void botonPresionadoPerfecto(ButtonView buttonView);

    }

    /**
     * Duplicates are not filtered: a listener added twice receives every event twice.
     */
    public static ArrayList<JuegoListener> listaJuegoListener = new ArrayList<>();

    /**
     * Counts calls to addJuegoListener and goes back to zero only when the list is emptied.
     */
    private static int contadorListener = 0;

    public static void addJuegoListener(JuegoListener juegoListener) {
        // The list is null after vaciarListenersJuego, so the first add afterwards creates a new
        // one.
        if (listaJuegoListener == null) {
            listaJuegoListener = new ArrayList<>();
        }

        listaJuegoListener.add(juegoListener);

        contadorListener++;
    }

    public static void notificarJuegoReiniciado() {
        if (listaJuegoListener != null) {
            // Iterates the live list, so a callback must not add a listener while notifications
            // run, or the ArrayList iterator throws ConcurrentModificationException.
            for (JuegoListener juegoListener : listaJuegoListener) {
                if (juegoListener != null) {
                    juegoListener.juegoReiniciado();
                }
            }
        }
    }

    public static void notificarMovimientoTapTerminado(ButtonView bv) {
        if (listaJuegoListener != null) {
            for (JuegoListener juegoListener : listaJuegoListener) {
                if (juegoListener != null) {
                    juegoListener.movimientoTapTerminado(bv);
                }
            }
        }
    }

    public static void notificarJuegoPausado(boolean esPausado) {
        if (listaJuegoListener != null) {
            for (JuegoListener juegoListener : listaJuegoListener) {
                if (juegoListener != null) {
                    juegoListener.juegoPausado(esPausado);
                }
            }
        }
    }

    public static void notificarBotonNoPresionado(ButtonView bv) {
        if (listaJuegoListener != null) {
            for (JuegoListener juegoListener : listaJuegoListener) {
                if (juegoListener != null) {
                    juegoListener.botonNoPresionado(bv);
                }
            }
        }
    }

    public static void notificarBotonPresionadoBien(ButtonView bv) {
        if (listaJuegoListener != null) {
            for (JuegoListener juegoListener : listaJuegoListener) {
                if (juegoListener != null) {
                    juegoListener.botonPresionadoBien(bv);
                }
            }
        }
    }

    public static void notificarBotonPresionadoPerfecto(ButtonView bv) {
        if (listaJuegoListener != null) {
            for (JuegoListener juegoListener : listaJuegoListener) {
                if (juegoListener != null) {
                    juegoListener.botonPresionadoPerfecto(bv);
                }
            }
        }
    }

    /**
     * If the list is already null nothing happens, and the counter is not reset either.
     */
    public static void vaciarListenersJuego() {
        if (listaJuegoListener != null) {
            listaJuegoListener.clear();
            listaJuegoListener = null;

            contadorListener = 0;
        }
    }

}
