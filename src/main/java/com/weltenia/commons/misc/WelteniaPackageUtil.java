package com.weltenia.commons.misc;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.weltenia.commons.tracker.WelteniaTrackerWrapper;
import com.weltenia.track.log.WelteniaDLog;

/**
 * Installed-package checks, launching other apps and their store pages, and tracking of starts
 * that came from another app of ours (goApp hands over the referrer).
 */
public class WelteniaPackageUtil
{
  private static final String TAG = "Weltenia.PackageUtil";

  /**
   * Extra that carries the referrer into the app goApp starts (also read as a query parameter of
   * the launching URI).
   */
  private static final String EXTRA_REFERRER = "referrer";

  /**
   * Set on an intent once trackIfFromCYReferer has tracked it, so a resume does not track again.
   */
  private static final String EXTRA_REFERRER_TRACKED = "com.weltenia.commons.referrer_tracked";

  private static final String TRACK_CATEGORY = "CYReferer";

  private static final String MARKET_URL = "market://details?id=";
  private static final String WEB_MARKET_URL = "https://play.google.com/store/apps/details?id=";

  public static boolean isInstalled(Context context, String packageName)
  {
    try
    {
      context.getPackageManager().getPackageInfo(packageName, 0);
      return true;
    }
    catch (PackageManager.NameNotFoundException e)
    {
      return false;
    }
  }

  /**
   * Starts the app's launcher (MAIN/LAUNCHER) activity; nothing when the app has none here.
   */
  public static void launchActivity(Context context, String packageName)
  {
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
    if (intent == null)
    {
      WelteniaDLog.w(TAG, "no launch activity: " + packageName);
      return;
    }
    start(context, intent);
  }

  /**
   * Starts the named activity of the app.
   */
  public static void launchActivity(Context context, String packageName, String activityName)
  {
    Intent intent = new Intent(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_LAUNCHER);
    intent.setClassName(packageName, activityName);
    start(context, intent);
  }

  /**
   * Tracks a start that carries a referrer (from goApp or a tracking URL), once per intent.
   */
  public static void trackIfFromCYReferer(Intent intent)
  {
    if (intent == null || intent.getBooleanExtra(EXTRA_REFERRER_TRACKED, false))
    {
      return;
    }
    String referrer = intent.getStringExtra(EXTRA_REFERRER);
    Uri data = intent.getData();
    if (referrer == null && data != null && data.isHierarchical())
    {
      referrer = data.getQueryParameter(EXTRA_REFERRER);
    }
    if (referrer == null || referrer.length() == 0)
    {
      return;
    }
    intent.putExtra(EXTRA_REFERRER_TRACKED, true);
    WelteniaTrackerWrapper.sendEvent(TRACK_CATEGORY, "launch", referrer, 1L);
  }

  /**
   * Opens the app's page in the store app, or on the web when there is no store app, with the
   * referrer handed to the store.
   */
  public static void goMarket(Context context, String packageName, String referrer)
  {
    String query = Uri.encode(packageName);
    if (referrer != null && referrer.length() > 0)
    {
      query += "&referrer=" + Uri.encode(referrer);
    }
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URL + query));
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try
    {
      context.startActivity(intent);
    }
    catch (ActivityNotFoundException e)
    {
      start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(WEB_MARKET_URL + query)));
    }
  }

  /**
   * Starts the app's launcher activity with the referrer.
   *
   * @return false when the app is not installed or could not be started
   */
  public static boolean goApp(Context context, String packageName, String referrer)
  {
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
    if (intent == null)
    {
      return false;
    }
    if (referrer != null)
    {
      intent.putExtra(EXTRA_REFERRER, referrer);
    }
    return start(context, intent);
  }

  private static boolean start(Context context, Intent intent)
  {
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try
    {
      context.startActivity(intent);
      return true;
    }
    catch (ActivityNotFoundException e)
    {
      WelteniaDLog.w(TAG, "cannot start: " + intent + " " + e.toString());
      return false;
    }
  }
}
