/*
 * Serializes a parameter map either as an unencoded query string or as JSON, then wraps it in a
 * hybrid-encrypted form body and writes it to the given writer. A new random session key and IV
 * encrypt the payload with AES, and each of them is RSA-encrypted with the caller's public key.
 * The submit type both picks the serializer and is sent as the version field v. Only types 4 and 5
 * produce output.
 */
package com.weltenia.track.http;

import android.content.Context;

import com.weltenia.track.aes.AES;
import com.weltenia.track.aes.AESUtility;
import com.weltenia.track.log.WelteniaDLog;
import com.weltenia.track.rsa.RSA;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedWriter;
import java.io.IOException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Map;

public class ParamHandler
{
  private final String TAG = "ParamHandler";
  
  public ParamHandler()
  {
    
  }
  
  public String writeMap (Context context, BufferedWriter writer, int submitDataType, Map<String,?> params, String publicKey) throws IOException 
  {
    String data = null;
    
    // HTML escaping is off, so characters such as '<', '>' and '=' reach the JSON unchanged
    // instead of as unicode escapes.
    Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    
    switch (submitDataType)
    {
      case 4:
      {
        data = getQueryString(params);
        break;
      }
      case 5:
      {
        data = gson.toJson(params);
        break;
      }
    }
    
    // Stays null for any type other than 4 or 5; then nothing is written and null is returned.
    String postedMessage = null;
    
    if (data != null)
    {
      // This logs the plaintext before encryption, and only while WelteniaDLog is debuggable.
      WelteniaDLog.d("WelteniaTrack", "send data = " + data);
      
      // The key check only runs when there is data, so an unsupported type with a null key returns
      // null rather than throwing.
      if (publicKey == null)
      {
        throw new IllegalArgumentException("public key is empty.");
      }
      
      postedMessage = createParams(context, submitDataType, data, publicKey);
      
      writer.write(postedMessage);
      writer.flush();
    }
    
    return postedMessage;
  }
  
  /**
   * Joins entries as key=value with '&' in the map's iteration order, without URL-encoding, and a
   * null value appends as the text null. {a=1, b=2} gives a=1&b=2, and an empty map gives an empty
   * string.
   */
  public static String getQueryString(Map<String, ?> params)
  {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, ?> pair : params.entrySet()) {
        sb.append(pair.getKey()).append("=").append(pair.getValue()).append("&");
    }
    if (sb.length() > 0 && sb.charAt(sb.length()-1) == '&') {
        sb.deleteCharAt(sb.length()-1);
    }
    return sb.toString();
  }
  
  // サーバーデータを作成する
  public String createParams(Context context, int submitDataType, String queryString, String publicKey) 
  {
    StringBuilder params = new StringBuilder();

    switch (submitDataType) 
    {
      case 4:
      case 5:
      { 
        /* バージョンを設定する */
        params.append("v");
        params.append("=");
        params.append(submitDataType);
        params.append("&");

        // Each call draws a new 32-character key and 16-character IV; being alphanumeric, each
        // character is one byte under UTF-8, matching KEY_SIZE and IV_SIZE in AES.
        String sessionKey = generateSessionKey(32);
        String sessionIv  = generateSessionKey(16);
        byte[] sessionKeyBytes = sessionKey.getBytes();
        byte[] sessionIvBytes = sessionIv.getBytes();

        /* --- AES暗号化 --- */
        byte[] encptQueryString = new byte[0];
        try 
        {
          // If encryption throws, the error is only logged and q is built from the empty array.
          encptQueryString = com.weltenia.track.aes.AES.encrypt(queryString.getBytes(), sessionKey, sessionIv);
        } 
        catch (Exception e) 
        {
          WelteniaDLog.e(TAG, e.toString());
        }
        String encptQueryStringBody = AESUtility.encodeToStringByBase64(encptQueryString);

        /* --- RSA暗号化 --- */
        PublicKey publicKeyObj = null;
        try 
        {
          publicKeyObj = RSA.getPublicKey(context, publicKey);
        } 
        catch (Exception e) 
        {
          WelteniaDLog.e(TAG, e.toString());
        }

        // The raw bytes of the session strings are RSA-encrypted, then Base64-encoded and turned
        // back into bytes so they can be appended as text.
        byte[] encptSessionKeys = RSA.encryptData(sessionKeyBytes, publicKeyObj);
        encptSessionKeys = AESUtility.encodeToStringByBase64(encptSessionKeys).getBytes();

        byte[] encptSessionIvs = RSA.encryptData(sessionIvBytes, publicKeyObj);
        encptSessionIvs = AESUtility.encodeToStringByBase64(encptSessionIvs).getBytes();

        params.append("q");
        params.append("=");

        // Result shape: v=4&q="<AES body>"&nin="<RSA key>"&ja="<RSA IV>". Each value is wrapped in
        // literal double quotes, and its Base64 text is appended as is.
        params.append("\"" + encptQueryStringBody + "\"");

        params.append("&");
        params.append("nin");
        params.append("=");

        String encptSessionKey = new String(encptSessionKeys);
        params.append("\"" + encptSessionKey + "\"");

        params.append("&");
        params.append("ja");
        params.append("=");
        
        String encptSessionIv = new String(encptSessionIvs);
        params.append("\"" + encptSessionIv + "\"");
        break;
      }
    }

    return params.toString();
  }
  
  /*
   * セッションキー生成 
   * @param length:int 作成する文字列の長さ
   * @return セッションキー
   */
  private static String generateSessionKey(final int length) 
  {
    String baseCharacters = new String("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz");
    final int baseCharactersLength = baseCharacters.length();
    String sessionKey = new String();

    SecureRandom rand = new SecureRandom();

    for (int i = 0; i < length; i++) 
    {
      // Each character is drawn uniformly from 62 symbols, so 32 characters carry about 190 bits
      // of randomness and 16 about 95.
      sessionKey = sessionKey + baseCharacters.charAt(rand.nextInt(baseCharactersLength));
    }

    return sessionKey;
  }
}
