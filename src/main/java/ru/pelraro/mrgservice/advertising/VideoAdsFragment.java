/*
 * Shows a video advertisement in a full-screen dialog and works as a passive view for
 * VideoAdsController. It inflates the layout and forwards clicks, video touch-downs, back presses,
 * media player events and the create-view, pause and resume steps to the controller. The
 * controller calls back into the public show, hide and set methods to change visibility, icons,
 * close-button text and progress. The controller is built in onCreate, and the view fields are
 * assigned in onCreateView, so the controller must not call those methods before the view exists.
 * On Android P and later, the close button, its progress ring and the mute button shift once to
 * clear a display cutout.
 */
package ru.pelraro.mrgservice.advertising;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.Nullable;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import ru.pelraro.mrgservice.advertising.controllers.VideoAdsController;

public class VideoAdsFragment extends AdsBaseFragment {

    private VideoView videoView;
    private ImageView imageView;
    private ProgressBar progressBar;
    private TextView closeButton;
    private ProgressBar closeProgress;
    private ImageButton muteButton;
    private VideoAdsController controller;

    /**
     * Starts the close button in its countdown look, with the progress ring shown. That call reads
     * the closeButton and closeProgress fields rather than the parameters, so those fields must
     * already be assigned.
     */
    private void setupCloseButton(TextView button, ProgressBar progress) {
        setCloseButtonCleanBackground();
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controller.onCloseButtonClick();
            }
        });
        // On P and later, the button and its progress ring each shift by the cutout insets so they
        // stay aligned with each other.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            button.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
                    updatePosition(view, windowInsets);
                    return windowInsets;
                }
            });
            progress.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
                    updatePosition(view, windowInsets);
                    return windowInsets;
                }
            });
        }
    }

    private void setupImageView(ImageView view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controller.onImageClick();
            }
        });
    }

    private void setupMuteButton(ImageButton button){
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controller.onMuteButtonClick();
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            button.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
                    updatePosition(view, windowInsets);
                    return windowInsets;
                }
            });
        }
    }

    /**
     * Lint is suppressed because the touch listener never calls performClick.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupVideoView(VideoView view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only the press-down is forwarded, so one tap reaches the controller once.
                // Returning true consumes that down event; every other action returns false.
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                    controller.onVideoTouch();
                    return true;
                }
                return false;
            }
        });
        // Completion and preparation both hand the MediaPlayer itself to the controller, for
        // example to change its volume for muting.
        view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                controller.onVideoComplete(mediaPlayer);
            }
        });
        view.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override public void onPrepared(final MediaPlayer mediaPlayer) {
                controller.onVideoPrepared(mediaPlayer);
            }
        });
    }

    /**
     * Every field is assigned before the setup calls run, because setupCloseButton relies on
     * closeButton and closeProgress. The layout is inflated without attaching, since onCreateView
     * returns it to the framework.
     */
    private View setupView(LayoutInflater inflater, ViewGroup container) {
        View layout = inflater.inflate(R.layout.video_ads, container, false);
        videoView = layout.findViewById(R.id.video);
        imageView = layout.findViewById(R.id.image);
        closeButton = layout.findViewById(R.id.close_button);
        progressBar = layout.findViewById(R.id.progress_bar);
        closeProgress = layout.findViewById(R.id.close_progress);
        muteButton = layout.findViewById(R.id.mute_button);
        setupVideoView(videoView);
        setupImageView(imageView);
        setupCloseButton(closeButton, closeProgress);
        setupMuteButton(muteButton);
        // Full-screen flags are reapplied on every focus change, whether focus is gained or lost,
        // so the bars are hidden again after the system shows them.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            layout.getViewTreeObserver().addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {
                @Override
                public void onWindowFocusChanged(boolean hasFocus) {
                    setFullScreenMode();
                }
            });

        }
        return layout;
    }

    /**
     * From API 19 the flags include immersive sticky. API 16 to 18 get the same set without it,
     * and older versions are left unchanged. getDialog() must be non-null here, so this only works
     * while the dialog exists.
     */
    @SuppressLint("WrongConstant")
    private void setFullScreenMode() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getDialog().getWindow().getDecorView()
                    .setSystemUiVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                        ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN
                        : View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    /**
     * Runs at most once per view, with the view's tag as the marker: null means not yet shifted,
     * and afterwards it holds true. Both horizontal margins grow by the sum of the left and right
     * safe insets. For example, left 0 and right 80 add 80 to each side. The layout params must be
     * FrameLayout params, and the tag must not be used for anything else.
     */
    private void updatePosition(View view, WindowInsets windowInsets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && windowInsets.getDisplayCutout() != null) {
            Boolean viewWasUpdated = (Boolean) view.getTag();
            if (viewWasUpdated == null) {
                //updating margins
                ViewGroup.MarginLayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
                params.leftMargin += windowInsets.getDisplayCutout().getSafeInsetLeft()
                        + windowInsets.getDisplayCutout().getSafeInsetRight();
                params.rightMargin += windowInsets.getDisplayCutout().getSafeInsetRight()
                        + windowInsets.getDisplayCutout().getSafeInsetLeft();
                params.topMargin += windowInsets.getDisplayCutout().getSafeInsetTop();
                params.bottomMargin += windowInsets.getDisplayCutout().getSafeInsetBottom();
                view.setTag(true);
                view.setLayoutParams(params);
                view.requestLayout();
                windowInsets.consumeDisplayCutout();
            }
        }
    }

    /**
     * INVISIBLE keeps the button's space in the layout, unlike hideProgressBar, which uses GONE.
     */
    public void hideCloseButton() {
        closeButton.setVisibility(View.INVISIBLE);
    }

    public void hideImageBanner() {
        imageView.setVisibility(View.INVISIBLE);
    }

    public void hideMuteButton() {
        muteButton.setVisibility(View.INVISIBLE);
    }

    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Fades to transparent over 20 ms and only then removes the view from the layout, so the frame
     * does not jump mid-fade.
     */
    public void hideVideoView() {
        videoView.animate().alpha(0.0f).setDuration(20L).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                videoView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The controller must exist before onCreateView, which calls it, and before any listener
     * fires.
     */
    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        Bundle arguments = getArguments();
        controller = new VideoAdsController(this, arguments);
    }

    /**
     * Back presses go only to the controller and the dialog's own handling is not called, so the
     * controller alone decides whether the ad closes.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), R.style.NotTranslucentTheme) {
            @Override
            public void onBackPressed() {
                VideoAdsFragment.this.controller.onBackPressed();
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = setupView(inflater, container);
        controller.onViewCreated();
        return view;
    }

    /**
     * Both lifecycle hooks notify the controller before the superclass, for example so playback
     * can be paused or resumed.
     */
    @Override
    public void onPause() {
        controller.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        controller.onResume();
        super.onResume();
    }

    /**
     * Final close state: clears the countdown text, shows the close icon and hides the progress
     * ring.
     */
    @SuppressLint("ResourceType")
    public void setCloseButtonBackground() {
        VectorDrawableCompat drawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_close, null);
        closeButton.setText("");
        closeButton.setBackground(drawable);
        closeProgress.setVisibility(View.INVISIBLE);
    }

    @SuppressLint("ResourceType")
    public void setCloseButtonCleanBackground() {
        VectorDrawableCompat drawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_close_back, null);
        closeButton.setBackground(drawable);
        closeProgress.setVisibility(View.VISIBLE);
    }

    /**
     * The value is passed through unchanged, and ProgressBar clamps it to the range set in the
     * layout.
     */
    public void setCloseButtonProgress(int percent) {
        closeProgress.setProgress(percent);
    }

    public void setCloseButtonText(String text) {
        closeButton.setText(text);
    }

    public void showCloseButton() {
        closeButton.setVisibility(View.VISIBLE);
    }

    public void showImageAdDrawable(Drawable drawable) {
        imageView.setImageDrawable(drawable);
    }

    public void showImageBanner() {
        imageView.setVisibility(View.VISIBLE);
    }

    public void showMuteButton() {
        muteButton.setVisibility(View.VISIBLE);
    }

    /**
     * Swaps the icon only; the actual volume change is up to the controller.
     */
    public void showMutedButton() {
        VectorDrawableCompat drawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_sound_off, null);
        muteButton.setImageDrawable(drawable);
    }

    public void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void showUnmutedButton() {
        VectorDrawableCompat drawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_sound_on, null);
        muteButton.setImageDrawable(drawable);
    }

    /**
     * Preparation runs asynchronously, and the controller is told through onPrepared when playback
     * can start.
     */
    public void showVideoAdFromPath(String path) {
        videoView.setVideoPath(path);
    }

    public void showVideoView() {
        videoView.setVisibility(View.VISIBLE);
    }

}
