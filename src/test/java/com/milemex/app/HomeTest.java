/*
 * Tests the home screen after a login on the test Device. The tests cover its four tabs and the
 * settings it stores, the registration the registrar receives, the exit dialogs and how they stop
 * the SIP service, and the block on menu and back while a call is in progress. They also cover the
 * preference rules for incoming networks. AppTestBase resets the app statics before each test.
 */
package com.milemex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.milemex.app.stubs.DeviceShadows;
import com.milemex.app.ui.HomeSIP;
import com.milemex.app.utils.PreferencesProviderWrapper;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends AppTestBase {
	private void clickInDialog(int id) {
		// Clicks a view in the dialog shown last, the final entry of the device's dialog list.
		device.dialogs().get(device.dialogs().size() - 1).findViewById(id).performClick();
	}

	private Service sipService() {
		// Fetches the service instance started for this intent, so its shadow can report whether
		// it stopped itself.
		return DeviceShadows.DeviceContextImpl.service(new Intent("com.milemex.app.service.SipService"));
	}

	@Test
	public void homeShowsTabsStoresSettingsAndRegisters() throws Exception {
		TabActivity home = (TabActivity) loggedIn("alice");
		String[] labels = { "Favorites", "Recents", "Contacts", "Dialer" };
		assertEquals(4, home.getTabWidget().getTabCount());
		for (int i = 0; i < 4; i++) {
			TextView tab = (TextView) home.getTabWidget().getChildTabViewAt(i).findViewById(R.id.tabTitleText);
			assertEquals(labels[i], tab.getText().toString());
			assertNotNull(tab.getCompoundDrawables()[1]);
		}
		// After login the Dialer, tab index 3, is selected.
		assertEquals(3, home.getTabHost().getCurrentTab());
		PreferencesProviderWrapper prefs = new PreferencesProviderWrapper(home);
		// The settings from the server's answer are expected in the default preferences under
		// these keys; balance is the server's url plus "/balance".
		assertEquals("20", prefs.getPreferenceStringValue("ptime", null));
		assertEquals("k2", prefs.getPreferenceStringValue("newkey", null));
		assertEquals("2635", prefs.getPreferenceStringValue("sprt", null));
		assertEquals(device.server.url() + "/balance", prefs.getPreferenceStringValue("balance", null));
		assertTrue(prefs.getPreferenceBooleanValue("has_already_setup", false));
		// Registration runs on its own thread, so the test waits first. 1800 is the account's
		// reg_timeout, sent as Expires.
		device.settle(500);
		assertEquals(Integer.valueOf(1800), device.registrar.bindings.get("alice"));
	}

	@Test
	public void backAsksThenOkUnregistersAndStopsTheService() throws Exception {
		Activity home = loggedIn("alice");
		home.onBackPressed();
		assertTrue(device.screen().contains("Exit and stop receiving incoming calls?"));
		// Cancel closes the dialog without exiting, so a second back press is needed to reach OK.
		clickInDialog(R.id.btn_alert_cancel);
		assertTrue(device.dialogs().isEmpty());
		home.onBackPressed();
		// The service is fetched before OK is clicked, while it is still running, so its shadow
		// can be checked afterwards.
		Service service = sipService();
		clickInDialog(R.id.btn_alert_ok);
		assertTrue(home.isFinishing());
		device.settle(500);
		// A binding of 0 shows that the unregister REGISTER carried Expires 0.
		assertEquals(Integer.valueOf(0), device.registrar.bindings.get("alice"));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void exitBeforeTheServiceIsConnectedStillStopsIt() throws Exception {
		Activity home = loggedIn("alice");
		// With the service field cleared, the test checks that exit still leaves the service
		// stopped by itself.
		HomeSIP.service = null;
		Service service = sipService();
		home.onBackPressed();
		clickInDialog(R.id.btn_alert_ok);
		assertTrue(home.isFinishing());
		device.settle(100);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void menuExitAsksOnlyWhereIncomingCallsAreEnabled() throws Exception {
		Activity home = loggedIn("alice");
		device.network("wifi");
		// On Wi-Fi, incoming calls are on by default, so exit asks first and cancel keeps home
		// open. On mobile, 3G is off, so no dialog appears; a toast names the enabled networks
		// ("WIFI") and home finishes.
		home.onOptionsItemSelected(new RoboMenuItem(HomeSIP.CLOSE_MENU));
		clickInDialog(R.id.btn_alert_cancel);
		assertFalse(home.isFinishing());
		device.network("mobile");
		home.onOptionsItemSelected(new RoboMenuItem(HomeSIP.CLOSE_MENU));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("WIFI"));
		assertTrue(home.isFinishing());
	}

	@Test
	public void callInProgressBlocksMenuAndBack() throws Exception {
		Activity home = loggedIn("alice");
		// The test treats a file named abc.txt in app storage as a call in progress. Each of the
		// three actions that follow then opens the disconnect dialog.
		FileOutputStream fos = home.openFileOutput("abc.txt", Context.MODE_PRIVATE);
		fos.write(1);
		fos.close();
		home.onOptionsItemSelected(new RoboMenuItem(HomeSIP.ACCOUNTS_MENU));
		home.onOptionsItemSelected(new RoboMenuItem(HomeSIP.CLOSE_MENU));
		home.onBackPressed();
		assertEquals(3, device.dialogs().size());
		assertTrue(device.screen().contains("Please disconnect the call first"));
		clickInDialog(R.id.btn_alert_ok);
		// OK closes only the newest dialog: two remain, and home is neither left nor finished.
		assertEquals(2, device.dialogs().size());
		assertTrue(device.settle(100) instanceof HomeSIP);
		assertFalse(home.isFinishing());
	}

	@Test
	public void incomingNetworksFollowTheSettings() throws Exception {
		PreferencesProviderWrapper prefs = new PreferencesProviderWrapper(device.app);
		// Traced with the defaults (Wi-Fi on, 3G off): wifi gives true, mobile gives false, and
		// none gives false because no network is connected. After swapping the flags, mobile gives
		// true and the list is "[3G]".
		prefs.resetAllDefaultValues();
		device.network("wifi");
		assertTrue(prefs.isValidConnectionForIncoming());
		device.network("mobile");
		assertFalse(prefs.isValidConnectionForIncoming());
		device.network("none");
		assertFalse(prefs.isValidConnectionForIncoming());
		prefs.setPreferenceBooleanValue("use_3g_in", true);
		prefs.setPreferenceBooleanValue("use_wifi_in", false);
		device.network("mobile");
		assertTrue(prefs.isValidConnectionForIncoming());
		assertEquals("[3G]", prefs.getAllIncomingNetworks().toString());
	}

	@Test
	public void firstRunDefaultsAreWrittenOnce() throws Exception {
		PreferencesProviderWrapper prefs = new PreferencesProviderWrapper(device.app);
		Robolectric.buildActivity(HomeSIP.class).setup();
		device.settle(200);
		assertTrue(prefs.getPreferenceBooleanValue("use_wifi_in", false));
		prefs.setPreferenceBooleanValue("use_wifi_in", false);
		// The second creation must keep the false that the test stored, showing the defaults are
		// not written again.
		Robolectric.buildActivity(HomeSIP.class).setup();
		device.settle(200);
		assertFalse(prefs.getPreferenceBooleanValue("use_wifi_in", true));
	}
}
