/*
 * Base for model classes: it makes them Serializable and gives subclasses a helper that logs at
 * error level.
 */
package com.tormerix.fandanztap.model;

import android.util.Log;

import java.io.Serializable;

public class Entidad implements Serializable {

    private static final long serialVersionUID = 1L;

    protected void showLog(String tag, String msg){
        Log.e(tag, msg);
    }

}
