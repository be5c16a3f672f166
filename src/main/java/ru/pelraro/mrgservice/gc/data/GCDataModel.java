/*
 * The game cards that GCSliderAdapter shows. A caller builds it from a list of games, one MRGSMap
 * each (keys below), and sets an OnItemLoadedListener (usually the adapter's notifyItemChanged).
 * The avatar, image and bonus icon are fetched from their URLs in the background and reported to
 * that listener on the UI thread, so the adapter binds the item again once it is complete.
 */
package ru.pelraro.mrgservice.gc.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.utils.MRGSAction;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * Positions index the list built in the constructor, so position i is the i-th game passed in;
 * every accessor calls items.get(position), so an out-of-range position throws
 * IndexOutOfBoundsException.
 */
public class GCDataModel {

    public static final String TITLE = "title";
    public static final String DESCRIPTION = "description";
    public static final String RATING = "rating";
    public static final String REGISTERED_TIME = "registered_time";
    public static final String LAST_LOGIN_TIME = "last_login_time";
    public static final String AVATAR = "avatar";
    public static final String IMAGE = "image";
    public static final String BONUS_TITLE = "bonus_title";
    public static final String BONUS_ICON = "bonus_icon";
    public static final String BONUS_ICON_START = "bonus_icon_start";
    public static final String BONUS_ICON_END = "bonus_icon_end";

    /**
     * Called with the position given to the load call, and only after a bitmap was decoded; failed
     * loads never reach it.
     */
    public interface OnItemLoadedListener {
        void onItemLoaded(int position);
    }

    /**
     * Per-game state: the source map, the decoded bitmaps (null until a load succeeds) and one
     * loading flag per bitmap; a flag is true while its fetch is running, stays true after a
     * success so that bitmap is fetched once, and goes back to false only on failure.
     */
    private static class Item {
        MRGSMap game;
        Bitmap avatar, image, bonusIcon;
        boolean completeLoaded, loadingAvatar, loadingImage, loadingBonusIcon;
    }

    private final List<Item> items = new ArrayList<>();
    /**
     * May stay null; loads that finish while it is null update the item but notify no one.
     */
    private OnItemLoadedListener listener;

    /**
     * @param games one map a game: title, description, rating (0-5), registered_time and
     *              last_login_time (unix seconds, 0 if the user has not played it), avatar and image
     *              (URLs), bonus_title, bonus_icon (URL) and bonus_icon_start/end (the characters of
     *              bonus_title that the icon replaces)
     */
    public GCDataModel(List<MRGSMap> games) {
        // Only the map references are kept, one Item per game, in list order.
        for (MRGSMap game : games) {
            Item item = new Item();
            item.game = game;
            items.add(item);
        }
    }

    public void setOnItemLoadedListener(OnItemLoadedListener listener) {
        this.listener = listener;
    }

    public int getItemsCount() {
        return items.size();
    }

    public String getTitle(int position) {
        return getString(position, TITLE);
    }

    public String getDescription(int position) {
        return getString(position, DESCRIPTION);
    }

    public float getRating(int position) {
        return getNumber(position, RATING).floatValue();
    }

    public boolean isRegistered(int position) {
        // True only for a positive numeric registered_time; a missing key, a non-numeric value or
        // 0 all give false.
        return getRegisteredTime(position) > 0;
    }

    public int getRegisteredTime(int position) {
        // intValue truncates, so a Double 1.7E9 becomes 1700000000 and a fraction such as 12.9
        // becomes 12.
        return getNumber(position, REGISTERED_TIME).intValue();
    }

    public int getLastLoginTime(int position) {
        return getNumber(position, LAST_LOGIN_TIME).intValue();
    }

    public boolean isBonusAvailable(int position) {
        // getString turns a missing title into "", so an absent bonus_title means no bonus; a
        // non-string value counts if its toString is non-empty.
        return MRGSStringUtils.isNotEmpty(getBonusTitle(position));
    }

    public String getBonusTitle(int position) {
        return getString(position, BONUS_TITLE);
    }

    public boolean hasBonusIcon(int position) {
        return MRGSStringUtils.isNotEmpty(getString(position, BONUS_ICON));
    }

    public int getBonusIconStartPos(int position) {
        return getNumber(position, BONUS_ICON_START).intValue();
    }

    public int getBonusIconEndPos(int position) {
        return getNumber(position, BONUS_ICON_END).intValue();
    }

    public Optional<Bitmap> getAvatarAtPosition(int position) {
        // Empty until loadAvatar has succeeded for this position, and empty again if a later load
        // failed.
        return Optional.ofNullable(items.get(position).avatar);
    }

    public Optional<Bitmap> getImageAtPosition(int position) {
        return Optional.ofNullable(items.get(position).image);
    }

    public Optional<Bitmap> getBonusIconAtPosition(int position) {
        return Optional.ofNullable(items.get(position).bonusIcon);
    }

    public void setCompleteLoaded(int position, boolean completeLoaded) {
        // Only the caller sets this flag; the load methods never change it.
        items.get(position).completeLoaded = completeLoaded;
    }

    public boolean isCompleteLoaded(int position) {
        return items.get(position).completeLoaded;
    }

    public void loadAvatar(final int position) {
        final Item item = items.get(position);
        // Repeated binds of the same item call this again, and the flag keeps a second fetch from
        // starting while one is running or after one succeeded.
        if (item.loadingAvatar) {
            return;
        }
        item.loadingAvatar = true;
        load(getString(position, AVATAR), 1, new MRGSAction<Bitmap>() {
            @Override
            public void execute(Optional<Bitmap> value) {
                // A failed load clears any earlier bitmap to null.
                item.avatar = value.orElse(null);
                // A failed load is tried again at the next bind.
                item.loadingAvatar = value.isPresent();
                loaded(position, value.isPresent());
            }
        });
    }

    public void loadImage(final int position) {
        final Item item = items.get(position);
        if (item.loadingImage) {
            return;
        }
        item.loadingImage = true;
        load(getString(position, IMAGE), 1, new MRGSAction<Bitmap>() {
            @Override
            public void execute(Optional<Bitmap> value) {
                item.image = value.orElse(null);
                // A failed load is tried again at the next bind.
                item.loadingImage = value.isPresent();
                loaded(position, value.isPresent());
            }
        });
    }

    public void loadBonusIconAtPosition(final int position, float scale) {
        final Item item = items.get(position);
        if (item.loadingBonusIcon) {
            return;
        }
        item.loadingBonusIcon = true;
        // Only the bonus icon is resized by the caller's scale; avatar and image pass 1, which
        // load treats as no resize.
        load(getString(position, BONUS_ICON), scale, new MRGSAction<Bitmap>() {
            @Override
            public void execute(Optional<Bitmap> value) {
                item.bonusIcon = value.orElse(null);
                // A failed load is tried again at the next bind.
                item.loadingBonusIcon = value.isPresent();
                loaded(position, value.isPresent());
            }
        });
    }

    /**
     * Failures are not reported to the listener, so the adapter keeps the item as it is until the
     * next bind retries.
     */
    private void loaded(int position, boolean success) {
        if (success && listener != null) {
            listener.onItemLoaded(position);
        }
    }

    private static void load(final String url, final float scale, MRGSAction<Bitmap> action) {
        MRGSThreadUtil.invokeInBackground(new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws Exception {
                // The whole response body is buffered in memory before decoding.
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                MRGSRestClient client = new MRGSRestClient(url);
                // Both connect and read time out after 30 000 ms.
                client.setConnectionTimeout(30_000);
                client.setSocketTimeout(30_000);
                client.setOutputStream(stream);
                client.Execute(MRGSRestClient.RequestMethod.GET);
                // Any status other than 200 returns null, so no bitmap is produced and nothing is
                // decoded.
                if (client.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    MRGSLog.error("GCDataModel can not load " + url + ": " + client.getResponseCode());
                    return null;
                }
                byte[] bytes = stream.toByteArray();
                // decodeByteArray returns null when the bytes are not a decodable image.
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                // Scale 0, negative or exactly 1 keeps the decoded size; otherwise each side is
                // rounded and clamped to at least 1, e.g. 64x48 at 0.5 gives 32x24 and 64 at 0.01
                // gives round(0.64)=1.
                if (bitmap != null && scale > 0 && scale != 1) {
                    bitmap = Bitmap.createScaledBitmap(bitmap,
                            Math.max(1, Math.round(bitmap.getWidth() * scale)),
                            Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
                }
                return bitmap;
            }
        }, action);
    }

    private String getString(int position, String key) {
        Object value = items.get(position).game.get(key);
        // A missing key gives "", never null; other values go through toString.
        return value != null ? value.toString() : "";
    }

    private Number getNumber(int position, String key) {
        Object value = items.get(position).game.get(key);
        // Anything that is not a Number, including numeric strings such as "4.5", reads as 0.
        return value instanceof Number ? (Number) value : 0;
    }
}
