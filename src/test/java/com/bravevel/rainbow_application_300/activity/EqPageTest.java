/*
 * Drives the equalizer page under Robolectric against the amplifier memory held by the Phone
 * object. Each test writes block values through phone.amp and opens the page with openEq. It then
 * acts on views through clicks, presses, touches or dialog rows, and waits with phone.waitUntil
 * until the expected value reaches the device blocks. Block addresses come from ProtocolTables
 * groups indexed by track, with the bands of a track four addresses apart. Each action is followed
 * by phone.run with a time in milliseconds, so the page's delayed work can happen before the next
 * check.
 */
package com.bravevel.rainbow_application_300.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.eq.peq.ChartFragment;
import app.eq.peq.EqControlListener;
import app.eq.peq.EqualizerFragment;
import app.usb.protocol.ProtocolTables;
import app.usb.protocol.TimingConfig;
import app.usb.storage.EqMath;

import com.bravevel.rainbow_application_300.R;
import com.bravevel.rainbow_application_300.chart.BandState;
import com.bravevel.rainbow_application_300.chart.FilterCurve;
import com.bravevel.rainbow_application_300.chart.SyncBandState;
import com.bravevel.rainbow_application_300.standin.Phone;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The EQ page, driven as a user does with the stand-in amplifier connected. */
@RunWith(RobolectricTestRunner.class)
public class EqPageTest {
    // Q 1.0 as the device keeps it: the Q index 1000 divided by MainActivity's gainScale.
    private static final int Q1 = 315;
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own phone, which
     * close releases afterwards.
     */
    private final Phone phone = new Phone();
    /**
     * Both fields stay null until openEq sets them, so every view helper below needs openEq to
     * have run first.
     */
    private MainActivity activity;
    private EqualizerFragment eq;

    @After
    public void close() {
        phone.close();
    }

    /** Track t as the device keeps it: peaking bands at the default frequencies, flat, Q 1. */
    private void flatTrack(int t, int qFlag) {
        // Fills all 31 bands of track t: type 7, which the page shows as "P"; the default
        // frequency picked through TimingConfig.offsetsC; gain 560, which the page shows as 0.0dB;
        // and Q1 with qFlag ORed in, so a test can set 0x8000 and check that edits keep it.
        for (int b = 0; b < 31; b++) {
            set(ProtocolTables.groupE, t, b, 7);
            set(ProtocolTables.groupF, t, b, EqMath.toCode(EqMath.frequencyCodes[TimingConfig.offsetsC[b]]));
            set(ProtocolTables.groupG, t, b, 560);
            set(ProtocolTables.groupH, t, b, Q1 | qFlag);
        }
        // groupI and groupK hold the cutoffs of the low and high filter panels, and groupJ and
        // groupL hold their type codes, as the filter tests below confirm.
        phone.amp.setBlock(ProtocolTables.groupI[t], EqMath.toCode(10000));
        phone.amp.setBlock(ProtocolTables.groupK[t], EqMath.toCode(100));
        phone.amp.setBlock(ProtocolTables.groupJ[t], EqMath.lowFilterCodes[0]);
        phone.amp.setBlock(ProtocolTables.groupL[t], EqMath.highFilterCodes[0]);
    }

    /**
     * Band b of track t sits at group[t] + 4 * b, so band 3 is twelve addresses past the track's
     * base.
     */
    private void set(int[] group, int t, int b, int v) {
        phone.amp.setBlock(group[t] + 4 * b, v);
    }

    private int block(int[] group, int t, int b) {
        return phone.amp.getBlock(group[t] + 4 * b);
    }

    /**
     * Polls the device block rather than the view, so the check passes only once the write has
     * reached the amplifier.
     */
    private void await(int[] group, int t, int b, int v) {
        phone.waitUntil(() -> block(group, t, b) == v);
    }

    /**
     * Values must be seeded before this call, because the tests read them back from the page right
     * after it. The 300 ms run gives the page switch time to finish before the fragment is looked
     * up in layout_eq.
     */
    private void openEq() {
        activity = phone.start();
        phone.connect();
        activity.findViewById(R.id.layout_page_eq).performClick();
        phone.run(300);
        eq = (EqualizerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.layout_eq);
    }

    private View view(int id) {
        return eq.getView().findViewById(id);
    }

    /**
     * Band rows are found by resource name with a one-based suffix, so band 0 is
     * layout_track_peq_1.
     */
    private <T extends View> T band(int b, int id) {
        int slot = activity.getResources().getIdentifier("layout_track_peq_" + (b + 1), "id", activity.getPackageName());
        return view(slot).findViewById(id);
    }

    /**
     * Slot 0 picks the low filter panel, and any other slot picks the high one.
     */
    private View filter(int slot, int id) {
        return view(slot == 0 ? R.id.layout_track_filter_l : R.id.layout_track_filter_h).findViewById(id);
    }

    private String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private void click(View v) {
        v.performClick();
        phone.run(100);
    }

    /**
     * Sends one event with equal down and event times, at coordinates in the view's own space.
     */
    private void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** One press of a hold-to-repeat button, or a hold of ms for several. */
    private void press(View v, long ms) {
        touch(v, MotionEvent.ACTION_DOWN, 1, 1);
        phone.run(ms);
        touch(v, MotionEvent.ACTION_UP, 1, 1);
        phone.run(100);
    }

    /** Drags band b's gain slider to a 1/part of its height from the top. */
    private void slide(int b, int part) {
        // There is no MOVE event: the DOWN and UP at the same y set the value. With part 4 the
        // touch lands a quarter of the way down, and the tests expect gain 660 from it.
        View slider = band(b, R.id.seekbar_eq_setting);
        float y = slider.getHeight() / (float) part;
        touch(slider, MotionEvent.ACTION_DOWN, 1, y);
        touch(slider, MotionEvent.ACTION_UP, 1, y);
        phone.run(100);
    }

    private DialogFragment dialog(String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private View inDialog(int id) {
        return dialog("dialog_style").getDialog().findViewById(id);
    }

    private void cancelDialog() {
        dialog("dialog_style").getDialog().cancel();
        phone.run(100);
    }

    private void pickRow(int row) {
        // The list is measured and laid out by hand at 600 by 1200. Until that happens it has no
        // view holders, and findViewHolderForAdapterPosition would return null.
        RecyclerView list = (RecyclerView) inDialog(R.id.recyclerview);
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 1200);
        click(list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.btn_item));
    }

    @SuppressWarnings("unchecked")
    private <T> T chartField(String name) throws Exception {
        Field f = ChartFragment.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(eq.getChildFragmentManager().findFragmentById(R.id.layout_eq_chart));
    }

    @Test
    public void channelAndBandFollowTheDevice() throws Exception {
        // Track 1 band 3 gets type 5, 1000 Hz and gain 620, so switching to channel 2 must show H,
        // 1000Hz and 6.0dB in both the band row and the chart.
        flatTrack(0, 0);
        flatTrack(1, 0);
        set(ProtocolTables.groupE, 1, 3, 5);
        set(ProtocolTables.groupF, 1, 3, EqMath.toCode(1000));
        set(ProtocolTables.groupG, 1, 3, 620);
        openEq();

        click(view(R.id.rd_ch2));
        assertTrue(((CompoundButton) view(R.id.rd_ch2)).isChecked());
        assertFalse(((CompoundButton) view(R.id.rd_ch1)).isChecked());
        // The output panel's channel labels must follow the radio choice on this page.
        Fragment output = activity.getSupportFragmentManager().findFragmentById(R.id.layout_output);
        assertTrue(output.getView().findViewById(R.id.tv_channel_2).isSelected());
        assertFalse(output.getView().findViewById(R.id.tv_channel_1).isSelected());

        click(band(3, R.id.tv_ch_gain));
        assertEquals("EQ-4", text(view(R.id.tv_eq_num)));
        assertTrue(view(R.id.tv_eq_type_h).isSelected());
        assertEquals("6.0dB", text(band(3, R.id.tv_ch_gain)));
        assertEquals("1000Hz", text(band(3, R.id.tv_ch_freq)));
        assertEquals("H", text(band(3, R.id.tv_ch_type)));
        // Chart band 3 must hold channel 2's values: enabled, level 6.0, value 1000 and mode 5.
        SyncBandState shown = this.<SyncBandState[]>chartField("bandFilters")[3];
        assertTrue(shown.isEnabled());
        assertEquals(6.0f, shown.getLevel(), 0.01f);
        assertEquals(1000f, shown.getValue(), 0.5f);
        assertEquals(5, shown.getMode());

        click(view(R.id.rd_ch1));
        // Back on channel 1, one step raises track 0 band 3 from 560 to 561 while track 1 keeps
        // 620, so an edit reaches only the chosen channel.
        press(view(R.id.btn_peq_add), 0);
        await(ProtocolTables.groupG, 0, 3, 561);
        assertEquals(620, block(ProtocolTables.groupG, 1, 3));
    }

    @Test
    public void gainSliderSendsTheBandGain() {
        flatTrack(0, 0);
        openEq();
        slide(1, 4);
        // Touching band 1 also selects that band, which is why the header reads EQ-2; 660 is 100
        // above 560 and shows as 10.0dB.
        await(ProtocolTables.groupG, 0, 1, 660);
        assertEquals("10.0dB", text(band(1, R.id.tv_ch_gain)));
        assertEquals("EQ-2", text(view(R.id.tv_eq_num)));
    }

    @Test
    public void oneSliderStepWritesTheGainOnce() {
        flatTrack(0, 0);
        openEq();
        int[] writes = {0};
        // Only onPointMoved is counted. One slider touch must call it exactly once.
        eq.setParamWriter(new EqControlListener() {
            public void onReset() {
            }

            public void onChanged() {
            }

            public void onModeChanged(int mode) {
            }

            public void onPointMoved(int addr, int value) {
                writes[0]++;
            }
        });
        slide(1, 4);
        assertEquals(1, writes[0]);
    }

    @Test
    public void holdToRepeatStepsTheSelectedParameter() {
        // Q keeps the 0x8000 flag here, and the two limiter blocks of track 0 start at 200 and 3.
        flatTrack(0, 0x8000);
        phone.amp.setBlock(ProtocolTables.groupM[0], 200);
        phone.amp.setBlock(ProtocolTables.groupN[0], 3);
        openEq();
        View sub = view(R.id.btn_peq_sub);
        View add = view(R.id.btn_peq_add);
        TextView shown = (TextView) view(R.id.tv_peq_params);
        click(band(2, R.id.tv_ch_gain));
        // A short press adds one step, from 560 to 561, and the parameter line shows 0.1dB.
        press(add, 0);
        await(ProtocolTables.groupG, 0, 2, 561);
        assertEquals("0.1dB", shown.getText().toString());
        // A 1500 ms hold repeats the step. The wait lasts until the shown text matches the block
        // as (g - 560) / 10, and the block must then be above 562.
        press(add, 1500);
        phone.waitUntil(() -> shown.getText().toString().equals(
                String.format("%.1fdB", (block(ProtocolTables.groupG, 0, 2) - 560) / 10.0)));
        int held = block(ProtocolTables.groupG, 0, 2);
        assertTrue(held > 562);
        press(sub, 0);
        await(ProtocolTables.groupG, 0, 2, held - 1);

        // Up moves the selected parameter from gain to frequency, and one add step raises the raw
        // frequency code by one.
        click(view(R.id.btn_peq_up));
        int f = block(ProtocolTables.groupF, 0, 2);
        press(add, 0);
        await(ProtocolTables.groupF, 0, 2, f + 1);
        assertEquals(EqMath.formatFreq(EqMath.rawToFreq(f + 1)), shown.getText().toString());

        // Two downs from frequency reach Q. One step from Q 1.0 gives 1.025, and the written value
        // keeps the 0x8000 flag.
        click(view(R.id.btn_peq_down));
        click(view(R.id.btn_peq_down));
        press(add, 0);
        await(ProtocolTables.groupH, 0, 2, (int) (EqMath.toScaled(1.025) / EqMath.gainScale) | 0x8000);
        assertEquals("1.025", shown.getText().toString());

        int k = block(ProtocolTables.groupK, 0, 0);
        click(filter(1, R.id.tv_param_freq));
        cancelDialog();
        press(add, 0);
        await(ProtocolTables.groupK, 0, 0, k + 1);
        int i = block(ProtocolTables.groupI, 0, 0);
        click(filter(0, R.id.tv_param_freq));
        cancelDialog();
        press(sub, 0);
        await(ProtocolTables.groupI, 0, 0, i - 1);

        // The limiter panel is hidden and nothing shows it; its own views still lead here.
        click(view(R.id.tv_param_range));
        // Range goes from 200 to 201. Reply time then goes from 3 to 4, which the parameter line
        // shows as 2.0ms.
        press(add, 0);
        await(ProtocolTables.groupM, 0, 0, 201);
        click(view(R.id.tv_param_reply_time));
        press(add, 0);
        await(ProtocolTables.groupN, 0, 0, 4);
        assertEquals("2.0ms", shown.getText().toString());
    }

    @Test
    public void valueDialogSetsFrequencyQAndCutoff() {
        flatTrack(0, 0);
        openEq();
        // The dialog title counts bands from one, so band 1 is titled EQ2. One add step raises the
        // frequency code by one, and the dialog and the band row must show the same text.
        int f = block(ProtocolTables.groupF, 0, 1);
        click(band(1, R.id.tv_ch_freq));
        assertEquals("EQ2", text(inDialog(R.id.tv_title_ch)));
        press(inDialog(R.id.btn_add), 0);
        await(ProtocolTables.groupF, 0, 1, f + 1);
        String hz = EqMath.formatFreq(EqMath.rawToFreq(f + 1));
        assertEquals(hz, text(inDialog(R.id.tv_value)));
        assertEquals(hz, text(band(1, R.id.tv_ch_freq)));
        cancelDialog();

        click(band(1, R.id.tv_ch_q));
        // One sub step in the dialog takes Q from 1.0 to 0.95, and the value is written without a
        // flag since qFlag is 0 here.
        press(inDialog(R.id.btn_sub), 0);
        await(ProtocolTables.groupH, 0, 1, (int) (EqMath.toScaled(0.95) / EqMath.gainScale));
        assertEquals("0.95", text(band(1, R.id.tv_ch_q)));
        cancelDialog();

        // The high cutoff label is formatted with one decimal place through formatValue.
        int k = block(ProtocolTables.groupK, 0, 0);
        click(filter(1, R.id.tv_param_freq));
        press(inDialog(R.id.btn_add), 0);
        await(ProtocolTables.groupK, 0, 0, k + 1);
        assertEquals(EqMath.formatValue(EqMath.rawToFreq(k + 1), 1), text(filter(1, R.id.tv_param_freq)));
    }

    @Test
    public void bandTypeButtonsSetTheType() throws Exception {
        flatTrack(0, 0);
        openEq();
        click(band(2, R.id.tv_ch_gain));
        // H, L and P write codes 5, 6 and 7 in turn. Each must select its own button and show its
        // letter in the band row, and the chart's band 2 must take the same mode.
        int[] codes = {5, 6, 7};
        int[] ids = {R.id.tv_eq_type_h, R.id.tv_eq_type_l, R.id.tv_eq_type_p};
        String[] letters = {"H", "L", "P"};
        for (int n = 0; n < 3; n++) {
            click(view(ids[n]));
            await(ProtocolTables.groupE, 0, 2, codes[n]);
            assertTrue(view(ids[n]).isSelected());
            assertEquals(letters[n], text(band(2, R.id.tv_ch_type)));
            assertEquals(codes[n], this.<SyncBandState[]>chartField("bandFilters")[2].getMode());
        }
    }

    @Test
    public void filterListsAndLimiterReleaseSendTheirCodes() throws Exception {
        flatTrack(0, 0);
        openEq();
        // Type and rate share the one groupJ block: after type row 1 it holds lowFilterCodes[9],
        // and after rate row 3 it holds lowFilterCodes[12].
        click(filter(0, R.id.btn_param_type));
        pickRow(1);
        phone.waitUntil(() -> phone.amp.getBlock(ProtocolTables.groupJ[0]) == EqMath.lowFilterCodes[9]);
        click(filter(0, R.id.btn_param_rate));
        pickRow(3);
        phone.waitUntil(() -> phone.amp.getBlock(ProtocolTables.groupJ[0]) == EqMath.lowFilterCodes[12]);
        String[] types = activity.getResources().getStringArray(R.array.filter_type);
        assertEquals(types[1], text(filter(0, R.id.btn_param_type)));
        assertEquals(activity.getResources().getStringArray(R.array.filter_rate)[3], text(filter(0, R.id.btn_param_rate)));
        // Chart tracer 0 follows the low filter code.
        assertEquals(EqMath.lowFilterCodes[12], this.<BandState[]>chartField("tracers")[0].getMode());

        // High filter type row 2 writes highFilterCodes[18] to groupL.
        click(filter(1, R.id.btn_param_type));
        pickRow(2);
        phone.waitUntil(() -> phone.amp.getBlock(ProtocolTables.groupL[0]) == EqMath.highFilterCodes[18]);
        assertEquals(types[2], text(filter(1, R.id.btn_param_type)));

        // The limiter panel is hidden and nothing shows it; its button still leads here.
        click(view(R.id.btn_param_release_time));
        pickRow(2);
        phone.waitUntil(() -> phone.amp.getBlock(ProtocolTables.groupO[0]) == EqMath.limiterReleaseCodes[2]);
        assertEquals(activity.getResources().getStringArray(R.array.limiter_releasetime)[2],
                text(view(R.id.btn_param_release_time)));
    }

    @Test
    public void bypassFromBothButtonsFlattensAndRestores() {
        // Bands 0 and 5 start off flat at 590 and 540, so both a flattened value and a restored
        // value can be seen.
        flatTrack(0, 0);
        set(ProtocolTables.groupG, 0, 0, 590);
        set(ProtocolTables.groupG, 0, 5, 540);
        openEq();
        CompoundButton page = (CompoundButton) eq.getView().findViewById(R.id.btn_eq_pass);
        // Both buttons share the id btn_eq_pass; this lookup is limited to layout_eq_setup.
        CompoundButton panel = (CompoundButton) view(R.id.layout_eq_setup).findViewById(R.id.btn_eq_pass);
        // Each button in turn must flatten both bands to 560 and check both buttons, then on a
        // second click restore 590 and 540 and uncheck both.
        for (CompoundButton pass : new CompoundButton[] {page, panel}) {
            assertFalse(pass.isChecked());
            click(pass);
            await(ProtocolTables.groupG, 0, 0, 560);
            await(ProtocolTables.groupG, 0, 5, 560);
            assertTrue(page.isChecked() && panel.isChecked());
            click(pass);
            await(ProtocolTables.groupG, 0, 0, 590);
            await(ProtocolTables.groupG, 0, 5, 540);
            assertFalse(page.isChecked() || panel.isChecked());
        }
    }

    @Test
    public void resetAfterConfirmingFlattensThenLoadsTheDefaultBands() {
        // Band 4 is changed in gain, frequency code and type, so each of those writes can be seen
        // after the reset.
        flatTrack(0, 0);
        set(ProtocolTables.groupG, 0, 4, 600);
        set(ProtocolTables.groupF, 0, 4, 7);
        set(ProtocolTables.groupE, 0, 4, 5);
        openEq();
        click(view(R.id.btn_eq_reset));
        // The confirmation is clicked with no run after it; the waits that follow give the reset
        // time to finish.
        dialog("message_dialog").getDialog().findViewById(R.id.btn_msg_yes).performClick();
        // Gain goes to 560, and then frequency, type 7 and the default Q from TimingConfig.scaleA
        // must follow.
        await(ProtocolTables.groupG, 0, 4, 560);
        int f = EqMath.toCode(EqMath.frequencyCodes[TimingConfig.offsetsC[4]]);
        await(ProtocolTables.groupF, 0, 4, f);
        await(ProtocolTables.groupE, 0, 4, 7);
        await(ProtocolTables.groupH, 0, 4, (int) (EqMath.toScaled(TimingConfig.scaleA) / EqMath.gainScale));
        assertEquals("0.0dB", text(band(4, R.id.tv_ch_gain)));
        assertEquals("P", text(band(4, R.id.tv_ch_type)));
    }

    @Test
    public void resetLoadsTheConfirmedChannelThoughAnotherIsChosenAtOnce() {
        flatTrack(0, 0);
        flatTrack(1, 0);
        set(ProtocolTables.groupE, 0, 4, 5);
        set(ProtocolTables.groupE, 1, 4, 5);
        openEq();
        click(view(R.id.btn_eq_reset));
        dialog("message_dialog").getDialog().findViewById(R.id.btn_msg_yes).performClick();
        // Channel 2 is chosen right after confirming. Track 0 must still get type 7, while track 1
        // keeps 5 for a further 300 ms.
        click(view(R.id.rd_ch2));
        await(ProtocolTables.groupE, 0, 4, 7);
        phone.run(300);
        assertEquals(5, block(ProtocolTables.groupE, 1, 4));
    }

    @Test
    public void resetConfirmedJustBeforeThePageGoesDoesNotCrash() {
        flatTrack(0, 0);
        set(ProtocolTables.groupG, 0, 4, 600);
        openEq();
        click(view(R.id.btn_eq_reset));
        dialog("message_dialog").getDialog().findViewById(R.id.btn_msg_yes).performClick();
        // The page is removed at once with commitNow. The 1200 ms run must not throw, and the
        // flattened gain still has to arrive.
        activity.getSupportFragmentManager().beginTransaction().remove(eq).commitNow();
        phone.run(1200);
        await(ProtocolTables.groupG, 0, 4, 560);
    }

    @Test
    public void linkCopiesToThePartnerAndMirrorsEditsUntilUnlinked() {
        flatTrack(0, 0);
        flatTrack(1, 0);
        // Router items front left high and front right high make channels 1 and 2 a pair.
        phone.amp.setBlock(ProtocolTables.groupT[0], 1);
        phone.amp.setBlock(ProtocolTables.groupT[1], 7);
        set(ProtocolTables.groupG, 0, 0, 590);
        // Track 0 band 0 starts at 590 and track 1 at 560, so the copy direction can be seen.
        openEq();
        CompoundButton link = (CompoundButton) view(R.id.btn_link);
        View add = view(R.id.btn_peq_add);
        click(link);
        // Row 0 copies channel 1 into channel 2 (590) and chooses channel 2. An edit there, 591,
        // is mirrored into track 0.
        pickRow(0);
        await(ProtocolTables.groupG, 1, 0, 590);
        assertTrue(link.isChecked());
        assertTrue(((CompoundButton) view(R.id.rd_ch2)).isChecked());
        press(add, 0);
        await(ProtocolTables.groupG, 1, 0, 591);
        assertEquals(591, block(ProtocolTables.groupG, 0, 0));

        click(link);
        assertFalse(link.isChecked());
        // Once unlinked, the next step moves track 0 alone from 591 to 592, while track 1 stays
        // 591.
        press(add, 0);
        await(ProtocolTables.groupG, 0, 0, 592);
        phone.run(300);
        assertEquals(591, block(ProtocolTables.groupG, 1, 0));

        click(link);
        // Row 1 copies the other way, so track 0 returns to 591, shown as 3.1dB.
        pickRow(1);
        await(ProtocolTables.groupG, 0, 0, 591);
        assertEquals("3.1dB", text(band(0, R.id.tv_ch_gain)));
    }

    @Test
    public void peqModeHoldsEditingAtGainAndBackLeavesThePage() {
        flatTrack(0, 0);
        openEq();
        click(band(1, R.id.tv_ch_gain));
        // Down first moves the selected parameter off gain. The mode button then hides up and
        // down, and the add step must still change gain, from 560 to 561, while Q stays at Q1.
        click(view(R.id.btn_peq_down));
        click(view(R.id.btn_peq_mode));
        assertEquals(View.INVISIBLE, view(R.id.btn_peq_up).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.btn_peq_down).getVisibility());
        press(view(R.id.btn_peq_add), 0);
        await(ProtocolTables.groupG, 0, 1, 561);
        assertEquals(Q1, block(ProtocolTables.groupH, 0, 1));
        assertTrue(band(1, R.id.tv_ch_gain).isSelected());
        click(view(R.id.btn_peq_mode));
        assertEquals(View.VISIBLE, view(R.id.btn_peq_up).getVisibility());

        // Back hides the page rather than removing it, and the main fragment becomes visible
        // again.
        click(view(R.id.btn_back));
        assertTrue(eq.isHidden());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.layout_main).isVisible());
    }

    @Test
    public void chartCurveRisesAtTheBandAfterAGainChange() throws Exception {
        flatTrack(0, 0);
        set(ProtocolTables.groupF, 0, 3, EqMath.toCode(1000));
        phone.amp.setBlock(ProtocolTables.groupI[0], EqMath.toCode(1000));
        phone.amp.setBlock(ProtocolTables.groupJ[0], EqMath.lowFilterCodes[12]);
        openEq();
        // zero is the flat level in the chart buffers. The low-pass tracer must start at it and
        // end below half of it, with the low cutoff at 1000 Hz.
        float zero = FilterCurve.rangeDb / 2f;
        assertTrue("the chart has room on the page", zero > 50);
        float[] lowPass = this.<BandState[]>chartField("tracers")[0].getBuffer();
        assertEquals(zero, lowPass[0], 0.5f);
        assertTrue(lowPass[lowPass.length - 1] < zero / 2);
        SyncBandState shown = this.<SyncBandState[]>chartField("bandFilters")[3];
        // The buffer is read at the band's point x rounded to an index. After the slide to 660 it
        // must rise by a quarter of rangeDb there, within 1, while its left end stays flat.
        int at = Math.round(shown.getPointX());
        assertEquals(zero, shown.getBuffer()[at], 0.5f);
        slide(3, 4);
        await(ProtocolTables.groupG, 0, 3, 660);
        float[] curve = shown.getBuffer();
        assertEquals(zero + FilterCurve.rangeDb / 4f, curve[at], 1f);
        assertEquals(zero, curve[0], 0.5f);
    }

    @Test
    public void cutoffDialogHoldsAValuePastTheOtherFilterAtIt() {
        flatTrack(0, 0);
        // The high cutoff is set to 1000 while the low cutoff starts at flatTrack's 10000.
        phone.amp.setBlock(ProtocolTables.groupK[0], EqMath.toCode(1000));
        openEq();
        click(filter(0, R.id.tv_param_freq));
        View bar = inDialog(R.id.seekbar_dialog);
        assertTrue(bar.getWidth() > 0);
        // The touch lands on the bar's left end, mid height. The low cutoff must then settle at
        // the high filter's 1000, and the dialog must show 1000 with no decimals.
        touch(bar, MotionEvent.ACTION_DOWN, 0, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_UP, 0, bar.getHeight() / 2f);
        phone.waitUntil(() -> phone.amp.getBlock(ProtocolTables.groupI[0]) == EqMath.toCode(1000));
        assertEquals(EqMath.formatValue(1000, 0), text(inDialog(R.id.tv_value)));
    }
}
