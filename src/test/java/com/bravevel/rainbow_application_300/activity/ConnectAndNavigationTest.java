/*
 * Runs MainActivity through a Phone that holds the activity, a Bluetooth service (btService) and
 * an amplifier (phone.amp) whose register blocks the tests set and read. Each test starts the
 * activity, then connects either by pressing the btn_dev_connect toggle or with phone.connect.
 * Outcomes are checked through dialogs found by tag, toasts, saved preferences, register blocks
 * and which page fragment is visible. click gives the phone run(200) after each press, and
 * waitUntil waits for a condition. Each test gets a new Phone and closes it in tearDown.
 */
package com.bravevel.rainbow_application_300.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.dialog.BtDeviceListDialog;
import app.dialog.ListDialog;
import app.dialog.LoadingDialog;
import app.dialog.MessageDialog;
import app.eq.peq.DspFragment;
import app.eq.peq.EqualizerFragment;
import app.eq.peq.GeneralFragment;
import app.eq.peq.MixerFragment;
import app.eq.peq.OutputFragment;
import app.eq.peq.SoundSettingFragment;
import app.usb.protocol.ProtocolTables;
import app.usb.storage.PrefsHelper;

import com.bravevel.rainbow_application_300.R;
import com.bravevel.rainbow_application_300.standin.Phone;
import com.bravevel.rainbow_application_300.standin.StandInAmplifier;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Connecting to the stand-in amplifier, the page navigation and the input source, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ConnectAndNavigationTest {
    private Phone phone;
    private MainActivity activity;
    private ToggleButton toggle;

    @Before
    public void setUp() {
        phone = new Phone();
    }

    @After
    public void tearDown() {
        phone.close();
    }

    private void start() {
        // The toggle can only be looked up once the activity exists.
        activity = phone.start();
        toggle = activity.findViewById(R.id.btn_dev_connect);
    }

    private DialogFragment dialog(String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private View main() {
        // The main page is the DspFragment. It is looked up on every call rather than kept.
        return page(DspFragment.class).getView();
    }

    private Fragment page(Class<?> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        // Failing with the class name shows which page was not added.
        throw new AssertionError(type.getSimpleName());
    }

    private void click(View view) {
        view.performClick();
        // Lets the app handle the press before the next check.
        phone.run(200);
    }

    private String text(int id) {
        return activity.getString(id);
    }

    private boolean connected() {
        // Connected means the toggle is on, the service reports a link, and no dialog sits under
        // dialog_style. That last condition rules out both the picker and the loading dialog.
        return toggle.isChecked() && dialog("dialog_style") == null && phone.btService.get().isConnected();
    }

    @Test
    public void connectWithNoSavedAmplifierPicksItFromTheScanAndLoadsItsSettings() {
        // Sets every groupA block and block 1563 before connecting. The main page's volume and DSP
        // mode checked below must come from these values.
        for (int addr : ProtocolTables.groupA) {
            phone.amp.setBlock(addr, 52);
        }
        phone.amp.setBlock(1563, 3);
        start();
        click(toggle);
        // Waits until the picker lists at least one scanned device.
        phone.waitUntil(() -> dialog("dialog_style") instanceof BtDeviceListDialog && devices().getCount() > 0);
        ListView devices = devices();
        assertTrue(devices.getAdapter().getItem(0).toString().endsWith(StandInAmplifier.ADDRESS));
        // Picking row 0 connects. The loading dialog shows while settings load, and connected()
        // only holds once it is gone.
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
        phone.waitUntil(() -> dialog("dialog_style") instanceof LoadingDialog);
        phone.waitUntil(this::connected);

        assertEquals("12", ((TextView) main().findViewById(R.id.tv_vol_1)).getText().toString());
        assertTrue(main().findViewById(R.id.layout_dsp_mode_3).isSelected());
        assertFalse(main().findViewById(R.id.layout_dsp_mode_1).isSelected());
        // The picked address is saved under app_data/bt_address. The reconnect test sets this same
        // preference directly.
        assertEquals(StandInAmplifier.ADDRESS, PrefsHelper.getPreference(activity, "app_data", "bt_address", ""));
    }

    private ListView devices() {
        return dialog("dialog_style").getDialog().findViewById(R.id.new_devices);
    }

    @Test
    public void theNoDeviceRowOfAnEmptyScanPicksNothing() {
        // With the amplifier out of reach, the scan finds nothing.
        phone.amp.setInReach(false);
        start();
        click(toggle);
        phone.waitUntil(() -> dialog("dialog_style") instanceof BtDeviceListDialog);
        // Idles the main looper for 30 seconds, so the scan ends and the list falls back to its
        // no_new_device row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        ListView devices = devices();
        assertEquals(text(R.string.no_new_device), devices.getAdapter().getItem(0));
        // Clicking that row must leave the picker open and start no link.
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
        phone.run(200);
        assertTrue(dialog("dialog_style") instanceof BtDeviceListDialog);
        assertFalse(phone.btService.get().isConnected());
    }

    @Test
    public void reconnectFindsTheSavedAmplifierWithoutThePickerAndAMissEndsInThePicker() {
        start();
        // An address the amplifier doesn't have. The app must toast no_match_device and fall back
        // to the picker.
        PrefsHelper.putPreference(activity, "app_data", "bt_address", "00:11:22:33:44:66");
        click(toggle);
        phone.waitUntil(() -> dialog("dialog_style") instanceof BtDeviceListDialog);
        assertEquals(text(R.string.no_match_device), ShadowToast.getTextOfLatestToast());
        assertFalse(phone.btService.get().isConnected());
        // Cancelling closes the picker before the second attempt.
        click(dialog("dialog_style").getDialog().findViewById(R.id.btn_cancel));

        PrefsHelper.putPreference(activity, "app_data", "bt_address", StandInAmplifier.ADDRESS);
        click(toggle);
        // An array, so the lambda can record whether the picker appeared at any point while
        // waiting.
        boolean[] picker = {false};
        phone.waitUntil(() -> {
            picker[0] |= dialog("dialog_style") instanceof BtDeviceListDialog;
            return connected();
        });
        assertFalse(picker[0]);
    }

    @Test
    public void disconnectEndsTheLink() {
        start();
        // Connected directly, so the toggle press below is the disconnect.
        phone.connect();
        click(toggle);
        assertFalse(toggle.isChecked());
        assertEquals(text(R.string.dev_disconnected), ShadowToast.getTextOfLatestToast());
        assertFalse(phone.btService.get().isConnected());
    }

    @Test
    public void closingTheAppStopsItsPolling() {
        // Polling threads from earlier tests are set aside, so only the new ones are checked.
        List<Thread> earlier = PageTest.polls();
        start();
        phone.connect();
        List<Thread> polls = PageTest.polls();
        polls.removeAll(earlier);
        assertFalse(polls.isEmpty());
        phone.destroy();
        // Gives the polling threads time to see the destroy and end.
        phone.run(1200);
        assertTrue(polls.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void pagesOpenFromTheMainPageAndTheTabBarAndBackReturns() {
        start();
        View tabs = activity.findViewById(R.id.layout_advanced);
        View back = activity.findViewById(R.id.btn_back);
        // Each row holds the view that contains the button, the button's id, and the page it must
        // show. The output page is reached only from the tab bar.
        Object[][] rows = {
            {main(), R.id.layout_page_general, GeneralFragment.class},
            {main(), R.id.layout_page_eq, EqualizerFragment.class},
            {main(), R.id.layout_page_setting, SoundSettingFragment.class},
            {main(), R.id.layout_page_mixer, MixerFragment.class},
            {tabs, R.id.layout_page_output, OutputFragment.class},
        };
        for (Object[] row : rows) {
            // The tab bar must be visible first; opening the general page shows it.
            if (row[0] == tabs) {
                click(main().findViewById(R.id.layout_page_general));
                assertEquals(View.VISIBLE, tabs.getVisibility());
            }
            click(((View) row[0]).findViewById((Integer) row[1]));
            assertShown((Class<?>) row[2]);
            // Back from any page must return to the main page.
            click(back);
            assertShown(DspFragment.class);
        }
        click(main().findViewById(R.id.layout_page_eq));
        // Tab buttons switch straight from one page to another.
        for (Object[] tab : new Object[][] {{R.id.layout_page_general, GeneralFragment.class},
                {R.id.layout_page_eq, EqualizerFragment.class},
                {R.id.layout_page_setting, SoundSettingFragment.class}}) {
            click(tabs.findViewById((Integer) tab[0]));
            assertShown((Class<?>) tab[1]);
        }
        click(back);
        assertShown(DspFragment.class);

        // Back on the main page asks before leaving instead of finishing at once.
        click(back);
        MessageDialog exit = (MessageDialog) dialog("message_dialog");
        assertEquals(text(R.string.exit_warn),
                ((TextView) exit.getDialog().findViewById(R.id.tv_message_title)).getText().toString());
        assertFalse(activity.isFinishing());
        click(exit.getDialog().findViewById(R.id.btn_msg_yes));
        assertTrue(activity.isFinishing());
    }

    private void assertShown(Class<?> shown) {
        for (Class<?> type : new Class<?>[] {DspFragment.class, GeneralFragment.class, OutputFragment.class,
                EqualizerFragment.class, SoundSettingFragment.class,
                MixerFragment.class}) {
            // Exactly one page may be visible. The message names the page that failed.
            assertEquals(type.getSimpleName(), type == shown, page(type).isVisible());
        }
    }

    @Test
    public void inputListWritesTheSourceAndTheTitleBarShowsWhatTheAmplifierReports() {
        // With setMediumIn false, choosing row 3 below must be refused with the no_media toast.
        phone.amp.setMediumIn(false);
        start();
        phone.connect();
        String[] names = activity.getResources().getStringArray(R.array.input_item);
        TextView title = activity.findViewById(R.id.layout_titlebar).findViewById(R.id.btn_input);

        choose(title, 2);
        // Row 2 writes source 5 into block 1555. The title must then show names[5 - 1], the name
        // of the source the amplifier reports.
        phone.waitUntil(() -> phone.amp.getBlock(1555) == 5);
        phone.waitUntil(() -> title.getText().toString().equals(names[5 - 1]));

        // The main page's input button opens the same list.
        choose(main().findViewById(R.id.btn_input), 4);
        phone.waitUntil(() -> phone.amp.getBlock(1555) == 1);
        phone.waitUntil(() -> title.getText().toString().equals(names[1 - 1]));

        choose(main().findViewById(R.id.btn_input), 3);
        assertEquals(text(R.string.no_media), ShadowToast.getTextOfLatestToast());
        // Waits to confirm the refused choice never reaches the amplifier: block 1555 stays 1.
        phone.run(1000);
        assertEquals(1, phone.amp.getBlock(1555));
    }

    private void choose(View button, int row) {
        click(button);
        ListDialog list = (ListDialog) dialog("dialog_style");
        RecyclerView rows = list.getDialog().findViewById(R.id.recyclerview);
        // Every choice expects the five input rows.
        assertEquals(5, rows.getAdapter().getItemCount());
        rows.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.btn_item).performClick();
        phone.run(200);
        // Picking a row must close the list dialog.
        assertNull(dialog("dialog_style"));
    }
}
