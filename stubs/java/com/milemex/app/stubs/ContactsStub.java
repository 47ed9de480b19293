/*
 * Stand-in for the phone's own contacts provider (authority com.android.contacts), which
 * Robolectric lacks. Backed by SQLite and filled from stubs/data/contacts.txt, one contact a line:
 * name|starred|visible|number;number
 * It serves the Contacts and Phone queries and the starred update that the app makes.
 */
package com.milemex.app.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.nio.file.Files;
import java.nio.file.Paths;

public class ContactsStub extends ContentProvider {
	public static String file = "stubs/data/contacts.txt";
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// The database is in memory and filled from the file each time the provider is created,
		// unlike the device's persistent contacts store.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, starred INTEGER,"
				+ " in_visible_group INTEGER, has_phone_number INTEGER)");
		db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT, data2 INTEGER)");
		db.execSQL("CREATE VIEW phone_view AS SELECT p.*, c.display_name, c._id || '' AS lookup"
				+ " FROM phones p JOIN contacts c ON c._id = p.contact_id");
		try {
			for (String line : Files.readAllLines(Paths.get(file))) {
				String[] f = (line + "| ").split("\\|");
				if (f.length < 4 || line.startsWith("#")) {
					continue;
				}
				String[] numbers = f[3].trim().isEmpty() ? new String[0] : f[3].trim().split(";");
				db.execSQL("INSERT INTO contacts (display_name, starred, in_visible_group, has_phone_number)"
						+ " VALUES (?, ?, ?, ?)", new Object[] { f[0], f[1], f[2], numbers.length > 0 ? 1 : 0 });
				for (String number : numbers) {
					db.execSQL("INSERT INTO phones (contact_id, data1, data2) VALUES"
							+ " ((SELECT MAX(_id) FROM contacts), ?, ?)", new Object[] { number,
							Phone.TYPE_MOBILE });
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("contacts file " + file, e);
		}
		return true;
	}

	/**
	 * Only these two URIs are served; any other throws, whereas the real contacts provider serves
	 * many more.
	 */
	private static String table(Uri uri) {
		if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
			return "contacts";
		}
		if (uri.equals(Phone.CONTENT_URI)) {
			return "phone_view";
		}
		throw new IllegalArgumentException("Not served here: " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(table(uri), values, selection, selectionArgs);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	/**
	 * This stub reports no MIME type, unlike the real provider, which returns one for the contacts
	 * directory.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}
}
