/*
 * Stand-in for Login with Amazon's RequestContext (the library is on no registry): holds the
 * listener that gets the result of an authorization started with it.
 */
package com.amazon.identity.auth.device.api.workflow;

import android.content.Context;

import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;

public class RequestContext {

    private AuthorizeListener listener;

    private RequestContext() {
    }

    public static RequestContext create(Context context) {
        return new RequestContext();
    }

    public void registerListener(AuthorizeListener listener) {
        this.listener = listener;
    }

    /** Read by the stand-in's consent page to deliver its result. */
    public AuthorizeListener getListener() {
        return listener;
    }
}
