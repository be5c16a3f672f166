/*
 * Drives the app-requests dialog. Static entry points package the title, message, filter flag,
 * friends list and a result receiver. They send this either to CustomTabMainActivity as intent
 * extras or to a WebViewFragment as arguments. The constructor reads the same keys back, and
 * getUrl turns them into the dialog URL. When navigation reaches the callback URL, the response is
 * parsed and sent through the receiver, and the host is closed. A dismiss before any handled
 * redirect reports a cancel instead. The receiver posts its result to the main looper, where it
 * calls the caller's callback.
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
import java.util.List;
import java.util.Locale;

import ru.pelraro.mrgservice.MRGSAuthenticationModule;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.facebook.MRGSFacebook;
import ru.pelraro.mrgservice.facebook.data.Utility;
import ru.pelraro.mrgservice.social.MRGSSocial;
import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class GameRequestController implements WebViewController {

    /**
     * First placeholder takes the app id, the second the already encoded callback URL.
     */
    private static final String APP_REQUESTS_PATH = "apprequests?app_id=%s&redirect_uri=%s";
    private static final String FRIENDS_LIST_KEY = "FRIENDS";
    private static final String NOT_IN_GAME_KEY = "NOT_IN_GAME";
    private static final String MESSAGE_KEY = "MESSAGE";
    private static final String RESULT_RECEIVER_KEY = "RESULT_RECEIVER_KEY";
    private static final String TITLE_KEY = "TITLE";
    private static final String RESPONSE_KEY = "RESPONSE_KEY";
    private static final String RESPONSE_ERROR = "RESPONSE_ERROR";

    /**
     * Code sent with every result; GameRequestResultReceiver ignores any other code.
     */
    private static final int WEB_VIEW_RESULT = 1233123;
    /**
     * Held weakly so the controller does not keep its host alive; close() does nothing once the
     * host is gone.
     */
    private final WeakReference<WebViewInterface> webViewFragmentWeakReference;
    private final String callbackUrl;
    private final String requestUrl;
    private final ResultReceiver resultReceiver;
    /**
     * Список друзей facebook, передаваемый в параметре "to".
     */
    private final ArrayList<String> to = new ArrayList<>();
    private String message;
    private String title;
    /**
     * Set after a callback redirect has been reported, so dismiss() no longer sends a cancel and
     * shouldOverrideUrlLoading keeps returning true.
     */
    private boolean handledRedirect;
    private final String filters = "app_non_users";
    private final boolean notInGame;

    GameRequestController(WebViewInterface webViewFragment, String source, Bundle bundle) {
        this.webViewFragmentWeakReference = new WeakReference<>(webViewFragment);
        // WEB_VIEW_SOURCE uses the redirect URL built from the app id. Any other source uses the
        // action-view URL for the app package, which comes back to CustomTabMainActivity as an
        // ACTION_VIEW intent.
        if (LoginController.WEB_VIEW_SOURCE.equals(source)) {
            callbackUrl = Utility.getRedirectUrl(MRGSFacebook.getInstance().getAppSettings().getAppId());
        } else {
            callbackUrl = Utility.getActionViewUrl(MRGService.getAppContext().getPackageName());
        }
        MRGSLog.vp("MRGSFacebook GameRequestController callbackUrl: " + callbackUrl);
        final String buildQuery = String.format(Locale.US,
                APP_REQUESTS_PATH, MRGSFacebook.getInstance().getAppSettings().getAppId(), Utility.encodeUrl(callbackUrl));
        requestUrl = WebViewFragment.WEB_DIALOG_BASE_URL + buildQuery;
        MRGSLog.vp("MRGSFacebook GameRequestController requestUrl: " + requestUrl);

        resultReceiver = bundle.getParcelable(RESULT_RECEIVER_KEY);
        notInGame = bundle.getBoolean(NOT_IN_GAME_KEY);
        // Missing message and title become empty strings, which getUrl leaves out. A missing
        // friends list leaves `to` empty, because setFriendsList ignores null.
        setMessage(bundle.getString(MESSAGE_KEY, ""));
        setTitle(bundle.getString(TITLE_KEY, ""));
        setFriendsList(bundle.getStringArrayList(FRIENDS_LIST_KEY));
    }

    /**
     * With no browser package, the no-Chrome-package error goes straight to the callback and no
     * activity starts. Otherwise the result arrives later through the receiver.
     */
    public static void requestWithChromeTabs(
            Activity activity, String title, String message, boolean notInGame,
            List<String> friendsList, MRGSSocial.GameRequestResultCallback callback) {
        MRGSLog.vp("MRGSFacebook requestWithChromeTabs");
        final Optional<Intent> gameRequestIntent =
                createGameRequestIntent(activity, title, message, notInGame, friendsList, callback);
        if (gameRequestIntent.isPresent()) {
            activity.startActivity(gameRequestIntent.get());
        } else {
            callback.onError(MRGSAuthenticationModule.createNoChromePackageError());
        }
    }

    /**
     * Shows the dialog fragment on the activity's fragment manager under a fixed tag; its
     * arguments carry the keys this class's constructor reads.
     */
    public static void requestWithWebView(Activity activity,
                                   String title, String message, boolean notInGame,
                                   List<String> friendsList, MRGSSocial.GameRequestResultCallback callback) {
        MRGSLog.vp("MRGSFacebook requestWithWebView");
        final WebViewFragment requestDialogFragment =
                createGameRequestFragment(title, message, notInGame, friendsList, callback);
        requestDialogFragment.show(activity.getFragmentManager(), "MRGSFacebook");
    }

    private static WebViewFragment createGameRequestFragment(String title, String message, boolean notInGame,
                                  List<String> friendsList, MRGSSocial.GameRequestResultCallback callback) {
        final WebViewFragment requestDialogFragment = new WebViewFragment();
        final GameRequestResultReceiver resultReceiver = new GameRequestResultReceiver(callback);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(RESULT_RECEIVER_KEY, resultReceiver);
        bundle.putString(WebViewFragment.DIALOG_TYPE_KEY, WebViewFragment.GAME_REQUEST_DIALOG);
        bundle.putString(TITLE_KEY, title);
        bundle.putString(MESSAGE_KEY, message);
        bundle.putBoolean(NOT_IN_GAME_KEY, notInGame);
        // A null or empty list is left out entirely, and a non-empty one is copied, so later
        // changes to the caller's list do not reach the bundle.
        if (friendsList != null && !friendsList.isEmpty()) {
            bundle.putStringArrayList(FRIENDS_LIST_KEY, new ArrayList<>(friendsList));
        }
        requestDialogFragment.setArguments(bundle);
        return requestDialogFragment;
    }

    private static Optional<Intent> createGameRequestIntent(
            Activity activity,
            String title,
            String message,
            boolean notInGame,
            List<String> friendsList,
            MRGSSocial.GameRequestResultCallback callback
    ) {
        // An absent package and an empty one both count as no browser available.
        final String chromePackage = MRGSFacebook.getInstance().getChromePackage().orElse("");
        if (MRGSStringUtils.isEmpty(chromePackage)) {
            return Optional.empty();
        }
        final GameRequestResultReceiver resultReceiver = new GameRequestResultReceiver(callback);
        final Intent intent = new Intent(activity, CustomTabMainActivity.class);
        intent.putExtra(CustomTabMainActivity.EXTRA_CHROME_PACKAGE, chromePackage);
        intent.putExtra(RESULT_RECEIVER_KEY, resultReceiver);
        intent.putExtra(WebViewFragment.DIALOG_TYPE_KEY, WebViewFragment.GAME_REQUEST_DIALOG);
        intent.putExtra(TITLE_KEY, title);
        intent.putExtra(MESSAGE_KEY, message);
        intent.putExtra(NOT_IN_GAME_KEY, notInGame);
        if (friendsList != null && !friendsList.isEmpty()) {
            intent.putExtra(FRIENDS_LIST_KEY, new ArrayList<>(friendsList));
        }
        return Optional.of(intent);
    }

    private void close() {
        WebViewInterface webViewInterface = webViewFragmentWeakReference.get();
        if (webViewInterface != null) {
            webViewInterface.dismiss();
        }
    }

    /**
     * Error and response are each added only when non-null. The receiver checks the error first,
     * so an error always wins.
     */
    private void sendResultToReceiver(final ArrayList<String> response, final MRGSError error) {
        Bundle bundle = new Bundle();
        if (error != null) {
            bundle.putParcelable(RESPONSE_ERROR, error);
        }
        if (response != null) {
            bundle.putStringArrayList(RESPONSE_KEY, response);
        }
        resultReceiver.send(WEB_VIEW_RESULT, bundle);
    }

    @Override
    public void dismiss() {
        // Reports a cancel with code 51 only when no redirect was handled. A dismiss after a
        // handled redirect sends nothing.
        if (!handledRedirect) {
            sendResultToReceiver(null, new MRGSError(MRGSAuthenticationModule.ERROR_USER_CANCELED, "User canceled"));
        }
    }

    /**
     * Example: message "Hi", empty title, `to` = [1, 2] and notInGame true give requestUrl +
     * "&message=Hi&to=" + the encoded form of "1,2" + "&filters=app_non_users".
     */
    @Override
    public String getUrl() {
        StringBuilder url = new StringBuilder(requestUrl);
        if (!MRGSStringUtils.isEmpty(message)) {
            url.append("&message=");
            url.append(Utility.encodeUrl(message));
        }
        if (!MRGSStringUtils.isEmpty(title)) {
            url.append("&title=");
            url.append(Utility.encodeUrl(title));
        }
        // Friend ids are joined by commas first and then encoded as one value.
        if (!to.isEmpty()) {
            String friends = MRGSStringUtils.join(to, ",");
            url.append("&to=");
            url.append(Utility.encodeUrl(friends));
        }
        if (notInGame) {
            url.append("&filters=");
            url.append(filters);
        }
        return url.toString();
    }

    /**
     * Writes the keys the constructor reads, and DIALOG_TYPE REQUEST sends createController to the
     * game-request branch, so the controller can be rebuilt after recreation.
     */
    @Override
    public void saveStateToBundle(Bundle outState) {
        outState.putParcelable(RESULT_RECEIVER_KEY, resultReceiver);
        outState.putString(WebViewFragment.DIALOG_TYPE_KEY, WebViewFragment.GAME_REQUEST_DIALOG);
        outState.putBoolean(NOT_IN_GAME_KEY, notInGame);
        outState.putString(MESSAGE_KEY, message);
        outState.putString(TITLE_KEY, title);
        outState.putStringArrayList(FRIENDS_LIST_KEY, to);
    }

    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        // Only URLs that begin with the callback URL are handled. For anything else the current
        // handledRedirect is returned, which stays true for every URL after the first match.
        if (url.startsWith(callbackUrl)) {
            final MRGSPair<ArrayList<String>, MRGSError> responsePair = tryParseResponse(url);
            sendResultToReceiver(responsePair.first, responsePair.second);
            // Set before close(), so a dismiss() reached afterwards does not add a cancel result
            // on top of this one.
            handledRedirect = true;
            close();
        }
        return handledRedirect;
    }

    /**
     * Order of checks: a "to" list in the parsed values means success. Otherwise a non-empty
     * error_message becomes a code 55 error with the decoded text. Otherwise a code 55 "Can not
     * get users list" error is returned.
     */
    private MRGSPair<ArrayList<String>, MRGSError> tryParseResponse(String url) {
        final Bundle values = Utility.parseResponseUri(url);
        ArrayList<String> friendsList = values.getStringArrayList("to");
        if (friendsList != null) {
            return new MRGSPair<>(friendsList, null);
        }
        final String errorReason = values.getString("error_message", "");
        if (!MRGSStringUtils.isEmpty(errorReason)) {
            return new MRGSPair<>(null, new MRGSError(MRGSAuthenticationModule.ERROR_API, Utility.decodeUrl(errorReason)));
        }
        return new MRGSPair<>(null, new MRGSError(MRGSAuthenticationModule.ERROR_API, "Can not get users list"));
    }

    /**
     * Null keeps the current list; a non-null list replaces it completely, and an empty one clears
     * it.
     */
    public void setFriendsList(List<String> friendsList) {
        if (friendsList != null) {
            to.clear();
            to.addAll(friendsList);
        }
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    private static class GameRequestResultReceiver extends ResultReceiver {

        private final MRGSSocial.GameRequestResultCallback callback;

        GameRequestResultReceiver(MRGSSocial.GameRequestResultCallback callback) {
            // The main-looper Handler makes onReceiveResult, and so the caller's callback, run on
            // the main thread.
            super(new Handler(Looper.getMainLooper()));
            this.callback = callback;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == WEB_VIEW_RESULT) {
                final MRGSError error = resultData.getParcelable(RESPONSE_ERROR);
                if (error != null) {
                    callback.onError(error);
                } else {
                    // Reached when no error was sent; the list passed to onSuccess is null if the
                    // bundle held no response.
                    final ArrayList<String> response = resultData.getStringArrayList(RESPONSE_KEY);
                    callback.onSuccess(response);
                }
            }
        }
    }
}
