/*
 * Drives a dialog fragment that shows one image ad campaign. showAds puts the campaign JSON and
 * payload into the fragment's arguments, the fragment builds this controller from them, and
 * onViewCreated starts loading the cached banner image in the background. Once the image arrives,
 * the fragment is sized and shown with a close button, and a show event is sent. Clicks are gated
 * by a per-campaign delay and by a flag that each resume sets. Each close path dismisses the
 * fragment and sends a local broadcast, and because the fragment is held weakly, every step checks
 * it again.
 */
package ru.pelraro.mrgservice.advertising.controllers;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.advertising.AdvertisingMetrics;
import ru.pelraro.mrgservice.advertising.MRGSAdvertisingCampaign;
import ru.pelraro.mrgservice.advertising.MRGSAdvertisingLifeCycle;
import ru.pelraro.mrgservice.advertising.MRGSAdvertisingUtils;
import ru.pelraro.mrgservice.advertising.StaticAdsFragment;
import ru.pelraro.mrgservice.utils.MRGSAction;
import ru.pelraro.mrgservice.utils.MRGSImageUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class StaticAdsController {
    private static final String CAMPAIGN_KEY = "campaign";
    private static final String PAYLOAD_KEY = "payload";
    private static final int ROUND_CORNER_RADIUS = 10;

    /**
     * Wall-clock milliseconds before which image clicks are ignored, set in the constructor from
     * the campaign's click delay; for example, creation at 1000000 with getClickInSeconds of 3
     * gives 1003000.
     */
    private long disableClicksUntil;

    /**
     * Weak so the controller does not keep the fragment alive; each method reads it again and
     * skips its work when it has been collected.
     */
    private WeakReference<StaticAdsFragment> weakFragment;

    @NonNull
    private Optional<String> payload = Optional.empty();

    private String url;

    @NonNull
    private Optional<BitmapDrawable> imageBanner = Optional.empty();

    private MRGSAdvertisingCampaign campaign;

    /**
     * Set on every resume and cleared after a click, so the link opens at most once per resume.
     */
    private boolean bannerClickEnabled;

    private MRGSAdvertisingLifeCycle advertisingLifeCycle;

    /**
     * Reads the two keys written by showAds. If the JSON is missing, it closes as uncompleted with
     * campaign and lifecycle left null. If the JSON does not parse into a campaign, the lifecycle
     * is still built, with a null campaign, before closing. Closing here only has an effect while
     * the fragment reference resolves.
     */
    public StaticAdsController(StaticAdsFragment fragment, Bundle arguments) {
        weakFragment = new WeakReference<>(fragment);
        String campaignJson = arguments.getString(CAMPAIGN_KEY);
        if (campaignJson == null) {
            MRGSLog.vp("StaticAdsController can not extract campaign from intent");
            close(true);
            return;
        }

        payload = Optional.ofNullable(arguments.getString(PAYLOAD_KEY));
        campaign = MRGSAdvertisingCampaign.fromMRGSMap(MRGSJson.mapWithString(campaignJson));
        advertisingLifeCycle = new MRGSAdvertisingLifeCycle(campaign, payload);
        if (campaign != null) {
            disableClicksUntil = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(campaign.getClickInSeconds());
            url = campaign.getLink();
        } else {
            MRGSLog.vp("StaticAdsController can not extract campaign from json");
            close(true);
        }
    }

    /**
     * uncompleted is true for missing data and load failures and false for the close button and
     * back. LocalBroadcastManager limits the broadcast to this process; skipped is always false,
     * and payload and campaign_id are added only when present.
     */
    private void close(boolean uncompleted) {
        StaticAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.dismiss();

            Intent intent = new Intent("ru.pelraro.mrgs.advertising.callback");
            if (payload.isPresent()) {
                intent.putExtra("ru.pelraro.mrgs.advertising.callback.payload", payload.get());
            }

            intent.putExtra("ru.pelraro.mrgs.advertising.callback.skipped", false);
            intent.putExtra("ru.pelraro.mrgs.advertising.callback.uncompleted", uncompleted);
            if (campaign != null) {
                intent.putExtra("campaign_id", campaign.getId());
            }

            LocalBroadcastManager.getInstance(fragment.getActivity()).sendBroadcast(intent);
        }
    }

    @NonNull
    private Callable<Optional<BitmapDrawable>> createLoadingImageTask(final String path) {
        return new Callable<Optional<BitmapDrawable>>() {
            @Override
            public Optional<BitmapDrawable> call() throws Exception {
                StaticAdsFragment fragment = weakFragment.get();

                Rect bitmapSize = MRGSImageUtils.getBitmapSize(path);

                if (!bitmapSize.isEmpty() && fragment != null && !fragment.isDetached()) {
                    int width = MRGSDevice.instance().getScreenWidth();
                    int height = MRGSDevice.instance().getScreenHeight();

                    Optional<Bitmap> bitmapOpt = MRGSImageUtils.loadScaledBitmapFromFilePath(path, bitmapSize.width(), bitmapSize.height(), width, height);

                    if (bitmapOpt.isPresent()) {
                        Thread.sleep(100);
                        return Optional.of(new BitmapDrawable(fragment.getActivity().getResources(), bitmapOpt.get()));
                    }
                }

                return Optional.empty();
            }
        };
    }

    /**
     * Relies on campaign being non-null, which onViewCreated checks. When no local image path
     * exists, only the log line runs, so this controller neither shows an image nor the close
     * button.
     */
    private void loadData() {
        StaticAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            File cacheDir = MRGSAdvertisingUtils.getCacheDir(fragment.getActivity());
            Optional<String> imageLocalPath = Optional.ofNullable(MRGSAdvertisingUtils.getImageLocalFilePath(campaign, cacheDir));

            if (imageLocalPath.isPresent()) {
                loadImageBannerFromPath(imageLocalPath.get());
            }

            MRGSLog.vp("StaticAdsController show campaign id: " + campaign.getId() + " image path: " + imageLocalPath.orElse("none"));
        }
    }

    private void loadImageBannerFromPath(String imageLocalPath) {
        // An empty value at either Optional level counts as failure: a content-loading metric is
        // recorded and the dialog closes as uncompleted. On success, the image view is sized to
        // the bitmap's pixel dimensions before the drawable and close button are shown. The show
        // event is sent only if the fragment still exists.
        MRGSThreadUtil.invokeInBackground(createLoadingImageTask(imageLocalPath), new MRGSAction<Optional<BitmapDrawable>>() {
            @Override
            public void execute(Optional<Optional<BitmapDrawable>> value) {
                if (value.isPresent() && value.get().isPresent()) {
                    imageBanner = value.get();

                    StaticAdsFragment fragment = weakFragment.get();

                    if (imageBanner.isPresent() && fragment != null) {
                        fragment.positionImageView(imageBanner.get().getBitmap().getWidth(), imageBanner.get().getBitmap().getHeight());
                        fragment.showImageAdDrawable(imageBanner.get());
                        fragment.showCloseButton();

                        advertisingLifeCycle.sendShowCampaignEvent();
                    }

                } else {
                    AdvertisingMetrics.contentLoadingError(campaign.getId());
                    close(true);
                }
            }
        });
    }

    /**
     * The click event is sent before ACTION_VIEW starts for the campaign link, so it is already
     * recorded when no activity can handle the URI and only the error is logged.
     */
    private void openStoreLink() {
        StaticAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            try {
                MRGSLog.vp("MRGSAdvertising openStoreLink: " + url);
                advertisingLifeCycle.sendAdvertisingClicked(fragment.getActivity());
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                fragment.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                MRGSLog.vp("MRGSAdvertising openStoreLink error: browser not found");
            }
        }
    }

    /**
     * Entry point. A null payload is stored as is and reaches the controller as an empty Optional.
     * The fragment is tagged with this class's simple name.
     */
    public static void showAds(Activity activity, MRGSAdvertisingCampaign campaign, @Nullable String payload) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        StaticAdsFragment dialogFragment = new StaticAdsFragment();
        Bundle arguments = new Bundle();
        arguments.putString(CAMPAIGN_KEY, campaign.toMRGSMap().asJsonString());
        arguments.putString(PAYLOAD_KEY, payload);
        dialogFragment.setArguments(arguments);
        dialogFragment.show(fragmentManager, StaticAdsController.class.getSimpleName());
    }

    // FragmentCallbacks

    public void onBackPressed() {
        // Back behaves like the close button, so it reports the ad as completed.
        onCloseButtonClick();
    }

    public void onViewCreated() {
        StaticAdsFragment fragment = weakFragment.get();
        // Skips loading when the constructor could not build a campaign.
        if (fragment != null && campaign != null) {
            loadData();
        }
    }

    public void onResume() {
        bannerClickEnabled = true;
    }

    public void onPause() {

    }

    // View callbacks

    public void onImageClick() {
        // Both the elapsed delay and the flag are required; a click at 1002000 with
        // disableClicksUntil at 1003000 is ignored. The flag is cleared even if the fragment is
        // gone or no browser is found.
        if (System.currentTimeMillis() >= disableClicksUntil && bannerClickEnabled) {
            openStoreLink();
            bannerClickEnabled = false;
        }
    }

    public void onCloseButtonClick() {
        close(false);
    }
}
