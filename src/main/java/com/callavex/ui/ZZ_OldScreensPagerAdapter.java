package com.callavex.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.callavex.main.CarStatusFragment;
import com.callavex.main.DynamicsFragment;
import com.callavex.main.ReportFragment;
import com.callavex.main.StatsFragment;

public class ZZ_OldScreensPagerAdapter extends FragmentPagerAdapter {

	// Constants to define the fragments displayed in the tab bar
	public static final int FRAGMENT_ITEM_REPORT = 0;
	public static final int FRAGMENT_ITEM_DYNAMICS = 1;
	public static final int FRAGMENT_ITEM_STATS = 2;
	public static final int FRAGMENT_ITEM_CAR_STATUS = 3;
	
	// Number of views to be displayed in the tab bar
	private static final int MAX_VIEWS = 4;
	
	/**
	 * Live fragments by tab position. Entries are added in instantiateItem, which also reattaches
	 * pages the fragment manager kept, and dropped in destroyItem.
	 */
	private SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();
    
	/**
	 * Constructor for the adapter
	 * @param fm fragment's manager
	 */
	public ZZ_OldScreensPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		
		switch (position) {
		case FRAGMENT_ITEM_REPORT:
			fragment = ReportFragment.newInstance(FRAGMENT_ITEM_REPORT, "ReportFragment");
			registeredFragments.put(position, fragment); 
			break;
		case FRAGMENT_ITEM_DYNAMICS:
			fragment = DynamicsFragment.newInstance(FRAGMENT_ITEM_DYNAMICS, "DynamicsFragment");
			registeredFragments.put(position, fragment); 

			break;
		case FRAGMENT_ITEM_STATS:
			fragment = StatsFragment.newInstance(FRAGMENT_ITEM_STATS, "StatsFragment");
			registeredFragments.put(position, fragment); 

			break;
		case FRAGMENT_ITEM_CAR_STATUS:
			fragment = CarStatusFragment.newInstance(FRAGMENT_ITEM_CAR_STATUS, "CarStatusFragment");
			registeredFragments.put(position, fragment); 

			break;
		}

		return fragment;
	}

	/**
	 * Must match the cases in getItem; any position beyond them gets a null fragment.
	 */
	@Override
	public int getCount() {
		// Number of view to be displayed in the tab bar
		return MAX_VIEWS;
	}
 
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		registeredFragments.put(position, fragment);
		return fragment;
	}

	@Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        super.destroyItem(container, position, object); 
        registeredFragments.remove(position);
    }
	
    //get the current fragment at the specified position
    public Fragment getRegisteredFragment(int position) {
        // Null if the page was never instantiated or has been destroyed.
        return registeredFragments.get(position);
    }

}
