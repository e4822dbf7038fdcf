/*
 * Checks under Robolectric that a result sync started with no active network reports the server
 * error as a toast over the activity the application tracks as current. The test builds a login
 * activity and confirms the application records it as current. It then removes the network, runs
 * the task and pumps the main looper until a toast appears.
 */
package com.tormerix.fandanztap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.tormerix.fandanztap.activities.LoginActivity;
import com.tormerix.fandanztap.model.Cancion;
import com.tormerix.fandanztap.model.Pack;
import com.tormerix.fandanztap.model.Usuario;
import com.tormerix.fandanztap.model.juego.Juego;
import com.tormerix.fandanztap.tasks.SyncResultado;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FandanzTapApplicationTest {

    /**
     * Sin conexión, SyncResultado termina con resultado null sin haberse registrado como tarea en
     * curso; la aplicación lo acepta y muestra el error del servidor sobre la activity actual.
     */
    @Test
    public void resultadoSinConexionMuestraErrorSobreLaActivityActual() throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        FandanzTapApplication app = FandanzTapApplication.getInstance();
        // This assertion ties the toast's target to this login activity, so reading the expected
        // string from login matches what is shown.
        assertSame(login, app.getActivityActual());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        Juego juego = new Juego();
        juego.setUsuario(new Usuario());
        juego.setCancion(new Cancion());
        juego.setPack(new Pack());
        new SyncResultado(app.getActivityActual(), juego).execute();

        // Polls at most 500 times with a 10 ms sleep, about five seconds. The task runs on a
        // background thread and posts its result to the main looper, which only runs when it is
        // idled here.
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(login.getString(R.string.api_error), ShadowToast.getTextOfLatestToast());
    }
}
