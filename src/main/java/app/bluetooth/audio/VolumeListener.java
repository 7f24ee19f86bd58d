/*
 * Receives each new value the volume ramp produces while it runs.
 */
package app.bluetooth.audio;

public abstract interface VolumeListener {
	public abstract void onValueChanged(int value);
}
