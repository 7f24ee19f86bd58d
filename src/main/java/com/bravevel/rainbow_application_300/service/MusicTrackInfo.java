/*
 * Holds one track's cluster number, name, folder index and checked flag, with each accessor locked
 * on the instance.
 */
package com.bravevel.rainbow_application_300.service;

import java.io.UnsupportedEncodingException;

public class MusicTrackInfo {
    private int trackCluster = 0;
    private String trackString;
    private int folderIndex = 0;
    private boolean isChecked = false;

    public static final int MUSIC_TRACK_MAX = 3000;

    public synchronized boolean getChecked() {
        return isChecked;
    }

    public synchronized int getFolderIndex() {
        return folderIndex;
    }

    public synchronized int getTrackCluster() {
        return trackCluster;
    }

    public synchronized String getTrackString() {
        return trackString;
    }

    public synchronized void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    public synchronized void setFolderIndex(int folderIndex) {
        this.folderIndex = folderIndex;
    }

    /**
     * Direct setter with no decoding; trackString stays null until one of the two setters runs.
     */
    public synchronized void setString(String trackString) { this.trackString = trackString; }

    public synchronized void setTrackCluster(int trackCluster) {
        this.trackCluster = trackCluster;
    }

    public synchronized void setTrackString(byte[] trackBytes, int start, int length) {
        try {
            // Decodes the same way as folder names, with the charset named Unicode. An unsupported
            // name leaves the previous string and only prints the trace.
            this.trackString = new String(trackBytes, start, length, "Unicode");
        }catch (UnsupportedEncodingException ex){
            ex.printStackTrace();
        }
    }
}
