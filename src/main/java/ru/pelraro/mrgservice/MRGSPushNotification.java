package ru.pelraro.mrgservice;

import android.app.NotificationManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;


/**
 * Local push-notification wrapper: what {@link MRGSNotificationCenter#addLocalPush} schedules.
 * It is stored as JSON ({@link #getJson()}) and read back with {@link #create(String)}.
 */
public class MRGSPushNotification {
    private static final int DEFAULT_VISIBILITY = -1000;

    private final MRGSMap data;

    /**
     @param id      - notification id (also the alarm's request code).
     @param title   - title; null means the application label.
     @param message - notification text.
     @param date    - when to show it, in seconds since 1970 (as {@link MRGS#timeUnix()}).
     */
    public MRGSPushNotification(int id, @Nullable String title, @NonNull String message, long date) {
        this(new MRGSMap());
        data.put("id", id);
        data.put("title", title);
        data.put("message", message);
        data.put("date", date);
    }

    /** A moment as the SDK counts time: seconds since 1970. */
    public static final class UnixTime {
        private final long seconds;

        UnixTime(long seconds) {
            this.seconds = seconds;
        }

        /** Seconds since 1970. */
        public long getTime() {
            return seconds;
        }
    }

    private MRGSPushNotification(@NonNull MRGSMap data) {
        this.data = data;
    }

    public static @Nullable MRGSPushNotification create(@Nullable String json) {
        final MRGSMap map = MRGSJson.mapWithString(json);
        return map == null ? null : new MRGSPushNotification(map);
    }

    public @NonNull String getJson() {
        return data.asJsonString();
    }

    private int getInt(String key, int defaultValue) {
        final Object value = data.get(key);
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    private @Nullable String getString(String key) {
        final Object value = data.get(key);
        return value == null ? null : value.toString();
    }

    private @NonNull MRGSMap getMap(String key) {
        final Object value = data.get(key);
        if (!(value instanceof MRGSMap)) {
            data.put(key, new MRGSMap());
        }
        return (MRGSMap) data.get(key);
    }

    public int getId() {
        return getInt("id", 0);
    }

    public @Nullable String getTitle() {
        return getString("title");
    }

    public @Nullable String getMessage() {
        return getString("message");
    }

    public @NonNull UnixTime getDate() {
        final Object value = data.get("date");
        return new UnixTime(value instanceof Number ? ((Number) value).longValue() : 0L);
    }

    /** Small icon (drawable or mipmap name); the centre's push icon unless set. */
    public @NonNull String getIcon() {
        final String icon = getString("icon");
        return icon != null ? icon : MRGSNotificationCenterImpl.getInstance().getPushIcon();
    }

    public void setIcon(@Nullable String icon) {
        data.put("icon", icon);
    }

    /** Large icon (drawable or mipmap name); the centre's large push icon unless set. */
    public @Nullable String getLargeIcon() {
        final String icon = getString("largeIcon");
        return icon != null ? icon : MRGSNotificationCenterImpl.getInstance().getPushLargeIcon();
    }

    public void setLargeIcon(@Nullable String largeIcon) {
        data.put("largeIcon", largeIcon);
    }

    /** A raw resource name, "default" or null. */
    public @Nullable String getSound() {
        return getString("sound");
    }

    public void setSound(@Nullable String sound) {
        data.put("sound", sound);
    }

    public int getBadgeNumber() {
        return getInt("badge", 0);
    }

    public void setBadgeNumber(int badge) {
        data.put("badge", badge);
    }

    /** 0: no group. */
    public int getGroupId() {
        return getInt("groupId", 0);
    }

    public @Nullable String getGroupTitle() {
        return getString("groupTitle");
    }

    public @Nullable String getGroupMessage() {
        return getString("groupMessage");
    }

    /**
     Shows notifications of one group as one summary.

     @param groupId      - group id (not 0).
     @param groupTitle   - summary title.
     @param groupMessage - summary text.
     */
    public void setGroup(int groupId, @Nullable String groupTitle, @Nullable String groupMessage) {
        data.put("groupId", groupId);
        data.put("groupTitle", groupTitle);
        data.put("groupMessage", groupMessage);
    }

    /** Layout resource id of a custom view; 0: none. */
    public int getCustomViewId() {
        return getInt("customViewId", 0);
    }

    public void setCustomViewId(int layoutId) {
        data.put("customViewId", layoutId);
    }

    /** Id of a TextView inside the custom view that shows the group's count. */
    public int getCustomGroupCounterId() {
        return getInt("customGroupCounterId", 0);
    }

    public void setCustomGroupCounterId(int viewId) {
        data.put("customGroupCounterId", viewId);
    }

    /** One of NotificationCompat.VISIBILITY_*; -1000 when not set. */
    public int getVisibility() {
        return getInt("visibility", DEFAULT_VISIBILITY);
    }

    public void setVisibility(int visibility) {
        data.put("visibility", visibility);
    }

    /** View id (as a decimal string) to drawable id. */
    public @NonNull MRGSMap getCustomImage() {
        return getMap("customImage");
    }

    public void setCustomImage(int viewId, int drawableId) {
        getCustomImage().put(String.valueOf(viewId), drawableId);
    }

    /** View id (as a decimal string) to string resource id. */
    public @NonNull MRGSMap getCustomText() {
        return getMap("customText");
    }

    public void setCustomText(int viewId, int stringId) {
        getCustomText().put(String.valueOf(viewId), stringId);
    }

    /** View id (as a decimal string) to text. */
    public @NonNull MRGSMap getCutomTextStrings() {
        return getMap("customTextStrings");
    }

    public void setCustomTextString(int viewId, @NonNull String text) {
        getCutomTextStrings().put(String.valueOf(viewId), text);
    }

    /** Handed to the delegate when the notification is received or clicked. */
    public @Nullable MRGSMap getDeveloperPayload() {
        final Object value = data.get("developerPayload");
        return value instanceof MRGSMap ? (MRGSMap) value : null;
    }

    public void setDeveloperPayload(@Nullable MRGSMap developerPayload) {
        data.put("developerPayload", developerPayload);
    }

    public @Nullable String getChannelId() {
        return getString("channelId");
    }

    public @Nullable String getChannelName() {
        return getString("channelName");
    }

    public void setChannel(@Nullable String channelId, @Nullable String channelName) {
        data.put("channelId", channelId);
        data.put("channelName", channelName);
    }

    public @Nullable String getChannelGroupId() {
        return getString("channelGroupId");
    }

    public @Nullable String getChannelGroupName() {
        return getString("channelGroupName");
    }

    public void setChannelGroup(@Nullable String channelGroupId, @Nullable String channelGroupName) {
        data.put("channelGroupId", channelGroupId);
        data.put("channelGroupName", channelGroupName);
    }

    @Override
    public String toString() {
        return "MRGSPushNotification" + getJson();
    }

    /** Notification channel wrapper (Android 8.0+). */
    public static class MRGSPushNotificationChannel {
        public String Id;
        public String Name;
        public String Description;
        public String Group;
        /** A raw resource name when creating; the sound's URI when read back. */
        public String Sound;
        public int Importance = NotificationManager.IMPORTANCE_DEFAULT;
        public boolean ShowLights;
        public boolean ShouldVibrate;

        @Override
        public String toString() {
            return "MRGSPushNotificationChannel{Id=" + Id + ", Name=" + Name + ", Description=" + Description
                    + ", Group=" + Group + ", Sound=" + Sound + ", Importance=" + Importance
                    + ", ShowLights=" + ShowLights + ", ShouldVibrate=" + ShouldVibrate + "}";
        }
    }

    /** Notification channel group wrapper (Android 8.0+). */
    public static class MRGSPushNotificationChannelsGroup {
        public String Id;
        public String Name;

        @Override
        public String toString() {
            return "MRGSPushNotificationChannelsGroup{Id=" + Id + ", Name=" + Name + "}";
        }
    }
}
