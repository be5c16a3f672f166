/*
 * A Facebook access token: the token string, its expiry in Unix seconds and the scopes the user
 * granted. It is changed in place when permissions are re-read or the token is refreshed.
 */
package ru.pelraro.mrgservice.facebook.data;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public class Token {
    private String accessToken;
    private long expireDate;
    private final ArrayList<String> grantedScope = new ArrayList<>();

    public Token(String accessToken, long expireDate, List<String> grantedScope) {
        this.accessToken = accessToken;
        this.expireDate = expireDate;
        updateGrantedPermissions(grantedScope);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public long getExpireDate() {
        return expireDate;
    }

    public List<String> getGrantedScope() {
        return grantedScope;
    }

    public void updateGrantedPermissions(List<String> permissions) {
        grantedScope.clear();
        grantedScope.addAll(permissions);
    }

    public boolean isValid() {
        return !MRGSStringUtils.isEmpty(accessToken) && expireDate > MRGS.timeUnix();
    }

    public boolean hasScope(String scope) {
        return grantedScope.contains(scope);
    }

    /**
     * Takes access_token and expires_in (seconds from now) from an oauth/access_token answer;
     * a missing value keeps the current one.
     */
    public void refresh(MRGSMap response) {
        final Object newToken = response.get("access_token");
        if (newToken instanceof String && !MRGSStringUtils.isEmpty((String) newToken)) {
            accessToken = (String) newToken;
        }
        final Object expiresIn = response.get("expires_in");
        if (expiresIn instanceof Number) {
            expireDate = MRGS.timeUnix() + ((Number) expiresIn).longValue();
        }
    }
}
