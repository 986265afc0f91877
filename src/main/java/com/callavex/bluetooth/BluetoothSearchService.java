/*
 * Lets the user pick a Bluetooth device from one list, filled first with the bonded devices and
 * then with those a running discovery finds. onCreate fills the list, registers mDiscoveryReceiver
 * and starts the discovery. The receiver adds each device found and decides when an empty search
 * ends the screen. onDestroy undoes the registration under the same adapter check that guarded it.
 */
package com.callavex.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.callavex.main.R;

import java.util.ArrayList;

/**
 * Lists the paired devices and the ones a discovery finds. It finishes with the chosen device's
 * MAC address in the extra DEVICE_ADDRESS, or with "DEVICE_NOT_FOUND" there when the discovery
 * ends and no device is listed. Back finishes it without a result.
 */
public class BluetoothSearchService extends Activity {
	private static final String EXTRA_DEVICE_ADDRESS = "DEVICE_ADDRESS";
	private static final String DEVICE_NOT_FOUND = "DEVICE_NOT_FOUND";

	private BluetoothAdapter mBluetoothAdapter;
	private ArrayAdapter<String> mDeviceNames;
	/**
	 * Kept in step with mDeviceNames: entry i is the address of row i. addDevice appends to both
	 * together, so a tapped position maps straight to an address.
	 */
	private ArrayList<String> mDeviceAddresses = new ArrayList<>();
	private TextView mTvTitle;

	private final BroadcastReceiver mDiscoveryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				addDevice((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
				mTvTitle.setText(R.string.bluetooth_search_done);
				// Only an empty list ends the screen here; when devices are listed, the user can
				// still pick one after the search is done.
				if (mDeviceAddresses.isEmpty())
					finishWithAddress(DEVICE_NOT_FOUND);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bluetooth_search);
		mTvTitle = (TextView) findViewById(R.id.bluetoothSearchTvTitle);

		mDeviceNames = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		ListView devices = (ListView) findViewById(R.id.bluetoothSearchLvDevices);
		devices.setAdapter(mDeviceNames);
		devices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position is valid in mDeviceAddresses because rows and addresses were added in
				// the same order.
				finishWithAddress(mDeviceAddresses.get(position));
			}
		});

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Without an adapter the result is the same not-found marker, and the receiver is never
		// registered, which is why onDestroy checks for the adapter before unregistering.
		if (mBluetoothAdapter == null) {
			finishWithAddress(DEVICE_NOT_FOUND);
			return;
		}
		// Bonded devices are listed before discovery starts, so they appear at the top.
		for (BluetoothDevice device : mBluetoothAdapter.getBondedDevices())
			addDevice(device);

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(mDiscoveryReceiver, filter);
		// Discovery starts only after the receiver is registered, so no ACTION_FOUND or
		// ACTION_DISCOVERY_FINISHED broadcast is missed.
		mBluetoothAdapter.startDiscovery();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.cancelDiscovery();
			unregisterReceiver(mDiscoveryReceiver);
		}
	}

	private void addDevice(BluetoothDevice device) {
		// Deduplicated by address: a bonded device that discovery reports again, or one reported
		// twice, stays a single row.
		if (mDeviceAddresses.contains(device.getAddress()))
			return;
		String name = device.getName();
		mDeviceAddresses.add(device.getAddress());
		// When getName returns null, a placeholder string stands in for the name; the address goes
		// on a second line.
		mDeviceNames.add((name != null ? name : getString(R.string.bluetooth_search_no_name)) + "\n" + device.getAddress());
	}

	private void finishWithAddress(String address) {
		Intent result = new Intent();
		result.putExtra(EXTRA_DEVICE_ADDRESS, address);
		// Both a chosen device and the not-found case return RESULT_OK, so the caller must tell
		// them apart by the extra's value.
		setResult(Activity.RESULT_OK, result);
		finish();
	}
}
