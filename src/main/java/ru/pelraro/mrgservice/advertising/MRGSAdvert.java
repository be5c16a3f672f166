package ru.pelraro.mrgservice.advertising;

/**
 * An advertising placement of the game, made by MRGSAdvertisingFactory: it asks the server for a
 * campaign, downloads it, shows it in the current activity and tells its delegate what happened.
 * The delegate is called on the main thread.
 */
public interface MRGSAdvert {

    interface MRGSAdvertDelegate {
        /** A campaign was downloaded: showContent can show it. */
        void onAdvertisingLoaded(MRGSAdvert advert);

        /** No campaign could be had: the answer held none, or its media did not download. */
        void onAdvertisingLoadingError(MRGSAdvert advert);

        /**
         * The shown campaign was closed. For a roller campaignId is null.
         *
         * @param uncompleted true when it closed before its end
         */
        void onAdvertisingFinished(MRGSAdvert advert, String campaignId, String payload, boolean skipped, boolean uncompleted);
    }

    void setDelegate(MRGSAdvertDelegate delegate);

    /** Test campaigns (ignoring the watch history) are asked for instead of real ones. */
    void setTestMode(boolean testMode);

    /** Asks the server for a campaign and downloads it; the delegate learns the result. */
    void loadContent();

    boolean canShowContent();

    /**
     * Shows the loaded campaign in the current activity.
     *
     * @param payload handed back with the show event and to onAdvertisingFinished; may be null
     */
    void showContent(String payload);
}
