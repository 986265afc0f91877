/*
 * Drives a device setup screen that shows one of four containers at a time: the connect prompt,
 * the connecting progress, the error view or the success view. The host activity is reached
 * through SetupDeviceListener for button presses and drives progress by calling the public show
 * methods. When the view is created, stored user info is loaded; if it holds a vehicle object, a
 * dialog asks about that vehicle, and the answers either save its data and show the connect
 * prompt, show a second dialog, or close the activity. setConnectionState recolors the car, device
 * and smartphone icons step by step. Its last step stores the success flag in InfoStorage and
 * switches to the success view.
 */
package com.callavex.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callavex.datastorage.InfoStorage;

import org.json.JSONException;
import org.json.JSONObject;

public class SetupDeviceConnectionFragment extends Fragment {
    /**
     * Steps passed to setConnectionState; each higher step turns green everything the lower one
     * does, plus more of the car, device and smartphone chain.
     */
    private static final int CONNECTION_STATE_NONE = 0;
    private static final int CONNECTION_STATE_CAR_DEVICE = 1;
    private static final int CONNECTION_STATE_DEVICE_SMARTPHONE = 2;

    /**
     * Each value makes exactly one of the four containers visible in setFragmentState and hides
     * the other three.
     */
    private static final int FRAGMENT_STATE_CONNECT = 0;
    private static final int FRAGMENT_STATE_CONNECTING = 1;
    private static final int FRAGMENT_STATE_CONNECTED = 2;
    private static final int FRAGMENT_STATE_ERROR = 3;

    /**
     * The host activity must implement this. The fragment only forwards presses: connect (also
     * reused by try again when no device was found), ok on the success view, buy device, and
     * reconnect after a connection error.
     */
    public interface SetupDeviceListener{
        public void onSetupDeviceConnectionClick();
        public void onSetupDeviceConnectionOk();
        public void onSetupDeviceConnectionBuyDevice();
        public void onSetupDeviceConnectionReconnect();
    }

    /**
     * Application context captured in onCreateView. Every InfoStorage call passes it, so the show
     * methods that use it need the view to have been created first.
     */
    private Context mContext;
    private SetupDeviceListener mSetupDeviceListener;
    /**
     * Stored user info read in initialize; stays null when nothing is stored.
     */
    private JSONObject mUserInfo;
    /**
     * The "vehicle" object of the user info; stays null when it is absent, which sends initialize
     * to the connect prompt instead of the dialog.
     */
    private JSONObject mVehicleInfo;
    private RelativeLayout mContainerConnectToDevice;
    private Button mBtConnectToDevice;
    private RelativeLayout mContainerTryingConnection;
    private TextView mTvConnectingMessage;
    private ImageView mImCar;
    private ImageView mImCarCircle;
    private ImageView mImConnectionStatus1;
    private ImageView mImDevice;
    private ImageView mImDeviceCircle;
    private ImageView mImConnectionStatus2;
    private ImageView mImSmartphone;
    private ImageView mImSmartphoneCircle;
    private RelativeLayout mContainerDeviceError;
    private TextView mTvErrorMessage;
    private Button mTryAgain;
    private Button mBuyDevice;
    private RelativeLayout mContainerDeviceConnected;
    private Button mBtConnectionOk;

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);

        try{
            // If the host does not implement the interface, the failure is only logged and
            // mSetupDeviceListener stays null, so every button callback depends on this cast succeeding.
            mSetupDeviceListener = (SetupDeviceListener)activity;
        }catch (ClassCastException e){
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // mContext is set here, not in onAttach, so it stays null until the view is created.
        mContext = this.getActivity().getApplicationContext();

        View v = inflater.inflate(R.layout.fragment_setup_device_connection, container, false);

        //Animation
        v.startAnimation(AnimationUtils.loadAnimation(this.getActivity().getApplicationContext(), android.R.anim.slide_in_left));

        // These four containers are switched only through setFragmentState.
        mContainerConnectToDevice = (RelativeLayout)v.findViewById(R.id.setupContainerConnectToDevice);
        mBtConnectToDevice = (Button)v.findViewById(R.id.setupBtConnectToDevice);

        mContainerTryingConnection = (RelativeLayout)v.findViewById(R.id.setupContainerTryingConnection);
        mTvConnectingMessage = (TextView)v.findViewById(R.id.setupTvTryingConnectionLabel);
        // These icons start in the layout's own drawables and are recolored green by
        // setConnectionState.
        mImCar = (ImageView)v.findViewById(R.id.imCar);
        mImCarCircle = (ImageView)v.findViewById(R.id.imCarCircle);
        mImConnectionStatus1 = (ImageView)v.findViewById(R.id.imConnectionStatus1);
        mImDevice = (ImageView)v.findViewById(R.id.imDevice);
        mImDeviceCircle = (ImageView)v.findViewById(R.id.imDeviceCircle);
        mImConnectionStatus2 = (ImageView)v.findViewById(R.id.imConnectionStatus2);
        mImSmartphone = (ImageView)v.findViewById(R.id.imSmartphone);
        mImSmartphoneCircle = (ImageView)v.findViewById(R.id.imSmartphoneCircle);

        mContainerDeviceError = (RelativeLayout)v.findViewById(R.id.setupContainerDeviceError);
        mTvErrorMessage = (TextView)v.findViewById(R.id.setupTvDeviceError);
        // These buttons get their listeners only in showDeviceProblemScreen, because what they do
        // depends on the kind of error.
        mTryAgain = (Button)v.findViewById(R.id.setupBtTryAgain);
        mBuyDevice = (Button)v.findViewById(R.id.setupBtBuyDevice);

        mContainerDeviceConnected = (RelativeLayout)v.findViewById(R.id.setupContainerDeviceConnected);
        mBtConnectionOk = (Button)v.findViewById(R.id.setupBtConnectionOk);

        // Runs after every view lookup because it may call setFragmentState, which touches all
        // four containers.
        initialize();

        return  v;
    }

    /**
     * Wires the two fixed buttons, then picks the first screen from stored info. With no stored
     * user info, no state is set here, so the layout's default visibility stays.
     */
    private void initialize(){
        mBtConnectToDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSetupDeviceListener.onSetupDeviceConnectionClick();
            }
        });

        mBtConnectionOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSetupDeviceListener.onSetupDeviceConnectionOk();
            }
        });

        mUserInfo = InfoStorage.loadUserInfo(mContext);
        if (mUserInfo != null) {
            try {
                // getJSONObject throws if "vehicle" is missing or is not an object. The empty
                // catch then leaves mVehicleInfo null, so the else branch shows the connect
                // prompt.
                mVehicleInfo = mUserInfo.getJSONObject("vehicle");
                mUserInfo.getJSONArray("devices");
            } catch (JSONException e) {
            }

            if (mVehicleInfo != null) {
                try {
                    // The connect prompt is set before the fields are read. If label, model, year
                    // or plate is missing, the caught exception leaves that prompt showing with no
                    // dialog.
                    setFragmentState(FRAGMENT_STATE_CONNECT);
                    final String label = mVehicleInfo.getString("label");
                    final String model = mVehicleInfo.getString("model");
                    final int year = mVehicleInfo.getInt("year");
                    final String plate = mVehicleInfo.getString("plate");
                    // No spaces are added around the string resources. For example, label L, model
                    // M, year Y and plate P give: your-vehicle text + "L M Y" + plate text + "P" +
                    // already-registered text.
                    final String message = getString(R.string.setup_device_connection_message_your_vehicle) + label + " " + model + " " + year + getString(R.string.setup_device_connection_message_plate)
                            + plate + getString(R.string.setup_device_connection_message_already_registered);
                    showsIsSameVehicleDialog(message);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                showConnectToDeviceScreen();
            }
        }

    }

    public void showConnectToDeviceScreen(){
        setFragmentState(FRAGMENT_STATE_CONNECT);
    }

    /**
     * The flag is stored before the view switches; showTryingConnectionScreen reads it later to
     * skip the car-to-device step.
     */
    public void showConnectionOkScreen(){
        InfoStorage.setDeviceInitialConnectionOk(true, mContext);
        setFragmentState(FRAGMENT_STATE_CONNECTED);
    }

    /**
     * If isConnectionError is true, try again asks the host to reconnect and buy is hidden. If
     * false, meaning no device was found, try again repeats the connect request and buy is shown.
     * The listeners are replaced on each call, so the latest call decides what the buttons do.
     */
    public void showDeviceProblemScreen(boolean isConnectionError){
        setFragmentState(FRAGMENT_STATE_ERROR);
        if (isConnectionError){
            final String message = getString(R.string.setup_device_connection_error_try_again);
            mTvErrorMessage.setText(message);
            mTryAgain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSetupDeviceListener.onSetupDeviceConnectionReconnect();
                }
            });
            // INVISIBLE keeps the button's space in the layout, whereas GONE would remove it.
            mBuyDevice.setVisibility(View.INVISIBLE);
        }else{
            final String message = getString(R.string.setup_device_connection_error_not_found);
            mTvErrorMessage.setText(message);
            mTryAgain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSetupDeviceListener.onSetupDeviceConnectionClick();
                }
            });
            mBuyDevice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSetupDeviceListener.onSetupDeviceConnectionBuyDevice();
                }
            });
            mBuyDevice.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The NONE step changes no icons, so the icons keep whatever colors earlier steps gave them;
     * only the step-one text is set.
     */
    public void showSearchingDeviceScreen(){
        setConnectionState(CONNECTION_STATE_NONE);
    }

    /**
     * Does nothing once the initial connection flag is stored as true, so after one successful
     * setup the car-to-device step is not shown again.
     */
    public void showTryingConnectionScreen(){
        boolean connectionOK = InfoStorage.getDeviceInitialConnectionOk(this.mContext);
        if (!connectionOK) {
            setConnectionState(CONNECTION_STATE_CAR_DEVICE);
        }
    }

    /**
     * Via setConnectionState this also calls showConnectionOkScreen, so the success view replaces
     * the connecting view straight away.
     */
    public void showDeviceConnectedScreen(){
        setConnectionState(CONNECTION_STATE_DEVICE_SMARTPHONE);
    }

    /**
     * A value outside the four constants matches no case and leaves every container unchanged.
     */
    private void setFragmentState(int state){
        switch (state){
            case FRAGMENT_STATE_CONNECT:
                mContainerConnectToDevice.setVisibility(View.VISIBLE);
                mContainerTryingConnection.setVisibility(View.GONE);
                mContainerDeviceError.setVisibility(View.GONE);
                mContainerDeviceConnected.setVisibility(View.GONE);
                break;
            case FRAGMENT_STATE_CONNECTING:
                mContainerConnectToDevice.setVisibility(View.GONE);
                mContainerTryingConnection.setVisibility(View.VISIBLE);
                mContainerDeviceError.setVisibility(View.GONE);
                mContainerDeviceConnected.setVisibility(View.GONE);
                break;
            case FRAGMENT_STATE_CONNECTED:
                mContainerConnectToDevice.setVisibility(View.GONE);
                mContainerTryingConnection.setVisibility(View.GONE);
                mContainerDeviceError.setVisibility(View.GONE);
                mContainerDeviceConnected.setVisibility(View.VISIBLE);
                break;
            case FRAGMENT_STATE_ERROR:
                mContainerConnectToDevice.setVisibility(View.GONE);
                mContainerTryingConnection.setVisibility(View.GONE);
                mContainerDeviceError.setVisibility(View.VISIBLE);
                mContainerDeviceConnected.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Always switches to the connecting view first, then applies the step. getString is guarded by
     * isAdded because it throws IllegalStateException when the fragment is detached; the drawable
     * changes are not guarded.
     */
    private void setConnectionState(int state){
        setFragmentState(FRAGMENT_STATE_CONNECTING);

        switch (state){
            case CONNECTION_STATE_NONE:
                if (isAdded()) {
                    final String message = getString(R.string.setup_device_connection_step1);
                    mTvConnectingMessage.setText(message);
                }
                break;
            case CONNECTION_STATE_CAR_DEVICE:
                mImCar.setImageResource(R.drawable.callavex_im_car_green);
                mImCarCircle.setImageResource(R.drawable.callavex_im_circle_full_green);
                mImConnectionStatus1.setImageResource(R.drawable.callavex_ic_connection_ok);
                mImDevice.setImageResource(R.drawable.callavex_im_obd_green);
                mImDeviceCircle.setImageResource(R.drawable.callavex_im_circle_full_green);
                if (isAdded()) {
                    final String message = getString(R.string.setup_device_connection_step2);
                    mTvConnectingMessage.setText(message);
                }
                break;
            case CONNECTION_STATE_DEVICE_SMARTPHONE:
                mImCar.setImageResource(R.drawable.callavex_im_car_green);
                mImCarCircle.setImageResource(R.drawable.callavex_im_circle_full_green);
                mImConnectionStatus1.setImageResource(R.drawable.callavex_ic_connection_ok);
                mImDevice.setImageResource(R.drawable.callavex_im_obd_green);
                mImDeviceCircle.setImageResource(R.drawable.callavex_im_circle_full_green);
                mImConnectionStatus2.setImageResource(R.drawable.callavex_ic_connection_ok);
                mImSmartphone.setImageResource(R.drawable.callavex_im_smartphone_green);
                mImSmartphoneCircle.setImageResource(R.drawable.callavex_im_circle_full_green);
                if (isAdded()) {
                    final String message = getString(R.string.setup_device_connection_step3);
                    mTvConnectingMessage.setText(message);
                }
                // Ends by storing success and switching to the success container, so the
                // step-three text is set on a view that is then hidden.
                showConnectionOkScreen();
                break;
        }
    }

    /**
     * The dialog can't be cancelled, so the user has to choose: yes goes to handleSameVehicleYes
     * and no goes to handleSameVehicleNo.
     */
    public void showsIsSameVehicleDialog(String msg){
        Activity activity = this.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(msg).setCancelable(false)
                .setPositiveButton(getString(R.string.setup_device_connection_message_yes),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        handleSameVehicleYes();
                    }
                })
                .setNegativeButton(getString(R.string.setup_device_connection_message_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        handleSameVehicleNo();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();

        // AlertDialog only returns its buttons after the dialog is shown, so the text sizes are
        // set after show().
        Button btnPositive = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        btnPositive.setTextSize(16);
        Button btnNegative = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
        btnNegative.setTextSize(16);
    }


    /**
     * Uses "vin" if present, otherwise "vehicle_code", otherwise an empty string, then saves the
     * code, the vehicle info and the manual. A JSONException is only logged, and the connect
     * prompt is shown either way.
     */
    public void handleSameVehicleYes() {
        if (mVehicleInfo != null){
            try{
                String vehicleCode = "";
                if (mVehicleInfo.has("vin")){
                    vehicleCode = mVehicleInfo.getString("vin");
                }else if (mVehicleInfo.has("vehicle_code")){
                    vehicleCode = mVehicleInfo.getString("vehicle_code");
                }
                InfoStorage.setCurrentVehicleCode(vehicleCode, mContext);
                InfoStorage.saveVehicleInfo(mVehicleInfo, mContext);
                InfoStorage.saveVehicleManual(mVehicleInfo, mContext);

            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        showConnectToDeviceScreen();
    }

    public void handleSameVehicleNo() {
        String message = getString(R.string.setup_device_connection_message_forget_vehicle);
        showDeleteVehicleDataDialog(message);
    }

    /**
     * Yes only returns to the connect prompt and changes no stored data here; cancel finishes the
     * host activity, which ends setup.
     */
    public void showDeleteVehicleDataDialog(String msg){
        Activity activity = this.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(msg).setCancelable(false)
                .setPositiveButton(getString(R.string.setup_device_connection_message_yes),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        showConnectToDeviceScreen();
                    }
                })
                .setNegativeButton(getString(R.string.setup_device_connection_message_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        getActivity().finish();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();

        Button btnPositive = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        btnPositive.setTextSize(16);
        Button btnNegative = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
        btnNegative.setTextSize(16);
    }
}
