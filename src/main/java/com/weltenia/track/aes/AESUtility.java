package com.weltenia.track.aes;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Byte helpers for AES: fixed-length keys and IVs made from strings, and Base64 text.
 */
public class AESUtility
{
  /**
   * Returns exactly size bytes: the UTF-8 bytes of str, cut at size or padded with 0 bytes up to
   * it. A null str gives size 0 bytes.
   */
  public static byte[] paddingStringWithZerotoByte(String str, int size)
  {
    byte[] padded = new byte[size];
    if (str != null)
    {
      byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
      System.arraycopy(bytes, 0, padded, 0, Math.min(bytes.length, size));
    }
    return padded;
  }

  /**
   * Base64 on one line, without line breaks, so it can stand inside a request parameter.
   */
  public static String encodeToStringByBase64(byte[] data)
  {
    return Base64.encodeToString(data, Base64.NO_WRAP);
  }
}
