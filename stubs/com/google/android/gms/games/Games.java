// Sustituto de com.google.android.gms.games.Games (Google Play services), solo con lo que llama la app.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.plus.CuentaGoogle;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Logros del juego. Los logros del juego son los ids que la app exporta como recursos de texto
 * "achievement_*" (como games-ids.xml); su estado (desbloqueado o revelado) se guarda en memoria
 * en la cuenta conectada (CuentaGoogle) y se devuelve al cargarlos.
 */
public final class Games {

    public static final Api API = new Api("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("games");
    public static final Achievements Achievements = new LogrosEnMemoria();

    private Games() {
    }

    /** Vista sobre la que se mostrarían las ventanas emergentes de logros; el sustituto no las muestra. */
    public static void setViewForPopups(GoogleApiClient cliente, android.view.View vista) {
    }

    private static final class LogrosEnMemoria implements Achievements {

        private static final String PREFIJO = "achievement_";

        /**
         * forzarRecarga is ignored; states always come from memory, while Play services may serve
         * cached data unless a reload is forced.
         */
        @Override
        public PendingResult<LoadAchievementsResult> load(GoogleApiClient cliente, boolean forzarRecarga) {
            CuentaGoogle cuenta = cliente.getCuenta();
            final Status estado = new Status(cuenta == null
                    ? GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED : GamesStatusCodes.STATUS_OK);
            final List<Achievement> logros = new ArrayList<>();
            if (cuenta != null) {
                for (Map.Entry<String, String> logro : catalogo(cliente.getContexto(), cuenta).entrySet()) {
                    Integer guardado = cuenta.getEstadosLogros().get(logro.getKey());
                    logros.add(new Logro(logro.getKey(), logro.getValue(),
                            guardado == null ? Achievement.STATE_HIDDEN : guardado));
                }
            }
            return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult() {
                @Override
                public Status getStatus() {
                    return estado;
                }

                @Override
                public void release() {
                    logros.clear();
                }

                @Override
                public AchievementBuffer getAchievements() {
                    return new AchievementBuffer(logros);
                }
            });
        }

        /** Id y nombre de cada logro del juego, más los ids ya usados que no estén en los recursos. */
        private Map<String, String> catalogo(Context contexto, CuentaGoogle cuenta) {
            Map<String, String> catalogo = new LinkedHashMap<>();
            try {
                for (Field campo : Class.forName(contexto.getPackageName() + ".R$string").getFields()) {
                    if (campo.getName().startsWith(PREFIJO)) {
                        // Names come from the resource name, so achievement_first_win gives "first
                        // win"; Play services takes them from the game's console entry.
                        catalogo.put(contexto.getString(campo.getInt(null)),
                                campo.getName().substring(PREFIJO.length()).replace('_', ' '));
                    }
                }
            } catch (ReflectiveOperationException e) {
                Log.w("Games", "Sin recursos de logros: " + e);
            }
            for (String id : cuenta.getEstadosLogros().keySet()) {
                if (!catalogo.containsKey(id)) {
                    catalogo.put(id, id);
                }
            }
            return catalogo;
        }

        @Override
        public Intent getAchievementsIntent(GoogleApiClient cliente) {
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        }

        @Override
        public void unlock(GoogleApiClient cliente, String id) {
            cliente.getCuenta().getEstadosLogros().put(id, Achievement.STATE_UNLOCKED);
        }

        /** Revela un logro oculto; uno ya revelado o desbloqueado no cambia. */
        @Override
        public PendingResult<UpdateAchievementResult> revealImmediate(GoogleApiClient cliente, String id) {
            if (!cliente.getCuenta().getEstadosLogros().containsKey(id)) {
                cliente.getCuenta().getEstadosLogros().put(id, Achievement.STATE_REVEALED);
            }
            return new PendingResult<UpdateAchievementResult>(new UpdateAchievementResult() {
            });
        }
    }

    private static final class Logro implements Achievement {

        private final String id;
        private final String nombre;
        private final int estado;

        Logro(String id, String nombre, int estado) {
            this.id = id;
            this.nombre = nombre;
            this.estado = estado;
        }

        @Override
        public String getAchievementId() {
            return id;
        }

        @Override
        public int getState() {
            return estado;
        }

        @Override
        public String getName() {
            return nombre;
        }

        /** Los textos y las imágenes de los logros están en la consola del juego, que aquí no existe. */
        @Override
        public String getDescription() {
            return "";
        }

        @Override
        public String getUnlockedImageUrl() {
            return null;
        }
    }
}
