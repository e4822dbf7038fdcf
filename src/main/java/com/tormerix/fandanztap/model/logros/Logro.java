/*
 * Models one game achievement and its unlocking through the Games achievements API, including the
 * chain to the next achievement. Setters fill the fields, then comprobar compares a user count
 * against numeroMinimo; on success desbloquear sends the unlock, and revelarLogroSiguiente reveals
 * logroSiguiente. When the API client is not connected, desbloquear starts a connection and hands
 * the achievement to DesbloqueoLogrosHelper instead. The local estado field stops a second in-app
 * notice, and the static sePuedeMostrarAviso flag silences all notices at once.
 */
package com.tormerix.fandanztap.model.logros;

import android.app.Activity;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.tormerix.fandanztap.FandanzTapApplication;
import com.tormerix.fandanztap.R;
import com.tormerix.fandanztap.activities.MenuFragmentActivity;
import com.tormerix.fandanztap.config.Constantes;
import com.tormerix.fandanztap.helper.DesbloqueoLogrosHelper;
import com.tormerix.fandanztap.helper.SesionHelper;
import com.tormerix.fandanztap.model.Aviso;

import java.io.Serializable;

public class Logro implements Serializable {

    /**
     * Static, so it is shared by every Logro: setting it false suppresses the notice for all
     * achievements, not just one.
     */
    public static boolean sePuedeMostrarAviso = true;

    public enum TIPO {
        CANCION, COMBO, PUNTOS, PACK_SUPERADO, COMPRA_REAL, COMPRA_VIRTUAL, ESPECIAL, MEDALLA_TOTAL, MEDALLA_ORO
    }

    private String id;
    private String descripcion;
    private String nombre;
    private String imgDescubiertoUrl;
    private TIPO tipo;
    private int numeroMinimo;
    /**
     * Holds an Achievement state constant; desbloquear compares it with STATE_UNLOCKED and sets it
     * after the first successful send.
     */
    private int estado;

    /**
     * Null means there is no chained achievement; revelarLogroSiguiente then does nothing.
     */
    private Logro logroSiguiente = null;

    private FandanzTapApplication app;
    private SesionHelper sesionHelper;

    /**
     * Each construction fetches the application and session singletons and asks the session to
     * reconnect to the Google API client.
     */
    public Logro() {
        app = FandanzTapApplication.getInstance();
        sesionHelper = SesionHelper.getInstance();
        sesionHelper.reconectarGoogle();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        // The text "null" becomes an empty id, and desbloquear skips the unlock for an empty id. A
        // null argument throws here.
        if (id.equals("null")) {
            this.id = "";
        } else {
            this.id = id;
        }
    }

    public int getEstado() {
        return estado;
    }

    public void setEstado(int estado) {
        this.estado = estado;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getImgDescubiertoUrl() {
        return imgDescubiertoUrl;
    }

    public void setImgDescubiertoUrl(String imgDescubiertoUrl) {
        this.imgDescubiertoUrl = imgDescubiertoUrl;
    }

    public void desbloquear() {
        // Unlocking applies only to a signed-in user who is not a guest; in every other case the
        // call does nothing.
        if (sesionHelper.getUsuario() != null && !sesionHelper.getUsuario().esInvitado()) {
            if (sesionHelper.isGApiClientConnected()) {
                if (getId() != null && !getId().equals("")) {
                    Games.Achievements.unlock(sesionHelper.getGoogleApiClient(), getId());
                    // The notice is shown only while estado is not unlocked; then it is recorded as unlocked.
                    if (estado != Achievement.STATE_UNLOCKED) {
                        mostrarAvisoLogro(this);
                        estado = Achievement.STATE_UNLOCKED;
                    }
                }
            } else {
                // While disconnected, nothing is sent and no notice is shown; the achievement is
                // queued so it can be unlocked once the connection exists.
                sesionHelper.conectarGoogle();
                DesbloqueoLogrosHelper.getInstance().anadirLogroADesbloquear(this);
            }
        }
    }

    protected void revelarLogroSiguiente(Logro logroSiguiente) {
        // Revealing is not queued: if the client is disconnected at this moment, the next
        // achievement stays hidden.
        if (sesionHelper.isGApiClientConnected() && logroSiguiente != null) {
            Games.Achievements.revealImmediate(sesionHelper.getGoogleApiClient(), logroSiguiente.getId());
        }
    }

    public TIPO getTipo() {
        return tipo;
    }

    public void setTipo(TIPO tipo) {
        this.tipo = tipo;
    }

    public int getNumeroMinimo() {
        return numeroMinimo;
    }

    public void setNumeroMinimo(int numeroMinimo) {
        this.numeroMinimo = numeroMinimo;
    }

    public Logro getLogroSiguiente() {
        return logroSiguiente;
    }

    public void setLogroSiguiente(Logro logroSiguiente) {
        this.logroSiguiente = logroSiguiente;
    }

    /**
     * Inclusive: with numeroMinimo 10, a count of 10 already unlocks. The unlock is sent on every
     * call that meets the threshold; its notice shows only the first time.
     */
    public void comprobar (int numeroUsuario) {
        if (numeroUsuario >= numeroMinimo) {
            desbloquear();
            revelarLogroSiguiente(logroSiguiente);
        }
    }

    private void mostrarAvisoLogro(Logro logro) {
        // The notice needs the current activity to be a MenuFragmentActivity, because it is shown
        // through that activity's mostrarAviso. On any other screen, or with no activity, it is
        // skipped, but estado is still set to unlocked.
        if (sePuedeMostrarAviso) {
            Activity activityActual = FandanzTapApplication.getInstance().getActivityActual();
            if (activityActual != null && activityActual instanceof MenuFragmentActivity) {
                Aviso avisoLogro = new Aviso();
                avisoLogro.setUrlImagen(logro.getImgDescubiertoUrl());
                avisoLogro.setTituloAviso(logro.getNombre() + "");
                avisoLogro.setTextoAviso(logro.getDescripcion() + "");
                avisoLogro.setConBoton(true);
                // The notice's button offers to share the achievement; its action is
                // COMPARTIR_LOGRO_AVISO.
                avisoLogro.setTextoBoton(activityActual.getResources().getString(R.string.compartir));
                avisoLogro.setIdImageBoton(R.drawable.gplus_white_28);
                avisoLogro.setVaciarBackStack(false);
                avisoLogro.setAccionDestino(Constantes.ACCION_DESTINO.COMPARTIR_LOGRO_AVISO);
                ((MenuFragmentActivity)activityActual).mostrarAviso(avisoLogro, false);
            }
        }
    }

}
