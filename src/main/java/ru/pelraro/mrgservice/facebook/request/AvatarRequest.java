/*
 * Downloads a Facebook profile picture on a background thread and hands it to an
 * MRGSAvatarCallback as a decoded Bitmap. The constructor fixes the image URL once through
 * Utility. execute runs executeRequest off the caller's thread. executeRequest checks
 * reachability, collects the body in memory and decodes it, returning a bitmap-or-error pair.
 * execute turns that pair into exactly one callback.
 */
package ru.pelraro.mrgservice.facebook.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;

import ru.pelraro.mrgservice.MRGSAuthenticationModule;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;
import ru.pelraro.mrgservice.facebook.data.Utility;
import ru.pelraro.mrgservice.utils.MRGSPair;

/**
 * Запрос на получение аватарки пользователя со страници в Facebook
 *
 */
public class AvatarRequest {

    /**
     * Full image URL, built once in the constructor; it is both requested and returned by
     * getAvatarUrl.
     */
    private final String path;

    public AvatarRequest(final String id) {
        path = Utility.getAvatarUrl(id);
    }

    public AvatarRequest(final String id, final int width, final int height) {
        path = Utility.getAvatarUrl(id, width, height);
    }

    private MRGSRestClient createRequest() {
        final MRGSRestClient client = new MRGSRestClient(path);
        // Connect and socket timeouts are both 5000, the same values GraphRequest uses.
        client.setConnectionTimeout(5000);
        client.setSocketTimeout(5000);
        return client;
    }

    private MRGSPair<Bitmap, MRGSError> executeRequest() {
        // A reachability of zero or less skips the network entirely and yields error code 57.
        if (MRGSDevice.instance().getReachability() > MRGSDevice.NOT_REACHABLE) {
            try {
                final ByteArrayOutputStream stream = new ByteArrayOutputStream();
                final MRGSRestClient client = createRequest();
                // The response body is collected into this in-memory stream, which is read back
                // after Execute returns.
                client.setOutputStream(stream);
                client.Execute(MRGSRestClient.RequestMethod.GET);

                if (client.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    final byte[] barray = stream.toByteArray();
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(barray, 0, barray.length);
                    // decodeByteArray returns null for bytes it cannot turn into an image, so a
                    // 200 response whose body is not an image becomes error -1.
                    if (bitmap != null) {
                        return new MRGSPair<>(bitmap, null);
                    } else {
                        return new MRGSPair<>(null, new MRGSError(-1, "Can not decode bitmap"));
                    }
                } else {
                    return new MRGSPair<>(null, new MRGSError(client.getResponseCode(), client.getErrorMessage()));
                }
            } catch (Throwable e) {
                // Any exception, from Execute or from decoding, is reported as code -1 with its
                // message instead of escaping the background thread.
                return new MRGSPair<>(null, new MRGSError(-1, e.getMessage()));
            }
        } else {
            return new MRGSPair<>(null, new MRGSError(MRGSAuthenticationModule.ERROR_NO_CONNECTION, "No connection"));
        }
    }


    public void execute(final MRGSAvatarCallback callback) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                // The callback runs on the background thread. executeRequest always fills exactly
                // one side of the pair, so the final branch only guards against a pair with both
                // sides null.
                final MRGSPair<Bitmap, MRGSError> pair = executeRequest();
                if (pair.second != null) {
                    callback.onError(pair.second);
                } else if (pair.first != null) {
                    callback.onSuccess(pair.first);
                } else {
                    callback.onError(new MRGSError(-1, "Can not decode response"));
                }
            }
        });
    }

    public String getAvatarUrl() {
        return path;
    }
}
