package com.weltenia.commons.http;

import com.weltenia.track.log.WelteniaDLog;

import org.apache.http.entity.StringEntity;

import java.io.IOException;

/**
 * Fire-and-forget HTTP: each get or post runs on a thread of its own, and its result is only
 * logged.
 */
public class WelteniaThreadHttpClient
{
  private static final String TAG = "Weltenia.ThreadHttpClient";

  private String mUserAgent = null;

  public WelteniaThreadHttpClient()
  {
  }

  public void setUserAgent(String userAgent)
  {
    mUserAgent = userAgent;
  }

  /**
   * GET with the params appended as the query (after "&" when the url already has one).
   */
  public void get(String url, WelteniaRequestParams params)
  {
    String query = params == null ? "" : params.getParamString();
    if (query.length() > 0)
    {
      url = url + (url.indexOf('?') < 0 ? "?" : "&") + query;
    }
    start("GET", url, null);
  }

  /**
   * POST of the params as a form.
   */
  public void post(String url, WelteniaRequestParams params)
  {
    start("POST", url, params == null ? "" : params.getParamString());
  }

  private void start(final String method, final String url, final String form)
  {
    final String userAgent = mUserAgent;
    Thread thread = new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          WelteniaHttpRequest.Response response = WelteniaHttpRequest.execute(
              method, url, userAgent, WelteniaHttpRequest.DEFAULT_TIMEOUT, null,
              form == null ? null : WelteniaHttpRequest.FORM_CONTENT_TYPE,
              form == null ? null : new StringEntity(form, "UTF-8"));
          WelteniaDLog.d(TAG, method + " " + url + " status " + response.statusCode);
        }
        catch (IOException e)
        {
          WelteniaDLog.w(TAG, method + " " + url + " failed: " + e.toString());
        }
        catch (RuntimeException e)
        {
          WelteniaDLog.w(TAG, method + " " + url + " failed: " + e.toString());
        }
      }
    }, "WelteniaThreadHttpClient");
    thread.setDaemon(true);
    thread.start();
  }
}
