package com.weltenia.commons.http;

import org.apache.http.Header;

/**
 * Receives the result of a WelteniaAsyncHttpClient request: onSuccess for a 2xx status,
 * otherwise onFailure. Both are called on the thread that made the request when it has a Looper
 * (the main thread), else on the request's worker thread, and always after post has returned.
 */
public abstract class WelteniaAsyncHttpResponseHandler
{
  /**
   * @param statusCode HTTP status (2xx)
   * @param headers response headers
   * @param responseBody response body, empty when there is none
   */
  public abstract void onSuccess(int statusCode, Header[] headers, byte[] responseBody);

  /**
   * @param statusCode HTTP status, or 0 when no response came (connection error, timeout)
   * @param headers response headers, null when no response came
   * @param responseBody response body, null when no response came
   * @param error the cause: an HttpResponseException for an error status, else the I/O error
   */
  public abstract void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error);
}
