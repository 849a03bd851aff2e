/*
 * Opens the local SQLite file that stores accounts and creates its single table the first time the
 * database is made.
 */
package com.zaldelio.sdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地账号库，表tbl_userconfig以uid为键
 */
public class UserDataBaseHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "tbl_user.db";
	private static final int DB_VERSION = 1;

	public UserDataBaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// uid is the primary key, so a second row with the same uid cannot be inserted. All
		// columns are stored as text, time included.
		db.execSQL("create table if not exists tbl_userconfig (uid text primary key, "
				+ "mutk text, access_token text, pp text, type text, time text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
