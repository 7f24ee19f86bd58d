/*
 * Connects a Bluetooth A2DP audio device whose address arrives with its colon-separated groups in
 * reverse order. start flips the address, resolves the remote device, asks asynchronously for the
 * A2DP profile proxy and registers a receiver for bond and A2DP state broadcasts. connectDevice
 * then either connects A2DP at once if the device is bonded, or starts bonding and lets the
 * BOND_BONDED broadcast trigger the connect. State changes go to the listener, so setListener and
 * start must both run before connectDevice. stop closes the proxy and unregisters the receiver,
 * and a proxy that arrives after stop is closed on arrival.
 */
package app.bluetooth.audio;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import app.usb.storage.FeatureFlags;

public class BluetoothAudioController {

	@SuppressLint("ValidFragment")
	public BluetoothAudioController(Context context) {
		this.context = context;
	}

	/**
	 * Reverses the order of the colon-separated groups, so "11:22:33:44:55:66" becomes
	 * "66:55:44:33:22:11"; the groups themselves are kept as they are.
	 */
	private String reverseAddress(String address) {
		String[] addr = address.split(":");
		if (addr == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < addr.length; i++) {
			sb.append(addr[addr.length - 1 - i]);
			if (i != addr.length-1) {
				sb.append(":");
			}
		}
		return sb.toString();
	}

	/**
	 * Set true by a connected broadcast or when the proxy reports the device connected or
	 * connecting, set false by a disconnected broadcast and reset by start.
	 */
	private boolean a2dpConnected = false;

	private BluetoothA2dp a2dpProfile = null;

	private BluetoothAdapter adapter;

	private Context context;

	private BluetoothDevice device;

	private String deviceAddress;

	private BluetoothStateListener listener;

	/**
	 * Also tells the profile listener whether stop has run since the proxy was requested.
	 */
	private boolean receiverRegistered;

	/**
	 * Handles bond and A2DP connection broadcasts for the device passed to start; those of other
	 * devices are ignored.
	 */
	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			BluetoothDevice btDevice;
			String state;
			String msg;
			// If start could not resolve a device, every broadcast is ignored.
			if (device == null || !device.equals(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE))) {
				return;
			}
			switch (action) {
			case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
				int bondState = intent.getIntExtra(
						BluetoothDevice.EXTRA_BOND_STATE,
						BluetoothDevice.BOND_NONE);
				btDevice = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				switch (bondState) {
				case BluetoothDevice.BOND_BONDED:
					FeatureFlags.trackEvent("BTAudioExecutor",
							"Device:" + btDevice.getName() + " bonded.");
					// A finished bond leads straight into the A2DP connect, which completes the
					// flow connectDevice began for an unbonded device.
					connectA2dp();
					return;
				case BluetoothDevice.BOND_BONDING:
					msg = "Device:" + btDevice.getName() + " bonding.";
					break;
				case BluetoothDevice.BOND_NONE:
					msg = "Device:" + btDevice.getName() + " not bonded.";
					break;
				default:
					return;
				}
				// Only the bonding and not-bonded cases reach this log; the bonded case has
				// already returned.
				FeatureFlags.trackEvent("BTAudioExecutor", msg);
				return;
			case BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED:
				int a2dpState = intent.getIntExtra(
						BluetoothProfile.EXTRA_STATE, -1);
				switch (a2dpState) {
				case BluetoothA2dp.STATE_CONNECTED:
					a2dpConnected = true;
					btDevice = intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					state = "connected";
					FeatureFlags.trackEvent("BTAudioExecutor",
							"device: " + btDevice.getName() + " " + state);
					// The listener is called without a null check, so it must be set before start
					// registers this receiver.
					listener.onConnected();
					return;
				case BluetoothA2dp.STATE_CONNECTING:
					btDevice = intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					state = "connecting";
					FeatureFlags.trackEvent("BTAudioExecutor",
							"device: " + btDevice.getName() + " " + state);
					return;
				case BluetoothA2dp.STATE_DISCONNECTED:
					a2dpConnected = false;
					btDevice = intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					state = "disconnected";
					FeatureFlags.trackEvent("BTAudioExecutor",
							"device: " + btDevice.getName() + " " + state);
					listener.onDisconnected();
					return;
				case BluetoothA2dp.STATE_DISCONNECTING:
					btDevice = intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					FeatureFlags.trackEvent("BTAudioExecutor",
							"device: " + btDevice.getName() + " disconnecting");
					return;
				default:
					return;
				}
			default:
				return;
			}
		}
	};

	/**
	 * Receives the proxy requested in start; the call arrives later, not inside getProfileProxy.
	 */
	BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {

		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			FeatureFlags.trackEvent("BTAudioExecutor",
					"onServiceConnected profile: " + profile);
			if (profile == BluetoothProfile.A2DP) {
				// A proxy that arrives after stop is closed at once.
				if (!receiverRegistered) {
					adapter.closeProfileProxy(profile, proxy);
					return;
				}
				a2dpProfile = (BluetoothA2dp) proxy;
				// A connection still in progress is counted as connected.
				a2dpConnected = ((a2dpProfile.getConnectionState(device) == BluetoothA2dp.STATE_CONNECTED) || (a2dpProfile
						.getConnectionState(device) == BluetoothA2dp.STATE_CONNECTING));
			}
		}

		@Override
		public void onServiceDisconnected(int profile) {
			FeatureFlags.trackEvent("BTAudioExecutor",
					"onServiceDisconnected profile: " + profile);
		}
	};

	/**
	 * Returns after logging if the proxy has not arrived yet or no device was resolved, so a
	 * connect asked for too early does nothing and is not retried.
	 */
	private void connectA2dp() {
		if (a2dpProfile == null) {
			FeatureFlags.trackEvent("BTAudioExecutor",
					"mBta2dp == null");
			return;
		}
		if (device == null) {
			FeatureFlags.trackEvent("BTAudioExecutor",
					"mBtDeviceToConnect == null");
			return;
		}
		FeatureFlags.trackEvent("BTAudioExecutor",
				"connectBtDevice A2dp!");

		// BluetoothA2dp.connect is hidden, so it is called by reflection
		try {
			Class bta2dpClass = a2dpProfile.getClass();
			Method connectMethod = bta2dpClass.getMethod("connect",
					BluetoothDevice.class);
			// Any failure of the reflective call is only printed; neither the flag nor the
			// listener learns of it.
			connectMethod.invoke(a2dpProfile, device);
		} catch (NoSuchMethodException e1) {
			e1.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs a device from start and a listener. onConnecting is reported before either path runs.
	 */
	private void connectOrBond() {
		listener.onConnecting();
		if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
			FeatureFlags.trackEvent("BTAudioExecutor",
					"createBond already - " + device.getAddress());
			connectA2dp();
		} else {
			FeatureFlags.trackEvent("BTAudioExecutor",
					"createBond now - " + device.getAddress());
			// Below KitKat an unbonded device is only logged and no bond is started.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				device.createBond();
			}
		}
	}

	public void connectDevice() {
		connectOrBond();
	}

	public boolean isConnected() {
		return a2dpConnected;
	}

	public void setListener(BluetoothStateListener listener) {
		this.listener = listener;
	}

	/**
	 * An address that fails checkBluetoothAddress after reversal leaves device unchanged, which on
	 * a first start means null.
	 */
	public void start(String address) {

		deviceAddress = reverseAddress(address);
		FeatureFlags.trackEvent("BTAudioExecutor",
				"btAudioStart BT-Data - " + address);
		FeatureFlags.trackEvent("BTAudioExecutor",
				"btAudioStart BT-Audio - " + deviceAddress);
		adapter = BluetoothAdapter.getDefaultAdapter();

		if (BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
			device = adapter.getRemoteDevice(deviceAddress);
		}
		adapter.getProfileProxy(context, profileListener, BluetoothProfile.A2DP);
		IntentFilter filter = new IntentFilter(
				BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		context.registerReceiver(stateReceiver, filter);
		// Set only after registration, so stop unregisters only what was registered.
		receiverRegistered = true;
		// Cleared here; the proxy callback may set it again once it reports the device's current
		// state.
		a2dpConnected = false;
	}

	/**
	 * Can be called more than once; each resource is released only if it is held.
	 */
	public void stop() {
		if (a2dpProfile != null) {
			adapter.closeProfileProxy(BluetoothProfile.A2DP, a2dpProfile);
			a2dpProfile = null;
		}
		if (receiverRegistered) {
			// Cleared before unregistering, so a proxy that arrives afterwards is closed by the
			// profile listener.
			receiverRegistered = false;
			context.unregisterReceiver(stateReceiver);
		}
	}
}
