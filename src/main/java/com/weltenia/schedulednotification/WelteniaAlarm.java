package com.weltenia.schedulednotification;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One scheduled notification, stored as a JSON object. toJSON and the JSON constructor must use
 * the same keys, or saved alarms cannot be read back.
 */
public class WelteniaAlarm {
    public static final String ALARM_CREATED_VERSION_CODE = "appVerCode";
    public static final String ALARM_KEY = "key";
    public static final String ALARM_RC = "requestCode";

    private static final String JSON_KEY = "md5";
    private static final String JSON_RC = "rc";
    private static final String JSON_ENABLED = "enabled";
    private static final String JSON_TRIGGER_AT = "trigger";
    private static final String JSON_INTERVAL = "interval";
    private static final String JSON_DESC_S = "settings";
    private static final String JSON_DESC_N = "notification";

    private static final String JSON_TYPE = "type";

    public static final String TYPE_REPEATING = "repeating";
    public static final String TYPE_ONE_TIME = "one time";
    public static final String TYPE_CHANGEABLE = "changeable";

    private String mKey;
    private int mRequestCode;
    private boolean mIsEnabled;
    private long mTriggerAtiMillis;
    private long mIntervalMillis;
    private String mSettingDescription;
    private String mNotificationDescription;

    private String mType;

    public WelteniaAlarm(String settingDesc, String notificationDesc, long triggerAtMillis,
                      long intervalMillis, String type) {
        this.mSettingDescription = settingDesc;
        this.mNotificationDescription = notificationDesc;
        this.mTriggerAtiMillis = triggerAtMillis;
        this.mIntervalMillis = intervalMillis;
        // The creation time truncated to int. It is the PendingIntent request code and the posted
        // notification id, so two alarms created in the same millisecond share it.
        this.mRequestCode = (int) System.currentTimeMillis();
        this.mIsEnabled = true;
        // The key depends only on the setting description, so two alarms with equal setting
        // descriptions get the same key and are treated as one by the store.
        this.mKey = Utils.md5(settingDesc);
        this.mType = type;
    }

    /**
     * Every field is required. A missing or mistyped entry throws JSONException, so one bad entry
     * fails the whole load.
     */
    public WelteniaAlarm(JSONObject json) throws JSONException {
        this.mSettingDescription = json.getString(JSON_DESC_S);
        this.mNotificationDescription = json.getString(JSON_DESC_N);
        this.mTriggerAtiMillis  = json.getLong(JSON_TRIGGER_AT);
        this.mIntervalMillis = json.getLong(JSON_INTERVAL);
        this.mRequestCode = json.getInt(JSON_RC);
        this.mIsEnabled = json.getBoolean(JSON_ENABLED);
        this.mKey = json.getString(JSON_KEY);
        this.mType = json.getString(JSON_TYPE);
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(JSON_DESC_S, mSettingDescription);
        json.put(JSON_DESC_N, mNotificationDescription);
        json.put(JSON_TRIGGER_AT, mTriggerAtiMillis);
        json.put(JSON_INTERVAL, mIntervalMillis);
        json.put(JSON_RC, mRequestCode);
        json.put(JSON_ENABLED, mIsEnabled);
        json.put(JSON_KEY, mKey);
        json.put(JSON_TYPE, mType);
        return json;
    }

    @Override
    public String toString() {
        return "Alarm: " + mSettingDescription;
    }


    public String getKey() {return mKey;}

    public String getType() {return mType;}

    public int getRequestCode() {
        return mRequestCode;
    }

    public boolean isIsEnabled() {
        return mIsEnabled;
    }

    public long getTriggerAtiMillis() {
        return mTriggerAtiMillis;
    }

    public long getIntervalMillis() {
        return mIntervalMillis;
    }

    public String getSettingDescription() {
        return mSettingDescription;
    }

    public String getNotificationDescription(){
        return mNotificationDescription;
    }


    public void setIsEnabled(boolean isEnabled) {
        this.mIsEnabled = isEnabled;
    }

    public void setTriggerAtiMillis(long triggerAtiMillis) {
        mTriggerAtiMillis = triggerAtiMillis;
    }
}
