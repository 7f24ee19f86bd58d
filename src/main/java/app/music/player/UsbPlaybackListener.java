package app.music.player;

/**
 * Receives user actions on the USB source; numeric codes are passed to the device unchanged.
 */
public interface UsbPlaybackListener {

    void setPlayMode(int value);

    void setVolume(int value);

    void sendCommand(int commandCode);

    void seekTo(int trackIndex);

    void selectCategory(int categoryCode);

    void stop();

    void resume();

}
