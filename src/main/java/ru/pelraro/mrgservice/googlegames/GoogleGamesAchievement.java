/*
 * Wraps a Google Play Games Achievement in the MRGS achievement interface. The step and percentage
 * methods give non-incremental achievements fixed values instead of reading steps from the
 * platform.
 */
package ru.pelraro.mrgservice.googlegames;

import com.google.android.gms.games.achievement.Achievement;

import ru.pelraro.mrgservice.games.MRGSAchievements;

public class GoogleGamesAchievement implements MRGSAchievements.MRGSAchievement {

    /**
     * These values are compared with what state() returns from the platform achievement.
     */
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;
    public static final int STATE_HIDDEN = 2;

    private final Achievement mAchievement;

    GoogleGamesAchievement(Achievement achievement) {
        mAchievement = achievement;
    }

    @Override
    public String achievementId() {
        return mAchievement.getAchievementId();
    }

    @Override
    public double completionPercent() {
        // A non-incremental achievement reports 1 when unlocked and 0 otherwise.
        if (!isIncremental()) {
            return (state() == STATE_UNLOCKED) ? 1 : 0;
        }
        // -1 marks an incremental achievement with no total steps, which avoids dividing by zero.
        // Otherwise 3 of 10 steps gives 0.3.
        if (totalSteps() == 0) {
            return -1d;
        }
        return ((double) currentSteps()) / ((double) totalSteps());
    }

    @Override
    public int currentSteps() {
        if (!isIncremental()) {
            return 0;
        }
        return mAchievement.getCurrentSteps();
    }

    @Override
    public String description() {
        return mAchievement.getDescription();
    }

    @Override
    public boolean isIncremental() {
        // A type of 1 marks an incremental achievement, and every other type is treated as
        // non-incremental.
        return (mAchievement.getType() == Achievement.TYPE_INCREMENTAL);
    }

    @Override
    public String name() {
        return mAchievement.getName();
    }

    @Override
    public int state() {
        return mAchievement.getState();
    }

    @Override
    public int totalSteps() {
        if (!isIncremental()) {
            return 0;
        }
        return mAchievement.getTotalSteps();
    }

}
