/*
 * Deletes one Facebook game request by sending an HTTP DELETE to a Graph path made from its id,
 * reporting only success or failure.
 */
package ru.pelraro.mrgservice.facebook.request;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.facebook.data.Token;
import ru.pelraro.mrgservice.social.MRGSSocial;

public class DeleteGameRequest extends GraphRequest {

    public DeleteGameRequest(final Token token, final String requestId) {
        // The request id becomes the only path component after the API version.
        super(token, requestId);
    }

    public void execute(final MRGSSocial.GameRequestDeleteCallback callback) {
        this.execute(new RequestMapCallback() {
            @Override
            public void onError(final MRGSError error) {
                callback.onError(error);
            }

            @Override
            public void onSuccess(final MRGSMap response) {
                // The decoded body is ignored; any response that parses as a map counts as
                // success. Both callbacks run on the background thread.
                callback.onSuccess();
            }
        }, MRGSRestClient.RequestMethod.DELETE);
    }
}
