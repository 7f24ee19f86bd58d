/*
 * Exercises the amplifier's USB player from MainActivity's player page. Each test builds the page
 * with openPlayer, which puts phone.amp on input 7, connects, and records every text the
 * track-info label takes into progress. Tests then click or touch controls and wait until
 * phone.amp's playing track, a block, or the page's views and list rows show the expected result.
 * Covered are listing the folders and restoring the list, opening a folder and playing a track,
 * transport, repeat and shuffle, the USB volume, a confirmed refresh, and refusal of the USB input
 * without a medium.
 */
package com.bravevel.rainbow_application_300.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.usb.storage.EqMath;
import app.usb.storage.PrefsHelper;

import com.bravevel.rainbow_application_300.R;
import com.bravevel.rainbow_application_300.standin.Phone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The amplifier's USB player (input 7), driven from the player page. */
@RunWith(RobolectricTestRunner.class)
public class UsbPlayerTest {
    /**
     * A new Phone for each test instance; close() releases it after each test.
     */
    private final Phone phone = new Phone();
    /**
     * Every text tv_track_info shows, in order, so tests can check the listing progress after the
     * fact.
     */
    private final List<String> progress = new ArrayList<>();
    private MainActivity activity;
    private RecyclerView list;

    @After
    public void close() {
        phone.close();
    }

    /** Starts on the USB input, connects and opens the player page; with listed, waits for the folder list. */
    private void openPlayer(boolean listed) {
        // Set before start, so the app finds the USB input selected when it connects.
        phone.amp.setBlock(1569, 7);
        activity = phone.start();
        phone.connect();
        ((TextView) activity.findViewById(R.id.tv_track_info)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                progress.add(s.toString());
            }
        });
        activity.findViewById(R.id.btn_musicplayer).performClick();
        list = activity.findViewById(R.id.recyclerview_usb_play);
        if (listed) {
            // 13\n13 is the progress text once all 13 tracks are listed, and the label empties
            // when listing ends; both conditions are needed because the final count may still be
            // on screen.
            phone.waitUntil(() -> progress.contains("13\n13") && text(R.id.tv_track_info).isEmpty());
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        return PageTest.boundRow(list, position);
    }

    private List<String> rows() {
        List<String> names = new ArrayList<>();
        // Reads every adapter position through row(), one name per item, in adapter order.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) row(i).findViewById(R.id.tv_playlist_text)).getText().toString());
        }
        return names;
    }

    /** Touches a view of the player page (the main page has volume buttons under the same ids). */
    private void touch(int id, int action) {
        long now = SystemClock.uptimeMillis();
        // Scoped to layout_musicplayer and sent as a raw MotionEvent at x and y of 1 with the same
        // down and event time; the repeat and volume buttons are driven by touches, not clicks.
        activity.findViewById(R.id.layout_musicplayer).findViewById(id)
                .dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    /** Waits until the stand-in plays the track (-1: none), then lets its report reach the page. */
    private void waitForTrack(int track) {
        phone.waitUntil(() -> phone.amp.getPlayingTrack() == track);
        phone.run(100);
    }

    @Test
    public void listsTheMediumWithProgressAndRestoresItOnTheNextVisit() {
        openPlayer(true);
        assertEquals(phone.amp.getFolderNames(), rows());
        // Listing reports progress as listed over total, from 1\n13 up to 13\n13, and saves the
        // total as track_max.
        assertTrue(progress.containsAll(Arrays.asList("1\n13", "13\n13")));
        assertEquals(13, PrefsHelper.getPreference(activity, "app_data", "track_max", 0));

        ((ToggleButton) activity.findViewById(R.id.btn_dev_connect)).performClick();
        // Disconnecting empties the list.
        assertEquals(0, list.getAdapter().getItemCount());
        progress.clear();
        phone.connect();
        // Five rows, the number of folder names phone.amp returns.
        phone.waitUntil(() -> list.getAdapter().getItemCount() == 5);
        assertEquals(phone.amp.getFolderNames(), rows());
        // Because no 1\n13 appears, the rows came back without the listing starting over.
        assertFalse(progress.contains("1\n13"));
    }

    @Test
    public void opensAFolderPlaysATrackAndGoesBack() {
        openPlayer(true);
        // Opens the Rock folder by its position in the folder list.
        row(rows().indexOf("Rock")).performClick();
        assertEquals("Rock/", text(R.id.tv_playlist_title));
        assertEquals(Arrays.asList("Rock 1.mp3", "Rock 2.mp3", "Rock 3.mp3", "Rock 4.mp3"), rows());

        row(1).performClick();
        // Row 1 is the folder's second track; the player reports it by its index in phone.amp's
        // flat track list.
        int track = phone.amp.getTrackNames().indexOf("Rock 2.mp3");
        // The wait covers the play, the ID3 title and the total time, whose seconds read 34 and
        // whose minutes read 02:.
        phone.waitUntil(() -> phone.amp.getPlayingTrack() == track && text(R.id.tv_id3).equals("Rock 2.mp3")
                && text(R.id.tv_time_total_sec).equals("34"));
        assertTrue(row(1).isSelected());
        assertFalse(row(0).isSelected());
        assertEquals("Rock", text(R.id.tv_folder));
        assertEquals("02:", text(R.id.tv_time_total_min));
        // The current track number is one-based, so index track shows as track + 1.
        assertEquals(String.valueOf(track + 1), text(R.id.tv_track_now));
        assertEquals("13", text(R.id.tv_track_all));
        // Once the seconds move off 00, the elapsed minutes still read 00:.
        phone.waitUntil(() -> !text(R.id.tv_time_sec).equals("00"));
        assertEquals("00:", text(R.id.tv_time_min));

        activity.findViewById(R.id.btn_playlist_back).performClick();
        assertEquals(activity.getString(R.string.folder_list), text(R.id.tv_playlist_title));
        assertEquals(phone.amp.getFolderNames(), rows());
    }

    @Test
    public void playPausePreviousNextRepeatAndShuffle() {
        openPlayer(true);
        ToggleButton play = activity.findViewById(R.id.btn_play_pause);
        play.performClick();
        waitForTrack(0);
        assertTrue(play.isChecked());
        play.performClick();
        // Pausing leaves no playing track, reported as -1.
        waitForTrack(-1);
        assertFalse(play.isChecked());
        activity.findViewById(R.id.btn_next).performClick();
        waitForTrack(1);
        activity.findViewById(R.id.btn_prev).performClick();
        waitForTrack(0);

        View repeat = activity.findViewById(R.id.btn_repeat);
        // Each down-up pair steps the repeat mode, seen in the background resource: first repeat
        // one, then repeat all.
        touch(R.id.btn_repeat, MotionEvent.ACTION_DOWN);
        touch(R.id.btn_repeat, MotionEvent.ACTION_UP);
        phone.waitUntil(() -> shadowOf(repeat.getBackground()).getCreatedFromResId() == R.drawable.btn_repeat_1_normal);
        touch(R.id.btn_repeat, MotionEvent.ACTION_DOWN);
        touch(R.id.btn_repeat, MotionEvent.ACTION_UP);
        phone.waitUntil(() -> shadowOf(repeat.getBackground()).getCreatedFromResId() == R.drawable.btn_repeat_all_normal);

        // Next in shuffle plays a random track: within a few presses one that is not the following one.
        activity.findViewById(R.id.btn_shuffle).performClick();
        boolean jumped = false;
        for (int i = 0; i < 6 && !jumped; i++) {
            int before = phone.amp.getPlayingTrack();
            activity.findViewById(R.id.btn_next).performClick();
            phone.run(1000);
            int after = phone.amp.getPlayingTrack();
            // A jump is any change other than the next track in order, wrapping at 13; from 12, a
            // move to 0 does not count.
            jumped = after != before && after != (before + 1) % 13;
        }
        assertTrue(jumped);
    }

    @Test
    public void holdingTheVolumeButtonsSetsTheUsbVolume() {
        // Block 1909 is the USB volume, seeded at step 20, and the page shows the step number.
        phone.amp.setBlock(1909, EqMath.encodeValue(false, EqMath.volumeSteps[20]));
        // No wait for the listing; the volume row is checked right away.
        openPlayer(false);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_vol).getVisibility());
        assertEquals("Volume: 20", text(R.id.tv_music_vol));

        touch(R.id.btn_vol_add, MotionEvent.ACTION_DOWN);
        touch(R.id.btn_vol_add, MotionEvent.ACTION_UP);
        phone.waitUntil(() -> phone.amp.getBlock(1909) == EqMath.encodeValue(false, EqMath.volumeSteps[21]));
        assertEquals("Volume: 21", text(R.id.tv_music_vol));

        touch(R.id.btn_vol_sub, MotionEvent.ACTION_DOWN);
        // Holding sub for 1 s of phone time repeats the step, so the shown volume ends below 20;
        // the exact value is read back from the label and must match block 1909.
        phone.run(1000);
        touch(R.id.btn_vol_sub, MotionEvent.ACTION_UP);
        int volume = Integer.parseInt(text(R.id.tv_music_vol).substring("Volume: ".length()));
        assertTrue(volume < 20);
        phone.waitUntil(() -> phone.amp.getBlock(1909) == EqMath.encodeValue(false, EqMath.volumeSteps[volume]));
    }

    @Test
    public void refreshListsTheMediumAgainAfterConfirming() {
        openPlayer(true);
        // The medium seen at connect can queue one playlist refresh of the app's own, which runs
        // up to 2 s after the list is ready; a reload confirmed before that runs collides with it.
        phone.run(3000);
        progress.clear();
        activity.findViewById(R.id.btn_refresh).performClick();
        phone.run(100);
        // Refresh asks for confirmation first; yes in message_dialog starts a new listing, tracked
        // through progress.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("message_dialog");
        dialog.getDialog().findViewById(R.id.btn_msg_yes).performClick();
        phone.waitUntil(() -> progress.contains("13\n13") && text(R.id.tv_track_info).isEmpty());
        assertEquals(phone.amp.getFolderNames(), rows());
    }

    @Test
    public void withoutAMediumThePlayerSaysSoAndUsbIsRefused() {
        phone.amp.setMediumIn(false);
        openPlayer(false);
        // With no medium, the cover label over the player shows no_media.
        phone.waitUntil(() -> text(R.id.tv_input_cover).equals(activity.getString(R.string.no_media)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_input_cover).getVisibility());

        // Selecting tv_input_1 first gives block 1569 a known value.
        activity.findViewById(R.id.tv_input_1).performClick();
        phone.waitUntil(() -> activity.findViewById(R.id.tv_input_1).isSelected());
        activity.findViewById(R.id.tv_input_4).performClick();
        assertEquals(activity.getString(R.string.no_media), ShadowToast.getTextOfLatestToast());
        phone.run(1000);
        // After 1 s, block 1569 still holds 2, the value it held after tv_input_1, so the refused
        // USB choice changed nothing.
        assertEquals(2, phone.amp.getBlock(1569));
    }
}
