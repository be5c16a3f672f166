package ru.pelraro.mrgservice.authentication;

import android.graphics.Bitmap;

import ru.pelraro.mrgservice.MRGSError;

/**
 * Callback для получения аватара
 */
public interface MRGSAvatarCallback {
    /**
     * Вызывается при удачном получении аватара
     */
    public void onSuccess(Bitmap avatar);

    /**
     * Вызывается при неудачном получении аватара
     */
    public void onError(MRGSError error);
}
