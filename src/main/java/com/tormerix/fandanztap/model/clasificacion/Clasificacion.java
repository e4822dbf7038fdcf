package com.tormerix.fandanztap.model.clasificacion;

import com.tormerix.fandanztap.model.Amigo;
import com.tormerix.fandanztap.model.Cancion;
import com.tormerix.fandanztap.model.Entidad;
import com.tormerix.fandanztap.tasks.EnviarPushTask;

import java.util.ArrayList;

public class Clasificacion extends Entidad {

    private ArrayList<Posicion> clasificacion = new ArrayList<Posicion>();

    public void anadirAmigoPosicion(Posicion posicion) {
        // The list index is taken from the entry's puesto, so entries must arrive in ascending
        // puesto order starting at 0, or add throws IndexOutOfBoundsException.
        clasificacion.add(posicion.getPuesto(), posicion);
    }

    public int size() {
        return clasificacion.size();
    }

    public ArrayList<Posicion> toArrayList() {
        return this.clasificacion;
    }

    /**
     * Returns a 1-based rank: the first entry whose score the user ties or beats, or the user's
     * own entry. With scores 500, 300 and 120 plus 300, the result is 2.
     */
    public int getPosicionUsuario(int idUsuario, int puntuacion) {
        int pos = 1;
        for (Posicion posicion : clasificacion) {
            // si mi puntuación es mayor o igual que la del amigo o
            // el amigo soy yo, entonces devuelvo el puesto
            if (puntuacion >= posicion.getPuntuacion() || posicion.getIdApp() == idUsuario) {
                return pos;
            }
            pos++;
        }
        // si son menos de 3 amigos tambien puedo entrar detrás del ultimo,
        // pero si el ultimo ya soy yo mantengo ese puesto
        if (clasificacion.size() > 0 && clasificacion.size() < 3 && puntuacion > 0) {
            if (clasificacion.get(clasificacion.size() - 1).getIdApp() == idUsuario) {
                pos = clasificacion.size();
            } else {
                pos = clasificacion.size() + 1;
            }
        } else {
            pos = -1;
        }
        return pos;
    }

    /**
     * Returns the stored puesto rather than the list index, or -1 if the user is absent or the
     * list is empty.
     */
    public int getPosicionUsuario(int idUsuario) {
        int puesto = -1;
        for (Posicion posicion : clasificacion) {
            if (posicion.getIdApp() == idUsuario) {
                return posicion.getPuesto();
            }
        }
        return puesto;
    }

    /**
     * Takes a 1-based position. Anything outside 1..size returns null instead of throwing.
     */
    public Posicion getPosicion(int posicion) {
        Posicion pos = null;
        // Since the field is initialised at construction, the null check only guards a later
        // reassignment.
        if (clasificacion != null && clasificacion.size() > 0 && ((posicion - 1) < clasificacion.size()) && posicion > 0) {
            pos = clasificacion.get(posicion - 1);
        }
        return pos;
    }

    public void notificarAmigosSuperados(int idUsuario, Cancion cancion,
            Clasificacion clasificacionInicial, Clasificacion clasificacionActualizada) {
        ArrayList<Amigo> listaAmigos = new ArrayList<Amigo>();
        int posicionInicialUsuario = clasificacionInicial.getPosicionUsuario(idUsuario);
        int posicionFinalUsuario = clasificacionActualizada.getPosicionUsuario(idUsuario);
        // Push notifications are sent only when the user's stored puesto changed and the user
        // appears in the updated ranking.
        if (posicionInicialUsuario != posicionFinalUsuario && posicionFinalUsuario != -1) {
            // The loop starts at the list index equal to the user's final puesto. It skips the
            // user's own entry, anyone whose puesto is not strictly greater and, if the user was
            // already ranked, anyone who was below the user before the game.
            for (int i = posicionFinalUsuario; i < clasificacionActualizada.size(); i++) {
                if (clasificacionActualizada.toArrayList().get(i).getIdApp() != idUsuario
                        && posicionFinalUsuario < clasificacionActualizada.toArrayList().get(i)
                                .getPuesto()
                        && (posicionInicialUsuario == -1 || clasificacionActualizada.toArrayList().get(i)
                                .getPuesto() <= posicionInicialUsuario)) {
                    listaAmigos.add(clasificacionActualizada.toArrayList().get(i));
                }
            }
            // The task is started even when no friend qualified, so it may receive an empty list.
            new EnviarPushTask(listaAmigos, cancion).execute();
        }
    }
}
