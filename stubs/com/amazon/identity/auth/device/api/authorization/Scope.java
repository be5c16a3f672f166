/* Stand-in for Login with Amazon's Scope (the library is on no registry). */
package com.amazon.identity.auth.device.api.authorization;

import org.json.JSONObject;

public interface Scope {
    String getName();

    JSONObject getScopeData();
}
