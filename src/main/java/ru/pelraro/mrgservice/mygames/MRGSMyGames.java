/*
 * Keeps the MyGames login session: one instance, made by createInstance, holds the current auth
 * info and user, mirrors every change into storage created from encryptString, and on construction
 * reloads both and refreshes the token if it has expired. Login runs through the web dialog of
 * MyGamesLoginController. LoginInterceptor then stores the returned token and requests the user,
 * and UserInterceptor saves that user, hands its data to MRGSSocial and reports credentials on the
 * UI thread. A refresh that fails for any reason except lost connection clears the session and
 * notifies the external logout callback, or marks the logout as pending until a callback is set.
 */
package ru.pelraro.mrgservice.mygames;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.List;

import ru.pelraro.mrgservice.AuthInfoStorage;
import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSAuthenticationModule;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSSocial;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.UserStorage;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.mygames.request.RefreshTokenRequest;
import ru.pelraro.mrgservice.mygames.request.UserRequest;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class MRGSMyGames implements MRGSAuthentication {

    private static final String SDK_NAME = "MyGames";
    /**
     * Set only by createInstance, and each call replaces the previous instance. Before the first
     * call, getInstance logs an error and still returns null.
     */
    private static MRGSMyGames self;

    /**
     * In-memory copies of the stored user and token. setUser/setToken and resetUser/resetToken
     * always change memory and storage together.
     */
    private Optional<MRGSUser> userOptional;
    private Optional<MRGSAuthInfo> authInfoOptional;
    private final String appId;
    private final String clientId;
    /**
     * Every AuthInfoStorage and UserStorage in this class is created from this value at the moment
     * of each save, load or clear.
     */
    @NonNull
    private final String encryptString;
    private Optional<ExternalLogoutCallback> externalLogoutCallback = Optional.empty();
    /**
     * True when a logout happened while no external callback was set. setOnExternalLogoutCallback
     * delivers it once and then clears it.
     */
    private boolean pendingExternalLogout;

    private MRGSMyGames(@NonNull String appId,
                        @NonNull String clientId,
                        @NonNull String encryptString) {
        this.appId = appId;
        this.clientId = clientId;
        this.encryptString = encryptString;
        this.userOptional = loadUser();
        this.authInfoOptional = loadToken();
        // A refresh is attempted only when a stored token exists. tryUpdateToken itself returns
        // early if that token has not yet expired.
        if (authInfoOptional.isPresent()) {
            tryUpdateToken(authInfoOptional.get());
        }
    }

    /**
     * After login this is called with the fresh access token, and the result goes straight to the
     * given callback.
     */
    private void fetchUser(String accessToken, final UserCallback callback) {
        new UserRequest(appId, accessToken)
                .getUser(callback);
    }

    public static MRGSMyGames createInstance(@NonNull String appId,
                                             @NonNull String clientId,
                                             @NonNull String encryptString) {
        self = new MRGSMyGames(appId, clientId, encryptString);
        return self;
    }

    public static MRGSMyGames getInstance() {
        if (self == null) {
            MRGSLog.error("MRGSMyGames not initialized!!!");
        }
        return self;
    }

    public static String getSdkName() {
        return SDK_NAME;
    }

    @Override
    public MRGSAuthInfo getAuthInfo() {
        return authInfoOptional.orElse(null);
    }

    @Override
    public void getCurrentUser(UserCallback callback) {
        // Being logged in needs a non-empty access token, so a stored user alone is not enough.
        // Both failures use ERROR_NOT_LOGGED_IN and differ only in their message.
        if (!isLoggedIn()) {
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User not logged in"));
            return;
        }

        if (!userOptional.isPresent()) {
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User logged but data is null"));
            return;
        }

        callback.onSuccess(userOptional.get());
    }

    @Override
    public MRGSAuthenticationNetwork getNetwork() {
        return MRGSAuthenticationNetwork.MRGSAuthenticationNetworkMyGames;
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback) {
        // Passes a size of 0 by 0. The overload reports ERROR_DEVELOPER whatever size is given.
        getUserAvatar(user, callback, 0, 0);
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback, int width, int height) {
        callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_DEVELOPER, "Avatar not supported for MyGames login"));
    }

    @Override
    public boolean isLoggedIn() {
        // Only checks that an access token is present and non-empty. The expiration date is not
        // checked here.
        return authInfoOptional.isPresent()
                && !MRGSStringUtils.isEmpty(authInfoOptional.get().accessToken());
    }

    @Override
    public void login(final MRGSLoginCallback callback) {
        // The login dialog needs a host activity. Without one, the callback gets ERROR_DEVELOPER
        // and no dialog is shown.
        Activity activity = MRGService.instance().getCurrentActivity();
        if (activity == null) {
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_DEVELOPER, "No activity attached"));
            return;
        }

        // Wrapping the caller's callback makes the token get stored and the user get fetched
        // before the caller sees success.
        MyGamesLoginController.loginInWebView(activity, appId, clientId, new LoginInterceptor(callback));
    }

    @Override
    public void loginWithScopes(List<String> scopes, MRGSLoginCallback callback) {
        // The scopes are not used, so this behaves exactly like login.
        login(callback);
    }

    /**
     * Clears token and user in memory and in storage. Unlike a failed refresh, it does not call
     * the external logout callback.
     */
    @Override
    public void logout() {
        authInfoOptional = Optional.empty();
        resetToken();
        resetUser();
    }

    @Override
    public void setOnExternalLogoutCallback(ExternalLogoutCallback callback) {
        // Replaces any earlier callback.
        externalLogoutCallback = Optional.of(callback);
        if (pendingExternalLogout) {
            // notify about logout if callback arrives after logout
            callback.onUserLogout(getNetwork());
            pendingExternalLogout = false;
        }
    }


    private void sendUserInfoToMRGS(MRGSUser user) {
        Bundle bundle = user.toBundle("mygames");
        // Relies on a token already being set. The only caller is UserInterceptor, which runs
        // after LoginInterceptor's setToken.
        bundle.putAll(authInfoOptional.get().toBundle());
        MRGSSocial.setUserInfo(bundle);
    }

    private void setToken(MRGSAuthInfo info) {
        authInfoOptional = Optional.of(info);
        AuthInfoStorage.createMyGamesStorage(encryptString).save(info);
    }

    private void resetToken() {
        authInfoOptional = Optional.empty();
        AuthInfoStorage.createMyGamesStorage(encryptString).clear();
    }

    private void resetUser() {
        userOptional = Optional.empty();
        UserStorage.createMyGamesStorage(encryptString).clear();
    }

    private void setUser(@NonNull MRGSUser user) {
        userOptional = Optional.of(user);
        UserStorage.createMyGamesStorage(encryptString).save(user);
    }

    private Optional<MRGSAuthInfo> loadToken() {
        return AuthInfoStorage.createMyGamesStorage(encryptString).load();
    }

    private Optional<MRGSUser> loadUser() {
        return UserStorage.createMyGamesStorage(encryptString).load();
    }

    private void tryUpdateToken(MRGSAuthInfo info) {
        MRGSLog.function();

        // The expiration date is an absolute unix time. Example: with expirationDate 1000 and a
        // current time of 999 the refresh is skipped; at 1000 or later it runs.
        if (info.expirationDate() > MRGS.timeUnix()) {
            MRGSLog.vp("MRGSMyGames skip refresh token cause: it's not expired yet");
            return;
        }

        MRGSLog.vp("MRGSMyGames start refresh token");

        new RefreshTokenRequest(appId, info.tokenSecret()).getToken(new MRGSLoginCallback() {
            @Override
            public void onError(MRGSError error) {
                MRGSLog.vp("MRGSMyGames refresh token error: " + error.toString());
                // any error other than 57 drops the stored session
                if (error.getErrorCode() != MRGSAuthenticationModule.ERROR_NO_CONNECTION) {
                    resetToken();
                    resetUser();
                    notifyAboutLogout();
                }
            }

            @Override
            public void onSuccess(MRGSCredentials credentials) {
                MRGSLog.vp("MRGSMyGames refresh token success");

                // The new token replaces the stored one. The user is replaced only when the
                // response carries one; otherwise the previously stored user stays.
                setToken(credentials.getAuthInfo());

                if (credentials.getUser() != null) {
                    setUser(credentials.getUser());
                }
            }
        });
    }

    private void notifyAboutLogout() {
        // Delivers the logout now if a callback is set, otherwise leaves it pending for
        // setOnExternalLogoutCallback.
        if (externalLogoutCallback.isPresent()) {
            externalLogoutCallback.get().onUserLogout(getNetwork());
        } else {
            pendingExternalLogout = true;
        }
    }

    /**
     * Receives the result of the web login. Errors go back to the caller; on success the token is
     * stored and user data is requested before the caller hears anything.
     */
    private class LoginInterceptor implements MRGSLoginCallback {

        private final MRGSLoginCallback callback;

        LoginInterceptor(MRGSLoginCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onError(final MRGSError error) {
            MRGSLog.vp("MRGSMyGames login error: " + error.toString());
            // The error is posted to the UI thread before it reaches the caller.
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onError(error);
                }
            });
        }

        @Override
        public void onSuccess(MRGSCredentials credentials) {
            MRGSLog.vp("MRGSMyGames login success");
            // MRGSSocial is told about the login before the user data has been fetched.
            MRGSSocial.onLogin("mygames");

            UserInterceptor interceptor = new UserInterceptor(callback, credentials.getAuthInfo());
            // The token is saved before the user request, so a failed user fetch has a token for
            // UserInterceptor to reset.
            setToken(credentials.getAuthInfo());
            fetchUser(credentials.getAuthInfo().accessToken(), interceptor);
        }
    }

    /**
     * Finishes the login once user data arrives, or undoes the stored token if the request fails.
     */
    private class UserInterceptor implements UserCallback {

        private final MRGSLoginCallback callback;
        private final MRGSAuthInfo authInfo;

        UserInterceptor(MRGSLoginCallback callback, MRGSAuthInfo authInfo) {
            this.callback = callback;
            this.authInfo = authInfo;
        }

        @Override
        public void onError(final MRGSError error) {
            MRGSLog.vp("MRGSMyGames fetch user info error: " + error.toString());
            // Dropping the token makes isLoggedIn false, so a failed user fetch fails the whole
            // login. The stored user is left as it was.
            resetToken();
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onError(error);
                }
            });
        }

        @Override
        public void onSuccess(final MRGSUser user) {
            MRGSLog.vp("MRGSMyGames fetch user info success");

            // The credentials are rebuilt with the user id and user added to the auth info from
            // login.
            final MRGSCredentials credentials = new MRGSCredentials(getNetwork());
            credentials.setAuthInfo(authInfo);
            credentials.setUserId(user.userId());
            credentials.setUser(user);

            // Runs on the current thread before the hop to the UI thread, and reads the token
            // stored by LoginInterceptor.
            sendUserInfoToMRGS(user);

            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    // The user is saved right before the callback, so getCurrentUser called from
                    // inside onSuccess already sees it.
                    setUser(credentials.getUser());
                    callback.onSuccess(credentials);
                }
            });
        }
    }
}
