/*
 * Declares asynchronous leaderboard operations, each reporting through a callback type chosen for
 * its kind of result. Most operations take either an MRGSLeaderboard or its id string. Score
 * queries are shaped by timeSpan and collection integers. List queries also take a count, and most
 * of them take a reload flag.
 */
package ru.pelraro.mrgservice.games;

import java.util.List;

import ru.pelraro.mrgservice.MRGSError;

public interface MRGSLeaderBoards {
    interface MRGSLeaderboard {
        String leaderboardId();
        String name();
        boolean isAscending();
    }

    //region Callbacks
    interface MRGSLeaderboardListCallback {
        void onSuccess(List<MRGSLeaderboard> leaderboards);
        void onError(MRGSError error);
    }

    interface MRGSSubmitScoreCallback {
        void onSuccess(String playerId, long submittedScore);
        /**
         * Failures here carry the player id, while the other failure callbacks in this interface
         * carry a leaderboard id.
         */
        void onError(String playerId, MRGSError error);
    }

    /**
     * Used by the top, player-centred and further-page queries, so one callback type handles every
     * list of scores.
     */
    interface MRGSGetScoreListCallback {
        void onSuccess(List<MRGSScore> scores);
        void onError(String leaderboardId, MRGSError error);
    }

    interface MRGSGetScoreCallback {
        void onSuccess(MRGSScore score);
        void onError(String leaderboardId, MRGSError error);
    }

    interface MRGSShowLeaderboardCallback {
        void onSuccess();
        void onError(String leaderboardId, MRGSError error);
    }
    //endregion

    void getList(boolean reload, MRGSLeaderboardListCallback callback);

    // Submit score
    void submitScore(MRGSLeaderboard leaderboard, long score, MRGSSubmitScoreCallback callback);
    void submitScore(String leaderboardId, long score, MRGSSubmitScoreCallback callback);

    // Get top scores
    void getTopScores(MRGSLeaderboard leaderboard, int timeSpan, int collection, int count, boolean reload, MRGSGetScoreListCallback callback);
    void getTopScores(String leaderboardId, int timeSpan, int collection, int count, boolean reload, MRGSGetScoreListCallback callback);

    // Get current player score
    void getCurrentPlayerScore(MRGSLeaderboard leaderboard, int timeSpan, int collection, MRGSGetScoreCallback callback);
    /**
     * Delivers a single MRGSScore through MRGSGetScoreCallback and takes no count or reload flag,
     * unlike the list queries.
     */
    void getCurrentPlayerScore(String leaderboardId, int timeSpan, int collection, MRGSGetScoreCallback callback);

    // Get player centred Scores
    void getPlayerCenteredScores(MRGSLeaderboard leaderboard, int timeSpan, int collection, int count, boolean reload, MRGSGetScoreListCallback callback);
    void getPlayerCenteredScores(String leaderboardId, int timeSpan, int collection, int count, boolean reload, MRGSGetScoreListCallback callback);

    // Get more scores
    void getMoreScores(String leaderboardId, int count, int timeSpan, MRGSGetScoreListCallback callback);

    // Leaderboard ui
    void show(MRGSLeaderboard leaderboard, MRGSShowLeaderboardCallback callback);
    void show(String leaderboardId, MRGSShowLeaderboardCallback callback);

    /**
     * Shares MRGSShowLeaderboardCallback with the single-board show overloads.
     */
    void showAll(MRGSShowLeaderboardCallback callback);
}
