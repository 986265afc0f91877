/*
 * Dialog for recording a finished maintenance or oil change: it reads the service type from its
 * arguments, shows the matching form, checks the input, and sends it to the server on a worker
 * thread. onCreate takes the type, onCreateView binds the views and initialize sets up the window
 * and the listeners. The confirm button copies the fields into members, validates them, checks the
 * network, shows the loading layout and starts a thread. That thread calls ServerCommunication,
 * then posts either the success runnable, which tells the host activity and closes the dialog, or
 * the failure runnable, which brings the form back.
 */
package com.callavex.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.callavex.datastorage.InfoStorage;
import com.callavex.network.NetworkUtils;
import com.callavex.network.ServerCommunication;
import com.callavex.ui.TypefaceButton;
import com.callavex.ui.TypefaceTextView;
import com.callavex.utils.DateUtils;
import com.callavex.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmServicesDialogFragment extends DialogFragment {

	/**
	 * Layout states for setFragmentLayoutState: the form with its buttons, or the loading view
	 * with form and buttons hidden.
	 */
	private static final int CONFIRM_SERVICES_STATE_MAIN = 0;
	private static final int CONFIRM_SERVICES_STATE_LOADING = 1;

	/**
	 * Values callers store under CONFIRM_SERVICES_TYPE; they pick the title, whether the oil
	 * section shows, the validation rules and the server call.
	 */
	public static final int CONFIRM_SERVICES_TYPE_MAINTENANCE = 0;
	public static final int CONFIRM_SERVICES_TYPE_OIL_CHANGE = 1;

	public static final String CONFIRM_SERVICES_TYPE = "CONFIRM_SERVICES_TYPE";

	/**
	 * Stays -1 when there are no arguments, and then every switch on it falls to default: no title
	 * is set and validation never passes.
	 */
	private int mServiceType = -1;

	/**
	 * Filled from the views in confirmDialog and read by the worker thread; the numeric copies
	 * keep their old value when the text fails to parse, 0 on the first try.
	 */
	private String mDate = null;
	private String mCost = "";
	private double mCostNumber = 0;
	private String mGarage = "";
	private String mOtherServices = "";
	private String mOilType = "";
	private String mNextOilKm = "";
	private long mNextOilKmNumber = 0;

	// CONTEXT
	private Context mContext;
	
	private Bundle mArguments;

	// VIEWS
	private ImageView mImClose;
	private LinearLayout mLyMain;
	private RelativeLayout mLyLoading;
	private LinearLayout mLyOilType;
	private RadioButton mRbOIlTypeMineral;
	private RadioButton mRbOilTypeSynthetic;
	private RadioButton mRbOilTypeSemiSynthetic;
	private LinearLayout mLyButtonsContainer;
	private TypefaceTextView mTvTitle;
	private DatePicker mDpDate;
	private EditText mEtCost;
	private EditText mEtGarage;
	private EditText mEtOtherServices;
	private EditText mEtNextOilChange;
	private TypefaceButton mBtCancel;
	private TypefaceButton mBtConfirm;

	// THREADS
	private Thread mConfirmServicesThread;

	// INTERFACES
	private ConfirmServicesDialogFragmentListener mConfirmServicesDialogFragmentListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mArguments = getArguments();
		if (mArguments != null) {
			// Bundle.getInt gives 0 when the key is absent, so a bundle without it acts as a
			// maintenance dialog.
			mServiceType = mArguments.getInt(CONFIRM_SERVICES_TYPE);			
		}
	}

	/**
	 * No arguments are set here; the caller must call setArguments with CONFIRM_SERVICES_TYPE
	 * before showing the dialog.
	 */
	public static ConfirmServicesDialogFragment newInstance() {
		return new ConfirmServicesDialogFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The application context, not the activity, is what the toasts, network check, storage
		// and worker thread use.
		mContext = getActivity().getApplicationContext();
		View v = inflater.inflate(R.layout.fragment_dialog_confirm_services,
				container, false);

		// Views
		mImClose = (ImageView) v.findViewById(R.id.confirmServicesImClose);
		mLyMain = (LinearLayout) v.findViewById(R.id.confirmServicesLyMain);
		mLyLoading = (RelativeLayout) v
				.findViewById(R.id.confirmServicesLyLoading);
		mTvTitle = (TypefaceTextView) v
				.findViewById(R.id.confirmServicesTvHeaderLabelTop);
		mDpDate = (DatePicker) v.findViewById(R.id.confirmServicesDpDate);
		mEtCost = (EditText) v.findViewById(R.id.confirmServicesEtCost);
		mEtGarage = (EditText) v.findViewById(R.id.confirmServicesEtGarage);
		mEtOtherServices = (EditText) v
				.findViewById(R.id.confirmServicesEtOtherServices);
		mLyOilType = (LinearLayout) v
				.findViewById(R.id.confirmServicesLyOilType);
		mRbOIlTypeMineral = (RadioButton) v
				.findViewById(R.id.confirmServicesRbOilTypeMineral);
		mRbOilTypeSynthetic = (RadioButton) v
				.findViewById(R.id.confirmServicesRbOilTypeSynthetic);
		mRbOilTypeSemiSynthetic = (RadioButton) v
				.findViewById(R.id.confirmServicesRbOilTypeSemiSynthetic);
		mEtNextOilChange = (EditText) v
				.findViewById(R.id.confirmServicesEtNextOilChangeKm);
		mLyButtonsContainer = (LinearLayout) v
				.findViewById(R.id.confirmServicesLyButtonsContainer);
		mBtCancel = (TypefaceButton) v.findViewById(R.id.confirmServicesBtCancel);
		mBtConfirm = (TypefaceButton) v.findViewById(R.id.confirmServicesBtConfirm);

		// initialize reads the fields bound above, so it must run after the lookups.
		initialize();

		return v;
	}

	/**
	 * The title feature must be requested before the dialog's content view is set, which
	 * DialogFragment does after onCreateView returns.
	 */
	private void initialize() {
		
		// make dialog like a popup window		
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// Resize the dialog when the keyboard appears
		getDialog().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// Hide keyboard, just in case
		Utils.hideSoftwareKeyboard(getActivity());

		// The main state also sets the title and shows or hides the oil section from mServiceType.
		setFragmentLayoutState(CONFIRM_SERVICES_STATE_MAIN);

		// set listeners
		mImClose.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cancelDialog();
			}
		});
		mBtCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cancelDialog();
			}
		});
		mBtConfirm.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				confirmDialog();
			}
		});

		// set listener for radio buttons
		mOilType = "";
		// The three buttons are made exclusive by hand: checking one unchecks the other two and
		// stores the string sent to the server; unchecking never clears mOilType.
		mRbOIlTypeMineral.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					mRbOilTypeSynthetic.setChecked(false);
					mRbOilTypeSemiSynthetic.setChecked(false);
					mOilType = "MINERAL";
				}
			}
		});
		mRbOilTypeSynthetic.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					mRbOIlTypeMineral.setChecked(false);
					mRbOilTypeSemiSynthetic.setChecked(false);
					mOilType = "SINTHETIC";
				}
			}
		});
		mRbOilTypeSemiSynthetic.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					mRbOIlTypeMineral.setChecked(false);
					mRbOilTypeSynthetic.setChecked(false);
					mOilType = "SEMISINTHETIC";
				}
			}
		});
	}

	private void cancelDialog() {
		dismiss();
	}

	private void confirmDialog() {

		// Takes the picker's day, month and year as they come and leaves the ISO conversion to
		// DateUtils.
		mDate = DateUtils.getIsoFormatDateFromDayMonthAndYear(
				mDpDate.getDayOfMonth(), mDpDate.getMonth(), mDpDate.getYear());
		mCost = mEtCost.getText().toString();
		try {
			// Example: "12.5" gives 12.5; "abc" throws, the catch ignores it, and mCostNumber
			// keeps its previous value.
			mCostNumber = Double.parseDouble(mCost);
		} catch (NumberFormatException e) {
		}
		mGarage = mEtGarage.getText().toString();
		mOtherServices = mEtOtherServices.getText().toString();
		mNextOilKm = mEtNextOilChange.getText().toString();
		try {
			mNextOilKmNumber = Long.parseLong(mNextOilKm);
		} catch (NumberFormatException e) {
		}

		// Validation sees the raw strings set just above, so every field must be read first.
		if (validateConfirmServicesDialog()) {
			if (NetworkUtils.isNetworkConnected(mContext)) {
				// Switching to loading hides the button container before the thread starts, so the
				// confirm button can't be pressed again while a request runs.
				setFragmentLayoutState(CONFIRM_SERVICES_STATE_LOADING);

				mConfirmServicesThread = new Thread(confirmServicesRunnable);
				mConfirmServicesThread.start();
			} else {
				// With no network nothing is sent and the form stays as filled in, so the user can
				// confirm again once connected.
				String message = getString(R.string.confirm_services_message_ask_for_network);
				String yesLabel = getString(R.string.confirm_services_string_yes);
				String noLabel = getString(R.string.confirm_services_string_no);

				NetworkUtils.askEnableNetworkDialog(getActivity(), message, yesLabel,
						noLabel);
			}
		}

	}

	/**
	 * Returns true only for a known type whose required fields pass; only the first failing check
	 * shows a toast.
	 */
	private boolean validateConfirmServicesDialog() {

		boolean isFormOk = false;

		String validateCostMessage = getString(R.string.confirm_services_validate_cost);
		String validateOilTypeMessage = getString(R.string.confirm_services_validate_oil_type);
		String validateNextKmMessage = getString(R.string.confirm_services_validate_next_km);
		String validateKmValueMessage = getString(R.string.confirm_services_validate_km_value);

		switch (mServiceType) {
		case CONFIRM_SERVICES_TYPE_MAINTENANCE:

			if (mCost.length() > 0) {
				isFormOk = true;
			} else {
				Toast.makeText(mContext, validateCostMessage, Toast.LENGTH_SHORT)
						.show();
			}

			break;

		case CONFIRM_SERVICES_TYPE_OIL_CHANGE:

			JSONObject nextOilChange = InfoStorage
					.loadCarStatusNextOilChange(mContext);
			long currentKm = 0;
			try {
				if (nextOilChange != null) {
					// The current km is derived from stored car status: expected_km 15000 and
					// remaining_km 2000 give 13000, so the next oil change must be at least 13000
					// km. With no stored status or a missing key it stays 0.
					currentKm = nextOilChange.getLong("expected_km") - nextOilChange.getLong("remaining_km");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (mCost.length() <= 0) {
				Toast.makeText(mContext, validateCostMessage,
						Toast.LENGTH_SHORT).show();
			} else if (mOilType.length() <= 0) {
				Toast.makeText(mContext, validateOilTypeMessage,
						Toast.LENGTH_SHORT).show();
			} else if (mNextOilKm.length() <= 0) {
				Toast.makeText(mContext, validateNextKmMessage,
						Toast.LENGTH_SHORT).show();
			} else if (mNextOilKmNumber < currentKm) {
				Toast.makeText(mContext, validateKmValueMessage,
						Toast.LENGTH_SHORT).show();
			} else {
				isFormOk = true;
			}

			break;

		default:
			break;
		}

		return isFormOk;
	}

	private void setFragmentLayoutState(int layoutState) {

		// Any other state value changes nothing.
		switch (layoutState) {
		case CONFIRM_SERVICES_STATE_MAIN:
			mLyMain.setVisibility(View.VISIBLE);
			mLyLoading.setVisibility(View.GONE);
			mLyButtonsContainer.setVisibility(View.VISIBLE);

			switch (mServiceType) {
			case CONFIRM_SERVICES_TYPE_MAINTENANCE:
				String titleMaintenance = getString(R.string.confirm_services_title_maintenance);
				mTvTitle.setText(titleMaintenance);
				mLyOilType.setVisibility(View.GONE);
				break;

			case CONFIRM_SERVICES_TYPE_OIL_CHANGE:
				String titleOilChange = getString(R.string.confirm_services_title_oil_change);
				mTvTitle.setText(titleOilChange);
				mLyOilType.setVisibility(View.VISIBLE);
				break;

			default:
				break;
			}

			break;

		case CONFIRM_SERVICES_STATE_LOADING:
			mLyMain.setVisibility(View.GONE);
			mLyLoading.setVisibility(View.VISIBLE);
			mLyButtonsContainer.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Runs on the worker thread; the fields it reads were set before start(), so the thread sees
	 * them. Results go back through runOnActivity because views may only be touched on the UI
	 * thread.
	 */
	private Runnable confirmServicesRunnable = new Runnable() {

		@Override
		public void run() {

			ServerCommunication sc = new ServerCommunication(mContext);
			switch (mServiceType) {
			case CONFIRM_SERVICES_TYPE_MAINTENANCE:

				if (sc.confirmMaintenanceDone(mDate, mCostNumber, mGarage,
						mOtherServices)) {
					runOnActivity(clickConfirmRunnable);
				} else {
					runOnActivity(stopLoadingRunnable);
				}

				break;

			case CONFIRM_SERVICES_TYPE_OIL_CHANGE:

				if (sc.confirmOilChangeDone(mDate, mCostNumber, mGarage,
						mOtherServices, mOilType, mNextOilKmNumber)) {
					runOnActivity(clickConfirmRunnable);
				} else {
					runOnActivity(stopLoadingRunnable);
				}

				break;

			default:
				break;
			}

		}
	};

	/** Runs on the UI thread; a dialog already detached (rotated or closed) has no activity to run it on. */
	private void runOnActivity(Runnable action) {
		Activity activity = getActivity();
		if (activity != null) activity.runOnUiThread(action);
	}

	/**
	 * On failure the form comes back with the entered values intact, ready for another try.
	 */
	private Runnable stopLoadingRunnable = new Runnable() {

		@Override
		public void run() {
			setFragmentLayoutState(CONFIRM_SERVICES_STATE_MAIN);
		}
	};

	private Runnable clickConfirmRunnable = new Runnable() {

		@Override
		public void run() {
			// Once the activity has saved its state (the user left the app) no screen can be
			// committed, so only the dialog goes; the details screen reloads when it resumes.
			if (isAdded()) {
				if (!isStateSaved()) {
					mConfirmServicesDialogFragmentListener
							.onConfirmServicesClickConfirm(mServiceType);
				}
				// dismissAllowingStateLoss is used because a plain dismiss commits a fragment
				// transaction, which throws once the activity has saved its state.
				dismissAllowingStateLoss();
			}
		}
	};

	// INTERFACES
	public interface ConfirmServicesDialogFragmentListener {
		/**
		 * Called on the UI thread after the server accepted the service, with the type that was
		 * confirmed.
		 */
		public void onConfirmServicesClickConfirm(int serviceType);
	}

	/**
	 * The host activity is expected to implement the listener; a failed cast is only logged and
	 * leaves the field null.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			mConfirmServicesDialogFragmentListener = (ConfirmServicesDialogFragmentListener) activity;
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
	}

}
