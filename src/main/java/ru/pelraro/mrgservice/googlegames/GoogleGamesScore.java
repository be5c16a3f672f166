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
        return null;
    }

    @Override
    public String displayScore() {
        return null;
    }

    @Override
    public String leaderboardId() {
        return null;
    }

    @Override
    public MRGSUser player() {
        return null;
    }

    @Override
    public long rank() {
        return 0;
    }

    @Override
    public long rawScore() {
        return 0;
    }
}
