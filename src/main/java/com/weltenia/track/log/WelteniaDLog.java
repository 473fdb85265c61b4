package com.weltenia.track.log;

import android.util.Log;

/**
 * The utility function for the Log class.
 * 
 * <P><code>Debuggable</code> variable switches the display log. 
 * 
 */
public class WelteniaDLog
{
  /**
   * ログを出力するか否か
   */
  private static boolean mDebuggable = false;
  
  /**
   * set <code>Debuggable</code> variable. 
   * @param debuggable : output log(true), don't output log(false)
   */
  public static void setDebuggable(boolean debuggable)
  {
    mDebuggable = debuggable;
  }
  
  /**
   * @see Log.d
   * @param tag
   * @param msg
   */
  public static void d(String tag, String msg)
  {
    // Every method returns without logging while the flag is false.
    if (mDebuggable == true)
    {
      Log.d(tag, msg);
    }
  }
  
  /**
   * @see Log.v
   * @param tag
   * @param msg
   */
  public static void v(String tag, String msg)
  {
    if (mDebuggable == true)
    {
      Log.v(tag, msg);
    }
  }

  /**
   * @see Log.w
   * @param tag
   * @param msg
   */
  public static void w(String tag, String msg)
  {
    if (mDebuggable == true)
    {
      Log.w(tag, msg);
    }
  }

  /**
   * @see Log.e
   * @param tag
   * @param msg
   */
  public static void e(String tag, String msg)
  {
    if (mDebuggable == true)
    {
      Log.e(tag, msg);
    }
  }

  /**
   * @see Log.i
   * @param tag
   * @param msg
   */
  public static void i(String tag, String msg)
  {
    if (mDebuggable == true)
    {
      Log.i(tag, msg);
    }
  }

}
