/*
 * Looks up the device's country and region from the MRGS geo host on a background thread, then
 * hands the result, or null, to a listener on the UI thread. The public fetchCountry starts a run
 * only while isRunning is false. The private fetchCountry retries failed requests with growing
 * delays, and parseResponse turns the JSON body into a Country.
 */
package ru.pelraro.mrgservice.ccpa;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.data.Country;

class CountryFetcher {
    private static final String TAG = CountryFetcher.class.getSimpleName();
    /**
     * Base delay; the wait before attempt n (counting from 0) is n times this value.
     */
    private static final long RETRY_DELAY = TimeUnit.SECONDS.toMillis(5);
    /**
     * Retries allowed after the first attempt, so at most four requests are made.
     */
    private static final int MAX_TRIES = 3;
    @Nullable private OnCountryChangedListener listener;
    private volatile boolean isRunning = false;

    interface OnCountryChangedListener {
        void onCountryChanged(@Nullable Country country);
    }

    CountryFetcher(@Nullable OnCountryChangedListener listener) {
        this.listener = listener;
    }

    private void checkNetworkAccessible() throws IOException {
        final MRGSDevice device = MRGSDevice.instance();
        if (device.getReachability() == MRGSDevice.NOT_REACHABLE) {
            throw new IOException(TAG + " The network is not accessible.");
        }
    }

    /**
     * Sleeps tries × delayMillis, then requests. With the defaults the waits are 0, 5, 10 and 15
     * seconds, then it gives up with null. Any Throwable retries while tries is below MAX_TRIES,
     * including a non-200 status, a timeout or an interrupted sleep.
     */
    @Nullable
    private Country fetchCountry(long delayMillis, final int tries) {
        Country result = null;
        try {
            Thread.sleep(tries * delayMillis);
            checkNetworkAccessible();
            MRGSRestClient client = new MRGSRestClient(MRGService.getMRGSHost().getGEO());
            client.setConnectionTimeout(5000);
            client.setSocketTimeout(5000);
            client.Execute(MRGSRestClient.RequestMethod.GET);
            if (client.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("status code: " + client.getResponseCode()
                    + " reason phrase: " + client.getErrorMessage());
            }
            // An empty or unparsable body yields null without throwing, so it is not retried.
            result = parseResponse(client.getResponse());
        } catch (Throwable e) {
            MRGSLog.error(TAG + " cannot fetch country cause: " + e.getMessage(), e);
            if (tries < MAX_TRIES) {
                MRGSLog.vp(TAG + " retry fetch country.");
                result = fetchCountry(delayMillis, tries + 1);
            }
        }
        return result;
    }

    private void notifyListener(@Nullable final Country country) {
        // Posted to the UI thread, and sent even when every attempt failed, with null.
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override public void run() {
                if (listener != null) {
                    listener.onCountryChanged(country);
                }
            }
        });
    }

    @Nullable
    private Country parseResponse(@Nullable String response) {
        Country result = null;
        if (TextUtils.isEmpty(response)) {
            MRGSLog.vp(TAG + " Cannot fetch country cause: The response is empty.");
        } else {
            MRGSMap map = MRGSJson.mapWithString(response);
            if (map == null) {
                MRGSLog.vp(TAG + " Cannot convert response: " + response);
            } else {
                result = Country.fromMap(map);
                MRGSLog.vp(TAG + " fetching country result: " + result.toString());
            }
        }
        return result;
    }

    public void fetchCountry() {
        if (!isRunning) {
            // check for parallel run
            isRunning = true;
            MRGSLog.vp(TAG + " fetch country");
            MRGSThreadUtil.invokeInBackground(new Runnable() {
                @Override public void run() {
                    // tries starts at 0, so the first request is made without waiting.
                    Country result = fetchCountry(RETRY_DELAY, 0);
                    notifyListener(result);
                    // Cleared once the listener call is posted, so a new run may start before the
                    // listener has executed.
                    isRunning = false;
                }
            });
        }
    }
}
