/* Stand-in for Play Games' LeaderboardBuffer (play-services-games is not served): a loaded list. */
package com.google.android.gms.games.leaderboard;

import java.util.List;

public class LeaderboardBuffer {

    private final List<Leaderboard> items;

    public LeaderboardBuffer(List<Leaderboard> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public Leaderboard get(int position) {
        return items.get(position);
    }
}
