package com.tormerix.fandanztap.helper;

import com.tormerix.fandanztap.FandanzTapApplication;
import com.tormerix.fandanztap.model.Usuario;
import com.tormerix.fandanztap.model.encuesta.Encuesta;
import com.tormerix.fandanztap.model.encuesta.Respuesta;
import com.tormerix.fandanztap.tasks.SyncRespuestaTask;

/**
 * Clase que controla todo lo relacionado con las encuestas
 */
public class EncuestaHelper {
    /**
     * Survey state kept in memory per process; shown, answered and session counts persist in
     * shared preferences keyed by survey id.
     */
    private Encuesta encuestaActiva;
    private boolean hayEncuesta = false;
    private boolean debeMostrarEncuesta = false;
    private EncuestaListener encuestaListener;
    private boolean aumentarVezEncuesta = false;

    /**
     * Obtiene la instancia del helper
     *
     * @return la instancia de EncuestaHelper
     */
    public static EncuestaHelper getInstance() {
        return EncuestaHelperHolder.instance;
    }

    /**
     * Obtiene la encuesta activa
     *
     * @return la encuesta activa
     */
    public Encuesta getEncuesta() {
        return encuestaActiva;
    }

    /**
     * Establece la encuesta activa
     *
     * @param encuesta encuesta activa
     */
    public void setEncuesta(Encuesta encuesta) {
        encuestaActiva = encuesta;
        // An answered survey is never shown again; a null survey takes the first branch but ends
        // in the else below.
        if (encuestaActiva == null || !isEncuestaRespondida(encuestaActiva.getId())) {
            // si la encuesta tiene respuestas existentes o no
            if (encuestaActiva != null && encuestaActiva.getRespuestas().size() > 0) {
                // For types other than TERCER_INICIO and SIEMPRE nothing is shown, but hayEncuesta
                // is still set. A previous survey's show flag does not carry over.
                hayEncuesta = true;
                debeMostrarEncuesta = false;
                if (encuestaActiva.getTipo() == Encuesta.TIPO.TERCER_INICIO) {
                    // The counter starts at 0, so the survey shows from the third session onward:
                    // counts 0 and 1 increment, 2 shows.
                    if (getNumIniciosSesionEncuesta(encuestaActiva.getId()) >= 2) {
                        comprobarMostrarEncuesta();
                    } else {
                        // Only increments if setDebeAumentarVezEncuesta(true) was called before
                        // and the survey has not been shown.
                        aumentarNumInicioSesionEncuesta();
                    }
                } else if (encuestaActiva.getTipo() == Encuesta.TIPO.SIEMPRE) {
                    comprobarMostrarEncuesta();
                }
            } else {
                // Every path sets hayEncuesta true, even for a null survey or one with no answers.
                hayEncuesta = true;
                debeMostrarEncuesta = false;
            }
        } else {
            hayEncuesta = true;
            debeMostrarEncuesta = false;
        }
    }


    private void comprobarMostrarEncuesta() {
        // Skips showing while the current activity is finishing or destroyed, so the listener
        // never receives a dialog request it cannot display.
        if (!FandanzTapApplication.getInstance().estaFinalizandoActivityODestruida() && !isEncuestaRespondida(encuestaActiva.getId())) {
            debeMostrarEncuesta = true;
            //notifica a la actividad que se debe mostrar la encuesta
            notificarMuestraEncuesta();
        }
    }

    /**
     * Indica si se debe mostrar la encuesta
     *
     * @return true si se debe mostrar la encuesta
     */
    public boolean seDebeMostrarEncuesta() {
        Usuario user = SesionHelper.getInstance().getUsuario();
        // Guests and sessions without a user never see a survey, whatever debeMostrarEncuesta
        // holds.
        if (user != null && !user.esInvitado() && hayEncuesta) {
            return debeMostrarEncuesta;
        } else {
            return false;
        }
    }


    /**
     * Responde una encuesta
     *
     * @param respuestaSeleccionada respuesta seleccionada
     */
    public void responderEncuesta(Respuesta respuestaSeleccionada) {
        // Sends the answer asynchronously with the survey active at this moment.
        new SyncRespuestaTask(encuestaActiva, respuestaSeleccionada).execute();
    }

    /**
     * Establece si se debe aumentar la vez que se ha acabado una partida o no
     *
     * @param aumentar true si se debe aumentar la cuenta de vez.
     */
    public void setDebeAumentarVezEncuesta(boolean aumentar) {
        aumentarVezEncuesta = aumentar;

    }

    public int getNumIniciosSesionEncuesta(int id) {
        // Key built per survey id, shared with aumentarNumInicioSesionEncuesta and
        // resetearCuentaVecesEncuesta.
        return AppSharedPreferencesHelper.getInstance().getInt("num_sesiones_iniciadas_para_mostrar_encuesta_ID_" + id);
    }

    /*
    Aumenta el numero de inicios de sesion asociados a una encuesta
     */
    public void aumentarNumInicioSesionEncuesta() {
        if (encuestaActiva != null && !isEncuestaMostrada(encuestaActiva.getId()) && aumentarVezEncuesta) {
            AppSharedPreferencesHelper.getInstance().getAppSharedPreferences().edit().
                    putInt("num_sesiones_iniciadas_para_mostrar_encuesta_ID_" + encuestaActiva.getId(),
                            getNumIniciosSesionEncuesta(encuestaActiva.getId()) + 1).commit();
            // The flag is consumed, so one call to setDebeAumentarVezEncuesta allows at most one
            // increment.
            aumentarVezEncuesta = false;
        }
    }

    public void resetearCuentaVecesEncuesta(int encuestaId) {
        AppSharedPreferencesHelper.getInstance().getAppSharedPreferences().edit().remove("num_sesiones_iniciadas_para_mostrar_encuesta_ID_" + encuestaId).commit();
    }


    /**
     * Indica si la encuesta ya ha sido mostrada
     *
     * @param encuestaId id de la encuesta
     * @return true si la encuesta ya se ha mostrado
     */
    public boolean isEncuestaMostrada(int encuestaId) {
        return AppSharedPreferencesHelper.getInstance().getBoolean("encuesta_mostrada_ID_" + encuestaId);
    }


    /**
     * Establece la encuesta como ya mostrada
     *
     * @param encuestaId id de la encuesta
     * @param mostrada   true si ya se ha mostrado
     */
    public void setEncuestaMostrada(int encuestaId, boolean mostrada) {
        AppSharedPreferencesHelper.getInstance().getAppSharedPreferences().edit().putBoolean("encuesta_mostrada_ID_" + encuestaId, mostrada).commit();
    }


    /**
     * Establece la encuesta como ya respondida
     *
     * @param encuestaId id de la encuesta
     * @param respondida true si ya se ha respondido
     */
    public void setEncuestaRespondida(int encuestaId, boolean respondida) {
        AppSharedPreferencesHelper.getInstance().getAppSharedPreferences().edit().putBoolean("encuesta_respondida_ID_" + encuestaId, respondida).commit();
        // Answering also clears the session counter for that survey.
        resetearCuentaVecesEncuesta(encuestaId);
    }


    /**
     * Indica si la encuesta ya ha sido respondida
     *
     * @param encuestaId id de la encuesta
     * @return true si la encuesta ya ha sido respondida
     */
    public boolean isEncuestaRespondida(int encuestaId) {
        return AppSharedPreferencesHelper.getInstance().getBoolean("encuesta_respondida_ID_" + encuestaId);
    }

    public void setEncuestaListener(EncuestaListener listener) {
        encuestaListener = listener;
    }

    /**
     * Notifica al listener registrado que se debe mostrar la encuesta activa.
     */
    public void notificarMuestraEncuesta() {
        // Without a registered listener the request is dropped; debeMostrarEncuesta stays true for
        // later polling.
        if (encuestaListener != null) {
            encuestaListener.mostrarEncuesta(encuestaActiva);
        }

    }

    public void eliminarEncuestaListener() {
        encuestaListener = null;
    }


    private static class EncuestaHelperHolder {
        private static final EncuestaHelper instance = new EncuestaHelper();
    }

    /**
     * Clase que define la callback a una encuesta mostrada
     */
    public interface EncuestaListener {
        void mostrarEncuesta(Encuesta encuesta);
    }

}
