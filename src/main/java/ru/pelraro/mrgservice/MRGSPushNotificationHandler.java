/*
 * Receives remote messages and token updates from Firebase Messaging, which may start a fresh
 * process, so each callback first calls initializeIfNeeded to set the app context and the
 * notification centre. A message needs an integer "ref" in its data; NotificationHelper builds the
 * notification, which is then shown and its ref handed to NotificationTracker. The push token goes
 * to NotificationTokenStore, either from onNewToken or from runService's asynchronous Firebase
 * query. Callers reach the game's delegate only through one static wrapper, which forwards each
 * event, or logs it and drops it when no target is set.
 */
package ru.pelraro.mrgservice;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

/**
 * Remote push-notifications: receives Firebase messages and keeps the remote delegate and the push token.
 */
public class MRGSPushNotificationHandler extends FirebaseMessagingService {
    private static final String TAG = "MRGSPushNotificationHandler";

    /**
     * Created once when the class loads and never replaced, so getDelegate never returns null and
     * setDelegate only swaps the target. After a process restart the target is unset until the
     * game sets it again, and events before that are logged and dropped.
     */
    private static final MRGSPushNotificationDelegateWrappter delegate =
            new MRGSPushNotificationDelegateWrappter("Remote");

    public static @NonNull MRGSPushNotificationExDelegate getDelegate() {
        return delegate;
    }

    public static void setDelegate(@Nullable MRGSPushNotificationExDelegate value) {
        delegate.setDelegate(value);
    }

    /** @deprecated use {@link #setDelegate(MRGSPushNotificationExDelegate)}. */
    @Deprecated
    public static void setDelegate(@Nullable MRGSPushNotificationDelegate value) {
        // Wraps the old interface through PushNotificationDelegateAdapter so the wrapper holds one
        // delegate type; a later call of either overload replaces the earlier target.
        delegate.setDelegate(PushNotificationDelegateAdapter.from(value));
    }

    /** Asks Firebase for the push token and keeps it, while remote notifications are on. */
    static void runService() {
        // When remote notifications are off, calls clearPushToken and returns without contacting
        // Firebase.
        if (!MRGSNotificationCenterImpl.getInstance()
                .isNotificationsEnabled(MRGSNotificationCenter.NOTIFICATIONS_TYPE_REMOTE)) {
            MRGSLog.v(TAG + " remote notifications are disabled");
            NotificationTokenStore.clearPushToken();
            return;
        }
        // FirebaseMessaging.getInstance throws IllegalStateException when no Firebase app is
        // initialised; catching it keeps a host without Firebase setup from crashing here.
        try {
            // getToken is asynchronous: the listener runs later, saves the token only on success
            // and only logs a failure, so runService returns before any token is stored.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    NotificationTokenStore.savePushToken(task.getResult());
                } else {
                    MRGSLog.v(TAG + " can not get push token: " + task.getException());
                }
            });
        } catch (RuntimeException e) {
            MRGSLog.v(TAG + " Firebase is not set up: " + e);
        }
    }

    /** In a process that an alarm, a message or a click started, sets up what the start would. */
    static void initializeIfNeeded(@NonNull Context context) {
        // Each step runs only when its state is missing, so every callback can call this; the app
        // context is set before the centre is initialised.
        if (MRGService.getAppContext() == null) {
            MRGService.setAppContext(context);
        }
        if (!MRGSNotificationCenterImpl.isInitialized()) {
            MRGSNotificationCenterImpl.initialize();
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        MRGSLog.v(TAG + " onNewToken");
        // Firebase calls this when the token changes, possibly in a process it just started, hence
        // the initialisation before saving.
        initializeIfNeeded(this);
        NotificationTokenStore.savePushToken(token);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        initializeIfNeeded(this);
        final Map<String, String> data = remoteMessage.getData();
        final int ref;
        // Integer.parseInt throws NumberFormatException both for a missing ref (null) and a
        // non-numeric one, so one catch covers both: "42" gives 42, while "abc" or no ref drops
        // the whole message without showing it.
        try {
            ref = Integer.parseInt(data.get("ref"));
        } catch (NumberFormatException e) {
            MRGSLog.v(TAG + " Receive push notification without ref: " + data + ". Skip it.");
            return;
        }
        // makeRemote may yield null; then nothing is shown and the ref is not tracked, because
        // tracking happens only after a notification is shown.
        final NotificationHelper.MRGSNotification notification = NotificationHelper.makeRemote(this, data);
        if (notification != null) {
            notification.show();
            NotificationTracker.trackPending(ref);
        }
    }

    /**
     * The current callback pair; extras carries the payload map that the deprecated interface
     * below lacks.
     */
    public interface MRGSPushNotificationExDelegate {
        void clickOnNotification(int message_id, String title, String text, MRGSMap extras, boolean localPush);

        void receivedNotification(int message_id, String title, String text, MRGSMap extras, boolean localPush);
    }

    /** @deprecated use {@link MRGSPushNotificationExDelegate}. */
    @Deprecated
    public interface MRGSPushNotificationDelegate {
        void clickOnNotification(int message_id, String title, String text, boolean localPush);

        void receivedNotification(int message_id, String title, String text, boolean localPush);
    }

    public interface MRGSPushNotificationExGroupDelegate {
        void clickOnNotificationGroup(int groupID, List<Integer> message_ids, List<MRGSMap> payloads, boolean localPush);
    }

    /** @deprecated use {@link MRGSPushNotificationExGroupDelegate}. */
    @Deprecated
    public interface MRGSPushNotificationGroupDelegate {
        void clickOnNotificationGroup(int groupID, List<Integer> message_ids, boolean localPush);
    }

    /** The never-null delegate the centre hands out: forwards to the one the game set, if any. */
    public static class MRGSPushNotificationDelegateWrappter implements MRGSPushNotificationExDelegate {
        private final String name;
        /**
         * Volatile, so a delegate set on one thread is seen by notification callbacks running on
         * another.
         */
        private volatile MRGSPushNotificationExDelegate delegate;

        public MRGSPushNotificationDelegateWrappter(String name) {
            this.name = name;
        }

        public void setDelegate(@Nullable MRGSPushNotificationExDelegate delegate) {
            this.delegate = delegate;
        }

        @Override
        public void clickOnNotification(int message_id, String title, String text, MRGSMap extras, boolean localPush) {
            // Reads the field once, so a concurrent setDelegate(null) between the check and the
            // call cannot cause a NullPointerException.
            final MRGSPushNotificationExDelegate target = delegate;
            if (target != null) {
                target.clickOnNotification(message_id, title, text, extras, localPush);
            } else {
                // Nothing is queued: the event is logged with the wrapper's name, such as
                // "Remote", and lost.
                MRGSLog.v(TAG + " " + name + " delegate is not set: click " + message_id + " is lost");
            }
        }

        @Override
        public void receivedNotification(int message_id, String title, String text, MRGSMap extras, boolean localPush) {
            final MRGSPushNotificationExDelegate target = delegate;
            if (target != null) {
                target.receivedNotification(message_id, title, text, extras, localPush);
            } else {
                MRGSLog.v(TAG + " " + name + " delegate is not set: notification " + message_id + " is lost");
            }
        }
    }

    /** The never-null group delegate the centre hands out. */
    public static class MRGSPushNotificationGroupDelegateWrapper implements MRGSPushNotificationExGroupDelegate {
        private final String name;
        private volatile MRGSPushNotificationExGroupDelegate delegate;

        public MRGSPushNotificationGroupDelegateWrapper(String name) {
            this.name = name;
        }

        public void setDelegate(@Nullable MRGSPushNotificationExGroupDelegate delegate) {
            this.delegate = delegate;
        }

        /** @deprecated use {@link #setDelegate(MRGSPushNotificationExGroupDelegate)}. */
        @Deprecated
        public void setDelegate(@Nullable MRGSPushNotificationGroupDelegate delegate) {
            // Wraps the old group interface through PushNotificationGroupDelegateAdapter; it
            // replaces any target set through the other overload.
            this.delegate = PushNotificationGroupDelegateAdapter.from(delegate);
        }

        @Override
        public void clickOnNotificationGroup(int groupID, List<Integer> message_ids, List<MRGSMap> payloads, boolean localPush) {
            // Same single read of the volatile field as the single-notification wrapper, for the
            // same reason.
            final MRGSPushNotificationExGroupDelegate target = delegate;
            if (target != null) {
                target.clickOnNotificationGroup(groupID, message_ids, payloads, localPush);
            } else {
                MRGSLog.v(TAG + " " + name + " group delegate is not set: click on group " + groupID + " is lost");
            }
        }
    }
}
