/*
 * Runs the tutorial as a fixed sequence of seven Paso objects in id order, starting on NORMAL_1.
 * siguientePaso moves to the next step, animates its indicator and clears its perfect-tap state.
 * Moving past the last step instead sets the flag telling the caller to go back to the menu. The
 * step-type checks and isMaxIntentosAlcanzado read the current step, and crearJuegoTutorial
 * separately builds a Juego filled with fixed tutorial data.
 */
package com.tormerix.fandanztap.model.juego.tutorial;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.tormerix.fandanztap.R;
import com.tormerix.fandanztap.helper.SesionHelper;
import com.tormerix.fandanztap.model.Album;
import com.tormerix.fandanztap.model.Artista;
import com.tormerix.fandanztap.model.Cancion;
import com.tormerix.fandanztap.model.Entidad;
import com.tormerix.fandanztap.model.Pack;
import com.tormerix.fandanztap.model.juego.Juego;

import java.util.ArrayList;

public class Tutorial extends Entidad
{
    public static final String CARATULA = "caratula_tutorial.png";
    public static final String FONDO = "fondo_tutorial.png";

    private Context context;
    /**
     * Index of pasoActual in listaPasos; it still goes up by one on the call that runs past the
     * end.
     */
    private int contadorPasos = 0;
    private Paso pasoActual;
    private ArrayList<Paso> listaPasos;
    private boolean volverAlMenu = false;

    /**
     * Clears the shared Paso.mensajePerfectoMostrado so a new tutorial starts with step 0's
     * message unseen.
     */
    public Tutorial(Context context){
        this.context = context;
        Paso.mensajePerfectoMostrado = false;
        listaPasos = new ArrayList<>();
        pasoActual = new Paso(context,Paso.NORMAL_1);
        listaPasos.add(pasoActual);
        listaPasos.add(new Paso(context,Paso.NORMAL_2));
        listaPasos.add(new Paso(context,Paso.NORMAL_3));
        listaPasos.add(new Paso(context,Paso.PUNTOS_EXTRA));
        listaPasos.add(new Paso(context,Paso.TRAMPA));
        listaPasos.add(new Paso(context,Paso.MONEDA));
        listaPasos.add(new Paso(context,Paso.MULTIPLE));
    }
    /**
     * Past the last step, get throws IndexOutOfBoundsException; the catch sets volverAlMenu and
     * leaves pasoActual on the last step. From MULTIPLE, for example, contadorPasos becomes 7 and
     * no animation runs.
     */
    public void siguientePaso(View linea, View indicador){
        try {
            contadorPasos++;
            pasoActual = listaPasos.get(contadorPasos);
            pasoActual.animarIndicador(context,linea,indicador);
            pasoActual.reiniciarValores();
        }catch (IndexOutOfBoundsException e){
            volverAlMenu = true;
        }
    }
    public Paso getPaso(){
        return pasoActual;
    }

    public boolean debeVolverAlMenu() {
        return volverAlMenu;
    }

    public void setVolverAlMenu(boolean volverAlMenu) {
        this.volverAlMenu = volverAlMenu;
    }

    /**
     * Reads pasoActual, which the constructor always sets, so it is never null here.
     */
    public boolean isPasoTrampa(){
        return (pasoActual.getId() == Paso.TRAMPA);
    }

    public boolean isPasoMoneda() {
        return (pasoActual.getId() == Paso.MONEDA);
    }

    public boolean isPasoMultiple() {
        return (pasoActual.getId() == Paso.MULTIPLE);
    }

    /**
     * Delegates to the current step, so a true answer also clears that step's perfect-tap
     * counters.
     */
    public boolean isMaxIntentosAlcanzado(){
        return pasoActual.isMaxIntentosAlcanzado();
    }

    /**
     * Crea el juego del tutorial con datos fijos.
     */
    public static Juego crearJuegoTutorial(Activity activity){
        //Crear artista
        Artista artista = new Artista();
        artista.setNombre(activity.getResources().getString(R.string.tutorial));
        // Artist and album both get id 1, named with the tutorial and app-name strings.
        artista.setId(1);
        //Crear album
        Album album = new Album();
        album.setId(1);
        album.setArtista(artista);
        album.setTitulo(activity.getResources().getString(R.string.app_name));
        album.setCaratula(CARATULA);
        //Crear cancion
        Cancion cancion = new Cancion();
        cancion.setTitulo(activity.getResources().getString(R.string.app_name));
        cancion.setAlbum(album);
        // The song streams from a fixed address, gives no coins, has no script URL and a score
        // range of 50 to 70.
        cancion.setEnlace("http://cdn-preview-2.deezer.com/stream/21841dda111b428da7d0546a81211553-2.mp3");
        cancion.setNumeroMonedas(0);
        cancion.setUrlGuion(null);
        cancion.setPuntuacionMinima(50);
        cancion.setPuntuacionMaxima(70);
        //Crear pack
        Pack pack = new Pack();
        // Background and cover use the local file names above; both internet flags are false.
        pack.setImagenFondoJuego(FONDO);
        pack.setFondoDeInternet(false);
        pack.setCaratula(CARATULA);
        pack.setCaratulaDeInternet(false);
        //Crear juego
        Juego juego = new Juego();
        juego.setPack(pack);
        // The player is the user SesionHelper holds at the moment of the call.
        juego.setUsuario(SesionHelper.getInstance().getUsuario());
        juego.setCancion(cancion);

        return juego;
    }
}
