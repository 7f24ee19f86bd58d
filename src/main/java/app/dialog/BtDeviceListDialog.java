/*
 * Shows a Bluetooth Low Energy scan as a pickable list in a dialog and reports the chosen device's
 * address to a DeviceSelectListener. onCreateView builds the views and queues a message on the
 * handler. Handling that message starts one LE scan, whose results are posted back through the
 * same handler and shown as name, RSSI and address rows. A delayed runnable ends the scan after 30
 * seconds. Picking a row or dismissing the dialog stops it early and clears every pending handler
 * task. setListener and setGpsHidden should be called before the dialog is shown, since the click
 * handlers and onStart read them.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import android.support.v4.app.DialogFragment;
import app.usb.storage.FeatureFlags;
import com.bravevel.rainbow_application_300.R;

import java.util.ArrayList;

public class BtDeviceListDialog extends DialogFragment {
    private BluetoothAdapter bluetoothAdapter;
    private LinearLayout gpsLayout;
    private TextView titleView;
    private Button cancelButton;
    private Button locationButton;

    /**
     * Rows in deviceAdapter and entries in foundDevices share indexes: row i describes
     * foundDevices[i]. The exception is a trailing placeholder row, added when a scan ends with no
     * matches.
     */
    private ArrayList<BluetoothDevice> foundDevices;
    private ArrayAdapter<String> deviceAdapter;
    private Context context;
    private DeviceSelectListener listener;


    /**
     * scanning is true while an LE scan runs, stopped makes stopDiscovery act only once, and
     * discoveryStarted keeps the handler message from starting a second scan.
     */
    private boolean scanning;
    private boolean stopped;
    private boolean discoveryStarted;

    /**
     * Read only in onStart, so setGpsHidden must be called before the dialog starts for it to
     * affect the location prompt.
     */
    private boolean gpsHidden;

    @SuppressLint("ValidFragment")
    public BtDeviceListDialog(Context context) {
        this.context = context;
    }

    /**
     * Message 0 starts discovery at most once. The same handler also runs scan results and the
     * scan timeout, and stopDiscovery clears it.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (!discoveryStarted) {
                    discoveryStarted = true;
                    startDiscovery();
                }
            }
            super.handleMessage(msg);
        }

    };

    /**
     * Discovery is started through a message rather than called directly, so it runs after
     * onCreateView has returned the inflated view.
     */
    private synchronized void sendWhat(int what) {
        Message message = Message.obtain();
        message.what = what;
        handler.sendMessage(message);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // the location button notifies the listener and then dismisses like cancel
            if (view != cancelButton) {
                if (view != locationButton) {
                    // Clicks from any other view are ignored and do not dismiss the dialog.
                    return;
                }
                listener.onEnableLocation();
            }
            dismiss();
        }
    };

    private void initViews(View view) {
        FeatureFlags.trackEvent("BTDeviceListDialog", "btDeviceListDialogInit");

        deviceAdapter = new ArrayAdapter<String>(context, R.layout.item_btdevice);
        foundDevices = new ArrayList<BluetoothDevice>();
        titleView = (TextView) view.findViewById(R.id.tv_title);
        cancelButton = (Button) view.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(clickListener);
        gpsLayout = (LinearLayout) view.findViewById(R.id.layout_gps_enable);
        locationButton = (Button) view.findViewById(R.id.btn_location_enable);
        locationButton.setOnClickListener(clickListener);

        ListView newDevicesListView = (ListView) view.findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(deviceAdapter);
        newDevicesListView.setOnItemClickListener(itemClickListener);

        // getAdapter can return null on hardware without Bluetooth; stopDiscovery checks for that
        // before stopping a scan.
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // The flags are reset each time the view is created, so a recreated view scans again.
        discoveryStarted = false;
        stopped = false;
        scanning = false;

        sendWhat(0);

    }

    /**
     * The body runs once per view creation. Clearing the handler drops the queued start message,
     * the 30 s timeout and any scan results not yet added, so the title and placeholder are not
     * touched afterwards.
     */
    private void stopDiscovery() {
        if (!stopped) {
            stopped = true;

            if (bluetoothAdapter != null) {
                if (scanning) {
                    scanning = false;
                    bluetoothAdapter.stopLeScan(scanCallback);
                }
            }

            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Each result is posted to the handler, so foundDevices and the adapter are changed only from
     * the handler's thread.
     */
    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi,
                             byte[] scanRecord) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Only devices whose name contains one of two fixed substrings are listed;
                    // unnamed devices are skipped.
                    if (device.getName() != null && (device.getName().indexOf("Mango") != -1 || device.getName().indexOf("APP") != -1)) {
                        // contains relies on BluetoothDevice equality, which compares addresses.
                        // Repeat advertisements from one device therefore refresh its row instead
                        // of adding another.
                        if (!foundDevices.contains(device)) {
                            foundDevices.add(device);
                            deviceAdapter.add(device.getName() + "     RSSI: " + rssi + "dB\n" + device.getAddress());
                            FeatureFlags.trackEvent("BTDeviceListDialog",device.getName() + "\n" + device.getAddress());
                        } else {
                            //update the device list view
                            int index = foundDevices.indexOf(device);
                            if (index != -1) {
                                // The old row is removed and the new text inserted at the same
                                // index, keeping rows aligned with foundDevices. For example, a
                                // second result for the device at index 2 with RSSI -60 replaces
                                // only row 2's text.
                                String name = deviceAdapter.getItem(index);
                                deviceAdapter.remove(name);
                                deviceAdapter.insert(device.getName() + "     RSSI: " + rssi + "dB\n" + device.getAddress(), index);
                            }
                        }
                    }
                }

            });
        }

    };

    /**
     * Shows the searching title; if no scan is running, it schedules the timeout and then starts
     * the LE scan.
     */
    private void startDiscovery() {
        FeatureFlags.trackEvent("BTDeviceListDialog","doDiscovery");
        titleView.setText(getResources().getString(R.string.device_searching));

        if (!scanning) {
            // the LE scan is stopped after a fixed 30 s timeout
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    FeatureFlags.trackEvent("BTDeviceListDialog","doDiscovery finish!!!");

                    // When the timeout fires, it stops the scan, restores the selection title and,
                    // if nothing matched, adds a placeholder row with no device behind it.
                    scanning = false;
                    bluetoothAdapter.stopLeScan(scanCallback);

                    titleView.setText(getResources().getString(R.string.select_device));

                    if (deviceAdapter.getCount() == 0) {
                        String noDevices = getResources().getString(R.string.no_new_device);
                        deviceAdapter.add(noDevices);
                    }
                }

            }, 30000);

            scanning = true;
            bluetoothAdapter.startLeScan(scanCallback);
        }
    }

    public void setListener(DeviceSelectListener listener) {
        this.listener = listener;
    }

    public void setGpsHidden(boolean hidden) {
        this.gpsHidden = hidden;
    }


    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The "no device" placeholder has no device behind it.
            if (position >= foundDevices.size()) {
                return;
            }
            // Scanning stops before the listener is told, so a selection leaves no scan running;
            // the dialog itself is not dismissed here.
            stopDiscovery();
            String value = ((TextView) view).getText().toString();
            // Each row ends with the device address, a 17-character colon-separated MAC such as
            // AA:BB:CC:DD:EE:FF, so the last 17 characters of the row text are the address.
            String address = value.substring(value.length() - 17);
            listener.onDeviceSelected(address);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_btdevice_list, container, false);
        // Removes the system title bar; the layout supplies its own title view.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        initViews(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (gpsHidden) {
            gpsLayout.setVisibility(View.GONE);
        } else {
            gpsLayout.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        FeatureFlags.trackEvent("BTDeviceListDialog", "onCancel");
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        FeatureFlags.trackEvent("BTDeviceListDialog", "onDismiss");
        // Stopping here covers every close path that reaches onDismiss, including both buttons and
        // cancelling the dialog.
        stopDiscovery();
        super.onDismiss(dialog);
    }
}
