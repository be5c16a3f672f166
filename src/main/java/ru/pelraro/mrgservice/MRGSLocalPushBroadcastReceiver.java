/*
 * When a scheduled local-push alarm fires, possibly in a fresh process, sets up the SDK state
 * first, then builds the notification from the alarm's intent and shows it unless building yields
 * null.
 */
package ru.pelraro.mrgservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarm of a local push-notification and shows it.
 */
public class MRGSLocalPushBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        MRGSLog.v("MRGSLocalPushBroadcastReceiver onReceive");
        MRGSPushNotificationHandler.initializeIfNeeded(context);
        final NotificationHelper.MRGSNotification notification = NotificationHelper.makeLocal(context, intent);
        if (notification != null) {
            notification.show();
        }
    }
}
