/*
 * Schedules local push notifications through AlarmManager and keeps them as JSON strings in a list
 * saved to a file. It also wraps Android notification channels and channel groups behind the
 * MRGSNotificationCenter interface. One lazily created instance holds the icons, the list and the
 * enable state. initialize must run first: it resolves the icon names, restores state, reports
 * pending and clicked pushes, and replays the saved list through addLocalPush, which does nothing
 * until both icons are set. removeLocalPush cancels the alarm and rewrites the file, and the
 * channel-creating and channel-listing methods act only on Android 8.0 and later.
 */
package ru.pelraro.mrgservice;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.MRGSPushNotification.MRGSPushNotificationChannel;
import ru.pelraro.mrgservice.MRGSPushNotification.MRGSPushNotificationChannelsGroup;
import ru.pelraro.mrgservice.MRGSPushNotificationHandler.MRGSPushNotificationDelegateWrappter;
import ru.pelraro.mrgservice.MRGSPushNotificationHandler.MRGSPushNotificationExDelegate;
import ru.pelraro.mrgservice.MRGSPushNotificationHandler.MRGSPushNotificationExGroupDelegate;
import ru.pelraro.mrgservice.MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegateWrapper;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

@SuppressWarnings({"JavaReflectionMemberAccess", "ConstantConditions"})
public class MRGSNotificationCenterImpl implements MRGSNotificationCenter {

    private static final String LOCAL_PUSH_FILE_NAME = "localPush.buf";
    private static final String TAG = "MRGSNotificationCenterImpl";

    // getLocalDelegate always returns this object, so callers get a non-null value, and
    // setLocalDelegate only changes what it wraps.
    private final MRGSPushNotificationDelegateWrappter singleDelegate =
            new MRGSPushNotificationDelegateWrappter("Local");

    // Group counterpart of singleDelegate, always returned by getLocalGroupDelegate.
    private final MRGSPushNotificationGroupDelegateWrapper groupDelegate =
            new MRGSPushNotificationGroupDelegateWrapper("Local");

    // initPath sets this once from the app's writable directory, and every open and save of the
    // list uses it.
    private String savePath = null;
    // Holds one JSON string per stored notification, as returned by getJson, and each entry is
    // parsed again on every read.
    private MRGSList localNotifications;
    // updateOptions sets both icon names, and isInitialized requires both to be non-null.
    private String pushIcon;
    private String pushLargeIcon;
    // enableNotifications, disableNotifications and isNotificationsEnabled all go through this
    // single object.
    private final NotificationCenterState state;

    private static final String OPTION_PUSH_ICON_KEY = "pushIcon";
    private static final String OPTION_PUSH_LARGE_ICON_KEY = "pushLargeIcon";

    // volatile lets the double-checked locking in getInstance publish a fully built object to
    // other threads.
    private static volatile MRGSNotificationCenter instance;

    private MRGSNotificationCenterImpl() {
        localNotifications = new MRGSList();
        state = new NotificationCenterState();
    }

    public static MRGSNotificationCenter getInstance() {
        if (instance == null) {
            synchronized (MRGSNotificationCenterImpl.class) {
                // The second null check inside the lock stops two threads that both passed the
                // first check from creating two instances.
                if (instance == null) {
                    instance = new MRGSNotificationCenterImpl();
                }
            }
        }
        return instance;
    }

    // Reads the delegate held statically by MRGSPushNotificationHandler, not a field of this
    // instance.
    @Override
    public @NonNull MRGSPushNotificationExDelegate getRemoteDelegate() {
        return MRGSPushNotificationHandler.getDelegate();
    }

    // A null value is ignored, so the remote delegate can be replaced here but never cleared.
    @Override
    public void setRemoteDelegate(@Nullable MRGSPushNotificationExDelegate value) {
        if (value != null) {
            MRGSLog.v(TAG + ".setRemoteDelegate");
            MRGSPushNotificationHandler.setDelegate(value);
        }
    }

    @Override
    public @NonNull MRGSPushNotificationExDelegate getLocalDelegate() {
        return singleDelegate;
    }

    // Unlike setRemoteDelegate, this passes null through to the wrapper.
    @Override
    public void setLocalDelegate(@Nullable MRGSPushNotificationExDelegate value) {
        singleDelegate.setDelegate(value);
    }

    @Override
    public @NonNull MRGSPushNotificationExGroupDelegate getLocalGroupDelegate() {
        return groupDelegate;
    }

    @Override
    public void setLocalGroupDelegate(@Nullable MRGSPushNotificationExGroupDelegate value) {
        groupDelegate.setDelegate(value);
    }

    // Builds the path only once, so the first Context seen decides it; for example, a writable
    // path "/x/" gives "/x/localPush.buf".
    private void initPath(Context context) {
        if (savePath == null) {
            savePath = MRGSFileManager.getWritableAppPath(context) + LOCAL_PUSH_FILE_NAME;
        }
    }

    // Takes a stored pending push id and a stored clicked push id, removes each from the tracker
    // before tracking it, and then calls MRGSPushNotificationHandler.runService.
    private void initPush() {
        if (NotificationTracker.hasPendingNotification()) {
            final long pushId = NotificationTracker.getPendingNotification();
            NotificationTracker.removePendingNotification();
            NotificationTracker.trackPending(pushId);
        }

        if (NotificationTracker.hasClickedNotification()) {
            final long pushId = NotificationTracker.getClickedNotification();
            NotificationTracker.removeClickedNotificationAction();
            NotificationTracker.trackClick(pushId);
        }

        MRGSPushNotificationHandler.runService();
    }

    // Reads options from the app's settings file, and returns false without touching any state
    // when no app context is available.
    static boolean initialize() {
        final Context context = MRGService.getAppContext();
        if (context != null) {
            final MRGSSettings settings = new MRGSSettings();
            settings.readSettingFile(context);
            return initialize(settings.getOptions());
        } else {
            return false;
        }
    }

    @SuppressLint("RestrictedApi")
    public static boolean initialize(@Nullable Bundle options) {
        final MRGSNotificationCenterImpl ncImpl = (MRGSNotificationCenterImpl) getInstance();
        // Order matters here: updateOptions fills both icons that isInitialized checks, and
        // restoreState runs before loadLocalPush replays saved pushes through addLocalPush and its
        // enabled check. The cast holds because getInstance only ever creates this class. If no
        // push icon can be resolved, the method returns false and skips everything else.
        if (ncImpl.updateOptions(options)) {
            // Initializes the default FirebaseApp from the app context before any tracker or
            // handler call below.
            FirebaseApp.initializeApp(MRGService.getAppContext());

            ncImpl.state.restoreState();
            ncImpl.initPush();
            ncImpl.loadLocalPush(MRGService.getAppContext());

            MRGSIntegrationCheck.getInstance().pushNotificationsInitialized();

            return true;
        } else {
            return false;
        }
    }

    // True only after updateOptions has set both icon names, which every successful initialize
    // does, because a null large icon copies pushIcon.
    static boolean isInitialized() {
        MRGSNotificationCenter instance = MRGSNotificationCenterImpl.getInstance();
        return instance.getPushIcon() != null && instance.getPushLargeIcon() != null;
    }

    private void loadLocalPush(Context context) {
        MRGSLog.v(TAG + " loadLocalPush");
        initPath(context);
        MRGSList localList = MRGSList.open(savePath);
        // The list is cleared before re-adding, so a second call rebuilds it instead of
        // duplicating entries. Each entry goes through addLocalPush, which reschedules its alarm
        // if the date is still in the future and saves the file again. When local pushes are
        // disabled, addLocalPush returns early and the entry is not kept in memory.
        localNotifications.clear();
        if (localList != null) {

            for (Object item : localList) {
                if (item != null) {
                    addLocalPush(MRGSPushNotification.create(String.valueOf(item)));
                }
            }
        }

        MRGSLog.v(TAG + " loadLocalPush = " + localNotifications);
    }

    // An option value overrides the current icon only when its key is present. An empty or missing
    // pushIcon falls back to the entry name of the application icon, and an empty or missing large
    // icon copies pushIcon. For example, options with pushIcon "ic_push" and no large icon give
    // both fields "ic_push".
    private boolean updateOptions(Bundle options) {
        if (options != null) {
            if (options.containsKey(OPTION_PUSH_ICON_KEY)) {
                pushIcon = (String) options.get(OPTION_PUSH_ICON_KEY);
            }
            if (options.containsKey(OPTION_PUSH_LARGE_ICON_KEY)) {
                pushLargeIcon = (String) options.get(OPTION_PUSH_LARGE_ICON_KEY);
            }
        }

        if (pushIcon == null || pushIcon.length() == 0) {
            Context context = MRGService.getAppContext();
            int icon = context.getApplicationInfo().icon;
            pushIcon = context.getResources().getResourceEntryName(icon);
        }

        if (pushLargeIcon == null || pushLargeIcon.length() == 0) {
            pushLargeIcon = pushIcon;
        }

        return pushIcon != null;
    }

    @Override
    public void addLocalPush(@NonNull MRGSPushNotification notification) {
        // Returns silently until initialize has set the icons, or when local notifications are
        // disabled in state.
        if (!MRGSNotificationCenterImpl.isInitialized()) {
            MRGSLog.v(TAG + " is disabled. So addLocalPush does nothing.");
            return;
        }

        if (!isNotificationsEnabled(NOTIFICATIONS_TYPE_LOCAL)) {
            MRGSLog.v(TAG + " local notifications are disabled.");
            return;
        } else {
            MRGSLog.v(TAG + " addLocalPush");
        }

        final Context context = MRGService.getAppContext();

        int id = notification.getId();
        String body = notification.getMessage();

        initPath(context);
        String packageName = context.getPackageName();
        // The title falls back to the application label, or to the package name if looking up the
        // label throws.
        String defaultTitle = context.getPackageName();
        try {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                ApplicationInfo appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                defaultTitle = pm.getApplicationLabel(appInfo).toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
        }

        // Looks up the icon name as a drawable first and then as a mipmap, and an id of 0 means
        // neither exists; 0 is then sent as it is.
        int icon = context.getResources()
                .getIdentifier(notification.getIcon(), "drawable", packageName);
        if (icon == 0) {
            icon = context.getResources()
                    .getIdentifier(notification.getIcon(), "mipmap", packageName);
        }

        String title = notification.getTitle();
        if (title == null) {
            title = defaultTitle;
        }

        // Multiplies the date value by 1000 to get milliseconds for System.currentTimeMillis and
        // RTC_WAKEUP; for example, 90 becomes 90000.
        final long date = notification.getDate().getTime() * 1000L;
        final String sound = notification.getSound();
        final int badge = notification.getBadgeNumber();

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Every field travels as an extra to MRGSLocalPushBroadcastReceiver, which gets them when
        // the alarm fires the broadcast.
        Intent intent = new Intent(context, MRGSLocalPushBroadcastReceiver.class);
        intent.putExtra("MRGSNotificationId", id);
        intent.putExtra("MRGSNotificationTitle", title);
        intent.putExtra("MRGSNotificationMessage", body);
        intent.putExtra("MRGSNotificationIcon", icon);
        intent.putExtra("MRGSNotificationSound", sound);
        intent.putExtra("MRGSNotificationBadgeNumber", badge);

        intent.putExtra("MRGSNotificationGroupId", notification.getGroupId());
        intent.putExtra("MRGSNotificationGroupMessage", notification.getGroupMessage());
        intent.putExtra("MRGSNotificationGroupTitle", notification.getGroupTitle());

        intent.putExtra("MRGSNotificationCustomViewId",
                notification.getCustomViewId());
        intent.putExtra("MRGSNotificationCustomGroupCounterId",
                notification.getCustomGroupCounterId());

        intent.putExtra("MRGSLargeNotificationChannelVisibility", notification.getVisibility());

        final MRGSMap customImage = notification.getCustomImage();
        final MRGSMap customText = notification.getCustomText();
        final MRGSMap customTextStrings = notification.getCutomTextStrings();
        final MRGSMap developerPayload = notification.getDeveloperPayload();

        // Each optional map is sent as a JSON string only when it is non-empty. developerPayload
        // is also checked for null, while the other three maps must be non-null.
        if (developerPayload != null && developerPayload.size() > 0) {
            intent.putExtra("MRGSNotificationDeveloperPayload",
                    developerPayload.asJsonString());
        }

        if (customImage.size() > 0) {
            intent.putExtra("MRGSNotificationCustomImage", customImage
                    .asJsonString());
        }

        if (customText.size() > 0) {
            intent.putExtra("MRGSNotificationCustomText", customText
                    .asJsonString());
        }

        if (customTextStrings.size() > 0) {
            intent.putExtra("MRGSNotificationCustomTextStrings", customTextStrings
                    .asJsonString());
        }

        // Uses the same drawable-then-mipmap lookup as the small icon, and writes the extra in
        // both branches, so 0 is sent when neither lookup matches.
        if (notification.getLargeIcon() != null) {
            int largeIcon = context.getResources()
                    .getIdentifier(notification.getLargeIcon(), "drawable", packageName);
            if (largeIcon == 0) {
                largeIcon = context.getResources()
                        .getIdentifier(notification.getLargeIcon(), "mipmap", packageName);
                intent.putExtra("MRGSLargeNotificationIcon", largeIcon);
            } else {
                intent.putExtra("MRGSLargeNotificationIcon", largeIcon);
            }
        }
        if (notification.getChannelId() != null) {
            intent.putExtra("MRGSLargeNotificationChannelId", notification.getChannelId());
        }
        if (notification.getChannelName() != null) {
            intent.putExtra("MRGSLargeNotificationChannelName", notification.getChannelName());
        }
        if (notification.getChannelGroupId() != null) {
            intent.putExtra("MRGSLargeNotificationChannelGroupId",
                    notification.getChannelGroupId());
        }
        if (notification.getChannelGroupName() != null) {
            intent.putExtra("MRGSLargeNotificationChannelGroupName",
                    notification.getChannelGroupName());
        }

        // A past or current date gets no alarm, but the notification is still stored below. The
        // request code is the notification id and FLAG_UPDATE_CURRENT is set, so adding the same
        // id again replaces the extras of the existing pending intent.
        if (date > System.currentTimeMillis()) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, date, PendingIntent.
                    getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        // Writes the whole list to savePath after each addition.
        localNotifications.add(notification.getJson());
        localNotifications.save(savePath);
    }

    @Override
    public void disableNotifications(@NotificationType int type) {
        MRGSLog.v(TAG + " disableNotifications with type: " + type);
        state.disableNotifications(type);
    }

    @Override
    public void enableNotifications(@NotificationType int type) {
        MRGSLog.v(TAG + " enableNotifications with type: " + type);
        state.enableNotifications(type);
    }

    // Returns new MRGSPushNotification objects parsed from the stored JSON and skips null entries,
    // so changing them leaves the stored list as it is.
    @Override
    public @NonNull MRGSList getAllLocalPushes() {
        final MRGSList result = new MRGSList();
        for (int index = 0; index < localNotifications.size(); index++) {
            final Object item = localNotifications.get(index);
            if (item != null) {
                result.add(MRGSPushNotification.create(String.valueOf(item)));
            }
        }

        return result;
    }

    // Parses every entry and keeps scanning after a match, so with duplicate ids the last one in
    // the list wins; the result is null when no entry matches.
    @Override
    public @Nullable MRGSPushNotification getLocalPush(int notificationId) {
        MRGSPushNotification result = null;
        MRGSPushNotification notification;
        for (int i = 0; i < localNotifications.size(); i++) {
            notification = MRGSPushNotification.create(localNotifications.get(i).toString());
            if (notification.getId() == notificationId) {
                result = notification;
            }
        }

        return result;
    }

    @Override
    public void removeLocalPush(int notificationId) {
        Context context = MRGService.getAppContext();
        initPath(context);
        MRGSPushNotification localNotification;
        int index = 0;
        // The index is not advanced after a removal, because remove shifts the next entry into the
        // same slot. Every entry with this id is removed, and the file is saved after each
        // removal.
        while (index < localNotifications.size()) {
            try {
                localNotification = MRGSPushNotification
                        .create(localNotifications.get(index).toString());
                if (localNotification != null) {
                    if (localNotification.getId() == notificationId) {
                        AlarmManager alarmManager = (AlarmManager) context.
                                getSystemService(Context.ALARM_SERVICE);
                        // Cancel matches the scheduled alarm because this PendingIntent has the
                        // same request code and target component, and extras play no part in that
                        // match.
                        alarmManager.cancel((PendingIntent.getBroadcast(context, notificationId,
                                new Intent(context, MRGSLocalPushBroadcastReceiver.class),
                                PendingIntent.FLAG_UPDATE_CURRENT)));

                        localNotifications.remove(index);
                        localNotifications.save(savePath);
                        MRGSLog.v(TAG + " Local Notification Manager removed notification by id " +
                                notificationId);
                        continue;
                    }
                }
            } catch (Throwable e) {
                // An error while parsing or cancelling one entry is logged, and the loop goes on
                // to the next index.
                Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
            }
            index++;
        }
    }

    @Override
    public @Nullable String getPushIcon() {
        return pushIcon;
    }

    @Override
    public @Nullable String getPushLargeIcon() {
        return pushLargeIcon;
    }

    @Override
    public boolean isNotificationsEnabled(@NotificationType int type) {
        return state.isNotificationsEnabled(type);
    }

    // Reports the system-level setting from NotificationManagerCompat, whereas
    // isNotificationsEnabled reads this class's own state.
    @Override
    public boolean areNotificationsEnabled(@NonNull Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    @Override
    public void createNotificationChannel(@NonNull Context context,
            @NonNull MRGSPushNotificationChannel channel) {
        MRGSLog.function();
        // Does nothing below Android 8.0 (API 26), where NotificationChannel does not exist.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channel.Id,
                    channel.Name, channel.Importance);
            if (!MRGSStringUtils.isEmpty(channel.Description)) {
                notificationChannel.setDescription(channel.Description);
            }

            notificationChannel.enableLights(channel.ShowLights);
            // The light color is always blue, whatever the channel wrapper holds.
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.enableVibration(channel.ShouldVibrate);
            notificationChannel.setGroup(channel.Group);

            if (!MRGSStringUtils.isEmpty(channel.Sound)) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                notificationChannel.setSound(
                        Uri.parse(
                                "android.resource://" + context.getPackageName() + "/raw/" +
                                        channel.Sound), audioAttributes);
            }

            MRGSLog.vp(TAG + " createNotificationChannel: " + channel.toString());
            final NotificationManagerCompat manager = NotificationManagerCompat.from(context);
            manager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void createNotificationChannelGroup(@NonNull Context context,
            @NonNull MRGSPushNotificationChannelsGroup group) {
        MRGSLog.function();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannelGroup notificationGroup = new NotificationChannelGroup(group.Id,
                    group.Name);
            MRGSLog.vp(TAG + " createNotificationChannelsGroup: " + group.toString());
            NotificationManagerCompat.from(context).createNotificationChannelGroup(notificationGroup);
        }
    }

    @Override
    public void deleteNotificationChannel(@NonNull Context context, @NonNull String channelId) {
        MRGSLog.function();
        NotificationManagerCompat.from(context).deleteNotificationChannel(channelId);
    }

    @Override
    public void deleteNotificationChannelGroup(@NonNull Context context, @NonNull String groupId) {
        MRGSLog.function();
        NotificationManagerCompat.from(context).deleteNotificationChannelGroup(groupId);
    }

    @Override
    public @NonNull List<MRGSPushNotificationChannel> getNotificationChannels(
            @NonNull Context context) {
        MRGSLog.function();
        // Below Android 8.0 this returns an empty list, so isNotificationChannelExists is then
        // false for any id.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            List<NotificationChannel> channels = NotificationManagerCompat.from(context)
                    .getNotificationChannels();
            List<MRGSPushNotificationChannel> channelList = new ArrayList<>(channels.size());
            for (NotificationChannel channel : channels) {
                MRGSPushNotificationChannel channelResult = new MRGSPushNotificationChannel();
                channelResult.Id = channel.getId();
                channelResult.Description = channel.getDescription();
                channelResult.Group = channel.getGroup();
                channelResult.Name = channel.getName().toString();
                channelResult.ShouldVibrate = channel.shouldVibrate();
                channelResult.ShowLights = channel.shouldShowLights();
                channelResult.Importance = channel.getImportance();

                // A channel without a sound is reported with an empty string rather than null.
                if (channel.getSound() != null) {
                    channelResult.Sound = channel.getSound().toString();
                } else {
                    channelResult.Sound = "";
                }
                channelList.add(channelResult);
            }
            return channelList;
        } else {
            return new ArrayList<>();
        }
    }

    @Override
    public @NonNull List<MRGSPushNotificationChannelsGroup> getNotificationChannelGroups(
            @NonNull Context context) {
        MRGSLog.function();
        // Copies only the id and name of each group, and below Android 8.0 returns an empty list.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            List<NotificationChannelGroup> groups = NotificationManagerCompat.from(context)
                    .getNotificationChannelGroups();
            List<MRGSPushNotificationChannelsGroup> groupList = new ArrayList<>(groups.size());
            for (NotificationChannelGroup groupItem : groups) {
                MRGSPushNotificationChannelsGroup group = new MRGSPushNotificationChannelsGroup();
                group.Id = groupItem.getId();
                group.Name = groupItem.getName().toString();
                groupList.add(group);
            }

            return groupList;
        } else {
            return new ArrayList<>();
        }
    }

    // Searches a freshly queried channel list one by one, matching ids exactly with equals.
    @Override
    public boolean isNotificationChannelExists(@NonNull Context context, @NonNull String channelId) {
        List<MRGSPushNotificationChannel> channels = getNotificationChannels(context);
        for (MRGSPushNotificationChannel channel : channels) {
            if (channel.Id.equals(channelId)) {
                return true;
            }
        }

        return false;
    }

    // Searches a freshly queried group list the same way, so it is false for any id below Android
    // 8.0.
    @Override
    public boolean isNotificationGroupExists(@NonNull Context context, @NonNull String groupId) {
        List<MRGSPushNotificationChannelsGroup> groups = getNotificationChannelGroups(context);
        for (MRGSPushNotificationChannelsGroup group : groups) {
            if (group.Id.equals(groupId)) {
                return true;
            }
        }

        return false;
    }
}
