package com.milemex.app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

/** Dialer tab: the number field, filled by a selected contact or HomeSIP's number_call. */
public class Dialerpage extends Activity {
	public static boolean iscontactselect = false;
	public static String phonenumber;
	private EditText number;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		number = new EditText(this);
		number.setInputType(InputType.TYPE_CLASS_PHONE);
		setContentView(number);
		if (getParent() instanceof HomeSIP && ((HomeSIP) getParent()).number_call != null) {
			number.setText(((HomeSIP) getParent()).number_call);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (iscontactselect) {
			iscontactselect = false;
			number.setText(phonenumber);
		}
	}

	/** Back goes to the hosting tab activity, as in Favorites. */
	@Override
	public void onBackPressed() {
		getParent().onBackPressed();
	}
}
