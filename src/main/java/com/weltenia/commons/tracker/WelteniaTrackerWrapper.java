package com.weltenia.commons.tracker;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Event, screen view, transaction and campaign tracking over Firebase Analytics, with an opt-out
 * kept across runs that stops this class's tracking (not other Firebase Analytics users). init
 * must run first; until then every call does nothing.
 */
public class WelteniaTrackerWrapper
{
  private static final String PREF_NAME = "lib_commons_tracker";
  private static final String PREF_KEY_OPTOUT = "app_optout";

  private static Context sContext = null;
  private static String sViewPath = null;

  public static synchronized void init(Context context)
  {
    sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
  }

  /**
   * Logs an event named after the category with its action, label and value.
   */
  public static void sendEvent(String category, String action, String label, long value)
  {
    Bundle params = new Bundle();
    params.putString("action", action);
    params.putString("label", label);
    params.putLong(FirebaseAnalytics.Param.VALUE, value);
    log(category, params);
  }

  /**
   * Sets the screen that sendView() reports.
   */
  public static synchronized void setView(String path)
  {
    sViewPath = path;
  }

  /**
   * Reports a view of the screen last set by setView (nothing when none is set).
   */
  public static void sendView()
  {
    String path;
    synchronized (WelteniaTrackerWrapper.class)
    {
      path = sViewPath;
    }
    if (path != null)
    {
      sendView(path);
    }
  }

  public static void sendView(String path)
  {
    Bundle params = new Bundle();
    params.putString(FirebaseAnalytics.Param.SCREEN_NAME, path);
    log(FirebaseAnalytics.Event.SCREEN_VIEW, params);
  }

  /**
   * Reports a view of the activity, named by its class, when it starts.
   */
  public static void autoActivityStart(Activity activity)
  {
    sendView(activity.getClass().getName());
  }

  /**
   * Nothing is reported when an activity stops; the next start reports the next view.
   */
  public static void autoActivityStop(Activity activity)
  {
  }

  /**
   * Reports the campaign of the launching URI (utm_source, utm_medium, utm_campaign). A null URI
   * or one with no utm_source reports nothing.
   */
  public static void setCampaign(Uri data)
  {
    if (data == null || !data.isHierarchical())
    {
      return;
    }
    String source = data.getQueryParameter("utm_source");
    if (source == null)
    {
      return;
    }
    Bundle params = new Bundle();
    params.putString(FirebaseAnalytics.Param.SOURCE, source);
    params.putString(FirebaseAnalytics.Param.MEDIUM, data.getQueryParameter("utm_medium"));
    params.putString(FirebaseAnalytics.Param.CAMPAIGN, data.getQueryParameter("utm_campaign"));
    log(FirebaseAnalytics.Event.CAMPAIGN_DETAILS, params);
  }

  /**
   * Reports a purchase: the order, its price, tax and shipping, and the one item bought.
   */
  public static void sendTransaction(String orderId, double price, String affiliation, double tax,
                                     double shipping, String sku, String itemName,
                                     long quantity, String category, String currencyCode)
  {
    Bundle params = new Bundle();
    params.putString(FirebaseAnalytics.Param.TRANSACTION_ID, orderId);
    params.putString(FirebaseAnalytics.Param.AFFILIATION, affiliation);
    params.putDouble(FirebaseAnalytics.Param.VALUE, price);
    params.putDouble(FirebaseAnalytics.Param.TAX, tax);
    params.putDouble(FirebaseAnalytics.Param.SHIPPING, shipping);
    params.putString(FirebaseAnalytics.Param.ITEM_ID, sku);
    params.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
    params.putLong(FirebaseAnalytics.Param.QUANTITY, quantity);
    params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
    params.putString(FirebaseAnalytics.Param.CURRENCY, currencyCode);
    log(FirebaseAnalytics.Event.PURCHASE, params);
  }

  /**
   * Whether the user opted out of tracking in this app (false before init).
   */
  public static synchronized boolean isAppOptOut()
  {
    if (sContext == null)
    {
      return false;
    }
    return getPreferences().getBoolean(PREF_KEY_OPTOUT, false);
  }

  /**
   * Stores the opt-out, which stops (or resumes) the tracking of this class. Ignored before init.
   */
  public static synchronized void setAppOptOut(boolean optOut)
  {
    if (sContext == null)
    {
      return;
    }
    getPreferences().edit().putBoolean(PREF_KEY_OPTOUT, optOut).commit();
  }

  private static void log(String name, Bundle params)
  {
    synchronized (WelteniaTrackerWrapper.class)
    {
      if (sContext == null || isAppOptOut())
      {
        return;
      }
    }
    getAnalytics().logEvent(name, params);
  }

  private static FirebaseAnalytics getAnalytics()
  {
    return FirebaseAnalytics.getInstance(sContext);
  }

  private static SharedPreferences getPreferences()
  {
    return sContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
  }
}
