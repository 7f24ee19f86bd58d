/*
 * Watches for location provider changes and reports whether location is now on. The constructor
 * registers a broadcast receiver at once, and unregister removes it and drops the context. Each
 * broadcast leads to a fresh check of the GPS and network providers, passed to the listener.
 */
package app.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;

public class LocationMonitor {
    private String providersAction;
    private Context context;
    private ProvidersChangedReceiver receiver;
    private LocationChangeListener listener;

    public LocationMonitor(Context context, LocationChangeListener listener) {
        // The action string of the system broadcast sent when location providers change.
        providersAction = "android.location.PROVIDERS_CHANGED";

        this.context = context;
        this.listener = listener;

        // Registration starts in the constructor, so each instance stays registered until
        // unregister is called.
        registerReceiver();
    }

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(providersAction);
        receiver = new ProvidersChangedReceiver();
        context.registerReceiver(receiver, intentFilter);
    }

    class ProvidersChangedReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // The intent is used only to check the action; the on/off value comes from a fresh
            // query of LocationManager.
            if (intent.getAction().matches(providersAction)) {
                if (listener != null) {
                    listener.onLocationStateChanged(isLocationEnabled(context));
                }
            }
        }
    }

    // Location counts as enabled when either the GPS or the network provider is on
    public boolean isLocationEnabled(Context context) {
        // Goes through the application context, so the service lookup does not depend on the
        // context passed in.
        LocationManager locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        return isGpsEnabled || isNetworkEnabled;
    }

    /**
     * A second call does nothing, as receiver is cleared by the first.
     */
    public void unregister() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }

        if (context != null) {
            // After this the monitor cannot register again, because registerReceiver needs the
            // context.
            context = null;
        }
    }
}
