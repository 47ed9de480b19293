package com.milemex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.TabActivity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.Contacts;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.milemex.app.stubs.Device;
import com.milemex.app.ui.CallLogsActivity;
import com.milemex.app.ui.ContactDetails;
import com.milemex.app.ui.Dialerpage;
import com.milemex.app.ui.HomeSIP;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TabsTest extends AppTestBase {
	/**
	 * Clicks tab n, then settles for 100 ms so the tab's child activity is created, and returns
	 * the child that LocalActivityManager reports as current.
	 */
	private Activity tab(Activity home, int n) throws Exception {
		((TabActivity) home).getTabWidget().getChildTabViewAt(n).performClick();
		device.settle(100);
		return ((TabActivity) home).getLocalActivityManager().getCurrentActivity();
	}

	/** The rows' text, one string a row. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each item's toString is kept, so a whole list compares as one string such as
			// "[555-0101, 555-0102]".
			rows.add(adapter.getItem(i).toString());
		}
		return rows;
	}

	private ContactDetails tapRow(ListView list, int n) throws Exception {
		// Builds row n's view and passes n as both position and id. The screen after settling is
		// cast to ContactDetails, so a tap that opens anything else fails with ClassCastException.
		list.performItemClick(list.getAdapter().getView(n, null, list), n, n);
		return (ContactDetails) device.settle(100);
	}

	/**
	 * Takes the first matching row only, and expects one to exist, since getInt on an empty cursor
	 * fails.
	 */
	private int starred(String name) {
		Cursor c = device.app.getContentResolver().query(Contacts.CONTENT_URI, new String[] { Contacts.STARRED },
				"display_name = ?", new String[] { name }, null);
		c.moveToFirst();
		int starred = c.getInt(0);
		c.close();
		return starred;
	}

	@Test
	public void favoritesListFiltersOpensDetailsAndStars() throws Exception {
		Activity favorites = tab(loggedIn("alice"), 0);
		ListView list = (ListView) favorites.findViewById(R.id.list_contact);
		assertEquals(2, list.getCount());
		assertEquals("Alice Smith", ((Map<?, ?>) list.getItemAtPosition(0)).get("nameView"));
		assertEquals("erin Brown", ((Map<?, ?>) list.getItemAtPosition(1)).get("nameView"));
		((EditText) favorites.findViewById(R.id.et_contact_search)).setText("er");
		device.settle(100);
		assertEquals(1, list.getCount());
		((EditText) favorites.findViewById(R.id.et_contact_search)).setText("");
		device.settle(100);
		assertEquals(2, list.getCount());

		// erin is unstarred directly in the provider, without refreshing the list, so the long
		// press on row 1 offers "Add to Favorites". Choosing that item must write starred = 1
		// back.
		ContentValues unstar = new ContentValues();
		unstar.put(Contacts.STARRED, 0);
		device.app.getContentResolver().update(Contacts.CONTENT_URI, unstar, "display_name = ?", new String[] { "erin Brown" });
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		AlertDialog choice = (AlertDialog) device.dialogs().get(0);
		assertEquals("Add to Favorites", choice.getListView().getAdapter().getItem(0).toString());
		shadowOf(choice).clickOnItem(0);
		assertEquals(1, starred("erin Brown"));

		ContactDetails details = tapRow(list, 0);
		assertEquals("Alice Smith", details.getTitle().toString());
		// The details screen lists each of the contact's numbers as one row, in the stored order.
		assertEquals("[555-0101, 555-0102]", rows(details.getListView()).toString());
	}

	@Test
	public void recentsListTheUsersCalls() throws Exception {
		ListActivity recents = (ListActivity) tab(loggedIn("alice"), 1);
		assertEquals(2, recents.getListView().getCount());
		Map<?, ?> call = (Map<?, ?>) recents.getListView().getItemAtPosition(0);
		assertEquals("555-0101", call.get("number"));
		// The details text is the date, two spaces, then the call's duration.
		assertEquals("2026-12-01 10:15  00:03:12", call.get("details"));
		// The old device is stopped and a fresh one is made for carol, who has no calls, so her
		// recents list is empty.
		device.stop();
		device = new Device();
		assertEquals(0, ((ListActivity) tab(loggedIn("carol"), 1)).getListView().getCount());
	}

	@Test
	public void callRecordLinesAreParsedAndBadLinesSkipped() throws Exception {
		File file = File.createTempFile("calls", ".txt");
		// The input holds one well-formed record, a line without commas and an empty line, and
		// only the first should become a row.
		Files.write(file.toPath(), "555-0001, 2026-12-05 08:00, 00:01:00\nno call here\n\n".getBytes("UTF-8"));
		CallLogsActivity.upDateCallLogs(file.toURI().toString());
		// Nothing listens on port 1, and the count of 1 below shows this fetch adds no row and
		// leaves the parsed one in place.
		CallLogsActivity.upDateCallLogs("http://127.0.0.1:1/cdr");
		// CallLogsActivity is built outside the tab host, so it shows only what the static updates
		// stored.
		ListActivity recents = Robolectric.buildActivity(CallLogsActivity.class).setup().get();
		assertEquals(1, recents.getListView().getCount());
		Map<?, ?> call = (Map<?, ?>) recents.getListView().getItemAtPosition(0);
		assertEquals("555-0001", call.get("number"));
		assertEquals("2026-12-05 08:00  00:01:00", call.get("details"));
		file.delete();
	}

	@Test
	public void contactsListsEveryVisibleContactWithANumber() throws Exception {
		ListActivity contacts = (ListActivity) tab(loggedIn("alice"), 2);
		// The expected order ignores case (bob before erin before Frank), and it holds only the
		// visible contacts that have a number.
		assertEquals("[Alice Smith, bob Jones, erin Brown, Frank Green]", rows(contacts.getListView()).toString());
		ContactDetails details = tapRow(contacts.getListView(), 1);
		assertEquals("bob Jones", details.getTitle().toString());
		assertEquals("[555-0111]", rows(details.getListView()).toString());
	}

	@Test
	public void dialerShowsTheCallNumberAndASelectedNumber() throws Exception {
		loggedIn("alice");
		Intent intent = new Intent(device.app, HomeSIP.class).putExtra("number_call", "555-0177");
		HomeSIP home = Robolectric.buildActivity(HomeSIP.class, intent).setup().get();
		Activity dialer = home.getLocalActivityManager().getCurrentActivity();
		// The dialer's focused view is taken to be its number field.
		EditText number = (EditText) dialer.getWindow().getDecorView().findFocus();
		assertEquals("555-0177", number.getText().toString());
		// These static fields imitate a contact picked elsewhere. Leaving the dialer and coming
		// back must replace the number_call value with the selected number.
		Dialerpage.iscontactselect = true;
		Dialerpage.phonenumber = "555-0199";
		tab(home, 0);
		tab(home, 3);
		assertEquals("555-0199", number.getText().toString());
	}
}
