/*
 * Adapts Google Play Games leaderboards to the MRGSLeaderBoards interface. Each call first checks
 * that MRGService has a current activity and that a Google sign-in account is present. It then
 * builds a LeaderboardsClient for that pair and passes the Play Games Task result back through the
 * caller's MRGS callback. Failed tasks map to ERROR_API and a missing login maps to
 * ERROR_NO_CLIENT. Score lists are wrapped as GoogleGamesScore objects by getMRGSScores, which
 * also remembers the last non-empty score buffer for each leaderboard id. getMoreScores continues
 * from that remembered buffer, so it only works after getTopScores, getPlayerCenteredScores or an
 * earlier getMoreScores has returned scores for the same id.
 */
package ru.pelraro.mrgservice.googlegames;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.pelraro.mrgservice.MRGSAuthenticationModule;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.games.MRGSLeaderBoards;
import ru.pelraro.mrgservice.games.MRGSScore;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class GoogleGamesLeaderBoards implements MRGSLeaderBoards {

    /** Play's page direction for the scores after a loaded page; that page keeps its time span. */
    private static final int PAGE_DIRECTION_NEXT = 0;

    /**
     * The account is fixed at construction; when it is absent, every public method here takes its
     * not-logged-in error path, including the overloads, which delegate to the id-based versions.
     */
    private final Optional<GoogleSignInAccount> signInAccount;
    /**
     * Holds the last non-empty LeaderboardScoreBuffer for each leaderboard id, which getMoreScores
     * uses as the page to continue from. It is written only by getMRGSScores, and an entry is
     * dropped when a load for that id comes back empty. getMRGSScores is only reached from Task
     * listeners added without an executor, which Play Services runs on the main thread.
     */
    private final HashMap<String, LeaderboardScoreBuffer> prevResult;

    GoogleGamesLeaderBoards(Optional<GoogleSignInAccount> signInAccount) {
        this.signInAccount = signInAccount;
        this.prevResult = new HashMap<>();
    }

    /**
     * Wraps each buffer entry in a GoogleGamesScore in buffer order and updates prevResult as a
     * side effect. For example, a page of 3 entries yields 3 scores and replaces the stored buffer
     * for leaderboardId. An empty page yields an empty list and removes the entry, so a following
     * getMoreScores for that id fails with the no-earlier-page error.
     */
    private List<MRGSScore> getMRGSScores(String leaderboardId, LeaderboardScoreBuffer leaderboardScoreBuffer){
        List<MRGSScore> mrgsScores = new ArrayList<>(leaderboardScoreBuffer.getCount());
        if (leaderboardScoreBuffer.getCount() == 0) {
            prevResult.remove(leaderboardId);
        } else {
            for (int i = 0; i < leaderboardScoreBuffer.getCount(); i++) {
                MRGSScore mrgsScore = new GoogleGamesScore(leaderboardId, leaderboardScoreBuffer.get(i));
                mrgsScores.add(mrgsScore);
            }
            prevResult.put(leaderboardId, leaderboardScoreBuffer);
        }
        return mrgsScores;
    }

    /**
     * Both conditions are needed: the activity builds the LeaderboardsClient and launches the UI
     * in show and showAll, and the account authorizes the client. Each caller reads the activity
     * again after this check.
     */
    private boolean isLoggedIn() {
        return MRGService.instance().getCurrentActivity() != null && signInAccount.isPresent();
    }

    /**
     * Loads the signed-in player's own entry for the given time span and collection, which Play
     * Games receives unchanged. On success the callback gets a single GoogleGamesScore; a failed
     * task gives ERROR_API. This path leaves prevResult untouched.
     */
    @Override
    public void getCurrentPlayerScore(final String leaderboardId, final int timeSpan, final int collection, final MRGSGetScoreCallback mrgsGetScoreCallback) {
        if (isLoggedIn()) {
            Games.getLeaderboardsClient(MRGService.instance().getCurrentActivity(), signInAccount.get())
                    .loadCurrentPlayerLeaderboardScore(leaderboardId, timeSpan, collection)
                    .addOnCompleteListener(new OnCompleteListener<AnnotatedData<LeaderboardScore>>() {
                        @Override
                        public void onComplete(@NonNull Task<AnnotatedData<LeaderboardScore>> task) {
                            if (task.isSuccessful()) {
                                // getResult() yields AnnotatedData, and get() unwraps it to the
                                // LeaderboardScore that the wrapper keeps together with the
                                // requested id.
                                LeaderboardScore leaderboardScore = task.getResult().get();
                                mrgsGetScoreCallback.onSuccess(new GoogleGamesScore(leaderboardId, leaderboardScore));
                            } else {
                                mrgsGetScoreCallback.onError(leaderboardId, new MRGSError(MRGSAuthenticationModule.ERROR_API, "Не удалось получить результат текущего игрока в рейтинге"));
                            }
                        }
                    });

        } else {
            mrgsGetScoreCallback.onError(leaderboardId, new MRGSError(MRGSAuthenticationModule.ERROR_NO_CLIENT, "Not logged in"));
        }
    }

    /**
     * Delegates with the leaderboard's id, so the checks and callbacks of the id-based version
     * apply unchanged.
     */
    @Override
    public void getCurrentPlayerScore(MRGSLeaderboard mrgsLeaderboard, int timeSpan, int collection, MRGSGetScoreCallback mrgsGetScoreCallback) {
        getCurrentPlayerScore(mrgsLeaderboard.leaderboardId(), timeSpan, collection, mrgsGetScoreCallback);
    }

    /**
     * The reload flag goes straight to loadLeaderboardMetadata. A failed task, a null
     * AnnotatedData and a null buffer all end in the same ERROR_API. Otherwise each Leaderboard is
     * wrapped in a GoogleGamesLeaderBoard in buffer order, and an empty buffer gives onSuccess
     * with an empty list.
     */
    @Override
    public void getList(boolean reload, final MRGSLeaderboardListCallback mrgsLeaderboardListCallback) {
        if (isLoggedIn()) {
            Games.getLeaderboardsClient(MRGService.instance().getCurrentActivity(), signInAccount.get())
                    .loadLeaderboardMetadata(reload)
                    .addOnCompleteListener(new OnCompleteListener<AnnotatedData<LeaderboardBuffer>>() {
                        @Override
                        public void onComplete(@NonNull Task<AnnotatedData<LeaderboardBuffer>> task) {
                            if (!task.isSuccessful() || task.getResult() == null) {
                                mrgsLeaderboardListCallback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_API, "Can not get leaderboards list"));
                            } else {
                                LeaderboardBuffer leaderboardBuffer = task.getResult().get();
                                if (leaderboardBuffer != null) {
                                    List<MRGSLeaderboard> mrgsLeaderboards = new ArrayList<>(leaderboardBuffer.getCount());

                                    for (int i = 0; i < leaderboardBuffer.getCount(); i++) {
                                        Leaderboard leaderboard = leaderboardBuffer.get(i);
                                        MRGSLeaderboard mrgsLeaderboard = new GoogleGamesLeaderBoard(leaderboard);
                                        mrgsLeaderboards.add(mrgsLeaderboard);
                                    }
                                    mrgsLeaderboardListCallback.onSuccess(mrgsLeaderboards);
                                } else {
                                    mrgsLeaderboardListCallback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_API, "Can not get leaderboards list"));
                                }
                            }
                        }
                    });
        } else {
            mrgsLeaderboardListCallback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NO_CLIENT, "Not logged in"));
        }
    }

    /**
     * Requests count further entries after the page stored in prevResult for this id, rather than
     * querying the leaderboard afresh. A successful result goes through getMRGSScores and becomes
     * the new stored page, so repeated calls walk forward one page at a time.
     */
    @Override
    public void getMoreScores(final String leaderboardId, int count, int timeSpan, final MRGSGetScoreListCallback mrgsGetScoreListCallback) {
        if (isLoggedIn()) {
            final Activity activity = MRGService.instance().getCurrentActivity();
            // Null here means that no earlier load for this id returned scores, or that the most
            // recent one came back empty.
            LeaderboardScoreBuffer leaderboardScoreBuffer = prevResult.get(leaderboardId);
            if (leaderboardScoreBuffer != null) {
                Games.getLeaderboardsClient(activity, signInAccount.get())
                        .loadMoreScores(leaderboardScoreBuffer, count, PAGE_DIRECTION_NEXT)
                        .addOnCompleteListener(new OnCompleteListener<AnnotatedData<LeaderboardsClient.LeaderboardScores>>() {
                            @Override
                            public void onComplete(@NonNull Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> task) {
                                // A failed task, a null AnnotatedData and null unwrapped scores
                                // all end in the same ERROR_API error, and none of them changes
                                // the stored page.
                                if (task.isSuccessful() && task.getResult() != null) {
                                    LeaderboardsClient.LeaderboardScores moreScores = task.getResult().get();
                                    if (moreScores != null) {
                                        mrgsGetScoreListCallback.onSuccess(getMRGSScores(leaderboardId, moreScores.getScores()));
                                    } else {
                                        mrgsGetScoreListCallback.onError(leaderboardId, new MRGSError(MRGSAuthenticationModule.ERROR_API, "Не удалось загрузить результаты игроков"));
                                    }
                                } else {
                                    mrgsGetScoreListCallback.onError(leaderboardId, new MRGSError(MRGSAuthenticationModule.ERROR_API, "Не удалось загрузить результаты игроков"));
                                }
                            }
                        });
            } else {
                mrgsGetScoreListCallback.onError(leaderboardId, new MRGSError(MRGSAuthenticationModule.ERROR_API, "No earlier page of scores to go on from"));
            }
        } else {
            mrgsGetScoreListCallback.onError(leaderboardId, new MRGSError(MRGSAuthenticationModule.ERROR_NO_CLIENT, "Not logged in"));
        }
    }

    /**
     * Loads count entries around the signed-in player's position; collection, timeSpan and reload
     * pass through to Play Games. Whatever comes back is handed to getMRGSScores, so a non-empty
     * result becomes the page getMoreScores continues from, and an empty one clears it.
     */
    @Override
    public void getPlayerCenteredScores(final String leaderboardId, int timeSpan, int collection, int count, boolean reload, final MRGSGetScoreListCallback mrgsGetScoreListCallback) {
        if (isLoggedIn()) {
            Games.getLeaderboardsClient(MRGService.instance().getCurrentActivity(), signInAccount.get())
                    .loadPlayerCenteredScores(leaderboardId, timeSpan, collection, count, reload)
                    .addOnCompleteListener(new OnCompleteListener<AnnotatedData<LeaderboardsClient.LeaderboardScores>>() {
                        @Override
                        public void onComplete(@NonNull Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> task) {
                            if (!task.isSuccessful()) {
                                mrgsGetScoreListCallback.onError(leaderboardId, new MRGSError(MRGSAuthenticationModule.ERROR_API, "Не удалось загрузить результаты игроков"));
                            } else {
                                LeaderboardsClient.LeaderboardScores leaderboardScores = task.getResult().get();

                                if (leaderboardScores != null) {
                                    mrgsGetScoreListCallback.onSuccess(getMRGSScores(leaderboardId, leaderboardScores.getScores()));
                                } else {
                                    mrgsGetScoreListCallback.onError(leaderboardId, new MRGSError(MRGSAuthenticationModule.ERROR_API, "Не удалось загрузить результаты игроков"));
                                }
                            }
                        }
                    });
        } else {
            mrgsGetScoreListCallback.onError(leaderboardId, new MRGSError(MRGSAuthenticationModule.ERROR_NO_CLIENT, "Not logged in"));
        }
    }

    @Override
    public void getPlayerCenteredScores(MRGSLeaderboard mrgsLeaderboard, int timeSpan, int collection, int count, boolean reload, MRGSGetScoreListCallback mrgsGetScoreListCallback) {
        getPlayerCenteredScores(mrgsLeaderboard.leaderboardId(), timeSpan, collection, count, reload, mrgsGetScoreListCallback);
    }

    /**
     * Follows the same flow as getPlayerCenteredScores but loads from the top of the leaderboard,
     * and its result likewise becomes or clears the stored page for getMoreScores.
     */
    @Override
    public void getTopScores(final String leaderboardId, int timeSpan, int collection, int count, boolean reload, final MRGSGetScoreListCallback mrgsGetScoreListCallback) {
        if (isLoggedIn()) {
            Games.getLeaderboardsClient(MRGService.instance().getCurrentActivity(), signInAccount.get())
                    .loadTopScores(leaderboardId, timeSpan, collection, count, reload)
                    .addOnCompleteListener(new OnCompleteListener<AnnotatedData<LeaderboardsClient.LeaderboardScores>>() {
                        @Override
                        public void onComplete(@NonNull Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> task) {
                            if (!task.isSuccessful()) {
                                mrgsGetScoreListCallback.onError(leaderboardId, new MRGSError(MRGSAuthenticationModule.ERROR_API, "Не удалось загрузить результаты игроков"));
                            } else {
                                LeaderboardsClient.LeaderboardScores leaderboardScores = task.getResult().get();
                                if (leaderboardScores != null) {
                                    mrgsGetScoreListCallback.onSuccess(getMRGSScores(leaderboardId, leaderboardScores.getScores()));
                                } else {
                                    mrgsGetScoreListCallback.onError(leaderboardId, new MRGSError(MRGSAuthenticationModule.ERROR_API, "Не удалось загрузить результаты игроков"));
                                }
                            }
                        }
                    });
        } else {
            mrgsGetScoreListCallback.onError(leaderboardId, new MRGSError(MRGSAuthenticationModule.ERROR_NO_CLIENT, "Not logged in"));
        }
    }

    @Override
    public void getTopScores(MRGSLeaderboard mrgsLeaderboard, int timeSpan, int collection, int count, boolean reload, MRGSGetScoreListCallback mrgsGetScoreListCallback) {
        getTopScores(mrgsLeaderboard.leaderboardId(), timeSpan, collection, count, reload, mrgsGetScoreListCallback);
    }

    /**
     * Asks Play Games for the intent of one leaderboard's screen and starts it from the current
     * activity with request code 2. onSuccess fires right after the activity is started, so it
     * reports only that the screen was launched, not anything the player did there. If the intent
     * cannot be obtained, the failure arrives as ERROR_API carrying the exception message.
     */
    @Override
    public void show(final String leaderboardId, final MRGSShowLeaderboardCallback mrgsShowLeaderboardCallback) {
        if (isLoggedIn()) {
            // Captured before the async call, so the success listener launches the screen from the
            // activity that was current when show was called.
            final Activity activity = MRGService.instance().getCurrentActivity();
            Games.getLeaderboardsClient(activity, signInAccount.get())
                    .getLeaderboardIntent(leaderboardId)
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            activity.startActivityForResult(intent, 2);
                            mrgsShowLeaderboardCallback.onSuccess();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            mrgsShowLeaderboardCallback.onError(leaderboardId, new MRGSError(MRGSAuthenticationModule.ERROR_API, "GoogleGamesLeaderBoards show error: " + e.getMessage()));
                        }
                    });
        } else {
            mrgsShowLeaderboardCallback.onError(leaderboardId, new MRGSError(MRGSAuthenticationModule.ERROR_NO_CLIENT, "Not logged in"));
        }
    }

    @Override
    public void show(MRGSLeaderboard mrgsLeaderboard, MRGSShowLeaderboardCallback mrgsShowLeaderboardCallback) {
        show(mrgsLeaderboard.leaderboardId(), mrgsShowLeaderboardCallback);
    }

    /**
     * Works like show but opens the list of all leaderboards. Because no single leaderboard is
     * involved, both error paths pass a null leaderboard id, and the not-logged-in case is also
     * written to MRGSLog.
     */
    @Override
    public void showAll(final MRGSShowLeaderboardCallback mrgsShowLeaderboardCallback) {
        if (isLoggedIn()) {
            final Activity activity = MRGService.instance().getCurrentActivity();
            Games.getLeaderboardsClient(activity, signInAccount.get())
                    .getAllLeaderboardsIntent()
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            activity.startActivityForResult(intent, 2);
                            mrgsShowLeaderboardCallback.onSuccess();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            mrgsShowLeaderboardCallback.onError(null, new MRGSError(MRGSAuthenticationModule.ERROR_API, "GoogleGamesLeaderBoards showAll error: " + e.getMessage()));
                        }
                    });
        } else {
            MRGSLog.error("GoogleGamesLeaderBoards showAll");
            mrgsShowLeaderboardCallback.onError(null, new MRGSError(MRGSAuthenticationModule.ERROR_NO_CLIENT, "Not logged in"));
        }

    }

    /**
     * Fires the client's submitScore without listening to its Task and calls onSuccess straight
     * away with the same id and score. Success here therefore means the submission was handed to
     * Play Games, not that Play Games accepted it.
     */
    @Override
    public void submitScore(final String leaderboardId, final long score, final MRGSSubmitScoreCallback mrgsSubmitScoreCallback) {
        if (isLoggedIn()) {
            Games.getLeaderboardsClient(MRGService.instance().getCurrentActivity(), signInAccount.get())
                    .submitScore(leaderboardId, score);
            mrgsSubmitScoreCallback.onSuccess(leaderboardId, score);
        } else {
            mrgsSubmitScoreCallback.onError(leaderboardId, new MRGSError(MRGSAuthenticationModule.ERROR_NO_CLIENT, "Not logged in"));
        }

    }

    @Override
    public void submitScore(MRGSLeaderboard mrgsLeaderboard, long score, MRGSSubmitScoreCallback mrgsSubmitScoreCallback) {
        submitScore(mrgsLeaderboard.leaderboardId(), score, mrgsSubmitScoreCallback);
    }
}
