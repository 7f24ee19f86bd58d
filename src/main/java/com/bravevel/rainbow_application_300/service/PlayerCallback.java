package com.bravevel.rainbow_application_300.service;

/**
 * Events from the player connection, grouped into link state, transport, playback modes, display,
 * list ranges and progress.
 */
public interface PlayerCallback {
    void onConnect();
    void onDataReceived(byte[] data);
    void onDisconnect();
    void onReset();
    void onReady();
    void onSelect(int key);
    void onSourceChanged(int mode);

    void onNext();
    void onCallingMode();
    void onPrevious();
    void onStop();

    void onRewind();
    void onFastForward();
    void onRepeatMode(int mode);
    void onEqualizerIndex(int mode);
    void onEqualizer(int mode);
    void onMute();

    void onNameReceived(String name);
    void onTimeUpdated(int hours, int minutes);
    void onTrackUpdated(int index, int eqType);
    void onPowerChanged(boolean isOn);
    void onMuteDownload();
    void onScanStop();

    /**
     * The folder and track list ranges are given as a cursor offset and a cursor position.
     */
    void onTrackRangeSetX(int cursor_offset, int cursor_pos);
    void onTrackRangeSet(int cursor_offset, int cursor_pos);
    void onRequestInfo();

    void onProgress(int current, int songDuration);
    void onSeek(int seekTime);
}
