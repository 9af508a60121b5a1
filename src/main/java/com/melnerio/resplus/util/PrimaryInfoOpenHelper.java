/*
 * Creates and seeds the SQLite database RES.db, which holds key-value rows in the primaryinfo
 * table. On first creation it makes the table and inserts one row for each entry of
 * Constants2.keys, with an empty value, all in one transaction. PrimaryInfoStore relies on these
 * rows existing.
 */
package com.melnerio.resplus.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.melnerio.resplus.api.Constants2;

/**
 * 主要情報に関するデータベースを管理するクラスです。
 */
public final class PrimaryInfoOpenHelper extends SQLiteOpenHelper {

	/** データベース名 */
	private static final String DB_NAME = "RES.db";

	/** テーブル名 */
	static final String TABLE_NAME = "primaryinfo";

	/** key */
	static final String COLUMN_KEY = "key";

	/** value */
	static final String COLUMN_VALUE = "value";


	/**
	 * 主要情報に関するデータベースを管理するクラスです。
	 * @param context コンテキスト
	 */
	public PrimaryInfoOpenHelper(Context context) {
		// Schema version 1. onUpgrade does nothing, so a higher version number would change no
		// tables.
		super(context, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		SQLiteStatement prepare = null;
		String sql = "";

		db.beginTransaction();

		try {
			// テーブル作成
			sql = "create table "
				+ TABLE_NAME +"("
				+ "_id integer primary key autoincrement,"
				+ COLUMN_KEY + " text not null,"
				+ COLUMN_VALUE + " text"
				+ ");";
			db.execSQL(sql);

			sql = "insert into "
				+ TABLE_NAME +"("
				+ COLUMN_KEY + ","
				+ COLUMN_VALUE
				+ ") values ("
				+ "?, ?"
				+ ");";
			prepare = db.compileStatement(sql);


			// Seeding each key with "" means a later update by key matches exactly one row.
			// Duplicate entries in Constants2.keys would produce duplicate rows, since key has no
			// unique constraint.
			for (String key:Constants2.keys ) {
				prepare.bindString(1, key);
				prepare.bindString(2, "");
				prepare.executeInsert();
			}

			db.setTransactionSuccessful();

		} finally {
			if (prepare != null) {
				prepare.close();
			}
			// endTransaction rolls everything back unless setTransactionSuccessful was reached, so
			// a failed insert leaves no half-built table.
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
