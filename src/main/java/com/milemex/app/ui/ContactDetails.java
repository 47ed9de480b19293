/*
 * Lists one contact's phone numbers. The title comes from the contact_name extra, and the numbers
 * come from a contacts-provider query by the contact_id extra, one row each in cursor order.
 */
package com.milemex.app.ui;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/** Shows the contact_name it is given and the phone numbers of contact_id. */
public class ContactDetails extends ListActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("contact_name"));
		ArrayList<String> numbers = new ArrayList<String>();
		// contact_id is bound as a query argument; a contact with no phone rows gives an empty
		// list.
		Cursor phones = getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.NUMBER },
				Phone.CONTACT_ID + " = ?", new String[] { getIntent().getStringExtra("contact_id") }, null);
		while (phones.moveToNext()) {
			numbers.add(phones.getString(0));
		}
		phones.close();
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, numbers));
	}
}
