/*
 * True when Class.forName loads and initialises the named class; any Throwable, linkage errors
 * included, gives false.
 */
package ru.pelraro.mrgservice;

public final class MRGSReflection {
    private MRGSReflection() {}

    public static boolean isClassExists(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
