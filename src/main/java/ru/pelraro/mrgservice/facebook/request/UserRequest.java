/*
 * Fetches a user profile from a Graph path, "me" by default, and converts it to an MRGSUser
 * through Utility. Both success and error are posted to the UI thread.
 */
package ru.pelraro.mrgservice.facebook.request;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.facebook.data.Token;
import ru.pelraro.mrgservice.facebook.data.Utility;

public class UserRequest extends GraphRequest {

    public UserRequest(final Token token) {
        this(token, "me");
    }

    /**
     * Any path may be given; its response is still parsed as user info.
     */
    public UserRequest(final Token token, final String path) {
        super(token, path);
    }

    public void execute(final UserRequestCallback callback) {
        this.execute(new RequestMapCallback() {
            @Override
            public void onError(final MRGSError error) {
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(error);
                    }
                });
            }

            @Override
            public void onSuccess(final MRGSMap response) {
                // Parsing runs on the background thread; only the finished MRGSUser is handed to
                // the UI thread.
                final MRGSUser user = Utility.parseUserInfo(response);
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(user);
                    }
                });
            }
        }, MRGSRestClient.RequestMethod.GET);
    }

    /**
     * Exactly one of these is called per execute, always on the UI thread.
     */
    public interface UserRequestCallback {
        void onSuccess(final MRGSUser user);
        void onError(final MRGSError error);
    }

}
