/*
 * Drives the MyGames OAuth page shown by MyGamesLoginFragment and carries its outcome back to the
 * caller. loginInWebView packs app id, app name, client id and a LoginResultReceiver into the
 * fragment's arguments. The fragment builds a controller from those arguments, loads getUrl(), and
 * passes each navigation to shouldOverrideUrlLoading. When the page reaches the success redirect,
 * the controller parses the tokens from the URL, checks the random state it put in the request,
 * sends either auth info or an error through the receiver, and closes the dialog. The receiver
 * runs on the main looper and turns that bundle into an onSuccess or onError call.
 */
package ru.pelraro.mrgservice.mygames;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.Locale;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSApplication;
import ru.pelraro.mrgservice.MRGSAuthenticationModule;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSSettings;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.facebook.data.Utility;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

class MyGamesLoginController {

    private static final String BASE_URL = "https://account.my.games/oauth2";
    /**
     * The MRGS host is joined to "pub/" with no separator, and the app id is appended as mrgs_id.
     */
    private static final String BASE_REDIRECT = "%spub/mygamesauth.php?mrgs_id=%s";
    /**
     * Only URLs starting with this prefix are intercepted by shouldOverrideUrlLoading.
     */
    private static final String BASE_LOGIN_SUCCESS_REDIRECT = "%spub/mygamesloginsuccess.php";

    private static final String APP_NAME_KEY = "APP_NAME_KEY";
    private static final String APP_ID_KEY = "APP_ID_KEY";
    private static final String CLIENT_ID_KEY = "CLIENT_ID_KEY";
    private static final String LOGIN_RESULT_RECEIVER_KEY = "LOGIN_RESULT_RECEIVER_KEY";
    private static final String LOGIN_RESPONSE_KEY = "LOGIN_RESPONSE";
    private static final String LOGIN_ERROR_KEY = "LOGIN_ERROR_KEY";
    /**
     * Sent with every result; the receiver ignores any other code.
     */
    private static final int LOGIN_RESULT = 1233123;

    /**
     * Does not keep the fragment reachable, and close() does nothing once the fragment is gone.
     */
    private final WeakReference<MyGamesLoginFragment> loginFragmentWeakRef;
    private final ResultReceiver resultReceiver;
    @Nullable
    private final String appName;
    private final String clientId;
    private final String redirectUrl;
    private final String loginSuccessRedirect;
    /**
     * Each controller has its own random value, sent in the URL. tryParseResult accepts a response
     * only if it echoes this exact value.
     */
    private final String state = String.valueOf(MRGS.random(0, Integer.MAX_VALUE));

    MyGamesLoginController(MyGamesLoginFragment fragment, Bundle bundle) {
        loginFragmentWeakRef = new WeakReference<>(fragment);

        resultReceiver = bundle.getParcelable(LOGIN_RESULT_RECEIVER_KEY);
        clientId = bundle.getString(CLIENT_ID_KEY);
        appName = bundle.getString(APP_NAME_KEY, null);
        String appId = bundle.getString(APP_ID_KEY);
        redirectUrl = String.format(BASE_REDIRECT, MRGService.getMRGSHost().getMRGSHost(), appId);
        loginSuccessRedirect = String.format(BASE_LOGIN_SUCCESS_REDIRECT, MRGService.getMRGSHost().getMRGSHost());
    }

    private void close() {
        MyGamesLoginFragment fragment = loginFragmentWeakRef.get();
        if (fragment == null) {
            return;
        }
        fragment.dismiss();
    }

    private static MyGamesLoginFragment createLoginFragment(@NonNull String appId,
                                                            @Nullable String appName,
                                                            @NonNull String clientId,
                                                            @NonNull MRGSLoginCallback callback) {
        MyGamesLoginFragment fragment = new MyGamesLoginFragment();
        // A ResultReceiver is Parcelable, so the receiver can travel inside the fragment arguments
        // while it keeps the callback.
        ResultReceiver resultReceiver = new LoginResultReceiver(callback);

        Bundle bundle = new Bundle();
        bundle.putParcelable(LOGIN_RESULT_RECEIVER_KEY, resultReceiver);
        bundle.putString(APP_ID_KEY, appId);
        bundle.putString(APP_NAME_KEY, appName);
        bundle.putString(CLIENT_ID_KEY, clientId);

        fragment.setArguments(bundle);

        return fragment;
    }

    private String createUrlPath() {
        // Example: with client id "c" and state "42" the result is
        // base?client_id=c&response_type=code&redirect_uri=<encoded redirect>&state=42. Only the
        // redirect URL is encoded; clientId and appName are inserted as they are.
        String url = String.format(Locale.US,
                "%s?client_id=%s&response_type=code&redirect_uri=%s&state=%s",
                            getBaseUrl(),
                            clientId,
                            Utility.encodeUrl(redirectUrl),
                            state
                );

        // The app name is optional and is added only when it is non-empty.
        if (MRGSStringUtils.isNotEmpty(appName)) {
            url += "&client_name=" + appName;
        }

        return url;
    }

    /** The OAuth page: the "oauthUrl" of the host's "MyGames" settings, else BASE_URL. */
    private static String getBaseUrl() {
        // The settings file is read again on every call.
        MRGSSettings settings = new MRGSSettings();
        settings.readSettingFile(MRGService.getAppContext());
        Bundle sdk = settings.getSettings().getBundle("sdk");
        Bundle myGames = sdk != null ? sdk.getBundle(MRGSMyGames.getSdkName()) : null;
        return myGames != null ? myGames.getString("oauthUrl", BASE_URL) : BASE_URL;
    }

    public static void loginInWebView(@NonNull Activity activity,
                                      @NonNull String appId,
                                      @NonNull String clientId,
                                      @NonNull MRGSLoginCallback callback) {
        MyGamesLoginFragment dialogFragment = createLoginFragment(appId,
                MRGSApplication.instance().getApplicationBundleName(),
                clientId,
                callback);
        // Shown through the platform fragment manager under the tag "MRGSMyGames".
        dialogFragment.show(activity.getFragmentManager(), "MRGSMyGames");
    }

    private void sendLoginResultToReceiver(MRGSError error) {
        Bundle bundle = new Bundle();
        if (error != null) {
            bundle.putParcelable(LOGIN_ERROR_KEY, error);
        }

        // When error is null the bundle is empty, and the receiver treats an empty bundle as a
        // user cancel.
        resultReceiver.send(LOGIN_RESULT, bundle);
    }

    private void sendLoginResultToReceiver(MRGSAuthInfo authInfo) {
        Bundle bundle = new Bundle();
        if (authInfo != null) {
            bundle.putParcelable(LOGIN_RESPONSE_KEY, authInfo);
        }

        // Uses the same result code as the error overload. A null authInfo also sends an empty
        // bundle.
        resultReceiver.send(LOGIN_RESULT, bundle);
    }

    private MRGSAuthInfo tryParseResult(String responseUrl) throws ParseException {
        Bundle result = Utility.parseResponseUri(responseUrl);

        // The checks run in order: error, state, access token, refresh token, expiry. The first
        // one that fails supplies the message that shouldOverrideUrlLoading reports as ERROR_API.
        String error = result.getString("error");
        if (MRGSStringUtils.isNotEmpty(error)) {
            // error exist
            throw new ParseException(error, 0);
        }

        String state = result.getString("state");
        if (MRGSStringUtils.isEmpty(state)) {
            throw new ParseException("Can not find state in response", 0);
        }

        if (!state.equals(this.state)) {
            throw new ParseException(String.format(Locale.US, "State %s does not match original %s", state, this.state), 0);
        }

        String accessToken = result.getString("access_token");
        if (MRGSStringUtils.isEmpty(accessToken)) {
            throw new ParseException("Can not find access token in response", 0);
        }

        String refreshToken = result.getString("refresh_token");
        if (MRGSStringUtils.isEmpty(refreshToken)) {
            throw new ParseException("Can not find refresh token in response", 0);
        }

        // A missing expires_in defaults to "0" and is rejected like any non-positive value.
        int expiresIn = Integer.parseInt(result.getString("expires_in", "0"));
        if (expiresIn <= 0) {
            throw new ParseException("Can not find expires_in in response", 0);
        }

        // The expiry is stored as an absolute time. Example: a current time of 1000 plus
        // expires_in 3600 gives 4600, which MRGSMyGames.tryUpdateToken compares against the clock.
        return new MRGSAuthInfo(
                MRGSAuthenticationNetwork.MRGSAuthenticationNetworkMyGames,
                accessToken,
                refreshToken,
                MRGS.timeUnix() + expiresIn
        );
    }

    /**
     * Called by the fragment on back press, so the caller receives ERROR_USER_CANCELED.
     */
    void dismiss() {
        sendLoginResultToReceiver(new MRGSError(MRGSAuthenticationModule.ERROR_USER_CANCELED, "User canceled login"));
    }

    void dismissWithError(String errorMessage) {
        sendLoginResultToReceiver(new MRGSError(MRGSAuthenticationModule.ERROR_API, errorMessage));
    }

    String getUrl() {
        return createUrlPath();
    }

    boolean shouldOverrideUrlLoading(String url) {
        // Returning true stops the WebView from loading the success redirect. Any other URL
        // returns false and loads normally.
        if (url.startsWith(loginSuccessRedirect)) {
            try {
                MRGSAuthInfo authInfo = tryParseResult(url);
                sendLoginResultToReceiver(authInfo);
            } catch (ParseException e) {
                sendLoginResultToReceiver(new MRGSError(MRGSAuthenticationModule.ERROR_API, e.getMessage()));
            }

            // The dialog is closed after the result is sent, whether parsing succeeded or failed.
            close();
            return true;
        }

        return false;
    }

    private static class LoginResultReceiver extends ResultReceiver {

        private final MRGSLoginCallback callback;

        LoginResultReceiver(MRGSLoginCallback callback) {
            // A main-looper handler makes the callback always run on the main thread.
            super(new Handler(Looper.getMainLooper()));
            this.callback = callback;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode != LOGIN_RESULT) {
                return;
            }

            // Auth info is checked first. The error entry is read only when no auth info is
            // present.
            MRGSAuthInfo authInfo = resultData.getParcelable(LOGIN_RESPONSE_KEY);
            MRGSCredentials credentials = new MRGSCredentials(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkMyGames);
            credentials.setAuthInfo(authInfo);

            if (authInfo != null) {
                callback.onSuccess(credentials);

            } else {
                MRGSError error = resultData.getParcelable(LOGIN_ERROR_KEY);
                if (error != null) {
                    callback.onError(error);
                } else {
                    // An empty bundle, as sent by the null overloads, counts as a cancel.
                    callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_USER_CANCELED, "User canceled login"));
                }
            }
        }
    }
}
