/*
 * Runs a share dialog, either inside an embedded web view or by launching a custom-tab activity,
 * and reports the outcome to a MRGSSocial.ShareCallback. Both entry points wrap the callback in a
 * ShareResultReceiver. That receiver travels in fragment arguments or intent extras under
 * RESULT_RECEIVER_KEY. Inside the fragment, the controller builds the dialog URL and watches
 * navigations for the redirect address. It parses the recipients from that address and sends one
 * result bundle back through the receiver. The receiver's main-thread handler turns the bundle
 * into onSuccess or onError.
 */
package ru.pelraro.mrgservice.facebook.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import ru.pelraro.mrgservice.MRGSAuthenticationModule;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.facebook.MRGSFacebook;
import ru.pelraro.mrgservice.facebook.data.Utility;
import ru.pelraro.mrgservice.social.MRGSSocial;
import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class ShareController implements WebViewController {
    private static final String SHARE_PATH = "send?app_id=%s&redirect_uri=%s&display=popup&link=%s";
    private static final String RESULT_RECEIVER_KEY = "RESULT_RECEIVER_KEY";

    /**
     * Result code shared by sendResultToReceiver and ShareResultReceiver; a bundle sent with any
     * other code is ignored by the receiver.
     */
    private static final int WEB_VIEW_RESULT = 1233123;

    private static final String RESPONSE_KEY = "RESPONSE_KEY";
    private static final String RESPONSE_ERROR = "RESPONSE_ERROR";

    /**
     * Held weakly so the controller does not keep a dismissed fragment alive; close does nothing
     * once the reference has been cleared.
     */
    private final WeakReference<WebViewInterface> webViewFragmentWeakReference;
    private final String requestUrl;
    /**
     * Redirect address (from the app id in the WebView, from the package in a Custom Tab); it is
     * sent as redirect_uri and is also the prefix that shouldOverrideUrlLoading intercepts.
     */
    private final String callbackUrl;
    private final ResultReceiver resultReceiver;
    /**
     * Set once the redirect has been reported, so a later dismiss sends no cancel after it.
     */
    private boolean handledRedirect;

    /**
     * The arguments must hold the receiver under RESULT_RECEIVER_KEY, as createShareFragment
     * stores it; otherwise resultReceiver is null when a result is sent.
     */
    ShareController(WebViewInterface webViewFragment, Bundle arguments) {
        webViewFragmentWeakReference = new WeakReference<>(webViewFragment);
        // A Custom Tab returns to CustomTabMainActivity through the action-view address.
        callbackUrl = webViewFragment instanceof WebViewFragment
                ? Utility.getRedirectUrl(MRGSFacebook.getInstance().getAppSettings().getAppId())
                : Utility.getActionViewUrl(MRGService.getAppContext().getPackageName());
        // With app id 123 the path becomes send?app_id=123&redirect_uri=<encoded
        // callbackUrl>&display=popup&link=<encoded link>. Encoding keeps the embedded URLs' own ?
        // and & from splitting this query.
        final String path = String.format(
                Locale.US,
                SHARE_PATH,
                MRGSFacebook.getInstance().getAppSettings().getAppId(),
                Utility.encodeUrl(callbackUrl),
                Utility.encodeUrl("https://mrgs.my.games")
        );
        requestUrl = WebViewFragment.WEB_DIALOG_BASE_URL + path;
        resultReceiver = arguments.getParcelable(RESULT_RECEIVER_KEY);
    }

    private void close() {
        final WebViewInterface webViewInterface = webViewFragmentWeakReference.get();
        if (webViewInterface != null) {
            webViewInterface.dismiss();
        }
    }

    /**
     * Packs a fresh receiver and the SHARE dialog type into the arguments that
     * WebViewFragment.createController reads to build a ShareController.
     */
    private static WebViewFragment createShareFragment(MRGSSocial.ShareCallback shareCallback) {
        WebViewFragment fragment = new WebViewFragment();
        ResultReceiver resultReceiver = new ShareResultReceiver(shareCallback);

        Bundle args = new Bundle();
        args.putParcelable(RESULT_RECEIVER_KEY, resultReceiver);
        args.putString(WebViewFragment.DIALOG_TYPE_KEY, WebViewFragment.SHARE_REQUEST_DIALOG);
        fragment.setArguments(args);
        return fragment;
    }

    private static Optional<Intent> createShareIntent(Activity activity, MRGSSocial.ShareCallback shareCallback) {
        // A missing package is folded into the empty string, so one emptiness check covers both
        // cases and yields an empty result.
        String chromePackage = MRGSFacebook.getInstance().getChromePackage().orElse("");
        if (MRGSStringUtils.isEmpty(chromePackage)) {
            return Optional.empty();
        }

        ResultReceiver resultReceiver = new ShareResultReceiver(shareCallback);

        Intent intent = new Intent(activity, CustomTabMainActivity.class);
        intent.putExtra(CustomTabMainActivity.EXTRA_CHROME_PACKAGE, chromePackage);
        // The receiver is Parcelable, so it crosses into the other activity inside the intent and
        // still delivers to this callback.
        intent.putExtra(RESULT_RECEIVER_KEY, resultReceiver);
        intent.putExtra(WebViewFragment.DIALOG_TYPE_KEY, WebViewFragment.SHARE_REQUEST_DIALOG);
        return Optional.of(intent);
    }

    /**
     * Either key may be absent; ShareResultReceiver judges success only by whether RESPONSE_ERROR
     * is present, so the recipient list is carried but never handed to the callback.
     */
    private void sendResultToReceiver(ArrayList<String> response, MRGSError error) {
        Bundle outBundle = new Bundle();
        if (error != null) {
            outBundle.putParcelable(RESPONSE_ERROR, error);
        }
        if (response != null) {
            outBundle.putStringArrayList(RESPONSE_KEY, response);
        }
        resultReceiver.send(WEB_VIEW_RESULT, outBundle);
    }

    public static void shareWithChromeTabs(Activity context, MRGSSocial.ShareCallback shareCallback) {
        Optional<Intent> intentOptional = createShareIntent(context, shareCallback);
        if (intentOptional.isPresent()) {
            context.startActivity(intentOptional.get());
        } else {
            // Without a browser package the callback fails at once and no activity is started.
            shareCallback.onError(MRGSAuthenticationModule.createNoChromePackageError());
        }
    }

    public static void shareWithWebView(Activity context, MRGSSocial.ShareCallback shareCallback) {
        WebViewFragment webViewFragment = createShareFragment(shareCallback);
        // The fragment builds its ShareController in onAttach from the arguments set above.
        webViewFragment.show(context.getFragmentManager(), "MRGSFacebook");
    }

    /**
     * Succeeds only when the parsed redirect parameters contain a "to" list; otherwise the pair
     * holds a null list and error 55, so exactly one side is set.
     */
    private MRGSPair<ArrayList<String>, MRGSError> tryParseResponse(String result) {
        Bundle parameters = Utility.parseResponseUri(result);
        ArrayList<String> users = parameters.getStringArrayList("to");
        if (users != null) {
            return new MRGSPair<>(users, null);
        }

        return new MRGSPair<>(null, new MRGSError(MRGSAuthenticationModule.ERROR_API, "Can not get users list"));
    }

    @Override
    public void dismiss() {
        // Called from the back button before the dialog closes, reporting a cancellation with
        // error 51, unless the redirect was already reported.
        if (!handledRedirect) {
            sendResultToReceiver(null, new MRGSError(MRGSAuthenticationModule.ERROR_USER_CANCELED, "User canceled"));
        }
    }

    @Override
    public String getUrl() {
        return requestUrl;
    }

    @Override
    public void saveStateToBundle(Bundle outState) {
        outState.putParcelable(RESULT_RECEIVER_KEY, resultReceiver);
        outState.putString(WebViewFragment.DIALOG_TYPE_KEY, WebViewFragment.SHARE_REQUEST_DIALOG);
    }

    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        // Only the redirect is intercepted: the result is sent before closing, and returning true
        // stops the web view from loading that page; every other URL returns false and loads
        // normally.
        if (url.startsWith(callbackUrl)) {
            MRGSPair<ArrayList<String>, MRGSError> result = tryParseResponse(url);
            sendResultToReceiver(result.first, result.second);
            handledRedirect = true;
            // close calls the fragment's own dismiss, not this controller's dismiss, so no
            // cancellation follows a delivered result.
            close();
            return true;
        }

        return false;
    }

    private static class ShareResultReceiver extends ResultReceiver {
        private final MRGSSocial.ShareCallback callback;

        ShareResultReceiver(MRGSSocial.ShareCallback callback) {
            // A main-looper handler makes onSuccess and onError run on the main thread, whichever
            // thread calls send.
            super(new Handler(Looper.getMainLooper()));
            this.callback = callback;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == WEB_VIEW_RESULT) {
                MRGSError error = resultData.getParcelable(RESPONSE_ERROR);
                if (error != null) {
                    callback.onError(error);
                } else {
                    callback.onSuccess();
                }
            }
        }
    }
}
