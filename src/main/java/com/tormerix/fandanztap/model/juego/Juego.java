/*
 * Holds the live state of one game: score counters for total, game and combo points, coins and
 * combos, the song step and time, the pause and end flags, the current and next song, the pack,
 * the ranking and the player. The constructor takes the player from the session singleton.
 * reiniciar clears the counters and flags for a new run. setPausado is the only setter with a side
 * effect, sending the new pause state through JuegoInterface.
 */
package com.tormerix.fandanztap.model.juego;

import com.tormerix.fandanztap.helper.SesionHelper;
import com.tormerix.fandanztap.interfaces.JuegoInterface;
import com.tormerix.fandanztap.model.Cancion;
import com.tormerix.fandanztap.model.Entidad;
import com.tormerix.fandanztap.model.Pack;
import com.tormerix.fandanztap.model.Usuario;
import com.tormerix.fandanztap.model.clasificacion.Clasificacion;

import java.util.Date;

public class Juego extends Entidad {

    private static final long serialVersionUID = -8143955991454879110L;

    private int id = 0;
    private int puntosTotales = 0;
    private int puntosJuego = 0;
    private int puntosCombo = 0;
    private int monedas = 0;
    private int pasoCancion = 0;
    private int contadorCombo = 0;
    private int numCombos = 0;

    private long tiempoCancion = 0;

    private boolean cancionFinalizada = false;
    private boolean juegoFinalizado = false;
    private boolean pausado = false;

    /**
     * Unlike the counters, the date, both songs, the user, the pack and the ranking are not
     * touched by reiniciar, so they carry over into a restarted game.
     */
    private Date fecha = null;
    private Cancion cancion = null;
    private Cancion cancionSiguiente = null;
    private Usuario usuario = null;
    private Clasificacion clasificacion;

    private Pack pack;

    /**
     * Reads the session's user once at construction; a later change in the session is not
     * reflected here unless setUsuario is called.
     */
    public Juego() {
        usuario = SesionHelper.getInstance().getUsuario();
    }

    public int getId() {
        return id;
    }

    public Date getFecha() {
        return fecha;
    }

    public void setFecha(Date fecha) {
        this.fecha = fecha;
    }

    public Cancion getCancion() {
        return cancion;
    }

    public void setCancion(Cancion cancion) {
        this.cancion = cancion;
    }

    public Usuario getUsuario() {
        return usuario;
    }

    public void setUsuario(Usuario usuario) {
        this.usuario = usuario;
    }

    public int getMonedas() {
        return monedas;
    }

    public void setMonedas(int monedas) {
        this.monedas = monedas;
    }

    public Pack getPack() {
        return pack;
    }

    public void setPack(Pack pack) {
        this.pack = pack;
    }

    public int getPuntosTotales() {
        return puntosTotales;
    }

    public void setPuntosTotales(int puntosTotales) {
        this.puntosTotales = puntosTotales;
    }

    public int getPuntosJuego() {
        return puntosJuego;
    }

    public void setPuntosJuego(int puntosJuego) {
        this.puntosJuego = puntosJuego;
    }

    public int getPuntosCombo() {
        return puntosCombo;
    }

    public void setPuntosCombo(int puntosCombo) {
        this.puntosCombo = puntosCombo;
    }

    public long getTiempoCancion() {
        return tiempoCancion;
    }

    public void setTiempoCancion(long tiempoCancion) {
        this.tiempoCancion = tiempoCancion;
    }

    public boolean isCancionFinalizada() {
        return cancionFinalizada;
    }

    public void setCancionFinalizada(boolean cancionFinalizada) {
        this.cancionFinalizada = cancionFinalizada;
    }

    public int getPasoCancion() {
        return pasoCancion;
    }

    public void setPasoCancion(int pasoCancion) {
        this.pasoCancion = pasoCancion;
    }

    public boolean isJuegoFinalizado() {
        return juegoFinalizado;
    }

    public void setJuegoFinalizado(boolean juegoFinalizado) {
        this.juegoFinalizado = juegoFinalizado;
    }

    public int getContadorCombo() {
        return contadorCombo;
    }

    public void setContadorCombo(int contadorCombo) {
        this.contadorCombo = contadorCombo;
    }

    public int getNumCombos() {
        return numCombos;
    }

    public void setNumCombos(int numCombos) {
        this.numCombos = numCombos;
    }

    public Cancion getCancionSiguiente() {
        return cancionSiguiente;
    }

    public void setCancionSiguiente(Cancion cancionSiguiente) {
        this.cancionSiguiente = cancionSiguiente;
    }

    public Clasificacion getClasificacion() {
        return clasificacion;
    }

    public void setClasificacion(Clasificacion clasificacion) {
        this.clasificacion = clasificacion;
    }

    /**
     * Sets every counter, the song step and the time to 0 and clears both end flags. It assigns
     * pausado directly, so the game starts paused without the JuegoInterface notification that
     * setPausado sends.
     */
    public void reiniciar() {
        puntosCombo = 0;
        puntosJuego = 0;
        puntosTotales = 0;
        contadorCombo = 0;
        monedas = 0;

        pasoCancion = 0;
        numCombos = 0;
        tiempoCancion = 0;

        cancionFinalizada = false;
        juegoFinalizado = false;
        pausado = true;
    }

    public boolean isPausado() {
        return pausado;
    }

    /**
     * Stores the flag before notifying, and notifies on every call, even when the value is
     * unchanged.
     */
    public void setPausado(boolean pausado) {
        this.pausado = pausado;
        JuegoInterface.notificarJuegoPausado(pausado);
    }
}
