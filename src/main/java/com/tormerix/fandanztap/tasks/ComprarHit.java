/*
 * Runs a song unlock and a coin sync at the same time and reports one combined result. Both tasks
 * report back through the listener callbacks this class implements. Each callback records its
 * outcome and counts down tasksEnCurso; when the count reaches zero, the listener gets true only
 * if both tasks succeeded. Call setComprarHitListener before iniciarProceso, or the start and end
 * events are not delivered.
 */
package com.tormerix.fandanztap.tasks;

import com.tormerix.fandanztap.FandanzTapApplication;
import com.tormerix.fandanztap.model.Cancion;
import com.tormerix.fandanztap.model.Pack;
import com.tormerix.fandanztap.model.Usuario;

public class ComprarHit implements DesbloquearCancionTask.DesbloquearCancionListener, SyncMonedasTask.SyncMonedasListener {

    public interface ComprarHitListener {
        void iniciaProcesoDeCompra();
        void terminaProcesoDeCompra(boolean resultado, Cancion cancion);
    }

    private ComprarHitListener comprarHitListener;

    private DesbloquearCancionTask desbloquearCancionTask;
    private SyncMonedasTask syncMonedasTask;
    /**
     * Counts the tasks that have not reported yet; taskTerminado acts once it reaches 0.
     */
    private int tasksEnCurso = 0;

    // Resultado de los tasks. Pueden ser true o false.
    private boolean resultadoDesbloqueo = false;
    private boolean resultadoMonedas = false;

    // Si terminan todos bien, este resultado sera true.
    private boolean resultadoProceso = false;

    private Cancion cancion;

    public ComprarHit(Usuario usuario, Pack pack, Cancion cancion) {
        this.cancion = cancion;
        desbloquearCancionTask = new DesbloquearCancionTask(usuario, cancion, pack, true);
        desbloquearCancionTask.setDesbloquearCancionListener(this);
        // The song price is passed to the coin sync.
        syncMonedasTask = new SyncMonedasTask(FandanzTapApplication.getInstance().getActivityActual(), usuario, false, cancion.getPrecio());
        syncMonedasTask.setSyncMonedasListener(this);
    }

    public void iniciarProceso() {
        if (comprarHitListener != null) {
            comprarHitListener.iniciaProcesoDeCompra();
        }
        desbloquearCancionTask.execute();
        syncMonedasTask.execute();
        tasksEnCurso = 2;
    }

    @Override
    public void cancionDesbloqueada() {
        resultadoDesbloqueo = true;
        taskTerminado();
    }

    @Override
    public void errorDesbloqueandoCancion() {
        resultadoDesbloqueo = false;
        taskTerminado();
    }

    @Override
    public void monedasSincronizadas() {
        resultadoMonedas = true;
        taskTerminado();
    }

    @Override
    public void errorSincronizandoMonedas() {
        resultadoMonedas = false;
        taskTerminado();
    }

    private void taskTerminado() {
        tasksEnCurso--;
        // Comprobamos si es el último task
        if (tasksEnCurso == 0) {
            // Example: the unlock succeeds but the coin sync fails, so resultadoMonedas is false
            // and the listener receives false together with the song.
            if (resultadoMonedas && resultadoDesbloqueo) {
                resultadoProceso = true;
            }
            if (comprarHitListener != null) {
                comprarHitListener.terminaProcesoDeCompra(resultadoProceso, cancion);
            }
        }
    }

    public void setComprarHitListener(ComprarHitListener comprarHitListener) {
        this.comprarHitListener = comprarHitListener;
    }

}
