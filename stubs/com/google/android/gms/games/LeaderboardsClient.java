/*
 * Stand-in for Play Games' LeaderboardsClient (play-services-games is not served): submits and
 * pages the scores that GamesServiceStandIn keeps, ranked by each leaderboard's score order.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.tasks.Task;

import java.util.List;

public class LeaderboardsClient {

    public static class LeaderboardScores {
        private final LeaderboardScoreBuffer scores;

        LeaderboardScores(LeaderboardScoreBuffer scores) {
            this.scores = scores;
        }

        public LeaderboardScoreBuffer getScores() {
            return scores;
        }
    }

    private final GoogleSignInAccount account;

    LeaderboardsClient(GoogleSignInAccount account) {
        this.account = account;
    }

    /**
     * forceReload is ignored here and in the score loads below; each call reads the state
     * GamesServiceStandIn holds at that moment.
     */
    public Task<AnnotatedData<LeaderboardBuffer>> loadLeaderboardMetadata(boolean forceReload) {
        return Games.call(() -> {
            GamesServiceStandIn.player(account);
            return new AnnotatedData<>(new LeaderboardBuffer(GamesServiceStandIn.leaderboards()));
        });
    }

    public void submitScore(final String leaderboardId, final long score) {
        Games.call(() -> {
            GamesServiceStandIn.submit(GamesServiceStandIn.player(account), leaderboardId, score);
            return null;
        });
    }

    /**
     * span and leaderboardCollection are ignored here and in the loads below, so every score falls
     * in one ranking.
     */
    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(final String leaderboardId, int span, int leaderboardCollection) {
        return Games.call(() -> {
            String playerId = GamesServiceStandIn.player(account).getPlayerId();
            for (LeaderboardScore score : GamesServiceStandIn.ranked(leaderboardId)) {
                if (score.getScoreHolder().getPlayerId().equals(playerId)) {
                    return new AnnotatedData<>(score);
                }
            }
            return new AnnotatedData<LeaderboardScore>(null);
        });
    }

    public Task<AnnotatedData<LeaderboardScores>> loadTopScores(final String leaderboardId, int span, int leaderboardCollection, final int maxResults, boolean forceReload) {
        return Games.call(() -> {
            GamesServiceStandIn.player(account);
            return page(leaderboardId, GamesServiceStandIn.ranked(leaderboardId), 0, maxResults);
        });
    }

    public Task<AnnotatedData<LeaderboardScores>> loadPlayerCenteredScores(final String leaderboardId, int span, int leaderboardCollection, final int maxResults, boolean forceReload) {
        return Games.call(() -> {
            String playerId = GamesServiceStandIn.player(account).getPlayerId();
            List<LeaderboardScore> ranked = GamesServiceStandIn.ranked(leaderboardId);
            int start = 0;
            for (int i = 0; i < ranked.size(); i++) {
                if (ranked.get(i).getScoreHolder().getPlayerId().equals(playerId)) {
                    start = Math.max(0, Math.min(i - maxResults / 2, ranked.size() - maxResults));
                }
            }
            return page(leaderboardId, ranked, start, maxResults);
        });
    }

    /** pageDirection 0 gives the scores after the buffer, 1 those before it. */
    public Task<AnnotatedData<LeaderboardScores>> loadMoreScores(final LeaderboardScoreBuffer buffer, final int maxResults, final int pageDirection) {
        return Games.call(() -> {
            GamesServiceStandIn.player(account);
            if (pageDirection != 0 && pageDirection != 1) {
                throw new IllegalArgumentException("Unknown page direction " + pageDirection);
            }
            List<LeaderboardScore> ranked = GamesServiceStandIn.ranked(buffer.getLeaderboardId());
            int start = pageDirection == 0 ? buffer.getFirst() + buffer.getCount() : Math.max(0, buffer.getFirst() - maxResults);
            int count = pageDirection == 0 ? maxResults : buffer.getFirst() - start;
            return page(buffer.getLeaderboardId(), ranked, start, count);
        });
    }

    private static AnnotatedData<LeaderboardScores> page(String leaderboardId, List<LeaderboardScore> ranked, int start, int count) {
        start = Math.min(start, ranked.size());
        int end = Math.min(ranked.size(), start + count);
        return new AnnotatedData<>(new LeaderboardScores(new LeaderboardScoreBuffer(leaderboardId, ranked.subList(start, end), start)));
    }

    public Task<Intent> getLeaderboardIntent(final String leaderboardId) {
        return Games.call(() -> {
            GamesServiceStandIn.player(account);
            GamesServiceStandIn.ranked(leaderboardId);
            return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES").setPackage("com.google.android.gms")
                    .putExtra("com.google.android.gms.games.LEADERBOARD_ID", leaderboardId);
        });
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Games.call(() -> {
            GamesServiceStandIn.player(account);
            return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS").setPackage("com.google.android.gms");
        });
    }
}
