/*
 * Drives the OAuth login dialog. The constructor builds a one-off auth URL that carries a callback
 * URL, the requested permissions, a timestamp and a random state. The static entry points hand a
 * LoginResultReceiver to either CustomTabMainActivity or a WebViewFragment. When navigation
 * reaches the callback URL, the full URL, source and state go into a LoginResponse and through the
 * receiver, and the host is closed. A dismiss before that sends an empty result, which the
 * receiver reports as a cancel.
 */
package ru.pelraro.mrgservice.facebook.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Locale;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSAuthenticationModule;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.facebook.MRGSFacebook;
import ru.pelraro.mrgservice.facebook.data.FacebookLogin;
import ru.pelraro.mrgservice.facebook.data.LoginResponse;
import ru.pelraro.mrgservice.facebook.data.Utility;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class LoginController implements WebViewController {

    public static final String WEB_VIEW_SOURCE = "WEB_VIEW";
    public static final String CHROME_TABS_SOURCE = "CHROME_CUSTOM_TAB";
    /**
     * First placeholder takes the app id, the second the encoded callback URL; scope, cbt and
     * state are appended after it.
     */
    private static final String LOGIN_PATH = "oauth?client_id=%s&auth_type=rerequest&sdk=ios&display=touch&response_type=token&redirect_uri=%s";
    private static final String LOGIN_RESPONSE_KEY = "LOGIN_RESPONSE";
    /**
     * Same value as GameRequestController's result code; each receiver checks only for its own
     * constant.
     */
    private static final int LOGIN_RESULT = 1233123;
    private static final String LOGIN_RESULT_RECEIVER_KEY = "LOGIN_RESULT_RECEIVER_KEY";
    private final WeakReference<WebViewInterface> loginFragmentWeakRef;
    private final String callbackUrl;
    private final String authUrl;
    private final ResultReceiver resultReceiver;
    private final String source;
    /**
     * Random per controller, written into the auth URL and passed with the redirect URL into
     * LoginResponse.
     */
    private String state;
    /**
     * Set once the redirect has been reported, so a later dismiss (the Custom Tab screen's next
     * resume) sends no cancel after it.
     */
    private boolean handledRedirect;

    LoginController(WebViewInterface loginFragment, String source, Bundle bundle) {
        this.loginFragmentWeakRef = new WeakReference<>(loginFragment);
        // Same choice as in GameRequestController: the redirect URL for WEB_VIEW_SOURCE, the
        // action-view URL for the package otherwise.
        if (WEB_VIEW_SOURCE.equals(source)) {
            callbackUrl = Utility.getRedirectUrl(MRGSFacebook.getInstance().getAppSettings().getAppId());
        } else {
            callbackUrl = Utility.getActionViewUrl(MRGService.getAppContext().getPackageName());
        }
        final String buildQuery = String.format(Locale.US,
                LOGIN_PATH, MRGSFacebook.getInstance().getAppSettings().getAppId(),
                Utility.encodeUrl(callbackUrl));
        final StringBuilder builder = new StringBuilder(buildQuery);
        try {
            // Example: permissions [email, public_profile] are joined to "email,public_profile",
            // which URLEncoder turns into "&scope=email%2Cpublic_profile". An empty list adds no
            // scope.
            if (MRGSFacebook.getInstance().getAppSettings().getPermissions().size() > 0) {
                builder.append("&scope=" + URLEncoder.encode(MRGSStringUtils.join(MRGSFacebook.getInstance().getAppSettings().getPermissions(), ","), "UTF-8"));
            }
            // The current time in milliseconds makes every built URL different.
            builder.append("&cbt=").append(System.currentTimeMillis());

            state = String.valueOf(MRGS.random(0, Integer.MAX_VALUE));
            builder.append("&state=" + state);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        authUrl = WebViewFragment.WEB_DIALOG_BASE_URL + builder.toString();
        // Read under the key that the create methods and saveStateToBundle write.
        resultReceiver = bundle.getParcelable(LOGIN_RESULT_RECEIVER_KEY);
        this.source = source;
    }

    private static WebViewFragment createLoginFragment(FacebookLogin callback) {
        final WebViewFragment loginFragment = new WebViewFragment();
        final LoginResultReceiver resultReceiver = new LoginResultReceiver(callback);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(LOGIN_RESULT_RECEIVER_KEY, resultReceiver);
        bundle.putString(WebViewFragment.DIALOG_TYPE_KEY, WebViewFragment.LOGIN_DIALOG);
        loginFragment.setArguments(bundle);
        return loginFragment;
    }

    /**
     * An absent or empty browser package yields an empty Optional, and loginInChromeTabs then
     * reports the no-Chrome-package error.
     */
    private static Optional<Intent> createChromeTabsLoginIntent(Activity activity, FacebookLogin callback) {
        final String chromePackage = MRGSFacebook.getInstance().getChromePackage().orElse("");
        if (MRGSStringUtils.isEmpty(chromePackage)) {
            return Optional.empty();
        }
        final LoginResultReceiver resultReceiver = new LoginResultReceiver(callback);
        final Intent loginIntent = new Intent(activity, CustomTabMainActivity.class);
        loginIntent.putExtra(LOGIN_RESULT_RECEIVER_KEY, resultReceiver);
        loginIntent.putExtra(CustomTabMainActivity.EXTRA_CHROME_PACKAGE, chromePackage);
        loginIntent.putExtra(WebViewFragment.DIALOG_TYPE_KEY, WebViewFragment.LOGIN_DIALOG);
        return Optional.of(loginIntent);
    }

    public static void loginInChromeTabs(Activity activity, FacebookLogin callback) {
        MRGSLog.vp("MRGSFacebook LoginController loginInChromeTabs");
        final Optional<Intent> intent = createChromeTabsLoginIntent(activity, callback);
        if (intent.isPresent()) {
            activity.startActivity(intent.get());
        } else {
            callback.onError(MRGSAuthenticationModule.createNoChromePackageError());
        }
    }

    public static void loginInWebView(Activity activity, FacebookLogin callback) {
        MRGSLog.vp("MRGSFacebook LoginController loginInWebView");
        final WebViewFragment dialog = createLoginFragment(callback);
        dialog.show(activity.getFragmentManager(), "MRGSFacebook");
    }

    private void close() {
        WebViewInterface webViewInterface = loginFragmentWeakRef.get();
        if (webViewInterface != null) {
            webViewInterface.dismiss();
        }
    }

    private void sendLoginResultToReceiver(LoginResponse response) {
        Bundle bundle = new Bundle();
        if (response != null) {
            bundle.putParcelable(LOGIN_RESPONSE_KEY, response);
        }
        resultReceiver.send(LOGIN_RESULT, bundle);
    }

    @Override
    public void dismiss() {
        // Before a handled redirect, sends an empty bundle, which LoginResultReceiver turns into
        // "User canceled login" with code 51.
        if (!handledRedirect) {
            sendLoginResultToReceiver(null);
        }
    }

    @Override
    public String getUrl() {
        return authUrl;
    }

    /**
     * Only the receiver and type are saved, so a restored controller builds a new URL with a fresh
     * cbt and state.
     */
    @Override
    public void saveStateToBundle(Bundle outState) {
        outState.putParcelable(LOGIN_RESULT_RECEIVER_KEY, resultReceiver);
        outState.putString(WebViewFragment.DIALOG_TYPE_KEY, WebViewFragment.LOGIN_DIALOG);
    }

    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        // A prefix match passes the whole redirect URL, unparsed, into LoginResponse; other URLs
        // are left to load normally.
        if (url.startsWith(callbackUrl)) {
            sendLoginResultToReceiver(new LoginResponse(url, source, state));
            handledRedirect = true;
            close();
            return true;
        }
        return false;
    }

    private static class LoginResultReceiver extends ResultReceiver {

        private final FacebookLogin callback;

        LoginResultReceiver(FacebookLogin callback) {
            super(new Handler(Looper.getMainLooper()));
            this.callback = callback;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // A missing response means the user canceled. An error response without details falls
            // back to code -1.
            if (resultCode == LOGIN_RESULT) {
                final LoginResponse response = resultData.getParcelable(LOGIN_RESPONSE_KEY);
                if (response != null) {
                    if (response.isError()) {
                        callback.onError(response.getError().orElse(new MRGSError(-1, "login empty error")));
                    } else {
                        callback.onSuccess(response.getToken());
                    }
                } else {
                    callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_USER_CANCELED, "User canceled login"));
                }
            }
        }
    }
}
