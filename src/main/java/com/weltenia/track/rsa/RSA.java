package com.weltenia.track.rsa;

import android.content.Context;

import com.weltenia.track.log.WelteniaDLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA with the server's public key, read from a DER file (X.509 SubjectPublicKeyInfo) in the
 * app's assets. Used to wrap the per-request AES key and IV.
 */
public class RSA
{
  private static final String TAG = "RSA";
  private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

  /**
   * Reads the asset named assetName and makes an RSA public key of it. A missing asset throws
   * IOException; a file that is not such a key throws InvalidKeySpecException.
   */
  public static PublicKey getPublicKey(Context context, String assetName) throws Exception
  {
    byte[] der;
    InputStream in = context.getAssets().open(assetName);
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int read;
      while ((read = in.read(buffer)) != -1)
      {
        out.write(buffer, 0, read);
      }
      der = out.toByteArray();
    }
    finally
    {
      try
      {
        in.close();
      }
      catch (IOException e)
      {
      }
    }
    return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
  }

  /**
   * Encrypts data (at most the key size in bytes less 11) with publicKey. Any failure, a null key
   * included, is only logged and gives an empty array.
   */
  public static byte[] encryptData(byte[] data, PublicKey publicKey)
  {
    try
    {
      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      cipher.init(Cipher.ENCRYPT_MODE, publicKey);
      return cipher.doFinal(data);
    }
    catch (Exception e)
    {
      WelteniaDLog.e(TAG, e.toString());
      return new byte[0];
    }
  }
}
