package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

/** A part of the SDK that the start creates and initialises, and tells of the activities. */
public interface MRGSModule {
    String getName();

    String getVersion();

    String getVersionString();

    String getBuild();

    void onStart(Activity activity);

    void onStop(Activity activity);

    void onAppStart(Activity activity);

    void onAppStop(Activity activity);

    boolean init(MRGService service, Bundle module_params, Bundle sdk_bundles);
}
