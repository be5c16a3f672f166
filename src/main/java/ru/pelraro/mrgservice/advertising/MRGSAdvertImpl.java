/*
 * Drives one placement through load, show and close, keeping its state in three fields.
 * loadContent queues a check request through MRGSTransferManager. The answer comes back to
 * processContentCheck, which parses either a roller or a single campaign on a background thread.
 * It downloads every campaign's media into the cache, then on the main thread stores the result in
 * content and calls the delegate. showContent picks a controller by content type, records shownId
 * and shownPayload, and clears content. The close receiver reports to the delegate only a
 * broadcast that matches shownId.
 */
package ru.pelraro.mrgservice.advertising;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGSTransferManager;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.advertising.controllers.PlayableAdsController;
import ru.pelraro.mrgservice.advertising.controllers.SliderAdsController;
import ru.pelraro.mrgservice.advertising.controllers.StaticAdsController;
import ru.pelraro.mrgservice.advertising.controllers.VideoAdsController;
import ru.pelraro.mrgservice.advertising.data.MRGSAdvertisingSlider;
import ru.pelraro.mrgservice.advertising.history.AdvertHistoryManager;
import ru.pelraro.mrgservice.advertising.history.WatchHistory;
import ru.pelraro.mrgservice.utils.MRGSAction;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * One advertising placement. loadContent sends the campaign check (with this placement's index
 * and the watch history); the module hands the answer to processContentCheck, which downloads the
 * media into the cache; showContent opens the controller of the campaign's type, and the close
 * broadcast of the fragments reaches the delegate.
 */
public class MRGSAdvertImpl implements MRGSAdvert {

    /**
     * The receiver listens for this action. The fragments' extras are read under names that start
     * with CALLBACK_EXTRA.
     */
    private static final String CALLBACK_ACTION = "ru.pelraro.mrgs.advertising.callback";
    private static final String CALLBACK_EXTRA = "ru.pelraro.mrgs.advertising.callback.";

    private final Context context;
    private final boolean isChild;
    private final int index;

    @Nullable
    private MRGSAdvertDelegate delegate;
    private boolean testMode;
    /** The downloaded campaign or roller waiting to be shown. */
    @Nullable
    private Object content;
    /** What is on screen now: a campaign id, or "" for a roller; null when nothing is. */
    @Nullable
    private String shownId;
    @Nullable
    private String shownPayload;

    /**
     * @param isChild sent with the check so that the server can choose campaigns for it
     * @param flag    always true from MRGSAdvertisingFactory; no caller tells its meaning
     * @param index   the placement's index in the module, sent with the check as advertisingid
     */
    public MRGSAdvertImpl(Context context, boolean isChild, boolean flag, int index) {
        this.context = context;
        this.isChild = isChild;
        this.index = index;
        // From construction on, the receiver gets in-process broadcasts with CALLBACK_ACTION,
        // including those meant for other placements.
        LocalBroadcastManager.getInstance(context).registerReceiver(closeReceiver, new IntentFilter(CALLBACK_ACTION));
    }

    @Override
    public void setDelegate(MRGSAdvertDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    @Override
    public void loadContent() {
        MRGSMap post = new MRGSMap("is_child", isChild);
        // WatchHistory.from can return null, and then the request carries no "history".
        WatchHistory history = WatchHistory.from(AdvertHistoryManager.getInstance().getShowedAdverts());
        if (history != null) {
            post.put("history", history.toMRGSMap());
        }
        // The action chosen here is also the key under which MRGSTransferManager looks up the
        // delegates for the answer.
        MRGSMap request = new MRGSMap("GET", new MRGSMap("action", testMode ? "iuas_test_campaign" : "iuas_check_campaign"));
        request.put("POST", post);
        // send reads only GET and POST, but delegates receive the whole request map, so
        // advertisingid comes back with the answer.
        request.put("SENDING_PARAMS", new MRGSMap("advertisingid", index));
        MRGSLog.vp("MRGSAdvertising loadContent " + index);
        MRGSTransferManager.addToSendingBuffer(request);
    }

    @Override
    public boolean canShowContent() {
        // True from a successful load until showContent puts the content on screen.
        return content != null;
    }

    @Override
    public void showContent(String payload) {
        Activity activity = MRGService.instance().getCurrentActivity();
        // On this early return content is kept and the delegate is not called.
        if (content == null || activity == null) {
            MRGSLog.error("MRGSAdvertising showContent: " + (content == null ? "no campaign loaded" : "no current activity"));
            return;
        }
        shownPayload = payload;
        if (content instanceof MRGSAdvertisingSlider) {
            // A roller's close broadcast is matched by its slider flag, not by an id, so "" marks
            // it.
            shownId = "";
            SliderAdsController.showAds(activity, (MRGSAdvertisingSlider) content, payload);
        } else {
            MRGSAdvertisingCampaign campaign = (MRGSAdvertisingCampaign) content;
            shownId = campaign.getId();
            if (campaign.getType() == MRGSAdvertisingCampaign.ContentType.VIDEO) {
                VideoAdsController.showAds(activity, campaign, payload);
            } else if (campaign.getType() == MRGSAdvertisingCampaign.ContentType.PLAYABLE) {
                PlayableAdsController.showAds(activity, campaign, payload);
            } else {
                StaticAdsController.showAds(activity, campaign, payload);
            }
        }
        // Cleared so the same content is never shown twice; another loadContent is needed.
        content = null;
    }

    /**
     * Takes the "response" of a check answer (null when it held none), downloads its media in the
     * background and tells the delegate on the main thread whether it can be shown.
     */
    public void processContentCheck(@Nullable final MRGSMap response, final boolean isRoller) {
        MRGSThreadUtil.invokeInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                // isRoller picks the parser; a null from it means the answer held nothing usable.
                MRGSAdvertisingSlider slider = isRoller ? MRGSAdvertisingSlider.fromMRGSMap(response) : null;
                MRGSAdvertisingCampaign campaign = isRoller ? null : MRGSAdvertisingCampaign.fromMRGSMap(response);
                if (slider == null && campaign == null) {
                    MRGSLog.error("MRGSAdvertising no campaign in the answer: " + response);
                    return null;
                }
                // A roller downloads each of its campaigns, and the first failure aborts it, so it
                // loads only if every campaign's media downloads.
                List<MRGSAdvertisingCampaign> campaigns = slider != null ? slider.getCampaigns() : Collections.singletonList(campaign);
                for (MRGSAdvertisingCampaign item : campaigns) {
                    if (!download(item)) {
                        return null;
                    }
                }
                // The returned object's class later tells showContent which path to take.
                return slider != null ? slider : campaign;
            }
        }, new MRGSAction<Object>() {
            @Override
            public void execute(Optional<Object> loaded) {
                // Runs on the main thread and replaces content on every answer, so a failed load
                // also drops content loaded earlier.
                content = loaded.orElse(null);
                if (delegate != null) {
                    if (content != null) {
                        delegate.onAdvertisingLoaded(MRGSAdvertImpl.this);
                    } else {
                        delegate.onAdvertisingLoadingError(MRGSAdvertImpl.this);
                    }
                }
            }
        });
    }

    /** Fetches the campaign's media into the paths MRGSAdvertisingUtils gives, unpacking a playable. */
    private boolean download(MRGSAdvertisingCampaign campaign) {
        // The campaign's directory is created before any file is written into it.
        File cacheDir = MRGSAdvertisingUtils.getCacheDir(context);
        MRGSAdvertisingUtils.getCampaignDir(campaign, cacheDir).mkdirs();
        String image = MRGSAdvertisingUtils.getImageLocalFilePath(campaign, cacheDir);
        String reason = null;
        // Checks run in order and the first failure wins: a static campaign needs an image path,
        // and any image path must download. Then a video needs its video, and a playable needs its
        // zip downloaded, unpacked and its entry file present. For example, a video campaign
        // without an image path skips the image step.
        if (campaign.getType() == MRGSAdvertisingCampaign.ContentType.STATIC && image == null) {
            reason = "no image";
        } else if (image != null && !fetch(campaign.getImageUrl(), image)) {
            reason = "image not downloaded";
        } else if (campaign.getType() == MRGSAdvertisingCampaign.ContentType.VIDEO
                && !fetch(campaign.getVideoUrl(), MRGSAdvertisingUtils.getVideoLocalFilePath(campaign, cacheDir))) {
            reason = "video not downloaded";
        } else if (campaign.getType() == MRGSAdvertisingCampaign.ContentType.PLAYABLE) {
            String zip = MRGSAdvertisingUtils.getPlayableAdsZipFilePath(campaign, cacheDir);
            String folder = MRGSAdvertisingUtils.getPlayableAdsFolderPath(campaign, cacheDir);
            new File(folder).mkdirs();
            // The short-circuit unpacks only a downloaded zip, and checks for the entry file only
            // after unpacking succeeds.
            if (!fetch(campaign.getPlayableUrl(), zip) || !ZipExtractor.unpackZip(folder, new File(zip))
                    || !new File(MRGSAdvertisingUtils.getPlayableAdsLocalFilePath(campaign, cacheDir)).isFile()) {
                reason = "playable not downloaded";
            }
        }
        if (reason != null) {
            // Each campaign that fails is reported to the server with its reason.
            new MRGSAdvertisingLifeCycle(campaign, Optional.empty()).sendCampaignFailed(reason);
        }
        return reason == null;
    }

    /**
     * A null URL returns false without creating a file. Otherwise the file is created before the
     * request, and the client writes to it only on a 200.
     */
    private static boolean fetch(@Nullable String url, String path) {
        if (url != null) {
            try (OutputStream out = new FileOutputStream(path)) {
                MRGSRestClient client = new MRGSRestClient(url);
                client.setOutputStream(out);
                client.Execute(MRGSRestClient.RequestMethod.GET);
                if (client.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    return true;
                }
                // A timeout lands here too, since Execute records it as code 0 instead of
                // throwing.
                MRGSLog.error("MRGSAdvertising " + url + ": " + client.getResponseCode() + " " + client.getErrorMessage());
            } catch (Throwable e) {
                MRGSLog.error("MRGSAdvertising can not download " + url, e);
            }
            // The file is deleted only after the try block has closed the stream, so no partial or
            // empty download is left behind.
            new File(path).delete();
        }
        return false;
    }

    /** The fragments' close broadcast: only the campaign this placement put on screen is its own. */
    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String campaignId = intent.getStringExtra("campaign_id");
            boolean slider = intent.getBooleanExtra(CALLBACK_EXTRA + "slider", false);
            // A roller is matched against "" and a campaign against its id. For example, with
            // shownId "42" a broadcast for campaign "7" is ignored, as is any broadcast when
            // nothing is shown.
            if (shownId == null || !shownId.equals(slider ? "" : campaignId)) {
                return;
            }
            // Cleared before the delegate call, so a repeated broadcast is ignored.
            shownId = null;
            // When the broadcast carries a payload extra, it wins over the payload stored by
            // showContent, even if its value is null.
            String payload = intent.hasExtra(CALLBACK_EXTRA + "payload") ? intent.getStringExtra(CALLBACK_EXTRA + "payload") : shownPayload;
            if (delegate != null) {
                delegate.onAdvertisingFinished(MRGSAdvertImpl.this, campaignId, payload,
                        intent.getBooleanExtra(CALLBACK_EXTRA + "skipped", false),
                        intent.getBooleanExtra(CALLBACK_EXTRA + "uncompleted", false));
            }
        }
    };
}
