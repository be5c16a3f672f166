/*
 * Looks up the device's country from the MRGS geo endpoint on a background thread and hands the
 * result to a listener on the UI thread. execute makes at most one GET, with 5-second timeouts. No
 * connectivity, a thrown exception, a non-200 status, or an empty or non-JSON body all produce a
 * null country, and onCountryReceived runs in every case.
 */
package ru.pelraro.mrgservice.request;

import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.net.HttpURLConnection;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.data.Country;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class CountryRequest {

    /**
     * May be null, in which case results are dropped.
     */
    private ResponseListener listener;

    public CountryRequest(@Nullable ResponseListener listener) {
        this.listener = listener;
    }

    private void onCountryReceived(final Country country) {
        // Delivery moves to the UI thread, and the null check on the listener also happens there.
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override public void run() {
                if (listener != null) {
                    listener.onCountryRequest(country);
                }
            }
        });
    }

    public void execute() {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                Country country = null;
                int reachability = MRGSDevice.instance().getReachability();
                // With no connectivity the request is skipped and null is delivered.
                if (reachability > 0) {
                    MRGSRestClient request = new MRGSRestClient(MRGService.getMRGSHost().getGEO());
                    request.setConnectionTimeout(5_000);
                    request.setSocketTimeout(5000);
                    try {
                        request.Execute(MRGSRestClient.RequestMethod.GET);
                        if (request.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            String response = request.getResponse();
                            if (!TextUtils.isEmpty(response)) {
                                final MRGSMap answer = MRGSJson.mapWithString(response);
                                if (answer != null) {
                                    country = Country.fromMap(answer);
                                }
                            }
                        }
                    } catch (Throwable e) {
                        MRGSLog.error("Fail to check user tickets in My.com support");
                    }
                }
                onCountryReceived(country);
            }
        });
    }

    /**
     * Receives null whenever the lookup did not produce a parsed country.
     */
    public interface ResponseListener {
        void onCountryRequest(@Nullable Country country);
    }
}
