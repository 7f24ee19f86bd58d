/*
 * Display calls the fragment makes: play state, title and album, shuffle and loop modes, progress
 * in seconds, 1-based list position, and audio format.
 */
package app.music.player;

public interface PlayerView {

	void setPlaying(boolean isPlaying);
	
	void setTitle(String title);

	void setAlbum(String album);

	void setShuffleOn(boolean shuffleOn);
	
	void setLoopMode(int loopMode);
	
	void setProgress(int currentTime, int time);
	
	void setPlaylistPosition(int position, int total);
	
	void setAudioInfo(int bitRate, int sampleRate, int channels);

}
