/*
 * Sends a form-encoded POST to a given URL and returns the first line of the reply. It first
 * checks through Conexion.estaConectado that the device has a connected network. The Context
 * passed to the constructor is used only for that check. Timeouts and other I/O failures are
 * logged and yield null, so callers must treat null as failure.
 */
package com.tormerix.fandanztap.util.red;

import android.content.Context;

import com.tormerix.fandanztap.debug.Logging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Utilidades de comunicación con servidor remoto
 */
public class HttpManager {
    private Context context;

    public HttpManager(Context context) {
        this.context = context;
    }

    /**
     * Returns the first response line decoded as ISO-8859-1. It returns null when offline, on an
     * I/O failure, or when the body is empty, since readLine gives null at end of stream. params
     * is written as the body unchanged, so it must already be URL-encoded; a null or empty value
     * sends no body.
     */
    public String conectar(URL url, String params) {
        if (Conexion.estaConectado(context)) {
            try {
                Logging.getInstance().showErrorLog(getClass(), "Sin Proxy");
                HttpURLConnection myconn = (HttpURLConnection) url.openConnection();
                myconn.setDoInput(true);
                myconn.setDoOutput(true);
                myconn.setRequestMethod("POST");
                myconn.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded;");
                BufferedReader bufferedReader;
                //Establecémos la conexión
                myconn.connect();
                if (params != null && !params.equals("")) {
                    OutputStreamWriter wr = new OutputStreamWriter(myconn.getOutputStream());
                    wr.write(params);
                    wr.flush();
                    wr.close();
                }
                //Leemos la respuesta
                bufferedReader = new BufferedReader(new InputStreamReader(myconn.getInputStream(), "ISO-8859-1"), 8);
                String linea = bufferedReader.readLine();
                bufferedReader.close();
                Logging.getInstance().showErrorLog(getClass(), "Recibido del servidor: " + linea);
                return linea;
            } catch (SocketTimeoutException e) {
                Logging.getInstance().showErrorLog(getClass(), "No se ha podido conectar con el servidor");
                Logging.getInstance().showErrorLog(getClass(), "(SocketTimeoutException) " + e.getClass().getSimpleName() + " " + e.getMessage());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Logging.getInstance().showErrorLog(getClass(), "(UnsupportedEncodingException) " + e.getClass().getSimpleName() + " " + e.getMessage());
            } catch (ProtocolException e) {
                e.printStackTrace();
                Logging.getInstance().showErrorLog(getClass(), "(ProtocolException) " + e.getClass().getSimpleName() + " " + e.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
                Logging.getInstance().showErrorLog(getClass(), "(IOException) " + e.getClass().getSimpleName() + " " + e.getMessage());
            }
        } else {
            Logging.getInstance().showErrorLog(getClass(), "Sin conexión a internet");
        }

        // Reached on every failure path, since a successful read returns earlier.
        return null;
    }
}
