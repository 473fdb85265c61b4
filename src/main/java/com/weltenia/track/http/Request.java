package com.weltenia.track.http;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * One request for UrlConnectionHttpHandler: where to, how, through which proxy (null for none),
 * and the body (null for none).
 */
public class Request
{
  public static final String METHOD_POST = "POST";

  public final URL url;
  public final String method;
  public final Proxy proxy;
  public final Body body;

  public Request(URL url, String method, Proxy proxy, Body body)
  {
    this.url = url;
    this.method = method;
    this.proxy = proxy;
    this.body = body;
  }

  /**
   * A POST of params, encrypted by ParamHandler with the public key in the asset publicKey.
   */
  public static Request post(Context context, String url, int submitDataType, Map<String, ?> params, String publicKey) throws IOException
  {
    return new Request(new URL(url), METHOD_POST, null, new Body(context, submitDataType, params, publicKey));
  }

  /**
   * The parameters of a request, written in UTF-8 through ParamHandler.writeMap: submitDataType 4
   * sends them as a query string, 5 as JSON.
   */
  public static class Body
  {
    private final Context context;
    private final int submitDataType;
    private final Map<String, ?> params;
    private final String publicKey;

    public Body(Context context, int submitDataType, Map<String, ?> params, String publicKey)
    {
      this.context = context;
      this.submitDataType = submitDataType;
      this.params = params;
      this.publicKey = publicKey;
    }

    public void writeTo(OutputStream out) throws IOException
    {
      BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
      new ParamHandler().writeMap(context, writer, submitDataType, params, publicKey);
    }
  }
}
