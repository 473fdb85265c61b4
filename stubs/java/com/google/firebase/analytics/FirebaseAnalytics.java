/*
 * Stand-in for Google's Firebase Analytics SDK (com.google.firebase:firebase-analytics), whose
 * dependencies do not resolve here. Only the members this project calls. Events are not sent to
 * any server: each one is written to the Android log.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics
{
  private static final String TAG = "FirebaseAnalytics";

  /** Names of the parameters of the events logged here. */
  public static final class Param
  {
    public static final String AFFILIATION = "affiliation";
    public static final String CAMPAIGN = "campaign";
    public static final String CURRENCY = "currency";
    public static final String ITEM_ID = "item_id";
    public static final String ITEM_CATEGORY = "item_category";
    public static final String ITEM_NAME = "item_name";
    public static final String MEDIUM = "medium";
    public static final String PRICE = "price";
    public static final String QUANTITY = "quantity";
    public static final String SCREEN_NAME = "screen_name";
    public static final String SHIPPING = "shipping";
    public static final String SOURCE = "source";
    public static final String TAX = "tax";
    public static final String TRANSACTION_ID = "transaction_id";
    public static final String VALUE = "value";

    private Param()
    {
    }
  }

  /** Names of the events logged here. */
  public static final class Event
  {
    public static final String ADD_PAYMENT_INFO = "add_payment_info";
    public static final String CAMPAIGN_DETAILS = "campaign_details";
    public static final String PURCHASE = "purchase";
    public static final String SCREEN_VIEW = "screen_view";

    private Event()
    {
    }
  }

  private static FirebaseAnalytics sInstance;

  private String mUserId;

  private FirebaseAnalytics()
  {
  }

  public static synchronized FirebaseAnalytics getInstance(Context context)
  {
    if (sInstance == null)
    {
      sInstance = new FirebaseAnalytics();
    }
    return sInstance;
  }

  /**
   * Logs the event with its parameters.
   */
  public void logEvent(String name, Bundle params)
  {
    String entry;
    synchronized (this)
    {
      entry = name + " " + toText(params) + (mUserId != null ? " user=" + mUserId : "");
    }
    Log.d(TAG, entry);
  }

  public synchronized void setUserId(String id)
  {
    mUserId = id;
  }

  private static String toText(Bundle params)
  {
    StringBuilder builder = new StringBuilder("{");
    if (params != null)
    {
      for (String key : params.keySet())
      {
        if (builder.length() > 1)
        {
          builder.append(", ");
        }
        builder.append(key).append('=').append(params.get(key));
      }
    }
    return builder.append('}').toString();
  }
}
