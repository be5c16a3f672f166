/* Stand-in for Play Games' AchievementBuffer (play-services-games is not served): a loaded list. */
package com.google.android.gms.games.achievement;

import java.util.List;

public class AchievementBuffer {

    private final List<Achievement> items;

    public AchievementBuffer(List<Achievement> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public Achievement get(int position) {
        return items.get(position);
    }
}
