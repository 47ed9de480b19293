/*
 * Tests the login form on the test Device's settings server and registrar. The tests cover the
 * form checks and the message for each status, and the account row written to the provider and how
 * a second submit updates it. They also cover the fallback when the stored settings link or the
 * server fails, proxy routing when vpn is on, and the form's hints, password toggle and outside
 * links.
 */
package com.milemex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.text.InputType;
import android.widget.Button;
import android.widget.TextView;

import com.milemex.app.api.SipProfile;
import com.milemex.app.ui.HomeSIP;
import com.milemex.app.ui.Login;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class LoginTest extends AppTestBase {
	private Activity openSettings(Activity home) throws Exception {
		// The accounts menu item reopens the login form, and settle returns it as the current
		// screen.
		home.onOptionsItemSelected(new RoboMenuItem(HomeSIP.ACCOUNTS_MENU));
		return device.settle(100);
	}

	@Test
	public void submitChecksTheFormAndEachStatus() throws Exception {
		firstStart();
		// The submits run in this order: empty fields, text with spaces, a pin answered as
		// inactive, a pin answered as wrong, then a working pin with another user name.
		submit("", "", "");
		assertTrue(device.screen().contains("Please enter the credentials"));
		submit("a b", "a b", "x");
		assertTrue(device.screen().contains("Please enter the valid credentials"));
		submit("bob", "bob", "x");
		assertTrue(device.screen().contains("Inactive BrandPin"));
		submit("zed", "zed", "x");
		assertTrue(device.screen().contains("Wrong Brandpin"));
		// The pin alice becomes display_name, while the user dave goes into username and acc_id.
		assertEquals("HomeSIP", submit("alice", "dave", "secret").getClass().getSimpleName());
		SipProfile account = account();
		assertEquals(1, account.id);
		assertEquals("alice", account.display_name);
		assertEquals("dave", account.username);
		assertEquals("secret", account.data);
		// acc_id wraps the user at the loopback host, so getSipUserName gives "dave".
		assertEquals("sip:" + device.registrar.address(), account.reg_uri);
		assertEquals("<sip:dave@127.0.0.1>", account.acc_id);
		assertEquals(4000, account.rtp_port);
		assertEquals(1800, account.reg_timeout);
		assertEquals(15, account.ka_interval);
		// With vpn off there is no proxy; vpnOnRoutesThroughTheProxy checks the other case.
		assertNull(account.proxies);
	}

	@Test
	public void wifiOnlyDeviceStartsAndLogsIn() throws Exception {
		device.network("wifi");
		// Clearing the mobile network info models a Wi-Fi-only device, and launch must then show
		// no dialog.
		shadowOf((ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		device.launch();
		assertTrue(device.dialogs().isEmpty());
		device.pointSettings();
		device.settle(3500);
		assertEquals("HomeSIP", submit("alice", "alice", "secret").getClass().getSimpleName());
	}

	@Test
	public void secondSubmitUpdatesRowOneFromTheStoredForm() throws Exception {
		// The reopened form is filled from the stored values, and its button reads Settings
		// instead of Registration.
		Activity login = openSettings(loggedIn("alice"));
		assertEquals("alice", ((TextView) login.findViewById(R.id.brandpin)).getText().toString());
		assertEquals("alice", ((TextView) login.findViewById(R.id.screen_identity_editText_impi)).getText().toString());
		assertEquals("secret", ((TextView) login.findViewById(R.id.screen_identity_editText_password)).getText().toString());
		assertEquals("Settings", ((Button) login.findViewById(R.id.con_add_settings)).getText().toString());
		assertEquals("HomeSIP", submit("alice", "alice", "other").getClass().getSimpleName());
		assertEquals("other", account().data);
		Cursor rows = device.app.getContentResolver().query(SipProfile.ACCOUNT_URI, null, null, null, null);
		// The second submit updated row 1 instead of inserting, so the table still holds a single
		// row.
		assertEquals(1, rows.getCount());
		rows.close();
	}

	@Test
	public void serverUnreachableEndsInServerError3() throws Exception {
		Activity login = firstStart();
		// The server stops after the form appears, so the settings post fails. The form shows
		// Server Error 3 with submit enabled again, and the stored link stays "".
		device.server.stop();
		submit("alice", "alice", "secret");
		assertTrue(device.screen().contains("Server Error 3"));
		assertTrue(login.findViewById(R.id.screen_identity_btnsubmit).isEnabled());
		assertEquals("", device.app.getSharedPreferences("opxmllink", Context.MODE_PRIVATE).getString("opxmllink", null));
	}

	@Test
	public void failedLinkFallsBackToTheServersLinkAndStoresIt() throws Exception {
		Activity home = loggedIn("alice");
		// A link to port 1 fails to connect, yet the submit succeeds and the stored link becomes
		// the server's url plus "/settings".
		device.app.getSharedPreferences("opxmllink", Context.MODE_PRIVATE).edit().putString("opxmllink", "http://127.0.0.1:1/settings").commit();
		openSettings(home);
		assertEquals("HomeSIP", submit("alice", "alice", "secret").getClass().getSimpleName());
		assertEquals(device.server.url() + "/settings",
				device.app.getSharedPreferences("opxmllink", Context.MODE_PRIVATE).getString("opxmllink", null));
	}

	@Test
	public void vpnOnRoutesThroughTheProxy() throws Exception {
		// With vpn on and ip set to the registrar, the first proxy is sip: plus that address, and
		// SipService sends REGISTER there instead of to reg_uri.
		device.server.set("settings", "vpn", "on");
		device.server.set("settings", "ip", device.registrar.address());
		loggedIn("alice");
		assertEquals("sip:" + device.registrar.address(), account().proxies[0]);
	}

	@Test
	public void formShowsHintsTogglesPasswordAndOpensLinks() throws Exception {
		Activity login = firstStart();
		TextView password = (TextView) login.findViewById(R.id.screen_identity_editText_password);
		assertEquals("Enter BrandPin", ((TextView) login.findViewById(R.id.brandpin)).getHint().toString());
		assertEquals("Enter Password", password.getHint().toString());
		assertEquals("Registration", ((Button) login.findViewById(R.id.con_add_settings)).getText().toString());
		// The first click shows the password, leaving only the password variation bit without
		// TYPE_CLASS_TEXT; the second click restores both.
		login.findViewById(R.id.screen_identity_checkBox_showPassword).performClick();
		assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
		login.findViewById(R.id.screen_identity_checkBox_showPassword).performClick();
		assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT, password.getInputType());
		login.findViewById(R.id.txt_loginlink).performClick();
		login.findViewById(R.id.txt_callnumber1).performClick();
		login.findViewById(R.id.txt_callnumber2).performClick();
		device.settle(0);
		// The outside intents follow the click order: the web link as ACTION_VIEW, then the first
		// number, then the second number as ACTION_CALL.
		assertEquals(Intent.ACTION_VIEW, device.outside.get(0).getAction());
		assertEquals("http://www.example.com", device.outside.get(0).getDataString());
		assertEquals("tel:15550100", device.outside.get(1).getDataString());
		assertEquals(Intent.ACTION_CALL, device.outside.get(2).getAction());
		assertEquals("tel:15550101", device.outside.get(2).getDataString());
		// Cancel finishes the form, which stays the current activity in the device's record.
		login.findViewById(R.id.screen_identity_btncancel).performClick();
		assertTrue(login.isFinishing());
		assertTrue(device.current() instanceof Login);
	}
}
