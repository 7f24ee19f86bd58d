package com.bravevel.rainbow_application_300.standin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.ToggleButton;

import app.usb.storage.PrefsHelper;

import com.bravevel.rainbow_application_300.R;
import com.bravevel.rainbow_application_300.activity.MainActivity;
import com.bravevel.rainbow_application_300.music.AudioPlayService;
import com.bravevel.rainbow_application_300.service.BTService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the phone, under Robolectric (the host that plays it): Bluetooth is on, the
 * system hands MainActivity BTService and AudioPlayService when it binds them, and the stand-in
 * amplifier is in reach, answering every LE scan the app starts. Time on the phone runs with the
 * wall clock, so the services' own threads and the app's timers keep step.
 */
public class Phone {
    public final StandInAmplifier amp = new StandInAmplifier();
    public final ServiceController<BTService> btService = Robolectric.buildService(BTService.class).create();
    public final ServiceController<AudioPlayService> audioService = Robolectric.buildService(AudioPlayService.class).create();
    private final Set<BluetoothAdapter.LeScanCallback> answered = new HashSet<>();
    private ActivityController<MainActivity> controller;

    public Phone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // As on a phone, unbinding does not call onServiceDisconnected (the service did not crash).
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        PhoneMediaStore.install();
        bind(BTService.class, btService.get().onBind(null));
        bind(AudioPlayService.class, audioService.get().onBind(null));
    }

    private static void bind(Class<?> service, IBinder binder) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service),
                new ComponentName(app, service), binder);
    }

    /** Starts MainActivity as the launcher does; the user allows what it asks for. */
    public MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            // Every requested permission is reported granted with no dialog; the zeros are
            // PERMISSION_GRANTED. A real phone asks the user and may get a denial.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[request.requestedPermissions.length]);
        }
        run(300);
        return activity;
    }

    /**
     * Connects the started app to the amplifier it remembers, through the title bar's connect
     * toggle, and lets it load the settings.
     */
    public void connect() {
        MainActivity activity = controller.get();
        PrefsHelper.putPreference(activity, "app_data", "bt_address", StandInAmplifier.ADDRESS);
        ToggleButton toggle = activity.findViewById(R.id.btn_dev_connect);
        toggle.performClick();
        waitUntil(() -> toggle.isChecked()
                && activity.getSupportFragmentManager().findFragmentByTag("dialog_style") == null);
    }

    /** Lets the phone run for the given milliseconds. */
    public void run(long ms) {
        for (long t = 0; t < ms; t += 20) {
            step();
        }
    }

    /** Lets the phone run until done holds, failing after 60 s. */
    public void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            step();
        }
    }

    private void step() {
        Set<BluetoothAdapter.LeScanCallback> scans = shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks();
        answered.retainAll(scans);
        if (!answered.containsAll(scans)) {
            answered.addAll(scans);
            amp.advertise();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Draws the main window into target/screenshots/NAME.png and gives the file. */
    public File screenshot(String name) throws IOException {
        View root = controller.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsoluteFile();
    }

    /** Ends MainActivity as the system does, with the amplifier still connected. */
    public void destroy() {
        controller.pause().stop().destroy();
        controller = null;
    }

    public void close() {
        if (controller != null) {
            // The app's poll timer runs until the amplifier is disconnected: let it stop first.
            ToggleButton toggle = controller.get().findViewById(R.id.btn_dev_connect);
            if (toggle.isChecked()) {
                toggle.performClick();
                run(1100);
            }
            controller.pause().stop().destroy();
        }
        btService.destroy();
        audioService.destroy();
        amp.close();
    }
}
