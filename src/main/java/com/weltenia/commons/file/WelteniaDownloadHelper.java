package com.weltenia.commons.file;

import android.content.Context;

import com.weltenia.track.log.WelteniaDLog;

import org.apache.http.HttpException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Downloads one URL to a file. download() runs on the calling thread; cancel() (or interrupting
 * that thread) stops it and removes the partial file.
 */
public class WelteniaDownloadHelper
{
  private static final String TAG = "Weltenia.DownloadHelper";
  private static final int TIMEOUT = 30 * 1000;
  private static final int BUFFER_SIZE = 8192;

  /**
   * Where a relative file path is put.
   */
  public enum SaveDir
  {
    /** under the app's data directory on external storage */
    SAVE_DIR_EXTERNAL
  }

  private final Context mContext;
  private SaveDir mSaveDir = null;
  private URL mUrl = null;
  private String mFilePath = null;
  private String mUserAgent = null;
  private volatile boolean mCancelled = false;

  public WelteniaDownloadHelper(Context context)
  {
    mContext = context;
  }

  public void setSaveDir(SaveDir saveDir)
  {
    mSaveDir = saveDir;
  }

  public void setUrl(String url) throws MalformedURLException
  {
    mUrl = new URL(url);
  }

  /**
   * An absolute path is used as it is; a relative one goes under the save directory (the app's
   * private files directory when none is set).
   */
  public void setFilePath(String filePath)
  {
    mFilePath = filePath;
  }

  public void setUserAgent(String userAgent)
  {
    mUserAgent = userAgent;
  }

  public void cancel()
  {
    mCancelled = true;
  }

  /**
   * Downloads the URL to the file path, creating its folders and replacing the file.
   *
   * @throws HttpException the server answered with a status other than 2xx
   * @throws IOException the connection or the file failed
   */
  public void download() throws IOException, HttpException
  {
    if (mUrl == null || mFilePath == null)
    {
      throw new IllegalStateException("url and file path must be set");
    }
    File file = getTargetFile();
    File parent = file.getParentFile();
    if (parent != null && !parent.isDirectory() && !parent.mkdirs())
    {
      throw new IOException("cannot create " + parent);
    }

    HttpURLConnection connection = (HttpURLConnection) mUrl.openConnection();
    boolean opened = false;
    boolean complete = false;
    try
    {
      connection.setConnectTimeout(TIMEOUT);
      connection.setReadTimeout(TIMEOUT);
      connection.setUseCaches(false);
      if (mUserAgent != null)
      {
        connection.setRequestProperty("User-Agent", mUserAgent);
      }
      int status = connection.getResponseCode();
      if (status < 200 || status >= 300)
      {
        throw new HttpException("status " + status + " for " + mUrl);
      }

      InputStream in = connection.getInputStream();
      OutputStream out = new FileOutputStream(file);
      opened = true;
      try
      {
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        while ((read = in.read(buffer)) != -1)
        {
          if (mCancelled || Thread.currentThread().isInterrupted())
          {
            WelteniaDLog.d(TAG, "cancelled: " + mUrl);
            return;
          }
          out.write(buffer, 0, read);
        }
        complete = !mCancelled;
      }
      finally
      {
        out.close();
        in.close();
      }
    }
    finally
    {
      connection.disconnect();
      if (opened && !complete)
      {
        // A cancelled or failed download leaves no partial file behind.
        file.delete();
      }
    }
  }

  private File getTargetFile()
  {
    File file = new File(mFilePath);
    if (file.isAbsolute())
    {
      return file;
    }
    if (mSaveDir == SaveDir.SAVE_DIR_EXTERNAL)
    {
      return new File(WelteniaFileUtil.getExternalStoragePackageDataDir(mContext, true), mFilePath);
    }
    return new File(mContext.getFilesDir(), mFilePath);
  }
}
