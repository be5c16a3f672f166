/*
 * Connects the Facebook network to the MRGS authentication and social interfaces through one
 * static instance built by createInstance. A persisted access token is loaded at construction and
 * revalidated in the background. Login, friend, user, avatar and game-request calls run request
 * objects whose results come back on a worker callback. They are then posted to the UI thread,
 * while precondition failures and cache hits answer the caller directly. The mutable token,
 * current user and user cache are shared by all these paths, and isLoggedIn gates most of them.
 * Successful logins, friend counts and invite counts are also reported to MRGSSocial.
 */
package ru.pelraro.mrgservice.facebook;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import ru.pelraro.mrgservice.MRGSAuthenticationModule;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSList;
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
import ru.pelraro.mrgservice.facebook.data.AppSettings;
import ru.pelraro.mrgservice.facebook.data.FacebookLogin;
import ru.pelraro.mrgservice.facebook.data.Token;
import ru.pelraro.mrgservice.facebook.data.TokenStorage;
import ru.pelraro.mrgservice.facebook.data.Utility;
import ru.pelraro.mrgservice.facebook.request.AvatarRequest;
import ru.pelraro.mrgservice.facebook.request.DeleteGameRequest;
import ru.pelraro.mrgservice.facebook.request.FriendsRequest;
import ru.pelraro.mrgservice.facebook.request.GameRequests;
import ru.pelraro.mrgservice.facebook.request.TokenRequest;
import ru.pelraro.mrgservice.facebook.request.UpdatePermissions;
import ru.pelraro.mrgservice.facebook.request.UserRequest;
import ru.pelraro.mrgservice.facebook.ui.GameRequestController;
import ru.pelraro.mrgservice.facebook.ui.LoginController;
import ru.pelraro.mrgservice.facebook.ui.ShareController;
import ru.pelraro.mrgservice.social.MRGSSocial;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class MRGSFacebook implements MRGSAuthentication, MRGSSocial {
	private static final String SDK_NAME = "Facebook";

	private final AppSettings appSettings;
	/**
	 * Process-wide instance set by createInstance; getInstance and the login permission callback
	 * read it.
	 */
	private static MRGSFacebook self;
	private Optional<MRGSUser> currentUser = Optional.empty();
	/**
	 * Empty when logged out. It is replaced on login, permission upgrade or refresh, and it is
	 * persisted through TokenStorage on every replacement.
	 */
	private Optional<Token> token;
	/**
	 * When present, login, share and game-request dialogs open in Chrome Custom Tabs; otherwise
	 * they use a WebView.
	 */
	private Optional<String> chromePackage;
	private Optional<ExternalLogoutCallback> externalLogoutCallback = Optional.empty();
	/**
	 * Remembers a forced logout that happened before any external logout callback was registered,
	 * so it can be delivered on registration.
	 */
	private boolean pendingExternalLogout;
	/**
	 * Users keyed by userId, filled by getUserWithId and getUsersWithId; logout does not clear it.
	 */
	private final HashMap<String, MRGSUser> cachedUsers = new HashMap<>();

	private MRGSFacebook(AppSettings appSettings) {
		this.appSettings = appSettings;
		// Must run before checkTokenAndRefresh, which reads token through isLoggedIn.
		token = loadToken();
		chromePackage = Utility.getChromePackage();
		checkTokenAndRefresh();
	}

	private void addUsersToCache(List<MRGSUser> usersList) {
		for (MRGSUser user : usersList) {
			cachedUsers.put(user.userId(), user);
		}
	}

	/**
	 * Background revalidation of the stored token. Granted permissions are fetched first, and then
	 * the token is refreshed. Any failure other than a missing connection is treated as a revoked
	 * session: it logs out and notifies the external logout listener.
	 */
	private void checkTokenAndRefresh() {
		if (!isLoggedIn()) {
			return;
		}
		new UpdatePermissions(token.get()).execute(new UpdatePermissions.PermissionsCallback() {
			@Override
			public void onSuccess(List<String> grantedPermissions) {
				// Re-checked because the token may have been cleared by logout while the
				// permissions request was in flight.
				if (token.isPresent()) {
					token.get().updateGrantedPermissions(grantedPermissions);
					refreshToken();
				}
			}

			@Override
			public void onError(MRGSError error) {
				// Offline failures keep the stored session so it survives a start without network.
				if (error.getErrorCode() != MRGSAuthenticationModule.ERROR_NO_CONNECTION) {
					logout();
					notifyExternalLogout();
				}
			}
		});
	}

	/**
	 * A null appSettings keeps the previous instance (or null) instead of replacing it. A non-null
	 * one always builds a fresh instance, which reloads the token.
	 */
	public static MRGSFacebook createInstance(AppSettings appSettings) {
		if (appSettings != null) {
			self = new MRGSFacebook(appSettings);
		}
		return self;
	}

	private MRGSAuthInfo getAuthInfoFromToken(Token token) {
		MRGSAuthInfo info = new MRGSAuthInfo(
			MRGSAuthenticationNetwork.MRGSAuthenticationNetworkFacebook,
			token.getAccessToken(),
			"",
			token.getExpireDate()
		);
		info.setGrantedScopes(token.getGrantedScope());
		return info;
	}

	/**
	 * Keeps the order of userIds and skips ids not in the cache. For example, ids [a, b, c] with
	 * only a and c cached give [a, c], two results for three ids.
	 */
	private List<MRGSUser> getCachedFriends(List<String> userIds) {
		List<MRGSUser> result = new ArrayList<>(userIds.size());
		for (String id : userIds) {
			MRGSUser user = cachedUsers.get(id);
			if (user != null) {
				result.add(user);
			}
		}
		return result;
	}

	/**
	 * Logs an error but still returns null when createInstance was never called.
	 */
	public static MRGSFacebook getInstance() {
		if (self == null) {
			MRGSLog.error("MRGSFacebook not initialized!!!");
		}
		return self;
	}

	public static String getSdkName() {
		return SDK_NAME;
	}

	/**
	 * Wraps the caller's callback so both the bitmap and the error are delivered on the UI thread.
	 */
	private void getUserAvatar(AvatarRequest request, final MRGSAvatarCallback callback) {
		request.execute(new MRGSAvatarCallback() {
			@Override
			public void onSuccess(final Bitmap avatar) {
				MRGSThreadUtil.invokeInUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onSuccess(avatar);
					}
				});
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
		});
	}

	private Optional<Token> loadToken() {
		return new TokenStorage(appSettings.getEncryptString()).load();
	}

	/**
	 * Falls back to the pending flag so setOnExternalLogoutCallback can replay the logout later.
	 */
	private void notifyExternalLogout() {
		if (externalLogoutCallback.isPresent()) {
			externalLogoutCallback.get().onUserLogout(getNetwork());
		} else {
			pendingExternalLogout = true;
		}
	}

	/**
	 * Exchanges the current token through TokenRequest and persists the new one.
	 */
	private void refreshToken() {
		if (!isLoggedIn()) {
			return;
		}
		new TokenRequest(token.get()).execute(new FacebookLogin() {
			@Override
			public void onSuccess(Token token) {
				MRGSFacebook.this.token = Optional.of(token);
				saveToken(token);
			}

			// A failed refresh leaves the existing token and stored copy as they were.
			@Override
			public void onError(MRGSError error) {

			}
		});
	}

	private void resetToken() {
		token = Optional.empty();
		new TokenStorage(appSettings.getEncryptString()).clear();
	}

	private void saveToken(Token token) {
		new TokenStorage(appSettings.getEncryptString()).save(token);
	}

	private void sendInvitedCountToMRGS(int invitedCount) {
		ru.pelraro.mrgservice.MRGSSocial.onInvite("facebook", invitedCount);
	}

	private void sendUserFriendsToMRGS(int friendsCount) {
		ru.pelraro.mrgservice.MRGSSocial.setFriends("facebook", friendsCount, new Bundle());
	}

	private void sendUserInfoToMRGS(MRGSUser user) {
		Bundle bundle = user.toBundle("facebook");
		bundle.putAll(getAuthInfoFromToken(token.get()).toBundle());
		ru.pelraro.mrgservice.MRGSSocial.setUserInfo(bundle);
	}

	/**
	 * A null or invalid token clears both memory and storage, so later isLoggedIn checks fail. A
	 * valid token is kept and saved.
	 */
	private void setToken(Token newToken) {
		if (newToken == null || !newToken.isValid()) {
			resetToken();
		} else {
			token = Optional.of(newToken);
			saveToken(newToken);
		}
	}

	private boolean useChromeTabs() {
		return chromePackage.isPresent();
	}

	/**
	 * First stage of login. It clears the cached current user so the later getCurrentUser call
	 * fetches the new account, and then it fetches the granted permissions.
	 */
	private class MRGSLoginCallbackInterceptor implements FacebookLogin {
		private final MRGSLoginCallback callback;

		MRGSLoginCallbackInterceptor(MRGSLoginCallback callback) {
			this.callback = callback;
		}

		@Override
		public void onSuccess(final Token token) {
			currentUser = Optional.empty();
			ru.pelraro.mrgservice.MRGSSocial.onLogin("facebook");
			new UpdatePermissions(token).execute(
				new MRGSLoginPermissions(token, callback)
			);
		}

		@Override
		public void onError(final MRGSError error) {
			currentUser = Optional.empty();
			MRGSThreadUtil.invokeInUiThread(new Runnable() {
				@Override
				public void run() {
					MRGSLoginCallbackInterceptor.this.callback.onError(error);
				}
			});
		}
	}

	/**
	 * Second stage of login. It stores the token with its granted permissions and then loads the
	 * user to build credentials.
	 */
	private class MRGSLoginPermissions implements UpdatePermissions.PermissionsCallback {
		private final Token token;
		private final MRGSLoginCallback callback;

		MRGSLoginPermissions(Token token, MRGSLoginCallback callback) {
			this.token = token;
			this.callback = callback;
		}

		@Override
		public void onSuccess(List<String> grantedPermissions) {
			token.updateGrantedPermissions(grantedPermissions);
			// If setToken rejects the token as invalid, the following getCurrentUser answers with
			// a not-logged-in error.
			setToken(token);
			MRGSAuthInfo authInfo = getAuthInfoFromToken(token);
			getInstance().getCurrentUser(new MRGSUserInfoCallbackInterceptor(callback, authInfo));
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
	}

	/**
	 * Final stage of login. It combines the auth info and the fetched user into MRGSCredentials
	 * for the caller.
	 */
	private class MRGSUserInfoCallbackInterceptor implements MRGSAuthentication.UserCallback {
		private final MRGSLoginCallback callback;
		private final MRGSAuthInfo authInfo;

		MRGSUserInfoCallbackInterceptor(MRGSLoginCallback callback, MRGSAuthInfo authInfo) {
			this.callback = callback;
			this.authInfo = authInfo;
		}

		@Override
		public void onSuccess(final MRGSUser user) {
			MRGSCredentials credentials = new MRGSCredentials(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkFacebook);
			credentials.setAuthInfo(authInfo);
			credentials.setUserId(user.userId());
			credentials.setUser(user);
			// Runs on the callback thread before the success is posted to the UI thread.
			sendUserInfoToMRGS(user);
			MRGSThreadUtil.invokeInUiThread(new Runnable() {
				@Override
				public void run() {
					callback.onSuccess(credentials);
				}
			});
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
	}

	/**
	 * The not-logged-in error is delivered synchronously on the calling thread. The request result
	 * is delivered on the UI thread.
	 */
	@Override
	public void deleteGameRequest(String requestId, final GameRequestDeleteCallback callback) {
		if (!isLoggedIn()) {
			callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User not logged in"));
			return;
		}
		new DeleteGameRequest(token.get(), requestId).execute(new GameRequestDeleteCallback() {
			@Override
			public void onSuccess() {
				MRGSThreadUtil.invokeInUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onSuccess();
					}
				});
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
		});
	}

	/**
	 * Получить {@link AppSettings}
	 *
	 * @return Текущие настройки
	 */
	public AppSettings getAppSettings() {
		return appSettings;
	}

	/**
	 * Returns null only when no token is held at all; an expired token still produces auth info.
	 */
	@Override
	public MRGSAuthInfo getAuthInfo() {
		return token.isPresent() ? getAuthInfoFromToken(token.get()) : null;
	}

	public Optional<String> getChromePackage() {
		return chromePackage;
	}

	/**
	 * Получить текущего пользователя
	 *
	 * @param callback колбек результата
	 */
	@Override
	public void getCurrentUser(final UserCallback callback) {
		if (!isLoggedIn()) {
			callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User not logged in"));
			return;
		}
		// A cached user is returned synchronously on the caller's thread. A fetched one is cached,
		// reported to MRGSSocial and delivered on the UI thread.
		if (currentUser.isPresent()) {
			callback.onSuccess(currentUser.get());
			return;
		}

		UserRequest request = new UserRequest(token.get());
		request.execute(new UserRequest.UserRequestCallback() {
			@Override
			public void onSuccess(final MRGSUser userInfo) {
				currentUser = Optional.of(userInfo);
				sendUserInfoToMRGS(userInfo);
				MRGSThreadUtil.invokeInUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onSuccess(userInfo);
					}
				});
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
		});
	}

	/**
	 * Loads friends directly when the token already has the user_friends scope. Otherwise it adds
	 * that permission to appSettings and runs the login UI again before loading them.
	 */
	@Override
	public void getFriends(FriendsCallback callback) {
		if (!isLoggedIn()) {
			callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User not logged in"));
			return;
		}

		final FriendsRequest.FriendsRequestCallback handler = new FriendsRequest.FriendsRequestCallback() {
			@Override
			public void onSuccess(final List<MRGSUser> friends) {
				// Reports the friend count to MRGSSocial on the callback thread, before the result
				// is posted to the UI thread.
				sendUserFriendsToMRGS(friends.size());
				MRGSThreadUtil.invokeInUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onSuccess(friends);
					}
				});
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
		};

		if (token.get().hasScope("user_friends")) {
			FriendsRequest friendsRequest = new FriendsRequest(token.get());
			friendsRequest.execute(handler);
			return;
		}

		Activity activity = MRGService.instance().getCurrentActivity();
		if (activity == null) {
			callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_DEVELOPER, "No activity attached"));
			return;
		}

		// The added permission stays in appSettings, so later logins also request it.
		appSettings.addPermissions(Collections.singletonList("user_friends"));
		FacebookLogin loginCallback = new FacebookLogin() {
			@Override
			public void onSuccess(Token token) {
				// The token from the renewed login replaces the current one; the friends request
				// then uses that token directly.
				setToken(token);
				FriendsRequest friendsRequest = new FriendsRequest(token);
				friendsRequest.execute(handler);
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
		};
		if (useChromeTabs()) {
			LoginController.loginInChromeTabs(activity, loginCallback);
		} else {
			LoginController.loginInWebView(activity, loginCallback);
		}
	}

	@Override
	public void getGameRequests(final GameRequestCallback callback) {
		if (!isLoggedIn()) {
			callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User not logged in"));
			return;
		}

		GameRequests request = new GameRequests(token.get());
		request.execute(new GameRequestCallback() {
			@Override
			public void onSuccess(final MRGSList requests) {
				MRGSThreadUtil.invokeInUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onSuccess(requests);
					}
				});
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
		});
	}

	@Override
	public MRGSAuthenticationNetwork getNetwork() {
		return MRGSAuthenticationNetwork.MRGSAuthenticationNetworkFacebook;
	}

	@Override
	public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback) {
		AvatarRequest request = new AvatarRequest(user.userId());
		getUserAvatar(request, callback);
	}

	@Override
	public void getUserAvatar(
		MRGSUser user,
		MRGSAvatarCallback callback,
		int width,
		int height
	) {
		AvatarRequest request = new AvatarRequest(user.userId(), width, height);
		getUserAvatar(request, callback);
	}

	@Override
	public void getUserWithId(final String userId, final UserCallback callback) {
		if (!isLoggedIn()) {
			callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "Not logged in"));
			return;
		}
		// A cache hit answers synchronously. A fetched user is stored under its own userId before
		// being delivered on the UI thread.
		MRGSUser user = cachedUsers.get(userId);
		if (user != null) {
			callback.onSuccess(user);
			return;
		}

		UserRequest request = new UserRequest(token.get(), userId);
		request.execute(new UserRequest.UserRequestCallback() {
			@Override
			public void onSuccess(final MRGSUser userInfo) {
				cachedUsers.put(userInfo.userId(), userInfo);
				MRGSThreadUtil.invokeInUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onSuccess(userInfo);
					}
				});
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
		});
	}

	@Override
	public void getUsersWithId(final List<String> userIds, final FriendsCallback callback) {
		if (!isLoggedIn()) {
			callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "Not logged in"));
			return;
		}

		List<MRGSUser> cached = getCachedFriends(userIds);
		// Only a complete cache hit skips the network. For example, three ids with two cached
		// still trigger getFriends.
		if (cached.size() == userIds.size()) {
			callback.onSuccess(cached);
			return;
		}

		// Fills the cache with the whole friend list and then answers from the cache. Requested
		// ids that are not friends are therefore left out of the result.
		getFriends(new FriendsCallback() {
			@Override
			public void onSuccess(List<MRGSUser> list) {
				addUsersToCache(list);
				callback.onSuccess(getCachedFriends(userIds));
			}

			@Override
			public void onError(MRGSError error) {
				callback.onError(error);
			}
		});
	}

	/**
	 * Requires both a held token and that token's own validity check, so an expired stored token
	 * counts as logged out.
	 */
	@Override
	public boolean isLoggedIn() {
		return token.isPresent() && token.get().isValid();
	}

	@Override
	public void login(MRGSLoginCallback callback) {
		loginWithScopes(Collections.<String>emptyList(), callback);
	}

	/**
	 * A null callback makes the call a no-op. The requested scopes are added to appSettings before
	 * the login UI opens.
	 */
	@Override
	public void loginWithScopes(List<String> scopes, MRGSLoginCallback callback) {
		if (callback == null) {
			return;
		}

		Activity activity = MRGService.instance().getCurrentActivity();
		if (activity == null) {
			callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_DEVELOPER, "No activity attached"));
			return;
		}

		appSettings.addPermissions(scopes);

		FacebookLogin fbCallback = new MRGSLoginCallbackInterceptor(callback);
		if (useChromeTabs()) {
			LoginController.loginInChromeTabs(activity, fbCallback);
		} else {
			LoginController.loginInWebView(activity, fbCallback);
		}
	}

	/**
	 * Clears the token in memory and storage and forgets the current user; cached users remain.
	 */
	@Override
	public void logout() {
		resetToken();
		currentUser = Optional.empty();
	}

	/**
	 * Reports the number of returned request ids to MRGSSocial as invites before the result is
	 * posted to the UI thread. This method does not check isLoggedIn.
	 */
	@Override
	public void sendGameRequest(
		String title,
		String message,
		boolean filterable,
		List<String> users,
		final GameRequestResultCallback callback
	) {
		if (callback == null) {
			return;
		}

		Activity activity = MRGService.instance().getCurrentActivity();
		if (activity == null) {
			callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_DEVELOPER, "No activity attached"));
			return;
		}

		GameRequestResultCallback gameRequestResult = new GameRequestResultCallback() {
			@Override
			public void onSuccess(final List<String> requestIds) {
				sendInvitedCountToMRGS(requestIds.size());
				MRGSThreadUtil.invokeInUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onSuccess(requestIds);
					}
				});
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
		};

		if (useChromeTabs()) {
			GameRequestController
				.requestWithChromeTabs(activity, title, message, filterable, users, gameRequestResult);
		} else {
			GameRequestController
				.requestWithWebView(activity, title, message, filterable, users, gameRequestResult);
		}
	}

	/**
	 * Forwards with an empty user list. The overload takes message before title and passes them on
	 * by name.
	 */
	@Override
	public void sendGameRequest(
		String message,
		String title,
		boolean filterable,
		GameRequestResultCallback callback
	) {
		sendGameRequest(title, message, filterable, Collections.<String>emptyList(), callback);
	}

	/**
	 * Opens the send dialog with the SDK's link, in a Custom Tab when a browser offers one.
	 */
	public void share(final ShareCallback callback) {
		Activity activity = MRGService.instance().getCurrentActivity();
		if (activity == null) {
			callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_DEVELOPER, "No activity attached"));
			return;
		}
		if (useChromeTabs()) {
			ShareController.shareWithChromeTabs(activity, callback);
		} else {
			ShareController.shareWithWebView(activity, callback);
		}
	}

	/**
	 * Replaces any earlier callback. If a forced logout happened while no callback was registered,
	 * it is delivered immediately and the pending flag is cleared.
	 */
	@Override
	public void setOnExternalLogoutCallback(ExternalLogoutCallback callback) {
		externalLogoutCallback = Optional.of(callback);
		if (pendingExternalLogout) {
			callback.onUserLogout(getNetwork());
			pendingExternalLogout = false;
		}
	}
}
