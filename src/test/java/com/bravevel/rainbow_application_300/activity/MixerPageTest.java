package com.bravevel.rainbow_application_300.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import app.usb.protocol.ProtocolTables;

import com.bravevel.rainbow_application_300.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MixerPageTest extends PageTest {

    /**
     * Maps indexes 0 to 3 onto the four input row layouts; any other index throws from the array.
     */
    private View inRow(int j) {
        return activity.findViewById(new int[] {R.id.layout_mixer_in1, R.id.layout_mixer_in2,
                R.id.layout_mixer_in3, R.id.layout_mixer_in4}[j]);
    }

    private String label(int j) {
        return ((TextView) inRow(j).findViewById(R.id.tv_mixer_in_label)).getText().toString();
    }

    /** Touches the bar at the given fraction of its width; gives the level it then holds. */
    static int touch(SeekBar bar, float at) {
        // x starts after the left padding and moves across the track between the two paddings, so
        // 0.6 lands 60% of the way along the track.
        float x = bar.getPaddingLeft() + at * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point make a tap, and the bar takes the level under that
        // point, which the method then reads back.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        return bar.getProgress();
    }

    @Test
    public void switchesAnInputOntoAnOutputAndSetsItsLevel() {
        phone.amp.setBlock(1569, 3);
        activity = phone.start();
        phone.connect();
        activity.findViewById(R.id.layout_page_mixer).performClick();
        phone.run(200);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_mixer).getVisibility());
        assertEquals(View.VISIBLE, inRow(3).getVisibility());
        assertEquals("In 4", label(3));

        activity.findViewById(R.id.rd_mixer_out2).performClick();
        inRow(2).findViewById(R.id.tv_mixer_in_label).performClick();
        // Output 2 is index 1 and input 3 is index 2, so the word sits at groupP[1 × 4 + 2], that
        // is groupP[6].
        int addr = ProtocolTables.groupP[1 * 4 + 2];
        // Tapping the label switches the input on, which sets the low byte to 1 while the level is
        // still 0.
        phone.waitUntil(() -> phone.amp.getBlock(addr) == 1);
        assertTrue(inRow(2).findViewById(R.id.layout_mixer_in_label).isSelected());

        int level = touch((SeekBar) inRow(2).findViewById(R.id.seekbar_mixer), 0.6f);
        assertTrue(level > 0);
        // Moving the bar keeps the on bit, so the word becomes level × 256 + 1.
        phone.waitUntil(() -> phone.amp.getBlock(addr) == level * 256 + 1);
        assertEquals("" + level, ((TextView) inRow(2).findViewById(R.id.tv_mixer_in_value)).getText().toString());

        inRow(2).findViewById(R.id.iv_mixer_in_label).performClick();
        // The icon switches the input off: the low byte clears but the level stays.
        phone.waitUntil(() -> phone.amp.getBlock(addr) == level * 256);
        assertFalse(inRow(2).findViewById(R.id.layout_mixer_in_label).isSelected());
        // groupP[2] is input 3 on output 1; it stays 0, so the switch wrote only to the chosen
        // output.
        assertEquals(0, phone.amp.getBlock(ProtocolTables.groupP[2]));
    }

    @Test
    public void eachInputWithAMixerHasItsOwnWords() {
        activity = phone.start();
        phone.connect();
        // list position, input code, the input's left label, its words
        Object[][] inputs = {
                {4, 1, "AUX L", ProtocolTables.groupR},
                {2, 5, "Optical L", ProtocolTables.groupS},
                {0, 2, "Bluetooth L", ProtocolTables.groupQ}};
        // For each input, the loop picks it in the input list, waits for block 1569 and the input
        // button's text, opens the mixer, and checks the left label and that the third row is
        // hidden. It then switches input 2 onto output 8 and goes back.
        for (Object[] in : inputs) {
            activity.findViewById(R.id.btn_input).performClick();
            pick((int) in[0]);
            phone.waitUntil(() -> phone.amp.getBlock(1569) == (int) in[1]);
            // The names array is indexed by code minus one, so code 5 takes entry 4.
            String name = activity.getResources().getStringArray(R.array.input_item)[(int) in[1] - 1];
            phone.waitUntil(() -> ((Button) activity.findViewById(R.id.btn_input)).getText().toString().equals(name));
            activity.findViewById(R.id.layout_page_mixer).performClick();
            phone.run(200);
            assertEquals(in[2], label(0));
            assertEquals(View.INVISIBLE, inRow(2).getVisibility());
            activity.findViewById(R.id.rd_mixer_out8).performClick();
            inRow(1).findViewById(R.id.layout_mixer_in_label).performClick();
            // Output 8 is index 7 and input 2 is index 1, so the word sits at 7 × 2 + 1 = 15 in
            // that input's own table.
            int addr = ((int[]) in[3])[7 * 2 + 1];
            phone.waitUntil(() -> phone.amp.getBlock(addr) == 1);
            activity.findViewById(R.id.btn_back).performClick();
            phone.run(200);
        }
    }

    @Test
    public void anInputWithoutAMixerShowsOnlyTheMessage() {
        phone.amp.setBlock(1569, 4);
        activity = phone.start();
        phone.connect();
        activity.findViewById(R.id.layout_page_mixer).performClick();
        phone.run(200);
        // Code 4 shows the message, and the output and input areas are GONE rather than only
        // invisible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_mixer_msg).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_mixer_out_all).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_mixer_in_all).getVisibility());
    }
}
