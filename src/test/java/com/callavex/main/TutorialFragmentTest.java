/*
 * Hosts TutorialFragment on its own in a bare FragmentActivity and checks its five-page pager. It
 * covers the greeting built from the stored user name and the right, left and skip controls on the
 * first page.
 */
package com.callavex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.callavex.datastorage.InfoStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TutorialFragmentTest {

	@Test
	public void greetsTheUserAndSkipReachesTheLastOfFivePages() {
		FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
		// The name is stored before the fragment is added, and only its first word appears in the
		// greeting.
		InfoStorage.setUserName("Ana Souza", activity.getApplicationContext());
		TutorialFragment tutorial = new TutorialFragment();
		activity.getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, tutorial).commitNow();
		// Idling the main looper lets the pager create its pages before they are searched.
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = (ViewPager) tutorial.getView().findViewById(R.id.tutorialPager);

		assertEquals(5, pager.getAdapter().getCount());
		assertEquals("Hello, Ana!", ((TextView) pager.findViewById(R.id.tutorial1TvHello)).getText().toString());
		pager.findViewById(R.id.tutorial1ImRight).performClick();
		assertEquals(1, pager.getCurrentItem());
		pager.findViewById(R.id.tutorial1ImLeft).performClick();
		// After left returns to page 0, skip jumps to index 4, the last of the five pages.
		pager.findViewById(R.id.tutorial1TvTextSkip).performClick();
		assertEquals(4, pager.getCurrentItem());
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(pager.findViewById(R.id.tutorial5IbStart));
	}
}
