/*
 * Lets an older-style push delegate be used wherever the extended delegate is expected, forwarding
 * each callback with the extras map dropped.
 */
package ru.pelraro.mrgservice;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@SuppressWarnings("deprecation")
class PushNotificationDelegateAdapter implements MRGSPushNotificationHandler.MRGSPushNotificationExDelegate {
    @NonNull
    private MRGSPushNotificationHandler.MRGSPushNotificationDelegate oldDelegate;

    private PushNotificationDelegateAdapter(@NonNull MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate) {
        oldDelegate = delegate;
    }

    /**
     * A null delegate gives null instead of a wrapper, so callers can pass an optional delegate
     * through, and the wrapped field is never null.
     */
    @Nullable
    public static PushNotificationDelegateAdapter from(@Nullable MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate) {
        return delegate == null ? null : new PushNotificationDelegateAdapter(delegate);
    }

    @Override
    public void clickOnNotification(int message_id, String title, String text, MRGSMap extras, boolean localPush) {
        oldDelegate.clickOnNotification(message_id, title, text, localPush);
    }

    @Override
    public void receivedNotification(int message_id, String title, String text, MRGSMap extras, boolean localPush) {
        oldDelegate.receivedNotification(message_id, title, text, localPush);
    }
}
