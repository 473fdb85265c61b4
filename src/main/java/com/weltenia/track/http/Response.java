package com.weltenia.track.http;

/**
 * A server answer: the HTTP status code and the body text ("" when there was none).
 */
public class Response
{
  public final int statusCode;
  public final String body;

  public Response(int statusCode, String body)
  {
    this.statusCode = statusCode;
    this.body = body;
  }
}
