/*
 * Callbacks through which the audio controller reports A2DP connection progress.
 */
package app.bluetooth.audio;

public abstract interface BluetoothStateListener {
	public abstract void onConnected();

	public abstract void onDisconnected();

	public abstract void onConnecting();
}
