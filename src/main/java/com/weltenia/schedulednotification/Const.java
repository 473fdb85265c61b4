package com.weltenia.schedulednotification;

public class Const {
    public static final String SHARED_PREFERENCE_FILE_NAME = "com.weltenia.schedulednotification";
    public static final String ACTION_ALARM_NOTIFICATION = "alarm_notification";
    /**
     * 24 * 60 * 60 * 1000 ms. An alarm interval equal to this marks it as a daily alarm.
     */
    public final static int MILLIS_OF_ONE_DAY = 86400000;
    public static final int REQUEST_LAUNCH_ACTIVITY = 200;
    public final static String GA_LOCAL_NOTIFICATION_CATEGORY = "local notification";
    public final static String GA_LOCAL_NOTIFICATION_ACTION_DISPLAY = "表示";
    public final static String GA_LOCAL_NOTIFICATION_ACTION_TAP = "通知をタップ";
}
