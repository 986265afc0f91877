/*
 * Supplies the tutorial ViewPager with a fixed count of five pages. Each position is built by
 * TutorialScreensFragment.newInstance(position).
 */
package com.callavex.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The five pages of the setup tutorial, one TutorialScreensFragment per position.
 */
public class TutorialPagerAdapter extends FragmentPagerAdapter {

	private static final int NUMBER_OF_PAGES = 5;

	public TutorialPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		// Positions run from 0 to 4, as bounded by getCount.
		return TutorialScreensFragment.newInstance(position);
	}

	@Override
	public int getCount() {
		return NUMBER_OF_PAGES;
	}
}
