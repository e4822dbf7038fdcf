/*
 * Keeps the player's Google Play Games achievements in memory as Logro objects and checks the
 * player's counters against them. crearListaLogros starts a background load through the Games API.
 * When it finishes on the UI thread, each returned achievement becomes a Logro in listaLogros, and
 * asignarDatosLogros then tags the entries by category, sets their minimum counts and links each
 * tier to the next. comprobarLogrosAcumulables, comprobarLogrosMedallas and desbloquearLogro all
 * look entries up in that shared list, so they only reach real achievements once a load has
 * completed. The single instance is built on first use and keeps the activity and session helper
 * current at that moment.
 */
package com.tormerix.fandanztap.helper;

import android.app.Activity;
import android.os.AsyncTask;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.tormerix.fandanztap.FandanzTapApplication;
import com.tormerix.fandanztap.R;
import com.tormerix.fandanztap.model.Usuario;
import com.tormerix.fandanztap.model.logros.Logro;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class LogrosHelper {

    private static final String TAG = LogrosHelper.class.getSimpleName();

    /**
     * Replaced by a new empty list each time a load starts and filled on the UI thread when the
     * load returns.
     */
    private ArrayList<Logro> listaLogros;
    /**
     * Starts false and is only read and written through isHayQueAbrir and setHayQueAbrir; nothing
     * else in this class acts on it.
     */
    private boolean hayQueAbrir;
    private FandanzTapApplication app;
    /**
     * Captured once in the constructor and used here only to read the string resources that hold
     * achievement ids.
     */
    private Activity activity;
    private SesionHelper sesionHelper;

    /**
     * Runs once, on the first getInstance call, and asks the session helper to reconnect to Google
     * before any load is started.
     */
    private LogrosHelper(){
        hayQueAbrir = false;
        app = FandanzTapApplication.getInstance();
        activity = app.getActivityActual();
        sesionHelper = SesionHelper.getInstance();
        sesionHelper.reconectarGoogle();
        listaLogros = new ArrayList<>();
    }

    /**
     * Returns the single instance from the holder class, so the constructor runs only when this is
     * first called.
     */
    public static LogrosHelper getInstance(){
        return LogrosHelperHolder.instance;
    }

    /**
     * The JVM initialises this holder on first access, which makes creation of the instance lazy
     * and thread-safe without locking.
     */
    private static class LogrosHelperHolder {
        private static final LogrosHelper instance = new LogrosHelper();
    }

    /**
     * Searches the list linearly and calls equals on the given id, so id must not be null. With no
     * match it returns a new detached Logro with an empty id instead of null, so callers can use
     * setters without checks; for example, before any load the list is empty and every lookup
     * yields such a placeholder, whose changes are not kept anywhere.
     */
    public Logro getLogroPorId(String id){
        Logro logro;
        if (listaLogros != null) {
            for (int i = 0; i < listaLogros.size(); i++) {
                logro = listaLogros.get(i);
                if (id.equals(logro.getId())) {
                    return logro;
                }
            }
        }
        logro = new Logro();
        logro.setId("");
        return logro;
    }

    /**
     * esLogin becomes the forceReload argument of Achievements.load, so passing true asks for
     * fresh data from the network rather than the cached copy.
     */
    public void crearListaLogros(boolean esLogin){
        new ObtenerDetallesLogros().execute(esLogin);
    }

    /**
     * Each assigner looks entries up by resource id and changes the Logro objects already in the
     * list, so this must run only after the list has been filled.
     */
    private void asignarDatosLogros(){
        asignarDatosLogrosCanciones();
        asignarDatosLogrosCombos();
        asignarDatosLogrosCompraReal();
        asignarDatosLogrosCompraVirtual();
        asignarLogrosPackSuperado();
        asignarLogrosPuntos();
        asignarLogrosEspecial();
        asignarLogrosMedallasTotales();
        asignarLogrosMedallasOro();
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread, while doInBackground runs on a worker
     * thread, so listaLogros is only changed from the UI thread.
     */
    private class ObtenerDetallesLogros extends AsyncTask<Boolean, Void, AchievementBuffer> {

        /**
         * Timeout, in seconds, for the blocking await on the load result.
         */
        private long tiempoEspera = 60;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A fresh list keeps a reload from appending a second copy of every achievement to the
            // previous results.
            listaLogros = new ArrayList<>();
        }

        @Override
        protected AchievementBuffer doInBackground(Boolean... forzarRedLogros) {
            PendingResult<Achievements.LoadAchievementsResult> r =
                    Games.Achievements.load(sesionHelper.getGoogleApiClient(), forzarRedLogros[0]);


            // await blocks the worker thread for up to 60 seconds, which is why the load happens
            // inside doInBackground and not on the main thread.
            Achievements.LoadAchievementsResult achievementsResult = r.await(tiempoEspera, TimeUnit.SECONDS);
            int status = achievementsResult.getStatus().getStatusCode();
            // On any status other than STATUS_OK the result is released and null is returned, so
            // onPostExecute leaves the new list empty.
            if (status != GamesStatusCodes.STATUS_OK) {
                achievementsResult.release();
                return null;
            }
            // The buffer is handed back unreleased; onPostExecute releases it after copying the
            // data out.
            return achievementsResult.getAchievements();
        }

        @Override
        protected void onPostExecute(AchievementBuffer achievementBuffer) {
            super.onPostExecute(achievementBuffer);
            // A null buffer means the load failed, and the categorisation step is skipped.
            if (achievementBuffer != null) {
                // Each field is copied into a new Logro because the buffer's data can no longer be
                // used once it is released.
                for (Achievement achievement : achievementBuffer) {
                    Logro logro = new Logro();
                    logro.setId(achievement.getAchievementId());
                    logro.setEstado(achievement.getState());
                    logro.setNombre(achievement.getName());
                    logro.setDescripcion(achievement.getDescription());
                    logro.setImgDescubiertoUrl(achievement.getUnlockedImageUrl());
                    listaLogros.add(logro);
                }
                // Categorisation runs only after every entry is in the list; run earlier, lookups
                // would hit detached placeholders and the settings would be lost.
                asignarDatosLogros();
                achievementBuffer.release();
            }
        }
    }

    /**
     * Tags the four song-count tiers (10, 50, 100 and 200 songs) and chains them in ascending
     * order; the 200 tier has no next link.
     */
    private void asignarDatosLogrosCanciones(){
        String id_10_canciones = activity.getResources().getString(R.string.achievement_10_canciones_superadas);
        String id_50_canciones = activity.getResources().getString(R.string.achievement_50_canciones_superadas);
        String id_100_canciones = activity.getResources().getString(R.string.achievement_100_canciones_superadas);
        String id_200_canciones = activity.getResources().getString(R.string.achievement_200_canciones_superadas);
        Logro _10canciones = getLogroPorId(id_10_canciones);
        Logro _50canciones = getLogroPorId(id_50_canciones);
        Logro _100canciones = getLogroPorId(id_100_canciones);
        Logro _200canciones = getLogroPorId(id_200_canciones);

        _10canciones.setTipo(Logro.TIPO.CANCION);
        _10canciones.setNumeroMinimo(10);
        _50canciones.setTipo(Logro.TIPO.CANCION);
        _50canciones.setNumeroMinimo(50);
        _100canciones.setTipo(Logro.TIPO.CANCION);
        _100canciones.setNumeroMinimo(100);
        _200canciones.setTipo(Logro.TIPO.CANCION);
        _200canciones.setNumeroMinimo(200);

        // For example, _10canciones points to _50canciones, whose next is _100canciones and then
        // _200canciones.
        _10canciones.setLogroSiguiente(_50canciones);
        _50canciones.setLogroSiguiente(_100canciones);
        _100canciones.setLogroSiguiente(_200canciones);
    }

    /**
     * Three combo tiers, 25 → 50 → 100, chained the same way.
     */
    private void asignarDatosLogrosCombos(){
        String id_combo_25 = activity.getResources().getString(R.string.achievement_25_y_as_no_pares);
        String id_combo_50 = activity.getResources().getString(R.string.achievement_marchando_una_de_50_combos);
        String id_combo_100 = activity.getResources().getString(R.string.achievement_el_maestro_de_los_combos);
        Logro combo25 = getLogroPorId(id_combo_25);
        Logro combo50 = getLogroPorId(id_combo_50);
        Logro combo100 = getLogroPorId(id_combo_100);

        combo25.setTipo(Logro.TIPO.COMBO);
        combo25.setNumeroMinimo(25);
        combo50.setTipo(Logro.TIPO.COMBO);
        combo50.setNumeroMinimo(50);
        combo100.setTipo(Logro.TIPO.COMBO);
        combo100.setNumeroMinimo(100);

        combo25.setLogroSiguiente(combo50);
        combo50.setLogroSiguiente(combo100);
    }

    /**
     * Purchase achievements only get a type, with no minimum and no chain, and
     * comprobarLogrosAcumulables has no branch for COMPRA_REAL, so counters never trigger them.
     */
    private void asignarDatosLogrosCompraReal(){
        String id_primera_compra = activity.getResources().getString(R.string.achievement_la_primera_de_la_lista);
        String id_1000_monedas = activity.getResources().getString(R.string.achievement_1000_monedas_de_reluciente_oro);
        String id_vip = activity.getResources().getString(R.string.achievement_bienvenido_al_club_de_los_vip);
        Logro primeraCompra = getLogroPorId(id_primera_compra);
        Logro mil_monedas = getLogroPorId(id_1000_monedas);
        Logro vip = getLogroPorId(id_vip);

        primeraCompra.setTipo(Logro.TIPO.COMPRA_REAL);
        mil_monedas.setTipo(Logro.TIPO.COMPRA_REAL);
        vip.setTipo(Logro.TIPO.COMPRA_REAL);
    }

    /**
     * Only typed; COMPRA_VIRTUAL is not handled by either counter check.
     */
    private void asignarDatosLogrosCompraVirtual(){
        String id_compra_10_packs = activity.getResources().getString(R.string.achievement_arma_de_diversin_masiva);
        Logro compra10Packs = getLogroPorId(id_compra_10_packs);
        compra10Packs.setTipo(Logro.TIPO.COMPRA_VIRTUAL);
    }

    /**
     * Pack tiers 1 → 5 → 10 → 25, each tagged before its minimum is set.
     */
    private void asignarLogrosPackSuperado(){
        String id_1_pack = activity.getResources().getString(R.string.achievement_1_pack_menos_para_la_meta);
        String id_5_packs = activity.getResources().getString(R.string.achievement_5_packs);
        String id_10_packs = activity.getResources().getString(R.string.achievement_pack_tras_pack_se_hacen_10_packs);
        String id_25_packs = activity.getResources().getString(R.string.achievement_25_packs_y_sin_frenos);
        Logro _1pack = getLogroPorId(id_1_pack);
        _1pack.setTipo(Logro.TIPO.PACK_SUPERADO);
        _1pack.setNumeroMinimo(1);
        Logro _5pack = getLogroPorId(id_5_packs);
        _5pack.setTipo(Logro.TIPO.PACK_SUPERADO);
        _5pack.setNumeroMinimo(5);
        Logro _10pack = getLogroPorId(id_10_packs);
        _10pack.setTipo(Logro.TIPO.PACK_SUPERADO);
        _10pack.setNumeroMinimo(10);
        Logro _25pack = getLogroPorId(id_25_packs);
        _25pack.setTipo(Logro.TIPO.PACK_SUPERADO);
        _25pack.setNumeroMinimo(25);

        _1pack.setLogroSiguiente(_5pack);
        _5pack.setLogroSiguiente(_10pack);
        _10pack.setLogroSiguiente(_25pack);
    }

    /**
     * Score tiers 1000 → 5000 → 10000 → 100000, compared in comprobarLogrosAcumulables against
     * usuario.getPuntos().
     */
    private void asignarLogrosPuntos(){
        String id_1000_puntos = activity.getResources().getString(R.string.achievement_tus_primeros_1000_puntos);
        String id_5000_puntos = activity.getResources().getString(R.string.achievement_la_cima_de_los_5000);
        String id_10000_puntos = activity.getResources().getString(R.string.achievement_10000_puntos_y_los_que_me_faltan);
        String id_100000_puntos = activity.getResources().getString(R.string.achievement_la_historia_la_escriben_los_valientes_100000_puntos);
        Logro logro1000puntos = getLogroPorId(id_1000_puntos);
        logro1000puntos.setTipo(Logro.TIPO.PUNTOS);
        logro1000puntos.setNumeroMinimo(1000);
        Logro logro5000puntos = getLogroPorId(id_5000_puntos);
        logro5000puntos.setTipo(Logro.TIPO.PUNTOS);
        logro5000puntos.setNumeroMinimo(5000);
        Logro logro10000puntos = getLogroPorId(id_10000_puntos);
        logro10000puntos.setTipo(Logro.TIPO.PUNTOS);
        logro10000puntos.setNumeroMinimo(10000);
        Logro logro100000puntos = getLogroPorId(id_100000_puntos);
        logro100000puntos.setNumeroMinimo(100000);
        logro100000puntos.setTipo(Logro.TIPO.PUNTOS);

        logro1000puntos.setLogroSiguiente(logro5000puntos);
        logro5000puntos.setLogroSiguiente(logro10000puntos);
        logro10000puntos.setLogroSiguiente(logro100000puntos);
    }

    /**
     * Seven one-off achievements tagged ESPECIAL. Neither counter check handles that type, so
     * within this class they can only be reached through desbloquearLogro.
     */
    private void asignarLogrosEspecial(){
        String id_cancion_vendida = activity.getResources().getString(R.string.achievement_la_perfeccin_hecha_movimiento);
        Logro logroCancionVendida = getLogroPorId(id_cancion_vendida);
        logroCancionVendida.setTipo(Logro.TIPO.ESPECIAL);

        String id_cancion_finalCountdown_superada = activity.getResources().getString(R.string.achievement_its_the_final_countdowwwwn);
        Logro logroFinalCountDown = getLogroPorId(id_cancion_finalCountdown_superada);
        logroFinalCountDown.setTipo(Logro.TIPO.ESPECIAL);

        String id_cancion_scatman_superada = activity.getResources().getString(R.string.achievement_ski_bi_dibby_dib_yo_da_dub_dub_yo_da_dub_dub);
        Logro logroScatman = getLogroPorId(id_cancion_scatman_superada);
        logroScatman.setTipo(Logro.TIPO.ESPECIAL);

        String id_cancion_gozadera = activity.getResources().getString(R.string.achievement_arroz_con_habichuelas);
        Logro gozadera = getLogroPorId(id_cancion_gozadera);
        gozadera.setTipo(Logro.TIPO.ESPECIAL);

        String id_pack_80s = activity.getResources().getString(R.string.achievement_ok_makey);
        Logro pack80s = getLogroPorId(id_pack_80s);
        pack80s.setTipo(Logro.TIPO.ESPECIAL);

        String id_pack_90s = activity.getResources().getString(R.string.achievement_desde_los_90_con_amor);
        Logro pack90s = getLogroPorId(id_pack_90s);
        pack90s.setTipo(Logro.TIPO.ESPECIAL);

        String id_pack_2015 = activity.getResources().getString(R.string.achievement_2015_tap_master);
        Logro logroPack2015 = getLogroPorId(id_pack_2015);
        logroPack2015.setTipo(Logro.TIPO.ESPECIAL);
    }

    /**
     * Total medal tiers 1 → 50.
     */
    private void asignarLogrosMedallasTotales(){
        String id_1_medalla_total = activity.getResources().getString(R.string.achievement_mi_primera_medalla);
        String id_50_medallas_total = activity.getResources().getString(R.string.achievement_la_vitrina_va_cogiendo_forma);
        Logro medallas1 = getLogroPorId(id_1_medalla_total);
        medallas1.setTipo(Logro.TIPO.MEDALLA_TOTAL);
        medallas1.setNumeroMinimo(1);
        Logro medallas50 = getLogroPorId(id_50_medallas_total);
        medallas50.setTipo(Logro.TIPO.MEDALLA_TOTAL);
        medallas50.setNumeroMinimo(50);
        medallas1.setLogroSiguiente(medallas50);
    }

    /**
     * Gold medal tiers 1 → 10 → 50.
     */
    private void asignarLogrosMedallasOro(){
        String id_1_medalla_oro = activity.getResources().getString(R.string.achievement_y_el_oro_va_para___);
        String id_10_medallas_oro = activity.getResources().getString(R.string.achievement_deslumbrado_por_el_brillo_de_tanta_medalla);
        String id_50_medallas_oro = activity.getResources().getString(R.string.achievement_un_fandanzer_sin_igual);
        Logro medallasOro1 = getLogroPorId(id_1_medalla_oro);
        medallasOro1.setTipo(Logro.TIPO.MEDALLA_ORO);
        medallasOro1.setNumeroMinimo(1);
        Logro medallasOro10 = getLogroPorId(id_10_medallas_oro);
        medallasOro10.setTipo(Logro.TIPO.MEDALLA_ORO);
        medallasOro10.setNumeroMinimo(10);
        Logro medallasOro50 = getLogroPorId(id_50_medallas_oro);
        medallasOro50.setTipo(Logro.TIPO.MEDALLA_ORO);
        medallasOro50.setNumeroMinimo(50);
        medallasOro1.setLogroSiguiente(medallasOro10);
        medallasOro10.setLogroSiguiente(medallasOro50);
    }

    /**
     * Picks one of the user's counters for each entry by its type and passes it to comprobar.
     * Entries of other types, and placeholders that never got a type, are skipped. For example, a
     * PUNTOS entry with minimum 5000 receives usuario.getPuntos(), and a COMBO entry receives
     * usuario.getCombos().
     */
    public void comprobarLogrosAcumulables(){
        Usuario usuario = sesionHelper.getUsuario();
        Logro logro;
        if (listaLogros != null) {
            for (int i = 0; i < listaLogros.size(); i++) {
                logro = listaLogros.get(i);
                if (logro.getTipo() == Logro.TIPO.CANCION) {
                    logro.comprobar(usuario.getNumCancionesSuperadas());
                } else if (logro.getTipo() == Logro.TIPO.COMBO) {
                    logro.comprobar(usuario.getCombos());
                } else if (logro.getTipo() == Logro.TIPO.PACK_SUPERADO) {
                    logro.comprobar(usuario.getNumPacksSuperados());
                } else if (logro.getTipo() == Logro.TIPO.PUNTOS) {
                    logro.comprobar(usuario.getPuntos());
                } else if (logro.getTipo() == Logro.TIPO.MEDALLA_TOTAL) {
                    logro.comprobar(usuario.getNumMedallasTotal());
                } else if (logro.getTipo() == Logro.TIPO.MEDALLA_ORO) {
                    logro.comprobar(usuario.getNumMedallasOro());
                }
            }
        }
    }

    /**
     * A subset of comprobarLogrosAcumulables that checks only the two medal types, against total
     * and gold medal counts.
     */
    public void comprobarLogrosMedallas(){
        Usuario usuario = sesionHelper.getUsuario();
        Logro logro;
        if (listaLogros != null && listaLogros.size() > 0) {
            for (int i = 0; i < listaLogros.size(); i++) {
                logro = listaLogros.get(i);
                if (logro.getTipo() == Logro.TIPO.MEDALLA_TOTAL) {
                    logro.comprobar(usuario.getNumMedallasTotal());
                } else if (logro.getTipo() == Logro.TIPO.MEDALLA_ORO) {
                    logro.comprobar(usuario.getNumMedallasOro());
                }
            }
        }
    }

    /**
     * Desbloquea el logro con el id indicado.
     * @param idLogro id del logro a desbloquear
     */
    public void desbloquearLogro(String idLogro){
        // If the id is not in the loaded list, desbloquear is called on a detached placeholder
        // with an empty id.
        getLogroPorId(idLogro).desbloquear();
    }

    /**
     * Opens the Play Games achievements screen from the activity current at call time, not the
     * cached field. The result comes back to that activity's onActivityResult with request code
     * 1003.
     */
    public void mostrarVentanaLogros(){
        app.getActivityActual().startActivityForResult(Games.Achievements.getAchievementsIntent(
                sesionHelper.getGoogleApiClient()), 1003);
    }

    public boolean isHayQueAbrir() {
        return hayQueAbrir;
    }

    public void setHayQueAbrir(boolean hayQueAbrir) {
        this.hayQueAbrir = hayQueAbrir;
    }
}
