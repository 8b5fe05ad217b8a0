/*
 * Creates and versions the local SQLite database, which holds one drafts table whose column names
 * come from Store.DairyDraftsColumns. Android calls onCreate on first open and onUpgrade when
 * DATABASE_VERSION rises. An upgrade drops the table and builds it again, so saved drafts do not
 * survive a version bump.
 */
package com.android.dream.ibooloo.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	public static final String DAIRY_DRAFTS_TABLE = "dairy_drafts";
	private static final String DATABASE_NAME = "ibooloo.db";
	private static final int DATABASE_VERSION = 1;
	
	
	public DatabaseHelper(Context mContext) {
		super(mContext, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * AUTOINCREMENT makes _id start at 1 and never reuse a deleted id; the other three columns are
	 * untyped text, so the save time is stored as a string.
	 */
	private final String CREATE_DAIRY_DRAFTS_TABLE="CREATE TABLE IF NOT EXISTS  "
																+DAIRY_DRAFTS_TABLE
																+"("+Store.DairyDraftsColumns._ID
																+" INTEGER PRIMARY KEY AUTOINCREMENT,"
																+Store.DairyDraftsColumns.DAIRY_CONTENT
																+" TEXT,"
																+Store.DairyDraftsColumns.USER_ID
																+" TEXT,"
																+Store.DairyDraftsColumns.SAVE_TIME
																+" TEXT"
																+")";

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_DAIRY_DRAFTS_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Dropping first is required because the create statement uses IF NOT EXISTS and would
		// otherwise leave the old schema in place.
		dropTables(db);
		onCreate(db);
	}
	private void dropTables(SQLiteDatabase db){
		db.execSQL("DROP TABLE IF EXISTS "+DAIRY_DRAFTS_TABLE);
	}
}
