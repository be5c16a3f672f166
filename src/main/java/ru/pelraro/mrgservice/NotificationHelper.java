/*
 * Builds and posts Android notifications from two sources: an Intent whose extras describe a local
 * notification, and a remote push map whose "aps" and "params" values are JSON strings. The
 * factory methods check that the notification type is enabled (and, for remote, that "aps" parses)
 * before constructing a subclass, which parses its source into the shared fields of
 * MRGSNotification in its constructor. show() notifies a delegate first and then, only when the
 * app is not active, ensures the channel group and then the channel exist before building and
 * posting the notification. The builder calls back into each subclass for the content intent and
 * optional custom layout. Local notifications are also registered with a grouping store and may be
 * posted as a group summary instead.
 */
package ru.pelraro.mrgservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.pelraro.mrgservice.utils.MRGSResources;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

@SuppressWarnings("WeakerAccess")
class NotificationHelper {

    /**
     * Prefix for log lines written by the two factory methods.
     */
    private static final String TAG = "NotificationHelper";

    /**
     * Returns null when local notifications are disabled in the notification center, so callers
     * must handle null. Otherwise the intent's extras are parsed at once by the LocalNotification
     * constructor.
     */
    @Nullable
    static MRGSNotification makeLocal(@NonNull final Context context, @NonNull final Intent intent) {
        if (!MRGSNotificationCenterImpl.getInstance().isNotificationsEnabled(MRGSNotificationCenter.NOTIFICATIONS_TYPE_LOCAL)) {
            MRGSLog.v(TAG + " local notifications are disabled");
            return null;
        }
        return new LocalNotification(context, intent);
    }

    /**
     * Returns null in three cases: remote notifications disabled, no "aps" entry, or an "aps"
     * value that MRGSJson cannot turn into a map. Passing these checks is what lets
     * RemoteNotification parse "aps" again without its own null handling.
     */
    @Nullable
    static MRGSNotification makeRemote(@NonNull final Context context, @NonNull final Map<String, String> map) {
        if (!MRGSNotificationCenterImpl.getInstance().isNotificationsEnabled(MRGSNotificationCenter.NOTIFICATIONS_TYPE_REMOTE)) {
            MRGSLog.v(TAG + " push notifications are disabled");
            return null;
        }

        final Set<String> keys = map.keySet();

        MRGSLog.v(TAG + " keyset is: " + keys);

        final String aps = map.get("aps");

        if (aps == null) {
            MRGSLog.v(String.format(TAG + " Receive push notification with wrong format: %s. Skip it.", map));
            return null;
        }

        // The parsed map is used only as a gate and then discarded; RemoteNotification parses the
        // same string again.
        final MRGSMap apsDictionary = MRGSJson.mapWithString(aps);
        if (apsDictionary == null) {
            MRGSLog.v(TAG + " Map with string " + aps + " returns null. Skip it.");
            return null;
        }

        return new RemoteNotification(context, map);
    }

    /**
     * Remote notification built from a flat string map: "ref" holds the decimal notification id,
     * and "aps" and "params" hold JSON text that is parsed into MRGSMap values.
     */
    private static class RemoteNotification extends MRGSNotification {

        private static final String TAG = RemoteNotification.class.getSimpleName() + ": ";

        /**
         * Keys looked up inside the parsed "aps" JSON object.
         */
        private static final String APS_KEY = "aps";
        private static final String APS_TITLE_KEY = "title";
        private static final String APS_MESSAGE_KEY = "alert";
        private static final String APS_CHANNEL_ID_KEY = "channelid";
        private static final String APS_CHANNEL_NAME_KEY = "channelname";
        private static final String APS_CHANNEL_GROUP_ID_KEY = "channelgroupid";
        private static final String APS_CHANNEL_GROUP_NAME_KEY = "channelgroupname";
        private static final String APS_BADGE_KEY = "badge";
        private static final String APS_SOUND_KEY = "sound";

        /**
         * Key in the outer data map whose value is the developer params JSON; the keys that follow
         * are looked up inside that object, and the last three inside its "custom_notification"
         * map.
         */
        private static final String PARAMS_KEY = "params";
        private static final String PARAMS_SMALL_ICON_KEY = "icon";
        private static final String PARAMS_LARGE_ICON_KEY = "largeIcon";
        private static final String PARAMS_VIBRATE_KEY = "vibrate";
        private static final String PARAMS_VISIBILITY_KEY = "visibility";
        private static final String NOTIFICATION_ID_KEY = "ref";
        private static final String PARAMS_CUSTOM_NOTIFICATION_KEY = "custom_notification";
        private static final String PARAMS_CUSTOM_NOTIFICATION_LAYOUT_KEY = "layout";
        private static final String PARAMS_CUSTOM_NOTIFICATION_IMAGES_KEY = "images";
        private static final String PARAMS_CUSTOM_NOTIFICATION_TEXTS_KEY = "texts";

        /**
         * A text entry exactly equal to one of these placeholders is replaced by this
         * notification's title or message in withTexts.
         */
        private static final String TITLE_TEMPLATE = "$TITLE$";
        private static final String MESSAGE_TEMPLATE = "$MESSAGE$";

        /**
         * Resource type names passed to Resources.getIdentifier when icon names are resolved.
         */
        private static final String TYPE_DRAWABLE = "drawable";
        private static final String TYPE_MIPMAP = "mipmap";

        /**
         * Raw params JSON kept unparsed so it can be put into the content intent as-is and parsed
         * again for the delegate.
         */
        @Nullable
        private String developerPayloadJson = null;
        /**
         * Stays null unless params contained "custom_notification"; customContentView returns null
         * while it is null.
         */
        @Nullable
        private MRGSMap customNotification = null;

        /**
         * Default icons are set before analiseData so that icon names in params override them only
         * when they resolve; a name that resolves to 0 leaves the default in place.
         */
        RemoteNotification(@NonNull final Context context, @NonNull final Map<String, String> data) {
            super(context);
            enableLights = true;
            setUpDefaultsNotificationIcon();
            analiseData(data);
        }

        /**
         * Each field falls back to a default when its key is absent. For example {"alert":"Hi"}
         * yields the app display name as title, message "Hi", channel "MRGS_DEFAULT_CHANNEL" in
         * group "MRGS_DEFAULT_CHANNEL_GROUP", and badge left at 0.
         */
        private void analiseAps(@NonNull final MRGSMap apsDict) {
            Object objTitle = apsDict.valueForKey(APS_TITLE_KEY);
            // The title falls back to the app display name when the value is missing, is not a
            // String, or is an empty string.
            if (objTitle instanceof String && !objTitle.equals("")) {
                this.title = (String) objTitle;
            } else {
                this.title = MRGSApplication.instance().getApplicationBundleDisplayName(this.context);
            }

            Object objMessage = apsDict.valueForKey(APS_MESSAGE_KEY);
            // Any JSON value is turned into text with toString, so a numeric alert of 5 becomes
            // "5".
            this.message = objMessage != null ? objMessage.toString() : null;

            Object objChannelId = apsDict.valueForKey(APS_CHANNEL_ID_KEY);
            this.channelId = objChannelId != null ? objChannelId.toString() : "MRGS_DEFAULT_CHANNEL";

            Object objChannelName = apsDict.valueForKey(APS_CHANNEL_NAME_KEY);
            this.channelName = objChannelName != null ? objChannelName.toString() : "Default";

            Object objChannelGroupId = apsDict.valueForKey(APS_CHANNEL_GROUP_ID_KEY);
            this.channelGroupId = objChannelGroupId != null ? objChannelGroupId.toString() : "MRGS_DEFAULT_CHANNEL_GROUP";

            Object objChannelGroupName = apsDict.valueForKey(APS_CHANNEL_GROUP_NAME_KEY);
            this.channelGroupName = objChannelGroupName != null ? objChannelGroupName.toString() : "Default";

            Object objBadge = apsDict.valueForKey(APS_BADGE_KEY);
            // Only an Integer value is taken; any other type leaves the badge at its default of 0.
            if (objBadge instanceof Integer) {
                this.badge = (Integer) objBadge;
            }

            Object objSound = apsDict.valueForKey(APS_SOUND_KEY);
            this.sound = objSound != null ? objSound.toString() : null;

        }

        /**
         * The "ref" value is parsed as a base-10 int, so "42" gives 42. That id keys both the
         * posted notification and the content PendingIntent. "aps" is parsed next, and params only
         * when present.
         */
        private void analiseData(@NonNull Map<String, String> data) {
            notificationId = Integer.parseInt(data.get(NOTIFICATION_ID_KEY));
            MRGSMap apsDict = MRGSJson.mapWithString(data.get(APS_KEY));
            analiseAps(apsDict);
            // The raw string is kept even if it later fails to parse; analiseParams then receives
            // null and changes nothing.
            developerPayloadJson = data.get(PARAMS_KEY);
            if (null != developerPayloadJson) {
                analiseParams(MRGSJson.mapWithString(developerPayloadJson));
            }
        }

        /**
         * Each override is applied only when its value has the expected type. Icon names are
         * resolved only as drawables here, while the defaults also try mipmap. A lookup result of
         * 0 means not found, so the previous icon is kept.
         */
        private void analiseParams(@Nullable MRGSMap params) {
            if (null != params) {

                Resources resources = context.getResources();

                Object objSmallIcon = params.valueForKey(PARAMS_SMALL_ICON_KEY);
                if (objSmallIcon instanceof String && !objSmallIcon.equals("")) {
                    final int id = resources.getIdentifier((String) objSmallIcon, TYPE_DRAWABLE, context.getPackageName());
                    smallIcon = id != 0 ? id : smallIcon;
                }

                Object objLargeIcon = params.valueForKey(PARAMS_LARGE_ICON_KEY);
                if (objLargeIcon instanceof String && !objLargeIcon.equals("")) {
                    final int id = resources.getIdentifier((String) objLargeIcon, TYPE_DRAWABLE, context.getPackageName());
                    largeIcon = id != 0 ? id : largeIcon;
                }

                Object objVibrate = params.valueForKey(PARAMS_VIBRATE_KEY);
                if (objVibrate instanceof Boolean) {
                    shouldVibrate = (Boolean) objVibrate;
                }

                Object objVisibility = params.valueForKey(PARAMS_VISIBILITY_KEY);
                if (objVisibility instanceof Integer) {
                    visibility = (Integer) objVisibility;
                }

                // Read with get and a cast; this stays null when params has no
                // "custom_notification" entry.
                customNotification = (MRGSMap) params.get(PARAMS_CUSTOM_NOTIFICATION_KEY);
            }
        }

        /**
         * Resolves the configured push icon names as drawables first and then as mipmaps. For
         * example, a name present only under mipmap gets 0 from the drawable lookup and the mipmap
         * id from the second lookup. A name found in neither stays 0.
         */
        private void setUpDefaultsNotificationIcon() {
            final Resources resources = context.getResources();

            String icon = MRGSNotificationCenterImpl.getInstance().getPushIcon();
            this.smallIcon = resources.getIdentifier(icon, TYPE_DRAWABLE, context.getPackageName());
            if (this.smallIcon == 0) {
                this.smallIcon = resources.getIdentifier(icon, TYPE_MIPMAP, context.getPackageName());
            }

            icon = MRGSNotificationCenterImpl.getInstance().getPushLargeIcon();
            this.largeIcon = resources.getIdentifier(icon, TYPE_DRAWABLE, context.getPackageName());
            if (this.largeIcon == 0) {
                this.largeIcon = resources.getIdentifier(icon, TYPE_MIPMAP, context.getPackageName());
            }
        }

        /**
         * The "images" map goes from view id name to drawable name. An entry is applied only when
         * both names resolve to non-zero ids; others are skipped silently.
         */
        private void withImages(RemoteViews remoteViews, MRGSMap customNotification) {
            final Object objImages = customNotification.get(PARAMS_CUSTOM_NOTIFICATION_IMAGES_KEY);
            if (objImages != null) {
                final MRGSMap images = (MRGSMap) objImages;
                for (Map.Entry<Object, Object> entry : images.entrySet()) {
                    final String imageId = (String) entry.getKey();
                    final String imageName = (String) entry.getValue();
                    final int resId = MRGSResources.getViewIdByName(context, imageId);
                    final int drawableId = MRGSResources.getDrawableIdByName(context, imageName);

                    if (resId != 0 && drawableId != 0) {
                        remoteViews.setImageViewResource(resId, drawableId);
                    }
                }
            }
        }

        /**
         * The "texts" map goes from view id name to text; for example {"header":"$TITLE$"} puts
         * this notification's title into the view named header. Entries whose view name does not
         * resolve are skipped.
         */
        private void withTexts(RemoteViews remoteViews, MRGSMap customNotification) {
            final Object objTexts = customNotification.get(PARAMS_CUSTOM_NOTIFICATION_TEXTS_KEY);
            if (objTexts != null) {
                final MRGSMap texts = (MRGSMap) objTexts;
                for (Map.Entry<Object, Object> entry : texts.entrySet()) {
                    final String textViewId = (String) entry.getKey();
                    final String text = (String) entry.getValue();
                    final int resId = MRGSResources.getViewIdByName(context, textViewId);

                    if (resId != 0) {
                        if (text.equals(TITLE_TEMPLATE)) {
                            remoteViews.setTextViewText(resId, title);
                        } else if (text.equals(MESSAGE_TEMPLATE)) {
                            remoteViews.setTextViewText(resId, message);
                        } else {
                            remoteViews.setTextViewText(resId, text);
                        }
                    }
                }
            }
        }

        /**
         * Called from show before the app-active check, so the delegate hears about every remote
         * notification even when none is posted. The payload is parsed again from the raw params
         * JSON, with a parse exception replaced by an empty map. The last argument is false here,
         * whereas LocalNotification passes true.
         */
        protected void callDelegate() {
            MRGSPushNotificationHandler.MRGSPushNotificationExDelegate delegate = MRGSPushNotificationHandler.getDelegate();
            if (delegate != null) {
                MRGSLog.v(TAG + " has delegate");
                MRGSMap developerPayload = new MRGSMap();
                if (null != developerPayloadJson) {
                    try {
                        developerPayload = MRGSJson.mapWithString(developerPayloadJson);
                        MRGSLog.v(developerPayload.asJsonString());
                    } catch (Exception e) {
                        developerPayload = new MRGSMap();
                        MRGSLog.v(TAG + " can not decode developerPayload");
                    }
                }
                delegate.receivedNotification(notificationId, title, message, developerPayload, false);
            } else {
                MRGSLog.v(TAG + " delegate is null");
            }
        }

        /**
         * Opens MRGSGCMActivity carrying title, message, id and the raw payload. The request code
         * is the notification id, and FLAG_UPDATE_CURRENT replaces the extras of an existing
         * PendingIntent with the same id. CLEAR_TOP with SINGLE_TOP delivers to an existing top
         * instance instead of starting a new one.
         */
        @NonNull
        @Override
        protected PendingIntent contentIntent() {
            Intent intent = new Intent(context, MRGSGCMActivity.class);
            intent.putExtra(MRGS_NOTIFICATION_TITLE_KEY, title);
            intent.putExtra(MRGS_NOTIFICATION_MESSAGE_KEY, message);
            intent.putExtra(MRGS_NOTIFICATION_ID_KEY, notificationId);
            if (null != developerPayloadJson) {
                intent.putExtra(MRGS_NOTIFICATION_DEVELOPER_PAYLOAD_KEY, developerPayloadJson);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            return PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        /**
         * Returns a layout only when params carried "custom_notification" and its "layout" name
         * resolves to a layout id. Otherwise it returns null and the builder keeps the standard
         * layout.
         */
        @Nullable
        @Override
        protected RemoteViews customContentView() {
            if (context != null && customNotification != null) {
                String layoutString = (String) customNotification.get(PARAMS_CUSTOM_NOTIFICATION_LAYOUT_KEY);
                int layout = MRGSResources.getLayoutByName(context, layoutString);
                if (layout == 0) {
                    return null;
                }

                // Images are applied before texts; both only set views that exist in the inflated
                // layout.
                final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layout);
                withImages(remoteViews, customNotification);
                withTexts(remoteViews, customNotification);
                return remoteViews;

            } else {
                return null;
            }
        }

        /**
         * The delegate always runs first. A notification is posted only when the app is not
         * active, under notificationId, so a later push with the same "ref" replaces the earlier
         * one.
         */
        @Override
        public void show() {
            callDelegate();

            if (!MRGService.instance()._isAppActive) {
                createChannelGroupIfNeeded();
                createChannelIfNeeded();
                final Notification notification = createNotification();
                final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                notificationManager.notify(notificationId, notification);
            } else {
                MRGSLog.v(TAG + " App is active. Server push will not be shown.");
            }
        }
    }

    /**
     * Local notification read entirely from intent extras under the base-class keys. Here icons,
     * layouts, images and text resources arrive as resource ids, not names.
     */
    private static class LocalNotification extends MRGSNotification {

        private static final String TAG = "LocalNotification";
        /**
         * Offset added to the notification id for the content PendingIntent's request code.
         */
        private static final int REQUEST_CODE_BASE = 1000;
        /**
         * Extra set to true in the content intent to mark it as coming from a local notification.
         */
        private static final String MRGS_NOTIFICATION_IS_LOCAL = "MRGSNotificationIsLocal";
        /**
         * Extra key carrying the group id in the delete broadcast.
         */
        private static final String EXTRA_GROUP_ID = "group_id";

        /**
         * 0 when the intent has no group id extra.
         */
        private int notificationGroupId = 0;
        @NonNull
        private final Intent data;
        @Nullable
        private String developerPayloadJson;
        /**
         * Never null: it is an empty map when the payload JSON is absent or cannot be parsed.
         */
        @NonNull
        private MRGSMap developerPayload;
        @Nullable
        private String groupTitle;
        @Nullable
        private String groupMessage;
        /**
         * View id inside the custom layout that shows the group count. 0 means there is no
         * counter, which also makes createGroupNotification build an inbox-style summary.
         */
        @IdRes
        private int customGroupCounterId = 0;

        /**
         * Lights and vibration are turned off, and analiseData never sets them, so local channels
         * are always created without them.
         */
        private LocalNotification(@NonNull final Context context, @NonNull final Intent intent) {
            super(context);
            this.data = intent;
            enableLights = false;
            shouldVibrate = false;
            analiseData();
        }

        /**
         * Channel fields are overwritten only when their extra is present, keeping the base
         * defaults otherwise. Visibility defaults to the DEFAULT_VISIBILITY sentinel, so
         * setVisibility is skipped. Icons default to 0, and a small icon of 0 is never passed to
         * the builder.
         */
        private void analiseData() {
            this.notificationId = data.getIntExtra(MRGS_NOTIFICATION_ID_KEY, 0);
            this.notificationGroupId = data.getIntExtra(MRGS_NOTIFICATION_GROUP_ID_KEY, 0);
            this.title = data.getStringExtra(MRGS_NOTIFICATION_TITLE_KEY);
            this.message = data.getStringExtra(MRGS_NOTIFICATION_MESSAGE_KEY);

            String channelId = data.getStringExtra(MRGS_NOTIFICATION_CHANNEL_ID_KEY);
            if (null != channelId) {
                this.channelId = channelId;
            }

            String channelName = data.getStringExtra(MRGS_NOTIFICATION_CHANNEL_NAME_KEY);
            if (null != channelName) {
                this.channelName = channelName;
            }

            String channelGroupId = data.getStringExtra(MRGS_NOTIFICATION_CHANNEL_GROUP_ID_KEY);
            if (null != channelGroupId) {
                this.channelGroupId = channelGroupId;
            }

            String channelGroupName = data.getStringExtra(MRGS_NOTIFICATION_CHANNEL_GROUP_NAME_KEY);
            if (null != channelGroupName) {
                this.channelGroupName = channelGroupName;
            }

            this.visibility = data.getIntExtra(MRGS_NOTIFICATION_CHANNEL_VISIBILITY_KEY, DEFAULT_VISIBILITY);

            this.smallIcon = data.getIntExtra(MRGS_NOTIFICATION_SMALL_ICON_KEY, 0);
            this.largeIcon = data.getIntExtra(MRGS_NOTIFICATION_LARGE_ICON_KEY, 0);
            this.sound = data.getStringExtra(MRGS_NOTIFICATION_SOUND_KEY);
            this.groupTitle = data.getStringExtra(MRGS_NOTIFICATION_GROUP_TITLE_KEY);
            this.groupMessage = data.getStringExtra(MRGS_NOTIFICATION_GROUP_MESSAGE_KEY);
            this.badge = data.getIntExtra(MRGS_NOTIFICATION_BADGE_KEY, 0);

            this.customGroupCounterId = data.getIntExtra(MRGS_NOTIFICATION_CUSTOM_GROUP_COUNTER_ID_KEY, 0);

            // A missing or unparsable payload ends up as an empty map, so the delegate and
            // grouping store never receive null.
            this.developerPayloadJson = data.getStringExtra(MRGS_NOTIFICATION_DEVELOPER_PAYLOAD_KEY);
            MRGSMap developerPayload = null;
            if (this.developerPayloadJson != null) {
                developerPayload = MRGSJson.mapWithString(this.developerPayloadJson);
            }

            if (developerPayload == null) {
                developerPayload = new MRGSMap();
            }

            this.developerPayload = developerPayload;
        }

        /**
         * Uses the local delegate held by the notification center and passes true as the last
         * argument. Nothing happens when no delegate is set.
         */
        @Override
        protected void callDelegate() {
            MRGSPushNotificationHandler.MRGSPushNotificationExDelegate delegate = MRGSNotificationCenterImpl.getInstance().getLocalDelegate();
            if (delegate != null) {
                delegate.receivedNotification(notificationId, title, message, this.developerPayload, true);
            }
        }

        /**
         * With a counter view id, the group is shown as the regular notification, whose custom
         * layout gets the count from withCounts. Otherwise an inbox style uses the group title and
         * message and lists the first six messages (positions 0 to 5); the rest are counted. For
         * example, 9 messages give 6 lines and the summary "+3 more".
         */
        private Notification createGroupNotification() {
            if (this.customGroupCounterId != 0) {
                return createNotification();
            } else {
                NotificationCompat.Builder builder = this.createNotificationBuilder(this.groupTitle, this.groupMessage);
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(builder);
                int currentPosition = 0;
                int summaryCount = 0;
                // Includes the current message, because show adds it to the grouping store before
                // this is called.
                List<String> groupMessages = MRGSPushNotificationGrouping.instance(context).getGroupMessages(this.notificationGroupId);
                for (String message : groupMessages) {
                    if (currentPosition <= 5) {
                        inboxStyle.addLine(message);
                    } else {
                        ++summaryCount;
                    }
                    ++currentPosition;
                }

                if (summaryCount > 0) {
                    String summaryText = "+" + summaryCount + " more";
                    inboxStyle.setSummaryText(summaryText);
                }
                Notification notification = inboxStyle.build();
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                return notification;
            }
        }

        /**
         * Like the remote intent, but it also carries the group id and the local marker. With the
         * offset, local id 5 uses request code 1005 and so does not share a PendingIntent with
         * remote id 5, whose code is 5.
         */
        @NonNull
        @Override
        protected PendingIntent contentIntent() {
            final Intent intent = new Intent(context, MRGSGCMActivity.class);
            intent.putExtra(MRGS_NOTIFICATION_TITLE_KEY, title);
            intent.putExtra(MRGS_NOTIFICATION_MESSAGE_KEY, message);
            intent.putExtra(MRGS_NOTIFICATION_ID_KEY, notificationId);
            intent.putExtra(MRGS_NOTIFICATION_GROUP_ID_KEY, notificationGroupId);
            intent.putExtra(MRGS_NOTIFICATION_IS_LOCAL, true);
            if (null != developerPayloadJson) {
                intent.putExtra(MRGS_NOTIFICATION_DEVELOPER_PAYLOAD_KEY, developerPayloadJson);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            final int requestCode = notificationId + REQUEST_CODE_BASE;
            return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        /**
         * Broadcast to MRGSNotificationDeleteReceiver carrying the group id, with the group id as
         * request code. FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for the same group
         * and creates a new one.
         */
        private PendingIntent deleteIntent() {
            final Intent intent = new Intent(context, MRGSNotificationDeleteReceiver.class);
            intent.putExtra(EXTRA_GROUP_ID, notificationGroupId);
            return PendingIntent.getBroadcast(context, notificationGroupId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        /**
         * Shows the counter only when the group holds more than one message: 3 messages show "3",
         * while a single message hides the view with GONE. Nothing is done when there is no
         * counter id.
         */
        private void withCounts(@NonNull RemoteViews remoteViews) {
            if (this.customGroupCounterId != 0) {
                final List<String> groupMessages = MRGSPushNotificationGrouping.instance(context).getGroupMessages(this.notificationGroupId);
                if (groupMessages.size() > 1) {
                    remoteViews.setTextViewText(this.customGroupCounterId, String.valueOf(groupMessages.size()));
                    remoteViews.setViewVisibility(this.customGroupCounterId, View.VISIBLE);
                } else {
                    remoteViews.setViewVisibility(this.customGroupCounterId, View.GONE);
                }
            }
        }

        /**
         * The extra is JSON mapping a decimal view id string to a drawable resource id, so {"12":
         * 34} sets image view 12 to drawable 34. A missing or empty extra changes nothing.
         */
        private void withImages(@NonNull RemoteViews remoteViews) {
            final String json = data.getStringExtra(MRGS_NOTIFICATION_CUSTOM_IMAGE_KEY);
            if (!TextUtils.isEmpty(json)) {
                final MRGSMap map = MRGSJson.mapWithString(json);
                for (Map.Entry<Object, Object> entry : map.entrySet()) {
                    final String id = (String) entry.getKey();
                    final int resId = Integer.parseInt(id);
                    final Integer imageId = (Integer) entry.getValue();
                    remoteViews.setImageViewResource(resId, imageId);
                }
            }
        }

        /**
         * Two passes over two extras. The first maps view ids to string resource ids that are
         * resolved through Resources.getString; the second maps view ids to literal text. A view
         * id present in both ends with the literal text, because the second pass runs later.
         */
        private void withTexts(@NonNull RemoteViews remoteViews) {
            String json = data.getStringExtra(MRGS_NOTIFICATION_CUSTOM_TEXT_KEY);
            if (!TextUtils.isEmpty(json)) {
                final MRGSMap map = MRGSJson.mapWithString(json);
                for (Map.Entry<Object, Object> entry : map.entrySet()) {
                    final String id = (String) entry.getKey();
                    final String text = context.getResources().getString((Integer) entry.getValue());
                    final int resId = Integer.parseInt(id);
                    remoteViews.setTextViewText(resId, text);
                }
            }

            json = data.getStringExtra(MRGS_NOTIFICATION_CUSTOM_TEXT_STRINGS_KEY);
            if (!TextUtils.isEmpty(json)) {
                final MRGSMap map = MRGSJson.mapWithString(json);
                for (Map.Entry<Object, Object> entry : map.entrySet()) {
                    final String id = (String) entry.getKey();
                    final String text = (String) entry.getValue();
                    final int resId = Integer.parseInt(id);
                    remoteViews.setTextViewText(resId, text);
                }
            }
        }

        @Override
        @Nullable
        protected RemoteViews customContentView() {
            // The layout resource id comes straight from the extras; 0 means no custom view.
            // Images, texts and then the counter are applied to it.
            final int layout = data.getIntExtra(MRGS_NOTIFICATION_CUSTOM_VIEW_ID_KEY, 0);
            if (layout != 0) {
                final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layout);
                withImages(remoteViews);
                withTexts(remoteViews);
                withCounts(remoteViews);
                return remoteViews;
            } else {
                return null;
            }
        }

        /**
         * The whole body is wrapped in a catch of Throwable, so any failure is logged and
         * removeLocalPush still runs afterwards. This happens whether the notification was posted,
         * skipped because the app is active, or failed.
         */
        @Override
        public void show() {
            try {
                callDelegate();

                if (!MRGService.instance()._isAppActive) {
                    Notification notification;

                    createChannelGroupIfNeeded();
                    createChannelIfNeeded();
                    final MRGSPushNotificationGrouping grouping = MRGSPushNotificationGrouping.instance(context);
                    // The message is added before isGroupVisible is checked, so the visibility
                    // decision and the summary both count this notification.
                    grouping.add(notificationGroupId, notificationId, developerPayload, message);
                    // For a visible group, the summary is posted under the grouping store's id for
                    // the group, replacing the previous summary; otherwise this notification is
                    // posted under its own id. Both paths attach the group's delete intent.
                    if (grouping.isGroupVisible(notificationGroupId)) {
                        notification = createGroupNotification();
                        notification.deleteIntent = deleteIntent();
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.notify(grouping.getNotificationId(notificationGroupId), notification);
                    } else {
                        notification = createNotification();
                        notification.deleteIntent = deleteIntent();
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.notify(notificationId, notification);
                    }

                    // Recorded only on the path where a notification was posted, not when the app
                    // is active.
                    MRGSMetrics.addMetric(-6, 1, 0, notificationId);

                    MRGSLog.v(TAG + " showNotification");

                } else {
                    MRGSLog.v(TAG + " App is active. Local push will not be shown.");
                }
            } catch (Throwable e) {
                MRGSLog.error(e);
            }

            MRGSNotificationCenterImpl.getInstance().removeLocalPush(notificationId);
        }
    }

    /**
     * Base holding the parsed notification fields, which subclasses fill in their constructors.
     * Its final helpers create the channel group and channel and build the notification. While
     * building, it calls the subclass's contentIntent and customContentView.
     */
    abstract static class MRGSNotification {
        /**
         * Intent extra keys: LocalNotification reads them from its source intent, and both
         * subclasses write some of them into content intents.
         */
        static final String MRGS_NOTIFICATION_ID_KEY = "MRGSNotificationId";
        static final String MRGS_NOTIFICATION_TITLE_KEY = "MRGSNotificationTitle";
        static final String MRGS_NOTIFICATION_MESSAGE_KEY = "MRGSNotificationMessage";
        static final String MRGS_NOTIFICATION_DEVELOPER_PAYLOAD_KEY = "MRGSNotificationDeveloperPayload";
        static final String MRGS_NOTIFICATION_GROUP_ID_KEY = "MRGSNotificationGroupId";
        static final String MRGS_NOTIFICATION_CHANNEL_ID_KEY = "MRGSLargeNotificationChannelId";
        static final String MRGS_NOTIFICATION_CHANNEL_NAME_KEY = "MRGSLargeNotificationChannelName";
        static final String MRGS_NOTIFICATION_CHANNEL_GROUP_ID_KEY = "MRGSLargeNotificationChannelGroupId";
        static final String MRGS_NOTIFICATION_CHANNEL_GROUP_NAME_KEY = "MRGSLargeNotificationChannelGroupName";
        static final String MRGS_NOTIFICATION_CHANNEL_VISIBILITY_KEY = "MRGSLargeNotificationChannelVisibility";
        static final String MRGS_NOTIFICATION_GROUP_TITLE_KEY = "MRGSNotificationGroupTitle";
        static final String MRGS_NOTIFICATION_GROUP_MESSAGE_KEY = "MRGSNotificationGroupMessage";
        static final String MRGS_NOTIFICATION_CUSTOM_IMAGE_KEY = "MRGSNotificationCustomImage";
        static final String MRGS_NOTIFICATION_CUSTOM_TEXT_KEY = "MRGSNotificationCustomText";
        static final String MRGS_NOTIFICATION_CUSTOM_TEXT_STRINGS_KEY = "MRGSNotificationCustomTextStrings";
        static final String MRGS_NOTIFICATION_CUSTOM_VIEW_ID_KEY = "MRGSNotificationCustomViewId";
        static final String MRGS_NOTIFICATION_CUSTOM_GROUP_COUNTER_ID_KEY = "MRGSNotificationCustomGroupCounterId";
        static final String MRGS_NOTIFICATION_SMALL_ICON_KEY = "MRGSNotificationIcon";
        static final String MRGS_NOTIFICATION_LARGE_ICON_KEY = "MRGSLargeNotificationIcon";
        static final String MRGS_NOTIFICATION_SOUND_KEY = "MRGSNotificationSound";
        static final String MRGS_NOTIFICATION_BADGE_KEY = "MRGSNotificationBadgeNumber";
        /**
         * Sentinel meaning visibility was not set. It lies outside NotificationCompat's visibility
         * values (-1, 0 and 1), so it cannot be confused with a real choice.
         */
        protected static final int DEFAULT_VISIBILITY = -1000;

        private static final String TAG = "MRGSNotification";

        protected Context context;
        protected int notificationId;
        protected @Nullable
        String message;

        protected @NonNull
        String title;

        protected @NonNull
        String channelId = "MRGS_DEFAULT_CHANNEL";
        protected @NonNull
        String channelName = "Default";
        protected @NonNull
        String channelGroupId = "MRGS_DEFAULT_CHANNEL_GROUP";
        protected @NonNull
        String channelGroupName = "Default";
        protected int badge = 0;
        protected @Nullable
        String sound = null;
        /**
         * Remote notifications keep both defaults of true; local ones turn both off in their
         * constructor.
         */
        protected boolean enableLights = true;
        protected boolean shouldVibrate = true;
        protected int visibility = DEFAULT_VISIBILITY;

        /**
         * Resource ids, where 0 means unresolved: a small icon of 0 is never set, and a large icon
         * bitmap is added only if it decodes.
         */
        protected @IdRes
        int smallIcon = 0;
        protected @IdRes
        int largeIcon = 0;

        /**
         * The private constructor means only classes nested in NotificationHelper can extend this.
         */
        private MRGSNotification(@NonNull final Context context) {
            this.context = context;
        }

        /**
         * For public visibility, the builder's current state is built as its own public version.
         * It is called last in createNotificationBuilder so that copy includes everything set
         * before it.
         */
        private void setPublicVersion(@NonNull NotificationCompat.Builder builder, int visibility) {
            if (visibility == NotificationCompat.VISIBILITY_PUBLIC) {
                builder.setPublicVersion(builder.build());
            }
        }

        /**
         * The sentinel leaves the builder's default visibility untouched.
         */
        private void setVisibility(@NonNull NotificationCompat.Builder builder, int visibility) {
            if (visibility != DEFAULT_VISIBILITY) {
                builder.setVisibility(visibility);
            }
        }

        protected abstract void callDelegate();

        @NonNull
        protected abstract PendingIntent contentIntent();

        /**
         * Creates the group only when it is missing, so the name of an existing group with the
         * same id is not updated. It runs before createChannelIfNeeded, because the new channel
         * records this group id.
         */
        protected final void createChannelGroupIfNeeded() {
            final MRGSNotificationCenter manager = MRGSNotificationCenterImpl.getInstance();
            if (!manager.isNotificationGroupExists(context, channelGroupId)) {
                final MRGSPushNotification.MRGSPushNotificationChannelsGroup group =
                        new MRGSPushNotification.MRGSPushNotificationChannelsGroup();
                group.Id = channelGroupId;
                group.Name = channelGroupName;

                manager.createNotificationChannelGroup(context, group);
                MRGSLog.v(TAG + " notification group created: " + channelGroupId);
            } else {
                MRGSLog.v(TAG + " notification group exists: " + channelGroupId);
            }
        }

        /**
         * Lights, vibration, sound and group are passed only when the channel is created, and an
         * existing channel with the same id is left unchanged. The sound is set on the channel
         * only when it is a non-empty string.
         */
        protected final void createChannelIfNeeded() {
            final MRGSNotificationCenter manager = MRGSNotificationCenterImpl.getInstance();
            if (!manager.isNotificationChannelExists(context, channelId)) {
                final MRGSPushNotification.MRGSPushNotificationChannel channel =
                        new MRGSPushNotification.MRGSPushNotificationChannel();
                channel.Id = channelId;
                channel.Name = channelName;
                channel.Group = channelGroupId;
                channel.ShowLights = this.enableLights;
                channel.ShouldVibrate = this.shouldVibrate;

                if (!MRGSStringUtils.isEmpty(sound)) {
                    channel.Sound = this.sound;
                }

                manager.createNotificationChannel(context, channel);
                MRGSLog.v(TAG + " notification channel created: " + channelId);
            } else {
                MRGSLog.v(TAG + " notification channel exists: " + channelId);
            }
        }

        @NonNull
        protected final Notification createNotification() {
            final NotificationCompat.Builder builder = createNotificationBuilder(this.title, this.message);
            return builder.build();
        }

        /**
         * Title and message are parameters so the group summary can pass the group's title and
         * message, while every other setting comes from this instance. contentIntent and
         * customContentView are called anew on each build.
         */
        @NonNull
        protected final NotificationCompat.Builder createNotificationBuilder(final String title, final String message) {
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, this.channelId);
            builder.setContentTitle(title)
                    .setContentText(message)
                    .setTicker(title)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(contentIntent())
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

            if (smallIcon != 0) {
                builder.setSmallIcon(smallIcon);
            }

            // A null bitmap, returned when the resource cannot be decoded, leaves the large icon
            // unset.
            final Bitmap largeIconBitmap = BitmapFactory.decodeResource(context.getResources(), largeIcon);
            if (largeIconBitmap != null) {
                builder.setLargeIcon(largeIconBitmap);
            }

            // Only a positive badge is shown as the notification number.
            if (this.badge > 0) {
                builder.setNumber(this.badge);
            }

            // Default flags are accumulated here and applied once by setDefaults below.
            int defaults = 0;

            if (shouldVibrate) {
                defaults |= Notification.DEFAULT_VIBRATE;
            }

            setVisibility(builder, visibility);

            if (this.sound != null && !this.sound.equals("default")) {
                builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + this.sound));
            } else {
                defaults |= Notification.DEFAULT_SOUND;
            }
            builder.setDefaults(defaults);

            // The same custom view is used for both the collapsed and the expanded layout.
            final RemoteViews customContentView = customContentView();
            if (customContentView != null) {
                builder.setCustomContentView(customContentView);
                builder.setCustomBigContentView(customContentView);
            }

            setPublicVersion(builder, this.visibility);

            return builder;
        }

        @Nullable
        protected abstract RemoteViews customContentView();

        public abstract void show();
    }
}
