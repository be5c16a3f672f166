/*
 * Fetches the current user's avatar through an MRGSAuthentication provider and writes it as a PNG
 * file in the auth directory, reporting the file's absolute path or an error through
 * BitmapStorageCallback. The public saveAvatarToFile starts a chain of three asynchronous steps:
 * resolve the current user, download the avatar at the requested size, then encode and write on a
 * background thread. A failure at any step ends the chain and goes straight to the caller's
 * onError.
 */
package ru.pelraro.mrgservice.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import ru.pelraro.mrgservice.MRGSAuthenticationModule;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSFileManager;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;

public class BitmapStorage {
    public interface BitmapStorageCallback {
        void onError(MRGSError error);

        void onSuccess(String path);
    }

    /**
     * Second step of the chain: an avatar error is passed on unchanged, and a downloaded bitmap
     * moves on to the file-writing step.
     */
    private void saveAvatarToFile(final MRGSAuthentication authentication, MRGSUser user, final BitmapStorageCallback callback, int width, int height) {
        authentication.getUserAvatar(user, new MRGSAvatarCallback() {
            @Override
            public void onError(MRGSError error) {
                callback.onError(error);
            }

            @Override
            public void onSuccess(Bitmap avatar) {
                saveBitmapToFileAsync(avatar, callback);
            }
        }, width, height);
    }

    private void saveBitmapToFileAsync(final Bitmap avatar, final BitmapStorageCallback callback) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                // The file name is fixed, so each save overwrites the previous avatar; the outcome
                // of this step is reported on the background thread, not the UI thread.
                File authDir = new File(MRGSFileManager.getAuthPath());
                File avatarFile = new File(authDir, "avatar.png");

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    // The bitmap is fully encoded in memory before the file is opened; PNG is
                    // lossless, so the quality argument 0 does not change the output.
                    avatar.compress(Bitmap.CompressFormat.PNG, 0, out);
                    byte[] data = out.toByteArray();

                    try (FileOutputStream fs = new FileOutputStream(avatarFile)) {
                        fs.write(data);
                        fs.flush();
                    }
                    callback.onSuccess(avatarFile.getAbsolutePath());
                } catch (IOException e) {
                    // Only an IOException from opening or writing the file is reported, as error
                    // ERROR_API carrying the exception message.
                    callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_API, e.getMessage()));

                }
            }


        });

    }

    public void saveAvatarToFile(final MRGSAuthentication authentication, final BitmapStorageCallback callback, final int width, final int height) {
        authentication.getCurrentUser(new MRGSAuthentication.UserCallback() {
            @Override
            public void onError(MRGSError error) {
                callback.onError(error);
            }

            @Override
            public void onSuccess(MRGSUser user) {
                saveAvatarToFile(authentication, user, callback, width, height);
            }
        });

    }

}
