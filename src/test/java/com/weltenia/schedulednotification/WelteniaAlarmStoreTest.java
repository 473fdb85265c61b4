package com.weltenia.schedulednotification;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WelteniaAlarmStoreTest {

    @Test
    public void oneTimeAlarmIsScheduledAndSaved() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        long trigger = System.currentTimeMillis() + 60_000;

        WelteniaAlarmStore.getInstance(context).createOneTimeAlarm("recovery", "HP is full", trigger);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarmManager).getNextScheduledAlarm());
        File saved = new File(context.getFilesDir(), "alarms.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        assertTrue(json, json.contains("HP is full"));
    }
}
