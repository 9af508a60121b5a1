/*
 * Singleton that reads and writes the primaryinfo key-value rows through PrimaryInfoOpenHelper.
 * init must be called before getValue or updateValues, since both use the helper. Each call opens
 * the database, shares it in the database field, and closes it before returning.
 */
package com.melnerio.resplus.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.melnerio.resplus.api.Constants2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * 主要情報をSQLiteで保持するクラスです。
 */
public final class PrimaryInfoStore {

	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static PrimaryInfoStore instance = new PrimaryInfoStore();

	/** DBヘルパー */
	private PrimaryInfoOpenHelper helper = null;

	/** DB */
	private SQLiteDatabase database = null;

	/** キー */
	private ArrayList<String> keys = null;


	/**
	 * 主要情報をSQLiteで保持するクラスです。
	 */
	private PrimaryInfoStore() {
		// Copies Constants2.keys in order once, at construction.
		keys = new ArrayList<String>();
		for (String key:Constants2.keys) {
			keys.add(key);
		}
	}

	/**
	 * インスタンスを取得します。
	 * @return インスタンス
	 */
	public static PrimaryInfoStore getInstance() {
		return instance;
	}

	/**
	 * 値を取得します。
	 * @param key キー
	 * @return 値
	 */
	public String getValue(String key) {
		Cursor cr = null;

		try {
			// helper is null until init has run, so this line requires init to have been called.
			database = helper.getReadableDatabase();
			cr = database.query(
					PrimaryInfoOpenHelper.TABLE_NAME,
					new String[] {PrimaryInfoOpenHelper.COLUMN_VALUE},
					PrimaryInfoOpenHelper.COLUMN_KEY + "=?",
					new String[] {key},
					null, null, null);

			// Returns null when no row has the key. A seeded key that was never set returns "".
			// With duplicate rows, the first row returned wins.
			if (cr.moveToFirst()) {
				return cr.getString(0);
			}
			else {
				return null;
			}
		}
		finally {
			if (cr != null) {
				cr.close();
			}
			if (database != null) {
				database.close();
			}
		}
	}

	/**
	 * DBヘルパーを初期化します。
	 * @param context コンテキスト
	 */
	public void init(Context context) {
		// Only the first context is kept; later calls to init leave the existing helper in place.
		if (helper == null) {
			helper = new PrimaryInfoOpenHelper(context);
		}
	}

	/**
	 * 値を更新します。
	 * @param keyValues キーと値の関連
	 * @return 処理に成功した場合はtrue、失敗した場合はfalse
	 */
	public boolean updateValues(HashMap<String, String> keyValues) {

		// A connection closed by an earlier call must not be ended again if this open fails.
		database = null;
		try {
			database = helper.getWritableDatabase();
			database.beginTransaction();

			Set<String> keySet = keyValues.keySet();

			for (String key:keySet) {
				ContentValues cr = new ContentValues();
				cr.put(PrimaryInfoOpenHelper.COLUMN_VALUE, keyValues.get(key));

				int result = database.update(
						PrimaryInfoOpenHelper.TABLE_NAME,
						cr,
						PrimaryInfoOpenHelper.COLUMN_KEY + "=?",
						new String[] {key});

				// 更新件数が1件でない場合は失敗
				if (result != 1) {
					return false;
				}
			}

			database.setTransactionSuccessful();

		} catch (SQLiteException ex) {
			throw ex;
		} finally {
			if (database != null) {
				database.endTransaction();
				database.close();
			}
		}

		// Reached only when every key updated exactly one row; an empty map also returns true.
		return true;
	}

	/**
	 * キーを取得します。
	 * @return キーの配列
	 */
	public ArrayList<String> getKeys() {
		// Returns the same internal list each time, so changes a caller makes to it affect every
		// other caller.
		return keys;
	}
}
