/*
 * Authentication module whose init reads a bundle for each of five login providers from
 * sdk_bundles and creates a provider's instance when its bundle enables it. A helper returns false
 * only when its provider is enabled but a required id is missing. init combines the helpers'
 * results so that any false makes the overall result false, yet every provider that has a bundle
 * is still set up. The key string from MRGSDefine is handed to the Facebook settings, Amazon and
 * MyGames.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

import ru.pelraro.mrgservice.amazon.MRGSAmazon;
import ru.pelraro.mrgservice.facebook.MRGSFacebook;
import ru.pelraro.mrgservice.facebook.data.AppSettings;
import ru.pelraro.mrgservice.googlegames.MRGSGoogleGames;
import ru.pelraro.mrgservice.mygames.MRGSMyGames;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.vk.MRGSVK;

public class MRGSAuthenticationModule implements MRGSModule {

    /**
     * Authentication error codes 51 to 57. ERROR_DEVELOPER is the code used by
     * createNoChromePackageError.
     */
    public static final int ERROR_USER_CANCELED = 51;
    public static final int ERROR_NOT_LOGGED_IN = 52;
    public static final int ERROR_NO_CLIENT = 53;
    public static final int ERROR_AUTH = 54;
    /**
     * Computed once per module instance by MRGSDefine.show_encript_string and shared by the
     * provider helpers that take it.
     */
    private final String encryptString = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);
    public static final int ERROR_API = 55;
    public static final int ERROR_DEVELOPER = 56;
    public static final int ERROR_NO_CONNECTION = 57;


    public static MRGSError createNoChromePackageError() {
        return new MRGSError(ERROR_DEVELOPER, "No chrome package was found, use webview instead");
    }

    /**
     * A disabled provider counts as success because there is nothing to set up. Only an enabled
     * provider with invalid settings returns false and gets no instance.
     */
    private boolean initFacebookSdk(Bundle facebookBundle) {
        AppSettings appSettings = new AppSettings(facebookBundle, encryptString);
        if (!appSettings.isEnabled()) {
            return true;
        }

        if (!appSettings.isValid()) {
            MRGSLog.vp("MRGSFacebook enabled but appId is not set");
            return false;
        }

        MRGSFacebook.createInstance(appSettings);
        return true;
    }

    /**
     * Follows the same rule as Facebook: disabled gives true, and enabled with an empty appId
     * gives false without creating an instance.
     */
    private boolean initGoogleGamesSdk(Bundle googleGamesBundle) {
        MRGSGoogleGames.InitParams initParams = new MRGSGoogleGames.InitParams(googleGamesBundle);
        if (!initParams.enabled) {
            return true;
        }

        if (MRGSStringUtils.isEmpty(initParams.appId)) {
            MRGSLog.v("MRGSGoogleGames enabled but appId is empty");
            return false;
        }

        MRGSGoogleGames.createInstance(initParams);

        return true;
    }

    private boolean initAmazon(Bundle bundle) {
        // parseBoolean is true only for "true" in any letter case, so a missing key, "yes" or "1"
        // all leave Amazon off. Amazon, like VK, can never make init fail.
        boolean enable = Boolean.parseBoolean(bundle.getString("enable", "false"));
        if (enable) {
            MRGSAmazon.createInstance(encryptString);
        }
        return true;
    }

    private boolean initVk(Bundle vkBundle) {
        boolean enable = Boolean.parseBoolean(vkBundle.getString("enable", "false"));
        if (enable) {
            MRGSVK.createInstance();
        }
        return true;
    }

    /**
     * MyGames needs both the app id from MRGSApplication and clientId from its bundle. Either one
     * being empty returns false before createInstance runs.
     */
    private boolean initMyGames(Bundle myGamesBundle) {
        boolean enable = Boolean.parseBoolean(myGamesBundle.getString("enable", "false"));
        if (enable) {
            MRGSApplication application = MRGSApplication.instance();
            String appId = application.getAppId();
            if (MRGSStringUtils.isEmpty(appId)) {
                MRGSLog.v("MRGSMyGames enabled but appId is empty");
                return false;
            }

            String clientId = myGamesBundle.getString("clientId");
            if (MRGSStringUtils.isEmpty(clientId)) {
                MRGSLog.v("MRGSMyGames enabled but clientId is empty");
                return false;
            }
            MRGSMyGames.createInstance(appId, clientId, encryptString);
        }
        return true;
    }

    @Override
    public String getName() {
        return "MRGSAuthenticationModule";
    }

    @Override
    public String getVersion() {
        return MRGSAuthenticationVersion.FRAMEWORK_VERSION;
    }

    @Override
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }

    @Override
    public String getBuild() {
        return MRGSAuthenticationVersion.FRAMEWORK_BUILD;
    }

    @Override
    public void onStart(Activity activity) {
    }

    @Override
    public void onStop(Activity activity) {
    }

    @Override
    public void onAppStart(Activity activity) {
    }

    @Override
    public void onAppStop(Activity activity) {
    }

    @Override
    public boolean init(final MRGService service, Bundle module_params, Bundle sdk_bundles) {
        // getBundle gives null for an absent provider key, and the null checks below then skip
        // that provider entirely.
        Bundle facebookBundle = sdk_bundles.getBundle(MRGSFacebook.getSdkName());
        Bundle googleGamesBundle = sdk_bundles.getBundle(MRGSGoogleGames.getSdkName());
        Bundle amazonBundle = sdk_bundles.getBundle(MRGSAmazon.getSdkName());
        Bundle vkBundle = sdk_bundles.getBundle(MRGSVK.getSdkName());
        Bundle myGamesBundle = sdk_bundles.getBundle(MRGSMyGames.getSdkName());

        boolean result = true;


        if (facebookBundle != null) {
            result = initFacebookSdk(facebookBundle);
        }

        if (googleGamesBundle != null) {
            // The helper comes first in the && so it always runs. With result first, an earlier
            // failure would short-circuit and skip setting up this provider.
            result = initGoogleGamesSdk(googleGamesBundle) && result;
        }

        if (amazonBundle != null) {
            result = initAmazon(amazonBundle) && result;
        }

        if (vkBundle != null) {
            result = initVk(vkBundle) && result;
        }

        if (myGamesBundle != null) {
            result = initMyGames(myGamesBundle) && result;
        }

        return result;
    }
}
