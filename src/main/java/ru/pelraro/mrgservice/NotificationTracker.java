/*
 * Reports taps on push notifications and their delivery. While the app id is empty, the
 * notification id is only kept in the shared "pushNotifications" preferences under its own key for
 * the click or the delivery, so it can later be checked, read and removed. Once the id is set, the
 * event becomes a request map that is put in MRGSTransferManager's sending buffer. Only one id per
 * kind is kept, so a newer event replaces an older stored one.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

class NotificationTracker {
    private static final String TAG = "NotificationTracker";

    private static final String SHARED_PREF_NAME = "pushNotifications";

    private static final String CLICK_NOTIFICATION_ID_KEY = "click.notificationId";
    private static final String PENDING_NOTIFICATION_ID_KEY = "pending.notificationId";

    private static final String ACTION_CLICK_PUSH_NOTIFICATION = "clickPushNotification";
    private static final String ACTION_PENDING_PUSH_NOTIFICATION = "PushNotificationDidDelivered";
    private static final String ACTION_NAME = "action";
    private static final String PUSH_ARTIKUL_ID_ACTION_NAME = "pushArtikulId";

    /**
     * With an app id, id 42 becomes a click request in the sending buffer. Without one, 42 is
     * stored under the click key and can be read back through getClickedNotification.
     */
    static void trackClick(long notificationId) {
        if (TextUtils.isEmpty(MRGSApplication.instance().getAppId())) {
            MRGSLog.v(TAG + " save clickPushNotification with id: " + notificationId);
            saveClickNotificationAction(notificationId);
        } else {
            // The map nests {"GET": {"action": "clickPushNotification"}, "POST": {"pushArtikulId":
            // id}}.
            MRGSMap requestMap = new MRGSMap();

            MRGSMap getParams = new MRGSMap(ACTION_NAME, ACTION_CLICK_PUSH_NOTIFICATION);
            requestMap.put("GET", getParams);

            MRGSMap postParams = new MRGSMap(PUSH_ARTIKUL_ID_ACTION_NAME, notificationId);
            requestMap.put("POST", postParams);

            MRGSLog.v(TAG + " send clickPushNotification with id: " + notificationId);
            MRGSTransferManager.addToSendingBuffer(requestMap);
        }
    }

    /**
     * This works like trackClick but uses the delivery action name and the pending key.
     */
    static void trackPending(long notificationId) {
        if (TextUtils.isEmpty(MRGSApplication.instance().getAppId())) {
            MRGSLog.v(TAG + " save PushNotificationDidDelivered with id: " + notificationId);
            savePendingNotificationAction(notificationId);
        } else {
            MRGSMap requestMap = new MRGSMap();

            MRGSMap getParams = new MRGSMap(ACTION_NAME, ACTION_PENDING_PUSH_NOTIFICATION);
            requestMap.put("GET", getParams);

            MRGSMap postParams = new MRGSMap(PUSH_ARTIKUL_ID_ACTION_NAME, notificationId);
            requestMap.put("POST", postParams);

            MRGSLog.v(TAG + " send PushNotificationDidDelivered with id: " + notificationId);
            MRGSTransferManager.addToSendingBuffer(requestMap);
        }
    }

    /**
     * Returns false when there is no context, so callers can skip getPendingNotification in that
     * case.
     */
    static boolean hasPendingNotification() {
        return MRGService.getAppContext() != null
                && preferences().contains(PENDING_NOTIFICATION_ID_KEY);
    }

    /**
     * Returns 0 both when nothing is stored and when there is no context. Use
     * hasPendingNotification to tell these apart from a stored id of 0.
     */
    static long getPendingNotification() {
        if (MRGService.getAppContext() != null) {
            return preferences().getLong(PENDING_NOTIFICATION_ID_KEY, 0);
        } else {
            return 0;
        }
    }

    static void removePendingNotification() {
        if (MRGService.getAppContext() != null) {
            preferences().edit().remove(PENDING_NOTIFICATION_ID_KEY).apply();
        }
    }

    static boolean hasClickedNotification() {
        return MRGService.getAppContext() != null
                && preferences().contains(CLICK_NOTIFICATION_ID_KEY);
    }

    /**
     * Like getPendingNotification, a result of 0 is ambiguous without hasClickedNotification.
     */
    static long getClickedNotification() {
        if (MRGService.getAppContext() != null) {
            return preferences().getLong(CLICK_NOTIFICATION_ID_KEY, 0);
        } else {
            return 0;
        }
    }

    static void removeClickedNotificationAction() {
        if (MRGService.getAppContext() != null) {
            preferences().edit().remove(CLICK_NOTIFICATION_ID_KEY).apply();
        }
    }

    /**
     * The id overwrites any earlier pending id, and it is not stored when the context is null.
     */
    private static void savePendingNotificationAction(long notificationId) {
        if (MRGService.getAppContext() != null) {
            preferences().edit().putLong(PENDING_NOTIFICATION_ID_KEY, notificationId).apply();
        }
    }

    private static void saveClickNotificationAction(long notificationId) {
        if (MRGService.getAppContext() != null) {
            preferences().edit().putLong(CLICK_NOTIFICATION_ID_KEY, notificationId).apply();
        }
    }

    /**
     * Callers must first check that the app context is non-null, or this call fails.
     */
    private static SharedPreferences preferences() {
        return MRGService.getAppContext().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
    }
}
