/*
 * Checks whether the device has a connected active network through Android's ConnectivityManager,
 * and passes bandwidth-quality changes from the connection-class library on to one listener. The
 * listener sits in a static field, so every Conexion instance shares it. setConexionListener
 * registers this object with the ConnectionClassManager and removeConexionListener unregisters it.
 * onBandwidthStateChange forwards each reported ConnectionQuality only while a listener is set,
 * and otherwise just logs.
 */
package com.tormerix.fandanztap.util.red;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.facebook.network.connectionclass.ConnectionClassManager;
import com.facebook.network.connectionclass.ConnectionQuality;
import com.tormerix.fandanztap.debug.Logging;

/*
 * Esta clase tiene el único fin de permitir la comprobación del estado de la conexión
 */
public class Conexion implements ConnectionClassManager.ConnectionClassStateChangeListener {
    private static Conexion conexion = null;
    /**
     * Static, so a listener set through one instance is the one that any registered instance
     * notifies.
     */
    private static ConexionListener conexionListener;
    private ConnectionClassManager mConnectionClassManager;

    public Conexion() {
        mConnectionClassManager = ConnectionClassManager.getInstance();
    }

    /**
     * Obtiene la instancia del Singleton
     *
     * @return instancia de la clase Conexion
     */
    static public Conexion getInstance() {
        // Created on the first call; later calls return the same object.
        if (conexion == null)
            conexion = new Conexion();
        return conexion;
    }

    public static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public static boolean estaConectado(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        // getActiveNetworkInfo gives null when no network is active, so null counts as not
        // connected.
        return (info != null && info.isConnected());
    }

    public static boolean estaDisponibleServidor() {
        return true;
    }

    @Override
    public void onBandwidthStateChange(ConnectionQuality bandwidthState) {
        Logging.getInstance().showErrorLog(getClass(), "(conexion) Ha cambiado la calidad: " + bandwidthState.toString());
        if (conexionListener != null) {
            Logging.getInstance().showErrorLog(getClass(), "(conexion) conexionListener no nulo");
            conexionListener.nuevaCalidadConexion(bandwidthState);
        } else
            Logging.getInstance().showErrorLog(getClass(), "(conexion) conexionListener NULO");
    }

    public void setConexionListener(ConexionListener conexionListenerRecibido) {
        conexionListener = conexionListenerRecibido;
        mConnectionClassManager.register(this);
        // Registration happens before this check, so a null argument registers and then at once
        // unregisters, leaving neither a listener nor a registration.
        if (conexionListenerRecibido == null) {
            removeConexionListener();
        }
    }

    public void removeConexionListener() {
        conexionListener = null;
        mConnectionClassManager.remove(this);
    }

    /**
     * Callbacks de la conexion
     */
    public interface ConexionListener {
        void nuevaCalidadConexion(ConnectionQuality connectionQuality);
    }

}
