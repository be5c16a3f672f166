package ru.pelraro.mrgservice.facebook.data;

import android.net.Uri;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

public class Utility {

    public static String encodeUrl(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decodeUrl(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The query and fragment parameters of a redirect, as they stand (still encoded); the
     * recipients to[0], to[1], ... are gathered under "to".
     */
    public static Bundle parseResponseUri(String url) {
        Bundle result = new Bundle();
        ArrayList<String> to = new ArrayList<>();
        Uri uri = Uri.parse(url);
        for (String part : new String[]{uri.getEncodedQuery(), uri.getEncodedFragment()}) {
            if (part == null) {
                continue;
            }
            for (String pair : part.split("&")) {
                int equals = pair.indexOf('=');
                if (equals <= 0) {
                    continue;
                }
                String key = pair.substring(0, equals);
                String value = pair.substring(equals + 1);
                if (decodeUrl(key).startsWith("to[")) {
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
}
