/*
 * Wraps the Amazon login SDK as an MRGSAuthentication network. login sends an authorize request,
 * and the shared AuthorizeListener receives the result. On success it saves a one-hour token
 * through AuthInfoStorage, then fetches the user and returns credentials to the stored login
 * callback on the UI thread. At construction a saved token is loaded and, if it has not expired,
 * refreshed silently; a failed refresh clears it and reports an external logout, which is held
 * until a logout callback is set. Instances come from createInstance, and getInstance returns the
 * last one created.
 */
package ru.pelraro.mrgservice.amazon;

import android.os.Bundle;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.User;
import com.amazon.identity.auth.device.api.workflow.RequestContext;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.AuthInfoStorage;
import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSAuthenticationModule;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSSocial;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class MRGSAmazon implements MRGSAuthentication {

    /**
     * Set only by createInstance and read by getInstance.
     */
    private static MRGSAmazon self;

    /**
     * Filled by loginWithScopes and read by the AuthorizeListener when the authorize result
     * arrives.
     */
    private Optional<MRGSLoginCallback> loginCallbackOptional = Optional.empty();
    private Optional<ExternalLogoutCallback> externalLogoutCallback = Optional.empty();
    /**
     * Records a logout that happened before any external logout callback was set, so it can be
     * delivered later in setOnExternalLogoutCallback.
     */
    private boolean pendingExternalLogout;

    /**
     * Registered on requestContext in the constructor, so it receives the results of the authorize
     * requests made through that context.
     */
    private AuthorizeListener authorizeListener = new AuthorizeListener() {

        @Override
        public void onError(AuthError ae) {

            if (loginCallbackOptional.isPresent()) {
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The SDK error type's value becomes the MRGSError code.
                        loginCallbackOptional.get().onError(new MRGSError(ae.getType().value(), ae.getMessage()));
                    }
                });
            }

        }

        @Override
        public void onSuccess(AuthorizeResult result) {
            // The token is saved and the social login is reported before the user fetch, so the
            // token is stored even if that fetch later fails.
            MRGSAuthInfo authInfo = authInfoFromAuthorizeResult(result);
            setToken(authInfo);
            MRGSSocial.onLogin("amazon");

            if (loginCallbackOptional.isPresent()) {
                // The interceptor turns the fetched user into credentials for the waiting login
                // callback.
                getCurrentUser(new UserCallbackInterceptor(loginCallbackOptional.get(), authInfo));
            }
        }

        @Override
        public void onCancel(AuthCancellation cancellation) {
            if (loginCallbackOptional.isPresent()) {
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A cancellation is reported as an error with the user-canceled code.
                        loginCallbackOptional.get().onError(new MRGSError(MRGSAuthenticationModule.ERROR_USER_CANCELED, "User canceled login"));
                    }
                });
            }
        }
    };

    private final RequestContext requestContext;
    private final String encryptString;
    /**
     * Starts with profile and postal_code and grows with each loginWithScopes call. It is used for
     * both authorize and the silent token refresh.
     */
    private final Set<String> scopes = new HashSet<>();

    private Optional<MRGSAuthInfo> authInfoOptional;

    /**
     * The listener is registered before anything else, then a saved token is loaded. Only a token
     * that has not expired triggers a refresh attempt.
     */
    private MRGSAmazon(String encryptString) {
        requestContext = RequestContext.create(MRGService.getAppContext());
        this.encryptString = encryptString;
        scopes.addAll(Arrays.asList(
                "profile",
                "postal_code"
        ));
        requestContext.registerListener(authorizeListener);
        authInfoOptional = loadToken();
        if (isLoggedIn()) {
            tryUpdateToken();
        }
    }


    /**
     * Each call builds a new instance and replaces the one getInstance returns.
     */
    public static MRGSAmazon createInstance(String encryptString) {
        self = new MRGSAmazon(encryptString);
        return self;
    }

    /**
     * When createInstance has not been called, it logs an error and returns null.
     */
    public static MRGSAmazon getInstance() {
        if (self == null) {
            MRGSLog.error("MRGSAmazon not initialized!!!");
        }
        return self;
    }


    private MRGSAuthInfo authInfoFromAuthorizeResult(AuthorizeResult result) {
        // The SDK result gives no expiry, so one hour from now is assumed: at now = 1000 the token
        // expires at 1000 + 3600 = 4600. The refresh-token slot is left as an empty string.
        long expires = MRGS.timeUnix() + TimeUnit.HOURS.toSeconds(1);
        return new MRGSAuthInfo(getNetwork(), result.getAccessToken(), "", expires);
    }

    public static String getSdkName() {
        return "Amazon";
    }

    private Optional<MRGSAuthInfo> loadToken() {
        return AuthInfoStorage.createAmazonStorage(encryptString).load();
    }

    /**
     * Delivers the logout right away when a callback exists; otherwise it sets the pending flag
     * for setOnExternalLogoutCallback.
     */
    private void notifyAboutLogout() {
        if (externalLogoutCallback.isPresent()) {
            externalLogoutCallback.get().onUserLogout(getNetwork());
        } else {
            pendingExternalLogout = true;
        }
    }

    private void resetToken() {
        authInfoOptional = Optional.empty();
        AuthInfoStorage.createAmazonStorage(encryptString).clear();
    }

    /**
     * Expects a token to be set, because the auth info bundle is merged into the user bundle.
     */
    private void sendUserInfoToMRGS(MRGSUser user) {
        Bundle userInfo = user.toBundle("amazon");
        userInfo.putAll(authInfoOptional.get().toBundle());
        MRGSSocial.setUserInfo(userInfo);
    }

    /**
     * The in-memory value and the persisted copy are updated together, so loadToken returns this
     * token after a restart.
     */
    private void setToken(MRGSAuthInfo authInfo) {
        authInfoOptional = Optional.of(authInfo);
        AuthInfoStorage.createAmazonStorage(encryptString).save(authInfo);
    }

    @Override
    public MRGSAuthInfo getAuthInfo() {
        // Returns null when no token has been loaded or saved.
        return authInfoOptional.isPresent() ? authInfoOptional.get() : null;
    }

    /**
     * Fetches the Amazon profile and maps the user name, id and postal code into an MRGSUser,
     * which it sends to MRGS. It then reports the result to the callback on the UI thread, for
     * both success and error.
     */
    @Override
    public void getCurrentUser(final UserCallback callback) {
        User.fetch(MRGService.getAppContext(), new Listener<User, AuthError>() {
            @Override
            public void onSuccess(User user) {
                final String name = user.getUserName();
                user.getUserEmail();
                final String id = user.getUserId();
                final String postalCode = user.getUserPostalCode();


                final MRGSUser mrgsUser = new MRGSUser(getNetwork());
                mrgsUser.setName("", name, "", "", "");
                mrgsUser.setId(id);
                mrgsUser.setLocation(postalCode);
                sendUserInfoToMRGS(mrgsUser);
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(mrgsUser);
                    }
                });
            }

            @Override
            public void onError(final AuthError ae) {
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(new MRGSError(ae.getType().value(), ae.getMessage()));
                    }
                });
            }

        });
    }

    @Override
    public MRGSAuthenticationNetwork getNetwork() {
        return MRGSAuthenticationNetwork.MRGSAuthenticationNetworkAmazon;
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback) {
        getUserAvatar(user, callback, 0, 0);
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback, int width, int height) {
        // Avatars are unsupported, so this reports an error for any size, and the two-argument
        // overload ends here as well.
        callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_DEVELOPER, "Avatar not supported for Amazon login"));
    }

    @Override
    public boolean isLoggedIn() {
        // Logged in means a token exists and its expiry is strictly later than now: with expiry
        // 4600, now = 4600 already counts as logged out.
        if (!authInfoOptional.isPresent()) {
            return false;
        }
        return authInfoOptional.get().expirationDate() > MRGS.timeUnix();
    }

    @Override
    public void login(MRGSLoginCallback loginCallback) {
        // An empty list adds no scopes, so the request uses the scopes gathered so far.
        loginWithScopes(Collections.<String>emptyList(), loginCallback);

    }

    @Override
    public void loginWithScopes(List<String> scope, MRGSLoginCallback loginCallback) {
        // Added scopes are never removed, and a null list is ignored.
        if (scope != null) {
            scopes.addAll(scope);
        }
        // The callback is stored before authorize because the result comes back later through
        // authorizeListener.
        loginCallbackOptional = Optional.of(loginCallback);
        Scope[] amzScopes = getScopes(scopes);
        AuthorizationManager.authorize(
                new AuthorizeRequest.Builder(requestContext)
                        .addScopes(amzScopes)
                        .build()
        );
    }

    private Scope[] getScopes(Collection<String> stringScopes) {

        // The array is sized from the collection, so each string fills exactly one slot in
        // iteration order.
        Scope[] scopes = new Scope[stringScopes.size()];

        int i = 0;
        for (String s : stringScopes) {
            scopes[i] = new Scope(s);
            i++;
        }

        return scopes;
    }

    /**
     * The token is cleared only when sign-out succeeds. On error the failure is logged, and the
     * stored token and logout callbacks are not touched.
     */
    @Override
    public void logout() {
        AuthorizationManager.signOut(MRGService.getAppContext(), new Listener<Void, AuthError>() {
            @Override
            public void onSuccess(Void aVoid) {
                resetToken();
            }

            @Override
            public void onError(AuthError error) {
                MRGSLog.error("MRGSAmazon error logout" + error);

            }
        });
    }

    @Override
    public void setOnExternalLogoutCallback(ExternalLogoutCallback callback) {
        externalLogoutCallback = Optional.of(callback);
        // A logout recorded earlier is delivered at once to the new callback, and the flag is
        // cleared so it is delivered only once.
        if (pendingExternalLogout) {
            callback.onUserLogout(getNetwork());
            pendingExternalLogout = false;
        }
    }

    /**
     * Silently asks the SDK for a token with the current scopes. A returned token replaces the
     * stored one with a fresh one-hour expiry. A null token or an error clears the token and
     * reports an external logout.
     */
    public void tryUpdateToken() {
        Scope[] iterableScopes = getScopes(scopes);
        AuthorizationManager.getToken(MRGService.getAppContext(), iterableScopes, new Listener<AuthorizeResult, AuthError>() {

            @Override
            public void onSuccess(AuthorizeResult result) {
                String accessToken = result.getAccessToken();

                if (accessToken != null) {
                    MRGSAuthInfo newAuthInfo = authInfoFromAuthorizeResult(result);
                    setToken(newAuthInfo);
                } else {
                    resetToken();
                    notifyAboutLogout();
                }

            }

            @Override
            public void onError(AuthError authError) {
                resetToken();
                notifyAboutLogout();
            }
        });
    }


    /**
     * Sits between the user fetch and the login callback: on success it builds Amazon credentials
     * from the login token and the fetched user.
     */
    private class UserCallbackInterceptor implements UserCallback {

        private final MRGSLoginCallback callback;
        private final MRGSAuthInfo authInfo;

        UserCallbackInterceptor(MRGSLoginCallback callback, MRGSAuthInfo authInfo) {
            this.callback = callback;
            this.authInfo = authInfo;
        }


        @Override
        public void onError(final MRGSError error) {
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onError(error);
                }
            });
        }

        @Override
        public void onSuccess(final MRGSUser user) {
            final MRGSCredentials credentials = new MRGSCredentials(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkAmazon);
            credentials.setAuthInfo(authInfo);
            credentials.setUserId(user.userId());
            credentials.setUser(user);

            // Sends the user info to MRGS again, with the auth info merged in.
            sendUserInfoToMRGS(user);

            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(credentials);
                }
            });
        }

    }


}
