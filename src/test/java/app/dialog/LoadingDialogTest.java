/*
 * Shows LoadingDialog in a FragmentActivity and recreates the activity. It then checks that the
 * fragment restored under the tag dialog_style is showing its dialog again.
 */
package app.dialog;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The loading dialog that a recall or reset shows survives its activity being recreated. */
@RunWith(RobolectricTestRunner.class)
public class LoadingDialogTest {
    @Test
    public void aRecreatedActivityShowsTheDialogAgain() {
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        new LoadingDialog(host.get()).show(host.get().getSupportFragmentManager(), "dialog_style");
        // Commits the show at once, so the fragment is in the manager when recreate saves state.
        host.get().getSupportFragmentManager().executePendingTransactions();
        host.recreate();
        DialogFragment again = (DialogFragment) host.get().getSupportFragmentManager().findFragmentByTag("dialog_style");
        assertTrue(again.getDialog().isShowing());
    }
}
