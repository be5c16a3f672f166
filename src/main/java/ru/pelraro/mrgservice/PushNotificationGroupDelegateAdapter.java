/*
 * Lets an older-style group delegate be used where the extended group delegate is expected,
 * forwarding group clicks without the payload list.
 */
package ru.pelraro.mrgservice;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

@SuppressWarnings("deprecation")
class PushNotificationGroupDelegateAdapter implements MRGSPushNotificationHandler.MRGSPushNotificationExGroupDelegate {
    @NonNull
    private MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegate oldDelegate;

    private PushNotificationGroupDelegateAdapter(@NonNull MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegate delegate) {
        oldDelegate = delegate;
    }

    /**
     * A null delegate gives null rather than a wrapper, so the wrapped field is never null.
     */
    @Nullable
    public static PushNotificationGroupDelegateAdapter from(@Nullable MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegate delegate) {
        return delegate == null ? null : new PushNotificationGroupDelegateAdapter(delegate);
    }

    /**
     * The payload list is dropped, and the old delegate gets only the group id, message ids and
     * local flag.
     */
    @Override
    public void clickOnNotificationGroup(int groupID, List<Integer> message_ids, List<MRGSMap> payloads, boolean localPush) {
        oldDelegate.clickOnNotificationGroup(groupID, message_ids, localPush);
    }
}
