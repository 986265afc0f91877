package com.callavex.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserInfoFragmentTest {

	@Test
	public void refusesABadEmailWithItsMessage() {
		FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
		UserInfoFragment userInfo = new UserInfoFragment();
		activity.getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, userInfo).commitNow();
		shadowOf(Looper.getMainLooper()).idle();
		View v = userInfo.getView();

		v.findViewById(R.id.userInfoIbStart).performClick();
		assertEquals(View.VISIBLE, v.findViewById(R.id.userInfoLyInputs).getVisibility());
		((EditText) v.findViewById(R.id.userInfoName)).setText("Ana Souza");
		((EditText) v.findViewById(R.id.userInfoDDD)).setText("11");
		((EditText) v.findViewById(R.id.userInfoPhone)).setText("987654321");
		((EditText) v.findViewById(R.id.userInfoEmail)).setText("ana@");
		((CheckBox) v.findViewById(R.id.userInfoCbAgree)).setChecked(true);
		v.findViewById(R.id.userInfoBtNext).performClick();

		assertEquals("Please enter a valid e-mail.", ShadowToast.getTextOfLatestToast());
	}
}
