/*
 * Checks the notification centre against Robolectric's alarm and notification shadows and a local
 * test server. Local pushes are scheduled as alarms; firing an alarm and idling the main looper
 * posts the notification and calls the delegate. Clicks are simulated by creating MRGSGCMActivity
 * from a notification's content intent. Remote messages go through a freshly created
 * MRGSPushNotificationHandler service. Every delegate callback is written into the heard list as a
 * line of text, and tests compare against that list.
 */
package ru.pelraro.mrgservice;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mrgservice.MRGSPushNotification.MRGSPushNotificationChannel;
import ru.pelraro.mrgservice.MRGSPushNotification.MRGSPushNotificationChannelsGroup;
import ru.pelraro.mrgservice.MRGSPushNotificationHandler.MRGSPushNotificationExDelegate;
import ru.pelraro.mrgservice.MRGSPushNotificationHandler.MRGSPushNotificationExGroupDelegate;
import standin.ServerStandIn;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Collects the delegate calls of the current test in order. Some tests clear it before the
     * step they check.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private ServerStandIn server;
    private MRGSNotificationCenter center;

    private final Recorder recorder = new Recorder();

    /**
     * One object serves as the local, local-group and remote delegate. The last field of each line
     * tells local from remote.
     */
    private class Recorder implements MRGSPushNotificationExDelegate, MRGSPushNotificationExGroupDelegate {
        @Override
        public void clickOnNotification(int id, String title, String text, MRGSMap extras, boolean local) {
            heard.add("click " + id + " " + title + " " + text + " " + extras + " " + local);
        }

        @Override
        public void receivedNotification(int id, String title, String text, MRGSMap extras, boolean local) {
            heard.add("received " + id + " " + title + " " + text + " " + extras + " " + local);
        }

        @Override
        public void clickOnNotificationGroup(int groupId, List<Integer> ids, List<MRGSMap> payloads, boolean local) {
            heard.add("group " + groupId + " " + ids + " " + payloads + " " + local);
        }
    }

    @Before
    public void setUp() throws Exception {
        // The centre is a process-wide singleton; each test is a fresh app with its own files.
        Field instance = MRGSNotificationCenterImpl.class.getDeclaredField("instance");
        // Setting the static field to null makes getInstance build a new centre, so no delegates
        // or pushes carry over between tests.
        instance.setAccessible(true);
        instance.set(null, null);
        server = ServerStandIn.start(new MRGSMap());
        // The SDK must be started before the centre is built.
        TestHost.start(TestHost.settings(server));
        center = MRGSNotificationCenterImpl.getInstance();
        center.setLocalDelegate(recorder);
        center.setLocalGroupDelegate(recorder);
        center.setRemoteDelegate(recorder);
    }

    @After
    public void tearDown() throws Exception {
        TestHost.stop(server);
    }

    private static MRGSPushNotification push(int id, String title, int inSeconds) {
        // The fire time is in unix seconds: now plus inSeconds. The text is always "text "
        // followed by the id.
        return new MRGSPushNotification(id, title, "text " + id, MRGS.timeUnix() + inSeconds);
    }

    private AlarmManager alarms() {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private List<Notification> posted() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private void fireNextAlarm() throws Exception {
        // Sends the earliest scheduled alarm's intent the way the system would. The main looper is
        // then idled so the broadcast is handled before the test asserts.
        shadowOf(alarms()).getNextScheduledAlarm().operation.send();
        shadowOf(getMainLooper()).idle();
    }

    private void send(PendingIntent intent) throws Exception {
        // Same as an alarm: the intent is sent and the looper idled before any check.
        intent.send();
        shadowOf(getMainLooper()).idle();
    }

    private void click(Notification notification) {
        // Creating the activity from the saved content intent is what a tap on the notification
        // does.
        Robolectric.buildActivity(MRGSGCMActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).create();
    }

    private static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    private MRGSPushNotificationHandler pushService() {
        // Each call creates a new service instance, as happens when a message arrives.
        return Robolectric.buildService(MRGSPushNotificationHandler.class).create().get();
    }

    private static RemoteMessage message(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        // Arguments are key, value pairs, so an odd count would run past the array end.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build();
    }

    @Test
    public void localPushesAreScheduledListedCancelledAndShown() throws Exception {
        MRGSPushNotification first = push(1, "First", 60);
        center.addLocalPush(first);
        center.addLocalPush(push(2, "Second", 120));
        // Both pushes are listed and each can be fetched by id.
        assertEquals(2, center.getAllLocalPushes().size());
        assertEquals("First", center.getLocalPush(1).getTitle());

        center.removeLocalPush(1);
        assertNull(center.getLocalPush(1));
        assertEquals(1, center.getAllLocalPushes().size());
        // Removing push 1 also cancels its alarm, leaving the 120-second one.
        assertEquals(1, shadowOf(alarms()).getScheduledAlarms().size());
        // 120 seconds is 120,000 ms from now. The 5,000 ms tolerance absorbs the time that passes
        // while the test runs.
        assertEquals(System.currentTimeMillis() + 120_000d, shadowOf(alarms()).peekNextScheduledAlarm().triggerAtTime, 5_000d);

        fireNextAlarm();
        // With no payload the extras print as "{}", and a local push reports true.
        assertEquals(Arrays.asList("received 2 Second text 2 {} true"), heard);
        assertEquals(1, posted().size());
        assertEquals("Second", title(posted().get(0)));
        assertEquals("text 2", posted().get(0).extras.getString(Notification.EXTRA_TEXT));
        // A push that has fired is dropped from the centre's list.
        assertEquals(0, center.getAllLocalPushes().size());
    }

    @Test
    public void anAlarmInAFreshProcessInitialisesTheCentreAndShowsThePush() throws Exception {
        center.addLocalPush(push(30, "Cold", 60));
        // Clearing the centre singleton and the service's appContext stands for a process started
        // only by the alarm. The receiver must rebuild both.
        for (Class<?> owner : new Class<?>[]{MRGSNotificationCenterImpl.class, MRGService.class}) {
            Field field = owner.getDeclaredField(owner == MRGService.class ? "appContext" : "instance");
            field.setAccessible(true);
            field.set(null, null);
        }

        fireNextAlarm();
        assertEquals("Cold", title(posted().get(0)));
        // The rebuilt centre has also dropped the fired push.
        assertEquals(0, MRGSNotificationCenterImpl.getInstance().getAllLocalPushes().size());
    }

    @Test
    public void clickOnALocalPushReachesTheDelegateWithItsPayload() throws Exception {
        MRGSPushNotification withPayload = push(3, "Paid", 60);
        withPayload.setDeveloperPayload(new MRGSMap("level", 7));
        center.addLocalPush(withPayload);
        center.addLocalPush(push(4, "Plain", 90));
        // Push 3 fires at 60 seconds and push 4 at 90, so the two calls fire them in that order.
        fireNextAlarm();
        fireNextAlarm();
        heard.clear();

        click(posted().get(0));
        click(posted().get(1));
        // contains is used because the order of posted notifications is not relied on.
        assertTrue(heard.toString(), heard.contains("click 3 Paid text 3 {level=7} true"));
        assertTrue(heard.toString(), heard.contains("click 4 Plain text 4 {} true"));
    }

    @Test
    public void pushesOfOneGroupShowAsOneSummaryWhoseClickReachesTheGroupDelegate() throws Exception {
        for (int id = 5; id <= 6; id++) {
            // Both pushes share group 9 and fire at 65 and 66 seconds. Each alarm is fired right
            // after its push is added.
            MRGSPushNotification push = push(id, "Title " + id, 60 + id);
            push.setGroup(9, "Your town", "2 events");
            push.setDeveloperPayload(new MRGSMap("id", id));
            center.addLocalPush(push);
            fireNextAlarm();
        }

        // Two pushes in one group show as a single summary. It has the group's title and one line
        // of text per push.
        assertEquals(1, posted().size());
        Notification summary = posted().get(0);
        assertEquals("Your town", title(summary));
        assertEquals("[text 5, text 6]", Arrays.toString(summary.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));

        heard.clear();
        click(summary);
        // Clicking the summary reaches the group delegate, with ids and payloads in firing order.
        // It does not reach the per-push click.
        assertEquals(Arrays.asList("group 9 [5, 6] [{id=5}, {id=6}] true"), heard);
    }

    @Test
    public void dismissingAGroupClearsIt() throws Exception {
        for (int id = 10; id <= 12; id++) {
            MRGSPushNotification push = push(id, "Title " + id, 60 + id);
            push.setGroup(4, "Group", "more");
            center.addLocalPush(push);
            fireNextAlarm();
            // After push 11, sending the summary's delete intent acts as a dismissal and the group
            // is cleared. Only push 12 joins the group afterwards.
            if (id == 11) {
                send(posted().get(0).deleteIntent);
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            }
        }

        // A group left with one push shows that push under its own title, not the group title.
        assertEquals(1, posted().size());
        assertEquals("Title 12", title(posted().get(0)));
    }

    @Test
    public void switchingLocalPushesOffStopsThem() throws Exception {
        center.addLocalPush(push(20, "Early", 60));
        // Turning local pushes off leaves the alarm already set for push 20. Push 21 is neither
        // stored nor scheduled.
        center.disableNotifications(MRGSNotificationCenter.NOTIFICATIONS_TYPE_LOCAL);
        center.addLocalPush(push(21, "Late", 90));
        assertEquals(1, shadowOf(alarms()).getScheduledAlarms().size());
        assertNull(center.getLocalPush(21));

        // The leftover alarm still fires, but nothing is shown or reported.
        fireNextAlarm();
        assertTrue(heard.isEmpty());
        assertTrue(posted().isEmpty());

        // After a restart the setting is still in force. ALL reads as enabled only when local and
        // remote are both on.
        TestHost.start(TestHost.settings(server));
        assertFalse(center.isNotificationsEnabled(MRGSNotificationCenter.NOTIFICATIONS_TYPE_LOCAL));
        assertTrue(center.isNotificationsEnabled(MRGSNotificationCenter.NOTIFICATIONS_TYPE_REMOTE));
        assertFalse(center.isNotificationsEnabled(MRGSNotificationCenter.NOTIFICATIONS_TYPE_ALL));

        // Enabling ALL switches local back on, so a new push is shown again.
        center.enableNotifications(MRGSNotificationCenter.NOTIFICATIONS_TYPE_ALL);
        center.addLocalPush(push(22, "Again", 60));
        fireNextAlarm();
        assertEquals("Again", title(posted().get(0)));
    }

    @Test
    public void switchingRemotePushesOffDropsThemAndTheToken() {
        pushService().onNewToken("token-1");
        // Only remote is switched off; local stays on.
        center.disableNotifications(MRGSNotificationCenter.NOTIFICATIONS_TYPE_REMOTE);
        assertTrue(center.isNotificationsEnabled(MRGSNotificationCenter.NOTIFICATIONS_TYPE_LOCAL));

        // The message has both ref and aps, yet it is dropped because remote pushes are off.
        pushService().onMessageReceived(message("ref", "7", "aps", "{\"alert\":\"hi\"}"));
        assertTrue(heard.isEmpty());
        assertTrue(posted().isEmpty());

        TestHost.start(TestHost.settings(server));
        // The token saved before is gone after a restart and reads as an empty string.
        assertEquals("", NotificationTokenStore.getPushToken().get());
    }

    @Test
    public void channelsAndChannelGroupsAreCreatedListedAndDeleted() {
        MRGSPushNotificationChannelsGroup group = new MRGSPushNotificationChannelsGroup();
        group.Id = "events";
        group.Name = "Events";
        center.createNotificationChannelGroup(context, group);
        MRGSPushNotificationChannel channel = new MRGSPushNotificationChannel();
        channel.Id = "raids";
        channel.Name = "Raids";
        channel.Group = "events";
        center.createNotificationChannel(context, channel);

        assertTrue(center.isNotificationGroupExists(context, "events"));
        assertTrue(center.isNotificationChannelExists(context, "raids"));
        MRGSPushNotificationChannel read = center.getNotificationChannels(context).get(0);
        assertEquals("Raids", read.Name);
        assertEquals("events", read.Group);
        // A channel created without an importance reads back with IMPORTANCE_DEFAULT.
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, read.Importance);

        center.deleteNotificationChannel(context, "raids");
        center.deleteNotificationChannelGroup(context, "events");
        assertFalse(center.isNotificationChannelExists(context, "raids"));
        assertFalse(center.isNotificationGroupExists(context, "events"));
    }

    @Test
    public void remotePushReachesTheDelegateIsShownAndItsDeliveryAndClickAreTracked() throws Exception {
        // ref gives the id, aps gives the title and text, and params gives the extras.
        pushService().onMessageReceived(message("ref", "42", "aps", "{\"title\":\"Raid\",\"alert\":\"Now\"}",
                "params", "{\"offer\":\"gold\"}"));

        assertEquals(Arrays.asList("received 42 Raid Now {offer=gold} false"), heard);
        assertEquals("Raid", title(posted().get(0)));
        TestHost.waitFor(() -> !server.calls("PushNotificationDidDelivered").isEmpty());
        // The delivery report carries ref as the number 42, not the string "42".
        assertEquals(42, server.calls("PushNotificationDidDelivered").get(0).json().get("pushArtikulId"));

        click(posted().get(0));
        // Clicking a remote push reports false for local, and the click is also sent to the
        // server.
        assertEquals("click 42 Raid Now {offer=gold} false", heard.get(1));
        TestHost.waitFor(() -> !server.calls("clickPushNotification").isEmpty());
        assertEquals(42, server.calls("clickPushNotification").get(0).json().get("pushArtikulId"));
    }

    @Test
    public void aPushNamingAMissingIconKeepsTheDefaultIcon() {
        pushService().onMessageReceived(message("ref", "43", "aps", "{\"alert\":\"Now\"}",
                "params", "{\"icon\":\"no_such_icon\",\"largeIcon\":\"no_such_icon\"}"));
        // Icon names that match no drawable fall back to mrgs_push_icon.
        assertEquals(R.drawable.mrgs_push_icon, posted().get(0).getSmallIcon().getResId());
    }

    @Test
    public void remotePushesWithoutRefOrApsOrDataAreSkipped() {
        MRGSPushNotificationHandler service = pushService();
        // The three messages lack ref, lack aps, or have no data at all. A message needs both ref
        // and aps to be shown, reported or tracked.
        service.onMessageReceived(message("aps", "{\"alert\":\"no ref\"}"));
        service.onMessageReceived(message("ref", "8"));
        service.onMessageReceived(message());

        assertTrue(heard.isEmpty());
        assertTrue(posted().isEmpty());
        assertTrue(server.calls("PushNotificationDidDelivered").isEmpty());
    }

    @Test
    public void pushTokenIsStored() {
        pushService().onNewToken("token-2");
        // The token handed to onNewToken is stored and can be read back as it was given.
        assertEquals("token-2", NotificationTokenStore.getPushToken().get());
    }
}
