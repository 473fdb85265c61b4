package com.weltenia.commons.log;

/**
 * One entry of the application log: when it was written, its tag and its text.
 */
public class WelteniaApplicationLog
{
  private final long mTimestamp;
  private final String mTag;
  private final String mLog;

  /**
   * A new entry stamped with the current time.
   */
  public WelteniaApplicationLog(String tag, String log)
  {
    this(System.currentTimeMillis(), tag, log);
  }

  /**
   * An entry read back from the store, keeping the time it was written (milliseconds since 1970).
   */
  public WelteniaApplicationLog(long timestamp, String tag, String log)
  {
    mTimestamp = timestamp;
    mTag = tag;
    mLog = log;
  }

  public long getTimestamp()
  {
    return mTimestamp;
  }

  public String getTag()
  {
    return mTag;
  }

  public String getLog()
  {
    return mLog;
  }
}
