/*
 * Shows a multi-campaign slider in a SliderAdsFragment and reports per-campaign events as the user
 * swipes and taps. The constructor decodes the slider JSON and builds the data source and
 * RecyclerView adapter over the advertising cache dir. This controller is the adapter's click
 * listener and the snap helper's listener. Each campaign gets one MRGSAdvertisingLifeCycle, kept
 * in a map by id, and a SparseBooleanArray makes sure each position's show event is sent once. The
 * close button stays hidden for the slider's skip time, and taps are ignored until its click delay
 * has passed since construction.
 */
package ru.pelraro.mrgservice.advertising.controllers;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.SparseBooleanArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSTransferManager;
import ru.pelraro.mrgservice.advertising.MRGSAdvertisingCampaign;
import ru.pelraro.mrgservice.advertising.MRGSAdvertisingLifeCycle;
import ru.pelraro.mrgservice.advertising.MRGSAdvertisingSnapHelper;
import ru.pelraro.mrgservice.advertising.MRGSAdvertisingUtils;
import ru.pelraro.mrgservice.advertising.SliderAdsFragment;
import ru.pelraro.mrgservice.advertising.data.MRGSAdvertisingDataSource;
import ru.pelraro.mrgservice.advertising.data.MRGSAdvertisingSlider;
import ru.pelraro.mrgservice.advertising.data.MRGSAdvertisingSliderAdapter;
import ru.pelraro.mrgservice.advertising.history.AdvertHistoryManager;
import ru.pelraro.mrgservice.advertising.requests.AdevertisingShowRollerRequest;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class SliderAdsController implements MRGSAdvertisingSnapHelper.OnSnapListener, MRGSAdvertisingSliderAdapter.OnItemClickListener {

    private static final String CAMPAIGN_KEY = "campaign";
    private static final String PAYLOAD_KEY = "payload";

    private final MRGSAdvertisingDataSource datasource;
    private final MRGSAdvertisingSliderAdapter adapter;
    private final MRGSAdvertisingSlider slider;
    private final Optional<String> payload;
    /**
     * Positions whose show event has already been sent; unset positions read as false.
     */
    private final SparseBooleanArray showed = new SparseBooleanArray();

    private final WeakReference<SliderAdsFragment> fragment;
    @Nullable private CountDownTimer timer;

    /**
     * Keyed by campaign id, so campaigns that share an id also share one life cycle.
     */
    private HashMap<String, MRGSAdvertisingLifeCycle> campaignsLifeCycle = new HashMap<>();
    private MRGSAdvertisingCampaign clickedCampaign;
    private boolean bannerClickEnabled;
    /**
     * Absolute wall-clock time before which taps are ignored.
     */
    private final long disableClicksUntil;

    /**
     * The fragment's activity must be available here, because the cache dir and adapter are built
     * from it. Example: clickInSeconds 3 ignores taps for 3000 ms after construction.
     */
    public SliderAdsController(final SliderAdsFragment fragment, final Bundle args) {
        String jsonSlider = args.getString(CAMPAIGN_KEY);
        payload = Optional.ofNullable(args.getString(PAYLOAD_KEY));
        slider = MRGSAdvertisingSlider.fromMRGSMap(MRGSJson.mapWithString(jsonSlider));
        this.fragment = new WeakReference<>(fragment);

        File dir = MRGSAdvertisingUtils.getCacheDir(fragment.getActivity());
        datasource = new MRGSAdvertisingDataSource(slider, dir);
        adapter = new MRGSAdvertisingSliderAdapter(fragment.getActivity(), datasource, this);
        disableClicksUntil = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(slider.getClickInSeconds());
    }

    public static void showAds(@NonNull Activity activity, @NonNull MRGSAdvertisingSlider slider, @Nullable String payload) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        SliderAdsFragment adsFragment = new SliderAdsFragment();
        Bundle args = new Bundle();
        args.putString(SliderAdsController.CAMPAIGN_KEY, slider.toMRGSMap().asJsonString());
        args.putString(SliderAdsController.PAYLOAD_KEY, payload);

        adsFragment.setArguments(args);
        adsFragment.show(fragmentManager, SliderAdsController.class.getSimpleName());
    }

    /**
     * Creates the life cycle for a campaign on first use and returns the same instance on later
     * shows and clicks.
     */
    private MRGSAdvertisingLifeCycle getLifeCycleForCampaign(MRGSAdvertisingCampaign campaign) {
        MRGSAdvertisingLifeCycle lifeCycle = campaignsLifeCycle.get(campaign.getId());

        if(lifeCycle == null) {
            lifeCycle = new MRGSAdvertisingLifeCycle(campaign, payload);
            campaignsLifeCycle.put(campaign.getId(), lifeCycle);
        }

        return lifeCycle;
    }

    /**
     * With skipSeconds 0 or less, the close button is left as it is. Otherwise it is hidden, and a
     * timer whose tick interval equals its length only uses onFinish to show it again.
     */
    private void hideCloseButtonIfNeeded() {
        final SliderAdsFragment activeFragment = fragment.get();

        if(slider.getSkipSeconds() > 0 && activeFragment != null) {
            activeFragment.hideCloseButton();
            timer = new CountDownTimer(TimeUnit.SECONDS.toMillis(slider.getSkipSeconds()), TimeUnit.SECONDS.toMillis(slider.getSkipSeconds())) {
                @Override
                public void onTick(long millisUntilFinished) {}

                @Override
                public void onFinish() {
                    activeFragment.showCloseButton();
                }
            }.start();
        }
    }

    /**
     * Cancelling the timer stops a pending onFinish from showing the button on a dismissed
     * fragment. The broadcast carries only the slider flag, with no payload or campaign id.
     */
    public void close(boolean uncompleted) {
        if(timer != null) {
            timer.cancel();
        }

        final SliderAdsFragment fragment = this.fragment.get();
        if(fragment != null) {
            Intent intent = new Intent("ru.pelraro.mrgs.advertising.callback");
            intent.putExtra("ru.pelraro.mrgs.advertising.callback.slider", true);
            LocalBroadcastManager.getInstance(fragment.getActivity()).sendBroadcast(intent);
            fragment.dismiss();
        }
    }

    /**
     * Unlike the playable ad, back closes the slider at once, even while the close button is still
     * hidden.
     */
    public void onBackPressed() {
        close(false);
    }


    public void onStart() {
        adapter.onStart();
    }

    public void onStop() {
        adapter.onStop();
    }

    /**
     * A tap opens the store only after the click delay and once per resume. The flag is cleared
     * even if no browser could be launched.
     */
    @Override
    public void onItemClickAtPosition(View view, int position) {
        if(System.currentTimeMillis() >= disableClicksUntil && bannerClickEnabled) {
            final List<MRGSAdvertisingCampaign> campaigns = slider.getCampaigns();
            clickedCampaign = campaigns.get(position);
            openStoreLink(clickedCampaign);
            bannerClickEnabled = false;
        }
    }

    @Override
    public void onSnapToPosition(int position) {
        onShowSliderAtPosition(position);
    }

    /**
     * The check against showed comes first, so a repeated snap to the same position sends nothing.
     * Positions past the end of the campaign list are ignored and are not recorded.
     */
    private void onShowSliderAtPosition(int position) {
        final List<MRGSAdvertisingCampaign> campaigns = slider.getCampaigns();

        if(!showed.get(position, false) && position < campaigns.size()) {
            showed.put(position, true);
            MRGSAdvertisingCampaign visibleCampaign = campaigns.get(position);
            getLifeCycleForCampaign(visibleCampaign).sendShowCampaignInSliderEvent(slider.getId());
        }
    }

    public void onResume() {
        bannerClickEnabled = true;
    }

    /**
     * The click event is sent before the browser is launched, so it is recorded even when
     * ActivityNotFoundException follows.
     */
    private void openStoreLink(MRGSAdvertisingCampaign campaign) {
        final SliderAdsFragment fragment = this.fragment.get();

        if(fragment != null) {
            try {
                MRGSLog.vp("MRGSAdvertising openStoreLink: " + campaign.getLink());
                getLifeCycleForCampaign(campaign).sendAdvertisingClicked(fragment.getActivity());
                fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(campaign.getLink())));
            } catch (ActivityNotFoundException e) {
                MRGSLog.vp("MRGSAdvertising openStoreLink error: browser not found");
            }
        }
    }

    /**
     * Queues the slider show request for sending and records the slider in the advert history.
     */
    private void sendSliderShowAction(String sliderId) {
        MRGSLog.function();

        MRGSTransferManager.addToSendingBuffer(AdevertisingShowRollerRequest.createRequest(sliderId));
        AdvertHistoryManager.getInstance().saveRoller(sliderId);
    }


    public MRGSAdvertisingDataSource getDatasource() {
        return datasource;
    }

    public RecyclerView.Adapter getSliderAdapter() {
        return adapter;
    }

    /**
     * Locks the close button, reports the slider itself as shown, then reports the first campaign
     * as shown.
     */
    public void onViewCreated() {
        hideCloseButtonIfNeeded();
        sendSliderShowAction(slider.getId());
        onShowSliderAtPosition(0);
    }
}
