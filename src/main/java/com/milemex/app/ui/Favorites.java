/*
 * Shows the device's starred contacts that have a phone number as a filterable list, and lets a
 * long press star or unstar a contact in the system contacts provider. Each onResume rebuilds the
 * list through load() and binds a fresh SimpleAdapter, so star changes appear on return. Tapping a
 * row opens ContactDetails with the row's name and contact id, and typing in the search box
 * narrows the list through the ListView text filter. Two mode flags decide which dialog a long
 * press shows. Several String fields are shared scratch space that load() and
 * checkForMultipleNumbers overwrite as they read cursors.
 */
package com.milemex.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.milemex.app.R;

import java.util.ArrayList;
import java.util.HashMap;

public class Favorites extends Activity implements TextWatcher 
{
	ListView lv;
	EditText et_search_contact;
	Button btn_addcontact,allcontacts,favcontacts;
	TextView txt_label_contacts;
	private AlertDialog alert = null;
	/**
	 * Scratch fields overwritten row by row by the cursor loops; load() stores the STARRED column
	 * in lookupID, while checkForMultipleNumbers stores the lookup key there.
	 */
	String contactId,contactName,hasPhone,phoneNo ,lookupID ;
	/**
	 * Static arrays filled by checkForMultipleNumbers only when a contact has more than one phone
	 * row, and read back by its selection dialog.
	 */
	private static String[] subContacts;
	private static String[] subLookup;
	/**
	 * Map keys that the SimpleAdapter binds to txt_contactname and txt_contactid; the
	 * TAG_numberView entry holds the contact id from load(), not a phone number.
	 */
	private static final String TAG_nameView = "nameView";
	private static final String TAG_numberView = "numberView";
	/**
	 * Backing list of the adapter built in onResume; load() clears and refills this same list in
	 * place.
	 */
	ArrayList<HashMap<String,String>> contactlist;
	private InputMethodManager mInputMethodManager;
	
	/**
	 * Mode flags that pick the long-press dialog: all-contacts mode offers starring and favorites
	 * mode offers unstarring; onCreate and onResume both select all-contacts mode.
	 */
	boolean boolallcontacts=false,boolfavcontacts=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aa_contact_list);
		
		
		contactlist = new ArrayList<HashMap<String,String>>();
		contactlist.clear();

		// Kept so the add button and onClickSearch can hide the keyboard before opening
		// Contact_add.
		mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		et_search_contact = (EditText) findViewById(R.id.et_contact_search);
		lv = (ListView) findViewById(R.id.list_contact);
		
		btn_addcontact = (Button) findViewById(R.id.btn_add_contact);
		btn_addcontact.setVisibility(View.GONE);
		
		allcontacts = (Button)findViewById(R.id.allcontacts);
		favcontacts = (Button)findViewById(R.id.favcontacts);
		txt_label_contacts = (TextView) findViewById(R.id.txt_label_contacts);
		txt_label_contacts.setText("Favorites");
		
		et_search_contact.addTextChangedListener(this);
		btn_addcontact.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				if (mInputMethodManager != null) {
					mInputMethodManager.hideSoftInputFromWindow(
							et_search_contact.getWindowToken(), 0);
				}
				
				Intent add_contact = new Intent(Favorites.this,
						Contact_add.class);
				startActivity(add_contact);

			}
		});
		
				// Starts in all-contacts mode with matching button backgrounds; onResume repeats
				// the same four steps on every return.
				boolallcontacts=true;
				boolfavcontacts=false;
				allcontacts.setBackgroundResource(R.drawable.btn_pressed);
				favcontacts.setBackgroundResource(R.drawable.btn_normal);

		lv.setOnItemClickListener(mOnItemListViewClickListener);
		lv.setOnItemLongClickListener(mOnItemLongClickListener);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Lets the adapter's filter act on the rows when onTextChanged calls setFilterText.
		lv.setTextFilterEnabled(true);
		}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Emptying the search box goes through onTextChanged with empty text, which clears any
		// filter left from the last visit.
		et_search_contact.setText("");
		Contact_add.is_contact_added = false;
		boolallcontacts=true;
		boolfavcontacts=false;
		allcontacts.setBackgroundResource(R.drawable.btn_pressed);
		favcontacts.setBackgroundResource(R.drawable.btn_normal);
	
		// load() refills contactlist before a new adapter is bound, so contacts starred or
		// unstarred since the last visit are shown correctly.
		load();
		SimpleAdapter adapter = new SimpleAdapter(this,
				contactlist, R.layout.aa_simple_list_item, new String[] {
						TAG_nameView, TAG_numberView },new int[] {R.id.txt_contactname,R.id.txt_contactid});
		
		lv.setAdapter(adapter);
	}
	
	@Override
	public void onBackPressed()
	{
			// Back is handed to the parent activity; inside HomeSIP's tab host that runs HomeSIP's
			// own back handling and its close dialog.
			super.getParent().onBackPressed();
	}
	private final AdapterView.OnItemClickListener mOnItemListViewClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, final View view,
				int position, long id) 
		{
			// Values come from the row's views rather than the list data; txt_contactid shows the
			// contact id stored by load(), which ContactDetails receives as contact_id.
			String str_name = ((TextView)view.findViewById(R.id.txt_contactname)).getText().toString().trim();
			String str_id = ((TextView)view.findViewById(R.id.txt_contactid)).getText().toString().trim();
			
				Intent contact_details = new Intent(Favorites.this, ContactDetails.class);
				contact_details.putExtra("contact_name", str_name);
				contact_details.putExtra("contact_id", str_id);
				startActivity(contact_details);
		}
	};
	
	private final AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener()
	{
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				final int position, long id) 
		{
			// The flags are tested in order, so all-contacts mode takes precedence; with neither
			// set no dialog appears, but returning true still consumes the press.
			if(boolallcontacts)
			{
				final CharSequence [] items = {"Add to Favorites"};
				AlertDialog.Builder builder = new AlertDialog.Builder(Favorites.this);
				builder.setTitle("Make your selection");
				builder.setItems(items, new DialogInterface.OnClickListener()
				{
				    public void onClick(DialogInterface dialog, int item) 
				    {
				        switch (item)
				        {
				        case 0:
				        		ContentValues values = new ContentValues();
				        		// The row's display name, not its id, selects what to update:
				        		// every contact whose display_name equals it gets starred = 1, so
				        		// two contacts sharing a name are starred together.
				        		String [] fv={((HashMap<String,String>) lv.getItemAtPosition(position)).get(TAG_nameView)};
				                values.put("starred", 1);
				                getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values, "display_name= ?" , fv);
							
				            break;
				        }
				    }
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
			else if(boolfavcontacts)
			{
				final CharSequence [] items = {"Remove from Favorites"};
				AlertDialog.Builder builder = new AlertDialog.Builder(Favorites.this);
				builder.setTitle("Make your selection");
				builder.setItems(items, new DialogInterface.OnClickListener()
				{
				    public void onClick(DialogInterface dialog, int item) 
				    {
				        switch (item)
				        {
				        case 0:
				        		ContentValues values = new ContentValues();
				        		String [] fv={((HashMap<String,String>) lv.getItemAtPosition(position)).get(TAG_nameView)};
				                // Same name-based selection as starring, writing starred = 0
				                // instead.
				                values.put("starred", 0);
				                getContentResolver().update(ContactsContract.Contacts.CONTENT_URI,values, "display_name= ?" , fv);
							
				            break;
				        }
				    }
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
			return true;
		}
	};

	/**
	 * Reads every phone row for the given contact id and hands one number to Dialerpage through
	 * its static fields, then finishes this activity. With one row that number is used directly;
	 * with several, a single-choice dialog lists them and the tapped one is used. Example: a
	 * contact with three numbers sizes both arrays to 3, the loop fills indices 0 to 2, and
	 * tapping the second entry sends subContacts[1].
	 */
	protected void checkForMultipleNumbers(String object) {

		Cursor phones = getApplicationContext().getContentResolver()
				.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						null,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID
								+ " = ?", new String[] { object }, null);

		int i = 0;

		if (phones.getCount() > 1) {

			// The arrays are created only in the multi-row case, and the same count check guards
			// each write below, so a single-row contact never touches them.
			subContacts = new String[phones.getCount()];

			subLookup = new String[phones.getCount()];

		}

		while (phones.moveToNext()) {

			phoneNo = phones
					.getString(phones
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

			lookupID = phones
					.getString(phones
							.getColumnIndex(ContactsContract.Data.LOOKUP_KEY));

			contactName = phones
					.getString(phones
							.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

			phones
					.getString(phones
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

			if (phones.getCount() > 1) {

				subContacts[i] = phoneNo;

				subLookup[i] = lookupID;

				i++;

			}

		}

		if (phones.getCount() > 1) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle("Select one Contact");

			builder.setSingleChoiceItems(subContacts, -1,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int item) {

							// alert is assigned from builder.create() before show(), so by the
							// time an item is tapped the field refers to this dialog.
							alert.dismiss();

							Dialerpage.iscontactselect = true;

							Dialerpage.phonenumber = subContacts[item].toString();

							Favorites.this.finish();

						}

					});

			alert = builder.create();

			alert.show();

		} else {

			Dialerpage.iscontactselect = true;

			Dialerpage.phonenumber = phoneNo.toString();

			Favorites.this.finish();

		}

		// The cursor is closed only after the numbers were copied into subContacts, so the dialog
		// shown above no longer needs it.
		phones.close();

	}
	/**
	 * Calls onDrawableTouch only for an ACTION_DOWN inside the right-hand compound drawable's
	 * area, widened by fuzz pixels on each side; every other touch returns false so normal
	 * handling continues. Subclasses supply onDrawableTouch. If the TextView had no right drawable
	 * at construction, drawable stays null and every touch is passed on.
	 */
	public abstract class RightDrawableOnTouchListener implements View.OnTouchListener
	{
		Drawable drawable;
		private int fuzz = 10;

		public RightDrawableOnTouchListener(TextView tv)
		{
			final Drawable[] drawables = tv.getCompoundDrawables();
			if (drawables != null && drawables.length == 4)
			{
				this.drawable = drawables[2];
			}
		}

		@Override
		public boolean onTouch(final View v, final MotionEvent event) 
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN && drawable != null)
			{
				final int x = (int) event.getX();
				final int y = (int) event.getY(); 
				final Rect bounds = drawable.getBounds();
	
				// Example with getRight() 400, drawable width 40, paddingRight 8 and fuzz 10: x
				// must lie from 350 to 402, and vertically the padded content area is extended by
				// 10 pixels above and below.
				if (x >= (v.getRight() - bounds.width() - fuzz) && x <= (v.getRight() - v.getPaddingRight() + fuzz) && y >= (v.getPaddingTop() - fuzz) && y <= ((v.getHeight() - v.getPaddingBottom()) + fuzz))
				{
					return onDrawableTouch(event);
				}
			}
			return false;
		}

		public abstract boolean onDrawableTouch(final MotionEvent event);

	}

	/**
	 * Rebuilds contactlist from the contacts provider: visible contacts are read in localized name
	 * order, and only those with a phone number and a STARRED value of 1 are added, each as a name
	 * and contact id pair. Any exception, such as a column value that fails parseInt, ends the
	 * scan silently and leaves the rows added so far.
	 */
	public void load() 
	{
		Context context = getApplicationContext();
		
		
		contactlist.clear();
		
		try
		{
			Cursor c = context.getContentResolver().query(
					ContactsContract.Contacts.CONTENT_URI,
					new String[] {
							ContactsContract.Contacts._ID,
							ContactsContract.Contacts.DISPLAY_NAME,
							ContactsContract.Contacts.HAS_PHONE_NUMBER,
							ContactsContract.Contacts.STARRED},
			        ContactsContract.Data.IN_VISIBLE_GROUP + " = '1'",
					null,
					ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

			while (c.moveToNext())
			{
				contactId = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
				contactName = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
				lookupID = c.getString(c.getColumnIndex(ContactsContract.Contacts.STARRED));
	
				if (Integer.parseInt(hasPhone) > 0) 
				{
					
					if(Integer.parseInt(lookupID)==1)
					{
						Cursor phones = context
								.getContentResolver()
								.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
										null,
										ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
										new String[] { String.valueOf(contactId) },
										null);
	
						// Walks every phone row but keeps only the last one; its display name
						// replaces the one from the outer cursor, and with no phone rows the outer
						// name is kept.
						while (phones.moveToNext()) 
						{
	
							phoneNo = phones.getString(phones
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
	
							contactName = phones.getString(phones
									.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
	
							phones.getString(phones
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
	
						}
	
						if (contactName != null) 
						{
							HashMap<String, String> map = new HashMap<String, String>();
							map.put(TAG_nameView,contactName);
							map.put(TAG_numberView,contactId);
							contactlist.add(map);
						}
						if (phones != null) 
						{
							phones.close();
						}
					}
				}
			}
			if (c != null) 
			{
				c.close();
			}

		}
		catch (Exception e) 
		{

		}
		
	}

	/**
	 * Hides the keyboard and opens Contact_add, the same steps as the add button's listener; it
	 * always returns false.
	 */
	private boolean onClickSearch(View v) 
	{
		if (mInputMethodManager != null) {
			mInputMethodManager.hideSoftInputFromWindow(
					et_search_contact.getWindowToken(), 0);
		}
		
		Intent add_contact = new Intent(Favorites.this,
				Contact_add.class);
		startActivity(add_contact);
		return false;

	}
	
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
	
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// An empty query removes the filter so the full favorites list returns; any other text
			// becomes the filter string.
			if (s.toString().length()==0)
			{
	            lv.clearTextFilter();
	        }
	        else
	        {
	            lv.setFilterText(s.toString());
	        }
		}
	
}
