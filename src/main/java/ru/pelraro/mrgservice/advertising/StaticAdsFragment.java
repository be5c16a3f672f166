/*
 * Shows a single image ad in a translucent full-screen dialog, scaled to fit the screen and
 * centred in its container, with a close button and a spinner. onCreate builds a
 * StaticAdsController from the fragment arguments. Back presses, view creation, pause, resume,
 * image clicks and clicks on either the close button or the close space all go to it.
 * positionImageView takes the image's size and resizes the container to the root view's measured
 * size, so the root must already be laid out. From Android P, the container's margins widen once
 * to clear a display cutout.
 */
package ru.pelraro.mrgservice.advertising;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.advertising.controllers.StaticAdsController;

public class StaticAdsFragment extends AdsBaseFragment {

    private FrameLayout rootView;
    private ImageView imageView;
    private ImageButton closeButton;
    private FrameLayout closeSpace;
    private FrameLayout imageContainer;
    private ProgressBar progressBar;
    private StaticAdsController controller;

    /**
     * INVISIBLE keeps the button's space in the layout, while the spinner uses GONE.
     */
    public void hideCloseButton() {
        closeButton.setVisibility(View.INVISIBLE);
    }

    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Built before onCreateDialog and onCreateView, which both call it.
        controller = new StaticAdsController(this, args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), R.style.TranslucentTheme) {
            @Override
            public void onBackPressed() {
                // No super call, so back does not dismiss the dialog by itself.
                controller.onBackPressed();
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View root = setupView(inflater, container);
        // setupView wires the views and click handlers before the controller is notified.
        controller.onViewCreated();
        return root;
    }

    @Override
    public void onPause() {
        // In both onPause and onResume, super runs first and then the controller.
        super.onPause();
        this.controller.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.controller.onResume();
    }

    /**
     * Fits the image into the root view without changing its aspect ratio, using the smaller of
     * the two scale factors, then centres it. For example, a 1080x1920 root and a 600x400 image
     * give ratios 1.8 and 4.8. The scale is 1.8, so the container is 1080x720 with a left offset
     * of 0 and a top offset of (1920-720)/2 = 600. A root not yet measured reports 0, which
     * shrinks the container to 0x0.
     */
    public void positionImageView(float width, float height) {
        MRGSLog.d("MRGSAdvertising StaticAdsFragment : w - " + width + " h - " + height);
        getRootViewRect();
        int rootViewWidth = rootView.getMeasuredWidth();
        int rootViewHeight = rootView.getMeasuredHeight();

        float ratioX = rootViewWidth / width;
        float ratioY = rootViewHeight / height;
        float minRatio = Math.min(ratioX, ratioY);

        int scaledWidth = (int)(width * minRatio);
        int scaledHeight = (int)(height * minRatio);
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(scaledWidth, scaledHeight);
        // The container's current margins are read here, including any already added for a cutout,
        // and are added on top of the centring.
        FrameLayout.LayoutParams containerParams = (FrameLayout.LayoutParams) imageContainer.getLayoutParams();

        int leftMargin = (rootViewWidth - scaledWidth) / 2;
        int topMargin = (rootViewHeight - scaledHeight) / 2;
        frameParams.leftMargin = leftMargin;
        frameParams.topMargin = topMargin;
        // The new params start with zero margins. Left and top become the centring offset plus the
        // old margin, and right and bottom simply copy the old ones.
        frameParams.leftMargin += containerParams.leftMargin;
        frameParams.topMargin += containerParams.topMargin;
        frameParams.rightMargin += containerParams.rightMargin;
        frameParams.bottomMargin += containerParams.bottomMargin;
        MRGSLog.d("MRGSAdvertising frameParams : lmargin - " + frameParams.leftMargin + " tmargin - " + frameParams.topMargin);
        imageContainer.setLayoutParams(frameParams);
        imageContainer.requestLayout();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Replaces the listener from setupImageContainer with one that does the same; a tag
            // set on an earlier pass stops updatePosition adding the cutout margins again.
            imageContainer.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @TargetApi(Build.VERSION_CODES.P)
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    updatePosition(v, insets);
                    return insets;
                }
            });
        }
    }

    public void setCloseButtonBackground() {
        VectorDrawableCompat background = VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_close, null);
        closeButton.setBackground(background);
    }

    public void showCloseButton() {
        closeButton.setVisibility(View.VISIBLE);
    }

    /**
     * Sets only the drawable; the container size comes from positionImageView.
     */
    public void showImageAdDrawable(Drawable drawable) {
        this.imageView.setImageDrawable(drawable);
    }

    public void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setFullScreenMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // From KitKat, IMMERSIVE_STICKY is added so that bars swiped into view hide again; on
            // Jelly Bean the flags are set without it.
            getDialog().getWindow().getDecorView().setSystemUiVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    private Rect getRootViewRect() {
        // Gets the display size in pixels from the default display's metrics, logs it and returns
        // it as a rect at the origin.
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        Rect rootRect = new Rect(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        MRGSLog.d("MRGSAdvertising root rect size: w - " + displayMetrics.widthPixels + " h - " + displayMetrics.heightPixels);
        return rootRect;
    }

    /**
     * The close button and the close space both call the same controller handler.
     */
    private void setupCloseButton() {
        setCloseButtonBackground();
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controller.onCloseButtonClick();
            }
        });

        closeSpace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controller.onCloseButtonClick();
            }
        });
    }

    private void setupImageContainer() {
        // A tap anywhere in the image container counts as an image click.
        imageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controller.onImageClick();
            }
        });

        // Display cutout insets exist only from Android P.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            imageContainer.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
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
        // The root must be a FrameLayout; its measured size later drives positionImageView.
        rootView = (FrameLayout) inflater.inflate(R.layout.static_ads, container, false);
        imageContainer = rootView.findViewById(R.id.image_container);
        imageView = rootView.findViewById(R.id.image);
        closeButton = rootView.findViewById(R.id.close_button);
        closeSpace = rootView.findViewById(R.id.close_space);
        progressBar = rootView.findViewById(R.id.progress_bar);

        // Both calls read the fields assigned just above.
        setupCloseButton();
        setupImageContainer();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From KitKat only, the immersive flags are set again on each focus change, whether
            // focus is gained or lost.
            rootView.getViewTreeObserver().addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {
                @Override
                public void onWindowFocusChanged(boolean hasFocus) {
                    setFullScreenMode();
                }
            });
        }

        return rootView;
    }

    /**
     * Pads the view once for a display cutout: the first insets pass tags the view true and later
     * passes skip, so the margins do not stack. The left and right insets are summed and added to
     * both side margins, which keeps the view centred horizontally, and the top and bottom insets
     * go to their own sides. For example, a cutout with safe left 90 and right 0 adds 90 to both
     * the left and right margins. The params must be FrameLayout.LayoutParams.
     */
    @TargetApi(Build.VERSION_CODES.P)
    private void updatePosition(View view, WindowInsets windowInsets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && windowInsets.getDisplayCutout() != null) {
            Boolean cutoutApplied = (Boolean) view.getTag();
            if (cutoutApplied == null) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
                params.leftMargin = params.leftMargin + windowInsets.getDisplayCutout().getSafeInsetLeft() + windowInsets.getDisplayCutout().getSafeInsetRight();
                params.rightMargin = params.rightMargin + windowInsets.getDisplayCutout().getSafeInsetRight() + windowInsets.getDisplayCutout().getSafeInsetLeft();
                params.topMargin = params.topMargin + windowInsets.getDisplayCutout().getSafeInsetTop();
                params.bottomMargin = params.bottomMargin + windowInsets.getDisplayCutout().getSafeInsetBottom();
                view.setTag(true);
                view.setLayoutParams(params);
                view.requestLayout();
                windowInsets.consumeDisplayCutout();
            }
        }
    }
}
