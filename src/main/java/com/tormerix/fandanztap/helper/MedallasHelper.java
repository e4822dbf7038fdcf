/*
 * Stores the player's per-song ranking positions parsed from server JSON and passes medal updates
 * to one registered listener. setJsonArrayCanciones appends one Medalla for each song of a pack.
 * getTipoMedalla and getPosicionUsuario find entries by pack and song and hide them from guest
 * users, and vaciarListaMedallas resets the store. The shared instance comes from a lazy holder,
 * and each setMedallasListener call replaces the previous listener.
 */
package com.tormerix.fandanztap.helper;

import com.tormerix.fandanztap.model.Medalla;
import com.tormerix.fandanztap.model.Usuario;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class MedallasHelper {

    private ArrayList<Medalla> listaMedallas;
    private MedallasInterface medallasListener;

    public MedallasHelper(){
        listaMedallas = new ArrayList<>();
    }

    public static MedallasHelper getInstance(){
        return MedallasHelperHolder.instance;
    }

    private static class MedallasHelperHolder {
        private static final MedallasHelper instance = new MedallasHelper();
    }

    /**
     * Each element must have int fields "idcancion" and "pos"; an element that fails to parse is
     * logged and skipped while the rest continue. Entries are appended rather than replaced, so
     * after repeated calls for a pack the lookups return the first matching entry. The listener is
     * told after every added medal.
     */
    public void setJsonArrayCanciones(int idPack, JSONArray jsonArrayCanciones){
        for (int i = 0; i < jsonArrayCanciones.length(); i++) {
            try{
                Medalla medalla = new Medalla();
                medalla.setIdPack(idPack);

                int idCancion = jsonArrayCanciones.getJSONObject(i).getInt("idcancion");
                int posUsuario = jsonArrayCanciones.getJSONObject(i).getInt("pos");

                medalla.setIdCancion(idCancion);
                medalla.setPosUsuario(posUsuario);

                listaMedallas.add(medalla);
                notificarMedallasActualizadas();
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the first entry matching both pack and song. Guests get SIN_MEDALLA even when an
     * entry exists, and so does any song with no entry.
     */
    public Medalla.TIPO getTipoMedalla(int idPack, int idCancion){
        for (Medalla m : listaMedallas){
            if (m.getIdCancion() == idCancion && m.getIdPack() == idPack){
                Usuario usuario = SesionHelper.getInstance().getUsuario();
                return (usuario.esInvitado()) ? Medalla.TIPO.SIN_MEDALLA : m.getTipo();
            }
        }
        return Medalla.TIPO.SIN_MEDALLA;
    }

    /**
     * Returns 0 both for guests and for songs with no entry, so 0 never means a real ranking
     * position.
     */
    public int getPosicionUsuario(int idPack, int idCancion){
        for (Medalla m : listaMedallas){
            if (m.getIdCancion() == idCancion && m.getIdPack() == idPack){
                Usuario usuario = SesionHelper.getInstance().getUsuario();
                return (usuario.esInvitado()) ? 0 : m.getPosUsuario();
            }
        }
        return 0;
    }

    public void vaciarListaMedallas(){
        if (listaMedallas != null && listaMedallas.size() > 0){
            listaMedallas.clear();
        }
    }

    /**
     * The three counts are not stored here; they go straight to the listener, followed by the
     * general update callback.
     */
    public void setNumMedallas(int numOro, int numPlata, int numBronce){
        notificarActualizarMedallas(numOro, numPlata, numBronce);
        notificarMedallasActualizadas();
    }

    public void setMedallasListener(MedallasInterface listener){
        this.medallasListener = listener;
    }

    private void notificarMedallasActualizadas(){
        if (medallasListener != null){
            medallasListener.medallasActualizadas();
        }
    }

    private void notificarActualizarMedallas(int numOro, int numPlata, int numBronce){
        if (medallasListener != null){
            medallasListener.actualizarNumMedallas(numOro, numPlata, numBronce);
        }
    }

    /**
     * Callbacks for the single listener: one for any change to the stored medals and one carrying
     * new gold, silver and bronze totals.
     */
    public interface MedallasInterface {
        void medallasActualizadas();
        void actualizarNumMedallas(int numOro, int numPlata, int numBronce);
    }
}
