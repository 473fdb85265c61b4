/*
 * Downloads a zip from a URL into the external package data directory, checks its SHA-1 against an
 * expected value and unzips it, all in the background. The URL and hash arrive as params[0] and
 * params[1]. A DownloadThread does the transfer while this task polls it and passes on any
 * cancellation. When the task finishes, the owning DialogManager either loads the success page or
 * switches to its error layout. A cancelled task deletes the partial file and loads the error
 * page.
 */
package jp.co.obraria.android.lib.social.file;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;

import jp.co.obraria.android.lib.cylibrary.file.DownloadThread;
import jp.co.obraria.android.lib.cylibrary.file.FileUtil;
import jp.co.obraria.android.lib.social.Consts;

/**
 * Task for Downloading data
 *
 */
public class AsyncDownloadTask extends AsyncTask<String, Integer, Boolean> {

    /**
     * Context
     */
    private Context mContext;

    /**
     * Path for downloaded files
     */
    final private String mExternalAppPath;

    /**
     * Downloader class
     */
    private DownloadThread mDownloader;

    /**
     * Dialog for Progress
     */
    private DialogManager mDialogManager;

    /**
     * Downloaded target file instance
     */
    private File mTargetFile;

    public AsyncDownloadTask(Context context, DialogManager dialogManager) {
        super();
        mContext = context;
        mDialogManager = dialogManager;

        mExternalAppPath = FileUtil.getExternalStoragePackageDataDir(mContext, true) + File.separator;
    }

    @Override
    protected Boolean doInBackground(String... params) {

        String storageState = Environment.getExternalStorageState();
        // Fails at once unless external storage is mounted.
        if (!storageState.equals(Environment.MEDIA_MOUNTED)) {
            return false;
        }
        String url = params[0];
        String sha1Hash = params[1];

        if (url == null || sha1Hash == null || url.length() == 0 || sha1Hash.length() == 0) {
            return false;
        }

        // The file name is the last path segment of the URL, so a URL ending in /res/v.zip is
        // saved as v.zip.
        String[] split = url.split("/");
        String fileName = split[split.length - 1];

        StringBuilder targetPath = new StringBuilder();
        targetPath.append(mExternalAppPath).append(fileName);
        mTargetFile = new File(targetPath.toString());

        if (mTargetFile.exists()) {
            mTargetFile.delete();
        }

        if (mTargetFile.exists()) {
            final String calcHash = Utils.getSha1Hash(targetPath.toString());
            if (calcHash == null || !calcHash.equalsIgnoreCase(sha1Hash)) {
                mTargetFile.delete();
            } else {
                return Utils.unzip(fileName, mExternalAppPath);
            }
        }

        if (isCancelled()) {
            return false;
        }

        mDownloader = new DownloadThread(mContext, url, targetPath.toString());
        mDownloader.start();
        boolean doLoop = true;
        try {
            // Polls every 100 ms until the download thread ends, interrupting it each time a
            // cancel is seen.
            while (doLoop) {
                if (!mDownloader.isAlive()) {
                    doLoop = false;
                    continue;
                }

                if (isCancelled()) {
                    mDownloader.interrupt();
                }
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            Consts.saveException(e);
            return false;
        }

        // Cancellation is checked between each step, so a cancelled task never reaches unzip.
        if (isCancelled()) {
            return false;
        }

        if (mTargetFile.exists()) {
            if (isCancelled()) {
                return false;
            }
            final String calcHash = Utils.getSha1Hash(targetPath.toString());
            // A hash mismatch falls through to false, and onPostExecute then deletes the file.
            if (calcHash != null && calcHash.equalsIgnoreCase(sha1Hash)) {
                if (isCancelled()) {
                    return false;
                }
                return Utils.unzip(fileName, mExternalAppPath);
            }
        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        if (result) {
            // setResult dismisses the dialog and loads the success URL.
            mDialogManager.setResult(result);
        } else {
            if (mTargetFile != null && mTargetFile.exists()) {
                mTargetFile.delete();
            }
            // The error layout offers retry and OK buttons, which DialogManager handles.
            mDialogManager.showErrorDialog();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        // Once cancelled, this method runs instead of onPostExecute, so it stops a download that
        // is still running.
        if (mDownloader != null && mDownloader.isAlive()) {
            mDownloader.cancel();
        }
        if (mTargetFile != null && mTargetFile.exists()) {
            mTargetFile.delete();
        }
        // Dismisses the dialog and loads the error URL.
        mDialogManager.setResult(false);
    }
}
