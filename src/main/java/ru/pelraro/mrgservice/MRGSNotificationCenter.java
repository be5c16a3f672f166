package ru.pelraro.mrgservice;

import android.content.Context;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

import ru.pelraro.mrgservice.MRGSPushNotification.MRGSPushNotificationChannel;
import ru.pelraro.mrgservice.MRGSPushNotification.MRGSPushNotificationChannelsGroup;
import ru.pelraro.mrgservice.MRGSPushNotificationHandler.MRGSPushNotificationExDelegate;
import ru.pelraro.mrgservice.MRGSPushNotificationHandler.MRGSPushNotificationExGroupDelegate;

@SuppressWarnings("NullableProblems")
public interface MRGSNotificationCenter {
    String DEFAULT_CHANNEL_ID = "MRGS_DEFAULT_CHANNEL";
    String DEFAULT_CHANNEL_NAME = "Default";

    String DEFAULT_GROUP_ID = "MRGS_DEFAULT_CHANNEL_GROUP";
    String DEFAULT_GROUP_NAME = "Default";

    int NOTIFICATIONS_TYPE_ALL = 1;
    int NOTIFICATIONS_TYPE_LOCAL = 2;
    int NOTIFICATIONS_TYPE_REMOTE = 3;

    @SuppressWarnings("unused")
    @IntDef({NOTIFICATIONS_TYPE_ALL,
            NOTIFICATIONS_TYPE_LOCAL,
            NOTIFICATIONS_TYPE_REMOTE})
    @Retention(RetentionPolicy.SOURCE)
    @interface NotificationType {

    }

    @NonNull MRGSPushNotificationExDelegate getRemoteDelegate();

    void setRemoteDelegate(@Nullable MRGSPushNotificationExDelegate value);

    @NonNull MRGSPushNotificationExDelegate getLocalDelegate();

    void setLocalDelegate(@Nullable MRGSPushNotificationExDelegate value);

    @NonNull MRGSPushNotificationExGroupDelegate getLocalGroupDelegate();

    void setLocalGroupDelegate(@Nullable MRGSPushNotificationExGroupDelegate value);

    /**
     Create and activate local push-notification.

     @param notification - local push-notification wrapper (see {@link MRGSPushNotification} for details).
     */
    void addLocalPush(@NonNull MRGSPushNotification notification);

    /**
     * Get local push-notification wrapper by id.
     *
     * @param notificationId - give local push-notification id.
     * @return local push-notification.
     */
    @Nullable
    MRGSPushNotification getLocalPush(int notificationId);

    /**
     Delete local push-notification on device and it delivering to user device.

     @param notificationId - send MRGSPushNotification pussessed id or MRGSPushNotification.
     */
    void removeLocalPush(int notificationId);

    /**
     Get all exist local push-notification for device.

     @return list of local push-notification (is MRGSPushNotification items).
     */
    @NonNull MRGSList getAllLocalPushes();

    @Nullable String getPushIcon();

    @Nullable String getPushLargeIcon();

    void enableNotifications(@NotificationType int type);

    void disableNotifications(@NotificationType int type);

    boolean isNotificationsEnabled(@NotificationType int type);

    boolean areNotificationsEnabled(@NonNull Context context);

    /**
     Create new or update existing notification channel.
     Package targeted for Android.SDK 8.0+ and will do noting for older platforms.

     @param context - application or activity context instance.
     @param channel - notification channel wrapper.
     */
    void createNotificationChannel(@NonNull Context context,
            @NonNull MRGSPushNotificationChannel channel);

    /**
     Create new or update existing notification channel group.
     Package targeted for Android.SDK 8.0+ and will do noting for older platforms.

     @param context - application or activity context instance
     @param group   - notification channels group wrapper.
     */
    void createNotificationChannelGroup(@NonNull Context context,
            @NonNull MRGSPushNotificationChannelsGroup group);

    /**
     Delete notification channel.
     Package targeted for Android.SDK 8.0+ and will do noting for older platforms.

     @param context   - application or activity context instance.
     @param channelId - notification channel id.
     */
    void deleteNotificationChannel(@NonNull Context context, @NonNull String channelId);

    /**
     Delete notification channel group.
     Package targeted for Android.SDK 8.0+ and will do noting for older platforms.

     @param context - application or activity context instance.
     @param groupId - notification channel group id.
     */
    void deleteNotificationChannelGroup(@NonNull Context context, @NonNull String groupId);

    /**
     Return all registered notification channel for application.
     Package targeted for Android.SDK 8.0+.

     @param context - application or activity context instance.

     @return list of notification channel wrappers.
     */
    @NonNull
    List<MRGSPushNotificationChannel> getNotificationChannels(@NonNull Context context);

    /**
     Return all registered notification channel group for application.
     Package targeted for Android.SDK 8.0+.

     @param context - application or activity context instance.

     @return list of notification channel group wrappers.
     */
    @NonNull
    List<MRGSPushNotificationChannelsGroup> getNotificationChannelGroups(@NonNull Context context);

    /**
     Check does notification channel exists or no.

     @param context - application or activity context instance.
     @param channelId - notification channel id.

     @return does channel exist or no.
     */
    boolean isNotificationChannelExists(@NonNull Context context, @NonNull String channelId);

    /**
     Check does notification channel group exists or no.

     @param context - application or activity context instance.
     @param groupId - notification channel group id.

     @return does group channel exist or no.
     */
    boolean isNotificationGroupExists(@NonNull Context context, @NonNull String groupId);

}
