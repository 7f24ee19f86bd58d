/*
 * Drives the settings page of MainActivity against phone.amp. Each test seeds amplifier blocks or
 * names, opens the page through open(), taps controls, and then waits until phone.amp or the
 * page's views show the result. The link tests check pair copies in both directions and volume
 * changes mirrored across a pair. The other tests cover the noise gate, input volumes, saving and
 * recalling modes, both resets, and how many poll threads remain after a reset meets a reload.
 * tap() and open() run the phone 200 ms, so the page's writes and reads reach the amplifier before
 * the next step.
 */
package com.bravevel.rainbow_application_300.activity;

import static com.bravevel.rainbow_application_300.activity.MixerPageTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.usb.protocol.ProtocolTables;
import app.usb.storage.EqMath;

import com.bravevel.rainbow_application_300.R;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SoundSettingPageTest extends PageTest {

    private View page() {
        return activity.findViewById(R.id.layout_setting);
    }

    /**
     * Returns a settings-page TextView's current text as a String; an id that is not a TextView
     * fails the cast.
     */
    private String text(int id) {
        return ((TextView) page().findViewById(id)).getText().toString();
    }

    /**
     * Order matters: the activity starts, the link connects, and only then is the settings tab
     * clicked; the 200 ms run lets the page's first reads arrive.
     */
    private void open() {
        activity = phone.start();
        phone.connect();
        activity.findViewById(R.id.layout_main).findViewById(R.id.layout_page_setting).performClick();
        phone.run(200);
    }

    private void tap(int id) {
        page().findViewById(id).performClick();
        phone.run(200);
    }

    /**
     * Only valid after a tap that shows the confirmation dialog tagged message_dialog; otherwise
     * findFragmentByTag returns null and the next call throws a NullPointerException.
     */
    private void answerYes() {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("message_dialog");
        dialog.getDialog().findViewById(R.id.btn_msg_yes).performClick();
    }

    @Test
    public void linkingAPairCopiesOneSideAndMirrorsLaterEdits() {
        // blocks[ch] holds the five block numbers of channel ch, one from each group table, with
        // the groupG entry offset by 3 * 4.
        int[][] blocks = new int[8][];
        for (int ch = 0; ch < 8; ch++) {
            blocks[ch] = new int[] {ProtocolTables.groupB[ch], ProtocolTables.groupC[ch], ProtocolTables.groupD[ch],
                    ProtocolTables.groupG[ch] + 3 * 4, ProtocolTables.groupI[ch]};
        }
        // One value per block column, and pair k seeds each value plus k, so every pair's copy is
        // distinguishable: pair 2 expects 500 + 2 = 502 in the groupD column.
        int[] values = {EqMath.combineFlag(true, 70), 1, 500, EqMath.toRawCode(6.0), EqMath.toCode(2000.0)};
        // front and mid are linked left to right, rear and bass right to left
        for (int k = 0; k < 4; k++) {
            for (int b = 0; b < values.length; b++) {
                // Index 2k + k % 2 picks the source side of each pair: channels 0, 3, 4 and 7 for
                // pairs 0 to 3.
                phone.amp.setBlock(blocks[2 * k + k % 2][b], values[b] + k);
            }
        }
        open();
        // Four different controls open the link choice, one per pair, so each entry point is
        // exercised.
        View[] entries = {page().findViewById(R.id.btn_link_front),
                page().findViewById(R.id.layout_group_2).findViewById(R.id.tv_group_1),
                page().findViewById(R.id.btn_link_sw),
                page().findViewById(R.id.layout_group_4).findViewById(R.id.iv_group_link)};
        for (int k = 0; k < 4; k++) {
            entries[k].performClick();
            pick(k % 2);
            // The target is the other side, channels 1, 2, 5 and 6, and each of its five blocks
            // must reach the source's value.
            int[] to = blocks[2 * k + 1 - k % 2];
            for (int b = 0; b < values.length; b++) {
                int n = to[b];
                int want = values[b] + k;
                // n and want are copied into locals because the lambda needs effectively final
                // values.
                phone.waitUntil(() -> phone.amp.getBlock(n) == want);
            }
            // The linked pair's group layout is shown selected.
            assertTrue(page().findViewById(new int[] {R.id.layout_group_1, R.id.layout_group_2,
                    R.id.layout_group_3, R.id.layout_group_4}[k]).isSelected());
        }
        assertTrue(((ToggleButton) page().findViewById(R.id.btn_link_front)).isChecked());

        View output = activity.findViewById(R.id.layout_output);
        activity.findViewById(R.id.layout_page_output).performClick();
        output.findViewById(R.id.btn_vol_add).performClick();
        // The volume step reaches channel 1's groupB block and, through the front link, channel
        // 0's as well.
        phone.waitUntil(() -> phone.amp.getBlock(ProtocolTables.groupB[1]) == EqMath.combineFlag(true, 71));
        assertEquals(EqMath.combineFlag(true, 71), phone.amp.getBlock(ProtocolTables.groupB[0]));

        activity.findViewById(R.id.layout_page_setting).performClick();
        tap(R.id.btn_link_front);
        assertFalse(((ToggleButton) page().findViewById(R.id.btn_link_front)).isChecked());
        activity.findViewById(R.id.layout_page_output).performClick();
        output.findViewById(R.id.btn_vol_add).performClick();
        // Once unlinked, a second step moves channel 0 to 72; the 500 ms run gives any mirror
        // write time to appear before channel 1 is checked to still hold 71.
        phone.waitUntil(() -> phone.amp.getBlock(ProtocolTables.groupB[0]) == EqMath.combineFlag(true, 72));
        phone.run(500);
        assertEquals(EqMath.combineFlag(true, 71), phone.amp.getBlock(ProtocolTables.groupB[1]));

        // Link all clears the rear link, and holds the single pairs off while it is on
        activity.findViewById(R.id.layout_page_setting).performClick();
        tap(R.id.btn_link_all);
        // pick(0) takes the first option offered after link all is tapped.
        pick(0);
        assertTrue(((ToggleButton) page().findViewById(R.id.btn_link_all)).isChecked());
        assertFalse(((ToggleButton) page().findViewById(R.id.btn_link_rear)).isChecked());
        tap(R.id.btn_link_front);
        // Tapping a single pair while link all is on only shows this toast and leaves the toggle
        // off.
        assertEquals("Turn off \"Link all\" first", ShadowToast.getTextOfLatestToast());
        assertFalse(((ToggleButton) page().findViewById(R.id.btn_link_front)).isChecked());
    }

    @Test
    public void linkAllRightToLeftLinksFrontAndRearUntilTurnedOff() {
        for (int ch = 0; ch < 4; ch++) {
            // Channels 0 to 3 start at 40, 50, 60 and 70, so every copy is visible.
            phone.amp.setBlock(ProtocolTables.groupB[ch], 40 + 10 * ch);
        }
        open();
        tap(R.id.btn_link_all);
        // Right to left: channel 1's 50 lands on channel 0, and channel 3's 70 lands on channel 2.
        pick(1);
        await(ProtocolTables.groupB[0], 40 + 10);
        await(ProtocolTables.groupB[2], 40 + 30);

        View output = activity.findViewById(R.id.layout_output);
        activity.findViewById(R.id.layout_page_output).performClick();
        // After tv_channel_4 is clicked, the step raises groupB index 3 to 71, and link all
        // carries it to index 2.
        output.findViewById(R.id.tv_channel_4).performClick();
        output.findViewById(R.id.btn_vol_add).performClick();
        await(ProtocolTables.groupB[3], 40 + 31);
        await(ProtocolTables.groupB[2], 40 + 31);

        activity.findViewById(R.id.layout_page_setting).performClick();
        tap(R.id.btn_link_all);
        assertFalse(((ToggleButton) page().findViewById(R.id.btn_link_all)).isChecked());
        activity.findViewById(R.id.layout_page_output).performClick();
        output.findViewById(R.id.btn_vol_add).performClick();
        await(ProtocolTables.groupB[3], 40 + 32);
        phone.run(500);
        // With link all off, the next step reaches 72 on index 3 only; after 500 ms, index 2 still
        // shows 71.
        assertEquals(40 + 31, phone.amp.getBlock(ProtocolTables.groupB[2]));
    }

    @Test
    public void noiseGateAndInputVolumes() {
        // Block 1566 holds the noise gate as a noiseGateSteps entry and block 1901 the BT volume
        // as an encoded volumeSteps entry; the page shows the step indexes 2 and 10.
        phone.amp.setBlock(1566, EqMath.noiseGateSteps[2]);
        phone.amp.setBlock(1901, EqMath.encodeValue(false, EqMath.volumeSteps[10]));
        open();
        assertEquals("2", text(R.id.tv_noise_gate));
        assertEquals("10", text(R.id.tv_vol_bt));
        assertEquals(10, ((SeekBar) page().findViewById(R.id.seekbar_vol_bt)).getProgress());

        tap(R.id.btn_noise_gate_add);
        phone.waitUntil(() -> phone.amp.getBlock(1566) == EqMath.noiseGateSteps[3]);
        assertEquals("3", text(R.id.tv_noise_gate));
        // Five steps down from 3 stop at step 0 rather than going negative.
        for (int i = 0; i < 5; i++) {
            tap(R.id.btn_noise_gate_sub);
        }
        phone.waitUntil(() -> phone.amp.getBlock(1566) == EqMath.noiseGateSteps[0]);
        assertEquals("0", text(R.id.tv_noise_gate));

        // Each row holds a seekbar id, the volume block it writes, and its label id.
        int[][] volumes = {{R.id.seekbar_vol_usb, 1909, R.id.tv_vol_usb}, {R.id.seekbar_vol_bt, 1901, R.id.tv_vol_bt},
                {R.id.seekbar_vol_opt, 1917, R.id.tv_vol_opt}};
        for (int[] v : volumes) {
            // touch returns the progress p set by touching 70% along the bar; the block must then
            // hold volumeSteps[p] encoded, and the label must show p.
            int p = touch((SeekBar) page().findViewById(v[0]), 0.7f);
            phone.waitUntil(() -> phone.amp.getBlock(v[1]) == EqMath.encodeValue(false, EqMath.volumeSteps[p]));
            assertEquals("" + p, text(v[2]));
        }
    }

    @Test
    public void picksRecallsAndSavesAMode() {
        open();
        assertEquals("About " + activity.getString(R.string.app_name), text(R.id.tv_about_device));
        tap(R.id.btn_setup_mode);
        // pick(2) is the third slot, shown one-based as Mode 3 in both the name field and the
        // button.
        pick(2);
        assertEquals("Mode 3", text(R.id.ed_mode_name));
        assertEquals("Mode 3", text(R.id.btn_setup_mode));

        tap(R.id.btn_call_mode);
        // Calling the mode writes the one-based number 3 to block 1563 and selects the main page's
        // mode 3 tile.
        phone.waitUntil(() -> phone.amp.getBlock(1563) == 3);
        phone.waitUntil(() -> activity.findViewById(R.id.layout_dsp_mode_3).isSelected());

        ((EditText) page().findViewById(R.id.ed_mode_name)).setText("Night");
        tap(R.id.btn_save_mode);
        // Saved names reach the amplifier as ASCII padded with trailing spaces.
        phone.waitUntil(() -> new String(phone.amp.getName(2), StandardCharsets.US_ASCII).equals("Night         "));
        phone.waitUntil(() -> "Mode saved".equals(ShadowToast.getTextOfLatestToast()));

        // Disconnecting, waiting 1 s and reconnecting rereads the names, so the saved name comes
        // back without padding; row 2 of the mode list shows it, and row 1 keeps its default.
        activity.findViewById(R.id.btn_dev_connect).performClick();
        phone.run(1000);
        phone.connect();
        assertEquals("Night", text(R.id.ed_mode_name));
        tap(R.id.btn_setup_mode);
        assertEquals("Night", ((Button) row(2)).getText().toString());
        assertEquals("Mode 2", ((Button) row(1)).getText().toString());
    }

    @Test
    public void resetsTheModeThenTheFactory() {
        // Seeds a non-zero noise gate and a name in slot 0, so both resets have something to
        // clear.
        phone.amp.setBlock(1566, EqMath.noiseGateSteps[4]);
        phone.amp.setName(0, "Day".getBytes(StandardCharsets.US_ASCII));
        open();
        assertEquals("4", text(R.id.tv_noise_gate));
        assertEquals("Day", text(R.id.ed_mode_name));

        tap(R.id.btn_delete_mode);
        answerYes();
        // The confirmed mode reset writes 0xB501 to block 1567 and zeroes the noise gate on
        // screen, while the name Day stays.
        phone.waitUntil(() -> phone.amp.getBlock(1567) == 0xB501);
        phone.waitUntil(() -> text(R.id.tv_noise_gate).equals("0"));
        assertEquals("Day", text(R.id.ed_mode_name));

        tap(R.id.btn_noise_gate_add);
        phone.waitUntil(() -> phone.amp.getBlock(1566) == EqMath.noiseGateSteps[1]);
        tap(R.id.btn_reset_factory);
        answerYes();
        // The factory reset writes 0xA5A6 to block 1567 instead and also restores the default name
        // Mode 1.
        phone.waitUntil(() -> phone.amp.getBlock(1567) == 0xA5A6);
        phone.waitUntil(() -> text(R.id.tv_noise_gate).equals("0") && text(R.id.ed_mode_name).equals("Mode 1"));
    }

    @Test
    public void resettingTheModeAsARecallEndsLeavesOnePoll() throws InterruptedException {
        // Poll threads left by earlier tests are recorded first and subtracted later, so only this
        // test's threads are counted.
        List<Thread> earlier = polls();
        open();
        // Set after open, so the value can reach the service only through the reload that the mode
        // tap starts.
        phone.amp.setBlock(1572, 0x1234);
        activity.findViewById(R.id.layout_dsp_mode_3).findViewById(R.id.tv_dsp_mode).performClick();
        phone.waitUntil(() -> activity.getString(R.string.reloading).equals(ShadowToast.getTextOfLatestToast()));
        // The reload runs on the service's threads; the screen hears of its end when the phone next runs.
        for (int i = 0; i < 3000 && phone.btService.get().getBlockCluster(1572) != 0x1234; i++) {
            Thread.sleep(10);
        }
        Thread.sleep(500);
        tap(R.id.btn_delete_mode);
        // The reset stops the poll and the reload restarts it right after the poll thread has polled.
        List<Thread> polls = polls();
        polls.removeAll(earlier);
        ThreadMXBean cpu = ManagementFactory.getThreadMXBean();
        // polls.get(0) needs at least one new poll thread; its CPU time is sampled and then
        // watched for up to about 2 s, so the confirmation below lands just after that thread has
        // run again.
        long used = cpu.getThreadCpuTime(polls.get(0).getId());
        for (int i = 0; i < 2000 && cpu.getThreadCpuTime(polls.get(0).getId()) == used; i++) {
            Thread.sleep(1);
        }
        answerYes();
        // Idling the main looper 500 ms and running the phone 1.2 s lets both the reset and the
        // reload's restart finish before the threads are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        phone.run(1200);
        List<Thread> now = polls();
        now.removeAll(earlier);
        // Exactly one new poll thread must remain alive.
        assertEquals(1, now.size());
    }
}
