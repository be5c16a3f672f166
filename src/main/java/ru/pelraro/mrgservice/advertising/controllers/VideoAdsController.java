/*
 * Plays a cached video advertising campaign inside a VideoAdsFragment and manages everything
 * around it: the close-button countdown, a timer that sends the campaign show event, mute state on
 * the music stream, clicks that open the campaign link, and an optional image banner shown after
 * the video. showAds packs the campaign as JSON into the fragment arguments, and the constructor
 * parses it back. The public callbacks onViewCreated, onVideoPrepared, onVideoComplete, onPause,
 * onResume and the click handlers drive the state held in the fields. The fragment is held only
 * weakly, and every UI call checks it, so calls made after it is gone do nothing.
 */
package ru.pelraro.mrgservice.advertising.controllers;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;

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
import ru.pelraro.mrgservice.advertising.VideoAdsFragment;
import ru.pelraro.mrgservice.utils.MRGSAction;
import ru.pelraro.mrgservice.utils.MRGSImageUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * Listens for seek completion so that playback starts only after the player has moved to the saved
 * position.
 */
public class VideoAdsController implements MediaPlayer.OnSeekCompleteListener {

    private static final String CAMPAIGN_KEY = "campaign";
    private static final String PAYLOAD_KEY = "payload";
    private static final int ROUND_CORNER_RADIUS = 10;
    private MRGSAdvertisingCampaign campaign;
    private AudioManager audioManager;
    private Optional<String> payload = Optional.empty();
    /**
     * Becomes true only when the close countdown finishes or the video completes; until then
     * onCloseButtonClick and the back button do nothing.
     */
    private boolean closeButtonEnabled;
    private boolean bannerClickEnabled;
    /**
     * A weak reference keeps the controller from holding the fragment alive, so each access must
     * be null-checked.
     */
    private WeakReference<VideoAdsFragment> weakFragment;
    private MRGSAdvertisingLifeCycle advertisingLifeCycle;
    /**
     * Absolute wall-clock time in milliseconds before which video touches are ignored.
     */
    private long disableClicksUntil;

    private CountDownTimer closeButtonTimer;
    private CountDownTimer sendCampaignShowEventTimer;

    private Optional<BitmapDrawable> imageBanner = Optional.empty();

    /**
     * Prevents a late onVideoPrepared from restarting the close countdown once the video has
     * ended.
     */
    private boolean videoComplete;
    private String url;
    private int skipSeconds;
    /**
     * Whole seconds left on the close countdown, kept so that onResume and onVideoPrepared can
     * continue it instead of starting over.
     */
    private int secondsLeft;
    /**
     * Seconds left before the show event is sent; the timer updates it each second and sets it to
     * 0 once the event has been sent.
     */
    private int sendingShowEventCountdown;
    /**
     * Music stream volume saved before muting, so that unMuteAudio can restore it; 0 means there
     * is nothing to restore.
     */
    private int volume = 0;
    /**
     * Playback position in milliseconds saved on pause and sought to when the player is prepared
     * again.
     */
    private int stopPosition = 0;
    private MediaPlayer mediaPlayer;

    /**
     * Reads the campaign JSON and optional payload from the fragment arguments and derives the
     * timing values from the campaign; the campaign must be present and parse to a non-null
     * object, or the ad is closed as uncompleted.
     */
    public VideoAdsController(VideoAdsFragment fragment, Bundle args) {
        String campaignJson = args.getString(CAMPAIGN_KEY);
        if (campaignJson == null) {
            MRGSLog.vp("VideoAdsController can not extract campaign from intent");
            close(true);
            return;
        }
        payload = Optional.ofNullable(args.getString(PAYLOAD_KEY));
        weakFragment = new WeakReference<>(fragment);
        campaign = MRGSAdvertisingCampaign.fromMRGSMap(MRGSJson.mapWithString(campaignJson));
        advertisingLifeCycle = new MRGSAdvertisingLifeCycle(campaign, payload);
        if (campaign != null) {
            skipSeconds = campaign.getSkipSeconds();
            // The cast truncates toward zero; for example, skip seconds of 10 and a send-time
            // factor of 0.5 give a countdown of 5, while a product below 1 gives 0 and no timer is
            // created in onViewCreated.
            sendingShowEventCountdown = (int) (skipSeconds * campaign.getSendTime());
            // For example, a campaign click delay of 3 seconds lets video touches open the link
            // only 3000 ms after construction.
            disableClicksUntil = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(campaign.getClickInSeconds());
            url = campaign.getLink();
        } else {
            MRGSLog.vp("VideoAdsController can not extract campaign from json");
            close(true);
        }
    }

    /**
     * Serializes the campaign into the fragment arguments under the keys the constructor reads
     * back, so the campaign survives fragment recreation; a null payload is stored as a missing
     * value and becomes an empty Optional.
     */
    public static void showAds(Activity activity, MRGSAdvertisingCampaign campaign, final String payload) {
        FragmentManager fm = activity.getFragmentManager();
        VideoAdsFragment fragment = new VideoAdsFragment();
        Bundle bundle = new Bundle();
        bundle.putString(CAMPAIGN_KEY, campaign.toMRGSMap().asJsonString());
        bundle.putString(PAYLOAD_KEY, payload);
        fragment.setArguments(bundle);
        fragment.show(fm, VideoAdsController.class.getSimpleName());
    }

    /**
     * Resolves the cached video and image files for the campaign, starts the banner decode in the
     * background, and hands the video path to the fragment for playback.
     */
    private void loadData() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            File dir = MRGSAdvertisingUtils.getCacheDir(fragment.getActivity());
            String videoLocalFilePath = MRGSAdvertisingUtils.getVideoLocalFilePath(campaign, dir);
            Optional<String> imageLocalFilePath = Optional.ofNullable(MRGSAdvertisingUtils.getImageLocalFilePath(campaign, dir));
            // The image is optional; without one, the video ends with only the close button shown.
            if (imageLocalFilePath.isPresent()) {
                loadImageBannerFromPath(imageLocalFilePath.get());
            }
            MRGSLog.vp("VideoAdsController show campaign id: " + campaign.getId() + " video path: " + videoLocalFilePath);
            MRGSLog.vp("VideoAdsController show campaign id: " + campaign.getId() + " image path: " + imageLocalFilePath.orElse("none"));
            fragment.showVideoAdFromPath(videoLocalFilePath);
        }
    }

    /**
     * The decode runs off the main thread, and the result is then stored in imageBanner and shown
     * if the fragment still exists.
     */
    private void loadImageBannerFromPath(final String path) {
        MRGSThreadUtil.invokeInBackground(createLoadingImageTask(path), new MRGSAction<Optional<BitmapDrawable>>() {
            @Override
            public void execute(Optional<Optional<BitmapDrawable>> bitmapDrawableOptional) {
                // An absent outer value is reported as a content loading error, while an empty
                // inner value just leaves the campaign without a banner.
                if (bitmapDrawableOptional.isPresent()) {
                    imageBanner = bitmapDrawableOptional.get();
                    VideoAdsFragment fragment = weakFragment.get();
                    if (imageBanner.isPresent() && fragment != null) {
                        fragment.showImageAdDrawable(imageBanner.get());
                    }
                } else {
                    AdvertisingMetrics.contentLoadingError(campaign.getId());
                }
            }
        });
    }

    /**
     * Reads only the image bounds first, then decodes a bitmap scaled against the screen size; it
     * returns empty if the bounds are empty, the fragment is gone, or scaling fails.
     */
    private Callable<Optional<BitmapDrawable>> createLoadingImageTask(final String path) {
        return new Callable<Optional<BitmapDrawable>>() {
            @Override
            public Optional<BitmapDrawable> call() throws Exception {
                VideoAdsFragment fragment = weakFragment.get();
                Rect bitmapSize = MRGSImageUtils.getBitmapSize(path);
                // The fragment is captured at call time because its activity supplies the
                // resources for the drawable.
                if (!bitmapSize.isEmpty() && fragment != null) {
                    int screenWidth = MRGSDevice.instance().getScreenWidth();
                    int screenHeight = MRGSDevice.instance().getScreenHeight();
                    Optional<Bitmap> bitmap = MRGSImageUtils.loadScaledBitmapFromFilePath(path, bitmapSize.width(), bitmapSize.height(), screenWidth, screenHeight);
                    if (bitmap.isPresent()) {
                        BitmapDrawable drawable = new BitmapDrawable(fragment.getActivity().getResources(), bitmap.get());
                        return Optional.of(drawable);
                    }
                }
                return Optional.empty();
            }
        };
    }

    /**
     * Sets up the show-event timer, reads the starting volume so the mute icon matches the stream
     * state, then loads media; the order matters because initAudio must run before isMuted.
     */
    public void onViewCreated() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null && campaign != null) {
            if (sendingShowEventCountdown > 0) {
                createSendShowEventTimer(sendingShowEventCountdown);
            }
            initAudio();
            if (isMuted()) {
                fragment.showMutedButton();
            } else {
                fragment.showUnmutedButton();
            }
            loadData();
        }
    }

    /**
     * Cancelling both timers sets them to null, which is how onResume knows to rebuild them from
     * the saved remaining time.
     */
    public void onPause() {
        cancelCloseButtonTimer();
        cancelSendShowEventTimer();
        saveCurrentPosition();
    }

    /**
     * Re-enables one link-opening video touch each time the screen resumes, for example when the
     * user returns from the opened link.
     */
    public void onResume() {
        bannerClickEnabled = true;
        // The countdown is rebuilt from whole seconds, so a remaining 2.7 s resumes as 2 s.
        if (closeButtonTimer == null && secondsLeft > 0) {
            createCloseButtonTimer(secondsLeft);
            closeButtonTimer.start();
        }
        // When the countdown is already 0, the new zero-length timer finishes at once, and its
        // onFinish calls sendShowCampaignEvent.
        if (sendCampaignShowEventTimer == null && campaign != null) {
            createSendShowEventTimer(sendingShowEventCountdown);
            sendCampaignShowEventTimer.start();
        }
    }

    public void onBackPressed() {
        onCloseButtonClick();
    }

    /**
     * Restores the volume, dismisses the fragment, and reports the result through a local
     * broadcast carrying the payload, the campaign id and whether the ad was left uncompleted.
     */
    private void close(boolean uncompleted) {
        unMuteAudio();
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.dismiss();
            // Sent on close regardless of whether the show-event timer has already fired.
            if (campaign != null) {
                advertisingLifeCycle.sendShowCampaignEvent();
            }
            final Intent intent = new Intent("ru.pelraro.mrgs.advertising.callback");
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

    /**
     * The click is reported before the view intent is started, so it is recorded even when no
     * activity can open the link.
     */
    private void openStoreLink() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            try {
                MRGSLog.vp("MRGSAdvertising openStoreLink: " + url);
                advertisingLifeCycle.sendAdvertisingClicked(fragment.getActivity());
                fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                MRGSLog.vp("MRGSAdvertising openStoreLink error: browser not found");
            }
        }
    }

    /**
     * getCurrentPosition can throw if the player is in an invalid state; the exception is logged
     * and the previous position is kept.
     */
    private void saveCurrentPosition() {
        if (mediaPlayer != null) {
            try {
                stopPosition = mediaPlayer.getCurrentPosition();
            } catch (Exception e) {
                MRGSLog.vp("saveCurrentPosition: " + e.getMessage());
            }
        }
    }

    /**
     * An absent audio manager counts as unmuted.
     */
    private boolean isMuted() {
        return audioManager != null && audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
    }

    /**
     * Saves the current volume before zeroing it so that unmuting returns to the user's level.
     */
    private void muteAudio() {
        if (audioManager != null) {
            volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.showMutedButton();
        }
    }

    private void unMuteAudio() {
        if (audioManager != null) {
            // A saved volume of 0, meaning the stream was already silent at start, leaves the
            // stream untouched.
            if (volume > 0) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            }
        }
        VideoAdsFragment fragment = weakFragment.get();
        // close can come from the constructor, before the fragment has its view
        if (fragment != null && fragment.getView() != null) {
            fragment.showUnmutedButton();
        }
    }

    /**
     * Seeking rather than starting directly: playback begins in onSeekComplete, once the player is
     * at stopPosition.
     */
    private void startVideo() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.seekTo(stopPosition);
            } catch (Exception e) {
                MRGSLog.vp("seekTo: " + e.getMessage());
            }
        }
    }

    private void initAudio() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            this.audioManager = (AudioManager) fragment.getActivity().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            }
        }
    }

    private void setCloseButtonProgress(int progress) {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.setCloseButtonProgress(progress);
        }
    }

    private void setCloseButtonText(String text) {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.setCloseButtonText(text);
        }
    }

    /**
     * Creates a timer only when none exists, so repeated calls keep the running timer; callers
     * must call start themselves.
     */
    private void createCloseButtonTimer(int seconds) {
        if (closeButtonTimer == null) {
            final long millis = TimeUnit.SECONDS.toMillis(seconds);
            // A 16 ms tick gives about 60 updates per second for a smooth progress ring.
            int timerInterval = 16;
            closeButtonTimer = new CountDownTimer(millis, timerInterval) {
                @Override
                public void onTick(long millisUntilFinished) {
                    setCloseButtonCountdown(millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    // When the countdown runs out, the close button becomes enabled.
                    setCloseButtonBackground();
                }
            };
        }
    }

    /**
     * Ignored while the countdown runs, so the ad cannot be closed before the skip time.
     */
    public void onCloseButtonClick() {
        if (closeButtonEnabled) {
            close(false);
        }
    }

    public void onImageClick() {
        openStoreLink();
    }

    public void onMuteButtonClick() {
        if (isMuted()) {
            unMuteAudio();
        } else {
            muteAudio();
        }
    }

    /**
     * Unlike the close timer, this timer is started as soon as it is created.
     */
    private void createSendShowEventTimer(int seconds) {
        long millis = TimeUnit.SECONDS.toMillis(seconds);
        if (sendCampaignShowEventTimer == null) {
            sendCampaignShowEventTimer = new CountDownTimer(millis, TimeUnit.SECONDS.toMillis(1)) {
                @Override
                public void onTick(long millisUntilFinished) {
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

    /**
     * Setting the field to null lets createCloseButtonTimer build a fresh timer later.
     */
    private void cancelCloseButtonTimer() {
        if (closeButtonTimer != null) {
            closeButtonTimer.cancel();
            closeButtonTimer = null;
        }
    }

    private void cancelSendShowEventTimer() {
        if (sendCampaignShowEventTimer != null) {
            sendCampaignShowEventTimer.cancel();
            sendCampaignShowEventTimer = null;
        }
    }

    /**
     * Updates the saved seconds, the label and the progress ring on each tick, and keeps the
     * button disabled while time remains.
     */
    private void setCloseButtonCountdown(long millisUntilFinished) {
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
        secondsLeft = (int) seconds;
        // Progress is the remaining fraction of the full skip time; for example, 2500 ms left of 5
        // seconds gives 50.
        int progress = (int) (((float) millisUntilFinished / TimeUnit.SECONDS.toMillis(skipSeconds)) * 100);
        closeButtonEnabled = false;
        // Seconds are shown rounded up, so 2500 ms left displays as 3 and the label never shows 0
        // while the timer is still running.
        setCloseButtonText(String.valueOf(seconds + 1));
        setCloseButtonProgress(progress);
    }

    /**
     * Needs both the click delay to have passed and a fresh resume; after one link opens, further
     * touches are ignored until the next onResume.
     */
    public void onVideoTouch() {
        if (System.currentTimeMillis() >= disableClicksUntil && bannerClickEnabled) {
            openStoreLink();
            bannerClickEnabled = false;
        }
    }

    /**
     * Starts playback once the seek from startVideo finishes; a player in a bad state throws, and
     * the error is only logged.
     */
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        try {
            mp.start();
        } catch (Exception e) {
            MRGSLog.vp("startVideo: " + e.getMessage());
        }
    }

    /**
     * Swaps the video for the image banner when one has loaded, then enables the close button
     * regardless of the countdown.
     */
    public void onVideoComplete(MediaPlayer mp) {
        videoComplete = true;
        cancelCloseButtonTimer();
        secondsLeft = 0;
        if (isCampaignHasImageBanner()) {
            hideMuteButton();
            showImageBanner();
            hideVideoView();
        }
        showCloseButton();
        setCloseButtonBackground();
        // Dropping the player reference makes saveCurrentPosition a no-op, and with stopPosition
        // reset, any later preparation plays from the start.
        mediaPlayer = null;
        stopPosition = 0;
    }

    /**
     * Keeps the player, seeks to the saved position, and starts or continues the close countdown.
     */
    public void onVideoPrepared(MediaPlayer mp) {
        mediaPlayer = mp;
        mp.setOnSeekCompleteListener(this);
        startVideo();
        showMuteButton();
        // No skip delay configured: the close button becomes active at the end of the video
        if (skipSeconds == 0) {
            // For example, a 12300 ms video gives ceil(12.3) = 13 seconds.
            skipSeconds = (int) Math.ceil(mp.getDuration() / 1000f);
        }
        // Skipped once the close button is enabled or the video has ended, so the countdown never
        // runs twice.
        if (!closeButtonEnabled && !videoComplete && skipSeconds > 0) {
            // Continues from the saved seconds after a pause, otherwise starts the full skip time.
            int countdown = secondsLeft > 0 ? secondsLeft : skipSeconds;
            createCloseButtonTimer(countdown);
            showCloseButton();
            closeButtonTimer.start();
        }
        // Calls start again on the show-event timer if one exists, which makes its countdown begin
        // again from the value it was created with.
        if (sendCampaignShowEventTimer != null) {
            sendCampaignShowEventTimer.start();
        }
    }

    private boolean isCampaignHasImageBanner() {
        return imageBanner.isPresent();
    }

    /**
     * Marks the close button enabled as well as restyling it, so both the countdown end and the
     * video end make it active.
     */
    private void setCloseButtonBackground() {
        closeButtonEnabled = true;
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.setCloseButtonBackground();
        }
    }

    private void hideImageBanner() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.hideVideoView();
        }
    }

    /**
     * Does nothing when no banner has loaded.
     */
    private void showImageBanner() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null && imageBanner.isPresent()) {
            fragment.showImageBanner();
        }
    }

    private void hideVideoView() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.hideVideoView();
        }
    }

    private void showVideoView() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.showVideoView();
        }
    }

    private void hideMuteButton() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.hideMuteButton();
        }
    }

    private void hideCloseButton() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.hideCloseButton();
        }
    }

    private void showMuteButton() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.showMuteButton();
        }
    }

    private void showCloseButton() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.showCloseButton();
        }
    }
}
