/*
 * Exposes the accounts table as a content provider. A URI is matched either to the whole table or
 * to one numeric row. A row URI replaces any selection the caller gave with an _id filter. query,
 * insert and update each run on the database returned by DBAdapter.open(). delete throws and
 * getType gives no type.
 */
package com.milemex.app.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.milemex.app.api.SipProfile;

/** The accounts table for ACCOUNT_URI and ACCOUNT_ID_URI_BASE/#. */
public class DBProvider extends ContentProvider {
	/**
	 * Lists every table column in SipProfile order. Readers pass it to getProfileFromDbId, which
	 * reads each of these columns.
	 */
	public static final String[] ACCOUNT_FULL_PROJECTION = { SipProfile.FIELD_ID,
			SipProfile.FIELD_DISPLAY_NAME, SipProfile.FIELD_USERNAME, SipProfile.FIELD_DATA,
			SipProfile.FIELD_ACC_ID, SipProfile.FIELD_REG_URI, SipProfile.FIELD_REG_TIMEOUT,
			SipProfile.FIELD_RTP_PORT, SipProfile.FIELD_KA_INTERVAL, SipProfile.FIELD_PROXY,
			SipProfile.FIELD_REALM, SipProfile.FIELD_SCHEME, SipProfile.FIELD_DATATYPE,
			SipProfile.FIELD_TRANSPORT };

	private static final int ACCOUNTS = 1, ACCOUNTS_ID = 2;
	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		URI_MATCHER.addURI(SipProfile.AUTHORITY, DBAdapter.ACCOUNTS_TABLE_NAME, ACCOUNTS);
		// "#" matches only a numeric segment: accounts/1 gives ACCOUNTS_ID, while accounts/abc
		// gives NO_MATCH, and byId then throws.
		URI_MATCHER.addURI(SipProfile.AUTHORITY, DBAdapter.ACCOUNTS_TABLE_NAME + "/#", ACCOUNTS_ID);
	}

	private DBAdapter database;

	@Override
	public boolean onCreate() {
		database = new DBAdapter(getContext());
		return true;
	}

	/** True for ACCOUNTS_ID/#, false for ACCOUNTS; any other uri throws. */
	private static boolean byId(Uri uri) {
		int match = URI_MATCHER.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return match == ACCOUNTS_ID;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		if (byId(uri)) {
			// For a row URI the caller's selection and arguments are dropped; e.g. accounts/1
			// becomes "_id = ?" with argument "1".
			selection = SipProfile.FIELD_ID + " = ?";
			selectionArgs = new String[] { uri.getLastPathSegment() };
		}
		// open() is called on every request. After the first call, SQLiteOpenHelper hands back the
		// database it already opened.
		return database.open().db.query(DBAdapter.ACCOUNTS_TABLE_NAME, projection, selection,
				selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The result is ignored; the call only rejects unknown URIs, and both forms insert into
		// the same table.
		byId(uri);
		long rowId = database.open().db.insert(DBAdapter.ACCOUNTS_TABLE_NAME, null, values);
		return rowId < 0 ? null : ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, rowId);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (byId(uri)) {
			selection = SipProfile.FIELD_ID + " = ?";
			selectionArgs = new String[] { uri.getLastPathSegment() };
		}
		// Returns the count of rows changed, which is 0 when no row matched.
		return database.open().db.update(DBAdapter.ACCOUNTS_TABLE_NAME, values, selection,
				selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
