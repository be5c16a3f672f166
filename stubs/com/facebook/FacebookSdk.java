/* Stand-in for the Facebook SDK (an ad/analytics service, not rebuilt): it only keeps what the privacy code tells it, so a run can read it back. */
package com.facebook;

public class FacebookSdk {
    public static String[] dataProcessingOptions;
    public static int dataProcessingCountry;
    public static int dataProcessingState;

    public static void setDataProcessingOptions(String[] options) {
        setDataProcessingOptions(options, 0, 0);
    }

    public static void setDataProcessingOptions(String[] options, int country, int state) {
        dataProcessingOptions = options;
        dataProcessingCountry = country;
        dataProcessingState = state;
    }
}
