/*
 * Runs a single playable ad in a PlayableAdsFragment's WebView and reports its show, click and
 * close events. showAds packs the campaign JSON and payload into fragment arguments, and the
 * constructor reads them back. The fragment drives the controller through onViewCreated, onResume,
 * onPause and the button and back callbacks, and the controller updates the fragment's views only
 * through a weak reference. Two CountDownTimers share state with those callbacks: one unlocks the
 * close button after the skip delay, the other fires the show event. Both are cancelled on pause
 * and rebuilt on resume from the seconds they last recorded.
 */
package ru.pelraro.mrgservice.advertising.controllers;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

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
import ru.pelraro.mrgservice.advertising.PlayableAdsFragment;
import ru.pelraro.mrgservice.utils.MRGSAction;
import ru.pelraro.mrgservice.utils.MRGSImageUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class PlayableAdsController {

    /**
     * Bundle keys shared by showAds, which writes them, and the constructor, which reads them.
     */
    private static final String CAMPAIGN_KEY = "campaign";
    private static final String PAYLOAD_KEY = "payload";

    /**
     * Close button lock time in seconds, copied from the campaign; also the full scale for the
     * close button progress.
     */
    private int skipSeconds;
    @NonNull
    private Optional<String> payload = Optional.empty();
    @NonNull
    private MRGSAdvertisingCampaign campaign;
    /**
     * Whole seconds left on the close button countdown as of the last tick, so onResume can
     * restart from there.
     */
    private int secondsLeft;
    /**
     * Seconds until the show event; starts at skipSeconds * sendTime truncated to int (for example
     * 5 * 0.5 = 2.5 becomes 2) and is updated each tick.
     */
    private int sendingShowEventCountdown;
    private String url;
    /**
     * Allows one store open per resume: openStoreLink clears it after a successful open and
     * onResume sets it again.
     */
    private boolean bannerClickEnabled;
    /**
     * Set only by the close timer's onFinish and cleared on each tick; onCloseButtonClick and back
     * presses do nothing while it is false.
     */
    private boolean closeButtonEnabled;
    @Nullable
    private CountDownTimer closeButtonTimer;
    @Nullable
    private CountDownTimer sendCampaignShowEventTimer;
    @NonNull
    private MRGSAdvertisingLifeCycle advertisingLifeCycle;
    /**
     * Held weakly so the controller does not keep a dismissed fragment alive; each use checks for
     * null.
     */
    private WeakReference<PlayableAdsFragment> weakFragment;


    /**
     * Takes the campaign JSON and optional payload from the arguments written by showAds and
     * computes the timer lengths from the campaign.
     */
    public PlayableAdsController(PlayableAdsFragment fragment, Bundle args) {
        String jsonCampaign = args.getString(CAMPAIGN_KEY);

        if(jsonCampaign == null) {
            MRGSLog.vp("PlayableAdsController can not extract campaign from intent");
            close(true);
            return;
        }

        payload = Optional.ofNullable(args.getString(PAYLOAD_KEY));
        weakFragment = new WeakReference<>(fragment);

        campaign = MRGSAdvertisingCampaign.fromMRGSMap(MRGSJson.mapWithString(jsonCampaign));
        advertisingLifeCycle = new MRGSAdvertisingLifeCycle(campaign, payload);
        if(campaign != null) {
            skipSeconds = campaign.getSkipSeconds();
            sendingShowEventCountdown = (int) (skipSeconds * campaign.getSendTime());
            url = campaign.getLink();
        } else {
            MRGSLog.vp("PlayableAdsController can not extract campaign from json");
            close(true);
        }
    }

    /**
     * The campaign crosses to the fragment as a JSON string in its arguments, and the dialog is
     * shown tagged with this class's simple name.
     */
    public static void showAds(@NonNull Activity activity, @NonNull MRGSAdvertisingCampaign campaign, @Nullable String payload) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        PlayableAdsFragment adsFragment = new PlayableAdsFragment();
        Bundle args = new Bundle();
        args.putString(PlayableAdsController.CAMPAIGN_KEY, campaign.toMRGSMap().asJsonString());
        args.putString(PlayableAdsController.PAYLOAD_KEY, payload);

        adsFragment.setArguments(args);
        adsFragment.show(fragmentManager, PlayableAdsController.class.getSimpleName());
    }

    /**
     * Runs on a background thread through loadImageBannerFromPath. It returns null when the file
     * has no readable size, the fragment is gone or detached, or scaling fails. Otherwise it
     * scales the image against the screen size and wraps it with the activity's resources.
     */
    private Callable<BitmapDrawable> createLoadingImageTask(final String path) {
        return new Callable<BitmapDrawable>() {
            @Override
            public BitmapDrawable call() {
                PlayableAdsFragment fragment = weakFragment.get();
                Rect bounds = MRGSImageUtils.getBitmapSize(path);
                if(!bounds.isEmpty() && fragment != null && !fragment.isDetached()) {
                    int width = MRGSDevice.instance().getScreenWidth();
                    int height = MRGSDevice.instance().getScreenHeight();
                    Optional<Bitmap> scaledBitmap = MRGSImageUtils.loadScaledBitmapFromFilePath(path, bounds.width(), bounds.height(), width, height);

                    if (scaledBitmap.isPresent()) {
                        Bitmap bitmap = scaledBitmap.get();
                        return new BitmapDrawable(fragment.getActivity().getResources(), bitmap);
                    }
                }
                return null;
            }
        };
    }

    /**
     * Sets up the WebView bridge and clients and enables JavaScript and DOM storage. It then
     * prepares the timers and loads the background, spinner and ad page. The close button timer is
     * only created here; it starts in onPageFinished, so the skip delay counts from the moment the
     * page has loaded. The show event timer starts at once.
     */
    public void onViewCreated() {
        PlayableAdsFragment fragment = weakFragment.get();
        if(fragment != null && campaign != null) {
            WebView webView = fragment.getWebView();

            webView.setBackgroundColor(Color.BLACK);
            webView.setWebChromeClient(new ChromeClient());
            // The same bridge is exposed under two global names, so pages written for either name
            // can reach openStoreUrl and onCTAClick.
            webView.addJavascriptInterface(new JavaScriptInterface(), "FbPlayableAd");
            webView.addJavascriptInterface(new JavaScriptInterface(), "mraid");
            webView.setWebChromeClient(new ChromeClient());
            webView.setWebViewClient(new PlayableAdsWebViewClient());

            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            // A fresh view restarts the close countdown from the full skip time.
            secondsLeft = skipSeconds;
            createCloseButtonTimer(secondsLeft);
            createSendShowEventTimer(sendingShowEventCountdown);
            loadBackground();
            showProgressBar();
            loadData();
            hideCloseButton();
        }
    }

    /**
     * Does nothing if a timer already exists, so onResume does not replace a running one. The 16
     * ms interval refreshes the countdown text and progress roughly once per frame.
     */
    private void createCloseButtonTimer(int timeLeft) {
        if (closeButtonTimer == null) {
            final long interval = 16;
            final long diff = TimeUnit.SECONDS.toMillis(timeLeft);
            closeButtonTimer = new CountDownTimer(diff, interval) {
                @Override
                public void onTick(long millisUntilFinished) {
                    setCloseButtonCountdown(millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    setCloseButtonBackground();
                }
            };
        }
    }

    private void cancelCloseButtonTimer() {
        if(closeButtonTimer != null) {
            closeButtonTimer.cancel();
            closeButtonTimer = null;
        }
    }

    /**
     * Unlike the close button timer, this one starts as soon as it is created. Each one-second
     * tick saves the remaining seconds, so a pause and resume continue where they left off; at
     * zero the show event is sent.
     */
    private void createSendShowEventTimer(int timeLeft) {
        final long diff = TimeUnit.SECONDS.toMillis(timeLeft);

        if (sendCampaignShowEventTimer == null) {
            sendCampaignShowEventTimer = new CountDownTimer(diff, TimeUnit.SECONDS.toMillis(1)) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // toSeconds truncates, so 2400 ms left is stored as 2.
                    sendingShowEventCountdown = (int) TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    sendingShowEventCountdown = 0;
                    advertisingLifeCycle.sendShowCampaignEvent();
                }
            }.start();
        }
    }

    private void cancelSendShowEventTimer() {
        if(sendCampaignShowEventTimer != null) {
            sendCampaignShowEventTimer.cancel();
            sendCampaignShowEventTimer = null;
        }
    }

    /**
     * Example with skipSeconds 5 and 3200 ms left: seconds is 3 and the label reads "4", so the
     * display reaches "1" instead of "0"; progress is 100 - (int)(0.64 * 100) = 36.
     */
    private void setCloseButtonCountdown(long millisUntilFinished) {
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
        secondsLeft = (int) seconds;
        // Float, so that the division below keeps its fraction instead of truncating to 0.
        float diff = TimeUnit.SECONDS.toMillis(skipSeconds);
        int progress = 100 - (int) ((millisUntilFinished / diff) * 100f);
        closeButtonEnabled = false;

        setCloseButtonText(String.valueOf(seconds + 1));
        setCloseButtonProgress(progress);
    }

    /**
     * Reached only from the close timer's onFinish; this is the point at which the button becomes
     * usable.
     */
    private void setCloseButtonBackground() {
        closeButtonEnabled = true;

        PlayableAdsFragment fragment = weakFragment.get();
        if(fragment != null) {
            fragment.setCloseButtonBackground();
        }
    }

    /**
     * The ad page is read from a local file in the advertising cache dir that matches this
     * campaign.
     */
    private void loadData() {
        PlayableAdsFragment fragment = weakFragment.get();
        if(fragment != null) {
            File dir = MRGSAdvertisingUtils.getCacheDir(fragment.getActivity());
            fragment.showAdsFromFilePath(MRGSAdvertisingUtils.getPlayableAdsLocalFilePath(campaign, dir));
        }
    }

    /**
     * Shows the campaign's cached background image, if there is one, behind the loading page;
     * onPageFinished hides it again.
     */
    private void loadBackground() {
        PlayableAdsFragment fragment = weakFragment.get();
        if(fragment != null) {
            File dir = MRGSAdvertisingUtils.getCacheDir(fragment.getActivity());
            Optional<String> playableAdsBackground = MRGSAdvertisingUtils.getPlayableAdsBackground(campaign, dir);
            if (playableAdsBackground.isPresent()) {
                loadImageBannerFromPath(playableAdsBackground.get());
            }

            MRGSLog.vp("PlayableAdsController show campaign id: " + campaign.getId() + " image path: " + playableAdsBackground.orElse("none"));
        }
    }

    /**
     * The image is decoded off the main thread, and the result is shown only if it is present and
     * the fragment still exists.
     */
    private void loadImageBannerFromPath(final String path) {

        MRGSAction<BitmapDrawable> action = new MRGSAction<BitmapDrawable>() {
            @Override
            public void execute(@NonNull Optional<BitmapDrawable> drawable) {
                if (drawable.isPresent()) {
                    PlayableAdsFragment fragment = weakFragment.get();
                    if (drawable.isPresent() && fragment != null) {
                        fragment.showImageBackground(drawable.get());
                    }
                }
            }
        };

        MRGSThreadUtil.invokeInBackground(createLoadingImageTask(path), action);
    }

    /**
     * Back goes through the same check as the close button, so it is ignored while the countdown
     * is running.
     */
    public void onBackPressed() {
        onCloseButtonClick();
    }

    /**
     * When a pause has cancelled and cleared the timers, they are rebuilt from the saved remaining
     * seconds and started here. After onViewCreated the close timer already exists, so it waits
     * for onPageFinished instead. A saved value of 0 finishes at once and unlocks the button.
     */
    public void onResume() {
        bannerClickEnabled = true;
        if(closeButtonTimer == null) {
            createCloseButtonTimer(secondsLeft);
            closeButtonTimer.start();
        }
        if(sendCampaignShowEventTimer == null && campaign != null) {
            createSendShowEventTimer(sendingShowEventCountdown);
            sendCampaignShowEventTimer.start();
        }
    }

    /**
     * Clearing both timers is what lets onResume know it must recreate them.
     */
    public void onPause() {
        cancelCloseButtonTimer();
        cancelSendShowEventTimer();
    }

    private void setCloseButtonProgress(int progress) {
        PlayableAdsFragment fragment = weakFragment.get();
        if(fragment != null) {
            fragment.setCloseButtonProgress(progress);
        }
    }

    private void setCloseButtonText(String text) {
        PlayableAdsFragment fragment = weakFragment.get();
        if(fragment != null) {
            fragment.setCloseButtonText(text);
        }
    }

    private void hideCloseButton() {
        PlayableAdsFragment fragment = weakFragment.get();
        if(fragment != null) {
            fragment.hideCloseButton();
        }
    }

    private void showCloseButton() {
        PlayableAdsFragment fragment = weakFragment.get();
        if(fragment != null) {
            fragment.showCloseButton();
        }
    }


    private void hideBackground() {
        PlayableAdsFragment fragment = weakFragment.get();
        if(fragment != null) {
            fragment.hideImageBackground();
        }
    }


    private void showProgressBar() {
        PlayableAdsFragment fragment = weakFragment.get();
        if(fragment != null) {
            fragment.showProgressBar();
        }
    }

    private void hideProgressBar() {
        PlayableAdsFragment fragment = weakFragment.get();
        if(fragment != null) {
            fragment.hideProgressBar();
        }
    }

    /**
     * User-initiated close, so it is reported with uncompleted set to false.
     */
    public void onCloseButtonClick() {
        if(closeButtonEnabled) {
            close(false);
        }
    }

    /**
     * Dismisses the fragment, reports the show event whether or not its countdown finished, and
     * broadcasts the result locally. skipped is always false here; uncompleted is true only for
     * load errors or a missing campaign.
     */
    private void close(boolean uncompleted) {
        PlayableAdsFragment fragment = weakFragment.get();
        if(fragment != null) {
            fragment.dismiss();
            if(campaign != null) {
                advertisingLifeCycle.sendShowCampaignEvent();
            }
            Intent callback  = new Intent("ru.pelraro.mrgs.advertising.callback");
            if(payload.isPresent()) {
                callback.putExtra("ru.pelraro.mrgs.advertising.callback.payload", payload.get());
            }
            callback.putExtra("ru.pelraro.mrgs.advertising.callback.skipped", false);
            callback.putExtra("ru.pelraro.mrgs.advertising.callback.uncompleted", uncompleted);
            if(campaign != null) {
                callback.putExtra("campaign_id", campaign.getId());
            }
            LocalBroadcastManager.getInstance(fragment.getActivity()).sendBroadcast(callback);
        }
    }

    /**
     * The click event is sent before the browser is launched, so it is recorded even when no
     * activity can open the link. In that case bannerClickEnabled stays true and a later click may
     * try again.
     */
    private void openStoreLink() {
        PlayableAdsFragment fragment = weakFragment.get();
        if(fragment != null && bannerClickEnabled) {
            try {
                MRGSLog.vp("MRGSAdvertising openStoreLink: "+ url);
                advertisingLifeCycle.sendAdvertisingClicked(fragment.getActivity());
                fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                bannerClickEnabled = false;
            } catch (ActivityNotFoundException e) {
                MRGSLog.vp("MRGSAdvertising openStoreLink error: browser not found");
            }
        }
    }

    /**
     * Forwards the page's console output to the log as "LEVEL - message".
     */
    private class ChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            String message = String.format("%s - %s", consoleMessage.messageLevel(), consoleMessage.message());
            MRGSLog.vp("PlayableAdsController WebView Console: " + message);
            return super.onConsoleMessage(consoleMessage);
        }
    }

    private class PlayableAdsWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        /**
         * Hides the spinner and background, then shows the close button and starts the countdowns.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            hideProgressBar();
            hideBackground();
            showCloseButton();
            // both are null while paused; onResume starts them again
            if (closeButtonTimer != null) {
                closeButtonTimer.start();
            }
            if (sendCampaignShowEventTimer != null) {
                sendCampaignShowEventTimer.start();
            }
        }

        /**
         * Any page load error reports a content loading metric for the campaign and closes the ad
         * as uncompleted.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            AdvertisingMetrics.contentLoadingError(campaign.getId());
            close(true);
        }
    }

    // Exposed to the ad page under the "FbPlayableAd" and "mraid" names.
    private class JavaScriptInterface {

        /**
         * Both bridge methods lead to openStoreLink, so both are limited by the same
         * one-click-per-resume flag.
         */
        @JavascriptInterface
        public void openStoreUrl() {
            MRGSLog.d("JavaScriptInterface openStoreUrl");
            openStoreLink();
        }

        @JavascriptInterface
        public void onCTAClick(){
            MRGSLog.d("JavaScriptInterface onCTAClick");
            openStoreLink();
        }

    }

}
