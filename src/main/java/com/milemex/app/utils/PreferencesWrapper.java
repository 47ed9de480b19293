package com.milemex.app.utils;

import android.content.Context;

/** The same preferences under the name HomeSIP also uses. */
public class PreferencesWrapper extends PreferencesProviderWrapper {
	public PreferencesWrapper(Context aContext) {
		super(aContext);
	}
}
