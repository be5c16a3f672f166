/*
 * Tracks whether local and remote notifications are enabled, keeping the flags in memory and
 * writing both to user defaults after every change. Any flag other than the local or remote type
 * acts on both at once. Both flags read true until restoreState loads the saved values.
 */
package ru.pelraro.mrgservice;

class NotificationCenterState {
    private static final String LOCAL_PUSH_ENABLED_KEY = "MRGSLocalPushService.STATE";
    private static final boolean LOCAL_PUSH_ENABLED_DEFAULT_VALUE = true;

    private boolean isLocalPushEnabled = LOCAL_PUSH_ENABLED_DEFAULT_VALUE;

    private static final String REMOTE_PUSH_ENABLED_KEY = "MRGSPushNotifications.STATE";
    private static final boolean REMOTE_PUSH_ENABLED_DEFAULT_VALUE = true;

    private boolean isRemotePushEnabled = REMOTE_PUSH_ENABLED_DEFAULT_VALUE;

    /**
     * For an unknown flag the result is true only when both kinds are enabled.
     */
    boolean isNotificationsEnabled(int flag) {
        switch (flag) {
            case MRGSNotificationCenter.NOTIFICATIONS_TYPE_LOCAL:
                return isLocalPushEnabled;
            case MRGSNotificationCenter.NOTIFICATIONS_TYPE_REMOTE:
                return isRemotePushEnabled;
            default:
                return isLocalPushEnabled
                        && isRemotePushEnabled;
        }
    }

    void enableNotifications(int flag) {
        changeNotificationType(flag, true);
    }

    void disableNotifications(int flag) {
        changeNotificationType(flag, false);
    }

    /**
     * Missing keys fall back to true, the same as the field defaults.
     */
    void restoreState() {
        isLocalPushEnabled = MRGS.getUserDefaults(LOCAL_PUSH_ENABLED_KEY, LOCAL_PUSH_ENABLED_DEFAULT_VALUE);
        isRemotePushEnabled = MRGS.getUserDefaults(REMOTE_PUSH_ENABLED_KEY, REMOTE_PUSH_ENABLED_DEFAULT_VALUE);
    }

    /**
     * Both keys are saved after every change, even when only one flag changed.
     */
    private void changeNotificationType(int flag, boolean enabled) {
        switch (flag) {
            case MRGSNotificationCenter.NOTIFICATIONS_TYPE_LOCAL:
                isLocalPushEnabled = enabled;
                break;
            case MRGSNotificationCenter.NOTIFICATIONS_TYPE_REMOTE:
                isRemotePushEnabled = enabled;
                break;
            default:
                isLocalPushEnabled = enabled;
                isRemotePushEnabled = enabled;
                break;
        }
        saveState();
    }

    private void saveState() {
        MRGS.setUserDefaults(LOCAL_PUSH_ENABLED_KEY, isLocalPushEnabled);
        MRGS.setUserDefaults(REMOTE_PUSH_ENABLED_KEY, isRemotePushEnabled);
    }
}
