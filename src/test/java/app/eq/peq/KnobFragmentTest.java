/*
 * Drives KnobFragment with real touch events on its knob view and records every value passed to
 * onValueChanged. The gestures run around the knob's centre. The numbers assume a maximum of 60
 * over a 270-degree range, so a quarter turn is 20. Each test checks the reported values, the
 * shown text, or the rebuilt view.
 */
package app.eq.peq;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bravevel.rainbow_application_300.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The volume knob: a touch turn becomes a value in 0..max; setting the value from code is silent. */
@RunWith(RobolectricTestRunner.class)
public class KnobFragmentTest {
    /**
     * Every value the listener receives, in order. setValue must add none.
     */
    private final List<Integer> values = new ArrayList<>();
    private KnobFragment fragment;
    private View knob;

    @Before
    public void setUp() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fragment = new KnobFragment(1, 60);
        fragment.setListener(new KnobValueListener() {
            @Override
            public void onValueChanged(int value) {
                values.add(value);
            }
        });
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Runs pending main-looper work so the knob is laid out and has a size before any drag.
        shadowOf(Looper.getMainLooper()).idle();
        knob = fragment.getView().findViewById(R.id.knob);
    }

    /** Drags through the points given as fractions of the knob's size, then lets go. */
    private void drag(float... points) {
        long t = SystemClock.uptimeMillis();
        float w = knob.getWidth(), h = knob.getHeight();
        // Points come in x, y pairs. The first pair is the press and the rest are moves, each
        // stamped a little later.
        for (int i = 0; i < points.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            knob.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, points[i] * w, points[i + 1] * h, 0));
        }
        // Lets go at the last point, so the knob's release handling runs.
        knob.dispatchTouchEvent(MotionEvent.obtain(t, t + points.length, MotionEvent.ACTION_UP,
                points[points.length - 2] * w, points[points.length - 1] * h, 0));
    }

    private String shownValue() {
        return ((TextView) fragment.getView().findViewById(R.id.tv_knob_value)).getText().toString();
    }

    @Test
    public void turningClockwiseRaisesTheValueUpToMax() {
        // left, top, right, bottom, bottom-left: a quarter turn is 90 of the 270 degrees, 20 of 60
        drag(0f, 0.5f, 0.5f, 0f, 1f, 0.5f, 0.5f, 1f, 0f, 1f);

        // Left to top, top to right and right to bottom are each a quarter turn, giving 20, 40 and
        // 60. The move to bottom-left turns 45 degrees further, but the angle clamps and 60 is
        // reported again.
        assertEquals(Arrays.asList(20, 40, 60, 60), values);
        assertEquals("60", shownValue());
    }

    @Test
    public void turningBelowTheStartStaysAtZero() {
        // from the top, counter-clockwise to the left
        drag(0.5f, 0f, 0f, 0.5f);

        // Top to left is a quarter turn counter-clockwise from the start. The angle clamps at the
        // minimum, so the only value reported is 0.
        assertEquals(Arrays.asList(0), values);
    }

    @Test
    public void aRecreatedActivityRebuildsTheKnobInItsStyle() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        controller.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new KnobFragment(1, 60), "knob").commitNow();
        controller.recreate();
        Fragment again = controller.get().getSupportFragmentManager().findFragmentByTag("knob");
        // Compares against the setUp fragment, which was built with the same arguments. The
        // recreated knob must keep the same width.
        assertEquals(fragment.getView().getLayoutParams().width, again.getView().getLayoutParams().width);
    }

    @Test
    public void setValueNotifiesNobodyAndTurnsTheKnobThere() {
        // 30 of 60 puts the knob at mid-range without a callback.
        fragment.setValue(30);

        assertEquals("30", shownValue());
        assertEquals(0, values.size());

        // right, then bottom: a further quarter turn from the middle
        drag(1f, 0.5f, 0.5f, 1f);
        // Right to bottom adds a quarter turn, worth 20, to the 30 that setValue set, so the drag
        // reports 50.
        assertEquals(Arrays.asList(50), values);
    }
}
