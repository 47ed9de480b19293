/*
 * Maps one SIP account between the accounts content provider and a plain object. The constants
 * give the provider URIs and column names. getProfileFromDbId reads one row into the fields, and
 * getDbContentValues turns the fields back into column values for an insert or update. The proxy
 * list is kept in a single text column, joined with "|" on write and split on read. getSipUserName
 * takes the user part out of acc_id.
 */
package com.milemex.app.api;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The SIP account row. id is -1 while the account is not stored. */
public class SipProfile {
	public static final String AUTHORITY = "com.milemex.app.db";
	public static final Uri ACCOUNT_URI = Uri.parse("content://" + AUTHORITY + "/accounts");
	public static final Uri ACCOUNT_ID_URI_BASE = ACCOUNT_URI;

	public static final String FIELD_ID = "_id";
	public static final String FIELD_DISPLAY_NAME = "display_name";
	public static final String FIELD_USERNAME = "username";
	public static final String FIELD_DATA = "data";
	public static final String FIELD_ACC_ID = "acc_id";
	public static final String FIELD_REG_URI = "reg_uri";
	public static final String FIELD_REG_TIMEOUT = "reg_timeout";
	public static final String FIELD_RTP_PORT = "rtp_port";
	public static final String FIELD_KA_INTERVAL = "ka_interval";
	public static final String FIELD_PROXY = "proxy";
	public static final String FIELD_REALM = "realm";
	public static final String FIELD_SCHEME = "scheme";
	public static final String FIELD_DATATYPE = "datatype";
	public static final String FIELD_TRANSPORT = "transport";

	/**
	 * getDbContentValues leaves _id out while id is -1, so an insert lets the database pick the
	 * row id.
	 */
	public long id = -1;
	public String display_name = "";
	public String username;
	public String data;
	public String acc_id;
	public String reg_uri;
	public int reg_timeout;
	public int rtp_port;
	public int ka_interval;
	/**
	 * Null means no proxy. Otherwise it is stored as "|"-joined text, e.g. {"sip:a", "sip:b"}
	 * becomes "sip:a|sip:b".
	 */
	public String[] proxies;
	public String realm;
	public String scheme;
	public int datatype;
	public int transport;

	/** The stored account, or a profile with id -1 when there is no such row. */
	public static SipProfile getProfileFromDbId(Context ctxt, long profileId, String[] projection) {
		// The profile starts with id -1 and keeps it when the cursor is null or has no row, which
		// is how callers detect a missing account.
		SipProfile account = new SipProfile();
		Cursor c = ctxt.getContentResolver().query(
				ContentUris.withAppendedId(ACCOUNT_ID_URI_BASE, profileId), projection, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				// getColumnIndex gives -1 for a column left out of the projection.
				// DBProvider.ACCOUNT_FULL_PROJECTION supplies every column read here.
				account.id = c.getLong(c.getColumnIndex(FIELD_ID));
				account.display_name = c.getString(c.getColumnIndex(FIELD_DISPLAY_NAME));
				account.username = c.getString(c.getColumnIndex(FIELD_USERNAME));
				account.data = c.getString(c.getColumnIndex(FIELD_DATA));
				account.acc_id = c.getString(c.getColumnIndex(FIELD_ACC_ID));
				account.reg_uri = c.getString(c.getColumnIndex(FIELD_REG_URI));
				account.reg_timeout = c.getInt(c.getColumnIndex(FIELD_REG_TIMEOUT));
				account.rtp_port = c.getInt(c.getColumnIndex(FIELD_RTP_PORT));
				account.ka_interval = c.getInt(c.getColumnIndex(FIELD_KA_INTERVAL));
				String proxy = c.getString(c.getColumnIndex(FIELD_PROXY));
				// A null or empty column gives null rather than a one-element array. The pipe is
				// escaped because split takes a regular expression.
				account.proxies = TextUtils.isEmpty(proxy) ? null : proxy.split("\\|");
				account.realm = c.getString(c.getColumnIndex(FIELD_REALM));
				account.scheme = c.getString(c.getColumnIndex(FIELD_SCHEME));
				account.datatype = c.getInt(c.getColumnIndex(FIELD_DATATYPE));
				account.transport = c.getInt(c.getColumnIndex(FIELD_TRANSPORT));
			}
			c.close();
		}
		return account;
	}

	public ContentValues getDbContentValues() {
		ContentValues args = new ContentValues();
		// Putting _id only when it is known lets AUTOINCREMENT pick it on insert, while an update
		// of a stored profile keeps its row.
		if (id != -1) {
			args.put(FIELD_ID, id);
		}
		args.put(FIELD_DISPLAY_NAME, display_name);
		args.put(FIELD_USERNAME, username);
		args.put(FIELD_DATA, data);
		args.put(FIELD_ACC_ID, acc_id);
		args.put(FIELD_REG_URI, reg_uri);
		args.put(FIELD_REG_TIMEOUT, reg_timeout);
		args.put(FIELD_RTP_PORT, rtp_port);
		args.put(FIELD_KA_INTERVAL, ka_interval);
		// This is the reverse of the split in getProfileFromDbId, so proxies survive a write and a
		// read unchanged.
		args.put(FIELD_PROXY, proxies == null ? null : TextUtils.join("|", proxies));
		args.put(FIELD_REALM, realm);
		args.put(FIELD_SCHEME, scheme);
		args.put(FIELD_DATATYPE, datatype);
		args.put(FIELD_TRANSPORT, transport);
		return args;
	}

	/** The user part of the sip: address in acc_id, "" when it has none. */
	public String getSipUserName() {
		Matcher m = Pattern.compile("sip:([^@>]+)@").matcher(acc_id == null ? "" : acc_id);
		return m.find() ? Uri.decode(m.group(1)) : "";
	}
}
