/*
 * Callbacks the player fragment uses to send USB commands, input and list choices, and volume.
 */
package app.music.player;

public interface UsbPlaybackListener {

    void pressItem(int position);

    void setVolume(int value);

    void sendCommand(int commandCode);

    void playItem(int position);

    void selectInput(int source);

    void refresh();

    void backToFolders();

}
