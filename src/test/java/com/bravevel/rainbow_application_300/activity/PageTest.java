package com.bravevel.rainbow_application_300.activity;

import android.app.Dialog;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bravevel.rainbow_application_300.R;
import com.bravevel.rainbow_application_300.standin.Phone;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;

/** What the page tests do on the phone's screen: start, find a page, read it, tap and turn. */
abstract class PageTest {
    final Phone phone = new Phone();
    MainActivity activity;

    @After
    public void tearDown() {
        // Runs after each test, whether it passed or failed.
        phone.close();
    }

    void start(boolean connect) {
        activity = phone.start();
        if (connect) {
            phone.connect();
        }
    }

    /** Lets the phone run until the stand-in's block holds the value. */
    void await(int block, int value) {
        phone.waitUntil(() -> phone.amp.getBlock(block) == value);
    }

    <T extends Fragment> T fragment(Class<T> type) {
        // Throws AssertionError naming the type when no such fragment is attached.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The open dialog's window, once it is up. */
    Dialog dialog() {
        // Dialogs open under the tag dialog_style. The fragment can exist before its dialog does
        // or shows, so all three checks are needed.
        phone.waitUntil(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag("dialog_style");
            return f != null && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing();
        });
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog_style")).getDialog();
    }

    /** The app's poll timer threads that run now. */
    static List<Thread> polls() {
        // Threads are matched by class name, since the thread class is nested in MainActivity.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getName().endsWith("MainActivity$TimerThread")).collect(Collectors.toList());
    }

    /** Row position of a list, bound by its adapter as it would be on screen. */
    @SuppressWarnings("unchecked")
    static View boundRow(RecyclerView list, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        // Every row is made with view type 0 and bound directly, without laying out the list.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** The button of row n of the open list dialog. */
    View row(int n) {
        RecyclerView list = dialog().findViewById(R.id.recyclerview);
        // Waits until the adapter holds row n, which may be filled later.
        phone.waitUntil(() -> list.getAdapter().getItemCount() > n);
        // findViewHolderForAdapterPosition finds only laid-out rows, and a 20000-pixel-tall layout
        // takes in row n.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 20000);
        return list.findViewHolderForAdapterPosition(n).itemView.findViewById(R.id.btn_item);
    }

    /** Taps the row and lets the list close. */
    void pick(int n) {
        row(n).performClick();
        closed();
    }

    /** Leaves the open dialog by the back key. */
    void back() {
        dialog().onBackPressed();
        closed();
    }

    private void closed() {
        // The list counts as closed once its fragment is removed.
        phone.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog_style") == null);
    }

    /** A short press, as on a dialog's hold-to-repeat - and + buttons. */
    static void press(View button) {
        long t = SystemClock.uptimeMillis();
        // Down and up 50 ms apart, at (1, 1) inside the button.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Turns the knob inside the container a quarter turn clockwise, from its left to its top. */
    static void quarterTurn(View container) {
        View knob = container.findViewById(R.id.knob);
        long t = SystemClock.uptimeMillis();
        float w = knob.getWidth(), h = knob.getHeight();
        // Down at the left middle, a move to the top middle and up there: a quarter of the circle
        // about the knob's centre.
        knob.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, h / 2, 0));
        knob.dispatchTouchEvent(MotionEvent.obtain(t, t + 1, MotionEvent.ACTION_MOVE, w / 2, 0, 0));
        knob.dispatchTouchEvent(MotionEvent.obtain(t, t + 2, MotionEvent.ACTION_UP, w / 2, 0, 0));
    }
}
