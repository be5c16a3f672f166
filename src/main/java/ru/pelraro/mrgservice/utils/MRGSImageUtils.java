package ru.pelraro.mrgservice.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import ru.pelraro.mrgservice.utils.optional.Optional;

public final class MRGSImageUtils {
    private MRGSImageUtils() {}

    /** The image's size read from its header; an empty Rect when the file can't be read. */
    public static Rect getBitmapSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return new Rect();
        }
        return new Rect(0, 0, options.outWidth, options.outHeight);
    }

    /** Decodes the file, sub-sampled so that it is not much larger than the requested size. */
    public static Optional<Bitmap> loadScaledBitmapFromFilePath(String path, int srcWidth, int srcHeight, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (reqWidth > 0 && reqHeight > 0
                && srcWidth / (options.inSampleSize * 2) >= reqWidth
                && srcHeight / (options.inSampleSize * 2) >= reqHeight) {
            options.inSampleSize *= 2;
        }
        return Optional.ofNullable(BitmapFactory.decodeFile(path, options));
    }
}
