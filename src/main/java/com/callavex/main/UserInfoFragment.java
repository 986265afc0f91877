/*
 * Collects the user's name, email, area code (DDD), phone and state on a setup screen, checks
 * them, then registers the user on a server before saving them locally. initialize shows a
 * greeting panel whose start button reveals the inputs. The Next button needs the agree box,
 * passing validation and a network connection. It then starts a worker thread that calls
 * createUser up to ten times and posts finishUserCreationRunnable to the UI thread. That runnable
 * stores the data in InfoStorage and calls the host's onUserInfoEnded, or shows the form again.
 * The mUser* fields filled by validateUserInput and the static mUserCreated flag are the state
 * shared between the click handler, the worker and the UI runnable.
 */
package com.callavex.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.callavex.datastorage.InfoStorage;
import com.callavex.network.NetworkUtils;
import com.callavex.network.ServerCommunication;
import com.callavex.ui.TypefaceButton;
import com.callavex.utils.ResourceUtils;
import com.callavex.utils.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoFragment extends Fragment {

	/**
	 * Set in onAttach only when the host activity implements UserInfoListener;
	 * finishUserCreationRunnable calls it after a successful save.
	 */
	private UserInfoListener mUserInfoListener;
	
	/**
	 * Application context taken in onCreate, used for toasts, the spinner adapter, the network
	 * check and storage calls.
	 */
	private Context mContext;
	private RelativeLayout mLyUserInfoHello;
	private ImageButton mIbUserInfoStart;
	private RelativeLayout mLyUserInfoInputs;
	private RelativeLayout mLyUserInfoMain;

	// User Info inputs
	private EditText mEtName;
	private EditText mEtEmail;
	private EditText mEtDDD;
	private EditText mEtPhone;
	private Spinner mSpState;
	private CheckBox mCbAgree;
	private TextView mTvTerms;
	private Button mUserInfoBtNext;

	/**
	 * Filled from the input fields by validateUserInput and read later by both runnables; the
	 * phone is sent and stored as DDD followed by phone, e.g. "11" + "98765432" gives
	 * "1198765432".
	 */
	private String mUserName;
	private String mUserEmail;
	private String mUserDDD;
	private String mUserPhone;
	/**
	 * Holds the state label string from initialize until the spinner reports a selection, then the
	 * abbreviation at that position.
	 */
	private String mUserState;

	/**
	 * Parallel lists from the raw JSON resource: the spinner shows states, and position i maps to
	 * statesAbrevs at i, so both JSON arrays must keep the same order and length.
	 */
	private ArrayList<String> states = null;
	private ArrayList<String> statesAbrevs = null;
	
	/**
	 * Static, so shared by every instance of this fragment; reset before each creation run,
	 * written on the worker thread and read on the UI thread.
	 */
	private static boolean mUserCreated = false;
	private Thread mCreateUserThread;
	

	/**
	 * Implemented by the host activity to learn that the user was created on the server and saved
	 * locally.
	 */
	public interface UserInfoListener {
		public void onUserInfoEnded();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			mUserInfoListener = (UserInfoListener) activity;
		} catch (ClassCastException e) {
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_setup_user_info, parent, false);
		// Slides the whole screen in from the left each time the view is created.
		v.startAnimation(AnimationUtils.loadAnimation(getActivity().getApplicationContext(), android.R.anim.slide_in_left));

		mLyUserInfoHello = (RelativeLayout) v.findViewById(R.id.userInfoLyHello);
		mIbUserInfoStart = (ImageButton) v.findViewById(R.id.userInfoIbStart);
		mLyUserInfoInputs = (RelativeLayout) v.findViewById(R.id.userInfoLyInputs);
		mLyUserInfoMain = (RelativeLayout) v.findViewById(R.id.userInfoLyMain);
		mUserInfoBtNext = (Button) v.findViewById(R.id.userInfoBtNext);

		// User info inputs fields
		mEtName = (EditText) v.findViewById(R.id.userInfoName);
		mEtPhone = (EditText) v.findViewById(R.id.userInfoPhone);
		mEtDDD = (EditText) v.findViewById(R.id.userInfoDDD);
		mEtEmail = (EditText) v.findViewById(R.id.userInfoEmail);
		mSpState = (Spinner) v.findViewById(R.id.userInfoState);
		mCbAgree = (CheckBox) v.findViewById(R.id.userInfoCbAgree);
		mTvTerms = (TextView) v.findViewById(R.id.userInfoTvTerms);

		// Must run after all the findViewById calls above, because initialize wires listeners onto
		// these fields.
		initialize();
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	public void initialize() {
		// The screen starts on the greeting panel; the start button swaps it for the input panel.
		mLyUserInfoHello.setVisibility(RelativeLayout.VISIBLE);
		mLyUserInfoInputs.setVisibility(RelativeLayout.GONE);

		mIbUserInfoStart.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mLyUserInfoHello.setVisibility(RelativeLayout.GONE);
				mLyUserInfoInputs.setVisibility(RelativeLayout.VISIBLE);
			}
		});

		// From here is the needed steps for user input info
		mUserState = getString(R.string.user_info_label_state);
		// Ready the array states spinner
		try {
			// The resource holds a "states" array of display names and an "abrevs" array of codes;
			// on a JSON error the exception is only printed.
			JSONObject jsonStates = ResourceUtils.getRawJSONFile(getResources(), R.raw.user_states);
			states = ResourceUtils.getArrayListFromJSONArray(jsonStates.getJSONArray("states"));
			statesAbrevs = ResourceUtils.getArrayListFromJSONArray(jsonStates.getJSONArray("abrevs"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.adapter_default_spinner_item_left, states);
		adapter.setDropDownViewResource(R.layout.adapter_default_spinner_dropdown_item);
		mSpState.setAdapter(adapter);
		mSpState.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// The selected position indexes the abbreviation list, e.g. picking the third
				// display name stores the third abbreviation.
				mUserState = statesAbrevs.get(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		// Open terms of use
		mTvTerms.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openTermsAndConditionsDialog();
			}
		});

		// Send info
		mUserInfoBtNext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// check the agree box
				if (mCbAgree.isChecked()) {

					// get info from user
					// validate them
					if (validateUserInput()) {

						// All info OK
						// Check the network connection before
						if (NetworkUtils.isNetworkConnected(mContext)) {
							// Cleared so the retry loop runs and the outcome reflects only this
							// run; the main layout stays hidden until finishUserCreationRunnable
							// decides.
							mUserCreated = false;
							mLyUserInfoMain.setVisibility(RelativeLayout.GONE);
							mCreateUserThread = new Thread(createUserRunnable);
							mCreateUserThread.start();
						} else {
							// Ask for network connection
							final String message = getString(R.string.user_info_message_ask_for_network);
							final String yesLabel = getString(R.string.user_info_string_yes);
							final String noLabel = getString(R.string.user_info_string_no);
							// Nothing is sent without a connection; the user is offered a dialog
							// to enable the network and must press Next again.
							NetworkUtils.askEnableNetworkDialog(getActivity(), message, yesLabel, noLabel);
						}

					}
				} else {
					// Validation is not run until the terms box is checked.
					Toast.makeText(mContext, getString(R.string.user_info_agree_with_terms), Toast.LENGTH_SHORT).show();
				}

			}
		});
	}

	// Create a user on the server before save their data
	private Runnable createUserRunnable = new Runnable() {
		@Override
		public void run() {
			// counts the user creation attempts
			int count = 0;
			// The server calls below run on this worker thread, not the UI thread.
			ServerCommunication sc = new ServerCommunication(mContext);

			// Makes up to ten attempts and stops at the first success, e.g. success on the third
			// call leaves count at 3 and mUserCreated true.
			while (!mUserCreated && count < 10) {
				mUserCreated = sc.createUser(mUserName, (mUserDDD + mUserPhone), mUserEmail, mUserState, true);
				count++;
			}

			// Finish the user creation on the UI thread, unless the screen has been left meanwhile
			Activity activity = getActivity();
			// Skips the UI step when the fragment was detached while the requests ran, since the
			// activity and views would no longer be available.
			if ((activity != null) && isAdded()) {
				activity.runOnUiThread(finishUserCreationRunnable);
			}
		}
	};

	// If the user was created in server, save it locally and notify the listener
	private Runnable finishUserCreationRunnable = new Runnable() {
		@Override
		public void run() {
			// On success the values are persisted before the listener is told; after ten failures
			// the form is shown again with its inputs kept, so Next can be retried.
			if (mUserCreated) {
				// Save on local info storage
				InfoStorage.setUserName(mUserName, mContext.getApplicationContext());
				// Stored in the same concatenated form that was sent to the server.
				InfoStorage.setUserPhone(mUserDDD + mUserPhone, mContext.getApplicationContext());
				InfoStorage.setUserEmail(mUserEmail, mContext.getApplicationContext());
				InfoStorage.setUserState(mUserState, mContext.getApplicationContext());
				mUserInfoListener.onUserInfoEnded();
			} else {
				mLyUserInfoMain.setVisibility(RelativeLayout.VISIBLE);
			}
		}
	};

	/**
	 * Checks the fields in a fixed order (name, DDD, phone, email, state), shows a toast for the
	 * first rule that fails, and returns true only when all pass.
	 */
	private boolean validateUserInput() {
		boolean isUserInputOk = false;

		mUserName = mEtName.getText().toString();
		mUserPhone = mEtPhone.getText().toString();
		mUserDDD = mEtDDD.getText().toString();
		mUserEmail = mEtEmail.getText().toString();

		// TODO: Refactoring to use switches stead
		Utils.hideSoftwareKeyboard(getActivity());
		// The name needs a second space-separated part: "Ana Silva" splits into 2 parts and
		// passes, while "Ana" gives 1 and triggers the surname message.
		String[] names = mUserName.split(" ");
		if (mUserName.equals("") || names.length <= 1) {
			if (mUserName.equals("")) {
				Toast.makeText(mContext, getString(R.string.user_info_validate_name), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mContext, getString(R.string.user_info_validate_surname), Toast.LENGTH_SHORT).show();
			}
		} else {
			// The area code must be exactly two characters.
			if (mUserDDD.length() != 2) {
				Toast.makeText(mContext, getString(R.string.user_info_validate_ddd), Toast.LENGTH_SHORT).show();
			} else {
				// Accepts 8 or 9 characters; 7 and 10 both fail.
				if (mUserPhone.length() < 8 || mUserPhone.length() >= 10) {
					Toast.makeText(mContext, getString(R.string.user_info_validate_phone), Toast.LENGTH_SHORT).show();
				} else {
					// Uses the Android email pattern; an empty string also fails the match.
					if (!Patterns.EMAIL_ADDRESS.matcher(mUserEmail).matches() || mUserEmail.equals("")) {
						Toast.makeText(mContext, getString(R.string.user_info_validate_email), Toast.LENGTH_SHORT).show();
					} else {
						if (mUserState.equals("")) {
							Toast.makeText(mContext, getString(R.string.user_info_validate_state), Toast.LENGTH_SHORT).show();
						} else {
							isUserInputOk = true;
						}
					}
				}
			}
		}
		return isUserInputOk;
	}

	private void openTermsAndConditionsDialog() {
		// Hide keyboard
		Utils.hideSoftwareKeyboard(getActivity());

		// Built on the activity rather than the application context, because a Dialog needs an
		// activity window.
		final Dialog dialog = new Dialog(getActivity());
		// requestFeature has to come before setContentView, otherwise Android throws.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		dialog.setContentView(R.layout.fragment_dialog_terms);

		TypefaceButton confirmButton = (TypefaceButton) dialog.findViewById(R.id.termsOfServiceBtConfirm);
		confirmButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both the confirm button and the close icon only dismiss the dialog; accepting
				// the terms happens separately through the checkbox.
				dialog.dismiss();
			}
		});
		ImageView cancelButton = (ImageView) dialog.findViewById(R.id.termsOfServiceImClose);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

}
