// Sustituto de com.google.android.gms.games.achievement.Achievement (Google Play services), solo con lo que se usa.
package com.google.android.gms.games.achievement;

public interface Achievement {

    int STATE_UNLOCKED = 0;
    int STATE_REVEALED = 1;
    int STATE_HIDDEN = 2;

    String getAchievementId();

    int getState();

    String getName();

    String getDescription();

    String getUnlockedImageUrl();
}
