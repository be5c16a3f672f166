/*
 * Exchanges the current Facebook token for a refreshed one with a GET to oauth/access_token,
 * sending the fb_extend_sso_token grant and the app id. The same Token object is then updated from
 * the response.
 */
package ru.pelraro.mrgservice.facebook.request;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.facebook.MRGSFacebook;
import ru.pelraro.mrgservice.facebook.data.FacebookLogin;
import ru.pelraro.mrgservice.facebook.data.Token;

public class TokenRequest extends GraphRequest {

    public TokenRequest(final Token token) {
        super(token, "oauth");

        // Appended after "oauth", giving the path oauth/access_token; both params follow
        // access_token in the query.
        this.addPath("access_token");
        this.addParam("grant_type", "fb_extend_sso_token");
        this.addParam("client_id", MRGSFacebook.getInstance().getAppSettings().getAppId());
    }

    /**
     * Refreshes the token shared with the caller in place rather than creating a new one, so every
     * holder of that Token sees the new values.
     */
    private Token updateToken(final MRGSMap response) {
        token.refresh(response);
        return this.token;
    }

    public void execute(final FacebookLogin loginCallback) {
        this.execute(new RequestMapCallback() {
            @Override
            public void onError(final MRGSError error) {
                loginCallback.onError(error);
            }

            @Override
            public void onSuccess(final MRGSMap response) {
                // Runs on the background thread; on error refresh is never called and the token
                // stays unchanged.
                loginCallback.onSuccess(updateToken(response));
            }
        }, MRGSRestClient.RequestMethod.GET);
    }
}
