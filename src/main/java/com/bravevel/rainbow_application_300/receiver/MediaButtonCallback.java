/*
 * Receives the press and play-state events that HeadsetButtonReceiver dispatches.
 */
package com.bravevel.rainbow_application_300.receiver;

public interface MediaButtonCallback {
    public void onSinglePress();
    public void onDoublePress();
    public void onTriplePress();
    public void onPause();
    public void onPlay();
}
