/*
 * Keeps a process-wide record of shown campaigns and rollers as two maps keyed by id, each with a
 * view time, and drops entries older than seven days. The constructor loads saved items from a
 * HistoryStorage and prunes them. Each save replaces the entry for its id with the current time,
 * then writes the full pruned list back to storage. Time comes from an injected supplier, and the
 * public methods synchronize on the instance.
 */
package ru.pelraro.mrgservice.advertising.history;

import static androidx.annotation.RestrictTo.Scope.LIBRARY;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.advertising.MRGSAdvertisingCampaign;
import ru.pelraro.mrgservice.utils.optional.Supplier;

@RestrictTo(LIBRARY)
public class AdvertHistoryManager {

    private static volatile AdvertHistoryManager instance;
    private Map<String, AdvertHistoryItem> showedRollers = new HashMap<>();
    private Map<String, AdvertHistoryItem> showedCampaigns = new HashMap<>();
    /**
     * 7 * 24 * 60 * 60 = 604800 seconds, which is seven days.
     */
    static final long ADVERT_HISTORY_STORE_TIME = 7 * 24 * 60 * 60;// days * hours * minutes * seconds
    @NonNull
    private HistoryStorage<List<AdvertHistoryItem>> storage;
    @NonNull
    private Supplier<Integer> currentTimeProvider;


    /**
     * Restoring has to come before pruning so that stale persisted items are removed from memory
     * at start-up; the pruned state reaches storage on the next save.
     */
    AdvertHistoryManager(@NonNull HistoryStorage<List<AdvertHistoryItem>> storage, @NonNull Supplier<Integer> currentTimeProvider) {
        this.storage = storage;
        this.currentTimeProvider = currentTimeProvider;
        restore();
        removeOutdatedHistoryItems();
    }

    private static AdvertHistoryManager create() {
        AdvertHistoryStorage storage = new AdvertHistoryStorage(MRGService.getAppContext());
        CurrentTimeProvider currentTimeProvider = new CurrentTimeProvider();
        return new AdvertHistoryManager(storage, currentTimeProvider);
    }

    /**
     * Double-checked lazy creation: the volatile field lets a thread that sees a non-null instance
     * skip the lock, and the second check inside the lock stops two threads from both creating
     * one.
     */
    public static AdvertHistoryManager getInstance() {
        AdvertHistoryManager result = instance;
        if (result == null) {
            synchronized (AdvertHistoryManager.class) {
                result = instance;
                if (result == null) {
                    result = create();
                    instance = result;
                }
            }

        }
        return result;
    }

    /**
     * An item expires once its view time plus the store time is at or before now: an item viewed
     * at 1000 is removed when now is 605800 or later. The int view time is widened to long by the
     * addition.
     */
    private void removeOutdatedHistoryItems() {
        long currentTime = currentTimeProvider.get();

        // The loop walks a copy of the values because removing from a HashMap while iterating its
        // own view would throw ConcurrentModificationException.
        for (AdvertHistoryItem item : new ArrayList<>(showedRollers.values())) {
            if (item.viewTimeSeconds + ADVERT_HISTORY_STORE_TIME <= currentTime) {
                showedRollers.remove(item.campaignId);
            }
        }

        for (AdvertHistoryItem item : new ArrayList<>(showedCampaigns.values())) {
            if (item.viewTimeSeconds + ADVERT_HISTORY_STORE_TIME <= currentTime) {
                showedCampaigns.remove(item.campaignId);
            }
        }
    }

    /**
     * Every type other than ROLLER goes into showedCampaigns. Because both maps are keyed by id, a
     * later item with the same id replaces an earlier one.
     */
    private void restore() {
        List<AdvertHistoryItem> advertHistoryItemList = storage.read();
        for (AdvertHistoryItem item : advertHistoryItemList) {
            if (item.campaignType != AdvertHistoryItem.CampaignType.ROLLER) {
                showedCampaigns.put(item.campaignId, item);
            } else {
                showedRollers.put(item.campaignId, item);
            }
        }
    }

    /**
     * Not synchronized itself; it is reached only from the synchronized public saveCampaign, which
     * holds the lock.
     */
    private void saveCampaign(@NonNull String campaignId, @NonNull AdvertHistoryItem.CampaignType type) {
        AdvertHistoryItem item = AdvertHistoryItem.create(campaignId, type, currentTimeProvider.get());
        showedCampaigns.remove(campaignId);
        showedCampaigns.put(item.campaignId, item);

        // getShowedAdverts prunes first, so the write never persists expired items.
        storage.write(getShowedAdverts());
    }

    @NonNull
    public synchronized List<AdvertHistoryItem> getShowedAdverts() {
        removeOutdatedHistoryItems();
        List<AdvertHistoryItem> list = new ArrayList<>(showedCampaigns.values());
        list.addAll(showedRollers.values());
        return list;
    }

    public synchronized void saveCampaign(@NonNull MRGSAdvertisingCampaign campaign) {
        // Every content type except STATIC is recorded as VIDEO.
        AdvertHistoryItem.CampaignType type = campaign.getType() == MRGSAdvertisingCampaign.ContentType.STATIC
                ? AdvertHistoryItem.CampaignType.STATIC
                : AdvertHistoryItem.CampaignType.VIDEO;
        saveCampaign(campaign.getId(), type);
    }

    /**
     * A roller is stored under its id with the current time, which replaces and refreshes any
     * earlier view, and the whole history is then persisted.
     */
    public synchronized void saveRoller(@NonNull String rollerId) {
        AdvertHistoryItem item = AdvertHistoryItem.create(rollerId, AdvertHistoryItem.CampaignType.ROLLER, currentTimeProvider.get());
        showedRollers.remove(item.campaignId);
        showedRollers.put(item.campaignId, item);

        storage.write(getShowedAdverts());
    }
}
