/*
 * Exposes the drafts table as a content provider. Each URI matches either the whole table or one
 * row by numeric id, and every operation reaches the database through the DatabaseHelper built in
 * onCreate. Queries attach a notification URI to the returned cursor, and writes call notifyChange
 * so observers of that URI can re-query. Inside delete, insert, query and update every exception
 * is caught and printed, so callers get 0, null or a null cursor instead of an exception, even for
 * an unknown URI; only getType lets its exception escape.
 */
package com.android.dream.ibooloo.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class IboolooProvider extends ContentProvider {
	private DatabaseHelper databaseHelper;
	private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private static final int DAIRY_Drafts = 1;
	private static final int DAIRY_Draft_ID = 2;
	static {
		// The # wildcard matches only a numeric segment, so "dairydrafts/5" maps to the single-row
		// code while "dairydrafts/abc" matches nothing.
		sUriMatcher.addURI(Store.AUTHORITY, "dairydrafts", DAIRY_Drafts);
		sUriMatcher.addURI(Store.AUTHORITY, "dairydrafts/#", DAIRY_Draft_ID);
	}

	@Override
	public boolean onCreate() {
		databaseHelper = new DatabaseHelper(this.getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		String MIME_type;
		switch (sUriMatcher.match(uri)) {
		case DAIRY_Drafts:
			MIME_type = Store.DairyDraftsColumns.CONTENT_TYPE;
			break;
		case DAIRY_Draft_ID:
			MIME_type = Store.DairyDraftsColumns.CONTENT_ITEM_TYPE;
			break;
		default:
			throw new IllegalArgumentException("**** get type Unknown URI " + uri);
		}
		return MIME_type;

	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		int count = 0;
		try {
			SQLiteDatabase db = databaseHelper.getWritableDatabase();
			switch (sUriMatcher.match(uri)) {
			case DAIRY_Drafts:
				count = db.delete(DatabaseHelper.DAIRY_DRAFTS_TABLE, where, whereArgs);
				break;
			case DAIRY_Draft_ID:
				String segment = uri.getPathSegments().get(1); // 单一行的 id
				// Example: where "user_id = ?" becomes "_id = 5 AND (user_id = ?)"; the
				// parentheses keep an OR in the caller's clause from widening the match beyond row
				// 5.
				String commonWhere = Store.DairyDraftsColumns._ID + " = " + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
				count = db.delete(DatabaseHelper.DAIRY_DRAFTS_TABLE, commonWhere, whereArgs);
				break;
			default:
				throw new UnsupportedOperationException("****delete Invalid URI " + uri);
			}
			// Observers are notified after any matched delete, even one that removed no rows.
			this.getContext().getContentResolver().notifyChange(uri, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri insertUri = null;
		try {
			// Replaces null values with an empty set so that db.insert falls back to the
			// nullColumnHack column below.
			if (values == null) {
				values = new ContentValues();
			}
			SQLiteDatabase db = databaseHelper.getWritableDatabase();
			switch (sUriMatcher.match(uri)) {
			case DAIRY_Drafts:
				// Naming DAIRY_CONTENT as the nullColumnHack lets an empty values set still insert
				// a row, with null content.
				long rowId = db.insert(DatabaseHelper.DAIRY_DRAFTS_TABLE, Store.DairyDraftsColumns.DAIRY_CONTENT, values);
				// db.insert returns -1 on failure, and AUTOINCREMENT ids start at 1, so any
				// positive id means success.
				if (rowId > 0) {
					insertUri = ContentUris.withAppendedId(Store.DairyDraftsColumns.CONTENT_URI, rowId);
					this.getContext().getContentResolver().notifyChange(insertUri, null);
				} else {
					// This exception is caught just below, so a failed insert returns null rather
					// than throwing.
					throw new SQLException("*** Failed to insert row into " + uri);
				}
				break;
			default:
				// Inserting through a single-row URI also ends here, and the caller receives null.
				throw new UnsupportedOperationException("****insert Invalid URI " + uri);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return insertUri;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = null;
		try {
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			String orderBy;
			switch (sUriMatcher.match(uri)) {
			case DAIRY_Drafts:
				qb.setTables(DatabaseHelper.DAIRY_DRAFTS_TABLE);
				break;
			case DAIRY_Draft_ID:
				qb.setTables(DatabaseHelper.DAIRY_DRAFTS_TABLE);
				// The id condition added by appendWhere is joined with the caller's selection
				// using AND, so the query cannot reach other rows.
				qb.appendWhere(Store.DairyDraftsColumns._ID + "=" + uri.getPathSegments().get(1));
				break;
			default:
				throw new IllegalArgumentException("****query Unknown URI " + uri);
			}
			// An empty sortOrder is turned into null so the query adds no ORDER BY clause.
			if (TextUtils.isEmpty(sortOrder)) {
				orderBy = null;
			} else {
				orderBy = sortOrder;
			}
			SQLiteDatabase db = databaseHelper.getReadableDatabase();
			c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
			if (c != null) {
				// Binds the cursor to the request URI, so a later notifyChange on that URI marks
				// it as changed.
				c.setNotificationUri(this.getContext().getContentResolver(), uri);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String incomewhere, String[] incomewhereArgs) {
		int count = 0;
		try {
			SQLiteDatabase db = databaseHelper.getWritableDatabase();
			switch (sUriMatcher.match(uri)) {
			case DAIRY_Drafts:
				count = db.update(DatabaseHelper.DAIRY_DRAFTS_TABLE, values, incomewhere, incomewhereArgs); // 通用形式
				break;
			case DAIRY_Draft_ID: 
				String draftsId = uri.getPathSegments().get(1); // 取得一个 id
				// The id restriction is built the same way as in delete; for example, id 7 with no
				// incoming where gives "_id = 7".
				String commonWhere = Store.DairyDraftsColumns._ID + " = " + draftsId + (!TextUtils.isEmpty(incomewhere) ? " AND (" + incomewhere + ')' : ""); // 补全信息
				count = db.update(DatabaseHelper.DAIRY_DRAFTS_TABLE, values, commonWhere, incomewhereArgs);
				break;
			default:
				throw new IllegalArgumentException("****update Unknown URI " + uri);
			}
			this.getContext().getContentResolver().notifyChange(uri, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}

}
