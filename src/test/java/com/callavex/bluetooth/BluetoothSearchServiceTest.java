/*
 * Checks BluetoothSearchService under Robolectric. Picking a paired device returns its address in
 * the DEVICE_ADDRESS extra, and a discovery that finds nothing returns DEVICE_NOT_FOUND. Both
 * cases finish the activity.
 */
package com.callavex.bluetooth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;

import com.callavex.main.R;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class BluetoothSearchServiceTest {

	@Test public void returnsTheChosenPairedDevicesAddress() {
		BluetoothDevice headset = ShadowBluetoothDevice.newInstance("10:20:30:40:50:60");
		BluetoothDevice dongle = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(dongle).setName("OBDII");
		// A LinkedHashSet keeps the insertion order, so the headset comes first and the named
		// dongle sits at list position 1.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<>(Arrays.asList(headset, dongle)));
		BluetoothSearchService search = Robolectric.buildActivity(BluetoothSearchService.class).setup().get();

		ListView devices = search.findViewById(R.id.bluetoothSearchLvDevices);
		// A list entry is the device name, a newline, then the address.
		assertEquals("OBDII\n00:11:22:33:44:55", devices.getItemAtPosition(1));
		// Clicking position 1 chooses the dongle, so the activity finishes with that address as
		// its result.
		devices.performItemClick(null, 1, 1);

		assertTrue(search.isFinishing());
		assertEquals("00:11:22:33:44:55", shadowOf(search).getResultIntent().getStringExtra("DEVICE_ADDRESS"));
	}

	@Test public void reportsDeviceNotFoundWhenTheSearchEndsWithNone() {
		BluetoothSearchService search = Robolectric.buildActivity(BluetoothSearchService.class).setup().get();
		search.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		// The main looper is idled so that the discovery-finished broadcast is delivered before
		// the checks.
		shadowOf(android.os.Looper.getMainLooper()).idle();

		assertTrue(search.isFinishing());
		assertEquals("DEVICE_NOT_FOUND", shadowOf(search).getResultIntent().getStringExtra("DEVICE_ADDRESS"));
	}
}
