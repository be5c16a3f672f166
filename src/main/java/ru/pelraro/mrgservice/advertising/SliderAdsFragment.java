/*
 * Shows ads as a horizontally sliding list in a translucent full-screen dialog with a close
 * button. onCreate builds a SliderAdsController from the fragment arguments. The controller
 * supplies the RecyclerView adapter, is handed to the snap helper, and receives back presses, view
 * creation, start, resume, stop and close clicks. setupView assigns the view fields during
 * onCreateView, so hideCloseButton, showCloseButton and setCloseButtonBackground depend on that
 * having run.
 */
package ru.pelraro.mrgservice.advertising;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import ru.pelraro.mrgservice.advertising.controllers.SliderAdsController;

public class SliderAdsFragment extends AdsBaseFragment {
    /**
     * Package-private, so classes in this package can reach the list and the button directly.
     */
    RecyclerView recyclerView;
    ImageButton closeButton;
    private SliderAdsController controller;
    private LinearLayout rootView;

    public void hideCloseButton() {
        closeButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Built here so it exists before onCreateDialog, onCreateView and setupRecyclerView use
        // it.
        controller = new SliderAdsController(this, args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), R.style.TranslucentTheme) {
            @Override
            public void onBackPressed() {
                // No super call, so back does not dismiss the dialog unless the controller does.
                controller.onBackPressed();
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View root = setupView(inflater, container);
        // setupView runs first so the list and button are wired before the controller is notified.
        controller.onViewCreated();
        return root;
    }

    @Override
    public void onResume() {
        // The controller hears onResume and onStop before super, but onStart only after super.
        controller.onResume();
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        controller.onStart();
    }

    @Override
    public void onStop() {
        controller.onStop();
        super.onStop();
    }

    public void setCloseButtonBackground() {
        VectorDrawableCompat background = VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_close, null);
        closeButton.setBackground(background);
    }

    public void showCloseButton() {
        closeButton.setVisibility(View.VISIBLE);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setFullScreenMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // From KitKat, IMMERSIVE_STICKY is added so that bars swiped into view hide again; on
            // Jelly Bean the flags are set without it.
            getDialog().getWindow().getDecorView().setSystemUiVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    private void setupCloseButton() {
        setCloseButtonBackground();
        setCloseButtonBehavior();
    }

    private void setupRecyclerView() {
        // Horizontal and not reversed, so items follow adapter order from the start edge.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // Tells the RecyclerView that changes to adapter content do not alter its own size.
        recyclerView.setHasFixedSize(true);
        // Makes the scrolled list settle on an item; the helper is given the controller, so
        // onCreate must already have run.
        MRGSAdvertisingSnapHelper snapHelper = new MRGSAdvertisingSnapHelper(controller);
        snapHelper.attachToRecyclerView(recyclerView);
        recyclerView.setAdapter(controller.getSliderAdapter());
    }

    private View setupView(LayoutInflater inflater, ViewGroup container) {
        // The layout root must be a LinearLayout for this cast.
        rootView = (LinearLayout) inflater.inflate(R.layout.slider_layout, container, false);
        recyclerView = rootView.findViewById(R.id.slider_view);
        closeButton = rootView.findViewById(R.id.close_button);

        // Both calls read the fields assigned just above.
        setupCloseButton();
        setupRecyclerView();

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

    private void setCloseButtonBehavior() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Close clicks call close(false), while back presses go to onBackPressed instead.
                controller.close(false);
            }
        });
    }
}
