/*
 * Exposes a Google Play Games Leaderboard through the MRGS leaderboard interface. isAscending is
 * true only when the platform score order equals 1.
 */
package ru.pelraro.mrgservice.googlegames;

import com.google.android.gms.games.leaderboard.Leaderboard;

import ru.pelraro.mrgservice.games.MRGSLeaderBoards;

public class GoogleGamesLeaderBoard implements MRGSLeaderBoards.MRGSLeaderboard {

    private final Leaderboard mLeaderboard;

    public GoogleGamesLeaderBoard(Leaderboard leaderboard) {
        mLeaderboard = leaderboard;
    }

    @Override
    public boolean isAscending() {
        return mLeaderboard.getScoreOrder() == Leaderboard.SCORE_ORDER_LARGER_IS_BETTER;
    }

    @Override
    public String leaderboardId() {
        return mLeaderboard.getLeaderboardId();
    }

    @Override
    public String name() {
        return mLeaderboard.getDisplayName();
    }
}
