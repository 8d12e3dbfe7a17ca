/*
 * Tests for push handling and notifications. A push is built as a RemoteMessage carrying a
 * "message" data entry and is passed to a newly created FirebaseMessagingService. Its effects are
 * read back as started services, scheduled alarms, posted notifications, registered tokens and
 * stored preferences. Notif is also called directly to check how chat lines merge, the group
 * summary, the choice of style and intent, channel creation and the permission checks. Tests that
 * post notifications first create both channels through notifWithChannels.
 */
package ru.velletra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PushAndNotifTest extends AppTest {

    private FirebaseMessagingService messaging() {
        // Builds and creates a new service for every push.
        return Robolectric.buildService(FirebaseMessagingService.class).create().get();
    }

    /** A push as the system delivers it: the data entry "message". */
    private void push(String message) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("sender@fcm");
        // A null message sends a data map without the "message" key, which lets a test check that
        // such pushes are ignored.
        if (message != null) b.addData("message", message); else b.addData("other", "1");
        messaging().onMessageReceived(b.build());
    }

    private NotificationManager nm() {
        return app.getSystemService(NotificationManager.class);
    }

    private Notif notifWithChannels() {
        Notif notif = new Notif(app);
        notif.createChannel("VelleTraMess", "Чат", "Оповещения о событиях в чате.", true);
        notif.createChannel("VelleTra", "Enduro Club", "Гонки, Новости, Важные события", true);
        return notif;
    }

    @Test
    public void newTokenIsStoredAndRegisteredWithTheServer() throws Exception {
        // The token is registered on the server under the stored androidID, "42" in this test.
        app.getSharedPreferences("PREFS", 0).edit().putString("androidID", "42").commit();
        messaging().onNewToken("token-abc");
        assertEquals("token-abc", app.getSharedPreferences("PREFS", 0).getString("FirebaseToken", ""));
        waitFor(() -> server.tokens.containsKey("42"));
        assertEquals("token-abc", server.tokens.get("42"));
    }

    @Test
    public void startTrackPushStartsServiceOrSetsAlarm() {
        // A time of 1 has already passed, so the track service starts at once. clearTrack true
        // selects START_TRACK_CLEAR and false selects START_TRACK.
        push("{\"type\":\"startTrack\",\"time\":1,\"timeZone\":false,\"clearTrack\":true}");
        assertEquals("START_TRACK_CLEAR", shadowOf(app).getNextStartedService().getAction());
        push("{\"type\":\"startTrack\",\"time\":1,\"timeZone\":false,\"clearTrack\":false}");
        assertEquals("START_TRACK", shadowOf(app).getNextStartedService().getAction());

        // Exact alarms are allowed, and the default zone is fixed to UTC so that the trigger times
        // below do not depend on the machine.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // A time still ahead schedules an alarm at exactly that moment. The alarm's intent goes to
        // AlarmReceiver with START_TRACK.
        push("{\"type\":\"startTrack\",\"time\":1800000000000,\"timeZone\":false,\"clearTrack\":false}");
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(1800000000000L, alarm.getTriggerAtMs());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("START_TRACK", fired.getAction());
        assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
        push("{\"type\":\"startTrack\",\"time\":1800000000000,\"timeZone\":true,\"clearTrack\":false}");
        // With timeZone true the trigger moves three hours earlier: 1800000000000 − 10800000.
        assertEquals(1800000000000L - 3 * 3600000L, shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs());
        // A time of 0 schedules no alarm.
        push("{\"type\":\"startTrack\",\"time\":0,\"timeZone\":false,\"clearTrack\":false}");
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void saveTrackPushAsksServiceToSend() {
        push("{\"type\":\"saveTrack\"}");
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(TrackService.class.getName(), service.getComponent().getClassName());
        assertEquals("SAVE_TRACK", service.getAction());
        push(null); // a push without "message" does nothing
        // A message that is not JSON is ignored too, so neither push starts a service.
        push("not json");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void newMessPushBuildsChatNotificationThatReadClears() throws Exception {
        notifWithChannels();
        // messData is itself a JSON string holding chat id 5, a title and the message array. The
        // chat id becomes the notification id.
        push("{\"type\":\"newMess\",\"messData\":\"{\\\"chat\\\":5,\\\"title\\\":\\\"Race chat\\\",\\\"messArr\\\":"
                + "[{\\\"id\\\":1,\\\"name\\\":\\\"Ann\\\",\\\"date\\\":\\\"10:00\\\",\\\"text\\\":\\\"Hi\\\"}]}\"}");
        Notification n = shadowOf(nm()).getNotification(5);
        assertEquals("Race chat", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ann: Hi", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Прочитано", n.actions[1].title.toString());
        // Sending the "Прочитано" action and then idling cancels notification 5.
        n.actions[1].actionIntent.send();
        idle();
        assertNull(shadowOf(nm()).getNotification(5));
    }

    @Test
    public void notificationPushPostsFromItsData() {
        notifWithChannels();
        push("{\"type\":\"notification\",\"messData\":\"{\\\"id\\\":100010,\\\"title\\\":\\\"Старт\\\",\\\"channel\\\":\\\"VelleTra\\\","
                + "\\\"sumaryText\\\":\\\"\\\",\\\"text\\\":\\\"Гонка\\\",\\\"bigText\\\":\\\"Гонка в 10:00\\\",\\\"bigTextArr\\\":[],"
                + "\\\"img\\\":\\\"\\\",\\\"url\\\":\\\"\\\",\\\"activity\\\":\\\"\\\",\\\"data\\\":\\\"{}\\\"}\"}");
        assertEquals("Гонка в 10:00", shadowOf(nm()).getNotification(100010).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }

    @Test
    public void chatNotificationsMergeLinesCountAndSummarise() throws Exception {
        Notif notif = notifWithChannels();
        notif.chatMain(5, "Chat A", new JSONArray("[{\"id\":1,\"name\":\"Ann\",\"date\":\"d\",\"text\":\"one\"},"
                + "{\"id\":2,\"name\":\"Bob\",\"date\":\"d\",\"text\":\"two\"}]"));
        // The second batch repeats id 2 and adds id 3. The lines show this batch first and then
        // the earlier line that is not repeated: Bob: two, Ann: three, Ann: one.
        notif.chatMain(5, "Chat A", new JSONArray("[{\"id\":2,\"name\":\"Bob\",\"date\":\"d\",\"text\":\"two\"},"
                + "{\"id\":3,\"name\":\"Ann\",\"date\":\"d\",\"text\":\"three\"}]"));
        Notification a = shadowOf(nm()).getNotification(5);
        CharSequence[] lines = a.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals(Arrays.asList("Bob: two", "Ann: three", "Ann: one"), Arrays.asList(lines[0].toString(), lines[1].toString(), lines[2].toString()));
        // count adds up the sizes of both arrays, 2 + 2 = 4, duplicates included.
        assertEquals(4, a.extras.getInt("count"));
        assertEquals("Открыть ЧАТ", a.actions[0].title.toString());
        Intent open = shadowOf(a.actions[0].actionIntent).getSavedIntent();
        // The open action carries the chat id and a "last" value as JSON strings in the data
        // extra.
        assertEquals("{\"type\":\"chat\",\"id\":\"5\",\"last\":\"2\"}", open.getStringExtra("data"));
        // With only one chat there is no group summary at id 0.
        assertNull(shadowOf(nm()).getNotification(0));

        notif.chatMain(9, "Chat B", new JSONArray("[{\"id\":7,\"name\":\"Cid\",\"date\":\"d\",\"text\":\"hey\"}]"));
        Notification summary = shadowOf(nm()).getNotification(0);
        // A second chat posts a summary at id 0 that counts 4 + 1 = 5 messages across 2 chats.
        assertEquals("5 сообщений из 2 чатов", summary.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);

        // a line without its text ends the lines there; the notification still shows
        notif.chatMain(11, "Chat C", new JSONArray("[{\"id\":8,\"name\":\"Dan\",\"date\":\"d\"}]"));
        assertNotNull(shadowOf(nm()).getNotification(11));
    }

    @Test
    public void sendDataNotificationsPickStyleIntentAndServerIcon() throws Exception {
        Notif notif = notifWithChannels();
        // A non-empty bigTextArr selects the inbox style. The img URL points at the test server
        // and the icon loads asynchronously, hence the waitFor before reading.
        notif.sendData("{\"id\":100020,\"title\":\"Итоги\",\"channel\":\"VelleTra\",\"sumaryText\":\"Этап 1\",\"text\":\"Итоги этапа\","
                + "\"bigText\":\"\",\"bigTextArr\":[\"1. Ann\",\"2. Bob\"],\"img\":\"" + server.url() + "files/race.png\","
                + "\"url\":\"\",\"activity\":\"\",\"data\":\"{\\\"type\\\":\\\"result\\\"}\"}");
        waitFor(() -> shadowOf(nm()).getNotification(100020) != null);
        Notification inbox = shadowOf(nm()).getNotification(100020);
        CharSequence[] lines = inbox.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals("2. Bob", lines[1].toString());
        assertNotNull(inbox.getLargeIcon());
        Intent open = shadowOf(inbox.contentIntent).getSavedIntent();
        // The data field is passed through unchanged to MainActivity as the "data" extra.
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("{\"type\":\"result\"}", open.getStringExtra("data"));

        notif.sendData("{\"id\":100021,\"title\":\"Сайт\",\"channel\":\"VelleTra\",\"sumaryText\":\"\",\"text\":\"Новость\","
                + "\"bigText\":\"Читать\",\"bigTextArr\":[],\"img\":\"\",\"url\":\"https://example.org/news\",\"activity\":\"\",\"data\":\"\"}");
        Notification link = shadowOf(nm()).getNotification(100021);
        assertEquals("Читать", link.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // A non-empty url makes the content intent carry that URL as its data.
        assertEquals("https://example.org/news", shadowOf(link.contentIntent).getSavedIntent().getDataString());

        // A message missing the other keys posts nothing.
        notif.sendData("{\"id\":100022,\"title\":\"Без ключей\"}");
        assertNull(shadowOf(nm()).getNotification(100022));
    }

    @Test
    public void serviceNotificationChannelsAndPermissionChecks() {
        Notif notif = notifWithChannels();
        ArrayList<String> lines = new ArrayList<>(Arrays.asList("Точек: 2", "Дистанция: 10 м."));
        // The recording notification is ongoing and shows each entry of lines as an inbox line.
        Notification n = notif.PushNotification(100000, "VelleTra", "Запись трека", "Точек: 2", lines, false);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(2, n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);

        // Notif leaves an existing channel as it is: the first call's name and high importance
        // remain.
        notif.createChannel("VelleTra", "Другое имя", "x", false);
        NotificationChannel kept = nm().getNotificationChannel("VelleTra");
        assertEquals("Enduro Club", kept.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, kept.getImportance());

        // The argument decides whether the SwitchNotif preference counts. With SwitchNotif off,
        // true gives false and false gives true. Denying POST_NOTIFICATIONS gives false even
        // without the preference.
        assertTrue(notif.checkNotificationPerm(true));
        app.getSharedPreferences("PREFS", 0).edit().putBoolean("SwitchNotif", false).commit();
        assertTrue(notif.checkNotificationPerm(false));
        assertEquals(false, notif.checkNotificationPerm(true));
        shadowOf(app).denyPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(false, notif.checkNotificationPerm(false));
    }
}
