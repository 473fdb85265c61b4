/*
 * Builds file paths under the app's external package data directory for the downloaded
 * version.json and the temporary zip, and can delete either file. It also turns version.json into
 * a list of DataInfo entries that are newer than the timestamp last stored for each category.
 * Category names in Consts.DOWNLOAD_CATEGORY_ARRAY and preference keys in
 * Consts.DOWNLOAD_KEY_ARRAY are paired by index. Each entry's preferenceKey tells the caller which
 * stored timestamp belongs to that zip.
 */
package jp.co.obraria.android.lib.social.download;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import jp.co.obraria.android.lib.cylibrary.file.FileUtil;
import jp.co.obraria.android.lib.social.Consts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceDownloadDataModel {

	private static final String TAG = "ResourceDownloadDataModel";
	private static final String TEMP_ZIP_DATA = "temp_data.zip";

	private StringBuilder mExternalPath = new StringBuilder();
	private StringBuilder mVersionStorePath = new StringBuilder();

	private Context mContext = null;
	
	/**
	 * Describes one zip to fetch: its URL, its category's preference key, its zip_created_at value
	 * and its zip_size.
	 */
	public class DataInfo {
		public String requestUrl = "";
		public String preferenceKey = "";
		public int timeStamp = 0;
		public int dataSize = 0;
	}

	/**
	 * コンストラクタ
	 */
	public ResourceDownloadDataModel(Context context) {
		// 拡張ストレージ上のパス情報を設定する
		mExternalPath.append(FileUtil.getExternalStoragePackageDataDir(
				context, true));
		// The trailing separator lets file names be appended directly, as getZipStorePath and the
		// version path do.
		mExternalPath.append(File.separator);
		// バージョンファイルパスを設定
		mVersionStorePath.append(mExternalPath.toString());
		mVersionStorePath.append("version.json");

		mContext = context;
	}
	
	/**
	 * Contextを返す。
	 */
	public Context getApplicationContext() {
		return mContext;
	}
	
	/**
	 * ストレージ上のパス（/data/内）を返す。
	 * */
	public String getStoragePath() {
		return mExternalPath.toString();
	}

	/**
	 * バージョンファイルのストレージ上のパス（/data/内）を返す。
	 * 
	 * @see getStoragePath
	 */
	public String getVersionStorePath() {
		return mVersionStorePath.toString();
	}

	/**
	 * バージョンファイルの削除
	 */
	public void deleteVersionFile() {
		String path = getVersionStorePath();
		File dataFileVersion = new File(path);
		if (dataFileVersion.exists()) {
			dataFileVersion.delete();
		}
	}

	/**
	 * zipファイルの完全パスの取得
	 */
	public String getZipStorePath() {
		return mExternalPath.toString() + getZipFileName();
	}

	/**
	 * ダウンロードしたZipファイルの削除
	 */
	public void deleteTemporaryZipDataFile() {
		String path = getZipStorePath();
		File zip = new File(path);
		if (zip.exists()) {
			zip.delete();
		}
	}

	/**
	 * バージョン情報JSONファイルをもとにDataInfoクラスを作成して返す。
	 * <br>
	 * 
	 * */
	public ArrayList<DataInfo> getDownloadDataList(int[] totalSize) {
		JSONObject topObj = null;
		try {
			InputStream is = new FileInputStream(mVersionStorePath.toString());
			// available() is taken as the file size and a single read is made. Any exception, such
			// as a missing file, sets topObj to null, which gives an empty list and leaves
			// totalSize unchanged.
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			String json = new String(buffer);
			topObj = new JSONObject(json);
		} catch (Exception e) {
			Consts.saveException(TAG, "DataInfo create fail.", e);
			topObj = null;
		}

		return createDownloadDataInfo(topObj, totalSize);
	}

	/**
	 * バージョン情報JSONファイルをもとにDataInfoクラスを作成して返す。
	 * <br>
	 * 戻り値： ArrayList&lt;DataInfo&gt;
	 * */
	private ArrayList<DataInfo> createDownloadDataInfo(JSONObject topObj,
			int[] totalSize) {
		// A null top object gives an empty list without touching totalSize.
		if (topObj == null) {
			return new ArrayList<DataInfo>();

		}

		ArrayList<DataInfo> data_list = new ArrayList<DataInfo>();
		// Categories are visited in array order. A category missing from the JSON throws, and the
		// whole result is then discarded.
		for (int i = 0; i < Consts.DOWNLOAD_CATEGORY_ARRAY.length; i++) {
			try {
				JSONArray array = topObj
						.getJSONArray(Consts.DOWNLOAD_CATEGORY_ARRAY[i]);
				final int preDataTimeStamp = DownloadUtility
						.getDownloadSharedPreferencesValueInt(mContext,
								Consts.DOWNLOAD_KEY_ARRAY[i], 0);
				for (int k = 0; k < array.length(); k++) {
					JSONObject detailObj = array.getJSONObject(k);
					final int timeStamp = detailObj.getInt("zip_created_at");
					// Only entries strictly newer than the stored timestamp are kept. Example:
					// with 1000 stored, entries at 1000 and 1200 keep only 1200. With nothing
					// stored (0), every entry with a positive timestamp is kept.
					if (preDataTimeStamp < timeStamp) {
						DataInfo info = new DataInfo();
						info.timeStamp = timeStamp;
						info.dataSize = detailObj.getInt("zip_size");
						info.requestUrl = detailObj.getString("zip_url");
						info.preferenceKey = Consts.DOWNLOAD_KEY_ARRAY[i];

						// totalSize is a one-element array used as an out-parameter. It is added
						// to, never reset first, so the caller's starting value carries over.
						// Example: sizes 300 and 500 add 800.
						totalSize[0] += info.dataSize;
						data_list.add(info);
					}
				}
			} catch (JSONException e) {
				Consts.saveException(TAG, "json data create fail.", e);
				// On a JSON error the total is zeroed and entries from earlier categories are
				// dropped along with the rest.
				totalSize[0] = 0;
				return new ArrayList<DataInfo>();
			}
		}
		return data_list;
	}

	/**
	 * Zipファイルの名前を返す。 <br/>
	 * 一時保存用のファイル名を返す。
	 * 
	 * @return Zipファイルの名前
	 */
	public String getZipFileName() {
		return TEMP_ZIP_DATA;
	}
}
