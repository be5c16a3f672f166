package ru.pelraro.mrgservice;

@SuppressWarnings("WeakerAccess")
public class MRGSAuthenticationVersion {
    // Protocol version
    static public final String PROTOCOL_VERSION = "5.0";

    // 2 point Version
    static public final String FRAMEWORK_VERSION = "4.3.4";

    // 3 point Build String
    static public final String FRAMEWORK_BUILD = "11305";
}
