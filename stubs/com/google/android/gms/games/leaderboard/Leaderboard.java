/* Stand-in for Play Games' Leaderboard (play-services-games is not served): a leaderboard as the run defined it. */
package com.google.android.gms.games.leaderboard;

public class Leaderboard {

    public static final int SCORE_ORDER_SMALLER_IS_BETTER = 0;
    public static final int SCORE_ORDER_LARGER_IS_BETTER = 1;

    private final String leaderboardId;
    private final String displayName;
    private final int scoreOrder;

    public Leaderboard(String leaderboardId, String displayName, int scoreOrder) {
        this.leaderboardId = leaderboardId;
        this.displayName = displayName;
        this.scoreOrder = scoreOrder;
    }

    public String getLeaderboardId() {
        return leaderboardId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getScoreOrder() {
        return scoreOrder;
    }
}
