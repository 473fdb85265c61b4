package com.weltenia.applauncher;

/**
 * Settings the app launcher shares with the rest of the app: the user agent its requests (and the
 * app's API calls) send.
 */
public class AppLauncherConsts
{
  /**
   * The WebView user agent, set by the first CyLauncher made.
   */
  static volatile String sUserAgent = null;

  /**
   * The WebView user agent once a CyLauncher has been made, else the VM's http.agent.
   */
  public static String getUserAgent()
  {
    String userAgent = sUserAgent;
    if (userAgent == null)
    {
      userAgent = System.getProperty("http.agent");
    }
    return userAgent;
  }
}
