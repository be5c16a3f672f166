/*
 * Binds each roller page to an ImageView, decoding the campaign's cached image on its first bind
 * and keeping the bitmap in a sparse array keyed by position. The data source supplies the page
 * count and file paths, and a tap hands the view and its current adapter position to the listener.
 * onStop empties the bitmap cache. onStart rebinds every page, so bitmaps are decoded again.
 */
package ru.pelraro.mrgservice.advertising.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.advertising.R;
import ru.pelraro.mrgservice.utils.MRGSImageUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * Shows the roller's campaigns, one image per page; a tap on a page reports its position.
 * Decoded images are kept while the slider is started and let go when it stops.
 */
public class MRGSAdvertisingSliderAdapter extends RecyclerView.Adapter<MRGSAdvertisingSliderAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClickAtPosition(View view, int position);
    }

    private final Context context;
    private final MRGSAdvertisingDataSource dataSource;
    private final OnItemClickListener listener;
    /**
     * Keyed by adapter position. A failed decode is stored as null, and get then returns null
     * again, so the next bind retries it.
     */
    private final SparseArray<Bitmap> images = new SparseArray<>();

    public MRGSAdvertisingSliderAdapter(Context context, MRGSAdvertisingDataSource dataSource, OnItemClickListener listener) {
        this.context = context;
        this.dataSource = dataSource;
        this.listener = listener;
    }

    public void onStart() {
        // Rebinding every item sends each page through getImage, which refills the cache emptied
        // by onStop.
        notifyDataSetChanged();
    }

    public void onStop() {
        // Only the cache is emptied; the ImageViews keep the bitmaps they already show.
        images.clear();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.slider_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.image.setImageBitmap(getImage(position));
    }

    @Override
    public int getItemCount() {
        return dataSource.getCount();
    }

    private Bitmap getImage(int position) {
        Bitmap image = images.get(position);
        String path = dataSource.getImagePath(position);
        // No path means the campaign has no image, so the page gets a null bitmap and shows
        // nothing.
        if (image == null && path != null) {
            // Both the image's stored dimensions and the screen dimensions go to the loader; an
            // empty result is stored as null.
            Rect size = MRGSImageUtils.getBitmapSize(path);
            Optional<Bitmap> bitmap = MRGSImageUtils.loadScaledBitmapFromFilePath(path, size.width(), size.height(),
                    MRGSDevice.instance().getScreenWidth(), MRGSDevice.instance().getScreenHeight());
            image = bitmap.orElse(null);
            images.put(position, image);
        }
        return image;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            // The click listener is set once per holder, when it is created, not on every bind.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time rather than at bind, so a recycled holder
                    // reports the page it shows now. NO_POSITION, during a pending layout update,
                    // is ignored.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        listener.onItemClickAtPosition(view, position);
                    }
                }
            });
        }
    }
}
