/*
 * Raises MenuFragmentActivity.atrasPulsado for about half a second and then lowers it again. The
 * flag is set in onPreExecute, on the UI thread, before the background sleep starts.
 */
package com.tormerix.fandanztap.tasks;

import android.os.AsyncTask;

import com.tormerix.fandanztap.activities.MenuFragmentActivity;

public class CancelarBotonAtrasTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        MenuFragmentActivity.atrasPulsado = true;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // An interrupt only shortens the wait; the flag is still cleared afterward.
            Thread.sleep(500);
        } catch (InterruptedException e) {

        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        MenuFragmentActivity.atrasPulsado = false;
    }
}
