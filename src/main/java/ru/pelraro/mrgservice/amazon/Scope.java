/*
 * Minimal Amazon SDK scope that carries only a name, built by MRGSAmazon.getScopes from strings.
 * It returns null for scope data, so no extra scope options are sent.
 */
package ru.pelraro.mrgservice.amazon;

import org.json.JSONObject;

class Scope implements com.amazon.identity.auth.device.api.authorization.Scope {

    private final String scopeName;

    Scope(String scopeName) {
        this.scopeName = scopeName;
    }

    @Override
    public String getName() {
        return scopeName;
    }

    @Override
    public JSONObject getScopeData() {
        return null;
    }
}
