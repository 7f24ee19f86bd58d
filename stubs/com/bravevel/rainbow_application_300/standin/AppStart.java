package com.bravevel.rainbow_application_300.standin;

import android.support.v4.app.DialogFragment;
import android.widget.ListView;
import android.widget.ToggleButton;

import app.dialog.BtDeviceListDialog;

import com.bravevel.rainbow_application_300.R;
import com.bravevel.rainbow_application_300.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, not a test: Robolectric plays the phone (see Phone) with the stand-in
 * amplifier in reach. It starts MainActivity, turns the title bar's connect toggle on, picks the
 * amplifier from the device list, lets the app connect and load its settings, and saves
 * screenshots of the main window to target/screenshots/, printing where. README names the
 * command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Phone phone = new Phone();
        MainActivity activity = phone.start();
        System.out.println("started: " + phone.screenshot("1-started"));

        ToggleButton connect = activity.findViewById(R.id.btn_dev_connect);
        connect.performClick();
        phone.waitUntil(() -> dialog(activity) instanceof BtDeviceListDialog && devices(activity).getCount() > 0);
        ListView devices = devices(activity);
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);

        phone.waitUntil(() -> connect.isChecked() && dialog(activity) == null);
        System.out.println("connected to " + StandInAmplifier.ADDRESS + ": " + phone.screenshot("2-connected"));
        phone.close();
    }

    private static DialogFragment dialog(MainActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog_style");
    }

    private static ListView devices(MainActivity activity) {
        return dialog(activity).getDialog().findViewById(R.id.new_devices);
    }
}
