/*
 * Checks VerticalSeekBar laid out at 40 by 400 px with a max of 400. A touch drag turns the
 * vertical position into progress, counted upward from the bottom and clamped at the ends, and
 * reports it as coming from the user. A call to setProgress reports with that flag false. The
 * listener sorts each reported progress into one of two lists by the flag.
 */
package com.bravevel.rainbow_application_300.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The band-gain slider: vertical, 0 at the bottom; only drags count as from the user. */
@RunWith(RobolectricTestRunner.class)
public class VerticalSeekBarTest {
    /**
     * Progress values reported as coming from the user, in arrival order.
     */
    private final List<Integer> fromUser = new ArrayList<>();
    /**
     * Progress values reported as not coming from the user, including any sent during setup.
     */
    private final List<Integer> fromCode = new ArrayList<>();

    @Test
    public void dragReportsFromUserAndSetProgressDoesNot() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        VerticalSeekBar bar = new VerticalSeekBar(activity, null);
        bar.setMax(400);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean user) {
                (user ? fromUser : fromCode).add(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        activity.setContentView(bar, new ViewGroup.LayoutParams(40, 400));
        shadowOf(Looper.getMainLooper()).idle();
        // With a height of 400 and a max of 400, one pixel is one progress step, so the expected
        // values can be read straight from y.
        assertEquals(400, bar.getHeight());

        long t = SystemClock.uptimeMillis();
        // Pressing at y = 300 gives 400 − 300 = 100, the first user value.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 300, 0));
        // Moving to y = 100 gives 400 − 100 = 300.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 20, 100, 0));
        // y = 450 lies below the bar; 400 − 450 would be −50, so progress is clamped to 0, the
        // last user value.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 20, 450, 0));
        // Lifting at the same spot must add no report, because the check below expects exactly
        // three user values.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 20, 450, 0));

        assertEquals(Arrays.asList(100, 300, 0), fromUser);
        assertEquals(0, bar.getProgress());

        bar.setProgress(250);

        // The value set from code must not reach fromUser.
        assertEquals(Arrays.asList(100, 300, 0), fromUser);
        // Only the last code-side entry is checked, so any earlier code-side reports do not
        // matter.
        assertEquals(Integer.valueOf(250), fromCode.get(fromCode.size() - 1));
    }
}
