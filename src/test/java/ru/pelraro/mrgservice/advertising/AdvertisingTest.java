/*
 * Drives the advertising flow end to end through the example host. start builds an "advertising"
 * answer of campaigns and an optional roller for ServerStandIn, starts the example activity and
 * sets a delegate on the default placement, so each callback appends a string to events. load
 * calls loadContent and returns the first event that follows it. show calls showContent, runs the
 * main looper and finds the dialog fragment by one of four controller tags. Server calls such as
 * show, click, check and addMetric arrive after the triggering call returns, so they are polled
 * with waitForCall.
 */
package ru.pelraro.mrgservice.advertising;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import ru.pelraro.mrgservice.MRGSAdvertisingFactory;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.TestHost;
import standin.ServerStandIn;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingTest {
    private ServerStandIn server;
    private ActivityController<?> host;
    private Activity activity;
    /**
     * Delegate callbacks are appended in arrival order, so events.get(0) is the first load result
     * and events.get(1) the event after it. A second placement given to listen writes to this same
     * list.
     */
    private final List<String> events = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        TestHost.stop(server);
    }

    /** Starts the example host against a stand-in holding these campaigns (and roller). */
    private MRGSAdvert start(MRGSMap roller, MRGSMap... campaigns) {
        // Campaigns go under "campaigns" as an MRGSList and the roller under "roller". A null
        // roller is stored as null.
        MRGSMap ads = new MRGSMap("campaigns", new MRGSList());
        ((MRGSList) ads.get("campaigns")).addAll(Arrays.asList(campaigns));
        ads.put("roller", roller);
        server = ServerStandIn.start(new MRGSMap("advertising", ads));
        host = TestHost.startExample(server);
        activity = (Activity) host.get();
        // The delegate goes on the placement the host started,
        // MRGSAdvertisingFactory.getMRGSAdvertising().
        return listen(MRGSAdvertisingFactory.getMRGSAdvertising());
    }

    private MRGSAdvert listen(MRGSAdvert advert) {
        advert.setDelegate(new MRGSAdvert.MRGSAdvertDelegate() {
            public void onAdvertisingLoaded(MRGSAdvert a) { events.add("loaded"); }
            public void onAdvertisingLoadingError(MRGSAdvert a) { events.add("failed"); }
            // Only uncompleted is recorded; skipped is dropped. A finish therefore reads "finished
            // <id> <payload> <uncompleted>", with a null id or payload printed as "null".
            public void onAdvertisingFinished(MRGSAdvert a, String id, String payload, boolean skipped, boolean uncompleted) {
                events.add("finished " + id + " " + payload + " " + uncompleted);
            }
        });
        return advert;
    }

    /**
     * media is read as key/value pairs: ("image", bytes) puts image = bytes on the campaign. An
     * odd count throws at media[i + 1].
     */
    private static MRGSMap campaign(String id, String type, Object... media) {
        MRGSMap campaign = new MRGSMap("id", id);
        campaign.put("content_type", type);
        campaign.put("link", "https://example.org/" + id);
        for (int i = 0; i < media.length; i += 2) {
            campaign.put(media[i], media[i + 1]);
        }
        return campaign;
    }

    /**
     * Writes a real 40x30 PNG, so image decoding succeeds.
     */
    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private String load(MRGSAdvert advert) throws Exception {
        // The size is noted first, so the returned event is the one caused by this load even when
        // earlier events exist. waitFor fails after 10 s if no event arrives.
        int before = events.size();
        advert.loadContent();
        TestHost.waitFor(() -> events.size() > before);
        return events.get(before);
    }

    private <T extends DialogFragment> T show(MRGSAdvert advert, String payload, Class<T> type) throws Exception {
        advert.showContent(payload);
        // showContent posts the fragment transaction, and idle runs it so that findFragmentByTag
        // can see the fragment.
        shadowOf(getMainLooper()).idle();
        DialogFragment fragment = null;
        for (String tag : new String[]{"StaticAdsController", "VideoAdsController", "PlayableAdsController", "SliderAdsController"}) {
            // Keeps the first fragment found; later tags are checked only while none has been
            // found. No fragment, or one of another type, fails the assertTrue.
            fragment = fragment != null ? fragment : (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        }
        assertTrue(type.isInstance(fragment));
        return type.cast(fragment);
    }

    private void waitForCall(String action, int count) throws Exception {
        // Uses >= because the call may already have arrived, or arrived more than once.
        TestHost.waitFor(() -> server.calls(action).size() >= count);
    }

    @Test
    public void staticCampaignIsLoadedShownClickedAndClosed() throws Exception {
        // No roller, and one static campaign with a decodable PNG.
        MRGSAdvert advert = start(null, campaign("s1", "static", "image", png()));
        assertEquals("loaded", load(advert));
        assertTrue(advert.canShowContent());

        StaticAdsFragment fragment = show(advert, "level-3", StaticAdsFragment.class);
        // Once its campaign is on screen, the placement has nothing left to show until it loads
        // again.
        assertFalse(advert.canShowContent());
        waitForCall("iuas_show_campaign", 1);
        MRGSMap shown = server.calls("iuas_show_campaign").get(0).json();
        assertEquals("s1", shown.get("campaign_id"));
        assertEquals("level-3", shown.get("payload"));

        // A click on the image opens the campaign link with ACTION_VIEW and reports
        // iuas_click_campaign.
        fragment.getView().findViewById(R.id.image_container).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/s1", opened.getDataString());
        waitForCall("iuas_click_campaign", 1);
        assertEquals("s1", server.calls("iuas_click_campaign").get(0).json().get("campaign_id"));

        fragment.getView().findViewById(R.id.close_button).performClick();
        shadowOf(getMainLooper()).idle();
        // Closing after a normal show gives uncompleted false together with the payload given to
        // showContent.
        assertEquals("finished s1 level-3 false", events.get(1));
        assertTrue(fragment.isRemoving() || !fragment.isAdded());
    }

    @Test
    public void staticCampaignWhoseImageCannotBeDecodedClosesAsUncompleted() throws Exception {
        // With invalid data disallowed, Robolectric's BitmapFactory gives no bitmap for these
        // bytes, so the show cannot display the image.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        MRGSAdvert advert = start(null, campaign("s2", "static", "image", "not an image".getBytes(StandardCharsets.UTF_8)));
        assertEquals("loaded", load(advert));
        advert.showContent(null);
        TestHost.waitFor(() -> events.size() > 1);
        // The failed show finishes at once with uncompleted true, and an addMetric call follows.
        assertEquals("finished s2 null true", events.get(1));
        waitForCall("addMetric", 1);
    }

    @Test
    public void aCampaignThatDoesNotParseClosesItsFragment() throws Exception {
        start(null);
        // Each fragment type gets a "campaign" argument of "{}", without the fields of a campaign.
        // Once its transaction has run, the fragment must no longer be added.
        for (DialogFragment fragment : new DialogFragment[]{new StaticAdsFragment(), new VideoAdsFragment(), new PlayableAdsFragment()}) {
            Bundle args = new Bundle();
            args.putString("campaign", "{}");
            fragment.setArguments(args);
            fragment.show(activity.getFragmentManager(), null);
            shadowOf(getMainLooper()).idle();
            assertFalse(fragment.isAdded());
        }
    }

    @Test
    public void videoCampaignPlaysTheCachedVideoAndClosesAfterItsEnd() throws Exception {
        // The bytes are not a real video; the test checks only that the file the VideoView plays
        // holds the downloaded bytes.
        byte[] video = "not really a video".getBytes(StandardCharsets.UTF_8);
        MRGSAdvert advert = start(null, campaign("v1", "video", "video", video));
        assertEquals("loaded", load(advert));

        VideoAdsFragment fragment = show(advert, null, VideoAdsFragment.class);
        VideoView view = (VideoView) fragment.getView().findViewById(R.id.video);
        assertArrayEquals(video, Files.readAllBytes(new File(shadowOf(view).getVideoPath()).toPath()));

        // The close click before completion adds no event. After completion the second click
        // finishes, and the list then holds exactly one finish, with uncompleted false.
        fragment.getView().findViewById(R.id.close_button).performClick();
        shadowOf(view).getOnCompletionListener().onCompletion(null);
        fragment.getView().findViewById(R.id.close_button).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("loaded", "finished v1 null false"), events);
        waitForCall("iuas_show_campaign", 1);
    }

    @Test
    public void playableCampaignIsUnzippedAndItsPageLoaded() throws Exception {
        // The archive holds index.html and an empty js/play.js. Try-with-resources finishes the
        // zip before toByteArray reads it.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write("<html><body>play</body></html>".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("js/play.js"));
        }
        MRGSAdvert advert = start(null, campaign("p1", "playable", "playable", zip.toByteArray(), "image", png()));
        assertEquals("loaded", load(advert));

        PlayableAdsFragment fragment = show(advert, "x", PlayableAdsFragment.class);
        WebView view = fragment.getWebView();
        String page = shadowOf(view).getLastLoadedUrl();
        assertTrue(page, page.startsWith("file://") && page.endsWith("index.html"));
        assertEquals("<html><body>play</body></html>", new String(Files.readAllBytes(new File(page.substring(7)).toPath()), StandardCharsets.UTF_8));

        // onPageFinished arrives while the host is paused. After the resume, one second of looper
        // time runs delayed tasks before the close click.
        host.pause();
        shadowOf(view).getWebViewClient().onPageFinished(view, page);
        host.resume();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        fragment.getView().findViewById(R.id.close_button).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("finished p1 x false", events.get(1));
        waitForCall("iuas_show_campaign", 1);
    }

    @Test
    public void rollerShowsItsCampaignsInASlider() throws Exception {
        MRGSMap roller = new MRGSMap("id", "r1");
        // Roller r1 lists both campaigns by id, and the slider's adapter holds one item per listed
        // campaign.
        roller.put("campaigns", Arrays.asList("r1a", "r1b"));
        MRGSAdvert advert = start(roller, campaign("r1a", "static", "image", png()), campaign("r1b", "static", "image", png()));
        assertEquals("loaded", load(advert));

        SliderAdsFragment fragment = show(advert, "roll", SliderAdsFragment.class);
        assertEquals(2, fragment.recyclerView.getAdapter().getItemCount());
        waitForCall("iuas_show_roller", 1);
        assertEquals("r1", server.calls("iuas_show_roller").get(0).json().get("roller_id"));
        waitForCall("iuas_show_campaign", 1);
        // The extra wait checks that only one iuas_show_campaign is sent, for the first slide r1a,
        // carrying roller_id r1.
        Thread.sleep(200);
        assertEquals(1, server.calls("iuas_show_campaign").size());
        MRGSMap shown = server.calls("iuas_show_campaign").get(0).json();
        assertEquals("r1a", shown.get("campaign_id"));
        assertEquals("r1", shown.get("roller_id"));

        fragment.closeButton.performClick();
        shadowOf(getMainLooper()).idle();
        // A roller's finish reports a null campaign id together with the show payload.
        assertEquals("finished null roll false", events.get(1));
    }

    @Test
    public void watchHistoryGoesWithTheNextCheck() throws Exception {
        MRGSAdvert advert = start(null, campaign("h1", "static", "image", png()));
        assertEquals("loaded", load(advert));
        show(advert, null, StaticAdsFragment.class);
        waitForCall("iuas_show_campaign", 1);

        // the server leaves out what the history says was shown: nothing is left
        assertEquals("failed", load(advert));
        // get(1) is the second check, sent after the show; its history must list h1.
        MRGSMap history = (MRGSMap) server.calls("iuas_check_campaign").get(1).json().get("history");
        List<?> campaigns = (List<?>) history.get("campaigns");
        assertTrue(campaigns.toString(), campaigns.toString().contains("campaign_id=h1"));

        // In test mode, the load goes once to iuas_test_campaign, and the same campaign loads
        // again.
        advert.setTestMode(true);
        assertEquals("loaded", load(advert));
        assertEquals(1, server.calls("iuas_test_campaign").size());
    }

    @Test
    public void theAnswerReachesThePlacementThatAsked() throws Exception {
        start(null, campaign("a1", "static", "image", png()));
        // start produces no events. Both delegates write to the same list, so canShowContent on
        // each placement shows which one took the answer.
        List<String> first = new ArrayList<>(events);
        MRGSAdvert second = listen(MRGSAdvertisingFactory.createMRGSAdvertising(false));
        assertEquals("loaded", load(second));
        assertTrue(second.canShowContent());
        assertFalse(MRGSAdvertisingFactory.getMRGSAdvertising().canShowContent());
        assertTrue(first.isEmpty());
    }

    @Test
    public void failedChecksAndDownloadsEndInFailed() throws Exception {
        MRGSAdvert advert = start(null);
        // An answer with an empty campaign list ends in "failed".
        assertEquals("no campaign in the answer", "failed", load(advert));

        ((MRGSList) ((MRGSMap) server.data.get("advertising")).get("campaigns"))
                .add(campaign("f1", "video", "video", "/no/such/file"));
        assertEquals("media that fails to download", "failed", load(advert));
        waitForCall("addMetric", 1);
        assertFalse(advert.canShowContent());

        // Replaces the check answer with HTML that is not the expected data, and then with HTTP
        // 500. Both loads end in "failed".
        server.action("iuas_check_campaign", call -> ServerStandIn.Answer.text("<html>broken</html>"));
        assertEquals("a broken answer", "failed", load(advert));
        server.action("iuas_check_campaign", call -> ServerStandIn.Answer.status(500, "down"));
        assertEquals("a failed request", "failed", load(advert));
    }
}
