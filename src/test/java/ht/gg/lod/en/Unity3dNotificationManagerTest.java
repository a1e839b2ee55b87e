/*
 * Tests local notifications scheduled through static Unity3dNotificationManager calls, after
 * MyActivityTest.startGame has the game running. Each notification is checked in three places: a
 * record keyed by its id in the LocalNotificationContent preferences, an alarm in the shadow
 * AlarmManager, and the posted notification once the alarm's PendingIntent is sent and the main
 * looper idled. CleanNotification must empty both the alarms and the record store. A second test
 * checks a time already past: it is dropped unless it repeats, and then moved one day ahead.
 */
package ht.gg.lod.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import host.Device;

import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class Unity3dNotificationManagerTest {
    private MainActivity game;

    @Before
    public void start() throws Exception {
        game = MyActivityTest.startGame();
    }

    @After
    public void stop() {
        Device.stop();
    }

    /**
     * The list is read fresh on each call, since cleaning changes it.
     */
    private List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private static void notify(int id, String title, Calendar at, boolean repeat, int days) {
        // Calendar months are zero-based, so 1 is added to pass 1 to 12, while the stored record
        // further down keeps the zero-based month.
        Unity3dNotificationManager.NotificationMessage(id, title, "msg", at.get(Calendar.YEAR), at.get(Calendar.MONTH) + 1,
                at.get(Calendar.DATE), at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), at.get(Calendar.SECOND), repeat, days);
    }

    @Test
    public void schedulesStoresShowsAndCleansNotifications() throws Exception {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, 1);
        // This overload takes no repeat flag or day count, and its record ends in "|false|1", so
        // it stores one day.
        Unity3dNotificationManager.NotificationMessage(7, "Energy", "full", at.get(Calendar.YEAR), at.get(Calendar.MONTH) + 1,
                at.get(Calendar.DATE), at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), at.get(Calendar.SECOND), false);
        notify(8, "Daily", at, true, 2);
        SharedPreferences store = game.getSharedPreferences("LocalNotificationContent", Context.MODE_PRIVATE);
        // The record is title and text joined with no separator, then year, zero-based month,
        // date, hour, minute, second, repeat flag and day count, each after a '|'.
        String when = "|" + at.get(Calendar.YEAR) + "|" + at.get(Calendar.MONTH) + "|" + at.get(Calendar.DATE) + "|"
                + at.get(Calendar.HOUR_OF_DAY) + "|" + at.get(Calendar.MINUTE) + "|" + at.get(Calendar.SECOND);
        assertEquals("Energyfull" + when + "|false|1", store.getString("7", null));
        assertEquals("Dailymsg" + when + "|true|2", store.getString("8", null));
        assertEquals(2, alarms().size());
        for (ScheduledAlarm alarm : alarms()) {
            // Only seconds are passed in, so the trigger time lacks the milliseconds `at` carries;
            // both sides are compared in whole seconds.
            assertEquals(at.getTimeInMillis() / 1000, alarm.getTriggerAtMs() / 1000);
            // The request code matches the notification id. Id 8 repeats every 2 days, 2 ×
            // 86,400,000 = 172,800,000 ms, and id 7 has no interval.
            assertEquals(shadowOf(alarm.operation).getRequestCode() == 8 ? 2 * 86400000L : 0, alarm.getIntervalMs());
            // Sending each PendingIntent fires it now instead of waiting a minute.
            alarm.operation.send();
        }
        // The delivered intent is handled only once the main looper runs, so the notification
        // exists only after this.
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
        assertEquals("Energy full", shown.extras.getString(Notification.EXTRA_TITLE) + " " + shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_launcher, shown.getSmallIcon().getResId());
        Unity3dNotificationManager.CleanNotification();
        assertTrue(alarms().isEmpty());
        assertTrue(store.getAll().isEmpty());
    }

    @Test
    public void aPastTimeIsScheduledOnlyWhenItRepeatsAndThenADayAhead() {
        Calendar past = Calendar.getInstance();
        past.add(Calendar.HOUR_OF_DAY, -2);
        notify(11, "Once", past, false, 1);
        // A one-off time in the past is not scheduled at all.
        assertTrue(alarms().isEmpty());
        notify(12, "Daily", past, true, 1);
        // A repeating time in the past is scheduled one day after the given time, checked to the
        // second.
        past.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(past.getTimeInMillis() / 1000, alarms().get(0).getTriggerAtMs() / 1000);
    }
}
