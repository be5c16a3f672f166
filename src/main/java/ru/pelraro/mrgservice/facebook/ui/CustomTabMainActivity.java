/*
 * Runs a Custom Tab flow for login, share or game-request dialogs. It builds a controller from a
 * bundle and opens that controller's URL in a tab. It also serves as the WebViewInterface the
 * controller closes through dismiss(). A redirect that comes back as an ACTION_VIEW intent goes to
 * the controller's shouldOverrideUrlLoading. Controller state goes into the saved-instance bundle
 * and is rebuilt from it when the activity is recreated, and a second resume, or the first one
 * after recreation, finishes the screen.
 */
package ru.pelraro.mrgservice.facebook.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import ru.pelraro.mrgservice.MRGSLog;

/**
 * Данный класс используется для возврата после работы с CustomTab.
 * При повторном вызове onResume() отменяет диалог и закрывается.
 */
public class CustomTabMainActivity extends Activity implements WebViewInterface {

    public static final String EXTRA_PARAMS = CustomTabMainActivity.class.getSimpleName() + ".extra_params";
    public static final String EXTRA_CHROME_PACKAGE = CustomTabMainActivity.class.getSimpleName() + ".extra_chromePackage";
    public static final String EXTRA_URL = CustomTabMainActivity.class.getSimpleName() + ".extra_url";
    public static final String EXTRA_ACTION = CustomTabMainActivity.class.getSimpleName() + ".extra_action";
    public static final String REFRESH_ACTION = CustomTabMainActivity.class.getSimpleName() + ".action_refresh";

    private WebViewController webViewController;
    /**
     * Set in onCreate: false on creation, so the first resume, before the tab opens, doesn't close
     * the screen; true on recreation, when the tab is already open, so any resume does.
     */
    private boolean shouldCloseCustomTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MRGSLog.vp("MRGSFacebook CustomTabMainActivity onCreate " + savedInstanceState);
        super.onCreate(savedInstanceState);
        shouldCloseCustomTab = savedInstanceState != null;
        // After recreation the tab is already open, so the controller is rebuilt from saved state
        // and no second tab is launched.
        if (savedInstanceState != null) {
            webViewController = createController(savedInstanceState);
        } else {
            webViewController = createController(getIntent().getExtras());
            final String chromePackage = getIntent().getStringExtra(EXTRA_CHROME_PACKAGE);
            new CustomTab(webViewController.getUrl()).openCustomTab(this, chromePackage);
        }
        // Also runs on creation, so a launch intent that is itself ACTION_VIEW reaches the
        // controller.
        tryHandleLogin(getIntent());
    }

    /**
     * Any DIALOG_TYPE other than LOGIN or SHARE, including a missing one, yields a
     * GameRequestController. Login and game-request controllers get the Chrome-tabs source, so
     * their callback URL is the action-view one that returns here.
     */
    private WebViewController createController(Bundle bundle) {
        final String dialogType = bundle.getString(WebViewFragment.DIALOG_TYPE_KEY);
        final boolean isLogin = WebViewFragment.LOGIN_DIALOG.equals(dialogType);
        if (isLogin) {
            return new LoginController(this, LoginController.CHROME_TABS_SOURCE, bundle);
        } else {
            final boolean isShare = WebViewFragment.SHARE_REQUEST_DIALOG.equals(dialogType);
            if (isShare) {
                return new ShareController(this, bundle);
            } else {
                return new GameRequestController(this, LoginController.CHROME_TABS_SOURCE, bundle);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        MRGSLog.vp("MRGSFacebook CustomTabMainActivity onNewIntent " + intent);
        super.onNewIntent(intent);
        tryHandleLogin(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        webViewController.dismiss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MRGSLog.vp("MRGSFacebook CustomTabMainActivity onResume " + shouldCloseCustomTab);
        if (shouldCloseCustomTab) {
            webViewController.dismiss();
            dismiss();
        }
        shouldCloseCustomTab = true;
    }

    @Override
    public void dismiss() {
        // Both a controller's close() and onResume can reach this method, so finish() is skipped
        // once the activity is already finishing.
        if (!isFinishing()) {
            finish();
        }
    }

    private void tryHandleLogin(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            final String url = intent.getDataString();
            MRGSLog.vp("MRGSFacebook CustomTabMainActivity tryHandleLogin " + url);
            webViewController.shouldOverrideUrlLoading(url);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        webViewController.saveStateToBundle(outState);
    }
}
