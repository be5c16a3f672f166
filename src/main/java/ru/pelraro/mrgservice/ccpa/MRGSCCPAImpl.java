/*
 * Decides CCPA status from the fetched country and applies the stored sharing preference to the
 * PrivacyMediator. The constructor builds the state, mediator and CountryFetcher, then syncs the
 * mediator; each change of the preference syncs it again. A lookup comes back through onCountryChanged and is stored as the under-CCPA
 * flag.
 */
package ru.pelraro.mrgservice.ccpa;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.mrgservice.ccpa.privacy.PrivacyMediator;
import ru.pelraro.mrgservice.data.Country;

public class MRGSCCPAImpl extends MRGSCCPA implements CountryFetcher.OnCountryChangedListener {
    private static final String CCPA_REQUIRED_COUNTRY = "US";
    private static final String CCPA_REQUIRED_REGION = "CA";
    private final PrivacyMediator mediator;
    private final MRGSCCPAState state;
    private final CountryFetcher countryFetcher;

    public MRGSCCPAImpl(@NonNull Activity activity) {
        state = new MRGSCCPAState(activity);
        mediator = new PrivacyMediator(activity);
        countryFetcher = new CountryFetcher(this);
        // Must follow the state and mediator assignments, since it reads one and calls the other.
        updateMediator();
    }

    /**
     * True only for country US with region CA, ignoring case; with the constant on the left, a
     * null field gives false.
     */
    private boolean isCalifornia(@NonNull Country country) {
        return CCPA_REQUIRED_COUNTRY.equalsIgnoreCase(country.country) &&
            CCPA_REQUIRED_REGION.equalsIgnoreCase(country.region);
    }

    /**
     * Not-sharing calls preventShareData on every run and records it. Otherwise allowShareData
     * runs only if that record is set, so users who never opted out cause no mediator call.
     */
    private void updateMediator() {
        final boolean isNotSharing = getCCPAUserPreference() == USER_PREFERENCE_NOT_SHARING;
        if (isNotSharing) {
            Log.v("MRGSGDPR", "Disabling all external SDKs CCPA settings");
            state.setDisabledExternalSDKs(true);
            mediator.preventShareData();
        } else if (state.hasDisabledExternalSDKs()) {
            Log.v("MRGSGDPR", "Enabling all external SDKs CCPA settings");
            state.setDisabledExternalSDKs(false);
            mediator.allowShareData();
        }
    }

    /**
     * Once the stored flag is true no lookup happens, so it stays true.
     */
    @Override public void fetchCountyIfNeeded() {
        if (!isUnderCCPA()) {
            countryFetcher.fetchCountry();
        } else {
            Log.v("MRGSGDPR", "Skip fetch a country cause: User already under CCPA");
        }
    }

    @Override public int getCCPAUserPreference() {
        return state.getCCPAPreference();
    }

    @Override public boolean isUnderCCPA() {
        return state.isUnderCCPA();
    }

    /**
     * A null country, sent when every attempt failed, leaves the stored flag unchanged.
     */
    @Override public void onCountryChanged(@Nullable Country country) {
        if (country != null) {
            Log.v("MRGSGDPR", String.format(
                "Received country and region info for CCPA - country: %s, region: %s",
                country.country, country.region)
            );
            state.setUnderCCPA(isCalifornia(country));
        }
    }

    /**
     * Persists the value and applies it to the mediator at once.
     */
    @Override public void setCCPAUserPreference(@CCPAPreference int CCPAUserPreference) {
        state.setCCPAPreference(CCPAUserPreference);
        updateMediator();
    }
}
