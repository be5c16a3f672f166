/*
 * Facebook settings from the host's "Facebook" Bundle: "enable" (String "true"), "appId" and
 * "graphUrl" (the Graph API address, graph.facebook.com by default), plus the permissions asked for
 * at login and the key of the token file.
 */
package ru.pelraro.mrgservice.facebook.data;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.facebook.request.GraphRequest;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public class AppSettings {
    private final boolean enabled;
    private final String appId;
    private final String graphUrl;
    private final String encryptString;
    private final List<String> permissions = new ArrayList<>();

    public AppSettings(Bundle bundle, String encryptString) {
        enabled = Boolean.parseBoolean(bundle.getString("enable", "false"));
        appId = bundle.getString("appId", "");
        graphUrl = bundle.getString("graphUrl", GraphRequest.URL);
        this.encryptString = encryptString;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isValid() {
        return !MRGSStringUtils.isEmpty(appId);
    }

    public String getAppId() {
        return appId;
    }

    public String getGraphUrl() {
        return graphUrl;
    }

    public String getEncryptString() {
        return encryptString;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public void addPermissions(List<String> scopes) {
        for (String scope : scopes) {
            if (!permissions.contains(scope)) {
                permissions.add(scope);
            }
        }
    }
}
