package com.weltenia.commons.file;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers: the app's private directory, external storage and the package data directory
 * on it.
 */
public class WelteniaFileUtil
{
  private static final int BUFFER_SIZE = 8192;

  /**
   * Saves the stream as a file in the app's private files directory, replacing it.
   */
  public static void saveFileInAppDirectory(Context context, InputStream stream, String filename)
      throws FileNotFoundException, IOException
  {
    OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
    try
    {
      copy(stream, out);
    }
    finally
    {
      out.close();
    }
  }

  /**
   * Saves the string as UTF-8 in a file of the app's private files directory, appended to it
   * when add is true, else replacing it.
   */
  public static void saveFileInAppDirectory(Context context, String data, String filename, boolean add)
      throws FileNotFoundException, IOException
  {
    OutputStream out = context.openFileOutput(filename, add ? Context.MODE_APPEND : Context.MODE_PRIVATE);
    try
    {
      out.write(data.getBytes("UTF-8"));
    }
    finally
    {
      out.close();
    }
  }

  /**
   * Saves the stream as a file on external storage, creating its folders. A relative path is
   * taken under the package data directory (getExternalStoragePackageDataDir).
   */
  public static void saveFileInExternalStorage(Context context, InputStream stream, String filepath)
      throws IOException
  {
    File file = new File(filepath);
    if (!file.isAbsolute())
    {
      file = new File(getExternalStoragePackageDataDir(context, true), filepath);
    }
    File parent = file.getParentFile();
    if (parent != null && !parent.isDirectory() && !parent.mkdirs())
    {
      throw new IOException("cannot create " + parent);
    }
    OutputStream out = new FileOutputStream(file);
    try
    {
      copy(stream, out);
    }
    finally
    {
      out.close();
    }
  }

  /**
   * Creates the folders above the given file path, so the file can be written there.
   */
  public static void makeCommonIconCacheDir(String resourceFilePath)
  {
    File parent = new File(resourceFilePath).getParentFile();
    if (parent != null && !parent.isDirectory())
    {
      parent.mkdirs();
    }
  }

  public static File getExternalStorage()
  {
    return Environment.getExternalStorageDirectory();
  }

  public static String getExternalStoragePath()
  {
    return getExternalStorage().getPath();
  }

  /**
   * The shared folder of the apps' data on external storage: &lt;storage&gt;/Android/data.
   */
  public static String getExternalStorageDataDirPath()
  {
    return getExternalStoragePath() + File.separator + "Android" + File.separator + "data";
  }

  /**
   * The app's data directory on external storage. From Android 10 on, apps can write only their
   * own getExternalFilesDir; before, it is &lt;storage&gt;/Android/data/&lt;package&gt;.
   *
   * @param createDir creates the directory when missing
   * @return its path, or null when external storage is not available
   */
  public static String getExternalStoragePackageDataDir(Context context, boolean createDir)
  {
    File dir;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
    {
      dir = context.getExternalFilesDir(null);
      if (dir == null)
      {
        return null;
      }
    }
    else
    {
      dir = new File(getExternalStorageDataDirPath(), context.getPackageName());
    }
    if (createDir && !dir.isDirectory())
    {
      dir.mkdirs();
    }
    return dir.getPath();
  }

  public static File getDownloadCacheDir()
  {
    return Environment.getDownloadCacheDirectory();
  }

  public static String getDownloadCacheDirPath()
  {
    return getDownloadCacheDir().getPath();
  }

  static void copy(InputStream in, OutputStream out) throws IOException
  {
    byte[] buffer = new byte[BUFFER_SIZE];
    int read;
    while ((read = in.read(buffer)) != -1)
    {
      out.write(buffer, 0, read);
    }
  }
}
