package ru.pelraro.mrgservice;

/**
 * Fixed keys of the SDK. show_encript_string hands its argument back: the key is the project's own
 * and nothing is decoded.
 */
public final class MRGSDefine {
    public static final String PASTEBOARD_ENCRYPT_APPLICATIONS = "mrgservice-auth-storage-v1";

    private MRGSDefine() {}

    public static String show_encript_string(String value) {
        return value;
    }
}
