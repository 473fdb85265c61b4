package com.weltenia.commons.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.weltenia.track.log.WelteniaDLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps an application log per app across runs, in the app's private preferences, so it can be
 * sent to a server later (as JSON, Base64 or URL encoded).
 */
public class WelteniaApplicationLogManager
{
  private static final String TAG = "Weltenia.ApplicationLog";
  private static final String PREF_NAME = "lib_commons_applicationlog";
  private static final String PREF_KEY_LOGS = "logs";
  private static final String KEY_TIMESTAMP = "timestamp";
  private static final String KEY_TAG = "tag";
  private static final String KEY_LOG = "log";

  /**
   * Only the newest entries are kept; the oldest are dropped beyond this count.
   */
  private static final int MAX_LOG_COUNT = 100;

  private static final Object LOCK = new Object();

  /**
   * Appends one entry stamped with the current time.
   */
  public static void addLog(Context context, String tag, String log)
  {
    synchronized (LOCK)
    {
      JSONArray logs = readLogs(context);
      JSONArray kept = new JSONArray();
      // Drops the oldest entries so that, with the new one, MAX_LOG_COUNT remain.
      for (int i = Math.max(0, logs.length() - (MAX_LOG_COUNT - 1)); i < logs.length(); i++)
      {
        kept.put(logs.opt(i));
      }
      try
      {
        kept.put(toJson(new WelteniaApplicationLog(tag, log)));
      }
      catch (JSONException e)
      {
        WelteniaDLog.e(TAG, "fail add log: " + e.toString());
        return;
      }
      getPreferences(context).edit().putString(PREF_KEY_LOGS, kept.toString()).commit();
    }
  }

  /**
   * All kept entries, oldest first.
   */
  public static List<WelteniaApplicationLog> getAllLogs(Context context)
  {
    List<WelteniaApplicationLog> result = new ArrayList<WelteniaApplicationLog>();
    JSONArray logs;
    synchronized (LOCK)
    {
      logs = readLogs(context);
    }
    for (int i = 0; i < logs.length(); i++)
    {
      JSONObject entry = logs.optJSONObject(i);
      if (entry != null)
      {
        result.add(new WelteniaApplicationLog(entry.optLong(KEY_TIMESTAMP),
                                              entry.optString(KEY_TAG, null),
                                              entry.optString(KEY_LOG, null)));
      }
    }
    return result;
  }

  /**
   * All kept entries as a JSON array of {"timestamp", "tag", "log"} objects.
   */
  public static String getAllLogsJsonString(Context context)
  {
    synchronized (LOCK)
    {
      return readLogs(context).toString();
    }
  }

  /**
   * The JSON string of getAllLogsJsonString, as UTF-8 bytes in Base64 on one line.
   */
  public static String getAllLogsJsonStringBase64Encoded(Context context)
  {
    try
    {
      return Base64.encodeToString(getAllLogsJsonString(context).getBytes("UTF-8"), Base64.NO_WRAP);
    }
    catch (UnsupportedEncodingException e)
    {
      WelteniaDLog.e(TAG, "fail encode logs: " + e.toString());
      return null;
    }
  }

  /**
   * The JSON string of getAllLogsJsonString, URL encoded as UTF-8.
   */
  public static String getAllLogsJsonStringURLEncoded(Context context)
  {
    try
    {
      return URLEncoder.encode(getAllLogsJsonString(context), "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      WelteniaDLog.e(TAG, "fail encode logs: " + e.toString());
      return null;
    }
  }

  private static SharedPreferences getPreferences(Context context)
  {
    return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
  }

  private static JSONArray readLogs(Context context)
  {
    String stored = getPreferences(context).getString(PREF_KEY_LOGS, null);
    if (stored != null)
    {
      try
      {
        return new JSONArray(stored);
      }
      catch (JSONException e)
      {
        // A damaged store starts over empty.
        WelteniaDLog.e(TAG, "fail read logs: " + e.toString());
      }
    }
    return new JSONArray();
  }

  private static JSONObject toJson(WelteniaApplicationLog log) throws JSONException
  {
    JSONObject entry = new JSONObject();
    entry.put(KEY_TIMESTAMP, log.getTimestamp());
    entry.put(KEY_TAG, log.getTag());
    entry.put(KEY_LOG, log.getLog());
    return entry;
  }
}
