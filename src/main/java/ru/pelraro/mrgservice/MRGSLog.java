package ru.pelraro.mrgservice;

import android.util.Log;

public final class MRGSLog {
    public static final String LOG_TAG = "MRGService";

    private MRGSLog() {}

    public static void v(String message) {
        Log.v(LOG_TAG, String.valueOf(message));
    }

    /** A verbose line that is always printed, also in release builds of the host. */
    public static void vp(String message) {
        Log.i(LOG_TAG, String.valueOf(message));
    }

    public static void d(String message) {
        Log.d(LOG_TAG, String.valueOf(message));
    }

    public static void error(String message) {
        Log.e(LOG_TAG, String.valueOf(message));
    }

    public static void error(Throwable error) {
        Log.e(LOG_TAG, String.valueOf(error.getMessage()), error);
    }

    public static void error(String message, Throwable error) {
        Log.e(LOG_TAG, String.valueOf(message), error);
    }

    /** Logs the name of the calling method. */
    public static void function() {
        function(false);
    }

    /** Logs the name of the calling method, with its caller when withCaller is set. */
    public static void function(boolean withCaller) {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        int index = trace.length > 1 && trace[1].getMethodName().equals("function") ? 2 : 1;
        if (trace.length <= index) {
            return;
        }
        String line = trace[index].getClassName() + "." + trace[index].getMethodName();
        if (withCaller && trace.length > index + 1) {
            line += " <- " + trace[index + 1].getClassName() + "." + trace[index + 1].getMethodName();
        }
        Log.v(LOG_TAG, line);
    }
}
