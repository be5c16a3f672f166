/*
 * Helpers of the Facebook dialogs and Graph requests: the browser with a Custom Tabs service, the
 * redirect addresses the dialogs return to, URL encoding, the parameters of a redirect, the user
 * of a Graph answer and the picture address.
 */
package ru.pelraro.mrgservice.facebook.data;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsService;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.facebook.MRGSFacebook;
import ru.pelraro.mrgservice.facebook.request.GraphRequest;
import ru.pelraro.mrgservice.utils.optional.Optional;

public final class Utility {
    private Utility() {
    }

    /**
     * The first installed package that offers a Custom Tabs service.
     */
    public static Optional<String> getChromePackage() {
        final List<ResolveInfo> services = MRGService.getAppContext().getPackageManager()
                .queryIntentServices(new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION), 0);
        if (services == null || services.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(services.get(0).serviceInfo.packageName);
    }

    /**
     * The dialogs' return address in the WebView, caught there by prefix.
     */
    public static String getRedirectUrl(String appId) {
        return "fb" + appId + "://authorize/";
    }

    /**
     * The dialogs' return address from a Custom Tab; CustomTabMainActivity's intent filter
     * (scheme "${applicationId}.mrgsfb", host "authorize") catches it.
     */
    public static String getActionViewUrl(String packageName) {
        return packageName + ".mrgsfb://authorize/";
    }

    public static String encodeUrl(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            MRGSLog.error(e);
            return value;
        }
    }

    public static String decodeUrl(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            MRGSLog.error(e);
            return value;
        }
    }

    /**
     * The query and fragment parameters of a redirect, values left encoded. Indexed keys
     * to[0], to[1], ... (plain or encoded) are gathered in order into the list "to".
     */
    public static Bundle parseResponseUri(String url) {
        final Bundle result = new Bundle();
        final Uri uri = Uri.parse(url);
        final ArrayList<String> to = new ArrayList<>();
        for (String part : new String[]{uri.getEncodedQuery(), uri.getEncodedFragment()}) {
            if (part == null) {
                continue;
            }
            for (String pair : part.split("&")) {
                final int separator = pair.indexOf('=');
                if (separator <= 0) {
                    continue;
                }
                final String key = decodeUrl(pair.substring(0, separator));
                final String value = pair.substring(separator + 1);
                if (key.startsWith("to[")) {
                    to.add(value);
                } else {
                    result.putString(key, value);
                }
            }
        }
        if (!to.isEmpty()) {
            result.putStringArrayList("to", to);
        }
        return result;
    }

    public static MRGSUser parseUserInfo(MRGSMap map) {
        final MRGSUser user = new MRGSUser(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkFacebook);
        final String id = getString(map, "id");
        user.setId(id);
        user.setName("", getString(map, "name"), getString(map, "first_name"),
                getString(map, "last_name"), getString(map, "middle_name"));
        user.setBirthDate(getString(map, "birthday"));
        user.setGender(getString(map, "gender"));
        final Object location = map.get("location");
        user.setLocation(location instanceof MRGSMap ? getString((MRGSMap) location, "name") : "");
        user.setAvatar(getAvatarUrl(id));
        return user;
    }

    public static String getAvatarUrl(String id) {
        return getPictureUrl(id) + "?type=large";
    }

    public static String getAvatarUrl(String id, int width, int height) {
        return String.format(Locale.US, "%s?width=%d&height=%d", getPictureUrl(id), width, height);
    }

    private static String getPictureUrl(String id) {
        return MRGSFacebook.getInstance().getAppSettings().getGraphUrl() + "/" + GraphRequest.GRAPH_API_VERSION
                + "/" + encodeUrl(id) + "/picture";
    }

    private static String getString(MRGSMap map, String key) {
        final Object value = map.get(key);
        return value == null ? "" : value.toString();
    }
}
