/*
 * Stand-in for the Amazon side of Login with Amazon (the library is on no registry, and the
 * service can't be reached here). The run gives it the Amazon account and the access token that
 * the service issues for it. It plays the consent page that authorize opens: the run approves or
 * cancels it as the user would. It keeps the device's authorization until signOut.
 */
package com.amazon.identity.auth.device.api.authorization;

import java.util.ArrayList;
import java.util.List;

public final class AmazonAccountStandIn {

    private static User account;
    private static String accessToken;
    private static boolean authorized;
    private static AuthorizeRequest pending;

    private AmazonAccountStandIn() {
    }

    public static synchronized void setAccount(String accessToken, String userId, String name, String email, String postalCode) {
        AmazonAccountStandIn.accessToken = accessToken;
        account = new User(userId, name, email, postalCode);
        authorized = false;
        pending = null;
    }

    /** The scopes the open consent page asks for, or null when no page is open. */
    public static synchronized List<String> pendingScopes() {
        if (pending == null) {
            return null;
        }
        List<String> names = new ArrayList<>();
        for (Scope scope : pending.scopes) {
            names.add(scope.getName());
        }
        return names;
    }

    /** The user signs in with the account and allows the scopes. */
    public static void approve() {
        AuthorizeRequest request;
        synchronized (AmazonAccountStandIn.class) {
            request = close();
            authorized = true;
        }
        request.requestContext.getListener().onSuccess(new AuthorizeResult(accessToken));
    }

    /** The user closes the consent page. */
    public static void cancel() {
        AuthorizeRequest request;
        synchronized (AmazonAccountStandIn.class) {
            request = close();
        }
        request.requestContext.getListener().onCancel(new AuthCancellation("User closed the consent page"));
    }

    private static AuthorizeRequest close() {
        if (pending == null || account == null) {
            throw new IllegalStateException("No consent page open, or no Amazon account given");
        }
        AuthorizeRequest request = pending;
        pending = null;
        return request;
    }

    static synchronized void open(AuthorizeRequest request) {
        pending = request;
    }

    static synchronized String authorizedToken() {
        return authorized ? accessToken : null;
    }

    static synchronized User authorizedUser() {
        return authorized ? account : null;
    }

    static synchronized void signOut() {
        authorized = false;
    }
}
