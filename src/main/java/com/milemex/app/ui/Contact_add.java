/*
 * Launches the system insert-contact screen and finishes at once. is_contact_added is set as soon
 * as that screen is started, before anything is saved.
 */
package com.milemex.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;

/** Hands a new contact to the phone's contacts app. */
public class Contact_add extends Activity {
	public static boolean is_contact_added = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI));
		is_contact_added = true;
		finish();
	}
}
