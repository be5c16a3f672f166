/*
 * Stand-in for Play Games' LeaderboardScoreBuffer (play-services-games is not served): one page of
 * a leaderboard's ranked scores, which remembers where it starts so that more can be loaded.
 */
package com.google.android.gms.games.leaderboard;

import java.util.ArrayList;
import java.util.List;

public class LeaderboardScoreBuffer {

    private final String leaderboardId;
    private final List<LeaderboardScore> items;
    private final int first;

    public LeaderboardScoreBuffer(String leaderboardId, List<LeaderboardScore> items, int first) {
        this.leaderboardId = leaderboardId;
        this.items = new ArrayList<>(items);
        this.first = first;
    }

    public String getLeaderboardId() {
        return leaderboardId;
    }

    public int getFirst() {
        return first;
    }

    public int getCount() {
        return items.size();
    }

    public LeaderboardScore get(int position) {
        return items.get(position);
    }
}
