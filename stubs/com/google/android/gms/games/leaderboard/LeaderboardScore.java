/* Stand-in for Play Games' LeaderboardScore (play-services-games is not served): one ranked score. */
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

public class LeaderboardScore {

    private final long rank;
    private final long rawScore;
    private final Player scoreHolder;

    public LeaderboardScore(long rank, long rawScore, Player scoreHolder) {
        this.rank = rank;
        this.rawScore = rawScore;
        this.scoreHolder = scoreHolder;
    }

    public long getRank() {
        return rank;
    }

    public String getDisplayRank() {
        return String.valueOf(rank);
    }

    public long getRawScore() {
        return rawScore;
    }

    /**
     * Always US digit grouping here; Play Games formats by the leaderboard's score format.
     */
    public String getDisplayScore() {
        return String.format(java.util.Locale.US, "%,d", rawScore);
    }

    public Player getScoreHolder() {
        return scoreHolder;
    }
}
