/*
 * On dismissal reads the group id from the intent, which is 0 when absent, and drops that group's
 * stored list, so the group's next notification starts a fresh count.
 */
package ru.pelraro.mrgservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the dismissal of a local notification and forgets its group.
 */
public class MRGSNotificationDeleteReceiver extends BroadcastReceiver {
    private static final String EXTRA_GROUP_ID = "group_id";

    @Override
    public void onReceive(Context context, Intent intent) {
        final int groupId = intent.getIntExtra(EXTRA_GROUP_ID, 0);
        MRGSLog.v("MRGSNotificationDeleteReceiver group " + groupId + " dismissed");
        MRGSPushNotificationGrouping.instance(context).remove(groupId);
    }
}
