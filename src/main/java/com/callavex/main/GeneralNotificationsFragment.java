/*
 * Displays one stored general notification as a full-screen card and reports the user's choice
 * back to the host activity. onAttach keeps the activity as the listener. onCreateView inflates
 * the layout, slides it in from the left and binds every view, then initialize wires the share, OK
 * and exit buttons. Each onResume reads the presence flag and the JSON notification from
 * InfoStorage, fills the texts, and lets setImageAndLayout pick the badge, colours, share-or-OK
 * row and next screen from the notification code. The click handlers read the code and mStateToGo
 * that this pass left behind, so views must be bound before onResume runs.
 */
package com.callavex.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.callavex.datastorage.DataStorage;
import com.callavex.datastorage.InfoStorage;
import com.callavex.ui.TypefaceTextView;
import com.callavex.utils.Consts;
import com.callavex.utils.Consts.AppState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the general notifications fragment. It is responsible for displaying 
 * the general notification messages, according to the notification info.
 * 
 */
public class GeneralNotificationsFragment extends Fragment {

    /**
     * Reminder codes. setImageAndLayout compares the stored code against these exact strings with
     * a case-sensitive equals, and every reminder branch picks a badge and the reminder layout.
     */
    private static final String CODE_REMINDER_CALIB_TIRES = "CODE_REMINDER_CALIB_TIRES";
    private static final String CODE_REMINDER_BALANCING_ALIGNMENT = "CODE_REMINDER_BALANCING_ALIGNMENT";
    private static final String CODE_REMINDER_RAINY_WEATHER = "CODE_REMINDER_RAINY_WEATHER";
    private static final String CODE_REMINDER_FUEL_COST_UP = "CODE_REMINDER_FUEL_COST_UP";
    private static final String CODE_REMINDER_FUEL_COST_DOWN = "CODE_REMINDER_FUEL_COST_DOWN";
    private static final String CODE_REMINDER_GAS = "CODE_REMINDER_GAS";
    private static final String CODE_REMINDER_ETHANOL = "CODE_REMINDER_ETHANOL";
    private static final String CODE_REMINDER_FUEL_CONSUMPTION_HIGH = "CODE_REMINDER_FUEL_CONSUMPTION_HIGH";
    private static final String CODE_REMINDER_SPEED_HIGH = "CODE_REMINDER_SPEED_HIGH";
    private static final String CODE_REMINDER_STOPPED_PERCENTAGE_HIGH = "CODE_REMINDER_STOPPED_PERCENTAGE_HIGH";
    private static final String CODE_REMINDER_VEHICLE_CHECKUP = "CODE_REMINDER_VEHICLE_CHECKUP";
    private static final String CODE_REMINDER_OIL_STAINS = "CODE_REMINDER_OIL_STAINS";
    private static final String CODE_REMINDER_DRIVE_SUMMARY_LAST_TRIP = "CODE_REMINDER_DRIVE_SUMMARY_LAST_TRIP";
    private static final String CODE_REMINDER_DRIVE_SUMMARY_YESTERDAY = "CODE_REMINDER_DRIVE_SUMMARY_YESTERDAY";
		
    /**
     * Game codes. In setImageAndLayout the game branches switch the card to a two-tone background
     * with side banners and the share row, and set the main report screen as the next state.
     */
    private static final String CODE_GAME_START = "CODE_GAME_START";
    private static final String CODE_GAME_RANKING_POSITION = "CODE_GAME_RANKING_POSITION";
    private static final String CODE_GAME_RANKING_FIRST = "CODE_GAME_RANKING_FIRST";
    private static final String CODE_GAME_RANKING_SECOND = "CODE_GAME_RANKING_SECOND";
    private static final String CODE_GAME_RANKING_THIRD = "CODE_GAME_RANKING_THIRD";
    private static final String CODE_GAME_GRADE_GENERAL_UP = "CODE_GAME_GRADE_GENERAL_UP";
    private static final String CODE_GAME_GRADE_GENERAL_DOWN = "CODE_GAME_GRADE_GENERAL_DOWN";
    private static final String CODE_GAME_GRADE_ECONOMY_UP = "CODE_GAME_GRADE_ECONOMY_UP";
    private static final String CODE_GAME_GRADE_ECONOMY_DOWN = "CODE_GAME_GRADE_ECONOMY_DOWN";
    private static final String CODE_GAME_GRADE_SECURITY_UP = "CODE_GAME_GRADE_SECURITY_UP";
    private static final String CODE_GAME_GRADE_SECURITY_DOWN = "CODE_GAME_GRADE_SECURITY_DOWN";
    private static final String CODE_GAME_GRADE_ABILITY_UP = "CODE_GAME_GRADE_ABILITY_UP";
    private static final String CODE_GAME_GRADE_ABILITY_DOWN = "CODE_GAME_GRADE_ABILITY_DOWN";
    private static final String CODE_GAME_CHALLENGE_START = "CODE_GAME_CHALLENGE_START";
        	
    /**
     * Maintenance codes. The oil-change pair leads to the next-oil-change details screen and the
     * general pair to the next-maintenance details screen, both with the orange maintenance
     * styling.
     */
    private static final String CODE_MAINTENANCE_OIL_CHANGE_NEAR = "CODE_MAINTENANCE_OIL_CHANGE_NEAR";
    private static final String CODE_MAINTENANCE_OIL_CHANGE_ELAPSED = "CODE_MAINTENANCE_OIL_CHANGE_ELAPSED";
    private static final String CODE_MAINTENANCE_NEAR = "CODE_MAINTENANCE_NEAR";
    private static final String CODE_MAINTENANCE_ELAPSED = "CODE_MAINTENANCE_ELAPSED";
    private static final String CODE_MAINTENANCE_FAULT_PRESENT = "CODE_MAINTENANCE_FAULT_PRESENT";
    
    private static final String CODE_DRIVER_PROFILE_ROAD = "CODE_DRIVER_PROFILE_ROAD";
    private static final String CODE_DRIVER_PROFILE_CITY = "CODE_DRIVER_PROFILE_CITY";
    private static final String CODE_DRIVER_PROFILE_SPEED_HIGH = "CODE_DRIVER_PROFILE_SPEED_HIGH";
    private static final String CODE_DRIVER_PROFILE_STOPPED_PERCENTAGE_HIGH = "CODE_DRIVER_PROFILE_STOPPED_PERCENTAGE_HIGH";
    private static final String CODE_DRIVER_PROFILE_FUEL_CONSUMPTION_HIGH = "CODE_DRIVER_PROFILE_FUEL_CONSUMPTION_HIGH";
    private static final String CODE_DRIVER_PROFILE_BAD_DRIVER = "CODE_DRIVER_PROFILE_BAD_DRIVER";
    private static final String CODE_DRIVER_PROFILE_GOOD_DRIVER = "CODE_DRIVER_PROFILE_GOOD_DRIVER";
    
    /**
     * Layout families, used only inside setImageAndLayout to choose which visibility and colour
     * changes apply once the code has fixed the badge, banner and colours.
     */
    private static final String NOTIFICATION_STATE_REMINDER = "NOTIFICATION_STATE_REMINDER";
    private static final String NOTIFICATION_STATE_MAINTENANCE = "NOTIFICATION_STATE_MAINTENANCE";
    private static final String NOTIFICATION_STATE_GAME = "NOTIFICATION_STATE_GAME";
    private static final String NOTIFICATION_STATE_DRIVER_PROFILE = "NOTIFICATION_STATE_DRIVER_PROFILE";
    
    /**
     * Save the context.
     */
    private Context mContext;

    /**
     * Keep the arguments received in onCreate(Bundle) call.
     */
    private Bundle mArguments;
    
    /**
     * The exit button is never touched by the share/OK toggle, so it stays visible in both
     * layouts; only the share and OK containers swap.
     */
    private ImageButton mIbExit;
    private ImageButton mIbShare;
    private ImageButton mIbOk;
    
    /**
     * The title is recoloured by both the maintenance and game layouts. The share label takes the
     * game text colour, and the OK label takes the maintenance orange.
     */
    private TypefaceTextView mTvTitle;
    private TypefaceTextView mTvShareLabel;
    private TypefaceTextView mTvOkLabel;
    
    /**
     * These are filled from text_top and text_bottom in the stored JSON and recoloured only by the
     * game layout.
     */
    private TypefaceTextView mTvTextTop;
    private TypefaceTextView mTvTextBottom;
    
    /**
     * Both badges receive the same drawable. The layout family decides which one is visible, and
     * only game notifications show the game badge.
     */
    private ImageView mImBadgeNormal;
    private ImageView mImBadgeGame;
    
    /**
     * Swapped to the salmon separator only for maintenance notifications.
     */
    private ImageView mImSeparator;
    
    /**
     * Container for the share button.
     */
    private RelativeLayout mLyShare;
    
    /**
     * Container for the OK button.
     */
    private LinearLayout mLyOk;
    
    /**
     * The general notification code.
     */
    private String mNotificationCode;
    
    /**
     * The next application state to go.
     */
    private AppState mStateToGo = AppState.STATE_SCREEN_HOME;
    
    
    /* "Game" layout pieces */
    private LinearLayout mBackgroundLeft;
    /**
     * These are touched only in the game layout. There the left half gets colorDark, the right
     * half gets colorLight, and both banners share one drawable.
     */
    private LinearLayout mBackgroundRight;
    private ImageView mImBannerLeft;
    private ImageView mImBannerRight;
    
	/**
     * GeneralNotificationsListener instance.
     */
    private GeneralNotificationsListener mGeneralNotificationsListener;
    
    /**
     * Keeps the host activity as the receiver of OK and exit clicks.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // If the activity does not implement GeneralNotificationsListener, the cast fails, the
        // trace is printed and the listener stays null. The host must implement the interface for
        // OK and exit to report a state.
        try {
            mGeneralNotificationsListener = (GeneralNotificationsListener) activity;
        } catch(ClassCastException e) {
            e.printStackTrace();
        }
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mArguments = getArguments();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
    	// The application context is kept rather than the activity. It is used for the slide
    	// animation and for the InfoStorage calls made here and in the click handlers.
    	mContext = getActivity().getApplicationContext();
    	
        // Inflated with attachToRoot set to false, because a fragment returns its view to the
        // fragment manager instead of adding it to the container itself.
        View v = inflater.inflate(R.layout.fragment_general_notifications, container, false);
        // Runs the platform's stock slide-in-left animation on the whole card each time the view
        // is created.
        Animation slideLeftIn = AnimationUtils.loadAnimation(mContext, android.R.anim.slide_in_left);
        v.startAnimation(slideLeftIn);
        
        // Views are looked up once and kept in fields. setImageAndLayout and the click handlers
        // rely on these fields being set, which holds once this method has run.
        mBackgroundLeft = (LinearLayout) v.findViewById(R.id.generalNotificationsLyBackgroundLeft);
        mBackgroundRight = (LinearLayout) v.findViewById(R.id.generalNotificationsLyBackgroundRight);
        mImBannerLeft = (ImageView) v.findViewById(R.id.generalNotificationsImBannerLeft);
        mImBannerRight = (ImageView) v.findViewById(R.id.generalNotificationsImBannerRight);
        
        /* Get the views */
        mTvTitle = (TypefaceTextView) v.findViewById(R.id.generalNotificationsTvTitle);
        
        mTvTextTop = (TypefaceTextView) v.findViewById(R.id.generalNotificationsTvTextTop);
        
        mImSeparator = (ImageView) v.findViewById(R.id.generalNotificationsImSeparator);

        mImBadgeNormal = (ImageView) v.findViewById(R.id.generalNotificationsImBadgeNormal);
        mImBadgeGame = (ImageView) v.findViewById(R.id.generalNotificationsImBadgeGame);
        
        mTvTextBottom = (TypefaceTextView) v.findViewById(R.id.generalNotificationsTvTextBottom);
        
        mLyShare = (RelativeLayout) v.findViewById(R.id.generalNotificationsLyShare);
        mIbShare = (ImageButton) v.findViewById(R.id.generalNotificationsIbShare);
        mTvShareLabel = (TypefaceTextView) v.findViewById(R.id.generalNotificationsTvShare);
        
        mIbExit = (ImageButton) v.findViewById(R.id.generalNotificationsIbExit);
        
        mLyOk = (LinearLayout) v.findViewById(R.id.generalNotificationsLyOk);
        mIbOk = (ImageButton) v.findViewById(R.id.generalNotificationsIbOk);
        mTvOkLabel = (TypefaceTextView) v.findViewById(R.id.generalNotificationsTvOk);
        		
		// Listeners are attached only after the lookups because initialize dereferences the three
		// button fields.
		initialize();
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Wires the three buttons. Each handler reads mNotificationCode, and OK and exit also read
	 * mStateToGo, at click time, so they report whatever the latest onResume pass set.
	 */
	public void initialize() {
		
		mIbShare.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Share screen shot
				shareImage();
				
				// Logged after shareImage returns, with the current code as detail. It is recorded
				// even when no bitmap was produced or the file write failed and no chooser opened.
				DataStorage.storeTrackActions(Consts.Action.ACTION_GENERAL_NOTIFICATIONS_SHARE, mNotificationCode);
			}
		});
		
		mIbOk.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				/* Tell the activity which state to go. */
				mGeneralNotificationsListener.onGeneralNotificationsClickOk(mStateToGo);
				
				// Clearing the presence flag makes populateGeneralNotificationsFragment skip this
				// notification on any later resume until the flag is set again.
				InfoStorage.setIsGeneralNotificationPresent(false, mContext);
				
				DataStorage.storeTrackActions(Consts.Action.ACTION_GENERAL_NOTIFICATIONS_OK, mNotificationCode);
			}
		});
		
		// Exit repeats the OK handler exactly, including the ACTION_GENERAL_NOTIFICATIONS_OK
		// tracking action. Both buttons therefore lead to the same next screen and log the same
		// action.
		mIbExit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				/* Tell the activity which state to go. */
				mGeneralNotificationsListener.onGeneralNotificationsClickOk(mStateToGo);
				
				InfoStorage.setIsGeneralNotificationPresent(false, mContext);
				
				DataStorage.storeTrackActions(Consts.Action.ACTION_GENERAL_NOTIFICATIONS_OK, mNotificationCode);
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Repopulated on every resume, not only on creation, so a notification stored while the
		// fragment was paused is shown when it comes back.
		populateGeneralNotificationsFragment();
	}
	
	/**
	 * Reads the stored notification and pushes it into the views. When the presence flag is false
	 * or the stored JSON loads as null, nothing changes: texts, layout, mNotificationCode and
	 * mStateToGo keep their earlier values.
	 */
	private void populateGeneralNotificationsFragment() {
		/* 
		 * Load from storage the general notification information bundle. If there is a valid 
		 * notification, populate the fragment with its info.
		 */
		boolean isNotificationPresent = InfoStorage.getIsGeneralNotificationPresent(mContext);
		
		if(isNotificationPresent) {
			JSONObject notification = InfoStorage.loadGeneralNotification(mContext);
			
			if(notification != null) {
				// The code is reset before parsing so that a notification without
				// "notification_code" does not keep the previous code; an empty code matches none
				// and keeps the reminder layout.
				mNotificationCode = "";
				// A missing key leaves its value null, and that null is passed straight to setText
				// below.
				String title = null;
				String textTop = null;
				String textBottom = null;
				@SuppressWarnings("unused")
				boolean canShare = false;
				
				try {
					// Keys are read in this order inside one try block. For example, a can_share
					// value that getBoolean rejects throws only after code, title and both texts
					// are already set, so the card still shows them.
					if(notification.has("notification_code")) {
						mNotificationCode = notification.getString("notification_code");
					}
					
					if(notification.has("title")) {
						title = notification.getString("title");
					}
					
					if(notification.has("text_top")) {
						textTop = notification.getString("text_top");
					}
					
					if(notification.has("text_bottom")) {
						textBottom = notification.getString("text_bottom");
					}
					
					if(notification.has("can_share")) {
						canShare = notification.getBoolean("can_share");
					}
				} catch (JSONException e) {
					// Parsing errors are only printed. The method goes on to fill the views with
					// whatever was read before the failure.
					e.printStackTrace();
				}
				
				mTvTitle.setText(title);
				mTvTextTop.setText(textTop);
				mTvTextBottom.setText(textBottom);
				
				// An empty code, as left when notification_code is absent, falls through every
				// branch. The card then gets the OK row and a badge resource of 0, and mStateToGo
				// keeps whatever value it already had.
				setImageAndLayout(mNotificationCode);
				
				// Records that the screen was shown, once per resume that found a notification,
				// tagged with the current code.
				DataStorage.storeTrackActions(Consts.Action.SCREEN_GENERAL_NOTIFICATIONS, mNotificationCode);
			}
		}
	}
	
	/**
	 * Configure the views for the different types of notification.
	 * 
	 * @param code The notification code
	 */
	private void setImageAndLayout(String code) {
		// These defaults apply when a branch does not override them: no badge, banner or
		// background colours, dark grey text, a grey exit button, the OK row instead of share, and
		// the reminder layout.
		int badgeResource = 0;
		int bannerResource = 0;
		int colorDark = 0;
		int colorLight = 0;
		int textColor = R.color.callavex_v2_default_grey_dark; // default: dark gray
		int exitBtn = R.drawable.callavex_v2_general_notif_button_exit_grey;
		boolean canShare = false;
		String notificationState = NOTIFICATION_STATE_REMINDER;
		
		// Codes are tested with equals down this chain, so the first exact match wins and an
		// unmatched code keeps every default. The code must be non-null, which the caller ensures
		// by resetting it to the empty string before parsing.
		if(code.equals(CODE_REMINDER_CALIB_TIRES)) {
			
			badgeResource = R.drawable.callavex_v2_general_notif_im_reminder_calibrate_tires;
			notificationState = NOTIFICATION_STATE_REMINDER;
			canShare = true;
			// mStateToGo is a field, not a local. A branch that does not assign it leaves the
			// state chosen for the previous notification shown by this instance, or
			// STATE_SCREEN_HOME if none was chosen.
			mStateToGo = AppState.STATE_SCREEN_HOME;
			
		} else if(code.equals(CODE_REMINDER_BALANCING_ALIGNMENT)) {
			
			badgeResource = R.drawable.callavex_v2_general_notif_im_reminder_balancing_alignment;
			notificationState = NOTIFICATION_STATE_REMINDER;
			mStateToGo = AppState.STATE_SCREEN_HOME;
			
		} else if(code.equals(CODE_REMINDER_RAINY_WEATHER)) {
			
			badgeResource = R.drawable.callavex_v2_general_notif_im_reminder_rainy_weather;
			notificationState = NOTIFICATION_STATE_REMINDER;
			canShare = true;
			mStateToGo = AppState.STATE_SCREEN_HOME;
			
		} else if(code.equals(CODE_REMINDER_FUEL_COST_UP)) {
			
			badgeResource = R.drawable.callavex_v2_general_notif_im_reminder_fuel_cost_up;
			notificationState = NOTIFICATION_STATE_REMINDER;
			canShare = true;
			mStateToGo = AppState.STATE_SCREEN_HOME;
			
		} else if(code.equals(CODE_REMINDER_FUEL_COST_DOWN)) {
			
			badgeResource = R.drawable.callavex_v2_general_notif_im_reminder_fuel_cost_down;
			notificationState = NOTIFICATION_STATE_REMINDER;
			canShare = true;
			mStateToGo = AppState.STATE_SCREEN_HOME;
			
		} else if(code.equals(CODE_REMINDER_GAS)) {
			
			badgeResource = R.drawable.callavex_v2_general_notif_im_reminder_gas;
			notificationState = NOTIFICATION_STATE_REMINDER;
			canShare = true;
			mStateToGo = AppState.STATE_SCREEN_HOME;
			
		} else if(code.equals(CODE_REMINDER_ETHANOL)) {
			
			badgeResource = R.drawable.callavex_v2_general_notif_im_reminder_ethanol;
			notificationState = NOTIFICATION_STATE_REMINDER;
			canShare = true;
			mStateToGo = AppState.STATE_SCREEN_HOME;
			
		} else if(code.equals(CODE_REMINDER_FUEL_CONSUMPTION_HIGH)) {
			
			badgeResource = R.drawable.callavex_v2_general_notif_im_reminder_fuel_consumption_high;
			notificationState = NOTIFICATION_STATE_REMINDER;
			mStateToGo = AppState.STATE_SCREEN_HOME;
			
		} else if(code.equals(CODE_REMINDER_SPEED_HIGH)) {
			
			badgeResource = R.drawable.callavex_v2_general_notif_im_reminder_speed_high;
			notificationState = NOTIFICATION_STATE_REMINDER;
			mStateToGo = AppState.STATE_SCREEN_HOME;
			
		} else if(code.equals(CODE_REMINDER_STOPPED_PERCENTAGE_HIGH)) {
			
			badgeResource = R.drawable.callavex_v2_general_notif_im_reminder_stopped_percentage_high;
			notificationState = NOTIFICATION_STATE_REMINDER;
			mStateToGo = AppState.STATE_SCREEN_HOME;
			
		} else if(code.equals(CODE_REMINDER_VEHICLE_CHECKUP)) {
			
			badgeResource = R.drawable.callavex_v2_general_notif_im_reminder_vehicle_checkup;
			notificationState = NOTIFICATION_STATE_REMINDER;
			mStateToGo = AppState.STATE_SCREEN_HOME;
			
		} else if(code.equals(CODE_REMINDER_OIL_STAINS)) {
			
			badgeResource = R.drawable.callavex_v2_general_notif_im_reminder_oil_stains;
			notificationState = NOTIFICATION_STATE_REMINDER;
			mStateToGo = AppState.STATE_SCREEN_HOME;
			
		} else if(code.equals(CODE_REMINDER_DRIVE_SUMMARY_LAST_TRIP)) {
			
			badgeResource = R.drawable.callavex_v2_general_notif_im_reminder_drive_summary_last_trip;
			notificationState = NOTIFICATION_STATE_REMINDER;
			// Both drive summary reminders send the user to the main stats screen instead of home
			// when OK or exit is pressed.
			mStateToGo = AppState.STATE_SCREEN_MAIN_STATS;
			
		} else if(code.equals(CODE_REMINDER_DRIVE_SUMMARY_YESTERDAY)) {
			
			badgeResource = R.drawable.callavex_v2_general_notif_im_reminder_drive_summary_yesterday;
			notificationState = NOTIFICATION_STATE_REMINDER;
			mStateToGo = AppState.STATE_SCREEN_MAIN_STATS;
			
		} else if(code.equals(CODE_GAME_START)) {
			
			badgeResource = R.drawable.callavex_v2_general_notif_im_game_start;
			bannerResource = R.drawable.callavex_v2_general_notif_im_game_start_banner;
			colorDark = R.color.callavex_v2_default_notif_game_silver_dark;
			colorLight = R.color.callavex_v2_default_notif_game_silver_light;
			notificationState = NOTIFICATION_STATE_GAME;
			canShare = true;
			// Game start keeps the default dark grey text and grey exit button on a silver
			// background. Ranking second does the same, while the other game codes switch both to
			// white.
			mStateToGo = AppState.STATE_SCREEN_MAIN_REPORT;
			
		} else if(code.equals(CODE_GAME_RANKING_POSITION)) {
			
		} else if(code.equals(CODE_GAME_RANKING_FIRST)) {
			
			badgeResource = R.drawable.callavex_v2_general_notif_im_game_ranking_first;
			bannerResource = R.drawable.callavex_v2_general_notif_im_game_ranking_first_banner;
			colorDark = R.color.callavex_v2_default_notif_game_yellow_dark;
			colorLight = R.color.callavex_v2_default_notif_game_yellow_light;
			textColor = R.color.callavex_white;
			// Example: CODE_GAME_RANKING_FIRST gives a yellow dark left half and a yellow light
			// right half. It also gives a white title, texts and share label, a white exit icon,
			// the share row in place of OK, and STATE_SCREEN_MAIN_REPORT as the next screen.
			exitBtn = R.drawable.callavex_v2_general_notif_button_exit_white;
			notificationState = NOTIFICATION_STATE_GAME;
			canShare = true;
			mStateToGo = AppState.STATE_SCREEN_MAIN_REPORT;
			
		} else if(code.equals(CODE_GAME_RANKING_SECOND)) {
			
			badgeResource = R.drawable.callavex_v2_general_notif_im_game_ranking_second;
			bannerResource = R.drawable.callavex_v2_general_notif_im_game_ranking_second_banner;
			colorDark = R.color.callavex_v2_default_notif_game_silver_dark;
			colorLight = R.color.callavex_v2_default_notif_game_silver_light;
			notificationState = NOTIFICATION_STATE_GAME;
			canShare = true;
			mStateToGo = AppState.STATE_SCREEN_MAIN_REPORT;
		
		} else if(code.equals(CODE_GAME_RANKING_THIRD)) {
			
			badgeResource = R.drawable.callavex_v2_general_notif_im_game_ranking_third;
			bannerResource = R.drawable.callavex_v2_general_notif_im_game_ranking_third_banner;
			colorDark = R.color.callavex_v2_default_notif_game_bronze_dark;
			colorLight = R.color.callavex_v2_default_notif_game_bronze_light;
			textColor = R.color.callavex_white;
			exitBtn = R.drawable.callavex_v2_general_notif_button_exit_white;
			notificationState = NOTIFICATION_STATE_GAME;
			canShare = true;
			mStateToGo = AppState.STATE_SCREEN_MAIN_REPORT;
			
		} else if(code.equals(CODE_GAME_GRADE_GENERAL_UP)) {
			
			badgeResource = R.drawable.callavex_v2_general_notif_im_game_grade_general_up;
			bannerResource = R.drawable.callavex_v2_general_notif_im_game_grade_general_up_banner;
			colorDark = R.color.callavex_v2_default_notif_game_green_dark;
			colorLight = R.color.callavex_v2_default_notif_game_green_light;
			textColor = R.color.callavex_white;
			exitBtn = R.drawable.callavex_v2_general_notif_button_exit_white;
			notificationState = NOTIFICATION_STATE_GAME;
			canShare = true;
			mStateToGo = AppState.STATE_SCREEN_MAIN_REPORT;
			
		} else if(code.equals(CODE_GAME_GRADE_GENERAL_DOWN)) {
			
			badgeResource = R.drawable.callavex_v2_general_notif_im_game_grade_general_down;
			bannerResource = R.drawable.callavex_v2_general_notif_im_game_grade_general_down_banner;
			colorDark = R.color.callavex_v2_default_notif_game_red_dark;
			colorLight = R.color.callavex_v2_default_notif_game_red_light;
			textColor = R.color.callavex_white;
			exitBtn = R.drawable.callavex_v2_general_notif_button_exit_white;
			notificationState = NOTIFICATION_STATE_GAME;
			canShare = true;
			mStateToGo = AppState.STATE_SCREEN_MAIN_REPORT;
			
		} else if(code.equals(CODE_GAME_GRADE_ECONOMY_UP)) {
			
			badgeResource = R.drawable.callavex_v2_general_notif_im_game_grade_economy_up;
			bannerResource = R.drawable.callavex_v2_general_notif_im_game_grade_economy_up_banner;
			colorDark = R.color.callavex_v2_default_notif_game_green_dark;
			colorLight = R.color.callavex_v2_default_notif_game_green_light;
			textColor = R.color.callavex_white;
			exitBtn = R.drawable.callavex_v2_general_notif_button_exit_white;
			notificationState = NOTIFICATION_STATE_GAME;
			canShare = true;
			mStateToGo = AppState.STATE_SCREEN_MAIN_REPORT;
			
		} else if(code.equals(CODE_GAME_GRADE_ECONOMY_DOWN)) {
			
			badgeResource = R.drawable.callavex_v2_general_notif_im_game_grade_economy_down;
			bannerResource = R.drawable.callavex_v2_general_notif_im_game_grade_economy_down_banner;
			colorDark = R.color.callavex_v2_default_notif_game_black_dark;
			colorLight = R.color.callavex_v2_default_notif_game_black_light;
			textColor = R.color.callavex_white;
			exitBtn = R.drawable.callavex_v2_general_notif_button_exit_white;
			notificationState = NOTIFICATION_STATE_GAME;
			canShare = true;
			mStateToGo = AppState.STATE_SCREEN_MAIN_REPORT;
			
		} else if(code.equals(CODE_GAME_GRADE_SECURITY_UP)) {
			
			badgeResource = R.drawable.callavex_v2_general_notif_im_game_grade_security_up;
			bannerResource = R.drawable.callavex_v2_general_notif_im_game_grade_security_up_banner;
			colorDark = R.color.callavex_v2_default_notif_game_green_dark;
			colorLight = R.color.callavex_v2_default_notif_game_green_light;
			textColor = R.color.callavex_white;
			exitBtn = R.drawable.callavex_v2_general_notif_button_exit_white;
			notificationState = NOTIFICATION_STATE_GAME;
			canShare = true;
			mStateToGo = AppState.STATE_SCREEN_MAIN_REPORT;
			
		} else if(code.equals(CODE_GAME_GRADE_SECURITY_DOWN)) {
			
			badgeResource = R.drawable.callavex_v2_general_notif_im_game_grade_security_down;
			bannerResource = R.drawable.callavex_v2_general_notif_im_game_grade_security_down_banner;
			colorDark = R.color.callavex_v2_default_notif_game_red_dark;
			colorLight = R.color.callavex_v2_default_notif_game_red_light;
			textColor = R.color.callavex_white;
			exitBtn = R.drawable.callavex_v2_general_notif_button_exit_white;
			notificationState = NOTIFICATION_STATE_GAME;
			canShare = true;
			mStateToGo = AppState.STATE_SCREEN_MAIN_REPORT;
			
		} else if(code.equals(CODE_GAME_GRADE_ABILITY_UP)) {
			
			badgeResource = R.drawable.callavex_v2_general_notif_im_game_grade_ability_up;
			bannerResource = R.drawable.callavex_v2_general_notif_im_game_grade_ability_up_banner;
			colorDark = R.color.callavex_v2_default_notif_game_yellow_dark;
			colorLight = R.color.callavex_v2_default_notif_game_yellow_light;
			textColor = R.color.callavex_white;
			exitBtn = R.drawable.callavex_v2_general_notif_button_exit_white;
			notificationState = NOTIFICATION_STATE_GAME;
			canShare = true;
			mStateToGo = AppState.STATE_SCREEN_MAIN_REPORT;
			
		} else if(code.equals(CODE_GAME_GRADE_ABILITY_DOWN)) {
			
			badgeResource = R.drawable.callavex_v2_general_notif_im_game_grade_ability_down;
			bannerResource = R.drawable.callavex_v2_general_notif_im_game_grade_ability_down_banner;
			colorDark = R.color.callavex_v2_default_notif_game_orange_dark;
			colorLight = R.color.callavex_v2_default_notif_game_orange_light;
			textColor = R.color.callavex_white;
			exitBtn = R.drawable.callavex_v2_general_notif_button_exit_white;
			notificationState = NOTIFICATION_STATE_GAME;
			canShare = true;
			mStateToGo = AppState.STATE_SCREEN_MAIN_REPORT;
			
		} else if(code.equals(CODE_GAME_CHALLENGE_START)) {
			
			badgeResource = R.drawable.callavex_v2_general_notif_im_game_challenge_start;
			bannerResource = R.drawable.callavex_v2_general_notif_im_game_challenge_start_banner;
			colorDark = R.color.callavex_v2_default_notif_game_yellow_dark;
			colorLight = R.color.callavex_v2_default_notif_game_yellow_light;
			textColor = R.color.callavex_white;
			exitBtn = R.drawable.callavex_v2_general_notif_button_exit_white;
			notificationState = NOTIFICATION_STATE_GAME;
			canShare = true;
			mStateToGo = AppState.STATE_SCREEN_MAIN_REPORT;
			
		} else if(code.equals(CODE_MAINTENANCE_OIL_CHANGE_NEAR)) {
			
			badgeResource = R.drawable.callavex_v2_general_notif_im_maintenance_oil_change_near;
			notificationState = NOTIFICATION_STATE_MAINTENANCE;
			// The oil-change codes go to the next-oil-change details screen. The two general
			// maintenance codes below go to the next-maintenance details screen.
			mStateToGo = AppState.STATE_SCREEN_DETAILS_NEXT_OIL_CHANGE;
			
		} else if(code.equals(CODE_MAINTENANCE_OIL_CHANGE_ELAPSED)) {
			
			badgeResource = R.drawable.callavex_v2_general_notif_im_maintenance_oil_change_elapsed;
			notificationState = NOTIFICATION_STATE_MAINTENANCE;
			mStateToGo = AppState.STATE_SCREEN_DETAILS_NEXT_OIL_CHANGE;
			
		} else if(code.equals(CODE_MAINTENANCE_NEAR)) {
			
			badgeResource = R.drawable.callavex_v2_general_notif_im_maintenance_near;
			notificationState = NOTIFICATION_STATE_MAINTENANCE;
			mStateToGo = AppState.STATE_SCREEN_DETAILS_NEXT_MAINTENANCE;
			
		} else if(code.equals(CODE_MAINTENANCE_ELAPSED)) {
			
			badgeResource = R.drawable.callavex_v2_general_notif_im_maintenance_elapsed;
			notificationState = NOTIFICATION_STATE_MAINTENANCE;
			mStateToGo = AppState.STATE_SCREEN_DETAILS_NEXT_MAINTENANCE;
			
		} else if(code.equals(CODE_MAINTENANCE_FAULT_PRESENT)) {
			
		} else if(code.equals(CODE_DRIVER_PROFILE_ROAD)) {
			
		} else if(code.equals(CODE_DRIVER_PROFILE_CITY)) {
			
		} else if(code.equals(CODE_DRIVER_PROFILE_SPEED_HIGH)) {
			
		} else if(code.equals(CODE_DRIVER_PROFILE_STOPPED_PERCENTAGE_HIGH)) {
			
		} else if(code.equals(CODE_DRIVER_PROFILE_FUEL_CONSUMPTION_HIGH)) {
			
		} else if(code.equals(CODE_DRIVER_PROFILE_BAD_DRIVER)) {
			
		} else if(code.equals(CODE_DRIVER_PROFILE_GOOD_DRIVER)) {
			
		}
		
		// Both badge views get the same drawable, and only one of them is made visible further
		// down.
		mImBadgeNormal.setImageResource(badgeResource);
		mImBadgeGame.setImageResource(badgeResource);
		
		// Exactly one of the two rows is visible: share when the branch allowed sharing, otherwise
		// OK. Example: CODE_REMINDER_SPEED_HIGH leaves canShare false, so the OK row shows and the
		// share row is hidden.
		if(canShare) {
			mLyShare.setVisibility(View.VISIBLE);
			mLyOk.setVisibility(View.GONE);
		} else {
			mLyShare.setVisibility(View.GONE);
			mLyOk.setVisibility(View.VISIBLE);
		}
		
		// The reminder layout only toggles the badges and restores no colours. Colours that an
		// earlier game or maintenance notification set on these views stay in place when the same
		// view is repopulated on a later resume.
		if(notificationState.equals(NOTIFICATION_STATE_REMINDER)) {
			
			mImBadgeNormal.setVisibility(View.VISIBLE);
			mImBadgeGame.setVisibility(View.GONE);
		
		} else if(notificationState.equals(NOTIFICATION_STATE_MAINTENANCE)) {
			
			mImBadgeNormal.setVisibility(View.VISIBLE);
			mImBadgeGame.setVisibility(View.GONE);
			// Maintenance turns the title and OK label orange and swaps the separator and OK icon.
			// It leaves the body text colours and the exit icon untouched.
			mTvTitle.setTextColor(getResources().getColor(R.color.callavex_v2_default_notif_maintenance_orange));
			mImSeparator.setImageResource(R.drawable.callavex_v2_general_notif_separator_salmon);
			mIbOk.setImageResource(R.drawable.callavex_v2_general_notif_button_ok_grey);
			mTvOkLabel.setTextColor(getResources().getColor(R.color.callavex_v2_default_notif_maintenance_orange));
		
		} else if(notificationState.equals(NOTIFICATION_STATE_GAME)) {
			
			mImBadgeNormal.setVisibility(View.GONE);
			mImBadgeGame.setVisibility(View.VISIBLE);
			
			// Banners are made visible only here, and no branch hides them again.
			mImBannerLeft.setVisibility(View.VISIBLE);
			mImBannerRight.setVisibility(View.VISIBLE);
			mImBannerLeft.setImageResource(bannerResource);
			mImBannerRight.setImageResource(bannerResource);
			
			// getColor needs a real colour id. Every game branch sets both colorDark and
			// colorLight, so the 0 defaults never reach these calls.
			mBackgroundLeft.setBackgroundColor(getResources().getColor(colorDark));
			mBackgroundRight.setBackgroundColor(getResources().getColor(colorLight));
			
			// textColor is dark grey by default and white for most game codes. The OK label is not
			// recoloured because every game branch sets canShare, which hides the OK row.
			mTvTitle.setTextColor(getResources().getColor(textColor));
			mTvTextTop.setTextColor(getResources().getColor(textColor));
			mTvTextBottom.setTextColor(getResources().getColor(textColor));
        	mTvShareLabel.setTextColor(getResources().getColor(textColor));
        	
        	// White for most game codes and grey by default, matching the text colour chosen
        	// above.
        	mIbExit.setImageResource(exitBtn);
		
		} else if(notificationState.equals(NOTIFICATION_STATE_DRIVER_PROFILE)) {
			
			mImBadgeNormal.setVisibility(View.VISIBLE);
			mImBadgeGame.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Share the fragment "screenshot".
	 */
	private void shareImage() {
		// The screenshot is taken first. When the bitmap is null, no file is written and no
		// chooser opens.
		Bitmap b = getScreenShot();
		
		Intent share = new Intent(Intent.ACTION_SEND);
		
		// The MIME type makes the chooser offer apps that accept PNG images, matching the
		// compression format used below.
		share.setType("image/png");
		
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		
		if(b != null) {
			// Quality 100 is required by the call, but PNG compression is lossless and ignores it.
			// The whole image is buffered in memory before anything touches the file.
			b.compress(Bitmap.CompressFormat.PNG, 100, bytes);
			
			// The file has a fixed name in the root of external storage, so each share overwrites
			// the previous screenshot.
			File f=new File(Environment.getExternalStorageDirectory() + File.separator + "callavex.png");
		    
		    try {
		    	// createNewFile returns false when the file already exists. That result is not
		    	// checked because the FileOutputStream below creates or truncates the file anyway.
		    	f.createNewFile();
		    	
		    	// Any IOException from creating, opening or writing the file is printed, and the
		    	// chooser is then not started.
		    	FileOutputStream fo = new FileOutputStream(f);
			    fo.write(bytes.toByteArray());
			    fo.close();

			    // Shared only once the image is written.
			    share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+ f.toString()));
			
			    // The chooser is titled from a string resource and asks the user to pick the
			    // receiving app on every share.
			    startActivity(Intent.createChooser(share, getString(R.string.general_notifications_intent_share)));
		    } catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * Create a bitmap from the fragment view drawing cache.
	 * 
	 * @return The fragment "screenshot"
	 */
	private Bitmap getScreenShot() {
	    // getView returns the view created in onCreateView, so this must run while that view
	    // exists, as it does when called from the share click handler.
	    View screenView = this.getView();
	    
	    // The drawing cache makes the view render into a bitmap that getDrawingCache can return.
	    screenView.setDrawingCacheEnabled(true);
	    
	    // The bitmap is built from the cache while the cache is still enabled, because the next
	    // line turns the cache off.
	    Bitmap bitmap = Bitmap.createBitmap(screenView.getDrawingCache());
	    
	    // Turning the cache off again releases it, so the view does not hold an extra bitmap
	    // between shares.
	    screenView.setDrawingCacheEnabled(false);
	    
	    return bitmap;
	}
    
    /**
     * The interface that needs to be implemented by the Main Activity.
     */
    public interface GeneralNotificationsListener {
        /**
         * Called by both OK and exit with the screen picked by setImageAndLayout, or
         * STATE_SCREEN_HOME when no branch has set one yet.
         */
        public void onGeneralNotificationsClickOk(AppState stateToGo);
    }
}
