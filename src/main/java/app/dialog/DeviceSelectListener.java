package app.dialog;

/**
 * Callbacks from the Bluetooth device list dialog.
 */
public interface DeviceSelectListener {

    /**
     * Receives the 17-character MAC address taken from the end of the chosen row.
     */
    void onDeviceSelected(String address);

    /**
     * Called before the dialog dismisses itself.
     */
    void onEnableLocation();
}
