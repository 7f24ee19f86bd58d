/*
 * Callbacks the playlist fragment forwards: item play, press, refresh, back.
 */
package app.music.player;

public interface PlaylistListener {
    void onItemPlay(int position);
    void onRefreshClick();
    void onItemPressed(int position);
    void onBackClick();
}
