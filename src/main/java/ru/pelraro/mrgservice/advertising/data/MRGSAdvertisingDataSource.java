package ru.pelraro.mrgservice.advertising.data;

import java.io.File;

import ru.pelraro.mrgservice.advertising.MRGSAdvertisingUtils;

/**
 * What the roller's adapter shows: one cached image per campaign of the roller.
 */
public class MRGSAdvertisingDataSource {

    private final MRGSAdvertisingSlider slider;
    private final File cacheDir;

    public MRGSAdvertisingDataSource(MRGSAdvertisingSlider slider, File cacheDir) {
        this.slider = slider;
        this.cacheDir = cacheDir;
    }

    public int getCount() {
        return slider.getCampaigns().size();
    }

    /** @return the cached image of the campaign at this position, or null when it has none */
    public String getImagePath(int position) {
        return MRGSAdvertisingUtils.getImageLocalFilePath(slider.getCampaigns().get(position), cacheDir);
    }
}
