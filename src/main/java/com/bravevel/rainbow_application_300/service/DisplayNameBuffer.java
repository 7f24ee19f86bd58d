/*
 * Keeps a fixed 14-byte name padded with spaces, busy, playing and paused flags, and a tick
 * counter, with each access locked on the instance.
 */
package com.bravevel.rainbow_application_300.service;

public class DisplayNameBuffer {
    private boolean busy = false;
    private boolean playing = false;
    private boolean paused = false;

    private int timeoutCounter;
    private byte[] nameBytes;

    public DisplayNameBuffer() {
        timeoutCounter = 0;

        // buffered bytes
        nameBytes = new byte[14];
    }

    public synchronized boolean tick() {
        timeoutCounter++;
        // Example: after reset, nineteen ticks return true, then the twentieth wraps the counter
        // to 0 and returns false.
        timeoutCounter %= 20;

        if (timeoutCounter == 0) {
            return false;
        } else {
            return true;
        }
    }

    public synchronized void reset() {
        timeoutCounter = 0;
    }

    /**
     * Returns the stored array itself, so a caller's writes change the buffer outside the lock.
     */
    public synchronized byte[] getName() {
        return nameBytes;
    }

    /**
     * Scans from the end, skipping trailing 0x00, 0x20 and 0xFF bytes. Example: "ABC" plus eleven
     * spaces stops at index 2 when i is 11 and returns 3, and an all-padding buffer returns 0.
     */
    public synchronized int getNameLength() {
        int len = 14;

        for (int i=0; i< 14; i++) {
            if ((nameBytes[len-1-i] != 0x00) && (nameBytes[len-1-i] != 0x20) && (nameBytes[len-1-i] != (byte)0xff))
                return (len-i);
        }

        return 0;
    }

    public synchronized boolean isBusy() {
        return busy;
    }

    public synchronized boolean isPlaying() {
        return playing;
    }

    public synchronized boolean isPaused() {
        return paused;
    }

    public synchronized void setName(byte[] name) {
        // Filling with spaces first means a shorter new name keeps no bytes of the old one. Names
        // over 14 bytes are cut to the first 14.
        for (int i=0; i<14; i++)
            nameBytes[i] = 0x20;

        if (name.length < 14)
            System.arraycopy(name, 0, nameBytes, 0, name.length);
        else
            System.arraycopy(name, 0, nameBytes, 0, 14);
    }

    public synchronized void setBusy(boolean value) {
        busy = value;
    }

    public synchronized void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public synchronized void setPaused(boolean paused) {
        this.paused = paused;
    }
}
