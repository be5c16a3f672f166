/*
 * Collects a privacy adapter for each supported SDK found in the build and fans the user's CCPA
 * choice out to all of them. The constructor checks IronSource first. When IronSource is present
 * and has its own adapter for an SDK, that SDK gets no adapter here; the exception is MyTarget,
 * which is always prepared. The others are built by reflection from the Adapters table and kept
 * only if their library class exists. allowShareData and preventShareData then call each kept
 * adapter in list order.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSReflection;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class PrivacyMediator {

    private static final String TAG = "PrivacyMediator";
    /**
     * This list is filled only in the constructor: IronSource first, then the enum's declaration
     * order.
     */
    private List<PrivacyLibrary> privacies = new ArrayList<>();

    /**
     * IronSource must be checked before the others because its presence flag controls which SDKs
     * prepareOtherPrivacyLibs skips.
     */
    public PrivacyMediator(@NonNull Activity activity) {
        PrivacyLibrary privacyLibrary = new IronSourcePrivacy(activity);
        boolean ironSourcePresent = privacyLibrary.isLibraryExists();
        if (ironSourcePresent) {
            privacies.add(privacyLibrary);
        }
        prepareOtherPrivacyLibs(activity, ironSourcePresent);
    }

    @Nullable
    private PrivacyLibrary createPrivacyLib(@NonNull Class<? extends BasePrivacy> privacyClass, @NonNull Activity activity) {
        PrivacyLibrary privacyLib = null;
        try {
            Class<?>[] paramCtor = new Class[1];
            Object[] arguments = new Object[1];
            paramCtor[0] = Activity.class;
            arguments[0] = activity;
            // This looks up the package-private constructor that takes an Activity; any exception,
            // such as a missing or throwing constructor, is logged and null is returned.
            privacyLib = privacyClass.getDeclaredConstructor(paramCtor).newInstance(arguments);
            MRGSLog.vp(TAG + " PrivacyLibrary CREATED: " + privacyClass.getName());
        } catch (Exception e) {
            MRGSLog.error(TAG, e);
        }
        return privacyLib;
    }

    private boolean isIronSourceAdapterExists(@NonNull String adapter) {
        // For example, "AppLovin" gives com.ironsource.adapters.applovin.AppLovinAdapter;
        // Locale.ENGLISH keeps the lower-casing independent of the device locale.
        String adapterClass = "com.ironsource.adapters." + adapter.toLowerCase(Locale.ENGLISH) + "." + adapter + "Adapter";
        boolean found = MRGSReflection.isClassExists(adapterClass);
        MRGSLog.vp(TAG + " IronSourceAdapter " + (found ? " FOUND: ": " NOT FOUND: ") + adapterClass);
        return found;
    }

    private void prepareOtherPrivacyLibs(@NonNull Activity activity, boolean ironSourcePresent) {
        for (Adapters adapter: Adapters.values()) {
            //MyTarget privacy is always prepared, regardless of IronSource adapters
            if (adapter == Adapters.MY_TARGET) {
                PrivacyLibrary library = createPrivacyLib(adapter.privacyClass, activity);
                if (library != null && library.isLibraryExists()) {
                    privacies.add(library);
                }
            } else {
                // Without IronSource, every listed SDK whose class is found is added; with
                // IronSource, an SDK is skipped only when its IronSource adapter class exists.
                if (ironSourcePresent && isIronSourceAdapterExists(adapter.name)) {
                    MRGSLog.vp(TAG + " skip creation PrivacyLibrary " + adapter.privacyClass.getName());
                } else {
                    PrivacyLibrary library = createPrivacyLib(adapter.privacyClass, activity);
                    // A null result means construction failed, which createPrivacyLib has already
                    // logged.
                    if (library != null) {
                        if (library.isLibraryExists()) {
                            privacies.add(library);
                        } else {
                            MRGSLog.vp(TAG + " " + adapter.name + " not found");
                        }
                    }
                }
            }
        }
    }

    public void allowShareData() {
        MRGSLog.function();
        // Each adapter catches its own throwables, so a failing SDK does not stop the remaining
        // ones.
        for (PrivacyLibrary privacy: privacies) {
            privacy.allowShareData();
        }
    }

    public void preventShareData() {
        MRGSLog.function();
        for (PrivacyLibrary privacy: privacies) {
            privacy.preventShareData();
        }
    }

    @SuppressWarnings("unused")
    private enum Adapters {
        AD_MOB("AdMob", AdMobilePrivacy.class),
        APP_LOVIN("AppLovin", AppLovinPrivacy.class),
        APPS_FLYER("AppsFlyer", AppsFlyerPrivacy.class),
        CHARTBOOST("Chartboost", ChartboostPrivacy.class),
        FACEBOOK("Facebook", FacebookPrivacy.class),
        FIREBASE_ANALYTICS("FirebaseAnalytics", FirebaseAnalyticsPrivacy.class),
        FLURRY("Flurry", FlurryPrivacy.class),
        FYBER("Fyber", FyberPrivacy.class),
        MINTEGRAL("Mintegral", MintegralPrivacy.class),
        MY_TARGET("MyTarget", MyTargetPrivacy.class),
        TAPJOY("Tapjoy", TapJoyPrivacy.class),
        UNITY_ADS("UnityAds", UnityAdsPrivacy.class),
        VUNGLE("Vungle", VunglePrivacy.class);

        /**
         * This name must follow IronSource's adapter naming, because isIronSourceAdapterExists
         * builds the adapter class name from it.
         */
        String name;
        Class<? extends BasePrivacy> privacyClass;

        Adapters(String name, Class<? extends BasePrivacy> privacyClass) {
            this.name = name;
            this.privacyClass = privacyClass;
        }
    }
}
