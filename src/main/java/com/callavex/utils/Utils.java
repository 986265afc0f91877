package com.callavex.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.callavex.main.R;

public class Utils {

	/** The small icon of the app's notifications. */
	public static int getNotificationIcon() {
		return R.drawable.ic_notification;
	}

	/** Hides the soft keyboard of the activity's focused view. */
	public static void hideSoftwareKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
