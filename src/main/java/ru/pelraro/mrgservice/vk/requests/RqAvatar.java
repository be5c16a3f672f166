/*
 * Downloads an image from a given path and hands either the decoded Bitmap or an MRGSError to an
 * MRGSAvatarCallback. execute wraps the work in a Runnable passed to
 * MRGSThreadUtil.invokeInBackground. Inside it, executeRequest does the blocking fetch and the
 * decoding. Each outcome of executeRequest comes back as a pair whose second element holds the
 * error, so no exception reaches the callback.
 */
package ru.pelraro.mrgservice.vk.requests;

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
import ru.pelraro.mrgservice.utils.MRGSPair;

public class RqAvatar {

    private final String path;

    public RqAvatar(String path) {
        this.path = path;
    }

    private MRGSRestClient createRequest() {
        MRGSRestClient request = new MRGSRestClient(path);
        request.setConnectionTimeout(5000);
        request.setSocketTimeout(5000);
        return request;
    }

    private MRGSPair<Bitmap, MRGSError> executeRequest() {
        // Reachability is checked before any connection is opened, so an offline device fails at
        // once with ERROR_NO_CONNECTION.
        if(MRGSDevice.instance().getReachability() <= MRGSDevice.NOT_REACHABLE) {
            return new MRGSPair<Bitmap, MRGSError>(null, new MRGSError(MRGSAuthenticationModule.ERROR_NO_CONNECTION, "No connection"));
        }
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            MRGSRestClient request = createRequest();
            request.setOutputStream(os);
            request.Execute(MRGSRestClient.RequestMethod.GET);
            // Any status other than 200 is reported with the response code and error message, and
            // the body is not decoded.
            if (request.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return new MRGSPair<Bitmap, MRGSError>(null, new MRGSError(request.getResponseCode(), request.getErrorMessage()));
            }
            byte[] bytes = os.toByteArray();
            // decodeByteArray returns null for bytes it cannot read as an image, which is reported
            // as error -1.
            Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (image != null) {
                return new MRGSPair<Bitmap, MRGSError>(image, null);
            } else {
                return new MRGSPair<Bitmap, MRGSError>(null, new MRGSError(-1, "Can not decode bitmap"));
            }
        } catch (Throwable e) {
            // Catching Throwable turns runtime errors as well as I/O failures into a -1 error;
            // getMessage may be null here.
            return new MRGSPair<Bitmap, MRGSError>(null, new MRGSError(-1, e.getMessage()));
        }
    }

    public void execute(final MRGSAvatarCallback callback) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                final MRGSPair<Bitmap, MRGSError> result = executeRequest();
                // An error takes precedence over a bitmap; the last branch guards against a pair
                // with neither value, which the returns in executeRequest do not build.
                if (result.second != null) {
                    callback.onError(result.second);
                } else if (result.first != null) {
                    callback.onSuccess(result.first);
                } else {
                    callback.onError(new MRGSError(-1, "Can not decode response"));
                }
            }
        });
    }
}
