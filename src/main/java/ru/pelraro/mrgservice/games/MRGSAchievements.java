/*
 * Declares asynchronous achievement operations that report through callbacks rather than return
 * values. Each operation on a single achievement comes in two overloads, one taking an
 * MRGSAchievement and one taking its id string. MRGSAchievementCallback passes the achievement id
 * back in both outcomes.
 */
package ru.pelraro.mrgservice.games;

import java.util.List;

import ru.pelraro.mrgservice.MRGSError;

public interface MRGSAchievements {
    // region Achievement
    interface MRGSAchievement {
        String achievementId();
        String name();
        String description();
        double completionPercent();
        int state();
        boolean isIncremental();
        int totalSteps();
        int currentSteps();
    }
    // endregion

    //region Callbacks
    interface MRGSAchievementListCallback {
        void onSuccess(List<MRGSAchievement> achievements);
        void onError(MRGSError error);
    }

    /**
     * Both outcomes carry the achievement id, so one callback instance can serve several calls and
     * still tell their results apart.
     */
    interface MRGSAchievementCallback {
        void onSuccess(String achievementId);
        void onError(String achievementId, MRGSError error);
    }

    interface MRGSShowAchievementsCallback {
        void onSuccess();
        void onError(MRGSError error);
    }
    //endregion

    void getList(boolean refresh, MRGSAchievementListCallback callback);

    void reveal(MRGSAchievement achievement, MRGSAchievementCallback callback);
    void reveal(String achievementId, MRGSAchievementCallback callback);

    void unlock(MRGSAchievement achievement, MRGSAchievementCallback callback);
    void unlock(String achievementId, MRGSAchievementCallback callback);

    void increment(MRGSAchievement achievement, int value, MRGSAchievementCallback callback);
    void increment(String achievementId, int value, MRGSAchievementCallback callback);

    void setSteps(MRGSAchievement achievement, int value, MRGSAchievementCallback callback);
    void setSteps(String achievementId, int value, MRGSAchievementCallback callback);

    void showAll(MRGSShowAchievementsCallback callback);
}
