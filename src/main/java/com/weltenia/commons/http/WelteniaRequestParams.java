package com.weltenia.commons.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Form parameters of a request, kept in the order they were put.
 */
public class WelteniaRequestParams
{
  private final Map<String, String> mParams = new LinkedHashMap<String, String>();

  public WelteniaRequestParams()
  {
  }

  public WelteniaRequestParams(Map<String, String> source)
  {
    if (source != null)
    {
      for (Map.Entry<String, String> entry : source.entrySet())
      {
        put(entry.getKey(), entry.getValue());
      }
    }
  }

  public WelteniaRequestParams(String key, String value)
  {
    put(key, value);
  }

  /**
   * Keys and values alternate: key1, value1, key2, value2, ... Each is taken by String.valueOf.
   */
  public WelteniaRequestParams(Object... keyAndValues)
  {
    if (keyAndValues == null)
    {
      return;
    }
    if (keyAndValues.length % 2 != 0)
    {
      throw new IllegalArgumentException("Supplied arguments must be even");
    }
    for (int i = 0; i < keyAndValues.length; i += 2)
    {
      put(String.valueOf(keyAndValues[i]), String.valueOf(keyAndValues[i + 1]));
    }
  }

  /**
   * Sets a parameter. A null key or value is ignored; a key put again takes the new value.
   */
  public void put(String key, String value)
  {
    if (key != null && value != null)
    {
      mParams.put(key, value);
    }
  }

  /**
   * The parameters as application/x-www-form-urlencoded text in UTF-8 ("a=1&b=x%26y").
   */
  String getParamString()
  {
    StringBuilder builder = new StringBuilder();
    try
    {
      for (Map.Entry<String, String> entry : mParams.entrySet())
      {
        if (builder.length() > 0)
        {
          builder.append('&');
        }
        builder.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
        builder.append('=');
        builder.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
      }
    }
    catch (UnsupportedEncodingException e)
    {
      throw new IllegalStateException(e);
    }
    return builder.toString();
  }

  @Override
  public String toString()
  {
    return getParamString();
  }
}
