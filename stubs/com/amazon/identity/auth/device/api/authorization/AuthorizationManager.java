/*
 * Stand-in for Login with Amazon's AuthorizationManager (the library is on no registry): authorize
 * opens the consent page that AmazonAccountStandIn plays, getToken answers with the token of the
 * authorized account, and signOut ends that authorization.
 */
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

public final class AuthorizationManager {

    private AuthorizationManager() {
    }

    public static void authorize(AuthorizeRequest request) {
        AmazonAccountStandIn.open(request);
    }

    /** The result holds no token when the account is not authorized. */
    public static void getToken(Context context, Scope[] scopes, Listener<AuthorizeResult, AuthError> listener) {
        listener.onSuccess(new AuthorizeResult(AmazonAccountStandIn.authorizedToken()));
    }

    public static void signOut(Context context, Listener<Void, AuthError> listener) {
        AmazonAccountStandIn.signOut();
        listener.onSuccess(null);
    }
}
