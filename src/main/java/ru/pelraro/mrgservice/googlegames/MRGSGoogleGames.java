/*
 * Google Play Games sign-in and games facade. It signs the player in through the Google sign-in
 * page, which ResultReceiverActivity relays, and keeps the signed-in account. It rebuilds the
 * achievements and leaderboards objects for that account on every sign-in and sign-out. The user is
 * the Play Games player, and the avatar is the player's icon.
 */
package ru.pelraro.mrgservice.googlegames;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.List;

import ru.pelraro.mrgservice.MRGSAuthenticationModule;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.games.MRGSAchievements;
import ru.pelraro.mrgservice.games.MRGSGames;
import ru.pelraro.mrgservice.games.MRGSLeaderBoards;
import ru.pelraro.mrgservice.utils.ResultReceiverActivity;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class MRGSGoogleGames implements MRGSAuthentication, MRGSGames {

    /**
     * Settings read from a Bundle where every value is a string.
     */
    public static class InitParams {
        public final boolean enabled;
        public final String appId;

        public InitParams(Bundle bundle) {
            // parseBoolean is true only for "true" in any letter case; a missing key falls back to
            // "false".
            enabled = Boolean.parseBoolean(bundle.getString("enable", "false"));
            appId = bundle.getString("appId");
        }
    }

    /**
     * Holds the latest instance from createInstance; each call replaces it.
     */
    private static MRGSGoogleGames self;

    private Optional<GoogleSignInAccount> signInAccount = Optional.empty();
    private Optional<GoogleGamesUser> currentUser = Optional.empty();
    private Optional<MRGSAuthInfo> authInfo = Optional.empty();
    private GoogleGamesAchievements achievements;
    private GoogleGamesLeaderBoards leaderBoards;

    private MRGSGoogleGames() {
        // Builds achievements and leaderboards for no account, so their getters never return null.
        setAccount(Optional.<GoogleSignInAccount>empty());
    }

    public static MRGSGoogleGames createInstance(InitParams initParams) {
        self = new MRGSGoogleGames();
        return self;
    }

    public static MRGSGoogleGames getInstance() {
        // Logs and still returns null when createInstance has not run.
        if (self == null) {
            MRGSLog.error("MRGSGoogleGames not initialized!!!");
        }
        return self;
    }

    public static String getSdkName() {
        return "GoogleGames";
    }

    /**
     * Achievements and leaderboards hold the account they were built with, so both are rebuilt
     * together whenever the account changes.
     */
    private void setAccount(Optional<GoogleSignInAccount> account) {
        signInAccount = account;
        achievements = new GoogleGamesAchievements(account);
        leaderBoards = new GoogleGamesLeaderBoards(account);
    }

    @Override
    public MRGSAchievements getAchievements() {
        return achievements;
    }

    @Override
    public MRGSLeaderBoards getLeaderBoards() {
        return leaderBoards;
    }

    @Override
    public MRGSAuthInfo getAuthInfo() {
        return authInfo.orElse(null);
    }

    @Override
    public MRGSAuthenticationNetwork getNetwork() {
        return MRGSAuthenticationNetwork.MRGSAuthenticationNetworkGoogleGames;
    }

    @Override
    public void login(MRGSLoginCallback callback) {
        loginWithScopes(Collections.<String>emptyList(), callback);
    }

    @Override
    public void loginWithScopes(List<String> permissions, final MRGSLoginCallback callback) {
        final Activity activity = MRGService.instance().getCurrentActivity();
        // Without a foreground activity the sign-in page can't be shown, so the callback fails at
        // once on the caller's thread.
        if (activity == null) {
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_DEVELOPER, "Error no activity attached"));
            return;
        }
        // Each permission string is added as an extra scope on top of the default games sign-in
        // options.
        GoogleSignInOptions.Builder options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        for (String permission : permissions) {
            options.requestScopes(new Scope(permission));
        }
        Intent signInIntent = GoogleSignIn.getClient(MRGService.getAppContext(), options.build()).getSignInIntent();
        // The receiver's Handler is on the main looper, so the result and the callback chain that
        // follows start on the UI thread.
        ResultReceiverActivity.startIntentForResult(activity, signInIntent, new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // resultCode is not checked; success or failure is read from the returned intent.
                Intent data = resultData.getParcelable(ResultReceiverActivity.RESULT);
                GoogleSignIn.getSignedInAccountFromIntent(data).addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                        if (task.isSuccessful()) {
                            loadPlayer(activity, task.getResult(), callback);
                        } else {
                            // Only an ApiException with SIGN_IN_CANCELLED is reported as a user
                            // cancel; every other failure becomes ERROR_AUTH.
                            boolean canceled = task.getException() instanceof ApiException
                                    && ((ApiException) task.getException()).getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED;
                            callback.onError(canceled ? new MRGSError(MRGSAuthenticationModule.ERROR_USER_CANCELED, "User canceled login") : new MRGSError(MRGSAuthenticationModule.ERROR_AUTH, "Google sign-in failed"));
                        }
                    }
                });
            }
        });
    }

    /**
     * Sign-in counts as complete only after the current player is fetched; account, user and auth
     * info are stored together on success.
     */
    private void loadPlayer(Activity activity, final GoogleSignInAccount account, final MRGSLoginCallback callback) {
        Games.getPlayersClient(activity, account).getCurrentPlayer().addOnCompleteListener(new OnCompleteListener<Player>() {
            @Override
            public void onComplete(@NonNull Task<Player> task) {
                // On failure nothing is stored, so isLoggedIn and currentUser keep their previous
                // values.
                if (!task.isSuccessful()) {
                    callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_AUTH, "Can not get current player"));
                    return;
                }
                // Stored before the callback so that achievements, leaderboards and isLoggedIn
                // already reflect the new account when onSuccess runs.
                setAccount(Optional.of(account));
                GoogleGamesUser user = GoogleGamesUser.fromPlayer(task.getResult());
                currentUser = Optional.of(user);
                authInfo = Optional.of(new MRGSAuthInfo(getNetwork(), account.getIdToken(), "", 0));

                MRGSCredentials credentials = new MRGSCredentials(getNetwork());
                credentials.setAuthInfo(authInfo.get());
                credentials.setUserId(user.userId());
                credentials.setUser(user);
                callback.onSuccess(credentials);
            }
        });
    }

    @Override
    public void getCurrentUser(final UserCallback callback) {
        // The callback always runs through the UI thread and sees currentUser as it is at that
        // moment.
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentUser.isPresent()) {
                    callback.onSuccess(currentUser.get());
                } else {
                    callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NO_CLIENT, "Not logged in"));
                }
            }
        });
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback) {
        // Width and height 0 are passed through unchanged to loadAvatar.
        getUserAvatar(user, callback, 0, 0);
    }

    @Override
    public void getUserAvatar(final MRGSUser user, final MRGSAvatarCallback callback, final int width, final int height) {
        // Avatars come only from the Play Games player object; any other user type fails at once
        // on the caller's thread.
        if (!(user instanceof GoogleGamesUser)) {
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_DEVELOPER, "Not a Google Games user"));
            return;
        }
        // ImageManager loads only from the UI thread.
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                ((GoogleGamesUser) user).loadAvatar(width, height, new GoogleGamesUser.LoadAvatarCallback() {
                    @Override
                    public void onLoaded(Drawable drawable) {
                        // Only a BitmapDrawable can give a Bitmap; any other drawable, or null, is
                        // reported as ERROR_API.
                        if (drawable instanceof BitmapDrawable) {
                            callback.onSuccess(((BitmapDrawable) drawable).getBitmap());
                        } else {
                            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_API, "Can not load avatar"));
                        }
                    }

                    @Override
                    public void onError(MRGSError error) {
                        callback.onError(error);
                    }
                });
            }
        });
    }

    @Override
    public boolean isLoggedIn() {
        // True only after loadPlayer succeeded and until logout.
        return signInAccount.isPresent();
    }

    @Override
    public void logout() {
        // The sign-out task is not awaited; local state is cleared right away.
        GoogleSignIn.getClient(MRGService.getAppContext(), GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).signOut();
        setAccount(Optional.<GoogleSignInAccount>empty());
        currentUser = Optional.empty();
        authInfo = Optional.empty();
    }

    @Override
    public void setOnExternalLogoutCallback(ExternalLogoutCallback logoutCallback) {
        // A Play Games session ends only through logout(), so there is nothing to report here.
    }
}
