/*
 * Builds one page of a five-page setup tutorial, picking its layout from the position stored in
 * its arguments. Each button and arrow on the page only forwards the tap to the parent fragment.
 * newInstance stores the position, onCreate keeps the application context and resolves the parent
 * as the listener, and onCreateView inflates the page. It also greets the stored user by first
 * name on page 0 and shows the unread chat count on page 4. The parent therefore decides all
 * navigation and actions.
 */
package com.callavex.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.callavex.datastorage.InfoStorage;
import com.callavex.main.R;
import com.callavex.utils.ChatUtils;

public class TutorialScreensFragment extends Fragment {

	/**
	 * Bundle key shared by newInstance, which writes the page index, and onCreateView, which reads
	 * it.
	 */
	private static final String KEY_POSITION = "position";
	/**
	 * Set in onCreate from the parent fragment and used by every click listener below.
	 */
	private TutorialScreensListener mTutorialScreensListener;
	
	private Context mContext;
	private TypefaceTextView mTvTutorialName;
	private TypefaceTextView mTvTutorialSkip;
	private TypefaceTextView mTvTutorialBuyDevice;
	private TypefaceTextView mTvTutorialMessagesNumber;
	private ImageView mImRight;	
	private ImageView mImLeft;
	private ImageButton mIbTutorialOpenChat;
	private ImageButton mIbTutorialConnectStart;
	private ImageButton mIbTutorialBuy;
	
	/**
	 * Each listener forwards one kind of tap to the parent and carries no data, so one instance
	 * can serve several pages; buyDeviceListener, for example, is used on pages 1 and 4.
	 */
	private OnClickListener skipListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			mTutorialScreensListener.onTutorialClickSkip();
		}
	};
	
	private OnClickListener buyDeviceListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			mTutorialScreensListener.onTutorialClickBuyDevice();
		}
	};
	
	private OnClickListener openChatListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			mTutorialScreensListener.onTutorialClickOpenChat();
		}
	};
	
	private OnClickListener connectListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			mTutorialScreensListener.onTutorialClickConnect();
		}
	};
	
	private OnClickListener goLeftListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				mTutorialScreensListener.onTutorialClickLeft();
			}
		};
				
	private OnClickListener goRightListener = new OnClickListener() {

			@Override
			public void onClick(View v) {	
				mTutorialScreensListener.onTutorialClickRight();
			}
		};
	
	static TutorialScreensFragment newInstance(int position) {
		TutorialScreensFragment frag = new TutorialScreensFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_POSITION, position);
        frag.setArguments(args);
        return frag;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    // The application context is kept for the InfoStorage lookup in onCreateView, which runs
	    // after onCreate.
	    mContext = getActivity().getApplicationContext();
	    // Called directly with the parent fragment, so the listener comes from the enclosing
	    // fragment rather than from the activity.
	    onAttachFragment(this.getParentFragment());
	}
	
	@Override
	public void onAttachFragment(Fragment fragment) {
		
        try {
        	mTutorialScreensListener = (TutorialScreensListener) fragment;
        } catch (ClassCastException e) {
			// Rethrown with a message naming the fragment, so a parent that lacks the interface
			// fails when this page is created instead of on its first tap.
			throw new ClassCastException(fragment.toString()
	                + " must implement TutorialScreensListener");
        }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		
		// Defaults to -1 when no position was stored. That value, like any outside 0 to 4, matches
		// no case and leaves view null, so no view is returned.
		int position = getArguments().getInt(KEY_POSITION, -1);
        View view = null;
        
		switch (position) {
		
	    	case 0:
	    		//The first screen
	    		view = inflater.inflate(R.layout.fragment_setup_tutorial_1, container, false);
	    		
	    		//fetch the name of the currently logged in user
	    		mTvTutorialName = (TypefaceTextView)view.findViewById(R.id.tutorial1TvHello);
	    		String name = InfoStorage.getUserName(mContext);
	    		// A limit of 2 splits only at the first space: "first middle last" gives ["first",
	    		// "middle last"], and a name with no space gives one element holding the whole
	    		// name.
	    		String firstName[] = name.split(" ", 2);
	    		// The greeting is the string resource followed directly by the first name and "!",
	    		// with no space added here.
	    		mTvTutorialName.setText(getString(R.string.tutorial_hello) +  firstName[0] + "!");
	    		
	    		//find the skip button
	    		mTvTutorialSkip = (TypefaceTextView)view.findViewById(R.id.tutorial1TvTextSkip);
	    		mTvTutorialSkip.setOnClickListener(skipListener);

	    		//find the arrows
	    		mImLeft = (ImageView)view.findViewById(R.id.tutorial1ImLeft);
	    		mImRight = (ImageView)view.findViewById(R.id.tutorial1ImRight);
	    		mImLeft.setOnClickListener(goLeftListener);
	    		mImRight.setOnClickListener(goRightListener);
	    		
	    	break;
	    	
	    	case 1:
	    		//The second screen
	    		view = inflater.inflate(R.layout.fragment_setup_tutorial_2, container, false);
	    		
	    		//find the buy button
	    		mTvTutorialBuyDevice = (TypefaceTextView)view.findViewById(R.id.tutorial2TvTextBuyDevice);
	    		mTvTutorialBuyDevice.setOnClickListener(buyDeviceListener);

	    		//find the arrows
	    		mImLeft = (ImageView)view.findViewById(R.id.tutorial2ImLeft);
	    		mImRight = (ImageView)view.findViewById(R.id.tutorial2ImRight);
	    		mImLeft.setOnClickListener(goLeftListener);
	    		mImRight.setOnClickListener(goRightListener);
	    		
	    	break;
	    	
	    	case 2:
	    		//the third screen
	    		view = inflater.inflate(R.layout.fragment_setup_tutorial_3, container, false);
	    		
	    		//find the arrows
	    		mImLeft = (ImageView)view.findViewById(R.id.tutorial3ImLeft);
	    		mImRight = (ImageView)view.findViewById(R.id.tutorial3ImRight);
	    		mImLeft.setOnClickListener(goLeftListener);
	    		mImRight.setOnClickListener(goRightListener);
	    		
	    	break;
	    	
	    	case 3:
	    		//the fourth screen
	    		view = inflater.inflate(R.layout.fragment_setup_tutorial_4, container, false);

	    		//find the arrows
	    		mImLeft = (ImageView)view.findViewById(R.id.tutorial4ImLeft);
	    		mImRight = (ImageView)view.findViewById(R.id.tutorial4ImRight);
	    		mImLeft.setOnClickListener(goLeftListener);
	    		mImRight.setOnClickListener(goRightListener);
	    		
	    	break;
	    	
	    	case 4:
	    		//the fifth screen
	    		view = inflater.inflate(R.layout.fragment_setup_tutorial_5, container, false);
	    		
	    		// The last page has no skip link; besides the arrows it has three action buttons
	    		// and a text showing the unread count.
	    		mIbTutorialOpenChat = (ImageButton)view.findViewById(R.id.tutorial5IbOpenChat);
	    		mIbTutorialConnectStart = (ImageButton)view.findViewById(R.id.tutorial5IbStart);
	    		mIbTutorialBuy = (ImageButton)view.findViewById(R.id.tutorial5IbBuy);
	    		mTvTutorialMessagesNumber = (TypefaceTextView)view.findViewById(R.id.tutorial5TvChatMessages);
	    		
	    		//setup listeners
	    		mIbTutorialBuy.setOnClickListener(buyDeviceListener);
	    		mIbTutorialOpenChat.setOnClickListener(openChatListener);
	    		mIbTutorialConnectStart.setOnClickListener(connectListener);
	    		
	    		// find the arrows
	    		mImLeft = (ImageView) view.findViewById(R.id.tutorial5ImLeft);
	    		mImRight = (ImageView) view.findViewById(R.id.tutorial5ImRight);
	    		mImLeft.setOnClickListener(goLeftListener);
	    		mImRight.setOnClickListener(goRightListener);

	    		// set messages number
	    		String unreadMessages = ChatUtils.getNumberOfUnreadMessages();

	    		// A null count hides the badge with GONE, so it takes no space; any non-null
	    		// string, even "0", is shown as it is.
	    		if (unreadMessages != null) {
	    			mTvTutorialMessagesNumber.setVisibility(View.VISIBLE);
	    			mTvTutorialMessagesNumber.setText(unreadMessages);	    			
	    		} else
	    			mTvTutorialMessagesNumber.setVisibility(View.GONE);

	    	break;
		}
		
		return view;
	}
	
	/**
	 * Implemented by the parent fragment, with one method per tap target; left and right come from
	 * the arrows present on every page.
	 */
	public interface TutorialScreensListener {
		public void onTutorialClickBuyDevice();
		public void onTutorialClickOpenChat();
		public void onTutorialClickSkip();
		public void onTutorialClickConnect();
		public void onTutorialClickLeft();
		public void onTutorialClickRight();
	}
}
