/*
 * Drives a music player screen that switches between a USB playlist source (code 7) and a local
 * audio player (code 2), each hosted in a child fragment that is shown while the other is hidden.
 * Clicks and touches go to usbPlayerListener or to the audio fragment, depending on mediaSource.
 * Incoming data arrives through the public setters for USB and through audioCallbacks for local
 * audio. Setters and callbacks mostly drop data for the source not on screen, and per-source track
 * fields are cached so switchPlayList can restore them. bindViews, run from onCreateView, must
 * finish before any setter touches a view.
 */
package app.music.player;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.bluetooth.audio.VolumeListener;
import app.bluetooth.audio.VolumeRamp;
import app.usb.protocol.HeaderBytes;
import app.usb.protocol.TimingConfig;
import app.usb.storage.FeatureFlags;

import com.bravevel.rainbow_application_300.R;
import com.bravevel.rainbow_application_300.music.AudioPlayService;

public class MusicPlayerFragment extends Fragment {

    /**
     * Values kept from the previous updateProgress call, which compares against them to spot a new
     * minute and a changed position.
     */
    private int lastPlayMinutes;
    private int lastPlayPosition;

    /**
     * Last track form code shown, so setTrackForm only repeats its lookup when the code changes.
     */
    private int trackForm;
    /**
     * List level reported through setListMode and read by onBackClick and getListMode.
     */
    private int listMode = 0;

    /**
     * Five tab ids, so bindViews works only while TimingConfig.inputCodes has at most five
     * entries.
     */
    private static final int[] inputViewIds =
            {R.id.tv_input_1, R.id.tv_input_2, R.id.tv_input_3,
                    R.id.tv_input_4, R.id.tv_input_5};
    /**
     * USB track data cached while source 7 is active, so switchPlayList can write it back after
     * the local player was shown.
     */
    private int nowTrackNumber;
    private int totalTrackCount;
    private String usbId3Title;
    private String usbFolderName;

    /**
     * Local player data cached by audioCallbacks; audioPlaying is stored even while another source
     * is shown.
     */
    private int audioNowTrackNumber;
    private int audioTotalTrackCount;
    private String audioId3Title;
    private String audioFolderName;
    private boolean audioPlaying;
    private int audioLoopMode;

    private TextView[] inputViews;
    private TextView nowTrackText;
    private TextView totalTrackText;
    private TextView id3TitleText;
    private TextView folderText;
    private TextView trackFormText;
    private TextView playMinutesText;
    private TextView playSecondsText;
    private TextView totalMinutesText;
    private TextView totalSecondsText;
    private TextView volumeText;
    /**
     * Time fields are shared by both sources: the USB setters and audioCallbacks.setProgress both
     * write them, so they hold whichever source reported last.
     */
    private int playMinutes;
    private int playSeconds;
    private int totalMinutes;
    private int totalSeconds;
    private int durationSeconds;
    private int playPosition;

    /**
     * Drawable ids that the repeat button swaps between on touch down and up; applyRepeatMode and
     * setRepeatIcons replace them.
     */
    private int repeatNormalIcon;
    private int repeatPressedIcon;
    /**
     * Last known volume, written both by setVolume and by the ramp listener.
     */
    private int volume = 0;

    private LinearLayout volumeLayout;
    private ProgressBar progressBar;
    private Button prevButton;
    private Button nextButton;
    private ToggleButton playPauseButton;
    private Button repeatButton;
    private ToggleButton shuffleButton;
    private Button volumeDownButton;
    private Button volumeUpButton;

    /**
     * Built in bindViews with a range of 0 to 50 and kept running while a volume button is held.
     */
    private VolumeRamp volumeController;

    private TextView coverText;
    private LinearLayout coverLayout;

    // 7 selects the USB playlist, 2 the local audio player; other values only show a cover text
    private int mediaSource = 2;

    private UsbPlaybackListener usbPlayerListener;

    /**
     * Both flags only change the cover shown for source 7.
     */
    private boolean deviceConnected = false;
    private boolean noMedia = true;

    private PlaylistFragment usbFragment;
    private AudioPlayFragment audioFragment;

    /**
     * Shared click handler for the input tabs, transport buttons and shuffle; the tab check runs
     * first and separately from the source branch below.
     */
    private View.OnClickListener trackClickListener = view -> {
        if (deviceConnected) {
            // Both inputViews and TimingConfig.inputCodes must hold at least TimingConfig.inputCount
            // entries, or this loop throws an index error.
            for (int index = 0; index < TimingConfig.inputCount; index++) {
                if (view == inputViews[index]) {
                    usbPlayerListener.selectInput(TimingConfig.inputCodes[index]);
                }
            }
        }

        if (mediaSource == 7) {
            // ToggleButton flips its checked state before the click listener runs, so isChecked is
            // already the new state: checked sends 0 and unchecked sends 1.
            if (view == playPauseButton) {
                if (playPauseButton.isChecked())
                    usbPlayerListener.sendCommand(0);
                else
                    usbPlayerListener.sendCommand(1);


            } else if (view == prevButton) {
                usbPlayerListener.sendCommand(3);
            } else if (view == nextButton) {
                usbPlayerListener.sendCommand(4);
            }
        } else if (mediaSource == 2) {

            // Shuffle clicks only act for the local player; for source 7 they fall through with no
            // action.
            if (view == playPauseButton) {
                audioFragment.sendPlayPauseCommand();


            } else if (view == prevButton) {
                audioFragment.playPreviousTrack();
            } else if (view == nextButton) {
                audioFragment.playNextTrack();
            } else if (view == shuffleButton) {
                audioFragment.toggleShuffle();
            }
        }
    };

    /**
     * Touch handler for the repeat and volume buttons; it returns false, so the button still
     * handles the event itself.
     */
    private View.OnTouchListener touchListener = (view, motionEvent) -> {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            if (view == repeatButton) {
                repeatButton.setBackgroundResource(repeatPressedIcon);
            } else if (view == volumeDownButton || view == volumeUpButton) {
                if (view == volumeDownButton) {
                    // The down button starts the ramp with 1 and the up button with 0; the ramp
                    // keeps reporting values until stop is called on release or cancel.
                    volumeController.start(1);
                } else if (view == volumeUpButton) {
                    volumeController.start(0);
                }
            }
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            // The repeat action fires on release, after the pressed icon is swapped back to the
            // normal one.
            if (view == repeatButton) {
                repeatButton.setBackgroundResource(repeatNormalIcon);
                if (mediaSource == 7)
                    usbPlayerListener.sendCommand(5);
                else if (mediaSource == 2) {
                    audioFragment.toggleLoopMode();

                }
                return false;
            }
            if (view == volumeDownButton || view == volumeUpButton) {
                volumeController.stop();
            }
        } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            // A cancelled gesture must also stop the ramp, or the volume keeps changing after the
            // finger leaves the button.
            if (view == volumeDownButton || view == volumeUpButton) {
                volumeController.stop();
            }
        }
        return false;
    };

    /**
     * Forwards ramp values to the USB listener only when they differ from the cached volume, so
     * repeats and the value just set by setVolume are not sent again.
     */
    private VolumeListener volumeChangeListener = new VolumeListener() {
        @Override
        public void onValueChanged(int newValue) {
            if (newValue != volume) {
                volume = newValue;
                usbPlayerListener.setVolume(volume);
            }
        }
    };

    /**
     * Passes list events from the USB playlist fragment straight to usbPlayerListener.
     */
    PlaylistListener usbCallbacks = new PlaylistListener() {
        @Override
        public void onItemPressed(int position) {
            usbPlayerListener.pressItem(position);
        }

        @Override
        public void onRefreshClick() {
            usbPlayerListener.refresh();
        }

        @Override
        public void onItemPlay(int position) {
            usbPlayerListener.playItem(position);
        }

        @Override
        public void onBackClick() {
            // Back is forwarded only while the list shows tracks, mode 1.
            if (listMode == 1) {
                usbPlayerListener.backToFolders();
            }
        }
    };

    /**
     * Writes the cached text of the new source back to the screen, swaps which child fragment is
     * visible, then refreshes the cover. Sources other than 7 and 2 change no fragment and only
     * reach updateTextCover. commitAllowingStateLoss lets the switch run even after the fragment
     * state has been saved.
     */
    private void switchPlayList() {
        FeatureFlags.trackEvent("MusicPlayerFragment", "switchPlayList: " + mediaSource);
        // A source code that is not in TimingConfig.inputCodes falls back to tab 0, so the first tab is
        // highlighted.
        int highlightIndex = indexOfInput(mediaSource);

        highlightInput(highlightIndex);
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        if (mediaSource == 7) {
            nowTrackText.setText(String.format("%d", nowTrackNumber));
            totalTrackText.setText(String.format("%d", totalTrackCount));
            if (usbId3Title != null) id3TitleText.setText(usbId3Title);
            if (usbFolderName != null) folderText.setText(usbFolderName);

            fragmentTransaction.show(usbFragment);
            fragmentTransaction.hide(audioFragment);
            fragmentTransaction.commitAllowingStateLoss();
        } else if (mediaSource == 2) {
            nowTrackText.setText(String.format("%d", audioNowTrackNumber));
            totalTrackText.setText(String.format("%d", audioTotalTrackCount));
            if (audioId3Title != null) {
                id3TitleText.setText(audioId3Title);
            } else {
                id3TitleText.setText("");
            }
            if (audioFolderName != null) {
                folderText.setText(audioFolderName);
            } else {
                folderText.setText("");
            }

            // The play/pause toggle reflects the cached playing flag.
            playPauseButton.setChecked(audioPlaying);
            // Reapplies the cached loop mode so the repeat icon matches the local player right
            // after the switch.
            applyRepeatMode(audioLoopMode);
            fragmentTransaction.show(audioFragment);
            fragmentTransaction.hide(usbFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
        updateTextCover();
    }

    /**
     * Unselects the first inputCount tabs and selects one; index must be below the length of
     * inputViews.
     */
    private void highlightInput(int index) {
        for (int i = 0; i < TimingConfig.inputCount; i++) {
            inputViews[i].setSelected(false);
        }
        inputViews[index].setSelected(true);
    }

    /**
     * Chooses whether the cover text or the player layout is visible and which controls the source
     * offers: shuffle for source 2, volume and track form for source 7.
     */
    private void updateTextCover() {
        FeatureFlags.trackEvent("MusicPlayerFragment", "updateTextCover: " + mediaSource);
        switch (mediaSource) {
            case 2:
                coverLayout.setVisibility(View.VISIBLE);
                coverText.setVisibility(View.INVISIBLE);
                shuffleButton.setVisibility(View.VISIBLE);
                volumeLayout.setVisibility(View.GONE);
                trackFormText.setVisibility(View.GONE);
                break;
            case 7:
                // Each call for source 7, including those from setNoMedia and setDeviceConnected,
                // empties the USB list and all track text.
                resetUsbPlayer();
                clearTrackInfo();

                // Three cases: when disconnected the disconnected string shows; when connected
                // with noMedia true the player layout shows; when connected with noMedia false the
                // no_media string shows.
                if (!deviceConnected) {
                    coverLayout.setVisibility(View.INVISIBLE);
                    coverText.setVisibility(View.VISIBLE);
                    coverText.setText(getResources().getString(R.string.device_disconnected));
                } else if (noMedia) {

                    coverLayout.setVisibility(View.VISIBLE);
                    coverText.setVisibility(View.INVISIBLE);
                    coverText.setText("");
                } else {
                    coverLayout.setVisibility(View.INVISIBLE);
                    coverText.setVisibility(View.VISIBLE);
                    coverText.setText(getResources().getString(R.string.no_media));
                }
                trackFormText.setVisibility(View.VISIBLE);
                volumeLayout.setVisibility(View.VISIBLE);

                break;
            default:
                coverLayout.setVisibility(View.INVISIBLE);
                coverText.setVisibility(View.VISIBLE);
                // Source codes index input_item from 1, so source 3 shows entry 2; a code of 0 or
                // past the array end throws.
                coverText.setText(getResources().getStringArray(R.array.input_item)[mediaSource - 1]);
        }
    }

    /**
     * Loop mode 2 from the local player picks the repeat-one icons; any other value picks
     * repeat-all.
     */
    private void applyRepeatMode(int loopMode) {
        if (loopMode == 2) {
            repeatNormalIcon = R.drawable.btn_repeat_1_normal;
            repeatPressedIcon = R.drawable.btn_repeat_1_press;
        } else {
            repeatNormalIcon = R.drawable.btn_repeat_all_normal;
            repeatPressedIcon = R.drawable.btn_repeat_all_press;
        }
        repeatButton.setBackgroundResource(repeatNormalIcon);
    }

    /**
     * Blanks every track text, resets both times to 00:00, and empties the progress bar and the
     * USB track info line.
     */
    private void clearTrackInfo() {
        nowTrackText.setText("");
        totalTrackText.setText("");
        folderText.setText("");
        id3TitleText.setText("");
        playMinutesText.setText("00:");
        playSecondsText.setText("00");
        totalMinutesText.setText("00:");
        totalSecondsText.setText("00");
        progressBar.setProgress(0);
        usbFragment.setTrackInfo("");
    }

    private void resetUsbPlayer() {
        usbFragment.clearAdapter();
        usbFragment.clearSelection();
    }

    /**
     * Maps a source code to its tab index by its position in TimingConfig.inputCodes.
     */
    private int indexOfInput(int source) {
        // Returns the first match, so if source equals inputCodes[2] the result is 2.
        for (int index = 0; index < TimingConfig.inputCount; index++) {
            if (source == TimingConfig.inputCodes[index]) {
                return index;
            }
        }

        return 0;
    }

    /**
     * Creates and registers both child fragments, finds the views, wires the listeners and the
     * volume ramp, then calls switchPlayList to show the starting source, 2 by default.
     */
    private void bindViews(View rootView) {
        usbFragment = new PlaylistFragment();
        usbFragment.setPlaylistListener(usbCallbacks);
        audioFragment = new AudioPlayFragment();

        audioFragment.setPlayerView(audioCallbacks);
        // This add transaction uses commit, which runs later; the show and hide transaction from
        // switchPlayList is queued after it on the same manager, so both fragments exist when it
        // runs.
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.layout_usb_play, usbFragment);
        fragmentTransaction.add(R.id.layout_audio_play, audioFragment);
        fragmentTransaction.commit();
        // The array is sized by inputCodes.length, but the loops below are bounded by inputCount. Both
        // must stay within the five entries of inputViewIds.
        inputViews = new TextView[TimingConfig.inputCodes.length];
        for (int index = 0; index < TimingConfig.inputCodes.length; index++) {
            inputViews[index] = rootView.findViewById(inputViewIds[index]);
        }
        for (int index = 0; index < TimingConfig.inputCount; index++) {
            inputViews[index].setText(
                    getResources().getStringArray(R.array.input_item)[TimingConfig.inputCodes[index] - 1]);
            inputViews[index].setOnClickListener(trackClickListener);
        }

        nowTrackText = rootView.findViewById(R.id.tv_track_now);
        totalTrackText = rootView.findViewById(R.id.tv_track_all);
        id3TitleText = rootView.findViewById(R.id.tv_id3);
        folderText = rootView.findViewById(R.id.tv_folder);
        trackFormText = rootView.findViewById(R.id.tv_track_form);
        playMinutesText = rootView.findViewById(R.id.tv_time_min);
        playSecondsText = rootView.findViewById(R.id.tv_time_sec);
        totalMinutesText = rootView.findViewById(R.id.tv_time_total_min);
        totalSecondsText = rootView.findViewById(R.id.tv_time_total_sec);
        progressBar = rootView.findViewById(R.id.music_progressbar);

        prevButton = rootView.findViewById(R.id.btn_prev);
        prevButton.setOnClickListener(trackClickListener);
        nextButton = rootView.findViewById(R.id.btn_next);
        nextButton.setOnClickListener(trackClickListener);
        playPauseButton = rootView.findViewById(R.id.btn_play_pause);
        playPauseButton.setOnClickListener(trackClickListener);

        repeatButton = rootView.findViewById(R.id.btn_repeat);
        repeatButton.setOnTouchListener(touchListener);
        shuffleButton = rootView.findViewById(R.id.btn_shuffle);
        shuffleButton.setOnClickListener(trackClickListener);
        // Starts with the repeat-all icons until a loop mode or loop type is reported.
        repeatNormalIcon = R.drawable.btn_repeat_all_normal;
        repeatPressedIcon = R.drawable.btn_repeat_all_press;
        repeatButton.setBackgroundResource(R.drawable.btn_repeat_all_normal);
        volumeLayout = rootView.findViewById(R.id.layout_vol);
        volumeText = rootView.findViewById(R.id.tv_music_vol);
        volumeText.setText(
                getResources().getString(R.string.music_vol) + String.format("%d", volume));
        volumeDownButton = rootView.findViewById(R.id.btn_vol_sub);
        volumeDownButton.setOnTouchListener(touchListener);
        volumeUpButton = rootView.findViewById(R.id.btn_vol_add);
        volumeUpButton.setOnTouchListener(touchListener);
        volumeController = new VolumeRamp(0, 50);
        // The listener must be set before the first touch so ramp values reach the USB listener.
        volumeController.setListener(volumeChangeListener);

        coverText = rootView.findViewById(R.id.tv_input_cover);
        coverLayout = rootView.findViewById(R.id.layout_musicplayer_all);

        // switchPlayList uses coverText and coverLayout, so it must come after the lines that find
        // them.
        switchPlayList();
    }

    // Only loop types 0 (repeat all) and 8 (repeat one) change the icons
    private void setRepeatIcons(int loopType) {
        switch (loopType) {
            // Other loop types keep the current icons, though setRepeatIcon still repaints the
            // button.
            case 8: {
                repeatNormalIcon = R.drawable.btn_repeat_1_normal;
                repeatPressedIcon = R.drawable.btn_repeat_1_press;
            }
            break;
            case 0: {
                repeatNormalIcon = R.drawable.btn_repeat_all_normal;
                repeatPressedIcon = R.drawable.btn_repeat_all_press;
            }
            break;
            default:
                break;

        }
    }

    /**
     * Only stores the minutes; updateProgress reads them, so the minutes must arrive before the
     * seconds of the same moment for the position to be right.
     */
    public void setPlayMinutes(int minutes) {
        if (mediaSource == 7) {
            playMinutes = minutes;
            playMinutesText.setText(String.format("%02d:", playMinutes));
        }
    }

    // Returns true when the play position changed since the last report
    public boolean updateProgress(int seconds) {
        // When the minute has changed, the report is taken even at zero seconds; within the same
        // minute a zero-second report is dropped. Example: minutes 2 and seconds 5 give position
        // 125, drawn on the bar only if it does not exceed durationSeconds, and true is returned
        // when the last position differed.
        if (mediaSource == 7) {
            if (playMinutes != lastPlayMinutes) {
                lastPlayMinutes = playMinutes;
            } else {
                if (seconds == 0) return false;
            }
            playSeconds = seconds;
            playSecondsText.setText(String.format("%02d", playSeconds));

            playPosition = playMinutes * 60 + playSeconds;
            if (playPosition <= durationSeconds) {
                progressBar.setProgress(playPosition);
            }

            if (playPosition != lastPlayPosition) {
                lastPlayPosition = playPosition;
                return true;
            }
        }

        return false;
    }

    /**
     * Must come before setTotalSeconds, which combines both values into the duration.
     */
    public void setTotalMinutes(int totalMinutes) {
        if (mediaSource == 7) {
            this.totalMinutes = totalMinutes;
            totalMinutesText.setText(String.format("%02d:", this.totalMinutes));
        }
    }

    public void setTotalSeconds(int totalSeconds) {
        if (mediaSource == 7) {
            this.totalSeconds = totalSeconds;
            totalSecondsText.setText(String.format("%02d", this.totalSeconds));

            // For example, 3 minutes and 20 seconds give 200, which becomes the bar maximum and
            // the cap checked in updateProgress.
            durationSeconds = this.totalMinutes * 60 + this.totalSeconds;
            progressBar.setMax(durationSeconds);
        }
    }

    public void setTrackCounts(int nowTrackNumber, int totalTrackCount) {
        if (mediaSource == 7) {
            this.nowTrackNumber = nowTrackNumber;
            this.totalTrackCount = totalTrackCount;
            nowTrackText.setText(String.format("%d", this.nowTrackNumber));
            totalTrackText.setText(String.format("%d", this.totalTrackCount));
        }
    }

    /**
     * Repeated codes are skipped. A new code is matched by position against HeaderBytes.levels,
     * and the track_form entry at the first matching index is shown, while no match blanks the
     * text. levels needs at least as many entries as track_form.
     */
    public void setTrackForm(int trackForm) {
        if (mediaSource == 7) {
            if (trackForm != this.trackForm) {
                this.trackForm = trackForm;
                for (int index = 0;
                     index < getResources().getStringArray(R.array.track_form).length; index++) {
                    if (this.trackForm == HeaderBytes.levels[index]) {
                        this.trackFormText.setText(
                                getResources().getStringArray(R.array.track_form)[index]);
                        return;
                    }
                }
                this.trackFormText.setText("");
            }
        }
    }

    public void setTrackInfoText(String text) {
        // Unlike the other USB setters, this one is not guarded by the source.
        usbFragment.setTrackInfo(text);
    }

    public void setNoMedia(boolean noMedia) {
        // Only a change refreshes the cover, because updateTextCover for source 7 also empties the
        // USB list.
        if (this.noMedia != noMedia) {
            this.noMedia = noMedia;
            updateTextCover();
        }
    }

    public void onPlaybackIdle() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_music_player, container, false);
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Drops the listener reference; setUsbListener must supply one again before USB controls
        // are used.
        usbPlayerListener = null;
        super.onDestroy();
    }

    public void resetUsbTrack() {
        usbFragment.clearAdapter();
        usbFragment.setTrackInfo("");
    }

    public void clearUsbSelection() {
        usbFragment.clearSelection();
    }

    public int getPlayPosition() {
        return playPosition;
    }

    public boolean isShuffleOn() {
        // Reads the toggle directly, so it reflects the last state shown for either source.
        return shuffleButton.isChecked();
    }

    public int getListMode() {
        return listMode;
    }

    public int getDuration() {
        // Holds the duration from whichever source last reported one.
        return durationSeconds;
    }

    public void insertUsbItem(int position, int index, String title) {
        usbFragment.insertItem(position, index, title);
    }

    public void addUsbItem(int index, String title) {
        usbFragment.addItem(index, title);
    }

    public void scrollUsbList(int position) {
        usbFragment.scrollToItem(position);
    }

    public void pauseAudio() {
        audioFragment.pausePlayback();
    }

    public void resumeAudio() {
        audioFragment.resumePlayback();
    }

    public void loadSongs() {
        audioFragment.loadSongs();
    }

    public void bindAudioService(AudioPlayService audioPlayService) {
        audioFragment.setPlayService(audioPlayService);
    }

    public void setDeviceConnected(boolean connected) {
        // Unlike setNoMedia, this refreshes the cover on every call, even with an unchanged value.
        this.deviceConnected = connected;
        updateTextCover();
    }

    public void setUsbFolderName(String folderName) {
        if (mediaSource == 7) {
            this.usbFolderName = folderName;
            this.folderText.setText(folderName);
        }
    }

    public void setId3Title(String id3Title) {
        if (mediaSource == 7) {
            this.usbId3Title = id3Title;
            this.id3TitleText.setText(id3Title);
        }
    }

    public void setMediaSource(int sourceId) {
        // Only a changed code switches, which avoids clearing and redrawing the same source.
        if (sourceId != mediaSource) {
            mediaSource = sourceId;
            switchPlayList();
        }
    }

    public void setUsbListener(UsbPlaybackListener usbListener) {
        this.usbPlayerListener = usbListener;
    }

    public void setVolume(int currentVolume) {
        // Writing volume first means a ramp callback carrying this value is not echoed to the USB
        // listener, and the ramp continues from here on the next press.
        volume = currentVolume;
        volumeController.setCurrentValue(currentVolume);
        volumeText.setText(String.format("%s %d", getResources().getString(R.string.music_vol), this.volume));
    }

    public void selectUsbItem(int index) {
        usbFragment.selectItem(index);
    }

    public void setListMode(int mode, String title) {
        // Mode 1 is the only value that lets onBackClick go back to folders.
        listMode = mode;
        usbFragment.updateFolderTitle(mode, title);
    }

    public void setRepeatIcon(int loopType) {
        if (mediaSource == 7) {
            setRepeatIcons(loopType);
            repeatButton.setBackgroundResource(repeatNormalIcon);
        }
    }

    public void setPlayStatus(int statusCode) {
        if (mediaSource == 7) {
            // Status 2 checks the play toggle and 3 unchecks it; other codes leave it unchanged.
            switch (statusCode) {
                case 2: {
                    playPauseButton.setChecked(true);
                }
                break;
                case 3: {
                    playPauseButton.setChecked(false);
                }
                break;
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Receives updates from the local audio fragment; apart from the playing flag, updates
     * arriving while another source is shown are dropped.
     */
    PlayerView audioCallbacks = new PlayerView() {
        @Override
        public void setPlaying(boolean playing) {
            // Cached even while another source is shown, so switchPlayList can restore the toggle
            // later.
            audioPlaying = playing;
            if (mediaSource == 2) {
                playPauseButton.setChecked(audioPlaying);
            }
        }

        @Override
        public void setTitle(String title) {
            if (mediaSource == 2) {
                // Cached only while source 2 is shown, so a switch back may restore an older title
                // or album.
                audioId3Title = title;
                id3TitleText.setText(audioId3Title);
            }
        }

        @Override
        public void setAlbum(String album) {
            if (mediaSource == 2) {
                audioFolderName = album;
                folderText.setText(audioFolderName);
            }
        }

        @Override
        public void setAudioInfo(int bitRate, int sampleRate, int channels) {

        }

        @Override
        public void setShuffleOn(boolean shuffleOn) {
            if (mediaSource == 2) {
                if (shuffleOn) {
                    shuffleButton.setChecked(true);
                } else {
                    shuffleButton.setChecked(false);
                }
            }
        }

        @Override
        public void setLoopMode(int loopMode) {
            if (mediaSource == 2) {
                FeatureFlags.trackEvent("MusicPlayerFragment", "onAudioPlayLoopChange: " + loopMode);
                audioLoopMode = loopMode;
                applyRepeatMode(audioLoopMode);
            }
        }

        @Override
        public void setProgress(int currentTime, int totalTime) {
            if (mediaSource == 2) {
                // Splits seconds into minutes and seconds: currentTime 125 and totalTime 200 show
                // 02:05 and 03:20.
                playMinutes = currentTime / 60;
                playSeconds = currentTime % 60;
                playMinutesText.setText(String.format("%02d:", playMinutes));
                playSecondsText.setText(String.format("%02d", playSeconds));

                totalMinutes = totalTime / 60;
                totalSeconds = totalTime % 60;
                totalMinutesText.setText(String.format("%02d:", totalMinutes));
                totalSecondsText.setText(String.format("%02d", totalSeconds));
                durationSeconds = totalTime;
                playPosition = currentTime;
                // The bar is only updated while the position fits within the total.
                if (playPosition <= durationSeconds) {
                    progressBar.setMax(durationSeconds);
                    progressBar.setProgress(playPosition);
                }
            }
        }

        @Override
        public void setPlaylistPosition(int currentIndex, int totalCount) {
            if (mediaSource == 2) {
                // Stored so switchPlayList can show them again after a source switch.
                audioNowTrackNumber = currentIndex;
                audioTotalTrackCount = totalCount;
                nowTrackText.setText(String.format("%d", audioNowTrackNumber));
                totalTrackText.setText(String.format("%d", audioTotalTrackCount));
            }
        }

    };
}
