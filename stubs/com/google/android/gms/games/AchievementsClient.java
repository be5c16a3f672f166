/*
 * Stand-in for Play Games' AchievementsClient (play-services-games is not served): reads and
 * changes the signed-in player's achievements kept by GamesServiceStandIn.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;

public class AchievementsClient {

    private final GoogleSignInAccount account;

    AchievementsClient(GoogleSignInAccount account) {
        this.account = account;
    }

    /**
     * forceReload is ignored: each call reads the state GamesServiceStandIn holds at that moment.
     */
    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        return Games.call(() -> new AnnotatedData<>(new AchievementBuffer(
                GamesServiceStandIn.achievements(GamesServiceStandIn.player(account)))));
    }

    public void increment(final String id, final int numSteps) {
        Games.call(() -> {
            GamesServiceStandIn.increment(GamesServiceStandIn.player(account), id, numSteps);
            return null;
        });
    }

    public void unlock(final String id) {
        Games.call(() -> {
            GamesServiceStandIn.unlock(GamesServiceStandIn.player(account), id);
            return null;
        });
    }

    public Task<Void> revealImmediate(final String id) {
        return Games.call(() -> {
            GamesServiceStandIn.reveal(GamesServiceStandIn.player(account), id);
            return null;
        });
    }

    public Task<Boolean> setStepsImmediate(final String id, final int numSteps) {
        return Games.call(() -> GamesServiceStandIn.setSteps(GamesServiceStandIn.player(account), id, numSteps));
    }

    public Task<Intent> getAchievementsIntent() {
        return Games.call(() -> {
            GamesServiceStandIn.player(account);
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS").setPackage("com.google.android.gms");
        });
    }
}
