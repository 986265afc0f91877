/*
 * Reads the bundled raw vehicles JSON and pulls lists and fields from it, and maps the system
 * language to a two-letter code. Each vehicle getter parses the whole raw file again through
 * getRawJSONFile, then walks "brands", "years", "models" keyed by type, or "details" keyed by
 * brand and then model. JSON errors are swallowed, so callers get an empty list, "" or 0 instead
 * of an exception.
 */
package com.callavex.utils;

import android.content.res.Resources;

import com.callavex.main.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceUtils {
	
	/**
	 * Gets the user language converted in two characters.
	 * 
	 * @return user language in two characters (e.g "en" for English and "pt" to Portuguese)
	 */
	public static String getUserLanguage() {
		
		/**
		 * Sets as Portuguese the default value
		 */
		String language = "pt";
		
		try {
			
			// The language name is taken in US English, e.g. "English", so the comparisons below
			// do not depend on the device's own language.
			language = Resources.getSystem().getConfiguration().locale
            .getDisplayLanguage(Locale.US);
			
			if (language.equals("English")) {
				
				language = "en";
				
			} else if(language.equals("Portuguese")) {
				
				language = "pt";
				
			} else if(language.equals("Spanish")) {
				
				language = "es";
				
			} else {
				
				// Any language other than English, Portuguese or Spanish, and any exception above,
				// leaves "pt".
				language = "pt";
				
			}
			
		} catch (Exception e) { }
		
		return language;
		
	}

	public static ArrayList<String> getVehicleLabelsFromResource(Resources resources) {
		ArrayList<String> labelsArray = new ArrayList<String>();
		JSONArray labels;
		try {
			labels = ResourceUtils.getRawJSONFile(resources, R.raw.vehicles)
                    .getJSONArray("brands");
			labelsArray = getArrayListFromJSONArray(labels);
		} catch (JSONException e) {
		}
		return labelsArray;
	}

	public static ArrayList<String> getVehicleYearsFromResource(Resources resources) {
		ArrayList<String> yearsArray = new ArrayList<String>();
		JSONArray years;
		try {
			years = ResourceUtils.getRawJSONFile(resources, R.raw.vehicles).getJSONArray("years");
			yearsArray = getArrayListFromJSONArray(years);
		} catch (JSONException e) {
		}
		return yearsArray;
	}
	public static ArrayList<String> getVehicleModelsFromResource(Resources resources, String type) {
		ArrayList<String> modelsArray = new ArrayList<String>();
		JSONArray models;
		try {
			// The models entry is an object whose keys are vehicle types, each holding an array of
			// model names.
			models = ResourceUtils.getRawJSONFile(resources, R.raw.vehicles).getJSONObject("models").getJSONArray(type);
			modelsArray = getArrayListFromJSONArray(models);
		} catch (JSONException e) {
		}
		return modelsArray;
	}

	public static ArrayList<String> getVehicleGearsFromResource(Resources resources, String brand, String model){
		ArrayList<String> gearsArray = new ArrayList<String>();
		JSONObject gears;
		try {
			gears = ResourceUtils.getRawJSONFile(resources, R.raw.vehicles).getJSONObject("details");
			// Returns at most one element: the "gears" string of that brand and model, or an empty
			// list when a key is missing.
			gearsArray.add(gears.getJSONObject(brand).getJSONObject(model).getString("gears"));
		} catch (JSONException e) {
		}
		return gearsArray;
	}
	public static ArrayList<String> getVehicleMotorFromResource(Resources resources, String brand, String model) {
		ArrayList<String> motorArray = new ArrayList<String>();
		JSONObject motor;

		try {
			motor = ResourceUtils.getRawJSONFile(resources, R.raw.vehicles).getJSONObject("details");
			motorArray.add(motor.getJSONObject(brand).getJSONObject(model).getString("motor"));
		} catch (JSONException e) {
		}
		return motorArray;
	}
	public static String getVehicleModelFromResource(Resources resources, String brand, String model) {
		String modelString = "";
		JSONObject modelObject;

		try {
			modelObject = ResourceUtils.getRawJSONFile(resources, R.raw.vehicles).getJSONObject("details");
			modelString = modelObject.getJSONObject(brand).getJSONObject(model).getString("model");
		} catch (JSONException e) {
		}
		return modelString;
	}
	public static String getVehicleVersionFromResource(Resources resources, String brand, String model) {
		String version = "";
		JSONObject versionObject;

		try {
			versionObject = ResourceUtils.getRawJSONFile(resources, R.raw.vehicles).getJSONObject("details");
			version = versionObject.getJSONObject(brand).getJSONObject(model).getString("version");
		} catch (JSONException e) {
		}
		return version;
	}

	public static int getVehicleValvesFromResource(Resources resources, String brand, String model) {
		int valves = 0;
		JSONObject valvesObject;

		try {
			valvesObject = ResourceUtils.getRawJSONFile(resources, R.raw.vehicles).getJSONObject("details");
			// getInt also accepts a numeric string; a missing key or non-numeric value leaves 0.
			valves = valvesObject.getJSONObject(brand).getJSONObject(model).getInt("valves");
		} catch (JSONException e) {
		}
		return valves;
	}

	public static String getVehicleTransmissionFromResource(Resources resources, String brand, String model) {
		String transmission = "";
		JSONObject transmissionObject;

		try {
			transmissionObject = ResourceUtils.getRawJSONFile(resources, R.raw.vehicles).getJSONObject("details");
			transmission = transmissionObject.getJSONObject(brand).getJSONObject(model).getString("transmission");
		} catch (JSONException e) {
		}
		return transmission;
	}

	/**
	 * A null array gives an empty list; elements are converted with getString, and any that fail
	 * are logged and left out, so the list may be shorter than the array.
	 */
	public static ArrayList<String> getArrayListFromJSONArray(JSONArray array) {
		ArrayList<String> list = new ArrayList<String>();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				try {
					list.add(array.getString(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return list;
	}

	/**
	 * The method get a resource from the raw folder to a JSON object.
	 * 
	 * @param resourses
	 *            the activity resource
	 * @param resId
	 *            the resource id used to retrieve the resource
	 * @return json file with a JSON object
	 */
	public static JSONObject getRawJSONFile(Resources resourses, int resId) {

		// Reads the raw resource as UTF-8 in 1024-character chunks into a StringWriter and parses
		// the full text at once. Any read or parse failure is logged and null is returned.
		InputStream is = resourses.openRawResource(resId);
		Writer writer = new StringWriter();

		char[] buffer = new char[1024];
		JSONObject codesFile = null;

		try {

			Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			int n;
			while ((n = reader.read(buffer)) != -1)
				writer.write(buffer, 0, n);

			is.close();

			String jsonString = writer.toString();
			codesFile = new JSONObject(jsonString);

		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();

		} catch (IOException e) {

			e.printStackTrace();

		} catch (JSONException e) {

			e.printStackTrace();

		}

		return codesFile;

	}
	
}
