/*
 * Shows a playable ad in a full-screen dialog: HTML in a WebView, a close button with a progress
 * ring, a background image and a loading spinner. onCreate builds a PlayableAdsController from the
 * fragment arguments. Back presses, view creation, pause, resume and close clicks all go to that
 * controller. The public show, hide and set methods change the screen through view fields that
 * setupView assigns during onCreateView, so they must not run before the view exists. Immersive
 * mode is set again on focus changes, and from Android P the close controls move clear of a
 * display cutout.
 */
package ru.pelraro.mrgservice.advertising;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import ru.pelraro.mrgservice.advertising.controllers.PlayableAdsController;

public class PlayableAdsFragment extends AdsBaseFragment {

    private PlayableAdsController controller;
    private WebView webView;
    private ImageView backgroundImage;
    private TextView closeButton;
    private ProgressBar progressBar;
    private ProgressBar closeProgress;

    private static final FrameLayout.LayoutParams MATCH = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    public WebView getWebView() {
        return webView;
    }

    /**
     * INVISIBLE keeps the button's space in the layout, unlike the GONE used for the spinner and
     * background image.
     */
    public void hideCloseButton() {
        closeButton.setVisibility(View.INVISIBLE);
    }

    public void hideImageBackground() {
        backgroundImage.setVisibility(View.GONE);
    }

    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The controller must exist before onCreateDialog and onCreateView, which both call it; if
        // no arguments were set, getArguments gives null and that null is passed on.
        controller = new PlayableAdsController(this, args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The back override does not call super, so back alone does not dismiss the dialog; the
        // controller decides.
        return new Dialog(getActivity(), R.style.NotTranslucentTheme) {
            @Override
            public void onBackPressed() {
                controller.onBackPressed();
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // setupView must assign the view fields before the controller is told the view exists.
        View root = setupView(inflater, container);
        controller.onViewCreated();
        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        controller.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        controller.onResume();
    }

    /**
     * Closable state: clears the button text, swaps in the close icon and hides the progress ring.
     */
    public void setCloseButtonBackground() {
        VectorDrawableCompat background = VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_close, null);
        closeButton.setText("");
        closeButton.setBackground(background);
        closeProgress.setVisibility(View.INVISIBLE);
    }

    /**
     * Initial state, set from setupCloseButton: a plain backing with the progress ring shown; text
     * and progress then come through setCloseButtonText and setCloseButtonProgress.
     */
    public void setCloseButtonCleanBackground() {
        VectorDrawableCompat background = VectorDrawableCompat.create(getResources(), R.drawable.ic_close_back, null);
        closeButton.setBackground(background);
        closeProgress.setVisibility(View.VISIBLE);
    }

    public void setCloseButtonProgress(int progress) {
        closeProgress.setProgress(progress);
    }

    public void setCloseButtonText(String text) {
        closeButton.setText(text);
    }

    public void showAdsData(String htmlString) {
        // Base and history URLs are null, and the markup is given as text/html in utf-8.
        webView.loadDataWithBaseURL(null, htmlString, "text/html", "utf-8", null);
    }

    public void showAdsFromFilePath(String filePath) {
        webView.loadUrl("file://" + filePath);
    }

    public void showCloseButton() {
        closeButton.setVisibility(View.VISIBLE);
    }

    public void showImageBackground(Drawable drawable) {
        backgroundImage.setImageDrawable(drawable);
        backgroundImage.setVisibility(View.VISIBLE);
    }

    public void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setFullScreenMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // From KitKat, IMMERSIVE_STICKY is added so that bars swiped into view hide again by
            // themselves; on Jelly Bean the same layout and hide flags are set without it.
            getDialog().getWindow().getDecorView().setSystemUiVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    /**
     * The parameters are the same objects as the fields, because setupView assigns the fields
     * first; setCloseButtonCleanBackground reads the fields directly.
     */
    private void setupCloseButton(TextView closeButton, final ProgressBar closeProgress) {
        setCloseButtonCleanBackground();
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controller.onCloseButtonClick();
            }
        });
        // Display cutout insets exist only from Android P, so these insets listeners are added
        // only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            closeButton.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @TargetApi(Build.VERSION_CODES.P)
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    updatePosition(v, insets);
                    return insets;
                }
            });
            closeProgress.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @TargetApi(Build.VERSION_CODES.P)
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    updatePosition(v, insets);
                    return insets;
                }
            });
        }
    }

    private View setupView(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false because the fragment attaches the returned view itself.
        View root = inflater.inflate(R.layout.playable_ads, container, false);
        webView = root.findViewById(R.id.webview);
        backgroundImage = root.findViewById(R.id.image);
        closeButton = root.findViewById(R.id.close_button);
        progressBar = root.findViewById(R.id.progress_bar);
        closeProgress = root.findViewById(R.id.close_progress);

        // Order matters here: setupCloseButton calls setCloseButtonCleanBackground, which reads
        // closeButton and closeProgress from the fields.
        setupWebView(webView);
        setupCloseButton(closeButton, closeProgress);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From KitKat only, the immersive flags are set again on every focus change, whether
            // focus is gained or lost.
            root.getViewTreeObserver().addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {
                @Override
                public void onWindowFocusChanged(boolean hasFocus) {
                    setFullScreenMode();
                }
            });
        }

        return root;
    }

    private void setupWebView(final WebView webView) {
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        // A minimum of 1 keeps the page's own small font sizes instead of raising them to the
        // WebView minimum.
        webView.getSettings().setMinimumFontSize(1);
        webView.getSettings().setMinimumLogicalFontSize(1);
        // the page is a cached file:// page, blocked by default from target SDK 30
        webView.getSettings().setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // setSafeBrowsingEnabled exists only from Android O.
            webView.getSettings().setSafeBrowsingEnabled(false);
        }
    }

    /**
     * Moves the view once: the first insets pass with a cutout adds the safe right and top insets
     * to its margins and tags the view true. Later passes see the tag and skip, so the margins do
     * not grow on every layout. For example, a top margin of 16 with a safe top inset of 80
     * becomes 96. The view's params must be FrameLayout.LayoutParams.
     */
    @TargetApi(Build.VERSION_CODES.P)
    private void updatePosition(View view, WindowInsets windowInsets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && windowInsets.getDisplayCutout() != null) {
            Boolean cutoutApplied = (Boolean) view.getTag();
            if (cutoutApplied == null) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
                params.rightMargin = params.rightMargin + windowInsets.getDisplayCutout().getSafeInsetRight();
                params.topMargin = params.topMargin + windowInsets.getDisplayCutout().getSafeInsetTop();
                view.setTag(true);
                view.setLayoutParams(params);
                view.requestLayout();
                windowInsets.consumeDisplayCutout();
            }
        }
    }
}
