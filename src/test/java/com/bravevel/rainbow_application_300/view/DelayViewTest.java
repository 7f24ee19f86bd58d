/*
 * Drives DelayView inside a Robolectric activity: a 1.5 by 1.7 m pad shown on a 300 by 300 px
 * view. The test places the tracer from code, then drags it with synthetic touch events and checks
 * what the listener receives. Placing it from code reports nothing. The single drag gives one
 * four-entry array whose last entry is 0 and whose first entry is the largest.
 */
package com.bravevel.rainbow_application_300.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The delay pad: dragging the tracer gives per-corner delays, the farthest corner at 0. */
@RunWith(RobolectricTestRunner.class)
public class DelayViewTest {
    /**
     * Each array passed to onDelaysChanged is kept as given, in call order.
     */
    private final List<int[]> reports = new ArrayList<>();

    @Test
    public void draggingTheTracerReportsFourDelays() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DelayView view = new DelayView(activity, null);
        view.setDelayViewListener(new DelayViewListener() {
            @Override
            public void onDelaysChanged(int[] delays) {
                reports.add(delays);
            }

            @Override
            public void onDelayViewCreated() {
            }
        });
        view.setWidthReal(1.5f);
        view.setHeightReal(1.7f);
        activity.setContentView(view, new ViewGroup.LayoutParams(300, 300));
        // Idling the main looper lets the layout pass run, so the view has its size before
        // ensureInitialized is called.
        shadowOf(Looper.getMainLooper()).idle();
        view.ensureInitialized();

        view.setTracerPosition(150, 150);
        // Setting the position from code must not fire onDelaysChanged; only the drag below does.
        assertEquals(0, reports.size());

        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 150, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 90, 0));
        // The DOWN, MOVE and UP events together must give exactly one report, not one per event.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 60, 90, 0));

        assertEquals(1, reports.size());
        int[] delays = reports.get(0);
        assertEquals(4, delays.length);
        // Tracer edge 0.18 m from the left, 0.374 m from the top of a 1.5 x 1.7 m pad: the
        // top-left corner is 1.094 m nearer than the bottom-right one, 3162 us at 346 m/s.
        assertEquals(0, delays[3]);
        // The third argument is a tolerance of 2, so any value from 3160 to 3164 passes.
        assertEquals(3162, delays[0], 2);
        // The two remaining corners must fall strictly between the farthest corner's 0 and the
        // top-left's largest delay.
        assertTrue(delays[1] > 0 && delays[1] < delays[0]);
        assertTrue(delays[2] > 0 && delays[2] < delays[0]);
    }
}
