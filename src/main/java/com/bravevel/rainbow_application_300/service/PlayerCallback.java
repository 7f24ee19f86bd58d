package com.bravevel.rainbow_application_300.service;

/**
 * Events of the amplifier link, as BTService reports them: connection, settings refresh and
 * download, calling modes and their names, the USB player's status and its folder and track lists.
 */
public interface PlayerCallback {
    void onShutdown();
    void onSlotNameReceived(byte[] name);
    void onRefreshStarted();
    void onDeviceConnected();
    void onSlotNameWritten();
    void onVolumeChanged(int volumeCode);
    void onLoadProgress(int percent);

    void onFolderScanDone();
    void onCallingMode();
    void onCallingModeDone();
    void onId3FolderRead();

    void onScanFinished();
    void onDeviceConnecting();
    void onPlayingTrackCluster(int trackCluster);
    void onFolderListed(int folderIndex);
    void onTrackListed(int trackIndex);
    void onRefreshDone();

    void onDeviceFound(String address);
    void onTimeUpdated(int minutes, int seconds);
    void onTotalTimeUpdated(int minutes, int seconds);
    void onDownloadDone(boolean success);
    void onDownloading();
    void onDeviceDisconnected();

    /**
     * The USB status report gives the playing track's number and the medium's track count, and
     * the repeat mode and play form.
     */
    void onTrackNumberUpdated(int nowTrack, int totalTrack);
    void onPlayModeUpdated(int repeat, int form);
    void onId3TrackRead();

    void onFolderStatus(int folderCount, int folderDone);
    void onCallingModeReported(int slot);
}
