package com.weltenia.applauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.webkit.WebSettings;

import com.weltenia.commons.misc.WelteniaPackageUtil;
import com.weltenia.track.log.WelteniaDLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app launcher: a dialog over the activity listing our other apps installed on the device
 * (those whose package shares this app's maker prefix, e.g. "jp.co.obraria."); choosing one
 * starts it. The dialog is put away while the activity is paused and comes back on resume.
 */
public class CyLauncher
{
  private static final String TAG = "Weltenia.CyLauncher";
  private static final String TITLE = "Apps";
  private static final String EMPTY_MESSAGE = "No other apps installed.";

  private final Activity mActivity;
  private AlertDialog mDialog = null;
  private boolean mShowOnResume = false;

  public CyLauncher(Activity activity)
  {
    mActivity = activity;
    if (AppLauncherConsts.sUserAgent == null)
    {
      try
      {
        AppLauncherConsts.sUserAgent = WebSettings.getDefaultUserAgent(activity);
      }
      catch (RuntimeException e)
      {
        // No WebView on this device; getUserAgent falls back to http.agent.
        WelteniaDLog.w(TAG, "no WebView user agent: " + e.toString());
      }
    }
  }

  /**
   * Shows the launcher (again, with a fresh list, if it is showing).
   */
  public void showLauncher()
  {
    dismiss();
    final List<String> packages = findApps();
    PackageManager pm = mActivity.getPackageManager();
    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity).setTitle(TITLE);
    if (packages.isEmpty())
    {
      builder.setMessage(EMPTY_MESSAGE);
    }
    else
    {
      CharSequence[] labels = new CharSequence[packages.size()];
      for (int i = 0; i < labels.length; i++)
      {
        labels[i] = label(pm, packages.get(i));
      }
      builder.setItems(labels, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          WelteniaPackageUtil.launchActivity(mActivity, packages.get(which));
        }
      });
    }
    builder.setNegativeButton(android.R.string.cancel, null);
    mDialog = builder.show();
  }

  public void onResume()
  {
    if (mShowOnResume)
    {
      mShowOnResume = false;
      showLauncher();
    }
  }

  public void onPause()
  {
    if (mDialog != null && mDialog.isShowing())
    {
      mShowOnResume = true;
    }
    dismiss();
  }

  private void dismiss()
  {
    if (mDialog != null)
    {
      mDialog.dismiss();
      mDialog = null;
    }
  }

  /**
   * Installed packages with a launcher activity that share the first three parts of this app's
   * package name, other than this app, sorted by name.
   */
  private List<String> findApps()
  {
    String own = mActivity.getPackageName();
    String[] parts = own.split("\\.");
    StringBuilder prefix = new StringBuilder();
    for (int i = 0; i < Math.min(3, parts.length); i++)
    {
      prefix.append(parts[i]).append('.');
    }
    PackageManager pm = mActivity.getPackageManager();
    List<String> result = new ArrayList<String>();
    for (ApplicationInfo info : pm.getInstalledApplications(0))
    {
      if (info.packageName.startsWith(prefix.toString()) && !info.packageName.equals(own)
          && pm.getLaunchIntentForPackage(info.packageName) != null)
      {
        result.add(info.packageName);
      }
    }
    Collections.sort(result);
    return result;
  }

  private static CharSequence label(PackageManager pm, String packageName)
  {
    try
    {
      return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0));
    }
    catch (PackageManager.NameNotFoundException e)
    {
      return packageName;
    }
  }
}
