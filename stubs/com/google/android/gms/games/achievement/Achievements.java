// Sustituto de com.google.android.gms.games.achievement.Achievements (Google Play services), solo con lo que llama la app.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface Achievements {

    PendingResult<LoadAchievementsResult> load(GoogleApiClient cliente, boolean forzarRecarga);

    Intent getAchievementsIntent(GoogleApiClient cliente);

    void unlock(GoogleApiClient cliente, String id);

    PendingResult<UpdateAchievementResult> revealImmediate(GoogleApiClient cliente, String id);

    interface LoadAchievementsResult {
        Status getStatus();

        void release();

        AchievementBuffer getAchievements();
    }

    /**
     * Empty here, unlike Google Play services, whose result also gives status and achievement id.
     */
    interface UpdateAchievementResult {
    }
}
