/*
 * Opens the app's SQLite database through an SQLiteOpenHelper, which creates the accounts table
 * with one column per SipProfile field. open() must be called before db is used; it returns the
 * adapter so callers can chain open().db.
 */
package com.milemex.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.milemex.app.api.SipProfile;

/** Owns the app's SQLite database and its accounts table. */
public class DBAdapter {
	static final String DATABASE_NAME = "com.milemex.app.db";
	static final int DATABASE_VERSION = 1;
	static final String ACCOUNTS_TABLE_NAME = "accounts";

	private final DatabaseHelper databaseHelper;
	/**
	 * Stays null until open() runs. It is package-private so DBProvider can read it directly.
	 */
	SQLiteDatabase db;

	public DBAdapter(Context aContext) {
		databaseHelper = new DatabaseHelper(aContext);
	}

	static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// With AUTOINCREMENT the first row inserted into a new table gets _id 1, the account
			// id that SipService registers on start.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + ACCOUNTS_TABLE_NAME + " ("
					+ SipProfile.FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ SipProfile.FIELD_DISPLAY_NAME + " TEXT," + SipProfile.FIELD_USERNAME + " TEXT,"
					+ SipProfile.FIELD_DATA + " TEXT," + SipProfile.FIELD_ACC_ID + " TEXT,"
					+ SipProfile.FIELD_REG_URI + " TEXT," + SipProfile.FIELD_REG_TIMEOUT + " INTEGER,"
					+ SipProfile.FIELD_RTP_PORT + " INTEGER," + SipProfile.FIELD_KA_INTERVAL + " INTEGER,"
					+ SipProfile.FIELD_PROXY + " TEXT," + SipProfile.FIELD_REALM + " TEXT,"
					+ SipProfile.FIELD_SCHEME + " TEXT," + SipProfile.FIELD_DATATYPE + " INTEGER,"
					+ SipProfile.FIELD_TRANSPORT + " INTEGER)");
		}

		/**
		 * Only version 1 exists, and this hook changes nothing in the table.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public DBAdapter open() {
		db = databaseHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		databaseHelper.close();
	}
}
