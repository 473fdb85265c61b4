/*
 * Checks the full-recovery notification from the game page through to the app. Before each test,
 * the alarm store is reset, the game screen is opened, and its notification bridge is asked for an
 * alarm one hour ahead. The tests fire the scheduled PendingIntents and tap posted notifications
 * through the intermediate activity. They also clear and reset the alarm, simulate a reboot and
 * use the settings screen. Each outcome is read from both the shadow AlarmManager and the
 * alarms.json file in the app's files directory.
 */
package jp.co.obraria.appli.android.ooq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.weltenia.schedulednotification.WelteniaAlarmSettingActivity;
import com.weltenia.schedulednotification.WelteniaAlarmStore;
import com.weltenia.schedulednotification.WelteniaNotificationIntermediateActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jp.co.obraria.android.lib.social.GameScreen;
import jp.co.obraria.android.lib.social.MainActivity;
import jp.co.obraria.android.lib.social.SplashActivity;
import jp.co.obraria.android.lib.social.notification.JsBridgeNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class FullRecoveryNotificationTest {
    private MainActivity main;
    private ShadowAlarmManager alarms;
    /**
     * Trigger time in milliseconds, always a whole second because the bridge is given seconds.
     */
    private long trigger;

    /** The store is a process singleton: a new process (or a reboot) starts without it. */
    private static void newProcess() throws Exception {
        // Setting the static field to null by reflection forces the next getInstance to build a
        // new store, as a fresh process would. Running it before each test keeps alarms from an
        // earlier test out.
        Field store = WelteniaAlarmStore.class.getDeclaredField("sWelteniaAlarmStore");
        store.setAccessible(true);
        store.set(null, null);
    }

    @Before
    public void setFromTheGamePage() throws Exception {
        newProcess();
        // launch returns a controller; get gives the running MainActivity whose bridge and system
        // services the tests use.
        main = GameScreen.launch(new Intent()).get();
        alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        // Rounds now plus one hour down to whole seconds. For example, 1,700,000,000,123 ms gives
        // 1,700,003,600,000, so passing trigger / 1000 in seconds schedules exactly trigger.
        trigger = (System.currentTimeMillis() / 1000 + 3600) * 1000;
        JsBridgeNotification bridge = (JsBridgeNotification) GameScreen.bridge(main, "android_notification");
        // The bridge takes the time as a string of Unix seconds.
        bridge.setFullRecoveryNotification(String.valueOf(trigger / 1000));
    }

    private String savedAlarms() throws Exception {
        // Reads the whole saved alarm file as UTF-8; tests search it for message text and the
        // enabled flags.
        return new String(Files.readAllBytes(new File(main.getFilesDir(), "alarms.json").toPath()),
                StandardCharsets.UTF_8);
    }

    @Test
    public void pageTimeIsScheduledFiresAndOpensTheApp() throws Exception {
        // At this point the only scheduled alarm is the one asked for before the test.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(trigger, alarm.triggerAtTime);
        assertTrue(savedAlarms().contains(main.getString(R.string.full_recovery_notification_message)));

        // Sending the alarm's PendingIntent acts as the alarm going off, and idling the main
        // looper lets the receiver's posted work run.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(main.getString(R.string.full_recovery_notification_message),
                posted.extras.getString(Notification.EXTRA_TEXT));

        // The tap is followed by hand: the content PendingIntent's saved Intent starts the
        // intermediate activity. That activity must start an Intent that resolves to
        // SplashActivity and then finish.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        WelteniaNotificationIntermediateActivity intermediate =
                Robolectric.buildActivity(WelteniaNotificationIntermediateActivity.class, tap).setup().get();
        Intent opened = shadowOf(intermediate).getNextStartedActivity();
        ResolveInfo target = main.getPackageManager().resolveActivity(opened, 0);
        assertEquals(SplashActivity.class.getName(), target.activityInfo.name);
        assertTrue(intermediate.isFinishing());
    }

    @Test
    public void eachNotificationOpensWithItsOwnAlarm() throws Exception {
        // A second alarm a minute after the first keeps two PendingIntents live at the same time.
        WelteniaAlarmStore.getInstance(main).createOneTimeAlarm("Event", "The event starts now!", trigger + 60_000);
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(2, shadowOf(nm).getAllNotifications().size());
        for (Notification posted : shadowOf(nm).getAllNotifications()) {
            // Each notification's tap Intent must carry its own description, so two alarms never
            // open with the same text.
            assertEquals(posted.extras.getString(Notification.EXTRA_TEXT), shadowOf(posted.contentIntent)
                    .getSavedIntent().getStringExtra(WelteniaNotificationIntermediateActivity.EXTRA_ALARM_DESC));
        }
    }

    @Test
    public void anExpiredOneTimeAlarmSetAgainIsKept() throws Exception {
        WelteniaAlarmStore store = WelteniaAlarmStore.getInstance(main);
        // This alarm is 200 ms ahead, and the 300 ms sleep lets it pass. Creating another with the
        // same title and text at trigger must then add a second entry.
        store.createOneTimeAlarm("Event", "The event starts now!", System.currentTimeMillis() + 200);
        Thread.sleep(300);
        store.createOneTimeAlarm("Event", "The event starts now!", trigger);
        assertEquals(2, store.getAlarms().size());
        assertTrue(savedAlarms().contains("The event starts now!"));
    }

    @Test
    public void clearCancelsAndANewTimeSetsItAgain() throws Exception {
        JsBridgeNotification bridge = (JsBridgeNotification) GameScreen.bridge(main, "android_notification");
        // Clearing must both cancel the scheduled alarm and keep it in the file as disabled.
        bridge.clearFullRecoveryNotification();
        assertNull(alarms.peekNextScheduledAlarm());
        assertTrue(savedAlarms().contains("\"enabled\":false"));

        // One minute later in seconds, so the alarm must fire at trigger + 60,000 ms and be saved
        // as enabled again.
        bridge.setFullRecoveryNotification(String.valueOf(trigger / 1000 + 60));
        assertEquals(trigger + 60_000, alarms.peekNextScheduledAlarm().triggerAtTime);
        assertTrue(savedAlarms().contains("\"enabled\":true"));
    }

    @Test
    public void rebootSchedulesTheEnabledAlarmAgain() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        ((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        assertNull(alarms.peekNextScheduledAlarm());

        // With the store's instance cleared, the boot receiver can learn of the alarm only from
        // alarms.json, and it must schedule it again for the same time.
        newProcess();
        main.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(alarms.peekNextScheduledAlarm());
        assertEquals(trigger, alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void settingsScreenListsTheAlarmAndItsToggleTurnsItOff() throws Exception {
        // setup runs create, start and resume, so the list is filled before the test reads it.
        org.robolectric.android.controller.ActivityController<WelteniaAlarmSettingActivity> screen =
                Robolectric.buildActivity(WelteniaAlarmSettingActivity.class).setup();
        WelteniaAlarmSettingActivity settings = screen.get();
        ListView list = settings.getListView();
        // Robolectric does not lay out list rows on its own; populateItems creates them so
        // getChildCount and getChildAt work.
        shadowOf(list).populateItems();
        // The single row is the full-recovery alarm set before the test, labelled with its setting
        // text.
        assertEquals(1, list.getChildCount());
        assertEquals(main.getString(R.string.full_recovery_notification_setting),
                ((TextView) list.getChildAt(0).findViewById(R.id.alarm_desc)).getText().toString());
        ToggleButton toggle = list.getChildAt(0).findViewById(R.id.toggle_alarm);
        assertTrue(toggle.isChecked());

        // The click must cancel the alarm at once, but the file is checked only after pause.
        toggle.performClick();
        assertFalse(toggle.isChecked());
        assertNull(alarms.peekNextScheduledAlarm());
        screen.pause();
        assertTrue(savedAlarms().contains("\"enabled\":false"));
    }
}
