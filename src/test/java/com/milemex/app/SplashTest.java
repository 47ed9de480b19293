/*
 * Checks what the splash screen stores and which screen follows it in five cases: a first start, a
 * stored account whose settings server accepts it, refuses it or cannot be reached, and a start
 * with no network. Each test uses the base class's device to launch the launcher activity and then
 * runs its main looper with settle().
 */
package com.milemex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.milemex.app.ui.Login;
import com.milemex.app.ui.Splash;

import org.junit.Test;

public class SplashTest extends AppTestBase {
	/**
	 * Counts the install-shortcut broadcasts the app has sent so far, so a test can check that a
	 * second launch does not request the home shortcut again.
	 */
	private int shortcuts() {
		int n = 0;
		for (Intent i : shadowOf(device.app).getBroadcastIntents()) {
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void firstStartStoresDefaultsAndOpensLogin() throws Exception {
		// The SIM operator is set before launch, so the splash can store it in Splash.isp.
		TelephonyManager phone = (TelephonyManager) device.app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setSimCountryIso("us");
		shadowOf(phone).setSimOperatorName("Example Mobile");
		Activity splash = device.launch();
		assertEquals("Version:1.3.1", ((TextView) splash.findViewById(R.id.spversion)).getText().toString());
		assertEquals(SPLASH_DEFAULTS[0], device.app.getSharedPreferences("opxmllink", Context.MODE_PRIVATE).getString("opxmllink", ""));
		assertEquals(SPLASH_DEFAULTS[1], device.app.getSharedPreferences("method_name", Context.MODE_PRIVATE).getString("method_name", ""));
		assertEquals(SPLASH_DEFAULTS[2], device.app.getSharedPreferences("key", Context.MODE_PRIVATE).getString("webkey", ""));
		assertEquals("1.3.1", Splash.versionNum);
		assertEquals("Example Mobile", Splash.isp);
		assertEquals(1, shortcuts());
		// settle runs the main looper for 3.5 s and returns the top activity, so the splash must
		// have handed over to Login within that time.
		assertTrue(device.settle(3500) instanceof Login);
		device.launch();
		// A second launch must leave the count at 1.
		assertEquals(1, shortcuts());
	}

	@Test
	public void storedAccountFetchesSettingsAndOpensHome() throws Exception {
		firstStart();
		submit("alice", "dave", "secret");
		// The test expects rereg to become reg_timeout, and the empty rtrp and keep values to give
		// the port 4000 and interval 5 asserted below.
		device.server.set("settings", "rereg", "900");
		device.server.set("settings", "rtrp", "");
		device.server.set("settings", "keep", "");
		device.launch();
		Activity home = device.settle(3000);
		assertEquals("HomeSIP", home.getClass().getSimpleName());
		assertEquals(900, account().reg_timeout);
		assertEquals(4000, account().rtp_port);
		assertEquals(5, account().ka_interval);
		assertEquals("sip:" + device.registrar.address(), account().reg_uri);
	}

	@Test
	public void storedAccountRefusedShowsServerErrorThenLogin() throws Exception {
		loggedIn("alice");
		// An inactive pin makes the settings server refuse the stored account.
		device.server.set("pins", "alice", "inactive");
		device.launch();
		device.settle(1000);
		// The screen dump is the failure message, so a failed check shows what was on screen.
		assertTrue(device.screen(), device.screen().contains("Server Error 3"));
		assertTrue(device.settle(1500) instanceof Login);
	}

	@Test
	public void storedAccountWithServerDownOpensLogin() throws Exception {
		loggedIn("alice");
		// Stopping the device closes the settings server and the registrar, so the stored account
		// cannot be checked.
		device.stop();
		device.launch();
		assertTrue(device.settle(3000) instanceof Login);
	}

	@Test
	public void noNetworkShowsWarningAndOkClosesSplash() throws Exception {
		device.network("none");
		device.launch();
		assertTrue(device.screen().contains("Please make sure your Network Connection is ON"));
		// button1 is the dialog's positive (OK) button.
		device.dialogs().get(0).findViewById(android.R.id.button1).performClick();
		// A null current activity means the stack is empty and the app has ended.
		assertNull(device.settle(3500));
	}
}
