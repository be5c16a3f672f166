/*
 * Checks how the CCPA user preference is stored and passed to the ad and analytics SDK classes,
 * each of which exposes the value it was given as a public field. freshProcess clears MRGSCCPA's
 * singleton and each such field before every test. start stops any earlier server, starts a
 * ServerStandIn that answers with a country and region, and launches the example host, whose start
 * applies the stored preference. Calling nextProcess and then start models an app relaunch: the
 * singleton is rebuilt while the preference is kept. isUnderCCPA follows the server's region
 * answer.
 */
package ru.pelraro.mrgservice.ccpa;

import android.app.Activity;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.appsflyer.AppsFlyerLib;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.Privacy.model.CCPA;
import com.facebook.FacebookSdk;
import com.flurry.android.FlurryAgent;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ironsource.mediationsdk.IronSource;
import com.mintegral.msdk.out.MIntegralSDKFactory;
import com.my.target.common.MyTargetPrivacy;
import com.tapjoy.Tapjoy;
import com.unity3d.ads.metadata.MetaData;
import com.vungle.warren.Vungle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.TestHost;
import standin.ServerStandIn;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MRGSCCPATest {
    private ServerStandIn server;
    private Activity activity;

    @Before
    public void freshProcess() throws Exception {
        nextProcess();
        IronSource.metaData.clear();
        AppLovinPrivacySettings.doNotSell = null;
        AppsFlyerLib.getInstance().sharingFilterForAllPartners = false;
        Chartboost.dataUseConsent = null;
        FacebookSdk.dataProcessingOptions = null;
        FirebaseAnalytics.getInstance(null).userProperties.clear();
        FlurryAgent.dataSaleOptOut = null;
        InneractiveAdManager.usPrivacyString = null;
        MIntegralSDKFactory.getMIntegralSDK().doNotTrackStatus = null;
        MyTargetPrivacy.ccpaUserConsent = null;
        Tapjoy.getPrivacyPolicy().usPrivacy = null;
        MetaData.committed.clear();
        Vungle.ccpaStatus = null;
    }

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            TestHost.stop(server);
        }
    }

    /** The SDK's CCPA part lives as long as the process: a new start of the app is a new process. */
    private static void nextProcess() throws Exception {
        Field instance = MRGSCCPA.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clears the static "instance" field, so the next getInstance builds a new MRGSCCPA.
        instance.set(null, null);
    }

    /** The example host starts the SDK against a server in this country and region; the start applies the preference. */
    private void start(String country, String region) throws Exception {
        if (server != null) {
            TestHost.stop(server);
        }
        MRGSMap data = new MRGSMap("country", country);
        data.put("region", region);
        server = ServerStandIn.start(data);
        // The activity is resumed; ccpa() and adMobPrivacyString use it.
        activity = TestHost.startExample(server).get();
    }

    private MRGSCCPA ccpa() {
        return MRGSCCPA.getInstance(activity);
    }

    private String adMobPrivacyString() {
        // Reads the string from the activity's private preferences (mode 0), giving null if it was
        // never written.
        return activity.getPreferences(0).getString("IABUSPrivacy_String", null);
    }

    @Test
    public void notSharingStopsEachPresentSdkButTheOneIronSourceCoversAtOnceAndAtEachStart() throws Exception {
        start("DE", "BE");
        ccpa().setCCPAUserPreference(MRGSCCPA.USER_PREFERENCE_NOT_SHARING);
        // Setting the preference applies it at once; clearing IronSource's metadata then shows
        // that the next start applies it again.
        assertEquals("setting the preference applies it", "true", IronSource.metaData.get("do_not_sell"));
        IronSource.metaData.clear();

        nextProcess();
        start("DE", "BE");

        assertEquals("true", IronSource.metaData.get("do_not_sell"));
        // The same privacy string is expected in the activity's preferences, Inneractive and
        // Tapjoy.
        assertEquals("1YY-", adMobPrivacyString());
        assertEquals(Boolean.TRUE, AppLovinPrivacySettings.doNotSell);
        assertTrue(AppsFlyerLib.getInstance().sharingFilterForAllPartners);
        assertEquals(CCPA.CCPA_CONSENT.OPT_OUT_SALE, ((CCPA) Chartboost.dataUseConsent).consent);
        assertArrayEquals(new String[]{"LDU"}, FacebookSdk.dataProcessingOptions);
        assertEquals(1000, FacebookSdk.dataProcessingState);
        assertEquals("false", FirebaseAnalytics.getInstance(null).userProperties.get("allow_personalized_ads"));
        assertEquals(Boolean.TRUE, FlurryAgent.dataSaleOptOut);
        assertEquals("1YY-", InneractiveAdManager.usPrivacyString);
        assertEquals(Boolean.TRUE, MIntegralSDKFactory.getMIntegralSDK().doNotTrackStatus);
        assertEquals(Boolean.FALSE, MyTargetPrivacy.ccpaUserConsent);
        assertEquals("1YY-", Tapjoy.getPrivacyPolicy().usPrivacy);
        assertEquals(Boolean.FALSE, MetaData.committed.get("privacy.consent"));
        assertNull("ironSource's Vungle adapter is present, so ironSource covers Vungle", Vungle.ccpaStatus);
        assertEquals(MRGSCCPA.USER_PREFERENCE_NOT_SHARING, ccpa().getCCPAUserPreference());
    }

    @Test
    public void shareAgainReachesTheSdksAtOnce() throws Exception {
        start("DE", "BE");
        ccpa().setCCPAUserPreference(MRGSCCPA.USER_PREFERENCE_NOT_SHARING);
        nextProcess();
        start("DE", "BE");
        // Changing to SHARE reaches each SDK at once with the opposite value, and Facebook gets an
        // empty options array.
        ccpa().setCCPAUserPreference(MRGSCCPA.USER_PREFERENCE_SHARE);

        assertEquals("false", IronSource.metaData.get("do_not_sell"));
        assertEquals("1YN-", adMobPrivacyString());
        assertEquals(Boolean.FALSE, AppLovinPrivacySettings.doNotSell);
        assertEquals(CCPA.CCPA_CONSENT.OPT_IN_SALE, ((CCPA) Chartboost.dataUseConsent).consent);
        assertArrayEquals(new String[]{}, FacebookSdk.dataProcessingOptions);
        assertEquals("true", FirebaseAnalytics.getInstance(null).userProperties.get("allow_personalized_ads"));
        assertEquals(Boolean.FALSE, FlurryAgent.dataSaleOptOut);
        assertEquals("1YN-", InneractiveAdManager.usPrivacyString);
        assertEquals(Boolean.FALSE, MIntegralSDKFactory.getMIntegralSDK().doNotTrackStatus);
        assertEquals(Boolean.TRUE, MyTargetPrivacy.ccpaUserConsent);
        assertEquals("1YN-", Tapjoy.getPrivacyPolicy().usPrivacy);
        assertEquals(Boolean.TRUE, MetaData.committed.get("privacy.consent"));

        IronSource.metaData.clear();
        nextProcess();
        start("DE", "BE");
        // After sharing has been applied, a relaunch writes nothing to IronSource's metadata.
        assertTrue("sharing again is told once", IronSource.metaData.isEmpty());
    }

    @Test
    public void anUnknownPreferenceIsStoredAsShare() throws Exception {
        start("DE", "BE");
        MRGSCCPA ccpa = ccpa();
        ccpa.setCCPAUserPreference(MRGSCCPA.USER_PREFERENCE_NOT_SHARING);
        // 5 is neither constant, and it replaces NOT_SHARING with SHARE.
        ccpa.setCCPAUserPreference(5);
        assertEquals(MRGSCCPA.USER_PREFERENCE_SHARE, ccpa.getCCPAUserPreference());
    }

    @Test
    public void theCountryCheckMarksOnlyCalifornia() throws Exception {
        start("US", "NY");
        // Waits for the log line showing that the NY answer was handled, so the false flag is
        // checked after the answer and not before it.
        TestHost.waitFor(() -> ShadowLog.getLogsForTag("MRGSGDPR").stream().anyMatch(l -> l.msg.contains("region: NY")));
        assertFalse(ccpa().isUnderCCPA());

        nextProcess();
        start("US", "CA");
        // A CA region turns the flag on once the answer is handled.
        TestHost.waitFor(() -> ccpa().isUnderCCPA());
    }

    @Test
    public void aFailingServerLeavesTheFlagAsItWas() throws Exception {
        server = ServerStandIn.start(new MRGSMap());
        // /geo answers 503 on every try.
        server.route("/geo", call -> ServerStandIn.Answer.status(503, "down"));
        activity = TestHost.startExample(server).get();

        // four tries, 0 + 5 + 10 + 15 s apart
        long end = System.currentTimeMillis() + 40_000;
        // The 40 s limit covers 30 s of waits between tries (0 + 5 + 10 + 15) with margin, and the
        // loop stops at the fourth call.
        while (geoCalls() < 4 && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        // Exactly four calls: no fifth try has arrived by this point.
        assertEquals(4, geoCalls());
        Thread.sleep(200);
        // Lets any result posted to the main thread run before the check that the flag is still
        // false.
        shadowOf(getMainLooper()).idle();
        assertFalse(ccpa().isUnderCCPA());
    }

    private long geoCalls() {
        // Counts every recorded server call whose path is /geo.
        return server.calls.stream().filter(call -> call.path.equals("/geo")).count();
    }
}
