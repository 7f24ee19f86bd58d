/*
 * Drives the phone's own music player page. Each test clears SongLibrary's cached song list,
 * starts the activity and opens the player. It then taps rows and buttons, or sends headset key
 * broadcasts and Bluetooth audio state broadcasts, and waits until the shown title, the play
 * toggle and the row selection agree. SONGS is the order the list shows, so one position indexes
 * both the adapter and SONGS. Times are read back from the minute and second labels, and a song's
 * end is reached by advancing the main looper's clock. Some tests also seed block 1569 and
 * connect, to check the player against the amplifier's selected input.
 */
package com.bravevel.rainbow_application_300.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.usb.storage.PrefsHelper;

import com.bravevel.rainbow_application_300.R;
import com.bravevel.rainbow_application_300.music.SongLibrary;
import com.bravevel.rainbow_application_300.standin.Phone;
import com.bravevel.rainbow_application_300.standin.PhoneMediaStore;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The phone's own player (the Bluetooth-audio input), fed by the stand-in media store. */
@RunWith(RobolectricTestRunner.class)
public class PhonePlayerTest {
    /**
     * The titles in the order the list shows them; the positions passed to playRow, waitForSong
     * and column index into this list too.
     */
    private static final List<String> SONGS = Arrays.asList("安静", "Morning Run", "晚风", "Yellow Car", "月光");
    private final Phone phone = new Phone();
    private MainActivity activity;
    private View page;
    private RecyclerView list;
    private ToggleButton play;

    @Before
    public void openPlayer() throws Exception {
        // The library scans once per process, and this sandbox may have scanned before.
        Field cache = SongLibrary.class.getDeclaredField("songs");
        cache.setAccessible(true);
        // Clearing the static songs field makes the next getSongs call scan again, against the
        // media store of this test.
        cache.set(null, null);
        activity = phone.start();
        activity.findViewById(R.id.btn_musicplayer).performClick();
        // Runs the phone briefly so the player page has its list before its views are taken.
        phone.run(100);
        page = activity.findViewById(R.id.layout_musicplayer);
        list = page.findViewById(R.id.recyclerview_audio_play);
        play = page.findViewById(R.id.btn_play_pause);
    }

    @After
    public void close() {
        phone.close();
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        // Binds the row through the adapter rather than from the laid-out list, so the position
        // need not be on screen.
        return PageTest.boundRow(list, position);
    }

    private String column(int position, int id) {
        TextView view = row(position).findViewById(id);
        // A hidden view reads as "-", which tells a row without a header apart from one with an
        // empty header.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-";
    }

    /** Taps a song and waits until the service plays it. */
    private void playRow(int position) {
        row(position).performClick();
        // Checking the title as well ties the checked toggle to this song and not to an earlier
        // one.
        phone.waitUntil(() -> play.isChecked() && text(R.id.tv_id3).equals(SONGS.get(position)));
    }

    private void waitForSong(int position) {
        // The row's selection is checked together with the title, so the list and the title label
        // agree on the song.
        phone.waitUntil(() -> text(R.id.tv_id3).equals(SONGS.get(position)) && row(position).isSelected());
    }

    private int seconds(int minutes, int seconds) {
        // The minutes label carries a colon, as in "03:", which is removed before parsing; "03:"
        // and "08" give 3 × 60 + 8 = 188.
        return Integer.parseInt(text(minutes).replace(":", "")) * 60 + Integer.parseInt(text(seconds));
    }

    /** Lets the phone sit until the song playing now has ended, as its time display tells. */
    private void letSongEnd() {
        phone.run(600);
        // Seconds left are total minus elapsed; for example, 188 − 5 = 183.
        int left = seconds(R.id.tv_time_total_min, R.id.tv_time_total_sec) - seconds(R.id.tv_time_min, R.id.tv_time_sec);
        // Moving the main looper one second past that lets the song's end take effect without
        // waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(left + 1));
        phone.run(100);
    }

    private void press(int... keys) {
        for (int key : keys) {
            // Each key goes out as its own media-button broadcast carrying only an up event, so
            // two hook presses arrive as two broadcasts.
            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, key)));
        }
    }

    private void touchRepeat() {
        long now = SystemClock.uptimeMillis();
        // Sends only an up event to the repeat button; the test uses two such touches to reach
        // repeat-one.
        page.findViewById(R.id.btn_repeat).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void listsTheMusicSortedByPinyinWithLetterHeaders() {
        List<String> titles = new ArrayList<>();
        List<String> headers = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(column(i, R.id.title));
            headers.add(column(i, R.id.classification));
        }
        assertEquals(SONGS, titles);
        // Titles are sorted by their pinyin initials; the fifth row's header is not visible, so it
        // reads "-".
        assertEquals(Arrays.asList("A", "M", "W", "Y", "-"), headers);
        // Row 0 shows its duration as minutes and seconds.
        assertEquals("03:21", column(0, R.id.duration));
    }

    @Test
    public void playsATappedSongPausesResumesAndSteps() {
        playRow(1);
        assertTrue(row(1).isSelected());
        // Row 1 is track 2 of 5 in the folder "Highway" and lasts 03:08.
        assertEquals("Highway", text(R.id.tv_folder));
        assertEquals("2", text(R.id.tv_track_now));
        assertEquals("5", text(R.id.tv_track_all));
        // The seconds moving off 00 show that playback has started.
        phone.waitUntil(() -> text(R.id.tv_time_total_min).equals("03:") && text(R.id.tv_time_total_sec).equals("08")
                && !text(R.id.tv_time_sec).equals("00"));

        play.performClick();
        phone.waitUntil(() -> !play.isChecked());
        String paused = text(R.id.tv_time_sec);
        // During 1.5 s of pause, the seconds label must not change.
        phone.run(1500);
        assertEquals(paused, text(R.id.tv_time_sec));
        play.performClick();
        phone.waitUntil(() -> play.isChecked() && !text(R.id.tv_time_sec).equals(paused));

        page.findViewById(R.id.btn_next).performClick();
        waitForSong(2);
        page.findViewById(R.id.btn_prev).performClick();
        waitForSong(1);
        // When the song at index 1 ends, playback moves on to index 2 and stays on.
        letSongEnd();
        waitForSong(2);
        assertTrue(play.isChecked());
    }

    @Test
    public void shufflesAndRepeatsOne() {
        playRow(0);
        page.findViewById(R.id.btn_shuffle).performClick();
        phone.run(100);
        assertTrue(((ToggleButton) page.findViewById(R.id.btn_shuffle)).isChecked());
        // Next in shuffle walks a random order of the other songs: one walk meets a song that is not the
        // following one unless the order is the list's own (1 in 24). Shuffle off and on again gives a new
        // order, so five walks all in list order happen about once in eight million runs.
        boolean jumped = false;
        // Runs up to five walks and stops as soon as a next lands anywhere but the following song;
        // (before + 1) % 5 wraps index 4 back to 0.
        for (int walk = 0; walk < 5 && !jumped; walk++) {
            if (walk > 0) {
                // Turning shuffle off and on draws a new order before the next walk.
                page.findViewById(R.id.btn_shuffle).performClick();
                page.findViewById(R.id.btn_shuffle).performClick();
                phone.run(100);
            }
            for (int i = 0; i < SONGS.size() - 1 && !jumped; i++) {
                int before = SONGS.indexOf(text(R.id.tv_id3));
                page.findViewById(R.id.btn_next).performClick();
                phone.waitUntil(() -> !text(R.id.tv_id3).equals(SONGS.get(before)));
                jumped = SONGS.indexOf(text(R.id.tv_id3)) != (before + 1) % SONGS.size();
            }
        }
        assertTrue(jumped);

        // Two touches step the repeat mode to repeat-one, which the drawable confirms.
        touchRepeat();
        touchRepeat();
        View repeat = page.findViewById(R.id.btn_repeat);
        assertEquals(R.drawable.btn_repeat_1_normal, shadowOf(repeat.getBackground()).getCreatedFromResId());
        String song = text(R.id.tv_id3);
        letSongEnd();
        // After the song ends and 1.1 s more, the minutes read "00:" under the same title, so the
        // song started again instead of moving on.
        phone.run(1100);
        assertEquals("00:", text(R.id.tv_time_min));
        assertEquals(song, text(R.id.tv_id3));
        assertTrue(play.isChecked());
    }

    @Test
    public void headsetButtonsStepPauseAndPlay() {
        playRow(0);
        // Two hook presses step to the next song; three step back to the previous one.
        press(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_HEADSETHOOK);
        waitForSong(1);
        press(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_HEADSETHOOK);
        waitForSong(0);
        press(KeyEvent.KEYCODE_MEDIA_PAUSE);
        phone.waitUntil(() -> !play.isChecked());
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        phone.waitUntil(() -> play.isChecked());
    }

    @Test
    public void followsTheAmplifiersBluetoothAudio() {
        playRow(0);
        phone.amp.setBlock(1569, 7);
        phone.connect();
        assertTrue(page.findViewById(R.id.tv_input_4).isSelected());

        page.findViewById(R.id.tv_input_1).performClick();
        // Moving to input 1 stops the phone's player.
        phone.waitUntil(() -> page.findViewById(R.id.tv_input_1).isSelected());
        assertFalse(play.isChecked());
        // A connected Bluetooth audio link resumes playback, and a disconnected one pauses it.
        a2dp(BluetoothProfile.STATE_CONNECTED);
        phone.waitUntil(() -> play.isChecked());
        a2dp(BluetoothProfile.STATE_DISCONNECTED);
        phone.waitUntil(() -> !play.isChecked());
    }

    @Test
    public void aSecondCallerWaitsForTheScanUnderWay() throws Exception {
        // The media store answers only once the second caller has asked too.
        Field cache = SongLibrary.class.getDeclaredField("songs");
        cache.setAccessible(true);
        cache.set(null, null);
        // scanning opens once the first scan is inside the query; release holds that query until
        // the second caller has been started and given 200 ms.
        CountDownLatch scanning = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        ShadowContentResolver.registerProviderInternal("media", new PhoneMediaStore() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                scanning.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return super.query(uri, projection, selection, args, order);
            }
        });
        // The first caller starts the scan on its own thread.
        new Thread(() -> SongLibrary.getSongs(activity)).start();
        scanning.await();
        FutureTask<Integer> second = new FutureTask<>(() -> SongLibrary.getSongs(activity).size());
        new Thread(second).start();
        Thread.sleep(200);
        release.countDown();
        // The second caller gets all five songs from the scan that was under way, not an empty or
        // partial list.
        assertEquals(SONGS.size(), (int) second.get());
    }

    @Test
    public void playsASongTheExtractorCannotRead() {
        // Resetting the extractor shadow leaves it with no data for the files, and tapping row 1
        // must still start playback.
        ShadowMediaExtractor.reset();
        playRow(1);
    }

    @Test
    public void aSongThePlayerCannotOpenIsNotShownPlaying() {
        playRow(0);
        // Makes opening the file of row 3 fail with an IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/storage/emulated/0/Music/Yellow Car.mp3"),
                new IOException("unreadable"));
        row(3).performClick();
        phone.run(200);
        // The title still changes to the tapped song, but the play toggle stays off.
        assertEquals(SONGS.get(3), text(R.id.tv_id3));
        assertFalse(play.isChecked());
    }

    @Test
    public void shuffledNextThenPreviousGoesBack() {
        playRow(0);
        page.findViewById(R.id.btn_shuffle).performClick();
        // Five rounds: next moves off the current song, then previous must return to it.
        for (int i = 0; i < 5; i++) {
            String before = text(R.id.tv_id3);
            page.findViewById(R.id.btn_next).performClick();
            phone.waitUntil(() -> !text(R.id.tv_id3).equals(before));
            String after = text(R.id.tv_id3);
            page.findViewById(R.id.btn_prev).performClick();
            phone.waitUntil(() -> !text(R.id.tv_id3).equals(after));
            assertEquals(before, text(R.id.tv_id3));
        }
    }

    @Test
    public void shuffleWithoutSongsStepsOn() {
        // The app started again without storage access and with shuffle on from last time: no songs.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        PrefsHelper.putPreference(activity, "player_data", "list_is_order", true);
        // A second activity is built from scratch with the preference and the empty list; the two
        // next taps must not throw.
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            View next = second.get().findViewById(R.id.layout_musicplayer).findViewById(R.id.btn_next);
            next.performClick();
            phone.run(100);
            next.performClick();
            phone.run(100);
        } finally {
            // Tears the second activity down even if a tap fails, so it does not outlive the test.
            second.pause().stop().destroy();
        }
    }

    @Test
    public void theLocalPlayerLeavesTheUsbPlayButtonAlone() {
        // The USB player is paused; the headset resumes the phone's own player.
        playRow(0);
        phone.amp.setBlock(1569, 7);
        phone.connect();
        // Connecting with input code 7 pauses the phone's player first.
        phone.waitUntil(() -> !play.isChecked());
        List<Boolean> shown = new ArrayList<>();
        // From here on, every change of the play toggle is recorded.
        play.setOnCheckedChangeListener((button, checked) -> shown.add(checked));
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        phone.run(1500);
        // For 1.5 s after the play key, the toggle must not change.
        assertEquals(Arrays.asList(), shown);
    }

    /** The phone's Bluetooth reports the amplifier's audio link (its address reversed, as the app expects). */
    private void a2dp(int state) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("55:44:33:22:11:00");
        // Sends the A2DP connection state change with the given state and that device.
        activity.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, state).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }
}
