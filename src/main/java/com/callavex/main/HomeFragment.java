/*
 * Home screen fragment that shows summary figures from locally stored data and forwards every
 * button tap to the host activity. The host must implement HomeFragmentListener, which onAttach
 * stores; onCreateView binds the views and keeps the application context, then onViewCreated asks
 * for runtime permissions and wires the click handlers. Each onResume re-reads the connection
 * flag, the unread chat count and the stored home info JSON, and refreshes the labels. Permission
 * answers come back through onRequestPermissionsResult, which may chain one further request for
 * storage access.
 */
package com.callavex.main;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.callavex.datastorage.InfoStorage;
import com.callavex.ui.TypefaceTextView;
import com.callavex.utils.ChatUtils;
import com.callavex.utils.DateUtils;

import org.json.JSONObject;

/**
 * Fragment that holds its view references in fields and relies on them being bound in onCreateView
 * before initialize or populateHomeFragment run.
 */
public class HomeFragment extends Fragment {
    /**
     * Navigation buttons that open full screens through the listener.
     */
    private ImageButton mIbNavReport         ;
    private ImageButton mIbNavStats          ;
    private ImageButton mIbNavCarStatus      ;
    private ImageButton mIbNavDynamics       ;
    private ImageButton mIbNavSettings       ;
    private ImageButton mIbNavAssistant      ;

    /**
     * Buttons on the summary tiles that open popups through the listener.
     */
    private ImageButton mIbGrade             ;
    private ImageButton mIbMonthlyCost       ;
    private ImageButton mIbMaintenanceDate   ;
    private ImageButton mIbScore             ;

    private ImageView   mImNavCarStatusNotification  ;
    private TypefaceTextView      mTvChatMessages            ;
    private TypefaceTextView      mTvGrade                   ;
    private TypefaceTextView      mTvScore                   ;
    private TypefaceTextView      mTvMaintenanceDate         ;
    private TypefaceTextView      mTvWeeklyCost              ;
    private TypefaceTextView      mTvMonthlyCostLabel        ;
    private TypefaceTextView      mTvNavDynamicsTitle        ;

    /**
     * Host callbacks, the creation bundle and the context shared by initialize,
     * populateHomeFragment and setConnectionStatus.
     */
    private RelativeLayout mLyData;
    private HomeFragmentListener mHomeFragmentListener;
    private Bundle mArguments;
    private Context mContext;

    /**
     * Request codes passed to requestPermissions; onRequestPermissionsResult tells the requests
     * apart by these values.
     */
    private static final int PERMISSION_REQUEST_ALL = 123;
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    private static final int PERMISSION_REQUEST_WRITE_STORAGE = 3;
    private static final int PERMISSION_REQUEST_WRITE_CONTACT = 4;

    /**
     * Builds the fragment with its page number and title stored under the keys "someInt" and
     * "someTitle", so they are restored with the fragment's arguments.
     */
    public static HomeFragment newInstance(int page, String title) {
        HomeFragment homeFragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putInt("someInt", page);
        args.putString("someTitle", title);
        homeFragment.setArguments(args);
        return homeFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement HomeFragmentListener; if the cast fails the field
            // stays null and any later button tap would throw.
            mHomeFragmentListener = (HomeFragmentListener) activity;
        } catch (ClassCastException e) {

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the bundle that newInstance set.
        mArguments = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Application context outlives the activity, so keeping it in a field does not hold on to
        // the activity.
        mContext                         =  getActivity().getApplicationContext()          ;
        View v                           =  inflater.inflate(R.layout.fragment_home, parent, false);

        mLyData                          =  v.findViewById(R.id.homeLyData)                ;
        mIbNavReport                     =  v.findViewById(R.id.homeIbNavReport)           ;
        mIbNavStats                      =  v.findViewById(R.id.homeIbNavStats)            ;
        mIbNavCarStatus                  =  v.findViewById(R.id.homeIbNavCarStatus)        ;
        mIbNavDynamics                   =  v.findViewById(R.id.homeIbNavDynamics)         ;
        mTvNavDynamicsTitle              = (TypefaceTextView)v.findViewById(R.id.homeTvDynamics)          ;
        mIbNavSettings                   =  v.findViewById(R.id.homeIbNavSettings)         ;
        mTvChatMessages                  =  v.findViewById(R.id.homeTvChatMessages)        ;
        mIbNavAssistant                  =  v.findViewById(R.id.homeIbNavAssistant)        ;
        mImNavCarStatusNotification      =  v.findViewById(R.id.homeIbNavCarStatusNotification)        ;
        mTvGrade                         =  v.findViewById(R.id.homeTvGrade)               ;
        mTvWeeklyCost                    =  v.findViewById(R.id.homeTvWeeklyCost)          ;
        mTvMonthlyCostLabel              =  v.findViewById(R.id.homeTvWeeklyCostLabel)     ;
        mTvMaintenanceDate               =  v.findViewById(R.id.homeTvMaintenanceDate)     ;
        mTvScore                         =  v.findViewById(R.id.homeTvScore)               ;
        mIbGrade                         =  v.findViewById(R.id.homeIbGrade)               ;
        mIbMonthlyCost                   =  v.findViewById(R.id.homeIbMonthlyCost)         ;
        mIbMaintenanceDate               =  v.findViewById(R.id.homeIbMaintenanceDate)     ;
        mIbScore                         =  v.findViewById(R.id.homeIbScore)               ;

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Permissions are requested before the click handlers are wired; both run each time the
        // view is created.
        askCoarseLocation();
        initialize();
    }

    /**
     * Callbacks the host activity supplies, one per button: six open screens and four open popups.
     */
    public interface HomeFragmentListener {
        public void onHomeGoToReportScreen();
        public void onHomeGoToStatsScreen();
        public void onHomeGoToCarStatusScreen();
        public void onHomeGoToDynamicsScreen();
        public void onHomeGoToSettingsScreen();
        public void onHomeGoToAssistantScreen();
        public void onHomeGoToPerformancePopupScreen();
        public void onHomeGoToCostsPopupScreen();
        public void onHomeGoToMaintenancePopupScreen();
        public void onHomeGoToScorePopupScreen();
    }


    public void askCoarseLocation() {
        // Runtime permission prompts exist only from API 23 (M); on older versions nothing is
        // requested here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // None granted yet: ask for all at once, otherwise ask only for the missing ones
            if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)               &&
                    !hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)             &&
                    !hasPermission(android.Manifest.permission.WRITE_CONTACTS))      {
                // One combined request under PERMISSION_REQUEST_ALL; the location permission is
                // first in the array, so its result lands in grantResults[0].
                requestPermissions(
                        new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION   ,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE ,
                                Manifest.permission.WRITE_CONTACTS         },
                        PERMISSION_REQUEST_ALL);
            } else    {

                // Each missing permission gets its own request with its own code, so three
                // separate prompts can follow when two or more are missing.
                if ((!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)))  {
                    requestPermissions(
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            PERMISSION_REQUEST_COARSE_LOCATION);
                }

                if ((!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                    requestPermissions(
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            PERMISSION_REQUEST_WRITE_STORAGE);
                }

                if((ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_CONTACTS)) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{android.Manifest.permission.WRITE_CONTACTS},
                            PERMISSION_REQUEST_WRITE_CONTACT);
                }
            }

        }
    }

    /**
     * Check if an app has been granted a particular permission.
     *
     * @param permission The permission to check
     * @return {@code true} if the permission has been granted to this app
     */
    private boolean hasPermission(String permission) {
        return (ActivityCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_GRANTED);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the location and combined codes are handled; answers for the storage and contacts
        // codes fall through the switch with no action.
        switch (requestCode) {

            case PERMISSION_REQUEST_COARSE_LOCATION:
            case PERMISSION_REQUEST_ALL:
            {
                // An empty grantResults array counts as refused. For the combined request, index 0
                // is the location answer, so storage and contacts answers are not looked at here.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)  {
                    Log.d(MainActivity.class.getSimpleName(), "coarse location permission granted");
                    // After location is granted, storage is asked for again if it is still
                    // missing, under its own code, which this switch does not handle.
                    if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        requestPermissions(
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                PERMISSION_REQUEST_WRITE_STORAGE);
                    }

                } else {
                    // Refusal shows an information dialog with only an OK button; nothing is asked
                    // again.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Functionality limited");
                    builder.setMessage("Since location access has not been granted, this app will not be able to discover beacons when in the background.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.show();
                }
            }
        }
    }

    public void initialize() {
        // Marks in storage that the first connection succeeded, each time the view is created.
        InfoStorage.setDeviceInitialConnectionOk(true, mContext);
        // Each handler calls the listener at tap time, so a null listener only fails when a button
        // is pressed.
        mIbNavReport    .setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {mHomeFragmentListener.onHomeGoToReportScreen()   ;}});
        mIbNavStats     .setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {mHomeFragmentListener.onHomeGoToStatsScreen()    ;}});
        mIbNavCarStatus .setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {mHomeFragmentListener.onHomeGoToCarStatusScreen();}});
        mIbNavDynamics  .setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {mHomeFragmentListener.onHomeGoToDynamicsScreen();}});
        mIbNavSettings  .setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {mHomeFragmentListener.onHomeGoToSettingsScreen() ;}});
        mIbNavAssistant .setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {mHomeFragmentListener.onHomeGoToAssistantScreen();}});

        mIbGrade        .setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {mHomeFragmentListener.onHomeGoToPerformancePopupScreen();}});
        mIbMonthlyCost  .setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {mHomeFragmentListener.onHomeGoToCostsPopupScreen()      ;}});
        mIbMaintenanceDate.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {mHomeFragmentListener.onHomeGoToMaintenancePopupScreen();}});
        mIbScore        .setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {mHomeFragmentListener.onHomeGoToScorePopupScreen()    ;}});
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing in onResume makes the labels show changes stored while another screen was in
        // front.
        populateHomeFragment();
    }

    private void populateHomeFragment() {
        // Updates the dynamics button first, then the chat badge, then the figures from the home
        // info JSON.
        setConnectionStatus();

        // A null count hides the badge; any other value is shown as given.
        String unreadMessages = ChatUtils.getNumberOfUnreadMessages();

        if (unreadMessages != null) {
            mTvChatMessages.setVisibility(View.VISIBLE);
            mTvChatMessages.setText(unreadMessages);
        } else {
            mTvChatMessages.setVisibility(View.GONE);
        }

        // Values are shown only for keys present, so a missing key leaves that label with its
        // previous or layout text.
        JSONObject homeInfo = InfoStorage.loadHomeInfo(mContext);

        // Any exception while reading a value stops the remaining updates: if "grade" is not a
        // number, the cost, maintenance and score labels are left unchanged.
        try {
            if (homeInfo.has("grade")) {
                // Stored grade is multiplied by ten and shown with one decimal, for example 0.85
                // becomes 8.5, with the separator set by the default locale.
                double grade = homeInfo.getDouble("grade") * 10;
                mTvGrade.setText(String.format("%.1f", (grade)));
            }

            if (homeInfo.has("date")) {
                String homeInfoDate = homeInfo.getString("date");
                DateUtils.getMonthFromIsoDate(homeInfoDate);
            }

            if (homeInfo.has("weekly_cost")) {
                double weeklyCost = homeInfo.getDouble("weekly_cost");
                // Currency prefix from resources plus two decimals, for example 12.5 becomes the
                // prefix followed by 12.50.
                mTvWeeklyCost.setText(getString(R.string.home_unity_money) + String.format("%.2f", weeklyCost));
            }

            if (homeInfo.has("maintenance_date")) {
                String maintenanceDate = homeInfo.getString("maintenance_date");

                if (maintenanceDate != null) {
                    // The literal text "null" means no date is known yet and shows the updating
                    // message.
                    if (!maintenanceDate.equals("null")) {
                        String startDate = DateUtils.toIsoFormatDate(System.currentTimeMillis());
                        String endDate = maintenanceDate;
                        // Days from today to the maintenance date; above 180, for example 200,
                        // shows the far away message, while 180 or fewer shows the date in slashed
                        // form.
                        if (DateUtils.getDayCount(startDate, endDate) > 180) {
                            mTvMaintenanceDate.setText(getString(R.string.home_maintenance_is_far_away));
                        } else {
                            mTvMaintenanceDate.setText(DateUtils.getSlashedDate(maintenanceDate));
                        }

                    } else {
                        mTvMaintenanceDate.setText(getString(R.string.home_maintenance_updating));
                    }
                }
            }

            if (homeInfo.has("score")) {
                int score = homeInfo.getInt("score");
                // Points prefix from resources followed by the integer score.
                mTvScore.setText(getString(R.string.home_unity_points) + score);
            }

        } catch (Exception e) {}
    }

    /**
     * Swaps the dynamics icon and title between connected and not connected, based on the flag
     * kept in storage.
     */
    public void setConnectionStatus() {
        // Public method may run before onCreateView has bound the views; the null check skips the
        // update then, and the title view is bound together with this button.
        if (mIbNavDynamics != null) {
            boolean isDeviceConnected = InfoStorage.getIsDeviceConnected(mContext);

            if (isDeviceConnected) {
                mIbNavDynamics.setImageResource(R.drawable.callavex_v2_home_nav_dynamics);
                mTvNavDynamicsTitle.setText(getString(R.string.screen_name_dynamics_on_no_caps));

            } else {
                mIbNavDynamics.setImageResource(R.drawable.callavex_v2_home_nav_dynamics_not_connected);
                mTvNavDynamicsTitle.setText(getString(R.string.screen_name_dynamics_off_no_caps));
            }
        }
    }
}
