/*
 * Implements VKontakte login and social features behind the MRGSAuthentication and MRGSSocial
 * interfaces, on top of the VK SDK. The current access token is held in optionalToken and is
 * restored from, and saved to, a private SharedPreferences file. Every network call first checks
 * isLoggedIn and otherwise fails with error 52 without contacting VK. Requests run through
 * VK.execute with request objects, and their failures become error 55 carrying the exception
 * message. Token expiry, or a failed token check at construction, is reported through an external
 * logout callback, which is queued as a pending flag if none is registered yet.
 */
package ru.pelraro.mrgservice.vk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.vk.api.sdk.VK;
import com.vk.api.sdk.VKApiCallback;
import com.vk.api.sdk.VKTokenExpiredHandler;
import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKScope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.mrgservice.MRGSAuthenticationModule;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.social.MRGSSocial;
import ru.pelraro.mrgservice.utils.optional.Optional;
import ru.pelraro.mrgservice.vk.requests.RqAvatar;
import ru.pelraro.mrgservice.vk.requests.RqDeleteGameRequest;
import ru.pelraro.mrgservice.vk.requests.RqFriends;
import ru.pelraro.mrgservice.vk.requests.RqFriendsForGameRequest;
import ru.pelraro.mrgservice.vk.requests.RqGameRequest;
import ru.pelraro.mrgservice.vk.requests.RqGroup;
import ru.pelraro.mrgservice.vk.requests.RqPostOnWall;
import ru.pelraro.mrgservice.vk.requests.RqUsersInfo;
import ru.pelraro.mrgservice.vk.ui.VkLoginActivity;

public class MRGSVK implements MRGSAuthentication, MRGSSocial {
    /**
     * Name of the SharedPreferences file that holds the saved VK token; loading, saving and
     * resetting the token all use it.
     */
    private static final String TOKEN_PREFERENCE_NAME = "com.my.mcsocial.vk.token";
    /**
     * Set only by createInstance; getInstance returns it, or returns null with an error log if
     * createInstance was never called.
     */
    private static MRGSVK self;
    private Optional<VKAccessToken> optionalToken = Optional.empty();
    private Optional<ExternalLogoutCallback> externalLogoutCallback = Optional.empty();
    /**
     * Set when a logout has to be reported before any external callback is registered;
     * setOnExternalLogoutCallback delivers it once and then clears it.
     */
    private boolean pendingExternalLogout;

    /**
     * Registered with the SDK in the constructor; on expiry only the external callback is told,
     * and optionalToken is left as it is.
     */
    private VKTokenExpiredHandler tokenExpiredHandler = new VKTokenExpiredHandler() {
        @Override
        public void onTokenExpired() {
            notifyExternalLogout();
        }
    };

    public MRGSVK() {
        VK.addTokenExpiredHandler(tokenExpiredHandler);
        optionalToken = loadAccessToken();
        // Validates the restored token by fetching its user. With no valid token, getCurrentUser
        // fails right away, so MRGSTokenValidation logs out, and because no external callback can
        // be registered yet, pendingExternalLogout ends up true.
        getCurrentUser(new MRGSTokenValidation());
    }

    /**
     * Wraps the token's access token, secret and creation time as VKontakte auth info; the token
     * must be non-null.
     */
    public static MRGSAuthInfo authInfoFromVkToken(VKAccessToken token) {
        return new MRGSAuthInfo(
                MRGSAuthenticationNetwork.MRGSAuthenticationNetworkVKontakte,
                token.getAccessToken(),
                token.getSecret(),
                token.getCreated()
        );
    }

    public static MRGSVK createInstance() {
        self = new MRGSVK();
        return self;
    }

    public static MRGSVK getInstance() {
        if (self == null) {
            MRGSLog.error("MRGSVK not initialized!!!");
        }

        return self;
    }

    /**
     * Maps scope names to VK SDK scopes. Unknown names are skipped, order and duplicates are kept,
     * and a null list yields an empty one; for example, ["wall", "foo", "wall"] gives [WALL,
     * WALL].
     */
    public static ArrayList<VKScope> getScopesByNames(List<String> names) {

        final HashMap<String, VKScope> nameToScope = MRGSMap.mapOf(
                "notify", VKScope.NOTIFY,
                "friends", VKScope.FRIENDS,
                "photos", VKScope.PHOTOS,
                "audio", VKScope.AUDIO,
                "video", VKScope.VIDEO,
                "docs", VKScope.DOCS,
                "notes", VKScope.NOTES,
                "pages", VKScope.PAGES,
                "status", VKScope.STATUS,
                "wall", VKScope.WALL,
                "groups", VKScope.GROUPS,
                "messages", VKScope.MESSAGES,
                "notifications", VKScope.NOTIFICATIONS,
                "stats", VKScope.STATS,
                "ads", VKScope.ADS,
                "offline", VKScope.OFFLINE,
                "email", VKScope.EMAIL,
                "market", VKScope.MARKET
        );

        ArrayList<VKScope> result = new ArrayList<>(names != null ? names.size() : 0);

        if (nameToScope == null || names == null) {
            return result;
        }

        for (String name : names) {
            VKScope scope = nameToScope.get(name);
            if (scope != null) {
                result.add(scope);
            }
        }

        return result;


    }

    public static String getSdkName() {
        return "VKontakte";
    }

    /**
     * Restores the token from the private preferences; an exception thrown while restoring and a
     * missing app context both give an empty Optional.
     */
    public static Optional<VKAccessToken> loadAccessToken() {
        Context context = MRGService.getAppContext();

        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences(TOKEN_PREFERENCE_NAME, Context.MODE_PRIVATE);

            try {
                return Optional.of(VKAccessToken.Companion.restore(sp));
            } catch (Exception e) {
                return Optional.empty();
            }


        }

        return Optional.empty();
    }

    /**
     * Clears every entry of the token preferences file, removing the saved token; apply writes
     * asynchronously, and nothing happens without an app context.
     */
    public static void resetToken() {
        Context context = MRGService.getAppContext();
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences(TOKEN_PREFERENCE_NAME, Context.MODE_PRIVATE);
            if (sp == null) {
                return;
            }

            final SharedPreferences.Editor edit = sp.edit();
            if (edit == null) {
                return;
            }

            edit.clear().apply();
        }
    }

    /**
     * Writes the token into the same preferences file that loadAccessToken reads. It is not put
     * into optionalToken here, so an instance picks it up only on its next load, as the login
     * proxy does.
     */
    public static void saveAccessToken(VKAccessToken token) {

        Context context = MRGService.getAppContext();
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences(TOKEN_PREFERENCE_NAME, Context.MODE_PRIVATE);
            token.save(sp);
        }
    }

    @Override
    public void deleteGameRequest(String requestId, final GameRequestDeleteCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User not logged in"));
            return;
        }

        VK.execute(new RqDeleteGameRequest(), new VKApiCallback<Integer>() {
            @Override
            public void fail(@NotNull Exception error) {
                callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_API, error.getMessage()));
            }

            @Override
            public void success(Integer result) {
                // The Integer returned by VK is discarded; the caller learns only that the call
                // succeeded.
                callback.onSuccess();
            }
        });

    }

    @Override
    public MRGSAuthInfo getAuthInfo() {

        // Returns null, not an empty value, when no token is held; an expired token still yields
        // auth info because isValid is not checked here.
        return optionalToken.isPresent() ? authInfoFromVkToken(optionalToken.get()) : null;

    }

    @Override
    public void getCurrentUser(UserCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User not logged in"));
            return;
        }


        // Uses the user id stored in the token, that is, the account the token belongs to; the
        // isLoggedIn check above guarantees that optionalToken is present.
        getUserWithId(String.valueOf(optionalToken.get().getUserId()), callback);
    }

    @Override
    public void getFriends(final FriendsCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User not logged in"));
            return;
        }


        VK.execute(new RqFriends(), new VKApiCallback<List<MRGSUser>>() {
            @Override
            public void fail(@NotNull Exception error) {
                callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_API, error.getMessage()));
            }

            @Override
            public void success(List<MRGSUser> result) {
                callback.onSuccess(result);
            }
        });
    }

    /**
     * Requests the ids of friends to whom a game request can be sent.
     *
     * @param callback receives the friend ids or an error
     */
    public void getFriendsForGameRequest(final MRGSUserIdsCallback callback) {

        if (!isLoggedIn()) {
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User not logged in"));
            return;
        }

        // Same flow as getFriendsForInvite, differing only in the RqFriendsForGameRequest factory
        // used; VK user ids arrive as integers.
        VK.execute(RqFriendsForGameRequest.forRequest(), new VKApiCallback<List<Integer>>() {
            @Override
            public void fail(@NotNull Exception error) {
                callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_API, error.getMessage()));
            }

            @Override
            public void success(List<Integer> result) {
                callback.onSuccess(result);
            }
        });

    }

    public void getFriendsForInvite(final MRGSUserIdsCallback callback) {

        if (!isLoggedIn()) {
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User not logged in"));
            return;
        }

        VK.execute(RqFriendsForGameRequest.forInvite(), new VKApiCallback<List<Integer>>() {
            @Override
            public void fail(@NotNull Exception error) {
                callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_API, error.getMessage()));
            }

            @Override
            public void success(List<Integer> result) {
                callback.onSuccess(result);
            }
        });

    }

    @Override
    public void getGameRequests(GameRequestCallback callback) {
        // Always fails with error 56 without calling VK; the four-argument sendGameRequest does
        // the same.
        callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_DEVELOPER, "Not supported in VK"));
    }

    @Override
    public MRGSAuthenticationNetwork getNetwork() {
        return MRGSAuthenticationNetwork.MRGSAuthenticationNetworkVKontakte;
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback) {
        this.getUserAvatar(user, callback, 0, 0);
    }

    @Override
    public void getUserAvatar(MRGSUser user, final MRGSAvatarCallback callback, int width, int height) {
        // The avatar is downloaded from the URL carried by the user object, and unlike the other
        // requests there is no login check here.
        RqAvatar rq = new RqAvatar(user.getAvatarUrl());

        rq.execute(new MRGSAvatarCallback() {
            @Override
            public void onError(final MRGSError error) {
                // Both outcomes are re-posted to the UI thread, so callers such as BitmapStorage
                // receive the bitmap or error there.
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(error);
                    }
                });
            }

            @Override
            public void onSuccess(final Bitmap avatar) {
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(avatar);
                    }
                });
            }
        });
    }

    @Override
    public void getUserWithId(String userId, final UserCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User not logged in"));
            return;
        }


        VK.execute(new RqUsersInfo(userId), new VKApiCallback<List<MRGSUser>>() {
            @Override
            public void fail(@NotNull Exception error) {
                callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_API, error.getMessage()));
            }

            @Override
            public void success(List<MRGSUser> result) {
                // Only the first user of the response is passed on, so the response is expected to
                // hold the requested user.
                callback.onSuccess(result.get(0));
            }
        });
    }

    @Override
    public void getUsersWithId(List<String> userIds, final FriendsCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User not logged in"));
            return;
        }

        VK.execute(new RqUsersInfo(userIds), new VKApiCallback<List<MRGSUser>>() {
            @Override
            public void fail(@NotNull Exception error) {
                callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_API, error.getMessage()));
            }

            @Override
            public void success(List<MRGSUser> result) {
                callback.onSuccess(result);
            }
        });

    }


    /**
     * Membership check, join and leave all go through executeGroupRequest, which adds the login
     * check and maps the Boolean result.
     */
    public void isGroupMember(String group_id, MRGSGroupCallback callback) {

        executeGroupRequest(RqGroup.isGroupMember(group_id), callback);

    }

    @Override
    public boolean isLoggedIn() {
        // A token that is present but no longer valid counts as logged out, so every guarded call
        // fails with error 52 until a new login.
        return optionalToken.isPresent() && optionalToken.get().isValid();
    }

    public void joinGroup(String group_id, MRGSGroupCallback callback) {
        executeGroupRequest(RqGroup.joinGroup(group_id), callback);
    }

    public void leaveGroup(String group_id, MRGSGroupCallback callback) {
        executeGroupRequest(RqGroup.leaveGroup(group_id), callback);
    }

    @Override
    public void login(final MRGSLoginCallback callback) {
        loginWithScopes(Collections.emptyList(), callback);
    }

    @Override
    public void loginWithScopes(List<String> scopes, final MRGSLoginCallback callback) {

        // Login needs a current activity to launch VkLoginActivity from; without one, the callback
        // fails immediately with error 56.
        Activity activity = MRGService.instance().getCurrentActivity();
        if (activity == null) {
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_DEVELOPER, "No activity attached"));
            return;
        }


        // The proxy reloads the saved token and fills in the user before the caller hears of
        // success.
        VkLoginActivity.launchActivityWithScopeForResult(activity, scopes, new MRGSVK.MRGSLoginCallbackProxy(callback));

    }

    @Override
    public void logout() {
        // Clears the SDK session, the in-memory token and the saved preferences, so a new instance
        // will not restore the old token; it does not trigger the external logout callback.
        VK.logout();
        optionalToken = Optional.empty();
        resetToken();
    }

    public void postOnWall(MRGSVKPostOnWall post, MRGSPostOnWallCallback callback) {

        if (!isLoggedIn()) {
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User not logged in"));
            return;
        }

        VK.execute(new RqPostOnWall(post), new VKApiCallback<Integer>() {
            @Override
            public void fail(@NotNull Exception error) {
                callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_API, error.getMessage()));
            }

            @Override
            public void success(Integer postId) {
                callback.onSuccess(postId);
            }
        });
    }

    @Override
    public void sendGameRequest(String title, String message, boolean singleRequest, final List<String> friends, final GameRequestResultCallback callback) {

        if (!isLoggedIn()) {
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User not logged in"));
            return;
        }

        // Only the first friend id is sent, parsed as an int, so friends must be non-empty with a
        // numeric first entry, or this throws before any request is made; on success, that one
        // friend is reported back.
        VK.execute(new RqGameRequest(Integer.parseInt(friends.get(0)), message, singleRequest), new VKApiCallback<Integer>() {
            @Override
            public void fail(@NotNull Exception error) {
                callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_API, error.getMessage()));
            }

            @Override
            public void success(Integer result) {
                callback.onSuccess(friends.subList(0, 1));
            }
        });

    }

    @Override
    public void sendGameRequest(String title, String message, boolean silentMode, GameRequestResultCallback callback) {
        callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_DEVELOPER, "Not supported in VK"));
    }

    @Override
    public void setOnExternalLogoutCallback(ExternalLogoutCallback logoutCallback) {
        // Replaces any earlier callback; a logout that happened before registration is delivered
        // right away, on the caller's thread, exactly once.
        externalLogoutCallback = Optional.of(logoutCallback);
        if (pendingExternalLogout) {
            logoutCallback.onUserLogout(getNetwork());
            pendingExternalLogout = false;
        }
    }

    private void executeGroupRequest(RqGroup request, final MRGSGroupCallback callback) {

        if (!isLoggedIn()) {
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User not logged in"));
            return;
        }

        VK.execute(request, new VKApiCallback<Boolean>() {
            @Override
            public void success(Boolean result) {
                callback.onSuccess(result);
            }

            @Override
            public void fail(@NotNull Exception error) {
                callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_API, error.getMessage()));
            }
        });

    }

    /**
     * Reports the logout at once if a callback is registered and otherwise remembers it; only one
     * pending logout is kept, however many occur.
     */
    private void notifyExternalLogout() {
        if (externalLogoutCallback.isPresent()) {
            externalLogoutCallback.get().onUserLogout(getNetwork());
        } else {
            pendingExternalLogout = true;
        }
    }

    /**
     * Used by the constructor: any failure to fetch the token's user, including having no token at
     * all, is treated as a lost session, and success needs no action.
     */
    private class MRGSTokenValidation implements UserCallback {
        @Override
        public void onError(MRGSError error) {
            logout();
            notifyExternalLogout();
        }

        @Override
        public void onSuccess(MRGSUser result) {

        }
    }


    /**
     * Wraps the caller's login callback so that results are completed with user data and delivered
     * on the UI thread.
     */
    private class MRGSLoginCallbackProxy implements MRGSLoginCallback {
        private final MRGSLoginCallback callback;

        MRGSLoginCallbackProxy(MRGSLoginCallback callback) {
            this.callback = callback;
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
        public void onSuccess(final MRGSCredentials credentials) {

            // The token is read back from preferences rather than taken from the credentials, so
            // the login flow must have saved it first; otherwise getCurrentUser below fails with
            // error 52.
            optionalToken = MRGSVK.loadAccessToken();

            getCurrentUser(new MRGSAuthentication.UserCallback() {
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
                public void onSuccess(final MRGSUser result) {
                    // Credentials are completed with the user and its id before they are handed to
                    // the caller.
                    credentials.setUser(result);
                    credentials.setUserId(result.userId());

                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(credentials);
                        }
                    });
                }
            });


        }
    }

    /**
     * Receives VK user ids as integers from the two friend-id lookups.
     */
    public interface MRGSUserIdsCallback {
        void onError(MRGSError error);

        void onSuccess(List<Integer> result);
    }

    public interface MRGSGroupCallback {
        void onError(MRGSError error);

        void onSuccess(boolean isGroupMember);
    }

    /**
     * onSuccess receives the id VK assigns to the new post.
     */
    public interface MRGSPostOnWallCallback {

        void onError(MRGSError error);

        void onSuccess(int postId);
    }

    /**
     * Plain holder for a wall post that is passed to RqPostOnWall; all fields start as null or
     * false until set.
     */
    public class MRGSVKPostOnWall {

        private String userId;

        private String message;

        private List<String> photoUris;


        private boolean friendsOnly;


        public String getMessage() {
            return message;
        }

        public List<String> getPhotoUris() {
            return photoUris;
        }

        public String getUserId() {
            return userId;
        }

        public boolean isFriendsOnly() {
            return friendsOnly;
        }

        public void setFriendsOnly(boolean friendsOnly) {
            this.friendsOnly = friendsOnly;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void setPhotoUris(List<String> photoUris) {
            this.photoUris = photoUris;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }
    }


}
