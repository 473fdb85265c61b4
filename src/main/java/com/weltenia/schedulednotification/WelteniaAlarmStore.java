package com.weltenia.schedulednotification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

/**
 * Process-wide singleton holding the alarm list in memory. It mirrors the list to alarms.json and
 * registers it with AlarmManager.
 */
public class WelteniaAlarmStore {

    private static WelteniaAlarmStore sWelteniaAlarmStore;

    private Context mAppContext;
    private ArrayList<WelteniaAlarm> mWelteniaAlarms;
    private WelteniaAlarmJSONSerializer mWelteniaAlarmJSONSerializer;

    private final String TAG = "AlarmStore";

    private final String FILE_NAME = "alarms.json";

    private final int NO_INTERVAL = 0;

    /**
     * Construction loads the file and drops expired one-time alarms. It then registers every
     * enabled alarm again, since registrations do not survive in the list itself.
     */
    private WelteniaAlarmStore(Context context) {
        mAppContext = context;
        mWelteniaAlarmJSONSerializer = new WelteniaAlarmJSONSerializer(mAppContext, FILE_NAME);

        Utils.setContext(mAppContext);
        Utils.d("AlarmStore iniiation, appContext = " + context);
        if(Utils.isAppUpgraded(context)){
            Utils.d("application version upgraded.");
        }

        //load alarms from json file
        try {
            mWelteniaAlarms = mWelteniaAlarmJSONSerializer.loadAlarmsFromFile();
            Utils.d(TAG, "load alarms from file");
        } catch (Exception e) {
            // Any load failure, including a malformed file, starts from an empty list. The next
            // save overwrites the file.
            mWelteniaAlarms = new ArrayList<WelteniaAlarm>();
            Utils.e(TAG, "Error loading alarms: " + e);
        }

        // remove expired alarm for one time alarm.
        removeExpiredOnTimeAlarms();

        //re-enable alarm
        for (WelteniaAlarm a : mWelteniaAlarms) {
            if (a.isIsEnabled())
                enableAlarm(a);
        }
    }

    public static WelteniaAlarmStore getInstance(Context appContext) {
        if (sWelteniaAlarmStore == null) {
            // Keeps the application context, so the singleton does not hold on to the caller's
            // activity.
            sWelteniaAlarmStore = new WelteniaAlarmStore(appContext.getApplicationContext());
        }

        return sWelteniaAlarmStore;
    }

    public void createEverydayAlarm(String settingDesc, String notificationDesc, int hourOfDay, int minute){
        Calendar calendar = Calendar.getInstance();
        long nowMs = calendar.getTimeInMillis();

        // Today at the given time, with milliseconds left at the current value. Example: called at
        // 14:00 with 9:30, today 9:30 is past, so one day is added and the alarm is set for
        // tomorrow 9:30.
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        long triggerMillis = calendar.getTimeInMillis();

        // a trigger time within 3 seconds from now is moved to the next day
        if(triggerMillis > nowMs + 3000)
            Utils.d(TAG, "first alarm will happen today.");
        else {
            Utils.d(TAG, "first alarm will happen tommorrow");
            triggerMillis += Const.MILLIS_OF_ONE_DAY;
        }

        addAlarm(settingDesc, notificationDesc, triggerMillis, Const.MILLIS_OF_ONE_DAY, WelteniaAlarm.TYPE_REPEATING);
    }

    public void createRepeatingAlarm(String settingDesc, String notificationDesc, long triggerMillis, long interval) {
        addAlarm(settingDesc, notificationDesc, triggerMillis, interval, WelteniaAlarm.TYPE_REPEATING);
    }

    public void createOneTimeAlarm(String settingDesc, String notificationDesc, long triggerMillis) {
        addAlarm(settingDesc, notificationDesc, triggerMillis, NO_INTERVAL, WelteniaAlarm.TYPE_ONE_TIME);
    }

    public void createChangeableAlarm(String settingDesc, String notificationDesc, long triggerMillis) {
        addAlarm(settingDesc, notificationDesc, triggerMillis, NO_INTERVAL, WelteniaAlarm.TYPE_CHANGEABLE);
    }

    private void addAlarm(String settingDesc, String notificationDesc, long triggerMillis, long interval, String type) {

        // A one-time alarm already in the past is dropped. Changeable alarms are accepted even if
        // past.
        if (type.equals(WelteniaAlarm.TYPE_ONE_TIME) && triggerMillis < System.currentTimeMillis()) {
            Utils.d(TAG, "Expired Alarm: " + settingDesc + " no need to add");
            return;
        }

        // remove expired alarm for one time alarm.
        removeExpiredOnTimeAlarms();

        // Alarms are matched by the md5 of the setting description, the same key WelteniaAlarm
        // derives.
        WelteniaAlarm alarm = getAlarm(Utils.md5(settingDesc));
        // An existing repeating alarm is kept unchanged. The new time, interval and type are
        // ignored.
        if (alarm != null && alarm.getType().equals(WelteniaAlarm.TYPE_REPEATING)) {
            Utils.d(TAG, "Alarm: " + settingDesc + " already exists in mAlarms.");
            return;
        }

        // Existing changeable and one-time alarms only move their trigger time. Description,
        // interval, type and enabled flag stay as stored.
        if(alarm != null && alarm.getType().equals(WelteniaAlarm.TYPE_CHANGEABLE)) {
            Utils.d(TAG, "Update Alarm: " + settingDesc + " triggerAtMillis");
            alarm.setTriggerAtiMillis(triggerMillis);
        } else if(alarm != null && alarm.getType().equals(WelteniaAlarm.TYPE_ONE_TIME)) {
            Utils.d(TAG, "Update Alarm: " + settingDesc + " triggerAtMillis");
            alarm.setTriggerAtiMillis(triggerMillis);
        } else {
            Utils.d(TAG, "Alarm: " + settingDesc + " not found. Add to mAlarms");
            alarm = new WelteniaAlarm(settingDesc, notificationDesc, triggerMillis, interval, type);
            mWelteniaAlarms.add(alarm);
        }

        enableAlarm(alarm);
        saveAlarms();
    }

    public WelteniaAlarm getAlarm(String key) {
        for (WelteniaAlarm alarm : mWelteniaAlarms) {
            if (alarm.getKey().equals(key)) {
                return alarm;
            }
        }

        return null;
    }

    private PendingIntent createPendingIntent(WelteniaAlarm alarm) {
        // Uses the current version code, so it only matches registrations made by this version.
        return createPendingIntent(alarm.getKey(), Utils.getCurrentAppVersionCode(mAppContext), alarm.getRequestCode());
    }

    /**
     * PendingIntent matching ignores extras, so action plus request code identify the alarm.
     * FLAG_CANCEL_CURRENT discards any existing match before creating one with these extras.
     */
    private PendingIntent createPendingIntent(String key, int createdAppVersionCode, int requestCode) {
        Intent intent = new Intent();
        intent.setAction(Const.ACTION_ALARM_NOTIFICATION);
        intent.putExtra(WelteniaAlarm.ALARM_KEY, key);
        intent.putExtra(WelteniaAlarm.ALARM_CREATED_VERSION_CODE, createdAppVersionCode);
        intent.putExtra(WelteniaAlarm.ALARM_RC, requestCode);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                mAppContext, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        Utils.d("intent = " + intent + "pending intent: " + pendingIntent +  " has been created, versionCode = " + createdAppVersionCode);
        return pendingIntent;
    }

    /**
     * Rebuilds the intent with the stored request code, so AlarmManager.cancel matches what the
     * older version registered.
     */
    public void cancelAlarmFromPreviousVersion(String key, int createdAppVersionCode, int requestCode) {
        PendingIntent pendingIntent = createPendingIntent(key, createdAppVersionCode, requestCode);
        AlarmManager am = (AlarmManager) mAppContext.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
    }

    private void cancelAlarm(WelteniaAlarm alarm) {
        AlarmManager am = (AlarmManager) mAppContext.getSystemService(Context.ALARM_SERVICE);
        am.cancel(createPendingIntent(alarm));
    }

    /**
     * Changes memory only. Call saveAlarms to persist the flag.
     */
    public void updateAlarm(String key, boolean isEnabled) {
        WelteniaAlarm alarm = getAlarm(key);

        if (alarm == null)
        {
            Utils.e(TAG, "unable to find Alarm with key = " + key);
            return;
        }

        alarm.setIsEnabled(isEnabled);

        if (isEnabled) {
            enableAlarm(alarm);
        } else {
            Utils.d(TAG, "cancel alarm: " + alarm);
            cancelAlarm(alarm);
        }
    }

    private void enableAlarm(WelteniaAlarm alarm) {
        // Drops any earlier registration for this request code before scheduling again.
        cancelAlarm(alarm);

        AlarmManager am =
                (AlarmManager) mAppContext.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = createPendingIntent(alarm);
        Utils.d(TAG, "cancel and add pendingIntent " + pendingIntent);
        // An interval of 0 means one-shot. A past trigger time is not scheduled, but the alarm
        // stays in the list and keeps its enabled flag.
        if (alarm.getIntervalMillis() == 0) {
            if (alarm.getTriggerAtiMillis() <= System.currentTimeMillis()) {
                Utils.d(TAG, alarm + " triggerMillis has past no need to set alarm");
                return;
            }

            am.set(AlarmManager.RTC_WAKEUP,
                    alarm.getTriggerAtiMillis(), pendingIntent);
        } else {
            // A repeating alarm is set even when its first trigger time has passed.
            am.setRepeating(AlarmManager.RTC_WAKEUP,
                    alarm.getTriggerAtiMillis(), alarm.getIntervalMillis(), pendingIntent);
        }

        Utils.d(TAG, alarm + " has been enabled");
    }

    public ArrayList<WelteniaAlarm> getAlarms() {
        // Returns the live list, not a copy. Changes made by callers change the store.
        return mWelteniaAlarms;
    }

    public void saveAlarms() {
        try {
            mWelteniaAlarmJSONSerializer.saveAlarms(mWelteniaAlarms);
            Utils.d(TAG, "alarms saved to file");
        } catch (Exception e) {
            Utils.e(TAG, "Error saving alarms: " + e);
        }
    }

    /**
     * Cancels and deletes one-time alarms whose trigger time has passed, saving after each
     * removal. Changeable alarms are kept.
     */
    public void removeExpiredOnTimeAlarms()
    {
        Iterator<WelteniaAlarm> it = mWelteniaAlarms.iterator();
        while (it.hasNext()) {
            WelteniaAlarm a = it.next();
            if (a.getType().equals(WelteniaAlarm.TYPE_ONE_TIME)
                    && a.getTriggerAtiMillis() < System.currentTimeMillis()) {
                Utils.d(TAG, "found expired one time alarm: " + a + ", try to delete it.");
                cancelAlarm(a);
                // Removing through the iterator keeps the loop free of
                // ConcurrentModificationException.
                it.remove();
                saveAlarms();
            }
        }
    }
}
