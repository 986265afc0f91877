/*
 * Builds a settings screen with three collapsible sections for the user's personal data, the
 * vehicle data and two app switches, then writes edits back through InfoStorage. onCreateView
 * finds the views, initialize installs adapters, listeners and default values in the m-prefixed
 * fields, and populateSettingsFragment overwrites those defaults with what InfoStorage loads. The
 * confirm button is the only path that writes user and vehicle data. For each section it validates
 * the inputs, compares them key by key with the loaded JSON object, and saves that object only
 * when something differs. The hosting activity is told which sections changed once all three
 * sections pass validation.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import com.callavex.datastorage.InfoStorage;
import com.callavex.network.NetworkUtils;
import com.callavex.ui.AnimationManagement;
import com.callavex.ui.TypefaceButton;
import com.callavex.utils.DateUtils;
import com.callavex.utils.ResourceUtils;
import com.callavex.utils.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds UI state in two places: the widgets themselves, and the m-prefixed fields that spinner and
 * radio listeners update as the user picks. The update methods compare those fields with the JSON
 * objects loaded when the view was created.
 */
public class SettingsFragment extends Fragment {

    // Public section
    public interface SettingsFragmentListener {
        /**
         * Receives one flag per section, true when that section's JSON object differed from the
         * stored one and was saved during this confirm.
         */
        void onSettingsFragmentSyncInfo(boolean userInfo, boolean vehicleInfo, boolean appInfo);
    }

    /**
     * The page number and title go into the arguments bundle under "someInt" and "someTitle".
     * onCreate keeps the bundle in mArguments, but no code in this class reads these keys back.
     */
    public static SettingsFragment newInstance(int page, String title) {
        SettingsFragment settingsFragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putInt("someInt", page);
        args.putString("someTitle", title);
        settingsFragment.setArguments(args);
        return settingsFragment;
    }

    /**
     * The host activity must implement SettingsFragmentListener. If the cast fails, the stack
     * trace is printed and mSettingsFragmentListener keeps its previous value, which is null on a
     * fresh instance.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mSettingsFragmentListener = (SettingsFragmentListener) activity;
        } catch(ClassCastException castException) {
            /* The activity does not implement the listener */
            castException.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mArguments = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The application context is used for adapters, toasts and InfoStorage calls. The dialogs
        // built in this class take getActivity() instead.
        mContext = getActivity().getApplicationContext();

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_main_settings, parent, false);

        mLySettingsMyDataHeader = (LinearLayout) v.findViewById(R.id.settingsLyMyDataHeader);
        mLySettingsMyDataContent = (LinearLayout) v.findViewById(R.id.settingsLyMyDataContent);
        mImSettingsMyDataExpand = (ImageView) v.findViewById(R.id.settingsImMyDataExpand);
        mEtName = (EditText) v.findViewById(R.id.settingsEtName);
        mDpBirthDate = (DatePicker) v.findViewById(R.id.settingsDpBirthDate);
        mSpGender = (Spinner) v.findViewById(R.id.settingsSpGender);
        mEtCity = (EditText) v.findViewById(R.id.settingsEtCity);
        mSpState = (Spinner) v.findViewById(R.id.settingsSpState);

        mLySettingsMyCarHeader = (LinearLayout) v.findViewById(R.id.settingsLyMyCarHeader);
        mLySettingsMyCarContent = (LinearLayout) v.findViewById(R.id.settingsLyMyCarContent);
        mImSettingsMyCarExpand = (ImageView) v.findViewById(R.id.settingsImMyCarExpand);
        mSpLabel = (Spinner) v.findViewById(R.id.settingsSpLabel);
        mEtModel = (EditText) v.findViewById(R.id.settingsEtModel);
        mEtYear = (EditText) v.findViewById(R.id.settingsEtYearModel);
        mEtYearBuilt = (EditText) v.findViewById(R.id.settingsEtYearBuilt);
        mEtPlate = (EditText) v.findViewById(R.id.settingsEtPlate);
        mSpMotor = (Spinner) v.findViewById(R.id.settingsSpMotor);
        mLyGears = (LinearLayout) v.findViewById(R.id.settingsLyGears);
        mSpGears = (Spinner) v.findViewById(R.id.settingsSpGears);
        mRbFuelAlcohol = (RadioButton) v.findViewById(R.id.settingsRbFuelAlcohol);
        mRbFuelGas = (RadioButton) v.findViewById(R.id.settingsRbFuelGas);
        mRbModeManual = (RadioButton) v.findViewById(R.id.settingsRbModeManual);
        mRbModeAuto = (RadioButton) v.findViewById(R.id.settingsRbModeAuto);

        mLySettingsMyAppHeader = (LinearLayout) v.findViewById(R.id.settingsLyAppDataHeader);
        mImSettingsMyAppExpand = (ImageView) v.findViewById(R.id.settingsImAppDataExpand);
        mLySettingsMyAppContent = (LinearLayout) v.findViewById(R.id.settingsLyAppDataContent);
        mSwEnableAutomaticBt = (Switch) v.findViewById(R.id.settingSwEnableAutomaticBt);
        mSwEnableLocationData = (Switch) v.findViewById(R.id.settingSwEnableLocationData);
        mImEnableLocationDataHelp = (ImageView) v.findViewById(R.id.settingImEnableLocationDataHelp);
        mImEnableAutomaticBtHelp = (ImageView) v.findViewById(R.id.settingImAutomaticBluetoothHelp);

        mBtConfirm = (TypefaceButton) v.findViewById(R.id.settingsBtConfirm);

        // initialize must run before populateSettingsFragment for two reasons. It fills
        // statesAbrevsArray, labelsArray, motorsArray and gearsArray, which the load methods
        // search to choose spinner positions. It also installs the radio listeners that keep each
        // button pair exclusive when the load methods check a button.
        initialize();

        populateSettingsFragment();

        return v;
    }

    /**
     * Every section starts collapsed. A header tap expands or collapses its content, depending on
     * whether the content is currently GONE, and swaps the arrow icon. Spinner and radio defaults
     * are also written into the fields here, so a value the user never touches still holds
     * something when confirm runs.
     */
    public void initialize() {
        // One AnimationManagement instance is shared by all three header listeners.
        final AnimationManagement animationManager = new AnimationManagement();

        mLySettingsMyDataContent.setVisibility(View.GONE);
        mLySettingsMyDataHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLySettingsMyDataContent.getVisibility() == View.GONE) {
                    animationManager.expand(mLySettingsMyDataContent, mImSettingsMyDataExpand, mExpandResourceUp);
                } else {
                    animationManager.collapse(mLySettingsMyDataContent, mImSettingsMyDataExpand, mExpandResourceDown);
                }
            }
        });

        mLySettingsMyCarContent.setVisibility(View.GONE);
        mLySettingsMyCarHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLySettingsMyCarContent.getVisibility() == View.GONE) {
                    animationManager.expand(mLySettingsMyCarContent, mImSettingsMyCarExpand, mExpandResourceUp);
                } else {
                    animationManager.collapse(mLySettingsMyCarContent, mImSettingsMyCarExpand, mExpandResourceDown);
                }
            }
        });

        mLySettingsMyAppContent.setVisibility(View.GONE);
        mLySettingsMyAppHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLySettingsMyAppContent.getVisibility() == View.GONE) {
                    animationManager.expand(mLySettingsMyAppContent, mImSettingsMyAppExpand, mExpandResourceUp);
                } else {
                    animationManager.collapse(mLySettingsMyAppContent, mImSettingsMyAppExpand, mExpandResourceDown);
                }
            }
        });

        // The default gender is "M". The spinner listener replaces it with the full display label
        // of the chosen item, and updateUserInfoInputs later keeps only its first character. The
        // stored code therefore depends on the first letter of each label; for example, a label
        // starting with F yields "F".
        mUserGender = "M";
        ArrayList<String> genders = new ArrayList<String>();
        genders.add(getString(R.string.settings_label_gender_male));
        genders.add(getString(R.string.settings_label_gender_female));
        // The orange item layout is used for the closed spinner and a shared dropdown layout for
        // the open list. The state spinner below uses the plain item layout instead.
        ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(mContext, R.layout.adapter_default_spinner_item_orange, genders);
        genderAdapter.setDropDownViewResource(R.layout.adapter_default_spinner_dropdown_item);
        mSpGender.setAdapter(genderAdapter);
        mSpGender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                mUserGender = mSpGender.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // mUserState starts empty, which validateUserInput rejects. A state must therefore come
        // either from the spinner or from the stored user info.
        mUserState = "";
        statesAbrevsArray = null;
        try {
            // Reads the "abrevs" array of the raw user_states JSON. If parsing throws, the stack
            // trace is printed and statesAbrevsArray stays null.
            statesAbrevsArray = ResourceUtils.getArrayListFromJSONArray(ResourceUtils.getRawJSONFile(getResources(), R.raw.user_states).getJSONArray("abrevs"));
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.adapter_default_spinner_item, statesAbrevsArray);
        adapter.setDropDownViewResource(R.layout.adapter_default_spinner_dropdown_item);
        mSpState.setAdapter(adapter);
        mSpState.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Stores the abbreviation from statesAbrevsArray at the selected index. The
                // adapter shows that same list, so the index and the entry match.
                mUserState = statesAbrevsArray.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // This brand is the default until a selection or a loaded value replaces it. labelsArray
        // comes from the "brands" array of the raw car_brands JSON and, like the other lists,
        // stays null if parsing throws.
        mVehicleLabel = "FIAT";
        try {
            labelsArray = ResourceUtils.getArrayListFromJSONArray(ResourceUtils.getRawJSONFile(getResources(), R.raw.car_brands).getJSONArray("brands"));
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        ArrayAdapter<String> labelAdapter = new ArrayAdapter<String>(mContext, R.layout.adapter_default_spinner_item_orange, labelsArray);
        labelAdapter.setDropDownViewResource(R.layout.adapter_default_spinner_dropdown_item);
        mSpLabel.setAdapter(labelAdapter);
        mSpLabel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                mVehicleLabel = mSpLabel.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // The default "1.0" has three characters, which is the exact length validateVehicleInput
        // requires of mVehicleMotor. Any entry from the "sizes" list with another length fails
        // that check.
        mVehicleMotor = "1.0";
        try {
            motorsArray = ResourceUtils.getArrayListFromJSONArray(ResourceUtils.getRawJSONFile(getResources(), R.raw.car_motor_sizes).getJSONArray("sizes"));
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        ArrayAdapter<String> motorAdapter = new ArrayAdapter<String>(mContext, R.layout.adapter_default_spinner_item_orange, motorsArray);
        motorAdapter.setDropDownViewResource(R.layout.adapter_default_spinner_dropdown_item);
        mSpMotor.setAdapter(motorAdapter);
        mSpMotor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                mVehicleMotor = mSpMotor.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // The default of 5 lies inside the 4 to 7 range that validateVehicleInput accepts. The
        // spinner entries are strings from the "number_of_gears" array and are parsed to int on
        // selection.
        mVehicleGears = 5;
        try {
            gearsArray = ResourceUtils.getArrayListFromJSONArray(ResourceUtils.getRawJSONFile(getResources(), R.raw.car_number_of_gears).getJSONArray("number_of_gears"));
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        ArrayAdapter<String> gearsAdapter = new ArrayAdapter<String>(mContext, R.layout.adapter_default_spinner_item_orange, gearsArray);
        gearsAdapter.setDropDownViewResource(R.layout.adapter_default_spinner_dropdown_item);
        mSpGears.setAdapter(gearsAdapter);
        mSpGears.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                try {
                    // If the selected entry is not an integer, mVehicleGears keeps its previous
                    // value.
                    mVehicleGears = Integer.parseInt(mSpGears.getItemAtPosition(position).toString());
                } catch (NumberFormatException numberFormatException) {
                    // do nothing
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // The fuel radio buttons are kept exclusive by hand: checking one unchecks the other and
        // sets mVehicleFuel to "GAS" or "ETHANOL". The unchecked callback that follows is ignored,
        // so it cannot overwrite the value just set.
        mVehicleFuel = "GAS";
        mRbFuelAlcohol.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mRbFuelGas.setChecked(false);
                    mVehicleFuel = "ETHANOL";
                }
            }
        });

        mRbFuelGas.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mRbFuelAlcohol.setChecked(false);
                    mVehicleFuel = "GAS";
                }
            }
        });

        // Mode works the same way with "MANUAL" and "AUTO". Manual also shows the gears row and
        // automatic hides it, but mVehicleGears is not cleared when the row is hidden.
        mVehicleMode = "MANUAL";
        mRbModeManual.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mRbModeAuto.setChecked(false);
                    mVehicleMode = "MANUAL";
                    mLyGears.setVisibility(View.VISIBLE);
                }
            }
        });
        mRbModeAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mRbModeManual.setChecked(false);
                    mVehicleMode = "AUTO";
                    mLyGears.setVisibility(View.GONE);
                }
            }
        });

        // Without a network connection nothing is validated or saved; NetworkUtils shows a dialog
        // asking the user to enable the network instead.
        mBtConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtils.isNetworkConnected(mContext)) {

                    boolean saveUserInfo = false;
                    boolean saveVehicleInfo = false;
                    boolean saveAppInfo = false;

                    // Sections are handled in the order user, vehicle, app. Each validate method
                    // shows a toast for its first failing check, so one tap can show toasts from
                    // more than one section. A failing section does not stop later sections from
                    // being saved.
                    boolean isUserInfoOk = validateUserInput();

                    if (isUserInfoOk) {
                        saveUserInfo = updateUserInfoInputs();
                        if (saveUserInfo) {
                            InfoStorage.saveUserInfo(mUserInfo, mContext);

                            // The full text of the name field is stored here, apart from the split
                            // first and last names put into mUserInfo.
                            InfoStorage.setUserName(mUserName, mContext);
                        }
                    }

                    boolean isVehicleInfoOk = validateVehicleInput();

                    if (isVehicleInfoOk) {
                        saveVehicleInfo = updateVehicleInfoInputs();
                        // Vehicle data is saved independently of the user section's outcome. A
                        // valid vehicle section is stored even when the user section failed
                        // validation.
                        if (saveVehicleInfo) {
                            InfoStorage.saveVehicleInfo(mVehicleInfo, mContext);
                        }
                    }

                    boolean isAppInfoOk = validateAppInfoInputs();

                    if (isAppInfoOk) {
                        saveAppInfo = updateAppInfoInputs();
                        if (saveAppInfo) {
                            InfoStorage.saveAppInfo(mAppInfo, mContext);
                        }
                    }

                    // The listener is notified only when all three sections validated. The flags
                    // can all be false, meaning nothing differed from what was stored.
                    if (isUserInfoOk && isVehicleInfoOk && isAppInfoOk) {
                        mSettingsFragmentListener.onSettingsFragmentSyncInfo(saveUserInfo, saveVehicleInfo, saveAppInfo);
                    }

                } else {
                    String message = getString(R.string.settings_message_ask_for_network);
                    String yesLabel = getString(R.string.settings_string_yes);
                    String noLabel = getString(R.string.settings_string_no);
                    NetworkUtils.askEnableNetworkDialog(getActivity(), message, yesLabel, noLabel);
                }
            }
        });

        // Both help icons open the same dialog with different message strings.
        mImEnableLocationDataHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = getString(R.string.settings_string_help_location);
                showHelpDialog(msg);
            }
        });

        mImEnableAutomaticBtHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = getString(R.string.settings_string_help_bt_auto);
                showHelpDialog(msg);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    // Private section
    private LinearLayout mLySettingsMyDataHeader;
    private LinearLayout mLySettingsMyDataContent;
    private ImageView mImSettingsMyDataExpand;
    /**
     * Drawable ids passed to AnimationManagement: the up arrow when a section expands, the down
     * arrow when it collapses.
     */
    private int mExpandResourceDown = R.drawable.callavex_v2_details_ic_down_yellow;
    private int mExpandResourceUp = R.drawable.callavex_v2_details_ic_up_yellow;
    private EditText mEtName;
    private DatePicker mDpBirthDate;
    private Spinner mSpGender;
    private EditText mEtCity;
    private ImageView mImEnableLocationDataHelp;
    private ImageView mImEnableAutomaticBtHelp;
    /**
     * These lists are filled from raw JSON resources in initialize. The load methods search them
     * to map stored values to spinner positions.
     */
    private ArrayList<String> statesAbrevsArray = null;

    private LinearLayout mLySettingsMyCarHeader;
    private LinearLayout mLySettingsMyCarContent;
    private ImageView mImSettingsMyCarExpand;
    private Spinner mSpLabel;
    private EditText mEtModel;
    private EditText mEtYear;
    private EditText mEtYearBuilt;
    private EditText mEtPlate;
    private LinearLayout mLySettingsMyAppHeader;

    private ImageView mImSettingsMyAppExpand;
    private LinearLayout mLySettingsMyAppContent;
    private Switch mSwEnableAutomaticBt;
    private Switch mSwEnableLocationData;
    private Spinner mSpState;
    private Spinner mSpMotor;
    private RadioButton mRbFuelAlcohol;
    private RadioButton mRbFuelGas;
    private RadioButton mRbModeManual;
    private RadioButton mRbModeAuto;
    private Spinner mSpGears;

    private LinearLayout mLyGears;

    private TypefaceButton mBtConfirm;

    private ArrayList<String> labelsArray = null;
    private ArrayList<String> motorsArray = null;
    private ArrayList<String> gearsArray = null;

    private Context mContext;

    private Bundle mArguments;

    /**
     * Working copies of the form values. Spinner and radio listeners, the validate methods and the
     * load methods write them; the update methods compare them with the JSON objects.
     */
    private String mUserName = null;
    private String mUserBirthDate = null;
    private String mUserGender = null;
    private String mUserCity = null;
    private String mUserState = null;
    private String mVehicleLabel = null;
    private String mVehicleModel = null;
    private int mVehicleYear = 0;
    private int mVehicleYearBuilt = 0;
    private String mVehiclePlate = null;
    private String mVehicleFuel = null;
    private String mVehicleMode = null;
    private String mVehicleMotor = null;
    private int mVehicleGears = 0;
    private boolean mIsBtAuto = false;
    private boolean mIsLocationDataEnabled = false;

    /**
     * JSON objects loaded from InfoStorage by the load methods. The update methods put changed
     * values into them in place, and the confirm handler saves the whole object.
     */
    JSONObject mUserInfo = null;
    JSONObject mVehicleInfo = null;
    JSONObject mAppInfo = null;

    /**
     * Set in onAttach; the confirm handler calls it after a fully valid pass.
     */
    private SettingsFragmentListener mSettingsFragmentListener;

    /**
     * Sections load in the order user, vehicle, app. Each one reads its object from InfoStorage
     * and pushes the values into the widgets and fields.
     */
    private void populateSettingsFragment() {
        loadMyDataSettings();

        loadMyCarSettings();

        loadMyAppSettings();
    }

    /**
     * Only keys present in the stored object are read. A JSONException stops reading at that key,
     * so later keys keep their null locals and their widgets keep the defaults.
     */
    private void loadMyDataSettings() {
        mUserInfo = InfoStorage.loadUserInfo(mContext);

        String firstName = null;
        String lastName = null;
        String birthDate = null;
        String gender = null;
        String city = null;
        String state = null;

        if (mUserInfo != null) {
            try {
                if (mUserInfo.has("first_name"))
                    firstName = mUserInfo.getString("first_name");
                if (mUserInfo.has("last_name"))
                    lastName = mUserInfo.getString("last_name");
                if (mUserInfo.has("birth_date"))
                    birthDate = mUserInfo.getString("birth_date");
                if (mUserInfo.has("state"))
                    state = mUserInfo.getString("state");
                if (mUserInfo.has("city"))
                    city = mUserInfo.getString("city");
                if (mUserInfo.has("gender"))
                    gender = mUserInfo.getString("gender");
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        } else {
            /* Initialize standard values */
            try {
                // With nothing stored, a default object is built but not saved here; it reaches
                // storage only if the confirm handler saves it. The local variables stay null, so
                // none of the widgets below change.
                mUserInfo = new JSONObject();
                mUserInfo.put("first_name", "");
                mUserInfo.put("last_name", "");
                /* By default, set the user timezone to Brazilian's */
                mUserInfo.put("timezone", "America/Sao_Paulo");
                mUserInfo.put("city", "");
                mUserInfo.put("state", "");
                mUserInfo.put("gender", "");
                mUserInfo.put("language", "br");
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }

        // The name field shows "first last" only when both parts exist. A stored object with just
        // one of them leaves the field unchanged.
        if (firstName != null && lastName != null) {
            mEtName.setText(firstName + " " + lastName);
        }

        // The literal text "null" is skipped as well as a missing key. A JSON null read with
        // getString comes back as that text, so it never reaches the date parsers.
        if (birthDate != null && !birthDate.equals("null")) {
            int year = DateUtils.getYearFromIsoDate(birthDate);
            int month = DateUtils.getMonthFromIsoDate(birthDate);
            int day = DateUtils.getDayFromIsoDate(birthDate);
            // DatePicker months are zero based while the ISO month is one based, so month 3 from
            // the stored date is set as 2.
            mDpBirthDate.updateDate(year, month - 1, day);
        }

        // Only "M" and "F" move the spinner, to positions 0 and 1, matching the order in which the
        // labels were added. Any other stored value is still kept in mUserGender.
        if (gender != null) {
            if (gender.equals("M")) {
                mSpGender.setSelection(0);
            } else if (gender.equals("F")) {
                mSpGender.setSelection(1);
            }

            mUserGender = gender;
        }

        // A stored "null" becomes an empty city in both the field and mUserCity.
        if (city != null) {
            if (!city.equals("null")) {
                mEtCity.setText(city);
                mUserCity = city;
            } else {
                mEtCity.setText("");
                mUserCity = "";
            }
        }

        if (state != null) {
            // A stored state missing from the list leaves the spinner where it is, but the state
            // is still kept in mUserState.
            if (statesAbrevsArray.contains(state)) {
                int position = statesAbrevsArray.indexOf(state);
                mSpState.setSelection(position);
            }

            mUserState = state;
        }
    }

    /**
     * Reads the stored vehicle object key by key into locals, then applies each non-null local to
     * its widget and field. When nothing is stored, mVehicleInfo stays null and every widget keeps
     * its default.
     */
    private void loadMyCarSettings() {
        mVehicleInfo = InfoStorage.loadVehicleInfo(mContext);

        String label = null;
        String model = null;
        String plate = null;
        String mode = null;
        String fuelType = null;
        String motor = null;
        String gears = null;
        int year = 0;
        int yearBuilt = 0;

        if (mVehicleInfo != null) {
            try {
                if (mVehicleInfo.has("label"))
                    label = mVehicleInfo.getString("label");
                if (mVehicleInfo.has("model"))
                    model = mVehicleInfo.getString("model");
                if (mVehicleInfo.has("plate"))
                    plate = mVehicleInfo.getString("plate");
                if (mVehicleInfo.has("mode"))
                    mode = mVehicleInfo.getString("mode");
                if (mVehicleInfo.has("fuel_type"))
                    fuelType = mVehicleInfo.getString("fuel_type");
                if (mVehicleInfo.has("motor"))
                    motor = mVehicleInfo.getString("motor");
                if (mVehicleInfo.has("year"))
                    year = mVehicleInfo.getInt("year");
                // A missing "year_built" falls back to the model year read just above. This relies
                // on "year" being read first; otherwise the fallback would copy 0.
                if (mVehicleInfo.has("year_built"))
                    yearBuilt = mVehicleInfo.getInt("year_built");
                else
                    yearBuilt = year;
                // "gears" is stored as a number but the spinner lists strings, so it is turned
                // into text for the lookup in gearsArray; for example, 5 becomes "5".
                if (mVehicleInfo.has("gears"))
                    gears = "" + mVehicleInfo.getInt("gears");
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }

        // As with state, a label absent from labelsArray is still copied into mVehicleLabel
        // without moving the spinner.
        if (label != null) {
            if (labelsArray.contains(label)) {
                int position = labelsArray.indexOf(label);
                mSpLabel.setSelection(position);
            }

            mVehicleLabel = label;
        }

        if (model != null) {
            mEtModel.setText(model);
            mVehicleModel = model;
        }

        if (plate != null) {
            mEtPlate.setText(plate);
            mVehiclePlate = plate;
        }

        // Checking the buttons here fires the radio listeners from initialize, which also set
        // mVehicleMode and the gears visibility. The assignment below then stores the raw stored
        // text, including values other than "AUTO" and "MANUAL".
        if (mode != null) {
            if (mode.equals("AUTO")) {
                mRbModeAuto.setChecked(true);
                mRbModeManual.setChecked(false);

                mLyGears.setVisibility(View.GONE);
            } else if (mode.equals("MANUAL")){
                mRbModeAuto.setChecked(false);
                mRbModeManual.setChecked(true);

                mLyGears.setVisibility(View.VISIBLE);
            }

            mVehicleMode = mode;
        }

        if (fuelType != null) {
            if (fuelType.equals("GAS")) {
                mRbFuelAlcohol.setChecked(false);
                mRbFuelGas.setChecked(true);
            } else if (fuelType.equals("ETHANOL")) {
                mRbFuelAlcohol.setChecked(true);
                mRbFuelGas.setChecked(false);
            }

            mVehicleFuel = fuelType;
        }

        // Same pattern as label: the selection moves only for a size found in motorsArray, while
        // mVehicleMotor always takes the stored text.
        if (motor != null) {
            if (motorsArray.contains(motor)) {
                int position = motorsArray.indexOf(motor);
                mSpMotor.setSelection(position);
            }

            mVehicleMotor = motor;
        }

        if (gears != null) {
            if (gearsArray.contains(gears)) {
                int position = gearsArray.indexOf(gears);
                mSpGears.setSelection(position);
            }

            try {
                mVehicleGears = Integer.parseInt(gears);
            } catch (NumberFormatException numberFormatException) {
                // do nothing
            }
        }

        // Zero marks a missing year, so the field is left as it is. When "year_built" was missing,
        // yearBuilt already holds the model year and is shown as well.
        if (year != 0) {
            mEtYear.setText("" + year);
            mVehicleYear = year;
        }

        if (yearBuilt != 0) {
            mEtYearBuilt.setText("" + yearBuilt);
            mVehicleYearBuilt = yearBuilt;
        }
    }

    /**
     * App info counts as existing only when the object is non-null and has at least one key.
     * Otherwise both flags are reset to false and a default object is saved immediately, unlike
     * the user info defaults.
     */
    private void loadMyAppSettings() {
        mAppInfo = InfoStorage.loadAppInfo(mContext);
        boolean appInfoExists = false;

        try {
            // A stored object with zero keys is treated the same as no object, so it is replaced
            // by the defaults.
            if (mAppInfo != null && mAppInfo.length() != 0) {
                appInfoExists = true;
                if (mAppInfo.has("bt_auto")) {
                    mIsBtAuto = mAppInfo.getBoolean("bt_auto");
                }
                if (mAppInfo.has("gps_enable")) {
                    mIsLocationDataEnabled = mAppInfo.getBoolean("gps_enable");
                }
            }

            if (!appInfoExists) {
                mAppInfo = new JSONObject();
                mIsBtAuto = false;
                mIsLocationDataEnabled = false;
                mAppInfo.put("gps_enable", mIsLocationDataEnabled);
                mAppInfo.put("bt_auto", mIsBtAuto);
                InfoStorage.saveAppInfo(mAppInfo, mContext);
            }
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }

        // The switches show the final flag values. No change listener is installed on them; their
        // state is read back only in validateAppInfoInputs and updateAppInfoInputs.
        mSwEnableAutomaticBt.setChecked(mIsBtAuto);
        mSwEnableLocationData.setChecked(mIsLocationDataEnabled);
    }

    /**
     * Reads the form again and compares it with mUserInfo; along the way it also refreshes the
     * vehicle model, years and plate fields. Returns true when any user key was missing or
     * differed, and in both cases the new value is put into mUserInfo.
     */
    private boolean updateUserInfoInputs() {
        /* Read new information from user interface */
        mUserName = mEtName.getText().toString();
        // Splits at the first space only: "A B C" gives first name "A" and last name "B C".
        // validateUserInput runs first and requires at least two space-separated parts.
        String firstName = mUserName.split(" ", 2)[0];
        String lastName = mUserName.split(" ", 2)[1];
        // The day, the DatePicker's zero-based month and the year are passed as read. The ISO text
        // that DateUtils returns is what gets compared with the stored "birth_date".
        mUserBirthDate = DateUtils.getIsoFormatDateFromDayMonthAndYear(mDpBirthDate.getDayOfMonth(),
                mDpBirthDate.getMonth(), mDpBirthDate.getYear());
        // Cuts the gender to its first character, so a full spinner label and a stored code both
        // end up as one letter; "M" stays "M".
        mUserGender = mUserGender.charAt(0) + "";
        mUserCity = mEtCity.getText().toString();
        // An unparsable year leaves mVehicleYear or mVehicleYearBuilt at its previous value.
        mVehicleModel = mEtModel.getText().toString();
        try {
            mVehicleYear = Integer.parseInt(mEtYear.getText().toString());
        } catch (NumberFormatException numberFormatException) {
            // do nothing
        }
        try {
            mVehicleYearBuilt = Integer.parseInt(mEtYearBuilt.getText().toString());
        } catch (NumberFormatException numberFormatException) {
            // do nothing
        }
        mVehiclePlate = mEtPlate.getText().toString();

        /* Compare user information */
        boolean userInfoChanged = false;
        // A null mUserInfo means no key is compared and the method returns false. Each key below
        // follows one rule: missing or different counts as a change, and the new value is put in
        // place.
        if (mUserInfo != null) {
            try {
                if (mUserInfo.has("first_name")) {
                    String name = mUserInfo.getString("first_name");
                    if (!firstName.equals(name)) {
                        userInfoChanged = true;
                        mUserInfo.put("first_name", firstName);
                    }
                } else {
                    userInfoChanged = true;
                    mUserInfo.put("first_name", firstName);
                }
                if (mUserInfo.has("last_name")) {
                    String name = mUserInfo.getString("last_name");
                    if (!lastName.equals(name)) {
                        userInfoChanged = true;
                        mUserInfo.put("last_name", lastName);
                    }
                } else {
                    userInfoChanged = true;
                    mUserInfo.put("last_name", lastName);
                }
                if (mUserInfo.has("birth_date")) {
                    String birthDate = mUserInfo.getString("birth_date");
                    if (!mUserBirthDate.equals(birthDate)) {
                        userInfoChanged = true;
                        mUserInfo.put("birth_date", mUserBirthDate);
                    }
                } else {
                    userInfoChanged = true;
                    mUserInfo.put("birth_date", mUserBirthDate);
                }
                if (mUserInfo.has("state")) {
                    String state = mUserInfo.getString("state");
                    if (!mUserState.equals(state)) {
                        userInfoChanged = true;
                        mUserInfo.put("state", mUserState);
                    }
                } else {
                    userInfoChanged = true;
                    mUserInfo.put("state", mUserState);
                }
                if (mUserInfo.has("city")) {
                    String city = mUserInfo.getString("city");
                    if (!mUserCity.equals(city)) {
                        userInfoChanged = true;
                        mUserInfo.put("city", mUserCity);
                    }
                } else {
                    userInfoChanged = true;
                    mUserInfo.put("city", mUserCity);
                }
                if (mUserInfo.has("gender")) {
                    String gender = mUserInfo.getString("gender");
                    if (!mUserGender.equals(gender)) {
                        userInfoChanged = true;
                        mUserInfo.put("gender", mUserGender);
                    }
                } else {
                    userInfoChanged = true;
                    mUserInfo.put("gender", mUserGender);
                }
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }

        return userInfoChanged;
    }

    /**
     * Uses only the fields, not the widgets. validateVehicleInput has just refreshed model, plate
     * and years, and the spinner and radio listeners keep label, motor, gears, fuel and mode
     * current. A null mVehicleInfo, as after loading with nothing stored, gives false and nothing
     * is put.
     */
    private boolean updateVehicleInfoInputs() {
        /* Compare vehicle information */
        boolean vehicleInfoChanged = false;
        if (mVehicleInfo != null) {
            try {
                if (mVehicleInfo.has("label")) {
                    String label = mVehicleInfo.getString("label");
                    if (!mVehicleLabel.equals(label)) {
                        vehicleInfoChanged = true;
                        mVehicleInfo.put("label", mVehicleLabel);
                    }
                } else {
                    vehicleInfoChanged = true;
                    mVehicleInfo.put("label", mVehicleLabel);
                }
                if (mVehicleInfo.has("model")) {
                    String model = mVehicleInfo.getString("model");
                    if (!mVehicleModel.equals(model)) {
                        vehicleInfoChanged = true;
                        mVehicleInfo.put("model", mVehicleModel);
                    }
                } else {
                    vehicleInfoChanged = true;
                    mVehicleInfo.put("model", mVehicleModel);
                }
                if (mVehicleInfo.has("plate")) {
                    String plate = mVehicleInfo.getString("plate");
                    if (!mVehiclePlate.equals(plate)) {
                        vehicleInfoChanged = true;
                        mVehicleInfo.put("plate", mVehiclePlate);
                    }
                } else {
                    vehicleInfoChanged = true;
                    mVehicleInfo.put("plate", mVehiclePlate);
                }
                if (mVehicleInfo.has("mode")) {
                    String mode = mVehicleInfo.getString("mode");
                    if (!mVehicleMode.equals(mode)) {
                        vehicleInfoChanged = true;
                        mVehicleInfo.put("mode", mVehicleMode);
                    }
                } else {
                    vehicleInfoChanged = true;
                    mVehicleInfo.put("mode", mVehicleMode);
                }
                if (mVehicleInfo.has("fuel_type")) {
                    String fuelType = mVehicleInfo.getString("fuel_type");
                    if (!mVehicleFuel.equals(fuelType)) {
                        vehicleInfoChanged = true;
                        mVehicleInfo.put("fuel_type", mVehicleFuel);
                    }
                } else {
                    vehicleInfoChanged = true;
                    mVehicleInfo.put("fuel_type", mVehicleFuel);
                }
                if (mVehicleInfo.has("motor")) {
                    String motor = mVehicleInfo.getString("motor");
                    if (!mVehicleMotor.equals(motor)) {
                        vehicleInfoChanged = true;
                        mVehicleInfo.put("motor", mVehicleMotor);
                    }
                } else {
                    vehicleInfoChanged = true;
                    mVehicleInfo.put("motor", mVehicleMotor);
                }
                // Years and gears are compared as ints. A stored value that getInt cannot convert
                // throws JSONException, which ends the comparison at that key.
                if (mVehicleInfo.has("year")) {
                    int year = mVehicleInfo.getInt("year");
                    if (mVehicleYear != year) {
                        vehicleInfoChanged = true;
                        mVehicleInfo.put("year", mVehicleYear);
                    }
                } else {
                    vehicleInfoChanged = true;
                    mVehicleInfo.put("year", mVehicleYear);
                }
                if (mVehicleInfo.has("year_built")) {
                    int yearBuilt = mVehicleInfo.getInt("year_built");
                    if (mVehicleYearBuilt != yearBuilt) {
                        vehicleInfoChanged = true;
                        mVehicleInfo.put("year_built", mVehicleYearBuilt);
                    }
                } else {
                    vehicleInfoChanged = true;
                    mVehicleInfo.put("year_built", mVehicleYearBuilt);
                }
                if (mVehicleInfo.has("gears")) {
                    int gears = mVehicleInfo.getInt("gears");
                    if (mVehicleGears != gears) {
                        vehicleInfoChanged = true;
                        mVehicleInfo.put("gears", mVehicleGears);
                    }
                } else {
                    vehicleInfoChanged = true;
                    mVehicleInfo.put("gears", mVehicleGears);
                }
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }

        return vehicleInfoChanged;
    }

    /**
     * Compares the switch flags, already copied from the widgets by validateAppInfoInputs, with
     * mAppInfo. When mAppInfo is null, the flags are read from the switches again and the result
     * is true without any object being filled.
     */
    private boolean updateAppInfoInputs() {
        boolean appInfoChanged = false;
        if (mAppInfo != null) {
            try {
                if (mAppInfo.has("bt_auto")) {
                    boolean isBtAuto = mAppInfo.getBoolean("bt_auto");
                    if (isBtAuto != mIsBtAuto) {
                        appInfoChanged = true;
                        mAppInfo.put("bt_auto", mIsBtAuto);
                    }
                } else {
                    appInfoChanged = true;
                    mAppInfo.put("bt_auto", mIsBtAuto);
                }
                if (mAppInfo.has("gps_enable")) {
                    boolean isLocationDataEnabled = mAppInfo.getBoolean("gps_enable");
                    if (isLocationDataEnabled != mIsLocationDataEnabled) {
                        appInfoChanged = true;
                        mAppInfo.put("gps_enable", mIsLocationDataEnabled);
                    }
                } else {
                    appInfoChanged = true;
                    mAppInfo.put("gps_enable", mIsLocationDataEnabled);
                }
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        } else {
            mIsBtAuto = mSwEnableAutomaticBt.isChecked();
            mIsLocationDataEnabled = mSwEnableLocationData.isChecked();
            appInfoChanged = true;
        }

        return appInfoChanged;
    }

    /**
     * Checks run in a fixed order and only the first failure shows a toast. The order is: a name
     * with a surname, a city of at least two characters, a chosen state, then a birth year at
     * least ten years back. The keyboard is hidden first.
     */
    private boolean validateUserInput() {
        boolean isUserInputOk = false;

        Utils.hideSoftwareKeyboard(getActivity());

        mUserName = mEtName.getText().toString();
        mUserCity = mEtCity.getText().toString();

        // split(" ") drops trailing empty strings, so "A " gives one part and is rejected for a
        // missing surname, while "A B" gives two parts and passes.
        String[] names = mUserName.split(" ");
        // The current year is found by formatting the clock as an ISO date and reading the year
        // back out of it.
        int currentYear = DateUtils.getYearFromIsoDate(DateUtils.toIsoFormatDate(System.currentTimeMillis()));

        if (!mUserName.equals("") && names.length > 1) {
            if (mUserCity.length() < 2) {
                Toast.makeText(mContext, getString(R.string.settings_validate_city), Toast.LENGTH_SHORT).show();
            } else if (mUserState.equals("")) {
                Toast.makeText(mContext, getString(R.string.settings_validate_state), Toast.LENGTH_SHORT).show();
            } else if (mDpBirthDate.getYear() > currentYear - 10) {
                Toast.makeText(mContext, getString(R.string.settings_validate_birthdate), Toast.LENGTH_SHORT).show();
            } else {
                isUserInputOk = true;
            }
        } else {
            if (mUserName.equals("")) {
                Toast.makeText(mContext, getString(R.string.settings_validate_name), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mContext, getString(R.string.settings_validate_surname), Toast.LENGTH_SHORT).show();
            }
        }

        return isUserInputOk;
    }

    /**
     * Refreshes model, plate and years from the widgets, then checks label, model, both years,
     * plate, motor and gears in that order, showing a toast only for the first failure.
     */
    private boolean validateVehicleInput() {
        boolean isVehicleInfoOk = false;

        mVehicleModel = mEtModel.getText().toString();
        mVehiclePlate = mEtPlate.getText().toString();
        // Both years share one try block, so an unparsable model year, such as an empty field,
        // also skips parsing the build year, which keeps its previous value.
        try {
            mVehicleYear = Integer.parseInt(mEtYear.getText().toString());
            mVehicleYearBuilt = Integer.parseInt(mEtYearBuilt.getText().toString());
        } catch (NumberFormatException numberFormatException) {
            // do nothing
        }

        if (mVehicleLabel.length() == 0) {
            Toast.makeText(mContext, getString(R.string.settings_validate_label), Toast.LENGTH_SHORT).show();
        } else if (mVehicleModel.length() == 0) {
            Toast.makeText(mContext, getString(R.string.settings_validate_model), Toast.LENGTH_SHORT).show();
        } else if (mVehicleYear < 1996 || mVehicleYear > 2100) {
            Toast.makeText(mContext, getString(R.string.settings_validate_year), Toast.LENGTH_SHORT).show();
        } else if (mVehicleYearBuilt < 1996 || mVehicleYearBuilt > 2100) {
            Toast.makeText(mContext, getString(R.string.settings_validate_year), Toast.LENGTH_SHORT).show();
        } else if (mVehiclePlate.length() > 7) {
            Toast.makeText(mContext, getString(R.string.settings_validate_plate), Toast.LENGTH_SHORT).show();
        } else if (mVehicleMotor.length() != 3) {
            Toast.makeText(mContext, getString(R.string.settings_validate_motor), Toast.LENGTH_SHORT).show();
        } else if (mVehicleGears < 4 || mVehicleGears > 7) {
            Toast.makeText(mContext, getString(R.string.settings_validate_gears), Toast.LENGTH_SHORT).show();
        } else {
            isVehicleInfoOk = true;
        }

        return isVehicleInfoOk;
    }

    /**
     * Has no failing case. It only copies the two switch states into mIsBtAuto and
     * mIsLocationDataEnabled for updateAppInfoInputs to compare.
     */
    private boolean validateAppInfoInputs() {
        boolean isAppInfoOk = true;

        mIsBtAuto = mSwEnableAutomaticBt.isChecked();
        mIsLocationDataEnabled = mSwEnableLocationData.isChecked();

        return isAppInfoOk;
    }

    /**
     * Builds a dialog on the hosting activity that cannot be cancelled and closes only through its
     * "Ok" button. After show(), the button text size is set to 16.
     */
    private void showHelpDialog(String message) {
        Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
        // The buttons exist only after show(), so resizing must follow it.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(16);
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(16);
    }
}
