/*
 * Exercises the general page through the shared PageTest helpers: each test seeds amplifier blocks
 * through phone.amp, opens the page with open, acts on the track panels or the delay pad, and
 * waits until the expected block value arrives. In these tests a gain block holds the shown gain
 * plus 40, with 0x8000 set when the phase is inverted. Delay blocks are shown as ms with three
 * decimals, rounded to whole 48 kHz samples.
 */
package com.bravevel.rainbow_application_300.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.eq.peq.DspFragment;
import app.eq.peq.GeneralFragment;
import app.eq.peq.SoundSettingFragment;
import app.usb.protocol.ProtocolTables;
import app.usb.storage.EqMath;
import app.usb.storage.PrefsHelper;

import com.bravevel.rainbow_application_300.R;
import com.bravevel.rainbow_application_300.view.DelayView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The general page: gain, delay, phase, mute, routing and link of each channel; the delay pad. */
@RunWith(RobolectricTestRunner.class)
public class GeneralPageTest extends PageTest {
    /**
     * Root view of GeneralFragment, set by open; every test calls open before using it.
     */
    private View page;

    /** Opens the general page from the main page, with the channel panels shown. */
    private void open(boolean connect) {
        // connect goes to PageTest.start. The delay-unit test opens without it, since it checks
        // only views and preferences.
        start(connect);
        fragment(DspFragment.class).getView().findViewById(R.id.layout_page_general).performClick();
        page = fragment(GeneralFragment.class).getView();
        page.findViewById(R.id.tv_delay_show).performClick();
        phone.run(100);
    }

    @Test
    public void gainKeepsPhaseAndALinkedPairFollows() {
        // Front left starts at gain 10 with its phase flag set and front right at 3. Linking
        // copies the left value into the right, flag included.
        phone.amp.setBlock(ProtocolTables.groupB[0], 0x8000 | 40 + 10);
        phone.amp.setBlock(ProtocolTables.groupB[1], 40 + 3);
        open(true);
        // front pair linked left to right on the sound page: the right takes the left's word
        activity.findViewById(R.id.layout_page_setting).performClick();
        fragment(SoundSettingFragment.class).getView().findViewById(R.id.btn_link_front).performClick();
        pick(0);
        activity.findViewById(R.id.layout_page_general).performClick();
        await(ProtocolTables.groupB[1], 0x8000 | 40 + 10);
        page.findViewById(R.id.btn_phase_fr).performClick();   // the partner's phase back to normal

        page.findViewById(R.id.layout_track_fl).findViewById(R.id.tv_gain).performClick();
        Dialog dialog = dialog();
        assertEquals("10", text(dialog.getWindow().getDecorView(), R.id.tv_gain));
        press(dialog.findViewById(R.id.btn_add));

        // After the partner's phase is cleared, one step on the left gives 11 on both sides, and
        // each side keeps its own phase flag.
        await(ProtocolTables.groupB[1], 40 + 11);
        await(ProtocolTables.groupB[0], 0x8000 | 40 + 11);
        assertEquals("11", text(dialog.getWindow().getDecorView(), R.id.tv_gain));
        assertEquals("11", text(page.findViewById(R.id.layout_track_fl), R.id.tv_gain));
        assertEquals("11", text(page.findViewById(R.id.layout_track_fr), R.id.tv_gain));
    }

    @Test
    public void delayIsShownInMsCmAndInch() {
        // 10000 is shown as 10.000MS, so a step of 21 (about 1000 / 48) is one sample.
        phone.amp.setBlock(ProtocolTables.groupD[2], 10000);
        open(true);
        assertEquals("10.000MS", text(page.findViewById(R.id.layout_track_rl), R.id.tv_delay_ms));

        page.findViewById(R.id.layout_track_rl).findViewById(R.id.tv_delay_mm).performClick();
        Dialog dialog = dialog();
        press(dialog.findViewById(R.id.btn_add));  // one sample at 48 kHz more

        await(ProtocolTables.groupD[2], 10021);
        for (View v : new View[] {dialog.getWindow().getDecorView(), page.findViewById(R.id.layout_track_rl)}) {
            // The dialog and the track row must both show the new value in all three units.
            assertEquals("10.021MS", text(v, R.id.tv_delay_ms));
            assertEquals("346.73CM", text(v, R.id.tv_delay_mm));
            assertEquals("136.51INCH", text(v, R.id.tv_delay_inch));
        }
    }

    @Test
    public void phaseSetsTheFlagOfTheGain() {
        phone.amp.setBlock(ProtocolTables.groupB[3], 40 + 7);
        open(true);

        // Inverting the phase sets only the flag, so 40 + 7 becomes 0x8000 | 40 + 7 and the gain
        // still shows 7.
        page.findViewById(R.id.btn_phase_rr).performClick();

        await(ProtocolTables.groupB[3], 0x8000 | 40 + 7);
        assertEquals("7", text(page.findViewById(R.id.layout_track_rr), R.id.tv_gain));
    }

    @Test
    public void speakerMuteWritesTheChannelsMute() {
        open(true);

        // Muting ML writes 1 to channel 4's mute while channel 5 stays 0.
        page.findViewById(R.id.btn_spk_mute_ml).performClick();

        await(ProtocolTables.groupC[4], 1);
        assertEquals(0, phone.amp.getBlock(ProtocolTables.groupC[5]));
    }

    @Test
    public void routingSetsDefaultCutoffsAndOffersOnlyFreeChoices() {
        // Routing items 6, 12 and 22 are given to channels 0, 1 and 4 before the list opens.
        phone.amp.setBlock(ProtocolTables.groupT[0], 6);
        phone.amp.setBlock(ProtocolTables.groupT[1], 12);
        phone.amp.setBlock(ProtocolTables.groupT[4], 22);
        open(true);

        page.findViewById(R.id.layout_track_br).findViewById(R.id.tv_router).performClick();
        // The list has 25 rows; rows 1 to 12, 22 and 24 must be disabled, and every other row
        // enabled.
        for (int i = 0; i < 25; i++) {
            boolean taken = i >= 1 && i <= 12 || i == 22 || i == 24;
            assertEquals("row " + i, !taken, row(i).isEnabled());
        }
        pick(23);

        // Picking row 23 writes 23 as the route and sets the two cutoffs to that item's defaults
        // from lowTypeFreqs and highTypeFreqs.
        await(ProtocolTables.groupT[7], 23);
        await(ProtocolTables.groupI[7], EqMath.toCode(EqMath.lowTypeFreqs[23]));
        await(ProtocolTables.groupK[7], EqMath.toCode(EqMath.highTypeFreqs[23]));
        assertEquals(activity.getResources().getStringArray(R.array.ch_router_item)[23],
                text(page.findViewById(R.id.layout_track_br), R.id.tv_router));
    }

    @Test
    public void linkCopiesLeftToRightAndMirrorsLaterEdits() {
        phone.amp.setBlock(ProtocolTables.groupT[0], 6);
        phone.amp.setBlock(ProtocolTables.groupT[1], 12);
        phone.amp.setBlock(ProtocolTables.groupB[0], 40 + 20);
        phone.amp.setBlock(ProtocolTables.groupD[0], 500);
        phone.amp.setBlock(ProtocolTables.groupJ[0], EqMath.lowFilterCodes[13]);
        phone.amp.setBlock(ProtocolTables.groupF[0], 200);
        open(true);

        // Row 0 copies front left into front right: band frequency, gain, delay and filter code.
        page.findViewById(R.id.btn_link).performClick();
        pick(0);

        await(ProtocolTables.groupF[1], 200);
        await(ProtocolTables.groupB[1], 40 + 20);
        await(ProtocolTables.groupD[1], 500);
        await(ProtocolTables.groupJ[1], EqMath.lowFilterCodes[13]);
        assertEquals("20", text(page.findViewById(R.id.layout_track_fr), R.id.tv_gain));
        // A linked right channel must not offer its own routing choice.
        assertFalse(page.findViewById(R.id.layout_track_fr).findViewById(R.id.tv_router).isEnabled());

        // Muting the left must also write the right channel's mute.
        page.findViewById(R.id.btn_spk_mute_fl).performClick();
        await(ProtocolTables.groupC[1], 1);
    }

    /** Shows the delay pad, draws its first frame and lets the page put the tracer back. */
    private DelayView showPad() {
        page.findViewById(R.id.tv_delay_move).performClick();
        phone.run(100);
        DelayView delays = page.findViewById(R.id.delay_view);
        // Drawing into a 1 by 1 bitmap gives the view a frame, so its tracer has a position before
        // the page moves it back.
        delays.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        phone.run(300);  // the page puts the tracer back 200 ms later
        return delays;
    }

    /** Drags the tracer from where it is to half its distance from the top-left corner. */
    private static void dragHalfwayToTopLeft(DelayView delays) {
        // The DOWN lands on the tracer itself; the MOVE and UP follow 10 and 20 ms later at half
        // its x and y.
        float x = delays.getDelayTracerX(), y = delays.getDelayTracerY();
        long t = SystemClock.uptimeMillis();
        delays.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        delays.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x / 2, y / 2, 0));
        delays.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x / 2, y / 2, 0));
    }

    @Test
    public void draggingTheTracerWritesTheFourCornerDelays() {
        open(true);
        dragHalfwayToTopLeft(showPad());

        int[] d = ProtocolTables.groupD;
        // Waits for the three delays, then runs another 500 ms so later writes can settle before
        // the values are compared.
        phone.waitUntil(() -> phone.amp.getBlock(d[0]) > 0 && phone.amp.getBlock(d[1]) > 0 && phone.amp.getBlock(d[2]) > 0);
        phone.run(500);
        int nearest = phone.amp.getBlock(d[0]);
        // After a drag toward the top left, the rear right delay stays 0 and front left is the
        // largest.
        assertEquals(0, phone.amp.getBlock(d[3]));
        assertTrue(nearest > phone.amp.getBlock(d[1]) && nearest > phone.amp.getBlock(d[2]));
        int[] tracks = {R.id.layout_track_fl, R.id.layout_track_fr, R.id.layout_track_rl, R.id.layout_track_rr};
        for (int i = 0; i < 4; i++) {
            View track = page.findViewById(tracks[i]);
            // For example, 10021 gives 10021 * 48 / 1000 = 481.008, which rounds to 481; 481 / 48
            // = 10.0208 then shows as "10.021MS".
            assertEquals(String.format("%.3fMS", Math.round(phone.amp.getBlock(d[i]) * 48.0 / 1000) / 48.0), text(track, R.id.tv_delay_ms));
        }
    }

    @Test
    public void delayPadResetsItsTracerAndUnitsAreKept() {
        open(false);
        View ms = page.findViewById(R.id.tv_delay_unit_ms), mm = page.findViewById(R.id.tv_delay_unit_mm);
        View car = page.findViewById(R.id.iv_carpic), pad = page.findViewById(R.id.layout_delay_view);

        mm.performClick();
        assertTrue(mm.isSelected());
        assertFalse(ms.isSelected());
        // The unit choice is stored as 1 under delay_unit in the app_data preferences.
        assertEquals(1, PrefsHelper.getPreference(activity, "app_data", "delay_unit", 0));

        DelayView delays = showPad();
        assertEquals(View.VISIBLE, pad.getVisibility());
        assertEquals(View.INVISIBLE, car.getVisibility());
        float x = delays.getDelayTracerX(), y = delays.getDelayTracerY();
        // The pad opens with its tracer at the middle of its width.
        assertEquals(delays.getWidth() / 2, x, 1);
        dragHalfwayToTopLeft(delays);
        assertNotEquals(x, delays.getDelayTracerX(), 1);
        // Reset must put the tracer back within half a pixel of where it started; custom then
        // shows the car picture and hides the pad again.
        page.findViewById(R.id.btn_delay_reset).performClick();
        assertEquals(x, delays.getDelayTracerX(), 0.5);
        assertEquals(y, delays.getDelayTracerY(), 0.5);
        page.findViewById(R.id.tv_delay_custom).performClick();
        assertEquals(View.VISIBLE, car.getVisibility());
        assertEquals(View.INVISIBLE, pad.getVisibility());
    }
}
