package com.weltenia.remotestacktrace;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.weltenia.commons.http.WelteniaAsyncHttpClient;
import com.weltenia.commons.http.WelteniaAsyncHttpResponseHandler;
import com.weltenia.commons.http.WelteniaRequestParams;
import com.weltenia.track.log.WelteniaDLog;

import org.apache.http.Header;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps the stack trace of an uncaught exception so it can be sent later. Each trace goes to a
 * file of its own in the app's private "stacktrace" folder, AES encrypted with a key made from
 * the app id (SHA-256), as two Base64 lines: the IV, then the encrypted text. The exception then
 * goes on to the handler that was installed before, so the app still stops as usual. At the next
 * register the kept traces are sent to the crash-report server (setReportUrl).
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler
{
  private static final String TAG = "Weltenia.ExceptionHandler";
  private static final String DIR_NAME = "stacktrace";
  private static final String FILE_SUFFIX = ".stacktrace";
  private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

  private static volatile String sReportUrl = null;

  private final File mDir;
  private final String mVersion;
  private final SecretKeySpec mKey;
  private final Thread.UncaughtExceptionHandler mPrevious;

  private ExceptionHandler(File dir, String version, SecretKeySpec key, Thread.UncaughtExceptionHandler previous)
  {
    mDir = dir;
    mVersion = version;
    mKey = key;
    mPrevious = previous;
  }

  /**
   * Installs the handler for the app id (again with the new id when one is installed).
   *
   * @return false when the app id is null or empty, so no key can be made
   */
  public static boolean register(Context context, String appId) throws NoSuchPaddingException,
                                                                       InvalidAlgorithmParameterException,
                                                                       NoSuchAlgorithmException,
                                                                       IllegalBlockSizeException,
                                                                       BadPaddingException,
                                                                       InvalidKeyException,
                                                                       UnsupportedEncodingException
  {
    if (appId == null || appId.length() == 0)
    {
      return false;
    }
    SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(appId.getBytes("UTF-8")), "AES");
    // Encrypting once here makes a cipher the device lacks fail now, not at the crash.
    encrypt(key, new byte[0]);

    String version = "";
    try
    {
      version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }
    catch (Exception e)
    {
      WelteniaDLog.w(TAG, "no version name: " + e.toString());
    }

    Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
    if (previous instanceof ExceptionHandler)
    {
      previous = ((ExceptionHandler) previous).mPrevious;
    }
    File dir = new File(context.getFilesDir(), DIR_NAME);
    Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(dir, version, key, previous));
    sendKept(context, dir);
    return true;
  }

  /**
   * Where the kept traces are sent; unset, they stay kept.
   */
  public static void setReportUrl(String url)
  {
    sReportUrl = url;
  }

  /**
   * Sends the traces kept by earlier runs (form field "stacktrace": the file's two Base64 lines)
   * in the background, and deletes each one the server accepts; the others stay for the next start.
   */
  private static void sendKept(Context context, File dir)
  {
    String url = sReportUrl;
    File[] files = dir.listFiles();
    if (url == null || url.length() == 0 || files == null)
    {
      return;
    }
    WelteniaAsyncHttpClient client = new WelteniaAsyncHttpClient();
    for (final File file : files)
    {
      try
      {
        byte[] trace = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try
        {
          in.readFully(trace);
        }
        finally
        {
          in.close();
        }
        client.post(context, url, new WelteniaRequestParams("stacktrace", new String(trace, "UTF-8")),
                    new WelteniaAsyncHttpResponseHandler()
                    {
                      @Override
                      public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
                      {
                        if (!file.delete())
                        {
                          WelteniaDLog.w(TAG, "cannot delete " + file);
                        }
                      }

                      @Override
                      public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
                      {
                        WelteniaDLog.w(TAG, "kept for the next start: " + file.getName() + " " + statusCode);
                      }
                    });
      }
      catch (IOException e)
      {
        WelteniaDLog.w(TAG, "cannot read " + file + ": " + e.toString());
      }
    }
  }

  @Override
  public void uncaughtException(Thread thread, Throwable error)
  {
    try
    {
      save(thread, error);
    }
    catch (Throwable e)
    {
      WelteniaDLog.e(TAG, "fail keep stack trace: " + e.toString());
    }
    if (mPrevious != null)
    {
      mPrevious.uncaughtException(thread, error);
    }
  }

  private void save(Thread thread, Throwable error) throws IOException, GeneralSecurityException
  {
    StringWriter text = new StringWriter();
    PrintWriter writer = new PrintWriter(text);
    writer.println("time: " + System.currentTimeMillis());
    writer.println("version: " + mVersion);
    writer.println("device: " + Build.MANUFACTURER + " " + Build.MODEL + " (API " + Build.VERSION.SDK_INT + ")");
    writer.println("thread: " + thread.getName());
    error.printStackTrace(writer);
    writer.flush();

    byte[][] sealed = encrypt(mKey, text.toString().getBytes("UTF-8"));
    if (!mDir.isDirectory() && !mDir.mkdirs())
    {
      throw new IOException("cannot create " + mDir);
    }
    File file = new File(mDir, System.currentTimeMillis() + FILE_SUFFIX);
    FileOutputStream out = new FileOutputStream(file);
    try
    {
      out.write((Base64.encodeToString(sealed[0], Base64.NO_WRAP) + "\n"
                 + Base64.encodeToString(sealed[1], Base64.NO_WRAP) + "\n").getBytes("UTF-8"));
    }
    finally
    {
      out.close();
    }
  }

  /**
   * @return the random IV and the encrypted bytes
   */
  private static byte[][] encrypt(SecretKeySpec key, byte[] plain) throws NoSuchPaddingException,
                                                                          NoSuchAlgorithmException,
                                                                          InvalidKeyException,
                                                                          InvalidAlgorithmParameterException,
                                                                          IllegalBlockSizeException,
                                                                          BadPaddingException
  {
    byte[] iv = new byte[16];
    new SecureRandom().nextBytes(iv);
    Cipher cipher = Cipher.getInstance(TRANSFORMATION);
    cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
    return new byte[][] { iv, cipher.doFinal(plain) };
  }
}
