/*
 * Copies the files of one assets directory into the app's external package data directory and
 * unzips them, in the background. A version number for the directory is stored in the default
 * SharedPreferences. When the stored number matches, the task does nothing. Otherwise each asset
 * is compared by SHA-1 with its stored copy, and it is copied, verified and unzipped when it is
 * missing or differs. Only when every file succeeds is the sound catalogue reloaded and the
 * version saved, so a run with any failure is repeated in full the next time.
 */
package jp.co.obraria.android.lib.social.file;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.File;

import jp.co.obraria.android.lib.cylibrary.file.FileUtil;
import jp.co.obraria.android.lib.social.sound.SoundUtility;

/**
 * Task for Preparing file from Assets Directory
 *
 */
public class AsyncAssetsExtractorTask extends AsyncTask<String, Integer, Boolean> {

    private String mDefaultFileDirectory = null;
    private String mVersionKey;
    private int mVersion = 0;
    private Context mContext;
    SharedPreferences sharedPreferences;

    public AsyncAssetsExtractorTask(Context context, String fileDirectory, int version) {
        super();
        mContext = context;
        mDefaultFileDirectory = fileDirectory;
        // Each assets directory keeps its own version entry under the key "lib_social_" plus the
        // directory name.
        mVersionKey = "lib_social_" + fileDirectory;
        mVersion = version;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(String... params) {

        if (null == mDefaultFileDirectory || mDefaultFileDirectory.length() == 0) {
            return false;
        }

        // Set here, before any return of true, so onPostExecute always finds it when the result is
        // true.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        // A missing entry reads as -1. For example, if 3 is stored and version is 3, the copying
        // is skipped and the result is true.
        final boolean init = sharedPreferences.getInt(mVersionKey, -1) == mVersion;
        if (init) {
            return true;
        }

        String[] assetsList = Utils.getAssetsFiles(mContext, mDefaultFileDirectory);
        if (null == assetsList || assetsList.length < 1) {
            return false;
        }

        String storagePath = FileUtil.getExternalStoragePackageDataDir(mContext, true) + File.separator;

        AssetManager assetManager = mContext.getResources().getAssets();

        boolean result = true;

        for (int i = 0; i < assetsList.length; i++) {
            boolean isNewFile = false;
            boolean copyFlag = false;

            StringBuilder fileName = new StringBuilder();
            fileName.append(storagePath).append(assetsList[i]);

            StringBuilder fileNameOfAssets = new StringBuilder();
            fileNameOfAssets.append(mDefaultFileDirectory).append(File.separator).append(assetsList[i]);
            File file = new File(fileName.toString());
            if (file.exists()) {
                String sha1HashStorage = Utils.getSha1Hash(fileName.toString());
                String sha1HashAssets = Utils.getSha1HashFromAssets(assetManager, fileNameOfAssets.toString());
                // A hash that cannot be read on either side counts as a difference, so the file is
                // copied again.
                if ((sha1HashStorage == null || sha1HashAssets == null ||
                        !sha1HashStorage.equalsIgnoreCase(sha1HashAssets))) {
                    isNewFile = true;
                }
            } else {
                isNewFile = true;
            }

            if (isNewFile) {
                copyFlag = Utils.copyAssetsFile(mContext, assetManager, mDefaultFileDirectory, assetsList[i], storagePath);

                if (copyFlag) {

                    String sha1HashStorage = Utils.getSha1Hash(fileName.toString());
                    String sha1HashAssets = Utils.getSha1HashFromAssets(assetManager, fileNameOfAssets.toString());

                    // The fresh copy is hashed again and is unzipped only if it now matches the
                    // asset.
                    if ((sha1HashStorage != null && sha1HashAssets != null && sha1HashStorage.equalsIgnoreCase(sha1HashAssets))) {
                        // A failed file sets result to false, but the loop still processes the
                        // remaining files. Its copy is removed, so the next run copies and
                        // unzips it again.
                        if (!Utils.unzip(assetsList[i], storagePath)) {
                            result = false;
                            file.delete();
                        }
                    } else {
                        // A copy that still differs from the asset fails the run, so the version
                        // is not stored.
                        result = false;
                    }
                } else {
                    result = false;
                }
            }
        }
        if (result) {
            // the default sound files are in place: read the catalogue again
            SoundUtility.getInstance().updateSoundDataInfo();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (result) {
            // Records the version only after a fully successful run; a failed run leaves the old
            // value, and the next run checks every file again.
            sharedPreferences.edit().putInt(mVersionKey, mVersion).commit();
        }
    }
}
