/*
 * Hosts the setup tutorial as a ViewPager whose screens come from TutorialPagerAdapter through the
 * child fragment manager, and slides the whole view in from the left when it is created. It
 * implements the screens' listener. Skip, left and right clicks move the pager within pages 0 to
 * 5. Buy, chat and connect clicks are forwarded unchanged to the host activity through
 * TutorialListener.
 */
package com.callavex.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.callavex.ui.TutorialPagerAdapter;
import com.callavex.ui.TutorialScreensFragment;

public class TutorialFragment extends Fragment implements
	TutorialScreensFragment.TutorialScreensListener{
	
	private Context mContext;
	
	private TutorialListener mTutorialListener;
	private ViewPager mViewPager;
	
	public interface TutorialListener {
		public void onTutorialClickBuyDevice();
		public void onTutorialClickOpenChat();
		public void onTutorialClickConnect();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			// A host that does not implement TutorialListener leaves the listener null; the cast
			// failure is silently ignored.
			mTutorialListener = (TutorialListener)activity;
		}
		catch (ClassCastException e) {}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mContext = this.getActivity().getApplicationContext();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		     Bundle savedInstanceState) {
		
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_setup_tutorial, container, false);
		// Add animation
		Animation animation = AnimationUtils.loadAnimation(
				this.getActivity().getApplicationContext(),
				android.R.anim.slide_in_left);
		view.startAnimation(animation);
		
		// get layouts and set properties
		mViewPager = (ViewPager) view.findViewById(R.id.tutorialPager);
		mViewPager.setAdapter(buildAdapter());
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	
	
	private PagerAdapter buildAdapter() {
	
		// The child fragment manager keeps the page fragments nested in this fragment's lifecycle.
		return (new TutorialPagerAdapter(getChildFragmentManager()));
	}
	
	@Override
	public void onTutorialClickSkip() {
		// Skip jumps straight to page 5, the highest index that the right button will reach.
		mViewPager.setCurrentItem(5);
	}
	
	@Override
	public void onTutorialClickBuyDevice() {
		mTutorialListener.onTutorialClickBuyDevice();
	}
	
	@Override
	public void onTutorialClickOpenChat() {
		mTutorialListener.onTutorialClickOpenChat();
	}
	
	@Override
	public void onTutorialClickConnect() {
		mTutorialListener.onTutorialClickConnect();
	}
	
	@Override
	public void onTutorialClickLeft() {
		int currentItem = mViewPager.getCurrentItem();
		// Left stops at page 0 and right stops at page 5, so further clicks at either end do
		// nothing.
		if (currentItem > 0) {
			mViewPager.setCurrentItem(currentItem - 1);
		}
	}
	
	@Override
	public void onTutorialClickRight() {
		int currentItem = mViewPager.getCurrentItem();
		if (currentItem < 5) {
			mViewPager.setCurrentItem(currentItem + 1);
		}
	}
}
