/* Stand-in for Login with Amazon's AuthorizeResult (the library is on no registry): the access token. */
package com.amazon.identity.auth.device.api.authorization;

public class AuthorizeResult {

    private final String accessToken;

    AuthorizeResult(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
