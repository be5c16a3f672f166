/*
 * Exposes a Play Games LeaderboardScore as an MRGSScore, tagged with the leaderboard id it was
 * loaded for; every accessor reads the wrapped score on demand.
 */
package ru.pelraro.mrgservice.googlegames;

import com.google.android.gms.games.leaderboard.LeaderboardScore;

import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.games.MRGSScore;

class GoogleGamesScore implements MRGSScore {

    final LeaderboardScore score;
    final String leaderBoardId;

    GoogleGamesScore(String leaderboardId, LeaderboardScore score) {
        this.score = score;
        this.leaderBoardId = leaderboardId;
    }

    @Override
    public String displayRank() {
        return score.getDisplayRank();
    }

    @Override
    public String displayScore() {
        return score.getDisplayScore();
    }

    @Override
    public String leaderboardId() {
        return leaderBoardId;
    }

    /**
     * Builds a new GoogleGamesUser from the score holder on every call, so repeated calls return
     * separate objects.
     */
    @Override
    public MRGSUser player() {
        return GoogleGamesUser.fromPlayer(score.getScoreHolder());
    }

    @Override
    public long rank() {
        return score.getRank();
    }

    @Override
    public long rawScore() {
        return score.getRawScore();
    }
}
