package ru.pelraro.mrgservice.advertising;

import android.content.Context;
import android.webkit.WebSettings;

import androidx.annotation.Nullable;

import java.io.File;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * Where the media of a campaign are kept: one folder per campaign in the app's cache, filled by
 * MRGSAdvertImpl before the campaign is shown and read by the controllers.
 */
public class MRGSAdvertisingUtils {

    private static final String CACHE_FOLDER = "mrgs_advertising";
    private static final String IMAGE_FILE = "image";
    private static final String VIDEO_FILE = "video";
    private static final String PLAYABLE_ZIP = "playable.zip";
    private static final String PLAYABLE_FOLDER = "playable";
    private static final String PLAYABLE_ENTRY = "index.html";

    public static File getCacheDir(Context context) {
        File dir = new File(context.getCacheDir(), CACHE_FOLDER);
        dir.mkdirs();
        return dir;
    }

    public static File getCampaignDir(MRGSAdvertisingCampaign campaign, File cacheDir) {
        return new File(cacheDir, campaign.getId());
    }

    /** @return the image's file when the campaign has one, else null */
    @Nullable
    public static String getImageLocalFilePath(MRGSAdvertisingCampaign campaign, File cacheDir) {
        return campaign.getImageUrl() == null ? null : new File(getCampaignDir(campaign, cacheDir), IMAGE_FILE).getAbsolutePath();
    }

    public static String getVideoLocalFilePath(MRGSAdvertisingCampaign campaign, File cacheDir) {
        return new File(getCampaignDir(campaign, cacheDir), VIDEO_FILE).getAbsolutePath();
    }

    public static String getPlayableAdsZipFilePath(MRGSAdvertisingCampaign campaign, File cacheDir) {
        return new File(getCampaignDir(campaign, cacheDir), PLAYABLE_ZIP).getAbsolutePath();
    }

    public static String getPlayableAdsFolderPath(MRGSAdvertisingCampaign campaign, File cacheDir) {
        return new File(getCampaignDir(campaign, cacheDir), PLAYABLE_FOLDER).getAbsolutePath();
    }

    /** The playable's page: index.html at the top of its unpacked zip. */
    public static String getPlayableAdsLocalFilePath(MRGSAdvertisingCampaign campaign, File cacheDir) {
        return new File(getPlayableAdsFolderPath(campaign, cacheDir), PLAYABLE_ENTRY).getAbsolutePath();
    }

    /** The playable's image, shown while its page loads. */
    public static Optional<String> getPlayableAdsBackground(MRGSAdvertisingCampaign campaign, File cacheDir) {
        return Optional.ofNullable(getImageLocalFilePath(campaign, cacheDir));
    }

    public static Optional<String> getUserAgent(Context context) {
        try {
            return Optional.ofNullable(WebSettings.getDefaultUserAgent(context));
        } catch (RuntimeException e) {
            MRGSLog.error("MRGSAdvertisingUtils can not get user agent", e);
            return Optional.empty();
        }
    }
}
