package app.usb.storage;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

public class AppInit {

    /**
     * Asks for the dangerous permissions the manifest declares and the app lacks: storage for the
     * local player and location for the Bluetooth LE scan. MainActivity waits for request code
     * 2560.
     */
    public static void init(Activity activity) {
        String[] wanted = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        };
        // Only the ungranted permissions are asked for.
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : wanted) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // When all are granted, nothing is requested and MainActivity gets no result for 2560.
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), 2560);
        }
    }
}
