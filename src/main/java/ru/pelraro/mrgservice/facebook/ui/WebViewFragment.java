/*
 * Hosts a dialog containing a WebView and hands its behaviour to a controller chosen by the
 * DIALOG_TYPE argument. onAttach builds the controller, then onCreateView configures the web view
 * and loads the controller's URL. Every navigation is offered to the controller first, so the
 * controller decides when a redirect ends the flow. A back press lets the controller report
 * cancellation before the dialog is dismissed.
 */
package ru.pelraro.mrgservice.facebook.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.authentication.R;

public class WebViewFragment extends DialogFragment implements WebViewInterface {
    public static final String DIALOGPATH = "dialog/";
    public static final String LOGIN_DIALOG = "LOGIN";
    public static final String SHARE_REQUEST_DIALOG = "SHARE";
    public static final String GAME_REQUEST_DIALOG = "REQUEST";
    public static final String URL_SCHEME = "https";
    public static final String AUTHORITY = "m.facebook.com";
    public static final String GRAPH_VERSION = "v6.0";
    /**
     * Joins the https scheme, the authority and the dialog path with slashes; ShareController
     * appends its query path to this value.
     */
    public static final String WEB_DIALOG_BASE_URL = URL_SCHEME + "://" + AUTHORITY + "/" + DIALOGPATH;
    public static final String DIALOG_TYPE_KEY = "DIALOG_TYPE";
    private WebViewController webViewController;
    private WebView webView;

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);

        // The controller is rebuilt on every attach from the fragment arguments, which must be set
        // because createController reads them without a null check.
        webViewController = createController(getArguments());
    }

    private WebViewController createController(Bundle arguments) {
        String dialogKey = arguments.getString(DIALOG_TYPE_KEY);
        if (LOGIN_DIALOG.equals(dialogKey)) {
            return new LoginController(this, LoginController.WEB_VIEW_SOURCE, arguments);
        } else if (SHARE_REQUEST_DIALOG.equals(dialogKey)) {
            return new ShareController(this, arguments);
        } else {
            // Any other value, including a missing key, falls back to a game request controller.
            return new GameRequestController(this, LoginController.WEB_VIEW_SOURCE, arguments);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), R.style.LoginFragmentTheme) {
            @Override
            public void onBackPressed() {
                // The controller reports cancellation first, so its receiver hears about it before
                // the dialog goes away.
                webViewController.dismiss();
                dismiss();
            }
        };
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_fragment, container);
        webView = view.findViewById(R.id.webview);

        setupWebView();

        // setupWebView runs before loadUrl so the client that routes navigations to the controller
        // is already installed for the first page.
        webView.loadUrl(webViewController.getUrl());

        return view;
    }

    private void setupWebView() {
        // Cookies are accepted, third-party ones as well from API 21, where that call is
        // available.
        CookieManager.setAcceptFileSchemeCookies(true);
        CookieManager.getInstance().setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        webView.setWebViewClient(new LoginWebClient());
        webView.setWebChromeClient(new LoginWebChromeClient());
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setMinimumFontSize(1);
        webView.getSettings().setMinimumLogicalFontSize(1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) webView.getSettings().setSafeBrowsingEnabled(false);
    }

    private static class LoginWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Page console output goes to the verbose log together with its level, and the default
            // handling still runs afterwards.
            MRGSLog.vp("MRGSFacebookLogin Console " + String.format("%s - %s", consoleMessage.messageLevel(), consoleMessage.message()));
            return super.onConsoleMessage(consoleMessage);
        }
    }

    private class LoginWebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true here stops the WebView from loading the URL, and the controller makes
            // that decision for each URL.
            return webViewController.shouldOverrideUrlLoading(url);
        }
    }
}
