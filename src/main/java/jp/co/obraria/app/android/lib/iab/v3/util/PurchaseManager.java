package jp.co.obraria.app.android.lib.iab.v3.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Keeps purchases in a database in the app's files, so purchases not yet reported to the game
 * server survive a restart (IabUtilities.recoverFromDB resends them). Each purchase is stored
 * once: saving the same purchase JSON again changes nothing.
 */
public class PurchaseManager {
	private static final String TAG = "PurchaseManager";

	static final String DB_NAME = "iab_purchase.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE = "purchase";

	private PurchaseManager() {
	}

	private static class DbHelper extends SQLiteOpenHelper {
		DbHelper(Context context) {
			super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " item_type TEXT, original_json TEXT NOT NULL UNIQUE, signature TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/**
	 * Saves the purchase; a failure to write is only logged.
	 */
	public static synchronized void addTransaction(Context context, Purchase purchase) {
		if (purchase == null || purchase.getOriginalJson() == null) return;
		ContentValues values = new ContentValues();
		values.put("item_type", purchase.getItemType());
		values.put("original_json", purchase.getOriginalJson());
		values.put("signature", purchase.getSignature());
		DbHelper helper = new DbHelper(context);
		try {
			helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
		} catch (SQLiteException e) {
			Log.e(TAG, "addTransaction failed: " + e.getMessage());
		} finally {
			helper.close();
		}
	}

	/**
	 * All saved purchases, oldest first; null when the database cannot be read.
	 */
	public static synchronized List<Purchase> getAllTransaction(Context context) {
		List<Purchase> list = new ArrayList<Purchase>();
		DbHelper helper = new DbHelper(context);
		Cursor cursor = null;
		try {
			cursor = helper.getReadableDatabase().query(TABLE,
					new String[] {"item_type", "original_json", "signature"}, null, null, null, null, "_id");
			while (cursor.moveToNext()) {
				try {
					list.add(new Purchase(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
				} catch (JSONException e) {
					Log.e(TAG, "skipped a saved purchase that is not JSON: " + e.getMessage());
				}
			}
			return list;
		} catch (SQLiteException e) {
			Log.e(TAG, "getAllTransaction failed: " + e.getMessage());
			return null;
		} finally {
			if (cursor != null) cursor.close();
			helper.close();
		}
	}
}
