package com.milemex.app.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** Contacts tab: every visible contact that has a number, as Splash.load lists them. */
public class ContactsAc extends ListActivity {
	@Override
	protected void onResume() {
		super.onResume();
		Splash.load(this);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				Splash.myArr));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		String name = (String) l.getItemAtPosition(position);
		Intent contact_details = new Intent(this, ContactDetails.class);
		contact_details.putExtra("contact_name", name);
		contact_details.putExtra("contact_id", Splash.contact_id_list.get(name));
		startActivity(contact_details);
	}

	/** Back goes to the hosting tab activity, as in Favorites. */
	@Override
	public void onBackPressed() {
		getParent().onBackPressed();
	}
}
