/*
 * Plays one audio file at a time with a single MediaPlayer, controlled by action strings passed to
 * handleIntent by a client holding the LocalBinder or by the focus listener. Each command updates
 * the playbackStarted and paused flags and, for most actions, broadcasts an AUDIO_PLAYER_EVENT
 * intent naming what happened. Separately, a background thread started in onCreate posts a message
 * every 500 ms to a handler, which broadcasts AUDIO_PLAYER_PLAYING with path, position, duration,
 * play state and track tags. Most player calls are made inside the shared lock, and onDestroy
 * stops the thread and releases the player, so no command may follow it.
 */
package com.bravevel.rainbow_application_300.music;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import android.support.v4.content.LocalBroadcastManager;
import app.usb.storage.FeatureFlags;

/**
 * Background music player driven through handleIntent via the LocalBinder; it reports progress and
 * events by handing intents to LocalBroadcastManager rather than returning values.
 */
public class AudioPlayService extends Service {

    /**
     * Path of the last play request; it is echoed in every status broadcast even if that track
     * failed to open.
     */
    private String currentPath;

    private MediaPlayer mediaPlayer;


    /**
     * Read by the progress thread and written from lifecycle methods, hence volatile; clearing it
     * ends the loop within one 500 ms sleep.
     */
    private volatile boolean progressLoopActive;

    /**
     * Serialises player calls from handleIntent, the status builder and onDestroy, so a position
     * read never interleaves with reset, prepare or release.
     */
    private Object lock = new Object();

    /**
     * Track tags copied from the last play request and echoed in every status broadcast; they
     * become null if that request lacked those extras.
     */
    private String title = "";
    private String artist = "";
    private int albumId;

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer == null) {
                FeatureFlags.trackEvent("AudioPlayService", "mMediaPlayer == null!");
                return;
            }

            try {
                // Only requests a status update; the handler builds and sends it on its own
                // thread, so this loop never touches the player itself.
                while (progressLoopActive) {
                    postProgressMessage(0);
                    Thread.sleep(500);
                }

            } catch (InterruptedException e) {
                FeatureFlags.trackEvent("AudioPlayService", "interrupted");
            }
            FeatureFlags.trackEvent("AudioPlayService", "playingRunnable Over!");
        }
    };

    /**
     * Created with no Looper argument, so it runs on the thread that constructs the service;
     * messages with what 0 become status broadcasts and any other value is ignored.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                LocalBroadcastManager sender = LocalBroadcastManager.getInstance(getApplicationContext());
                Intent intent = buildStatusIntent();
                intent.setAction("AUDIO_PLAYER_PLAYING");
                sender.sendBroadcast(intent);
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Until the prepared callback has set isPrepared, the status reports position 0, duration 1
     * and not playing instead of querying the player. Once prepared, one second into a
     * three-minute track it carries current 1000 and duration 180000, in milliseconds as
     * MediaPlayer reports them.
     */
    private Intent buildStatusIntent() {
        Intent intent = new Intent("AUDIO_PLAYER_PLAYING");

        boolean playing = false;

        int current = 0;
        int duration = 1;
        if (mediaPlayer != null && isPrepared) {

            synchronized (lock) {
                current = mediaPlayer.getCurrentPosition();
                duration = mediaPlayer.getDuration();
                playing = mediaPlayer.isPlaying();
            }
        }

        intent.putExtra("path", currentPath);
        intent.putExtra("current", current);
        intent.putExtra("duration", duration);
        intent.putExtra("isPlaying", playing);
        intent.putExtra("title", title);
        intent.putExtra("artist", artist);
        intent.putExtra("albumId", albumId);

        return intent;
    }

    private boolean playbackStarted = false;

    private boolean paused = false;

    private boolean isPrepared = false;

    /**
     * Extras are copied first and the event name is added last, so an event extra in the caller's
     * bundle is overwritten.
     */
    private void sendEvent(String event, Bundle extras) {
        Intent intent = new Intent("AUDIO_PLAYER_EVENT");
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra("event", event);
        LocalBroadcastManager sender = LocalBroadcastManager.getInstance(getApplicationContext());
        sender.sendBroadcast(intent);
    }

    /**
     * Message.obtain reuses a pooled message; sendMessage queues it for progressHandler, whose
     * thread performs the broadcast.
     */
    private synchronized void postProgressMessage(int what) {
        Message message = Message.obtain();
        message.what = what;
        progressHandler.sendMessage(message);
    }


    /**
     * A missing action makes the String switch throw NullPointerException, and unknown actions do
     * nothing. A play must succeed before pause or replay have any effect, because both require
     * playbackStarted.
     */
    public void handleIntent(Intent intent) {
        String action = intent.getStringExtra("action");
        switch (action) {
            case "play": {
                currentPath = intent.getStringExtra("path");
                title = intent.getStringExtra("title");
                artist = intent.getStringExtra("artist");
                albumId = intent.getIntExtra("albumId", 0);
                boolean playNow = intent.getBooleanExtra("playNow", true);
                // reset, setDataSource and the blocking prepare run under the lock so the status
                // builder never reads a player halfway through loading a new track.
                try {
                    synchronized (lock) {
                        FeatureFlags.trackEvent("AudioPlayService", "PLAY_ACTION");
                        // If focus is refused, the track is loaded but not started, and it is
                        // reported as paused.
                        if (!audioFocusHelper.requestFocus()) {
                            playNow = false;
                        }
                        mediaPlayer.reset();
                        mediaPlayer.setDataSource(currentPath);
                        mediaPlayer.prepare();
                        if (playNow) {
                            mediaPlayer.start();
                        }
                        paused = !playNow;
                    }
                    // Set even when playNow is false, so a later replay can start a track that is
                    // loaded but paused.
                    playbackStarted = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    // A track that cannot be opened is not started, and play_event says so.
                    playbackStarted = false;
                    playNow = false;
                }
                // For play, focus is kept unless the caller asks to give it up; pause defaults the
                // other way.
                boolean abandonFocus = intent.getBooleanExtra("abandon_audio_focus", false);
                if (abandonFocus) {
                    audioFocusHelper.abandonFocus();
                }
                Bundle extras = new Bundle();
                extras.putBoolean("playNow", playNow);
                // Sent on success and failure alike; playNow tells the receiver whether audio
                // actually started.
                sendEvent("play_event", extras);
                break;
            }
            case "pause": {
                // Ignored before a successful play or after stop; when the player is already
                // paused, focus release and pause_event still happen.
                if (playbackStarted) {
                    if (!paused) {
                        synchronized (lock) {
                            FeatureFlags.trackEvent("AudioPlayService", "PAUSE_ACTION");
                            mediaPlayer.pause();
                        }
                        paused = true;
                    }
                    // The transient-loss path passes false here so the listener stays registered
                    // and can receive the later gain that resumes play.
                    boolean abandonFocus = intent.getBooleanExtra("abandon_audio_focus", true);
                    if (abandonFocus) {
                        audioFocusHelper.abandonFocus();
                    }
                    sendEvent("pause_event", null);
                }
                break;
            }
            case "replay": {
                if (playbackStarted) {
                    if (paused) {
                        synchronized (lock) {
                            // Without focus nothing starts, paused stays set and no event is sent.
                            if (audioFocusHelper.requestFocus()) {
                                mediaPlayer.start();
                                paused = false;
                            }
                        }
                    }
                    // A replay of a track that is already playing also sends replay_event.
                    if (!paused) {
                        sendEvent("replay_event", null);
                    }
                }
                break;
            }
            // list_shuffle and loop_way do not touch the player; they re-broadcast all the
            // request's extras as events.
            case "list_shuffle": {
                Bundle extras = intent.getExtras();
                sendEvent("list_order_event", extras);
                break;
            }
            case "loop_way": {
                Bundle extras = intent.getExtras();
                sendEvent("change_loop_event", extras);
                break;
            }
            case "stop":
                // Clearing both flags makes later pause and replay requests no-ops until the next
                // play, which resets the stopped player before reuse.
                stopForeground(true);
                playbackStarted = false;
                paused = false;
                synchronized (lock) {
                    mediaPlayer.stop();
                }
                break;

            case "previous":
                sendEvent("previous_event", null);
                break;

            case "next":
                sendEvent("next_event", null);
                break;

            case "seek": {
                int seekPos = intent.getIntExtra("seekPos", 0);
                // Not guarded by playbackStarted or the lock; the position is in milliseconds and
                // defaults to 0.
                mediaPlayer.seekTo(seekPos);
                break;
            }
        }
    }

    private Thread playingThread;
    private LocalBinder binder;

    @Override
    public IBinder onBind(Intent intent) {
        FeatureFlags.trackEvent("AudioPlayService", "onBind");
        // Returns the one binder made in onCreate, so every client reaches the same service
        // instance through getService.
        return binder;
    }

    @Override
    public void onCreate() {
        FeatureFlags.trackEvent("AudioPlayService", "onCreate");
        binder = new LocalBinder();

        // The player, focus helper and listeners are set up before the progress thread starts,
        // since the thread and handleIntent use them without creating them.
        mediaPlayer = new MediaPlayer();
        FeatureFlags.trackEvent("AudioPlayService", "" + mediaPlayer.getAudioSessionId());
        audioFocusHelper = new AudioFocusHelper(this);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Only broadcasts finished; the service itself does not move to another track.
                sendEvent("finished", null);
            }
        });

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                isPrepared = true;
            }
        });

        progressLoopActive = true;

        playingThread = new Thread(progressRunnable);
        playingThread.start();

    }

    public class LocalBinder extends Binder {
        public AudioPlayService getService() {
            return AudioPlayService.this;
        }
    }

    @Override
    public void onDestroy() {
        // isPrepared is cleared before release so a progress message still queued reports defaults
        // instead of reading the released player; removeCallbacksAndMessages then drops any such
        // messages.
        playbackStarted = false;
        isPrepared = false;

        progressLoopActive = false;

        if (mediaPlayer != null) {
            synchronized (lock) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
        }

        progressHandler.removeCallbacksAndMessages(null);
        audioFocusHelper.abandonFocus();
        FeatureFlags.trackEvent("AudioPlayService", "onDestroy");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        FeatureFlags.trackEvent("AudioPlayService", "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        FeatureFlags.trackEvent("AudioPlayService", "onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    AudioFocusHelper audioFocusHelper;

    /**
     * Turns audio focus changes into the same pause and replay commands a client would send
     * through handleIntent.
     */
    public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {


        private AudioManager audioManager;

        /**
         * Set only on a transient loss, so a focus gain resumes play only after a pause this
         * helper caused itself.
         */
        private boolean resumeOnFocus;

        @SuppressWarnings("deprecation")
        public AudioFocusHelper(Context ctx) {
            audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        }

        public void abandonFocus() {
            audioManager.abandonAudioFocus(this);
        }

        public boolean requestFocus() {
            // Anything other than an immediate grant counts as refused.
            return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                    audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN);
        }


        @Override
        public void onAudioFocusChange(int focusChange) {
            Intent intent;
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (resumeOnFocus) {
                        intent = new Intent();
                        intent.putExtra("action", "replay");
                        handleIntent(intent);
                        resumeOnFocus = false;
                    }
                    break;
                // Permanent loss pauses and abandons focus, so no later gain arrives and play
                // stays paused until a client acts.
                case AudioManager.AUDIOFOCUS_LOSS:
                    intent = new Intent();
                    intent.putExtra("action", "pause");
                    intent.putExtra("abandon_audio_focus", true);
                    handleIntent(intent);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    intent = new Intent();
                    intent.putExtra("action", "pause");
                    intent.putExtra("abandon_audio_focus", false);
                    handleIntent(intent);
                    resumeOnFocus = true;
                    break;
                // Other changes, such as a loss that allows ducking, leave playback unchanged.
                default:
                    break;
            }
        }
    }
}
