/*
 * Collects a vehicle's make, model, year, plate, engine, gear count, fuel type, transmission mode
 * and two odometer figures, validates them, and saves them as a JSON object through InfoStorage
 * before telling the host activity. Choosing a make rebuilds the model spinner. Choosing a model
 * either fills the engine and gear spinners and the transmission details from ResourceUtils
 * lookups, or, for the Other entry, switches to a free-text model field with fixed engine and gear
 * lists. Selection listeners write into the fragment's fields as the user goes, so the Next button
 * works on the state those callbacks left behind. onCreateView must bind the views before
 * initialize attaches the listeners.
 */
package com.callavex.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.callavex.datastorage.InfoStorage;
import com.callavex.utils.ResourceUtils;
import com.callavex.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment whose fields are the form's working state: spinner and radio listeners update them, and
 * the Next handler validates and serializes them.
 */
public class VehicleInfoFragment extends Fragment {
	private Context mContext;

	private Spinner mSpLabel;
	private ArrayList<String> mArrayLabels;

	private Spinner mSpYear;
	private ArrayList<String> mArrayYears;

	private Spinner mSpModel;
	private ArrayList<String> mArrayModels;
	/**
	 * Free-text model entry, shown only after the Other model is chosen; while it is visible,
	 * validation takes the model from it instead of from the spinner.
	 */
	private EditText mEtModel;

	private Spinner mSpMotor;
	private ArrayList<String> mArrayMotors;

	private Spinner mSpGears;
	private ArrayList<String> mArrayGears;
	/**
	 * Container for the gear spinner, hidden while automatic mode is chosen.
	 */
	private RelativeLayout mLyGears;

	private EditText mEtPlate;
	private RadioButton mRbManual;
	private RadioButton mRbAuto;
	private RadioButton mRbGas;
	private RadioButton mRbEthanol;
	private EditText mEtKmBase;
	private EditText mEtKmOil;
	private Button mVehicleInfoBtNext;

	private String mVehicleLabel;
	private String mVehicleModel;
	/**
	 * Parsed from the year spinner; 0 when the blank entry or any non-numeric item is selected,
	 * which the year range check then rejects.
	 */
	private int mVehicleYear;
	private String mVehiclePlate;
	private String mVehicleMotor;
	/**
	 * Gear count from the gear spinner, or set to 5 when automatic is chosen; 0 stands for a blank
	 * selection.
	 */
	private int mVehicleGears;
	private String mVehicleFuelType;
	private String mVehicleMode;
	private int mVehicleKmBase;
	private int mVehicleKmOil;

	/**
	 * Filled by the resource lookup for a predefined model; only the value "M" checks the manual
	 * button, anything else checks automatic; reset to empty for Other.
	 */
	private String mVehicleTransmission = ""; // Auto ou M
	private String mVehicleVersion = ""; // versao do carro: 2.0 16V JTD 170
											// 8-12
	private int mVehicleValves = 0; // valvulas

	/**
	 * Host callback set in onAttach; it stays null if the activity does not implement the
	 * interface.
	 */
	private VehicleInfoListener mVehicleInfoListener;

	public interface VehicleInfoListener {
		/**
		 * Called once the entered data has passed validation and been saved.
		 */
		public void onVehicleInfoEnded();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A failed cast is only printed, so the fragment still attaches, with no listener.
			mVehicleInfoListener = (VehicleInfoListener) activity;
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {

		// Application context used afterwards for adapters, toasts and saving.
		mContext = getActivity().getApplicationContext();

		View v = inflater
				.inflate(R.layout.fragment_setup_vehicle_info, parent, false);

		// Appear animation.
		Animation init_animation = AnimationUtils.loadAnimation(getActivity()
				.getApplicationContext(), android.R.anim.slide_in_left);
		v.startAnimation(init_animation);

		// Every view lookup must happen before initialize, which attaches listeners to these
		// fields.
		mSpLabel = (Spinner) v.findViewById(R.id.vehicleInfoSpLabel);
		mSpModel = (Spinner) v.findViewById(R.id.vehicleInfoSpModel);
		mEtModel = (EditText) v.findViewById(R.id.vehicleInfoEtModel);
		mSpYear = (Spinner) v.findViewById(R.id.vehicleInfoSpYear);
		mEtPlate = (EditText) v.findViewById(R.id.vehicleInfoEtPlate);
		mLyGears = (RelativeLayout) v.findViewById(R.id.vehicleInfoLyGears);
		mSpMotor = (Spinner) v.findViewById(R.id.vehicleInfoSpMotor);
		mSpGears = (Spinner) v.findViewById(R.id.vehicleInfoSpGears);
		mRbManual = (RadioButton) v.findViewById(R.id.vehicleInfoRbModeManual);
		mRbAuto = (RadioButton) v.findViewById(R.id.vehicleInfoRbModeAuto);
		mRbGas = (RadioButton) v.findViewById(R.id.vehicleInfoRbFuelGas);
		mRbEthanol = (RadioButton) v.findViewById(R.id.vehicleInfoRbFuelEthanol);
		mEtKmBase = (EditText) v.findViewById(R.id.vehicleInfoEtKmBase);
		mEtKmOil = (EditText) v.findViewById(R.id.vehicleInfoEtKmOil);
		mVehicleInfoBtNext = (Button) v.findViewById(R.id.vehicleInfoBtNext);

		initialize();

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	private void initialize() {

		// Carregar a lista de marcas
		mArrayLabels = ResourceUtils.getVehicleLabelsFromResource(getResources());
		ArrayAdapter<String> labelAdapter = new ArrayAdapter<String>(mContext,
				R.layout.adapter_default_spinner_item, mArrayLabels);
		labelAdapter.insert("", 0); // colocar um string vazio para ser
									// selecionado
		labelAdapter
				.setDropDownViewResource(R.layout.adapter_default_spinner_dropdown_item);
		mSpLabel.setAdapter(labelAdapter);
		mSpLabel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				// Each make change hides the free-text model field, clears it and rebuilds the
				// model list, so the model and its dependent spinners follow the new make.
				mVehicleLabel = mSpLabel.getItemAtPosition(position)
						.toString();
				mSpModel.setVisibility(View.VISIBLE);
				mEtModel.setVisibility(View.GONE);
				mEtModel.setText(""); // limpar o caso do usuário ter digitado
								// alguma coisa
				populateVehicleModelSpinner();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		// Carregar a lista de anos
		mArrayYears = ResourceUtils.getVehicleYearsFromResource(getResources());
		// A blank first year makes the parse below fail, leaving year 0 until a real year is
		// picked.
		mArrayYears.add(0, "");
		ArrayAdapter<String> yearAdapter = new ArrayAdapter<String>(mContext,
				R.layout.adapter_default_spinner_item, mArrayYears);
		yearAdapter
				.setDropDownViewResource(R.layout.adapter_default_spinner_dropdown_item);
		mSpYear.setAdapter(yearAdapter);
		mSpYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				try {
					mVehicleYear = Integer.parseInt(mSpYear
							.getItemAtPosition(position).toString());
				} catch (NumberFormatException e) {
					mVehicleYear = 0;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		mVehicleInfoBtNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.hideSoftwareKeyboard(getActivity());

				// Saving and the callback happen only on success; a failed check has already shown
				// a toast naming the first failing field.
				if (validateVehicleInfo()) {
					JSONObject VehicleInfoData = createVehicleInfoFile();
					InfoStorage.saveVehicleInfo(VehicleInfoData, mContext);
					mVehicleInfoListener.onVehicleInfoEnded();
				}

			}

		});

		/** RADIOGROUP FOR FUEL TYPE **/
		mVehicleFuelType = "GAS";
		// Fuel type starts as GAS before any button is toggled; each button unchecks the other
		// when checked, keeping at most one selected and the field in step with it.
		mRbEthanol
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Uncheck events are ignored; only the button being checked updates the
						// field.
						if (isChecked) {
							mRbGas.setChecked(false);
							mVehicleFuelType = "ETHANOL";
						}
					}
				});

		mRbGas.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					mRbEthanol.setChecked(false);
					mVehicleFuelType = "GAS";

				}

			}
		});

		// Verificar tipo de cambio automatico
		/** RADIOGROUP FOR MODE **/
		mVehicleMode = "MANUAL";
		// Mode starts as MANUAL; as with fuel, each button unchecks the other, and the choice also
		// decides whether the gear spinner is shown.
		mRbManual.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				if (isChecked) {
					mRbAuto.setChecked(false);
					mVehicleMode = "MANUAL";
					mLyGears.setVisibility(View.VISIBLE);
				}

			}
		});

		mRbAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				// Automatic mode hides the gear choice and fixes the count at 5, which lies in the
				// 4 to 8 range that validation accepts.
				if (isChecked) {
					mRbManual.setChecked(false);
					mVehicleMode = "AUTO";
					mLyGears.setVisibility(View.GONE); // esconder essa opcao,
														// pois ja esta
														// especificado quantas
														// marchas o carro tem
					mVehicleGears = 5; // por default coloquei 5 marchas
				}
			}
		});

	}

	// Popular o spinner dos modelos ("model") de acordo com a lista da marca
	// escolhida ("label")
	private void populateVehicleModelSpinner() {

		// Carregar a lista dos modelos ("model")
		mArrayModels = ResourceUtils
				.getVehicleModelsFromResource(getResources(), mVehicleLabel);
		// The blank entry goes first and Other is appended last, so a make with models A and B
		// yields ["", A, B, Other].
		mArrayModels.add(0, "");
		mArrayModels.add(getString(R.string.vehicle_info_model_other)); // adicionar uma opcao "Outro" para o usuario escolher modelos nao predefinidos
		ArrayAdapter<String> modelsAdapter = new ArrayAdapter<String>(mContext,
				R.layout.adapter_default_spinner_item, mArrayModels);
		modelsAdapter
				.setDropDownViewResource(R.layout.adapter_default_spinner_dropdown_item);
		mSpModel.setAdapter(modelsAdapter);
		mSpModel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				// The selected text is compared with the Other string; any other item, including
				// the blank first entry, is treated as a predefined model and looked up.
				mVehicleModel = mSpModel.getItemAtPosition(position).toString();
				
				// Verificar se a opcao escolhida eh "Outro" 
				if (!mVehicleModel.equals(getString(R.string.vehicle_info_model_other))){
					// Engine and gear lists are fetched with the spinner text as the key, before
					// that text is replaced below.
					populateVehicleMotorSpinner(true); // popular o spinner dos
														// motores de acordo com
														// o modelo do carro
					populateVehicleGearsSpinner(true); // popular o spinner dos
														// cambios de acordo
														// com o modelo do carro													
	
					mVehicleTransmission = ResourceUtils.getVehicleTransmissionFromResource(getResources(), mVehicleLabel, mVehicleModel);
					mVehicleVersion = ResourceUtils.getVehicleVersionFromResource(getResources(), mVehicleLabel, mVehicleModel);
					mVehicleValves = ResourceUtils.getVehicleValvesFromResource(getResources(), mVehicleLabel, mVehicleModel);
					// Must run after the three lookups above, since it overwrites the
					// mVehicleModel they key on with the name taken from resources.
					mVehicleModel = ResourceUtils.getVehicleModelFromResource(getResources(), mVehicleLabel, mVehicleModel);
	
					// Only the exact value "M" selects manual; any other transmission string,
					// including empty, selects automatic and so sets 5 gears.
					if (mVehicleTransmission.equals("M")) {
						mRbManual.setChecked(true);
					} else {
						mRbAuto.setChecked(true);
					}
				}
				else{
					// Cleared so that the model comes from the text field, which
					// validateVehicleInfo reads while it is visible.
					mVehicleModel = "";
					// A model picked before Other leaves none of its details behind.
					mVehicleTransmission = "";
					mVehicleVersion = "";
					mVehicleValves = 0;
					mSpModel.setVisibility(View.GONE);
					mEtModel.setVisibility(View.VISIBLE);
					// Passing false makes both spinners use the fixed generic lists instead of
					// per-model data.
					populateVehicleMotorSpinner(false);
					populateVehicleGearsSpinner(false);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
	}

	// Popular o spinner dos motores ("motor") de acordo com a lista do modelo
	// escolhido ("model")
	private void populateVehicleMotorSpinner(boolean useDatabaseValues) {

		if (useDatabaseValues){
			// Carregar a lista dos motores
			mArrayMotors = ResourceUtils.getVehicleMotorFromResource(
					getResources(), mVehicleLabel, mVehicleModel);
		}
		else{
			// Fixed engine sizes offered for a typed-in model; the blank first entry leaves the
			// motor empty until the user picks one.
			String motors[] = { "", "1.0", "1.1", "1.2", "1.4", "1.5", "1.6", "1.8", "2.0", "2.2", "2.4", "2.5", "2.6", "2.8", "3.0" }; 
			mArrayMotors = new ArrayList<String>(Arrays.asList(motors));
		}
			
		ArrayAdapter<String> motorsAdapter = new ArrayAdapter<String>(mContext,
				R.layout.adapter_default_spinner_item, mArrayMotors);
		motorsAdapter
				.setDropDownViewResource(R.layout.adapter_default_spinner_dropdown_item);
		mSpMotor.setAdapter(motorsAdapter);
		mSpMotor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				mVehicleMotor = mSpMotor.getItemAtPosition(position).toString();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
	}

	// Popular o spinner das marchas ("gears") de acordo com a lista do modelo
	// escolhido ("model")
	private void populateVehicleGearsSpinner(boolean useDatabaseValues) {

		if (useDatabaseValues){
			// Carregar a lista das marchas
			mArrayGears = ResourceUtils.getVehicleGearsFromResource(getResources(),
					mVehicleLabel, mVehicleModel);
		}
		else{
			// Fixed gear counts for a typed-in model, blank first, listed in this order with 4 at
			// the end.
			String gears[] = { "", "5", "6", "7", "8", "4" }; 
			mArrayGears = new ArrayList<String>(Arrays.asList(gears));
		}
		
		// A literal "null" entry from the lookup becomes "5"; indexOf finds only the first one, so
		// ["null", "null"] becomes ["5", "null"].
		if (mArrayGears.contains("null")) {
			int position = mArrayGears.indexOf("null");
			mArrayGears.set(position, "5"); // por enquanto por default
											// deixaremos o carro com 5 marchas
		}

		ArrayAdapter<String> gearsAdapter = new ArrayAdapter<String>(mContext,
				R.layout.adapter_default_spinner_item, mArrayGears);
		gearsAdapter
				.setDropDownViewResource(R.layout.adapter_default_spinner_dropdown_item);
		mSpGears.setAdapter(gearsAdapter);
		mSpGears.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				try {
					// Blank or non-numeric items give 0, which fails the 4 to 8 gear check.
					mVehicleGears = Integer.parseInt(mSpGears
							.getItemAtPosition(position).toString());
				} catch (NumberFormatException e) {
					mVehicleGears = 0;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
	}

	// Validar as informacoes dos veiculos informadas pelo usuario
	private boolean validateVehicleInfo() {
		// Stays false unless every check in the chain below passes.
		boolean isVehicleInfoOk = false;

		// The plate, and the typed model when its field is visible, are read from the fields here
		// rather than by listeners.
		mVehiclePlate = mEtPlate.getText().toString();
		
		
		// Com o campo de modelo visivel o usuario selecionou a opcao "Outro" e digitou no EditText
		if (mEtModel.getVisibility() == View.VISIBLE)
			mVehicleModel = mEtModel.getText().toString();

		// Both values are reset before parsing; if the base value fails to parse, the oil parse is
		// skipped and oil stays 0; if only oil fails, the base keeps its parsed number.
		mVehicleKmBase = 0;
		mVehicleKmOil = 0;
		try {
			mVehicleKmBase = Integer.parseInt(mEtKmBase.getText().toString());
			mVehicleKmOil = Integer.parseInt(mEtKmOil.getText().toString());
		} catch (NumberFormatException e) {
		}

		// Checks run in order and stop at the first failure, showing one toast for it. Example:
		// base 50000 and oil 45000 pass the zero checks but fail the last one; equal values pass.
		if (mVehicleLabel.isEmpty()) {
			Toast.makeText(mContext, getString(R.string.vehicle_info_validate_label), Toast.LENGTH_SHORT).show();
		} else if(mVehicleModel.isEmpty()) {
			Toast.makeText(mContext, getString(R.string.vehicle_info_validate_model), Toast.LENGTH_SHORT).show();
		} else if (mVehicleYear < 1996 || mVehicleYear > 2100) {
			Toast.makeText(mContext, getString(R.string.vehicle_info_validate_year), Toast.LENGTH_SHORT).show();
		} else if (mVehiclePlate.length() < 7 || mVehiclePlate.length() > 9) {
			Toast.makeText(mContext, getString(R.string.vehicle_info_validate_plate), Toast.LENGTH_SHORT).show();
		} else if (mVehicleMotor.isEmpty()) {
			Toast.makeText(mContext, getString(R.string.vehicle_info_validate_motor), Toast.LENGTH_SHORT).show();
		} else if (mVehicleGears < 4 || mVehicleGears > 8) {
			Toast.makeText(mContext, getString(R.string.vehicle_info_validate_gears), Toast.LENGTH_SHORT).show();
		} else if (mVehicleKmBase == 0) {
			Toast.makeText(mContext, getString(R.string.vehicle_info_validate_base_km), Toast.LENGTH_SHORT).show();
		} else if (mVehicleKmOil == 0) {
			Toast.makeText(mContext, getString(R.string.vehicle_info_validate_oil_km), Toast.LENGTH_SHORT).show();
		} else if (mVehicleKmOil < mVehicleKmBase) {
			Toast.makeText(mContext, getString(R.string.vehicle_info_validate_oil_greater_than_base), Toast.LENGTH_SHORT).show();
		} else {
			isVehicleInfoOk = true;
		}
		return isVehicleInfoOk;
	}

	/**
	 * Builds the stored record with one key per field; transmission, version and valves are empty
	 * or 0 for typed-in models.
	 */
	private JSONObject createVehicleInfoFile() {
		// Criar o json para armazenar o vehicle info
		JSONObject vehicleInfo = new JSONObject();

		try {
			vehicleInfo.put("label", mVehicleLabel);
			vehicleInfo.put("model", mVehicleModel);
			vehicleInfo.put("year", mVehicleYear);
			vehicleInfo.put("plate", mVehiclePlate);
			vehicleInfo.put("motor", mVehicleMotor);
			vehicleInfo.put("gears", mVehicleGears);
			vehicleInfo.put("fuel_type", mVehicleFuelType);
			vehicleInfo.put("mode", mVehicleMode);
			vehicleInfo.put("km_base", mVehicleKmBase);
			vehicleInfo.put("km_oil", mVehicleKmOil);
			vehicleInfo.put("transmission", mVehicleTransmission);
			vehicleInfo.put("version", mVehicleVersion);
			vehicleInfo.put("valves", mVehicleValves);
		} catch (JSONException e) {
			// The error is only printed, and the object is returned with whatever keys were added
			// before the failure.
			e.printStackTrace();
		}

		return vehicleInfo;
	}
}
