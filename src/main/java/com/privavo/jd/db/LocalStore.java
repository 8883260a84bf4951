/*
 * SQLite helper for the jd.db database, which holds one passenger table. Each call gets the
 * database from the helper, and the owning activity closes it.
 */
package com.privavo.jd.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class LocalStore extends SQLiteOpenHelper {
	public LocalStore(Context context) {
		super(context, "jd.db", null, 1);
	}

	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file is first created.
		db.execSQL("CREATE TABLE passenger (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, idcard TEXT)");
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void addPassenger(String name, String idCard) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("idcard", idCard);
		getWritableDatabase().insert("passenger", null, values);
	}

	public void deletePassenger(long id) {
		// An id with no matching row deletes nothing.
		getWritableDatabase().delete("passenger", "_id = ?", new String[] { String.valueOf(id) });
	}

	public ArrayList<String[]> queryPassengers() {
		ArrayList<String[]> list = new ArrayList<String[]>();
		// Null columns select every column in table order, so indexes 0, 1 and 2 are _id, name and
		// idcard. Ordering by _id keeps insertion order.
		Cursor cursor = getReadableDatabase().query("passenger", null, null, null, null, null, "_id");
		while (cursor.moveToNext()) {
			list.add(new String[] { cursor.getString(0), cursor.getString(1), cursor.getString(2) });
		}
		cursor.close();
		return list;
	}
}
