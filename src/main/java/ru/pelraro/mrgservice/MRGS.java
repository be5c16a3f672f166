/*
 * Static helpers shared by the SDK: deterministic AES-CBC encoding keyed by a SHA-256 digest,
 * form-style parameter encoding that serializes nested maps and lists through MRGSJson, MD5 hex
 * digests, boolean preferences in the "MRGSUserDefaults" file, random numbers and Unix time. The
 * preference helpers read MRGService.getAppContext on each call, so they work only once the
 * application context is set.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class MRGS {
    private static final String USER_DEFAULTS = "MRGSUserDefaults";
    private static final Random random = new Random();

    private MRGS() {}

    /** AES with a key and IV derived from the given key; the same input always gives the same output. */
    public static byte[] encode(byte[] data, byte[] key) {
        try {
            return cipher(Cipher.ENCRYPT_MODE, key).doFinal(data);
        } catch (Exception e) {
            // Encoding failures are logged and turned into null, so callers must check the result.
            MRGSLog.error("MRGS encode failed", e);
            return null;
        }
    }

    /** Reverses {@link #encode}; null when the data was not encoded with this key or is damaged. */
    public static byte[] decode(byte[] data, byte[] key, boolean base64) {
        try {
            if (base64) {
                // NO_WRAP matches Base64 without line breaks; malformed Base64 throws and, like a
                // wrong key or bad padding, yields null without logging.
                data = android.util.Base64.decode(data, android.util.Base64.NO_WRAP);
            }
            return cipher(Cipher.DECRYPT_MODE, key).doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(int mode, byte[] key) throws Exception {
        // The 32-byte digest is split: bytes 0–15 form the AES-128 key and bytes 16–31 the IV, so
        // a given key always yields the same key and IV, and equal inputs encode to equal bytes.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"),
                new IvParameterSpec(Arrays.copyOfRange(digest, 16, 32)));
        return cipher;
    }

    /** k=v pairs joined by '&', URL-encoded in the given charset (UTF-8 when null); maps and lists go as JSON. */
    public static String formatForHTTP(MRGSMap params, String encoding) {
        StringBuilder builder = new StringBuilder();
        String charset = encoding != null ? encoding : "UTF-8";
        try {
            for (Map.Entry<Object, Object> entry : params.entrySet()) {
                Object value = entry.getValue();
                // Nested maps and lists become JSON text before URL encoding; with params {"a":"b
                // c","l":[1]} the result is "a=b+c&l=%5B1%5D".
                String text = value instanceof Map || value instanceof List ? String.valueOf(MRGSJson.toJson(value)) : String.valueOf(value);
                if (builder.length() > 0) {
                    builder.append('&');
                }
                builder.append(URLEncoder.encode(String.valueOf(entry.getKey()), charset))
                        .append('=').append(URLEncoder.encode(text, charset));
            }
        } catch (UnsupportedEncodingException e) {
            MRGSLog.error(e);
        }
        return builder.toString();
    }

    public static String generateUniqueId() {
        return UUID.randomUUID().toString();
    }

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x on a byte prints its unsigned value as two hex digits, so -1 becomes "ff"
                // and the result is always 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean getUserDefaults(String key, boolean defaultValue) {
        return userDefaults().getBoolean(key, defaultValue);
    }

    public static void setUserDefaults(String key, boolean value) {
        userDefaults().edit().putBoolean(key, value).apply();
    }

    private static SharedPreferences userDefaults() {
        return MRGService.getSharedPreferences(MRGService.getAppContext(), USER_DEFAULTS);
    }

    /** A random number from min to max, both included. */
    public static int random(int min, int max) {
        // Multiplying in double avoids int overflow of max - min + 1; for min 1 and max 6,
        // nextDouble in [0,1) times 6 truncates to 0..5, giving 1..6.
        return min + (int) (random.nextDouble() * ((double) max - min + 1));
    }

    /** Seconds since the epoch. */
    public static int timeUnix() {
        // The int cast holds until 2147483647 seconds after the epoch, the largest signed 32-bit
        // value.
        return (int) (System.currentTimeMillis() / 1000);
    }
}
