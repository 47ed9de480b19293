package com.milemex.app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.milemex.app.Iconstants.DataParsing;
import com.milemex.app.api.SipProfile;
import com.milemex.app.db.DBProvider;
import com.milemex.app.stubs.Device;
import com.milemex.app.ui.Dialerpage;
import com.milemex.app.ui.Splash;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs the app with the stand-ins; app statics are put back before each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static final String[] SPLASH_DEFAULTS = { Splash.userSettings_httpLink, Splash.METHOD_NAME,
			Splash.brand_key, Splash.country_key, Splash.isp_key, Splash.imei_key, Splash.versionNum_key };
	protected Device device;

	@Before
	public void startDevice() throws Exception {
		Splash.userSettings_httpLink = SPLASH_DEFAULTS[0];
		Splash.METHOD_NAME = SPLASH_DEFAULTS[1];
		Splash.brand_key = SPLASH_DEFAULTS[2];
		Splash.country_key = SPLASH_DEFAULTS[3];
		Splash.isp_key = SPLASH_DEFAULTS[4];
		Splash.imei_key = SPLASH_DEFAULTS[5];
		Splash.versionNum_key = SPLASH_DEFAULTS[6];
		Splash.status = 5;
		for (Field f : DataParsing.class.getFields()) {
			f.set(null, "");
		}
		DataParsing.size = null;
		Dialerpage.iscontactselect = false;
		device = new Device();
	}

	@After
	public void stopDevice() {
		device.stop();
	}

	/** The first start: Splash, then Login once the settings link points at the stand-in. */
	protected Activity firstStart() throws Exception {
		device.launch();
		device.pointSettings();
		return device.settle(3500);
	}

	/** Types into the current screen's fields and submits the login form. */
	protected Activity submit(String pin, String user, String password) throws Exception {
		Activity login = device.current();
		((TextView) login.findViewById(R.id.brandpin)).setText(pin);
		((TextView) login.findViewById(R.id.screen_identity_editText_impi)).setText(user);
		((TextView) login.findViewById(R.id.screen_identity_editText_password)).setText(password);
		login.findViewById(R.id.screen_identity_btnsubmit).performClick();
		return device.settle(1500);
	}

	/** First start and a login with pin as user name; HomeSIP is then the current screen. */
	protected Activity loggedIn(String pin) throws Exception {
		firstStart();
		Activity home = submit(pin, pin, "secret");
		assertEquals("HomeSIP", home.getClass().getSimpleName());
		return home;
	}

	protected SipProfile account() {
		return SipProfile.getProfileFromDbId(device.app, 1, DBProvider.ACCOUNT_FULL_PROJECTION);
	}
}
