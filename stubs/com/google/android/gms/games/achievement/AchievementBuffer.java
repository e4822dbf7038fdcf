// Sustituto de com.google.android.gms.games.achievement.AchievementBuffer (Google Play services), solo con lo que llama la app.
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class AchievementBuffer implements Iterable<Achievement> {

    private final List<Achievement> logros;

    public AchievementBuffer(List<Achievement> logros) {
        this.logros = new ArrayList<>(logros);
    }

    @Override
    public Iterator<Achievement> iterator() {
        return logros.iterator();
    }

    public void release() {
        logros.clear();
    }
}
