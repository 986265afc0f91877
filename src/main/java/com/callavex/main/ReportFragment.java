/*
 * Displays a report screen built from two JSON objects kept by InfoStorage: a grade report and a
 * challenge report. onCreateView inflates the layout, stores every view it needs in fields, keeps
 * the application context, and makes the progress bars display-only. On each onResume,
 * populateReportFragment reloads both objects and switches each section between its data container
 * and its no-data placeholder. It then fills the grade text, trend arrow, arc and three skill
 * bars, and after that the challenge title, tips, progress and skill colors. The view fields and
 * mContext must be set before populateReportFragment runs, or its view and storage calls fail.
 */
package com.callavex.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.callavex.datastorage.InfoStorage;
import com.callavex.ui.TypefaceTextView;
import com.triggertrap.seekarc.SeekArc;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportFragment extends Fragment {

	/**
	 * Sweep of a full circle. A grade of 10 fills the whole arc, and lower grades fill a
	 * proportional share of it.
	 */
	private static final int				MAX_GRADE_ANGLE			= 360;

	private Thread							updateThread;
	/**
	 * Application context, not the activity. It is set in onCreateView and passed to InfoStorage
	 * on every reload.
	 */
	private Context							mContext;
	private Bundle							mArguments;

	private LinearLayout					mLyMain;
	private RelativeLayout					mLyGradeMain;
	private RelativeLayout					mLyGradeNoData;
	private TypefaceTextView				mTvWeekInterval;
	private TypefaceTextView				mTvGradeGeneral;
	private SeekArc							mArcGradeGeneral;
	private TypefaceTextView				mTvGradeGeneralDiff;
	private ImageView						mImGradeGeneralDiff;

	private SeekBar							mPbEconomy;
	private SeekBar							mPbAbility;
	private SeekBar							mPbSecurity;

	private RelativeLayout					mLyChallengeMain;
	private RelativeLayout					mLyChallengeNoData;

	private RelativeLayout					mLyChallengeTitle;
	private ImageView						mImSkillBadgeLeft;
	private ImageView						mImSkillBadgeRight;
	private TypefaceTextView				mTvSkillCategory;
	private LinearLayout					mLyChallengeDark;
	private LinearLayout					mLyChallengeLight;
	private TypefaceTextView				mTvChallengeTextTop;
	private SeekBar							mPbChallengeProgress;
	private TypefaceTextView				mTvChallengeProgressPercentage;
	private TypefaceTextView				mTvChallengeTextBottom;

	/**
	 * Builds the fragment with its arguments bundle. The bundle is attached through setArguments
	 * before the fragment is added, so it survives recreation and is read back in onCreate under
	 * the same "someInt" and "someTitle" keys.
	 */
	public static ReportFragment newInstance( final int page, final String title ) {
		ReportFragment fragmentFirst = new ReportFragment();
		Bundle args = new Bundle();
		args.putInt( "someInt", page );
		args.putString( "someTitle", title );
		fragmentFirst.setArguments( args );
		return fragmentFirst;
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		mArguments = getArguments();
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState ) {
		// Uses the application context so the stored context does not hold a reference to the
		// activity.
		mContext = getActivity().getApplicationContext();
		View mView = inflater.inflate( R.layout.fragment_main_report, parent, false );
		mLyMain = (LinearLayout) mView.findViewById( R.id.reportContainerMain );
		mLyGradeMain = (RelativeLayout) mView.findViewById( R.id.reportContainerGradeMain );
		mLyGradeNoData = (RelativeLayout) mView.findViewById( R.id.reportContainerGradeMainNoData );
		mTvWeekInterval = (TypefaceTextView) mView.findViewById( R.id.reportGradeTvDate );
		mTvGradeGeneral = (TypefaceTextView) mView.findViewById( R.id.reportGradeTvGradeGeneral );
		mArcGradeGeneral = (SeekArc) mView.findViewById( R.id.reportGradeArcGeneral );
		mTvGradeGeneralDiff = (TypefaceTextView) mView.findViewById( R.id.reportTvGradeDiff );
		mImGradeGeneralDiff = (ImageView) mView.findViewById( R.id.reportImGradeDiff );
		mPbEconomy = (SeekBar) mView.findViewById( R.id.reportPbSkillEconomy );
		mPbAbility = (SeekBar) mView.findViewById( R.id.reportPbSkillAbility );
		mPbSecurity = (SeekBar) mView.findViewById( R.id.reportPbSkillSecurity );

		mLyChallengeMain = (RelativeLayout) mView.findViewById( R.id.reportContainerChallengeMain );
		mLyChallengeNoData = (RelativeLayout) mView.findViewById( R.id.reportContainerChallengeMainNoData );

		mLyChallengeTitle = (RelativeLayout) mView.findViewById( R.id.reportChallengeLyTitleContainer );
		mImSkillBadgeLeft = (ImageView) mView.findViewById( R.id.reportImSkillBadgeLeft );
		mImSkillBadgeRight = (ImageView) mView.findViewById( R.id.reportImSkillBadgeRight );
		mTvSkillCategory = (TypefaceTextView) mView.findViewById( R.id.reportChallengeTvSkillCategory );
		mLyChallengeDark = (LinearLayout) mView.findViewById( R.id.reportChallengeLyDark );
		mLyChallengeLight = (LinearLayout) mView.findViewById( R.id.reportChallengeLyLight );
		mTvChallengeTextTop = (TypefaceTextView) mView.findViewById( R.id.reportChallengeTvTextTop );
		mPbChallengeProgress = (SeekBar) mView.findViewById( R.id.reportChallengePbProgress );
		mTvChallengeProgressPercentage = (TypefaceTextView) mView.findViewById( R.id.reportChallengeTvProgressAchieved );
		mTvChallengeTextBottom = (TypefaceTextView) mView.findViewById( R.id.reportChallengeTvTextBottom );

		// Runs after every view field is bound, because initialize attaches listeners to four of
		// them.
		initialize();

		return mView;
	}

	/**
	 * Each listener returns true, so it consumes every touch event before the SeekBar can handle
	 * it. The user cannot drag the thumbs, while setProgress calls from code still move them.
	 */
	public void initialize() {
		// STOP PROGRESS BARS INPUT (MOVEMENT)
		mPbChallengeProgress.setOnTouchListener( new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch( View v, MotionEvent event ) {
				return true;
			}
		} );
		mPbEconomy.setOnTouchListener( new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch( View v, MotionEvent event ) {
				return true;
			}
		} );
		mPbAbility.setOnTouchListener( new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch( View v, MotionEvent event ) {
				return true;
			}
		} );
		mPbSecurity.setOnTouchListener( new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch( View v, MotionEvent event ) {
				return true;
			}
		} );

	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState ) {
		super.onActivityCreated( savedInstanceState );
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume, not only on creation, so data stored while the fragment was
		// paused appears when it returns.
		populateReportFragment();
	}

	/**
	 * The challenge section depends on the grade section. Challenge content shows only when both
	 * objects exist. The challenge placeholder shows only when grade data exists but challenge
	 * data does not. Without grade data, both challenge containers stay hidden whatever storage
	 * holds.
	 */
	public void populateReportFragment() {
		boolean hasGradeData = false;
		boolean hasChallengeData = false;

		final JSONObject storedGrade = InfoStorage.loadReportGrade( mContext );
		final JSONObject storedChallenge = InfoStorage.loadReportChallenge( mContext );

		hasGradeData = ( storedGrade != null );
		hasChallengeData = ( storedChallenge != null );

		if( hasGradeData ) {
			mLyGradeMain.setVisibility( View.VISIBLE );
			mLyGradeNoData.setVisibility( View.GONE );

			setupReportGrade( storedGrade );
		} else {
			mLyGradeMain.setVisibility( View.GONE );
			mLyGradeNoData.setVisibility( View.VISIBLE );

			// These two lines are set again by the challenge block below, which reaches the same
			// GONE/GONE state whenever grade data is missing.
			mLyChallengeMain.setVisibility( View.GONE );
			mLyChallengeNoData.setVisibility( View.GONE );
		}

		if( hasChallengeData ) {
			if( hasGradeData ) {
				mLyChallengeMain.setVisibility( View.VISIBLE );
				mLyChallengeNoData.setVisibility( View.GONE );

				setupReportChallenge( storedChallenge );
			} else {
				mLyChallengeMain.setVisibility( View.GONE );
				mLyChallengeNoData.setVisibility( View.GONE );
			}
		} else {
			if( hasGradeData ) {
				mLyChallengeMain.setVisibility( View.GONE );
				mLyChallengeNoData.setVisibility( View.VISIBLE );
			} else {
				mLyChallengeMain.setVisibility( View.GONE );
				mLyChallengeNoData.setVisibility( View.GONE );
			}
		}

	}

	/**
	 * Values are scaled from stored fractions. For example, main 0.75 gives a grade of 7.5, and a
	 * skill current of 0.42 gives progress 42.
	 */
	private void setupReportGrade( final JSONObject storedGrade ) {
		double gradeGeneral = 0;
		double gradeGeneralDiff = 0;
		double gradeEconomy = 0;
		double gradeAbility = 0;
		double gradeSecurity = 0;

		// The reads run in order, so a missing key or non-number stops the block at that read.
		// Values read before it keep their parsed numbers, and every later value stays 0, which
		// then shows as 0.0 and empty bars.
		try {
			// HAS GRADE INFORMATION STORED
			gradeGeneral = storedGrade.getJSONObject( "grade" ).getDouble( "main" ) * 10;
			gradeGeneralDiff = storedGrade.getJSONObject( "grade" ).getDouble( "difference" ) * 10;
			gradeEconomy = storedGrade.getJSONObject( "grade" ).getJSONObject( "detail" ).getJSONObject( "economy" ).getDouble( "current" ) * 100;
			gradeAbility = storedGrade.getJSONObject( "grade" ).getJSONObject( "detail" ).getJSONObject( "ability" ).getDouble( "current" ) * 100;
			gradeSecurity = storedGrade.getJSONObject( "grade" ).getJSONObject( "detail" ).getJSONObject( "security" ).getDouble( "current" ) * 100;
			storedGrade.getLong( "updated" );
		} catch( JSONException e ) {

		}

		// SET TEXT
		mTvGradeGeneral.setText( "" + String.format( "%.1f", gradeGeneral ) );
		// Only the magnitude is printed, because the arrow icon carries the sign. A difference of
		// -0.03 becomes -0.3, shown as "0.3" with the down arrow. String.format uses the default
		// locale, so the decimal separator may be a comma.
		mTvGradeGeneralDiff.setText( "" + String.format( "%.1f", Math.abs( gradeGeneralDiff ) ) );
		if( gradeGeneralDiff > 0 ) {
			// UP
			mImGradeGeneralDiff.setVisibility( View.VISIBLE );
			mImGradeGeneralDiff.setImageResource( R.drawable.callavex_v2_report_ic_grade_up );
		} else if( gradeGeneralDiff == 0 ) {
			// EQUAL
			mImGradeGeneralDiff.setVisibility( View.INVISIBLE );
		} else {
			// DOWN
			mImGradeGeneralDiff.setVisibility( View.VISIBLE );
			mImGradeGeneralDiff.setImageResource( R.drawable.callavex_v2_report_ic_grade_down );
		}

		// SET ARC (GENERAL GRADE)
		mArcGradeGeneral.setSweepAngle( (int) ( MAX_GRADE_ANGLE * gradeGeneral / 10 ) );
		mArcGradeGeneral.invalidate();

		// SET PROGRESS BARS (SKILLS)
		mPbEconomy.setProgress( (int) gradeEconomy );
		mPbAbility.setProgress( (int) gradeAbility );
		mPbSecurity.setProgress( (int) gradeSecurity );

	}

	/**
	 * As in the grade setup, a failed read leaves every later field at its default. An empty title
	 * and tips, 0 percent, and an empty id match none of the skill branches below.
	 */
	private void setupReportChallenge( final JSONObject storedChallenge ) {
		String title_text = "";
		String tips_text = "";
		double challengePercentage = 0;
		String challengeId = "";

		try {
			title_text = storedChallenge.getJSONObject( "challenge" ).getJSONObject( "summary" ).getString( "title" );
			tips_text = storedChallenge.getJSONObject( "challenge" ).getJSONObject( "summary" ).getString( "tips" );
			challengePercentage = storedChallenge.getJSONObject( "grade" ).getDouble( "percentage_already_reached" ) * 100;
			challengeId = storedChallenge.getString( "id" );
			storedChallenge.getLong( "updated" );
		} catch( JSONException e ) {

		}

		mTvChallengeTextTop.setText( title_text );

		mPbChallengeProgress.setProgress( (int) challengePercentage );
		// The truncated percentage is joined with a localized suffix. A stored 0.5 shows as 50
		// followed by that string.
		mTvChallengeProgressPercentage.setText( (int) challengePercentage + getString( R.string.report_challenge_percentage_completed ) );
		mTvChallengeTextBottom.setText( tips_text );

		// SET COLORS BASED ON SKILL
		if( challengeId.contains( "ability" ) ) {
			// Resources.getColor(int) without a theme is deprecated on newer API levels but still
			// returns the color.
			mLyChallengeTitle.setBackgroundColor( getResources().getColor( R.color.callavex_v2_report_grade_color_ability_top ) );
			mLyChallengeMain.setBackgroundColor( getResources().getColor( R.color.callavex_v2_report_grade_color_ability_light ) );

			mImSkillBadgeLeft.setVisibility( View.VISIBLE );
			mImSkillBadgeLeft.setImageResource( R.drawable.callavex_v2_report_badge_skill_ability );
			mImSkillBadgeRight.setVisibility( View.VISIBLE );
			mImSkillBadgeRight.setImageResource( R.drawable.callavex_v2_report_badge_skill_ability );

			mTvSkillCategory.setVisibility( View.VISIBLE );
			mTvSkillCategory.setText( getString( R.string.report_grade_label_skill_ability_no_caps ) );
		} else if( challengeId.contains( "security" ) ) {
			mLyChallengeTitle.setBackgroundColor( getResources().getColor( R.color.callavex_v2_report_grade_color_security_top ) );
			mLyChallengeMain.setBackgroundColor( getResources().getColor( R.color.callavex_v2_report_grade_color_security_light ) );

			mImSkillBadgeLeft.setVisibility( View.VISIBLE );
			mImSkillBadgeLeft.setImageResource( R.drawable.callavex_v2_report_badge_skill_security );
			mImSkillBadgeRight.setVisibility( View.VISIBLE );
			mImSkillBadgeRight.setImageResource( R.drawable.callavex_v2_report_badge_skill_security );

			mTvSkillCategory.setVisibility( View.VISIBLE );
			mTvSkillCategory.setText( getString( R.string.report_grade_label_skill_security_no_caps ) );
		} else if( challengeId.contains( "economy" ) ) {
			mLyChallengeTitle.setBackgroundColor( getResources().getColor( R.color.callavex_v2_report_grade_color_economy_top ) );
			mLyChallengeMain.setBackgroundColor( getResources().getColor( R.color.callavex_v2_report_grade_color_economy_light ) );

			mImSkillBadgeLeft.setVisibility( View.VISIBLE );
			mImSkillBadgeLeft.setImageResource( R.drawable.callavex_v2_report_badge_skill_economy );
			mImSkillBadgeRight.setVisibility( View.VISIBLE );
			mImSkillBadgeRight.setImageResource( R.drawable.callavex_v2_report_badge_skill_economy );

			mTvSkillCategory.setVisibility( View.VISIBLE );
			mTvSkillCategory.setText( getString( R.string.report_grade_label_skill_economy_no_caps ) );
		}
	}

	public interface ReportFragmentListener {
	}
}
