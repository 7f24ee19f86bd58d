/*
 * Holds three status bytes and a ready flag, with each access locked on the instance.
 */
package com.bravevel.rainbow_application_300.service;

public class StatusBuffer {
    private boolean ready = false;      // ready to process
    private byte[] bytes;               // buffered bytes

    public StatusBuffer() {
        bytes = new byte[3];
    }

    /**
     * Keys outside 0 to 2 throw ArrayIndexOutOfBoundsException. Each call locks alone, so several
     * setByte calls followed by setReady are not one atomic step.
     */
    public synchronized byte getByte(int key) {
        return bytes[key];
    }

    public synchronized boolean isReady() {
        return ready;
    }

    public synchronized void setByte(int key, byte data) {
        bytes[key] = data;
    }

    public synchronized void setReady(boolean value) {
        ready = value;
    }
}
