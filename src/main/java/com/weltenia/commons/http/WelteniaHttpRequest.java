package com.weltenia.commons.http;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One HTTP exchange over HttpURLConnection, shared by the clients of this package.
 */
class WelteniaHttpRequest
{
  static final int DEFAULT_TIMEOUT = 10 * 1000;
  static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded; charset=UTF-8";

  /**
   * The response: status, headers and body (empty when there is none).
   */
  static class Response
  {
    final int statusCode;
    final String reasonPhrase;
    final Header[] headers;
    final byte[] body;

    Response(int statusCode, String reasonPhrase, Header[] headers, byte[] body)
    {
      this.statusCode = statusCode;
      this.reasonPhrase = reasonPhrase;
      this.headers = headers;
      this.body = body;
    }

    boolean isSuccess()
    {
      return statusCode >= 200 && statusCode < 300;
    }
  }

  /**
   * Sends the request and reads the whole response.
   *
   * @param method "GET" or "POST"
   * @param headers request headers in order; later ones replace earlier ones of the same name
   * @param contentType Content-Type of the body, or null
   * @param body the body, or null to send none
   */
  static Response execute(String method, String url, String userAgent, int timeout,
                          List<Header> headers, String contentType, HttpEntity body) throws IOException
  {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    try
    {
      connection.setConnectTimeout(timeout);
      connection.setReadTimeout(timeout);
      connection.setRequestMethod(method);
      connection.setUseCaches(false);
      if (userAgent != null)
      {
        connection.setRequestProperty("User-Agent", userAgent);
      }
      if (headers != null)
      {
        for (Header header : headers)
        {
          connection.setRequestProperty(header.getName(), header.getValue());
        }
      }
      if (body != null)
      {
        if (contentType == null && body.getContentType() != null)
        {
          contentType = body.getContentType().getValue();
        }
        if (contentType != null)
        {
          connection.setRequestProperty("Content-Type", contentType);
        }
        connection.setDoOutput(true);
        long length = body.getContentLength();
        if (length >= 0)
        {
          connection.setFixedLengthStreamingMode(length);
        }
        OutputStream out = connection.getOutputStream();
        try
        {
          body.writeTo(out);
        }
        finally
        {
          out.close();
        }
      }

      int statusCode = connection.getResponseCode();
      InputStream in;
      try
      {
        in = connection.getInputStream();
      }
      catch (IOException e)
      {
        // Error statuses answer on the error stream, which is null when there is no body.
        in = connection.getErrorStream();
      }
      byte[] responseBody = readAll(in);
      return new Response(statusCode, connection.getResponseMessage(), readHeaders(connection), responseBody);
    }
    finally
    {
      connection.disconnect();
    }
  }

  private static Header[] readHeaders(HttpURLConnection connection)
  {
    List<Header> result = new ArrayList<Header>();
    for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet())
    {
      // The status line comes under a null name.
      if (entry.getKey() == null)
      {
        continue;
      }
      for (String value : entry.getValue())
      {
        result.add(new BasicHeader(entry.getKey(), value));
      }
    }
    return result.toArray(new Header[result.size()]);
  }

  private static byte[] readAll(InputStream in) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    if (in == null)
    {
      return out.toByteArray();
    }
    try
    {
      byte[] buffer = new byte[8192];
      int read;
      while ((read = in.read(buffer)) != -1)
      {
        out.write(buffer, 0, read);
      }
    }
    finally
    {
      in.close();
    }
    return out.toByteArray();
  }
}
