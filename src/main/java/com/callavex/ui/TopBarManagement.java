/*
 * Binds the top bar views of a FragmentActivity (back button, update button, updates indicator and
 * title) and forwards the two button clicks to a TopBarListener. The listener is the
 * StateManagement object passed in, cast to TopBarListener. The views are found in the activity's
 * current content, so its layout must be set before this class is built. The remaining methods
 * toggle the back button and updates indicator and set the title text.
 */
package com.callavex.ui;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageButton;

import com.callavex.main.R;
import com.callavex.main.StateManagement;

/**
 * Class that manages the top bar of the app (Back button, Update button, title, etc).
 *
 */
public class TopBarManagement 
{
	//  OBJECTS
	//  =======
	private FragmentActivity mMainActivity;

	// interface
	private TopBarListener mTopBarListener;

	// UI
	private ImageButton mainIbGoBack;
	private ImageButton mainIbUpdate;
	private TypefaceTextView mTvUpdates;
	private TypefaceTextView mTvTopBarTitle;

	// -----------------------------------------------------------------------------
	// Interface
	// -----------------------------------------------------------------------------
	public interface TopBarListener
	{
		/**
		 * Called when the back button is tapped.
		 */
		public abstract void onTopBarGoBack();
		/**
		 * Called when the update button is tapped.
		 */
		public abstract void onTopBarUpdate();
	}


	// -----------------------------------------------------------------------------
	// Constructor
	// -----------------------------------------------------------------------------
	public TopBarManagement(FragmentActivity parentActivity, StateManagement stateManagement)
	{
		// Kept so that views can be looked up in the activity's layout.
		mMainActivity = parentActivity;

		// ----- LISTENER
		try 
		{
			// If StateManagement does not implement TopBarListener, the exception is only printed
			// and mTopBarListener stays null.
			mTopBarListener = (TopBarListener) stateManagement;
		} catch (ClassCastException e) 
		{
			e.printStackTrace();
		}

		// ---------- UI
		mainIbGoBack = (ImageButton) mMainActivity.findViewById(R.id.mainIbGoBack);
		mainIbUpdate = (ImageButton) mMainActivity.findViewById(R.id.mainIbUpdate);
		mTvUpdates = (TypefaceTextView) mMainActivity.findViewById(R.id.mainTvUpdates);
		mTvTopBarTitle = (TypefaceTextView) mMainActivity.findViewById(R.id.mainTvTitle);

		// ----- Create UI Functionality.
		initialize();

	}
	
	// -----------------------------------------------------------------------------
	// initialize():
	// -----------------------------------------------------------------------------
	public void initialize()
	{
		// Botão mainIbGoBack
		mainIbGoBack.setOnClickListener(new View.OnClickListener() 
		{
			// The listener field is read at click time, not when the handler is set.
			public void onClick(View v) 
			{ 
				mTopBarListener.onTopBarGoBack();
			}
		});
		
		// ImageButton mainIbUpdate 
		mainIbUpdate.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{ 
				mTopBarListener.onTopBarUpdate();
			}
		});
		
	}
	
	// -----------------------------------------------------------------------------
	// showTopBarBackButton()
	// -----------------------------------------------------------------------------
	public void showTopBarBackButton(boolean show)
	{
		if (show)
		{
			// GONE removes the button from layout instead of leaving blank space, as INVISIBLE
			// would.
			mainIbGoBack.setVisibility(View.VISIBLE);
		}
		else
		{
			mainIbGoBack.setVisibility(View.GONE);
		}
	}
	
	// -----------------------------------------------------------------------------
	// showUpdatesNotification()
	// -----------------------------------------------------------------------------
	public void showUpdatesNotification(boolean show)
	{
		if (show)
		{
			// The indicator is hidden with GONE as well, so it takes no space when off.
			mTvUpdates.setVisibility(View.VISIBLE);
		}
		else
		{
			mTvUpdates.setVisibility(View.GONE);
		}
	}
	
	// -----------------------------------------------------------------------------
	// setTitle()
	// -----------------------------------------------------------------------------
	public void setTitle(String title)
	{
		// Replaces the whole title text.
		mTvTopBarTitle.setText(title);
		
	}
}
