/*
 * Lists the current user's pending game requests with a GET on the apprequests path. On success
 * the "data" array is passed on unchanged as an MRGSList. Success and error callbacks are both
 * posted to the UI thread.
 */
package ru.pelraro.mrgservice.facebook.request;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.facebook.data.Token;
import ru.pelraro.mrgservice.social.MRGSSocial;

public class GameRequests extends GraphRequest {

    public GameRequests(final Token token) {
        super(token, "me/apprequests");
    }

    /**
     * Never returns null: a null response or a missing "data" key yields a new empty MRGSList, so
     * callers can iterate without checks.
     */
    private MRGSList getRequestsFromResponse(final MRGSMap response) {
        if (response != null) {
            MRGSList requests = (MRGSList) response.get("data");
            if (requests == null) {
                requests = new MRGSList();
            }

            return requests;
        } else {
            return new MRGSList();
        }
    }

    public void execute(final MRGSSocial.GameRequestCallback callback) {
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
                // Extraction runs on the background thread; only the delivery hops to the UI
                // thread.
                final MRGSList requests = getRequestsFromResponse(response);
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(requests);
                    }
                });
            }
        }, MRGSRestClient.RequestMethod.GET);
    }
}
