/*
 * Holds fixed version and build strings for the framework and its protocol.
 */
package ru.pelraro.mrgservice;

public class MRGSGameCenterVersion {
    public static final String FRAMEWORK_VERSION = "4.3.4";
    public static final String PROTOCOL_VERSION = "5.0";
    public static final String FRAMEWORK_BUILD = "11305";
}
