package com.tormerix.fandanztap.helper;

import com.tormerix.fandanztap.model.logros.Logro;

import java.util.ArrayList;

/**
 * Clase que centraliza el desbloqueo de los logros.
 */
public class DesbloqueoLogrosHelper {
    /**
     * Kept in step with the list: true exactly while the list has entries added since the last
     * flush.
     */
    private boolean logrosPendientes = false; //indica si hay logros pendientes de desbloquear
    private ArrayList<Logro> listaLogrosADesbloquear; //almacena todos los logros a desbloquear

    //Utiliza el patron singleton para poder acceder a una unica instancia durante la ejecucion
    private DesbloqueoLogrosHelper() {
        listaLogrosADesbloquear = new ArrayList<Logro>();
    }

    public static DesbloqueoLogrosHelper getInstance() {
        return DesbloqueoLogrosHelperHolder.instance;
    }

    /**
     * Anade un logro a la lista de logros a desbloquear
     *
     * @param hito logro a desbloquear
     */
    public void anadirLogroADesbloquear(Logro hito) {
        // Duplicates are not filtered; the same achievement added twice is unlocked twice.
        listaLogrosADesbloquear.add(hito);
        logrosPendientes = true;
    }

    /**
     * Recorre la lista de logros para desbloquear los que había pendientes.
     * Llamara al metodo de desbloquear de cada logro
     */
    public void desbloquearLogrosPendientes() {
        // The list is cleared only after every desbloquear call returns; if one throws, all stay
        // pending and earlier ones run again next time.
        if (hayLogrosPendientes()) {
            for (Logro hito : listaLogrosADesbloquear) {
                hito.desbloquear();
            }
            listaLogrosADesbloquear.clear();
            logrosPendientes = false;
        }
    }

    /**
     * Indica si hay logros pendientes por desbloquear
     *
     * @return true si hay logros pendientes
     */
    public boolean hayLogrosPendientes() {
        return logrosPendientes;
    }

    private static class DesbloqueoLogrosHelperHolder {
        private static final DesbloqueoLogrosHelper instance = new DesbloqueoLogrosHelper();
    }
}
