package jp.co.obraria.android.lib.cylibrary.file;

import android.content.Context;

import com.weltenia.commons.file.WelteniaDownloadHelper;

import java.io.IOException;
import java.net.MalformedURLException;

import jp.co.obraria.android.lib.cylibrary.launcher.CyLauncherManager;
import jp.co.obraria.android.lib.cylibrary.log.DLog;

import org.apache.http.HttpException;

/**
 * スレッドベースのファイル ダウンロードクラス
 */
public class DownloadThread extends Thread {

    private volatile WelteniaDownloadHelper mHelper;
    private volatile boolean mCancelled = false;
    private String zipUrl;
    private String filePath;
    private Context context;

    public DownloadThread(Context context, String url, String filePath) {
        this.context = context;
        this.zipUrl = url;
        this.filePath = filePath;
    }

    /**
     * Download Thread キャンセルメソッド
     */
    public void cancel() {
        // The field is read once into a local, so the null check and the call use the same helper.
        // Called before run() has created the helper, the flag makes run() end without downloading.
        mCancelled = true;
        WelteniaDownloadHelper helper = this.mHelper;
        if (helper != null) {
            helper.cancel();
        }
    }

    @Override
    public void run() {
        mHelper = new WelteniaDownloadHelper(context);
        if (mCancelled) {
            return;
        }
        // This runs outside the try, so an exception here is not logged below.
        mHelper.setSaveDir(WelteniaDownloadHelper.SaveDir.SAVE_DIR_EXTERNAL);
        try {
            mHelper.setUrl(zipUrl);
            mHelper.setFilePath(filePath);
            mHelper.setUserAgent(CyLauncherManager.getInstance().getUserAgent());
            mHelper.download();
        } catch (MalformedURLException e) {
            DLog.e(getName(), "MalformedURLException: ", e);
        } catch (HttpException e) {
            DLog.e(getName(), "HttpException: ", e);
        } catch (IOException e) {
            DLog.e(getName(), "IOException: ", e);
        } catch (Exception e) {
            DLog.e(getName(), "Exception: ", e);
        }
    }
}
