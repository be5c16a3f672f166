/*
 * Carries out MRGS achievement operations through the Google Play Games achievements client for
 * one signed-in account. Every operation first checks that an account is present and an activity
 * is attached, and fails with error 53 if not. It then builds a client from the current activity
 * and account. Results go to the caller's callback: list loads, reveals and step changes wait for
 * the platform task, while increment and unlock report success at once.
 */
package ru.pelraro.mrgservice.googlegames;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.MRGSAuthenticationModule;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.games.MRGSAchievements;
import ru.pelraro.mrgservice.utils.optional.Optional;

@SuppressWarnings("ConstantConditions")
public class GoogleGamesAchievements implements MRGSAchievements {

    /**
     * Fixed at construction time, so an empty account keeps every call failing with "Not logged
     * in".
     */
    private final Optional<GoogleSignInAccount> signInAccount;

    GoogleGamesAchievements(Optional<GoogleSignInAccount> account) {
        signInAccount = account;
    }

    /**
     * Both the account and a current activity are needed, because the client is built from the
     * activity.
     */
    private boolean isLoggedIn() {
        return MRGService.instance().getCurrentActivity() != null
                && signInAccount.isPresent();
    }

    @Override
    public void getList(boolean forceReload, final MRGSAchievementListCallback callback) {
        if (isLoggedIn()) {
            Activity activity = MRGService.instance().getCurrentActivity();
            // The activity is fetched again after isLoggedIn, and this second check produces error
            // 56 if it is gone by now.
            if (activity != null) {
                Games.getAchievementsClient(activity, signInAccount.get())
                        .load(forceReload)
                        .addOnCompleteListener(new OnCompleteListener<AnnotatedData<AchievementBuffer>>() {
                            @Override
                            public void onComplete(@NonNull Task<AnnotatedData<AchievementBuffer>> task) {
                                if (task.isSuccessful()) {
                                    // Each buffered achievement is wrapped in a
                                    // GoogleGamesAchievement. A failed task or a null buffer both
                                    // report error 55.
                                    AchievementBuffer buffer = task.getResult().get();
                                    if (buffer != null) {
                                        List<MRGSAchievement> achievements = new ArrayList<>(buffer.getCount());
                                        for (int i = 0; i < buffer.getCount(); i++) {
                                            Achievement achievement = buffer.get(i);
                                            achievements.add(new GoogleGamesAchievement(achievement));
                                        }
                                        callback.onSuccess(achievements);
                                    } else {
                                        callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_API, "Error getting achievements"));
                                    }
                                } else {
                                    callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_API, "Error getting achievements"));
                                }
                            }
                        });
            } else {
                callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_DEVELOPER, "Error no activity attached"));
            }
        } else {
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NO_CLIENT, "Not logged in"));
        }
    }

    @Override
    public void increment(String achievementId, int steps, MRGSAchievementCallback callback) {
        if (isLoggedIn()) {
            Activity activity = MRGService.instance().getCurrentActivity();
            // This does not wait: success is reported as soon as the increment is handed to the
            // client, whatever the server later does.
            Games.getAchievementsClient(activity, signInAccount.get()).increment(achievementId, steps);
            callback.onSuccess(achievementId);
        } else {
            callback.onError(achievementId, new MRGSError(MRGSAuthenticationModule.ERROR_NO_CLIENT, "Not logged in"));
        }
    }

    @Override
    public void increment(MRGSAchievement achievement, int steps, MRGSAchievementCallback callback) {
        if (isLoggedIn()) {
            // The overload checks login itself and then delegates, so the id-based method repeats
            // the check. The achievement must be non-null on both paths.
            increment(achievement.achievementId(), steps, callback);
        } else {
            callback.onError(achievement.achievementId(), new MRGSError(MRGSAuthenticationModule.ERROR_NO_CLIENT, "Not logged in"));
        }
    }

    @Override
    public void reveal(final String achievementId, final MRGSAchievementCallback callback) {
        if (isLoggedIn()) {
            Activity activity = MRGService.instance().getCurrentActivity();
            // revealImmediate returns a task, so the callback waits for its outcome and reports
            // error 55 on failure.
            Games.getAchievementsClient(activity, signInAccount.get()).revealImmediate(achievementId)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                callback.onSuccess(achievementId);
                            } else {
                                callback.onError(achievementId, new MRGSError(MRGSAuthenticationModule.ERROR_API, "Can not reveal achievement"));
                            }
                        }
                    });
        } else {
            callback.onError(achievementId, new MRGSError(MRGSAuthenticationModule.ERROR_NO_CLIENT, "Not logged in"));
        }
    }

    @Override
    public void reveal(MRGSAchievement achievement, MRGSAchievementCallback callback) {
        if (isLoggedIn()) {
            reveal(achievement.achievementId(), callback);
        } else {
            callback.onError(achievement.achievementId(), new MRGSError(MRGSAuthenticationModule.ERROR_NO_CLIENT, "Not logged in"));
        }
    }

    @Override
    public void setSteps(final String achievementId, int steps, final MRGSAchievementCallback callback) {
        if (isLoggedIn()) {
            Activity activity = MRGService.instance().getCurrentActivity();

            Games.getAchievementsClient(activity, signInAccount.get())
                    .setStepsImmediate(achievementId, steps)
                    .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                        @Override
                        public void onComplete(@NonNull Task<Boolean> task) {
                            // Success needs the task to succeed and its Boolean result to be true.
                            // Any other outcome reports error 55.
                            if (task.isSuccessful() && task.getResult()) {
                                callback.onSuccess(achievementId);
                            } else {
                                callback.onError(achievementId, new MRGSError(MRGSAuthenticationModule.ERROR_API, "Can no set achievement step"));
                            }
                        }
                    });
        } else {
            callback.onError(achievementId, new MRGSError(MRGSAuthenticationModule.ERROR_NO_CLIENT, "Not logged in"));
        }
    }

    @Override
    public void setSteps(MRGSAchievement achievement, int steps, MRGSAchievementCallback callback) {
        if (isLoggedIn()) {
            setSteps(achievement.achievementId(), steps, callback);
        } else {
            callback.onError(achievement.achievementId(), new MRGSError(MRGSAuthenticationModule.ERROR_NO_CLIENT, "Not logged in"));
        }
    }

    @Override
    public void showAll(final MRGSShowAchievementsCallback callback) {
        if (isLoggedIn()) {
            // The activity is kept final so the success listener starts the achievements screen on
            // the same activity that built the client.
            final Activity activity = MRGService.instance().getCurrentActivity();
            Games.getAchievementsClient(activity, signInAccount.get())
                    .getAchievementsIntent()
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        // On success the platform screen is started and the callback is not
                        // called; only a failure reaches it, as error 55.
                        @Override
                        public void onSuccess(Intent intent) {
                            activity.startActivity(intent);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_API, "GoogleGamesAchievements showAll error: " + e.getMessage()));
                        }
                    });
        } else {
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NO_CLIENT, "GoogleGamesAchievements showAll error: not logged in"));
        }
    }

    @Override
    public void unlock(String achievementId, MRGSAchievementCallback callback) {
        if (isLoggedIn()) {
            Activity activity = MRGService.instance().getCurrentActivity();
            // Like increment, this reports success right after handing the unlock to the client,
            // without waiting for confirmation.
            Games.getAchievementsClient(activity, signInAccount.get()).unlock(achievementId);
            callback.onSuccess(achievementId);
        } else {
            callback.onError(achievementId, new MRGSError(MRGSAuthenticationModule.ERROR_NO_CLIENT, "Not logged in"));
        }
    }

    @Override
    public void unlock(MRGSAchievement achievement, MRGSAchievementCallback callback) {
        if (isLoggedIn()) {
            unlock(achievement.achievementId(), callback);
        } else {
            callback.onError(achievement.achievementId(), new MRGSError(MRGSAuthenticationModule.ERROR_NO_CLIENT, "Not logged in"));
        }
    }
}
