/*
 * Persists the advert history list as a JSON string under a single key in private
 * SharedPreferences, and reads it back. read returns an empty list when nothing is stored or
 * parsing yields no list. write serializes each item with toMRGSMap, in list order, and replaces
 * the whole stored value.
 */
package ru.pelraro.mrgservice.advertising.history;

import static androidx.annotation.RestrictTo.Scope.LIBRARY;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

@RestrictTo(LIBRARY)
public class AdvertHistoryStorage implements HistoryStorage<List<AdvertHistoryItem>> {

    private static final String PREF_NAME = "piligrim.history";
    private static final String SHOWED_ADVERTS_KEY = "showed_adverts";
    @NonNull
    private final Context context;

    public AdvertHistoryStorage(@NonNull Context context) {
        this.context = context;
    }

    @NonNull
    private SharedPreferences pref() {
        // The preferences are looked up on each call instead of being cached. MODE_PRIVATE limits
        // access to this app.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }


    @NonNull
    @Override
    public List<AdvertHistoryItem> read() {
        List<AdvertHistoryItem> result = new ArrayList<>();

        String jsonStr = pref().getString(SHOWED_ADVERTS_KEY, "");
        // When nothing has been saved yet, the empty default returns an empty list without
        // parsing.
        if (MRGSStringUtils.isEmpty(jsonStr)) {
            return result;
        }

        MRGSList list = MRGSJson.listWithString(jsonStr);
        if (list != null) {
            // The raw cast treats each list element as an MRGSMap in the shape written by write().
            for (MRGSMap item : (Iterable<MRGSMap>) (Iterable) list) {
                result.add(AdvertHistoryItem.fromMRGSMap(item));
            }
        }
        return result;
    }

    @Override
    public void write(@NonNull List<AdvertHistoryItem> data) {
        MRGSList jList = new MRGSList(data.size());
        for (AdvertHistoryItem item : data) {
            jList.add(item.toMRGSMap());
        }

        // apply() updates the in-memory preferences at once and writes to disk asynchronously,
        // with no result reported.
        pref().edit().putString(SHOWED_ADVERTS_KEY, MRGSJson.stringWithList(jList)).apply();
    }
}
