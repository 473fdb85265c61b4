package com.weltenia.commons.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.weltenia.track.log.WelteniaDLog;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Asynchronous HTTP POST. Each request runs on a worker thread; its result reaches the handler
 * on the calling thread's Looper when it has one (the main thread), else on the worker thread.
 * Either way the handler is called only after post has returned.
 */
public class WelteniaAsyncHttpClient
{
  private static final String TAG = "Weltenia.AsyncHttpClient";

  private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory()
  {
    @Override
    public Thread newThread(Runnable runnable)
    {
      Thread thread = new Thread(runnable, "WelteniaAsyncHttpClient");
      thread.setDaemon(true);
      return thread;
    }
  });

  private int mTimeout = WelteniaHttpRequest.DEFAULT_TIMEOUT;
  private String mUserAgent = null;
  private final List<Header> mHeaders = new ArrayList<Header>();

  public WelteniaAsyncHttpClient()
  {
  }

  /**
   * Connect and read timeout of the following requests, in milliseconds.
   */
  public void setTimeout(int timeout)
  {
    mTimeout = timeout;
  }

  public void setUserAgent(String userAgent)
  {
    mUserAgent = userAgent;
  }

  /**
   * A header sent with every following request of this client.
   */
  public synchronized void addHeader(String header, String value)
  {
    mHeaders.add(new BasicHeader(header, value));
  }

  /**
   * POSTs the params as a form (none when params is null).
   */
  public void post(Context context, String url, WelteniaRequestParams params,
                   WelteniaAsyncHttpResponseHandler responseHandler)
  {
    post(context, url, null, params, null, responseHandler);
  }

  /**
   * POSTs the entity with the given content type (the entity's own when null).
   */
  public void post(Context context, String url, HttpEntity entity, String contentType,
                   WelteniaAsyncHttpResponseHandler responseHandler)
  {
    post(context, url, null, entity, contentType, responseHandler);
  }

  /**
   * POSTs the params as a form with extra headers for this request; contentType, when given,
   * replaces the form type.
   */
  public void post(Context context, String url, Header[] headers, WelteniaRequestParams params,
                   String contentType, WelteniaAsyncHttpResponseHandler responseHandler)
  {
    HttpEntity entity = new StringEntity(params == null ? "" : params.getParamString(), "UTF-8");
    post(context, url, headers, entity,
         contentType != null ? contentType : WelteniaHttpRequest.FORM_CONTENT_TYPE, responseHandler);
  }

  /**
   * POSTs the entity with extra headers for this request.
   */
  public void post(Context context, final String url, Header[] headers, final HttpEntity entity,
                   final String contentType, final WelteniaAsyncHttpResponseHandler responseHandler)
  {
    final List<Header> requestHeaders;
    synchronized (this)
    {
      requestHeaders = new ArrayList<Header>(mHeaders);
    }
    if (headers != null)
    {
      requestHeaders.addAll(Arrays.asList(headers));
    }
    final String userAgent = mUserAgent;
    final int timeout = mTimeout;
    final Looper looper = Looper.myLooper();

    EXECUTOR.execute(new Runnable()
    {
      @Override
      public void run()
      {
        WelteniaHttpRequest.Response response;
        try
        {
          response = WelteniaHttpRequest.execute("POST", url, userAgent, timeout, requestHeaders, contentType, entity);
        }
        catch (IOException e)
        {
          WelteniaDLog.w(TAG, "request failed: " + url + " " + e.toString());
          sendFailure(looper, responseHandler, 0, null, null, e);
          return;
        }
        catch (RuntimeException e)
        {
          // A malformed URL of an unknown scheme and the like.
          WelteniaDLog.w(TAG, "request failed: " + url + " " + e.toString());
          sendFailure(looper, responseHandler, 0, null, null, e);
          return;
        }
        WelteniaDLog.d(TAG, "status " + response.statusCode + ": " + url);
        if (response.isSuccess())
        {
          sendSuccess(looper, responseHandler, response);
        }
        else
        {
          sendFailure(looper, responseHandler, response.statusCode, response.headers, response.body,
                      new HttpResponseException(response.statusCode, response.reasonPhrase));
        }
      }
    });
  }

  private static void sendSuccess(Looper looper, final WelteniaAsyncHttpResponseHandler handler,
                                  final WelteniaHttpRequest.Response response)
  {
    deliver(looper, handler, new Runnable()
    {
      @Override
      public void run()
      {
        handler.onSuccess(response.statusCode, response.headers, response.body);
      }
    });
  }

  private static void sendFailure(Looper looper, final WelteniaAsyncHttpResponseHandler handler,
                                  final int statusCode, final Header[] headers, final byte[] body,
                                  final Throwable error)
  {
    deliver(looper, handler, new Runnable()
    {
      @Override
      public void run()
      {
        handler.onFailure(statusCode, headers, body, error);
      }
    });
  }

  private static void deliver(Looper looper, WelteniaAsyncHttpResponseHandler handler, Runnable callback)
  {
    if (handler == null)
    {
      return;
    }
    if (looper != null)
    {
      new Handler(looper).post(callback);
    }
    else
    {
      callback.run();
    }
  }
}
