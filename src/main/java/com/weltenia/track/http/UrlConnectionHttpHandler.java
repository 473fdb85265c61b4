/*
 * Performs one HTTP exchange over HttpURLConnection in three ordered steps. It opens the
 * connection with fixed timeouts, sends the headers and body, then reads the status and whole body
 * into a Response. Error statuses do not raise; their body is read from the error stream instead.
 */
package com.weltenia.track.http;

import android.os.Build;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Scanner;

public class UrlConnectionHttpHandler
{
  /**
   * Both timeouts are in milliseconds, so connecting and each read may wait up to 30 seconds.
   */
  private static final int DEFAULT_READ_TIMEOUT = 30000;
  private static final int DEFAULT_CONNECT_TIMEOUT = 30000;
  public static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
  public static final String ENCODING_GZIP = "gzip";

  public Response execute(final Request request, final String userAgent) throws IOException 
  {
    HttpURLConnection connection = openConnection(request);

    sendRequest(connection, request, userAgent);

    return readResponse(connection);
  }

  protected HttpURLConnection openConnection(final Request request) throws IOException 
  {
    HttpURLConnection connection;
    if (request.proxy == null) 
    {
      connection = (HttpURLConnection) request.url.openConnection();
    } 
    else 
    {
      connection = (HttpURLConnection) request.url.openConnection(request.proxy);
    }

    connection.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT);
    connection.setReadTimeout(DEFAULT_READ_TIMEOUT);

    return connection;
  }

  protected void sendRequest(final HttpURLConnection connection, final Request request, final String userAgent) throws IOException 
  {
    try 
    {
      connection.setRequestMethod(request.method);
      // Redirects are not followed, so a 3xx status comes back to the caller as a normal Response.
      connection.setInstanceFollowRedirects(false);
      connection.setRequestProperty("User-Agent", userAgent);
      connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
      connection.setDoOutput(true);
      connection.setUseCaches(false);

      // Applies only on API levels 14 through 18.
      if ((Build.VERSION.SDK_INT > 13) && (Build.VERSION.SDK_INT < 19)) 
      {
        connection.setRequestProperty("Connection", "close");
      }

      if (request.body != null) 
      {
        request.body.writeTo(connection.getOutputStream());
      } 
      else 
      {
        connection.connect();
      }
    } 
    finally 
    {
      connection.getOutputStream().close();
    }
  }

  protected Response readResponse(final HttpURLConnection connection) throws IOException 
  {
    InputStream inputStream;
    try 
    {
      // getInputStream throws for 4xx and 5xx statuses. The error stream then holds the server's
      // body and may be null, which leaves the body empty.
      inputStream = connection.getInputStream();
    } 
    catch (IOException e) 
    {
      inputStream = connection.getErrorStream();
    }

    String responseBody = "";

    if (inputStream != null) 
    {
      try 
      {
        responseBody = convertStreamToString(inputStream);
      } 
      finally 
      {
        closeQuietly(inputStream);
      }
    }

    return new Response(connection.getResponseCode(), responseBody);
  }

  private static String convertStreamToString(final InputStream inputStream) 
  {
    // The \A delimiter matches only at the start of input, so the whole stream comes back as one
    // token; an empty stream yields an empty string.
    Scanner scanner = new Scanner(inputStream).useDelimiter("\\A");
    return scanner.hasNext() ? scanner.next() : "";
  }

  /**
   * Close failures are ignored so they cannot replace the result or an earlier exception.
   */
  private static void closeQuietly(final Closeable closeable) 
  {
    try 
    {
      if (closeable != null) 
      {
        closeable.close();
      }
    } 
    catch (IOException e) 
    {
    }
  }
}
