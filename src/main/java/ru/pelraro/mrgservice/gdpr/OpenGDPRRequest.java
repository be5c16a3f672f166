/*
 * Sends one GDPR request with the given query parameters to the GDPR host and reports whether it
 * worked. execute runs the HTTP POST on a background thread, and onServerResponse then hands the
 * outcome to the optional listener on the UI thread.
 */
package ru.pelraro.mrgservice.gdpr;

import androidx.annotation.Nullable;

import java.net.HttpURLConnection;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGService;

public class OpenGDPRRequest {

    private static final String TAG = "OpenGDPRRequest";

    interface RequestListener {
        void onSuccess(boolean success);
    }

    @Nullable
    private final RequestListener listener;

    OpenGDPRRequest(@Nullable RequestListener listener) {
        this.listener = listener;
    }

    /**
     * Listener callbacks always arrive on the UI thread, whatever thread finished the request, and
     * a null listener makes the result go nowhere.
     */
    private void onServerResponse (final boolean success) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSuccess(success);
                }
            }
        });
    }

    void execute(final MRGSMap getParams) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                // If the device is not reachable, no request is made and the listener receives
                // false.
                if (MRGSDevice.instance().getReachability() > 0) {
                    try {
                        // With null parameters the query string is empty, so the URL still ends
                        // with "?".
                        String get = (getParams != null)? MRGS.formatForHTTP(getParams, null) : "";
                        String urlString = MRGService.getMRGSHost().getGDPR() + "?" + get;
                        MRGSRestClient restClient = new MRGSRestClient(urlString);
                        restClient.Execute(MRGSRestClient.RequestMethod.POST);
                        // Only HTTP 200 counts as success, so any other status, including other
                        // 2xx codes, reports false.
                        success = restClient.getResponseCode() == HttpURLConnection.HTTP_OK;
                    } catch (Throwable e) {
                        MRGSLog.error(TAG + " Failed request cause: " + e.getMessage(), e);
                    }
                }
                onServerResponse(success);
            }
        });
    }
}
