package com.callavex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The RFCOMM link to the OBD dongle. One thread connects and then reads the stream. Every state
 * change (MESSAGE_STATE_CHANGE, the state in arg1) and every chunk of bytes read (MESSAGE_READ, a
 * byte[] in obj) is sent to the handler given to the constructor.
 */
public class BluetoothChatService {
	private static final String TAG = "BLUETOOTH_CHAT";
	/** Serial Port Profile, the service the dongle offers. */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static final int STATE_NONE = 0;
	public static final int STATE_CONNECTING = 2;
	/** SinoDeviceDriver writes only in this state. */
	public static final int STATE_CONNECTED = 3;

	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;

	private final Handler mHandler;
	private int mState = STATE_NONE;
	private Thread mLinkThread;
	private BluetoothSocket mSocket;
	private OutputStream mOutStream;

	public BluetoothChatService(Handler handler) {
		mHandler = handler;
	}

	public synchronized int getState() {
		return mState;
	}

	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	/**
	 * Drops any link there is and connects to the device, over a secure or an insecure RFCOMM
	 * socket.
	 */
	public synchronized void connect(BluetoothDevice device, boolean secure) {
		closeLink();
		setState(STATE_CONNECTING);
		try {
			mSocket = secure ? device.createRfcommSocketToServiceRecord(SPP_UUID)
					: device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
		} catch (IOException e) {
			Log.e(TAG, "no socket", e);
			setState(STATE_NONE);
			return;
		}
		final BluetoothSocket socket = mSocket;
		mLinkThread = new Thread(new Runnable() {
			@Override
			public void run() {
				runLink(socket);
			}
		}, "BluetoothChatService");
		mLinkThread.start();
	}

	/** Closes the link; a link that ends this way is not reported. */
	public synchronized void stop() {
		closeLink();
		mState = STATE_NONE;
	}

	public void write(byte[] buffer) {
		OutputStream out;
		synchronized (this) {
			if (mState != STATE_CONNECTED)
				return;
			out = mOutStream;
		}
		try {
			out.write(buffer);
		} catch (IOException e) {
			Log.e(TAG, "write failed", e);
		}
	}

	private void runLink(BluetoothSocket socket) {
		InputStream in;
		try {
			socket.connect();
			in = socket.getInputStream();
			synchronized (this) {
				if (mLinkThread != Thread.currentThread())
					return;
				mOutStream = socket.getOutputStream();
				setState(STATE_CONNECTED);
			}
		} catch (IOException e) {
			Log.e(TAG, "connection failed", e);
			endLink();
			return;
		}

		byte[] buffer = new byte[1024];
		try {
			int count;
			while ((count = in.read(buffer)) >= 0)
				mHandler.obtainMessage(MESSAGE_READ, count, -1, Arrays.copyOf(buffer, count)).sendToTarget();
		} catch (IOException e) {
			Log.e(TAG, "connection lost", e);
		}
		endLink();
	}

	/** The link thread ended by itself: the device is no longer reachable. */
	private synchronized void endLink() {
		if (mLinkThread == Thread.currentThread()) {
			closeLink();
			setState(STATE_NONE);
		}
	}

	private void closeLink() {
		if (mLinkThread != null)
			mLinkThread.interrupt();
		mLinkThread = null;
		mOutStream = null;
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close failed", e);
			}
			mSocket = null;
		}
	}
}
