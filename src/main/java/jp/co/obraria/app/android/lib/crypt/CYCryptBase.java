/*
 * Base for the crypto wrappers: initializing the class loads the native crypt library, and since a
 * superclass is initialized before its subclass, the library is present before any CYCrypt or
 * CYDecrypt native method runs. checkLocalDir gives subclasses a filesystem path for a key file,
 * copying it out of the assets/pk folder when it is not yet in the app's files directory.
 */
package jp.co.obraria.app.android.lib.crypt;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 暗号化API用のBaseクラス.
 * ネイティブライブラリのロードと,キーファイルのローカル展開を行う.
 */
public class CYCryptBase {
	
	/* invoked when the class is loaded */
	static {
		/* libcrypt.soをロード */
		System.loadLibrary("crypt");
	}
	
	private final static String DIR = "pk";
	
	/**
	 * キーファイルのローカルパスを返す. 無ければassetsからコピーする.
	 * @param context コンテキスト
	 * @param targetFile キーファイル名
	 * @return ローカルのファイルパス, 見つからない場合はnull
	 */
	protected static String checkLocalDir(Context context, String targetFile) {
		File dir = context.getFilesDir();
		File target = new File(dir.getPath() + File.separator + targetFile);
		
		String resultPath = null;
		if (target.isFile()) {
			resultPath = dir.getPath() + File.separator + targetFile;
		}else {
			try {
				if (assets2Local(context, targetFile) > 0) {
					// The copy is written under the asset's own name, so a targetFile with a
					// directory part, such as "k/pub.der", is copied to files/pub.der while target
					// stays missing and null is returned.
					if (target.isFile()) {
						resultPath = dir.getPath() + File.separator + targetFile;
					}else {
						resultPath = null;
					}
				}
			} catch (IOException e) {
				// An I/O failure is only printed; resultPath stays null, so callers see it as a
				// missing key.
				e.printStackTrace();
			}
		}
		return resultPath;
	}
	
	/**
	 * @param targetFileName
	 * @return 1 if the asset folder has any entries, otherwise -1
	 */
	protected static int assets2Local(Context context, String targetFileName) throws IOException {
		String[] files = context.getResources().getAssets().list(DIR);
		int result = -1;
		if (files != null && files.length > 0) {
			for (String file : files) {
				// Suffix match: every asset whose name targetFileName ends with is copied, and
				// openFileOutput overwrites any existing file of that name.
				if (targetFileName.endsWith(file)) {
					InputStream in = context.getResources().getAssets().open(DIR + File.separator + file);
					FileOutputStream fos = context.openFileOutput(file, Context.MODE_PRIVATE);
					byte[] buf = new byte[1024 << 2];
					int len;
					while (-1 != (len = in.read(buf))) {
						fos.write(buf, 0, len);
					}
					fos.close();
					in.close();
				}
				result = 1;
			}
		}
		return result;
	}
	
}
