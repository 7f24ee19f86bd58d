/*
 * Holds one folder's cluster number, name, track start and end index, track count, and checked and
 * listed flags, with each accessor locked on the instance. The class stores these values without
 * checking them against each other.
 */
package com.bravevel.rainbow_application_300.service;

import java.io.UnsupportedEncodingException;

public class MusicFolderInfo {
    private int folderCluster = 0;
    /**
     * Stays null until one of the two name setters runs.
     */
    private String folderString;
    private int trackStartIndex = 0;
    private int trackEndIndex = 0;
    private int trackNum = 0;
    private boolean isChecked = false;
    private boolean isListed = false;

    public static final int MUSIC_FOLDER_MAX = 255;

    public synchronized boolean getChecked() {
        return isChecked;
    }

    public synchronized int getFolderCluster() {
        return folderCluster;
    }

    public synchronized String getFolderString() {
        return folderString;
    }

    public synchronized boolean getListed() {
        return isListed;
    }

    public synchronized int getTrackEndIndex() {
        return trackEndIndex;
    }

    public synchronized int getTrackNum() {
        return trackNum;
    }

    public synchronized int getTrackStartIndex() {
        return trackStartIndex;
    }

    public synchronized  void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    public synchronized void setFolderCluster(int folderCluster) {
        this.folderCluster = folderCluster;
    }

    public synchronized void setFolderString(byte[] folderBytes, int start, int length) {
        try {
            // Decodes length bytes from start with the charset named Unicode. If that name is
            // unsupported, the stack trace is printed and the previous name stays.
            this.folderString = new String(folderBytes, start, length, "Unicode");
        }catch (UnsupportedEncodingException ex){
            ex.printStackTrace();
        }
    }

    public synchronized void setListed(boolean listed) {
        isListed = listed;
    }

    /**
     * Sets the name from an existing string with no decoding, unlike setFolderString.
     */
    public synchronized void setString(String folderString) { this.folderString = folderString; }

    public synchronized void setTrackEndIndex(int endIndex) {
        trackEndIndex = endIndex;
    }

    public synchronized void setTrackNum(int trackNum) {
        this.trackNum = trackNum;
    }

    public synchronized void setTrackStartIndex(int startIndex) {
        trackStartIndex = startIndex;
    }
}
