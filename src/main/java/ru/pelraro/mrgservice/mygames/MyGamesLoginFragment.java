/*
 * A dialog fragment that hosts the MyGames login page in a WebView. On attach it builds a
 * MyGamesLoginController from its arguments. onCreateView sets up the WebView, loads the
 * controller's URL, and shows a loader while each page loads. Navigation decisions are left to the
 * controller. Back press or an SSL error first sends a cancel or error result through the
 * controller and then dismisses the dialog.
 */
package ru.pelraro.mrgservice.mygames;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.authentication.R;

public class MyGamesLoginFragment extends DialogFragment {

    private WebView webView;
    private MyGamesLoginController loginController;
    private View loaderView;

    private static class LoginWebChromeClient extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // The page's JavaScript console output is sent to the SDK log at verbose level.
            MRGSLog.vp("MRGSMyGames Console " + String.format("%s - %s", consoleMessage.messageLevel(), consoleMessage.message()));
            return super.onConsoleMessage(consoleMessage);
        }
    }

    private class LoginWebClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            // Together with onPageStarted, this keeps the loader visible from the start of each
            // page load until it finishes.
            loaderView.setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loaderView.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The default handling from super runs first. Then the login is reported as an API
            // error carrying the primary SSL error code, but only when a controller exists.
            super.onReceivedSslError(view, handler, error);

            if (loginController != null) {
                String message = (error != null) ? "ssl error with code: " + error.getPrimaryError() : "ssl error";
                loginController.dismissWithError(message);
                dismiss();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The controller intercepts only its success redirect, so every other URL loads in
            // place.
            return loginController.shouldOverrideUrlLoading(url);
        }
    }

    private MyGamesLoginController createController(Bundle bundle) {
        return new MyGamesLoginController(this, bundle);
    }

    private void setupWebView() {
        // Cookies are accepted, and on API 21 and above third-party cookies are accepted for this
        // WebView as well.
        CookieManager.setAcceptFileSchemeCookies(true);
        CookieManager.getInstance().setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        webView.setWebViewClient(new LoginWebClient());
        webView.setWebChromeClient(new LoginWebChromeClient());

        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        // JavaScript and DOM storage are switched on for the login page.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.getSettings().setMinimumFontSize(1);
        webView.getSettings().setMinimumLogicalFontSize(1);

        // Safe browsing is switched off for this WebView on API 26 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(false);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The controller is created here, before onCreateView uses it. Each attach builds a new
        // controller, which also means a new state value.
        loginController = createController(getArguments());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back press reports a cancel through the controller before dismissing the dialog.
        return new Dialog(getActivity(), R.style.LoginFragmentTheme) {
            @Override
            public void onBackPressed() {
                loginController.dismiss();
                dismiss();
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The layout has to provide the webview and loader views used below.
        View root = inflater.inflate(R.layout.login_fragment, container);
        webView = root.findViewById(R.id.webview);
        loaderView = root.findViewById(R.id.loader);
        setupWebView();
        webView.loadUrl(loginController.getUrl());
        return root;
    }
}
