/*
 * Extends the pager snap helper so that, once scrolling stops, it takes the view the helper would
 * snap to, reads its adapter position and reports it to the listener only when it differs from the
 * last reported one. lastPosition holds that last report, so several idle states on the same page
 * produce a single call. Reports start only after attachToRecyclerView, and each call with a
 * non-null list adds another scroll listener.
 */
package ru.pelraro.mrgservice.advertising;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Snaps the roller one page at a time and tells the listener which page the list settled on.
 */
public class MRGSAdvertisingSnapHelper extends PagerSnapHelper {

    public interface OnSnapListener {
        void onSnapToPosition(int position);
    }

    private final OnSnapListener listener;
    /**
     * Starts at NO_POSITION, so the first page the list settles on is reported, including position
     * 0.
     */
    private int lastPosition = RecyclerView.NO_POSITION;

    public MRGSAdvertisingSnapHelper(OnSnapListener listener) {
        this.listener = listener;
    }

    @Override
    public void attachToRecyclerView(@Nullable RecyclerView recyclerView) throws IllegalStateException {
        super.attachToRecyclerView(recyclerView);
        if (recyclerView != null) {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView view, int newState) {
                    // Only the idle state is checked, when the snap has finished and the centered
                    // view is the page the list rests on.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && view.getLayoutManager() != null) {
                        View snapView = findSnapView(view.getLayoutManager());
                        // A list with no children has no snap view, and the resulting NO_POSITION
                        // skips the report.
                        int position = snapView == null ? RecyclerView.NO_POSITION : view.getLayoutManager().getPosition(snapView);
                        if (position != RecyclerView.NO_POSITION && position != lastPosition) {
                            lastPosition = position;
                            listener.onSnapToPosition(position);
                        }
                    }
                }
            });
        }
    }
}
