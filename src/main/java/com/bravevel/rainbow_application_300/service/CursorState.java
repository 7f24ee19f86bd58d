/*
 * Holds one cursor mode shared by all instances and, per instance, a folder and a track cursor,
 * where -1 means nothing chosen; hasSelection needs both set. encodeKey is a pure mapping from key
 * codes to output codes.
 */
package com.bravevel.rainbow_application_300.service;

public class CursorState {
    /**
     * Static, so every instance and caller sees one mode. isActive is true for any value other
     * than 0.
     */
    private static int mode;                // cursor mode

    private int folderCursor;               // cursor position of folder menu
    private int trackCursor;                // cursor position of track menu

    public CursorState() {
        folderCursor = -1;
        trackCursor = -1;

        // Constructing any instance resets the shared mode to 0 for every user.
        mode = 0;
    }

    public static int getMode() {
        return mode;
    }

    /**
     * Example: key 8 gives 8 - 7 + 0x80 = 0x81, and key 14 gives 14 - 13 + 6 = 7, so the second
     * and fourth groups carry the 0x80 bit.
     */
    public static int encodeKey(int key) {
        if(key >= 0x01 && key <= 0x06) {            // from 1 to 6
            return key-1;
        }else if(key >= 0x07 && key <= 0x0c) {      // from 7 to 12
            return key-0x07+0x80;
        }else if(key >= 0x0d && key <= 0x0f) {      // from 13 to 15
            return key-0x0d+0x06;
        }else if(key >= 0x10 && key <= 0x12) {      // from 16 to 18
            return key-0x10+0x86;
        }else if(key == 0x16) {
            return 0x09;
        }else if(key == 0x17) {
            return 0x89;
        }else {
            // Codes 0, 0x13 to 0x15, negatives and anything above 0x17 all land here.
            return 0x0a;
        }
    }

    public static boolean isActive() {
        return mode != 0;
    }

    // set cursor mode
    public static void setMode(int mt) {
        mode = mt;
    }

    public void resetFolderCursor() {
        folderCursor = -1;
    }

    public void resetTrackCursor() {
        trackCursor = -1;
    }


    public int getFolderCursor() {
        return folderCursor;
    }

    public int getTrackCursor() {
        return trackCursor;
    }

    public boolean hasSelection() {
        return folderCursor != -1 && trackCursor != -1;
    }

    public void setFolderCursor(int pos) {
        folderCursor = pos;
    }

    public void setTrackCursor(int pos) {
        trackCursor = pos;
    }
}
