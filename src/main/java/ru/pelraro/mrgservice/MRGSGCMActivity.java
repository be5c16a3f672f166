/*
 * Handles a tap on a notification the SDK posted. Each intent, whether it creates the activity or
 * reaches an existing one through onNewIntent, goes through handleClick. That method reads id,
 * title, message and JSON payload from the extras and hands them to the local, local-group or
 * remote delegate of MRGSNotificationCenterImpl. It then starts the app's launch activity and
 * finishes itself.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened by a click on a notification (no UI): tells the delegate, tracks remote clicks and opens the app.
 */
public class MRGSGCMActivity extends Activity {
    private static final String MRGS_NOTIFICATION_IS_LOCAL = "MRGSNotificationIsLocal";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleClick(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleClick(intent);
    }

    private void handleClick(Intent intent) {
        // The process may have been started by the tap, so push handling is set up before the
        // notification center is used.
        MRGSPushNotificationHandler.initializeIfNeeded(this);
        final int id = intent.getIntExtra(NotificationHelper.MRGSNotification.MRGS_NOTIFICATION_ID_KEY, 0);
        final String title = intent.getStringExtra(NotificationHelper.MRGSNotification.MRGS_NOTIFICATION_TITLE_KEY);
        final String message = intent.getStringExtra(NotificationHelper.MRGSNotification.MRGS_NOTIFICATION_MESSAGE_KEY);
        MRGSMap payload = MRGSJson.mapWithString(
                intent.getStringExtra(NotificationHelper.MRGSNotification.MRGS_NOTIFICATION_DEVELOPER_PAYLOAD_KEY));
        if (payload == null) {
            // A missing or unparseable payload becomes an empty map, so delegates never receive
            // null.
            payload = new MRGSMap();
        }

        final MRGSNotificationCenter center = MRGSNotificationCenterImpl.getInstance();
        if (intent.getBooleanExtra(MRGS_NOTIFICATION_IS_LOCAL, false)) {
            final int groupId = intent.getIntExtra(NotificationHelper.MRGSNotification.MRGS_NOTIFICATION_GROUP_ID_KEY, 0);
            final MRGSPushNotificationGrouping grouping = MRGSPushNotificationGrouping.instance(this);
            // While the group is visible, the click is reported once for the whole group with all
            // its ids and payloads, instead of for the single notification.
            if (grouping.isGroupVisible(groupId)) {
                center.getLocalGroupDelegate().clickOnNotificationGroup(groupId,
                        grouping.getNotificationIds(groupId), grouping.getPayloads(groupId), true);
            } else {
                center.getLocalDelegate().clickOnNotification(id, title, message, payload, true);
            }
            // The stored state for groupId is removed after either report.
            grouping.remove(groupId);
        } else {
            center.getRemoteDelegate().clickOnNotification(id, title, message, payload, false);
            // Only remote notifications are reported to the tracker.
            NotificationTracker.trackClick(id);
        }

        // Null when the package has no launch activity; the activity then only finishes.
        final Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            startActivity(launch);
        }
        finish();
    }
}
