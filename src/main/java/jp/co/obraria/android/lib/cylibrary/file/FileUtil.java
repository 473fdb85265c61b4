package jp.co.obraria.android.lib.cylibrary.file;

import android.content.Context;
import android.os.Environment;

import com.weltenia.commons.file.WelteniaFileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import jp.co.obraria.android.lib.cylibrary.log.DLog;

/**
 * ファイルハンドリング系ユーティリティクラスです。 アプリに依存せず、汎用的なクラスです。 例外が発生した場合の戻り値は false です。
 */
public class FileUtil {

	/** ログタグ */
	static final String TAG = "CYLibrary.FileUtil";

	/**
	 * 入力ストリームの情報をファイルとしてアプリケーションディレクトリに保存します。
	 * 
	 * @param stream
	 *            入力ストリーム
	 * @param filename
	 *            保存先ファイル名
	 * @return 保存に成功した場合は true
	 */
	public static boolean saveFileInAppDirectory(Context context,
			InputStream stream, String filename) {
		Boolean result = false;

		// A null stream returns false without calling WelteniaFileUtil.
		if (stream == null) {
			DLog.w(TAG, "InputStream is null!");
			return result;
		}

		try {
			WelteniaFileUtil.saveFileInAppDirectory(context, stream, filename);
			result = true;
		} catch (FileNotFoundException e) {
			DLog.e(TAG,
					"fail save file in app directory from input stream by FileNotFoundException.",
					e);
		} catch (IOException e) {
			DLog.e(TAG,
					"fail save file in app directory from input stream by IOException.",
					e);
		}

		return result;
	}

	/**
	 * 文字列をファイルとしてアプリケーションディレクトリに保存します。
	 * 
	 * @param strd
	 *            保存する文字列
	 * @param filename
	 *            保存先ファイル名
	 * @param add
	 *            追記するかどうか
	 * @return 保存に成功した場合は true
	 */
	public static boolean saveFileInAppDirectory(Context context, String strd,
			String filename, boolean add) {
		Boolean result = false;

		// A null string returns false without calling WelteniaFileUtil. add is passed on as the
		// append flag.
		if (strd == null) {
			DLog.w(TAG, "strd is null!");
			return result;
		}

		try {
			WelteniaFileUtil.saveFileInAppDirectory(context, strd, filename, add);
			result = true;
		} catch (FileNotFoundException e) {
			DLog.e(TAG,
					"fail save file in app directory from string by FileNotFoundException.",
					e);
		} catch (IOException e) {
			DLog.e(TAG,
					"fail save file in app directory from string by IOException.",
					e);
		}

		return result;
	}

	/**
	 * 入力ストリームの情報をファイルとして外部ストレージに保存します。
	 * 
	 * @param stream
	 *            入力ストリーム
	 * @param filepath
	 *            保存先ファイルパス
	 * @return 保存に成功した場合は true
	 */
	public static boolean saveFileInExternalStorage(Context context,
			InputStream stream, String filepath) {
		Boolean result = false;
		// Unlike the app-directory variant, stream is not checked for null here.
		// FileNotFoundException is caught by the IOException clause.
		try {
			WelteniaFileUtil.saveFileInExternalStorage(context, stream, filepath);
			result = true;
		} catch (IOException e) {
			DLog.e(TAG,
					"fail save file in external storage by IOException.", e);
		}

		return result;
	}

	/**
	 * 共通アイコンキャッシュ格納ディレクトリを作成します。
	 */
	public static void makeCommonIconCacheDir(String resourceFilePath) {
		WelteniaFileUtil.makeCommonIconCacheDir(resourceFilePath);
	}

	/**
	 * 外部ストレージがマウントされているかどうかを取得します。
	 * 
	 * @return 読み書き可能または読み取り専用でマウントされている場合は true
	 */
	public static boolean isExternalMounted() {
		// 外部メモリー状態が失敗ではないかどうかを確認
		String externalStorage = Environment.getExternalStorageState();
		if (externalStorage.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			// Read-only media also counts as mounted. Use isExternalWritable() before writing.
			if (externalStorage.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * 外部ストレージに書き込みが可能かどうかを取得します。
	 * 
	 * @return 書き込み可能な場合は true
	 */
	public static boolean isExternalWritable() {
		// 外部メモリー状態が書き込み可能のメディアかどうかを確認
		String externalStorage = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED is writable. MEDIA_MOUNTED_READ_ONLY returns false here.
		if (externalStorage.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * ExternalStorageを返します。
	 * 
	 * @return File
	 */
	public static File getExternalStorage() {
		return WelteniaFileUtil.getExternalStorage();
	}

	/**
	 * ExternalStorageのパスを返します。
	 * 
	 * @return String
	 */
	public static String getExternalStoragePath() {
		return WelteniaFileUtil.getExternalStoragePath();
	}

	/**
	 * 外部ストレージのデータディレクトリのパスを返します。
	 * 
	 * @return path
	 */
	public static String getExternalStorageDataDirPath() {
		return WelteniaFileUtil.getExternalStorageDataDirPath();
	}

	/**
	 * 外部ストレージのパッケージ用データディレクトリのパスを返します。
	 * 
	 * @param context
	 * @param createDir
	 * @return パス
	 */
	public static String getExternalStoragePackageDataDir(Context context,
			boolean createDir) {
		return WelteniaFileUtil.getExternalStoragePackageDataDir(context,
				createDir);
	}

	/**
	 * ダウンロードキャッシュディレクトリを返します。
	 * 
	 * @return File
	 */
	public static File getDownloadCacheDir() {
		return WelteniaFileUtil.getDownloadCacheDir();
	}

	/**
	 * ダウンロードキャッシュディレクトリのパスを返します。
	 * 
	 * @return String
	 */
	public static String getDownloadCacheDirPath() {
		return WelteniaFileUtil.getDownloadCacheDirPath();
	}
}
