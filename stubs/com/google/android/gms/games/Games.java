/*
 * Stand-in for Play Games' Games entry point (play-services-games is not served): it builds the
 * clients for a signed-in account over GamesServiceStandIn. Tasks come from the served
 * play-services-tasks.
 */
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.Callable;

public final class Games {

    private Games() {
    }

    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
        return new AchievementsClient(account);
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) {
        return new LeaderboardsClient(account);
    }

    public static PlayersClient getPlayersClient(Activity activity, GoogleSignInAccount account) {
        GamesServiceStandIn.startImageService(activity);
        return new PlayersClient(account);
    }

    /** A task that holds the call's result, or fails with what it threw. */
    static <T> Task<T> call(Callable<T> call) {
        try {
            return Tasks.forResult(call.call());
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
