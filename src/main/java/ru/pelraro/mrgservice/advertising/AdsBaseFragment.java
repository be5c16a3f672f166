/*
 * Base dialog fragment that, on attach, gives MRGService the activity's application context before
 * subclasses run onCreate.
 */
package ru.pelraro.mrgservice.advertising;

import android.app.Activity;
import android.app.DialogFragment;

import ru.pelraro.mrgservice.MRGService;

public class AdsBaseFragment extends DialogFragment {
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        MRGService.setAppContext(activity.getApplicationContext());
    }
}
