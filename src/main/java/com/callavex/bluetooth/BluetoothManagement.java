/*
 * Connects an Android activity to Bluetooth pairing events and to an OBD device connection. The
 * constructor keeps the context and activity in static fields and treats the activity as the
 * BluetoothManagementListener. onResume and onPause register and unregister a bond-state receiver,
 * and that receiver reports pairing progress to the listener. executeManualConnection replaces the
 * chat service with a fresh one that reports its state back here, and a connected state is passed
 * to the listener as a status string.
 */
package com.callavex.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.callavex.datastorage.DataStorage;
import com.callavex.obd.OBDDeviceChatService;
import com.callavex.obd.OBDDeviceStateInterface;
import com.callavex.utils.Consts;

public class BluetoothManagement implements OBDDeviceStateInterface {
	private static Activity mParentActivity;
	private static Context mContext;

	private BluetoothBroadcastReceiver mBluetoothBroadcastReceiver;
	private static boolean mIsDeviceConnected = false;
	private OBDDeviceChatService mOBDDeviceChatter;

	private BluetoothManagementListener mBluetoothManagementListener;
	
	/**
	 * If the activity does not implement BluetoothManagementListener, the cast fails, the stack
	 * trace is printed and the listener field stays null.
	 */
	public BluetoothManagement(Context context, Activity activity){
		mContext = context;
		mParentActivity = activity;
		
		try {
			mBluetoothManagementListener = (BluetoothManagementListener)mParentActivity;
		}catch(ClassCastException e) {
	    	e.printStackTrace();
	    }
		
		// This first service has no state listener attached. askEnableBluetooth uses it for its
		// adapter check until a manual connection replaces it.
		mOBDDeviceChatter = new OBDDeviceChatService();
	}
	

	/*LIFECYCLE METHODS*/
	
	public void onResume() {
        // The receiver is created once and reused, so repeated resume and pause cycles register
        // the same instance.
        if(mBluetoothBroadcastReceiver == null)
        	mBluetoothBroadcastReceiver = new BluetoothBroadcastReceiver();

        IntentFilter intent = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        mParentActivity.registerReceiver(mBluetoothBroadcastReceiver, intent);
		// A second filter is registered for pairing requests, but onReceive acts only on
		// bond-state changes, so those broadcasts produce no callback.
		intent = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
        mParentActivity.registerReceiver(mBluetoothBroadcastReceiver, intent);
	}

	public void onPause() {
		if(mBluetoothBroadcastReceiver != null) {
			try{
				// Unregistering a receiver that is not registered throws, and any exception here
				// is swallowed, so onPause can run even when onResume registered nothing.
				mParentActivity.unregisterReceiver(mBluetoothBroadcastReceiver);
			} catch(Exception err) {	}
		}
	}
	
	
	   public void askEnableBluetooth() {
        if(!mOBDDeviceChatter.isAdapterAvailable()){
            // The user is asked to turn Bluetooth on, and the outcome returns to the activity's
            // onActivityResult with request code 3.
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            mParentActivity.startActivityForResult(enableIntent, 3);
           
            DataStorage.storeTrackActions(Consts.Action.ACTION_BLUETOOTH_ENABLE);
        }
    }
	   
	    public void searchDevice(){
	        // BluetoothSearchService is started as an activity for result, and its outcome reaches
	        // the parent activity with request code 2.
	        Intent serverIntent = new Intent(mContext, BluetoothSearchService.class);
	        mParentActivity.startActivityForResult(serverIntent, 2);
	    }
	    
	    public void executeManualConnection(String MACAddress) {
	        Log.i("BLUETOOTH_MANAGEMENT", "started connection");
			// Any previous service is destroyed before a new one is built, so only the newest
			// service is kept.
			if(mOBDDeviceChatter != null)
				mOBDDeviceChatter.destroy();

			mOBDDeviceChatter = new OBDDeviceChatService();
			// Registering this object routes the service's state changes to the onDeviceState
			// methods below.
			mOBDDeviceChatter.addBluetoothStateChangesListener(this);
			
			// Without an available adapter nothing is set up or connected, and no state callback
			// follows.
			if(mOBDDeviceChatter.isAdapterAvailable()){
				mOBDDeviceChatter.setupBluetooth();
				
		        Log.i("BLUETOOTH_MANAGER", "MAC = " + MACAddress);
				mOBDDeviceChatter.tryConnection(MACAddress, false);
			}
		}
		
		 public void destroyManualConnection() {
			if(mOBDDeviceChatter != null)
				mOBDDeviceChatter.destroy();
		}


		@Override
		public void onDeviceStateConnecting() {	}


		@Override
		public void onDeviceStateConnected() {		
			// Only the connected state reaches the listener, as a fixed status string; the
			// connecting and disconnected states are ignored.
			mBluetoothManagementListener.onBluetoothConnectionStatusChanged("SERVICE_VALUE_CONNECTION_CONNECTED");
		}


		@Override
		public void onDeviceStateDisconnected() {	    
		}
	
		
		
		/*PAIRING*/
		private class BluetoothBroadcastReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
					// The default of -1 marks a missing extra, and the state >= 0 check skips such
					// broadcasts.
					final int state 		= intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);

					if(state >= 0)
						if(state == BluetoothDevice.BOND_BONDING)
						{
							Log.i("PAIRING", "BONDING");
							mBluetoothManagementListener.onBluetoothPairingDialog();
						}
						else if(state == BluetoothDevice.BOND_BONDED)
						{
							Log.i("PAIRING", "BONDED");
							mBluetoothManagementListener.onBluetoothPairingOK();
						}
						else if(state == BluetoothDevice.BOND_NONE)
						{
							Log.i("PAIRING", "NONE");
							mBluetoothManagementListener.onBluetoothPairingCancel();
						}
						else
						{
							// Any other bond value is only logged.
							Log.i("PAIRING", ""+state);
						}
				} 
			}
	}
	   
		/**
		 * The parent activity implements this to receive connection status and pairing progress.
		 */
		public interface BluetoothManagementListener{
			void onBluetoothConnectionStatusChanged(String connectionStatus);
			void onBluetoothPairingDialog();
			void onBluetoothPairingOK();
			void onBluetoothPairingCancel();
		}

}
