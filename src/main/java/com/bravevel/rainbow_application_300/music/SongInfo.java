/*
 * Holds the columns of one MediaStore audio row that the player needs, read from a Bundle keyed by
 * column name; Serializable so it can travel in intents and bundles.
 */
package com.bravevel.rainbow_application_300.music;

import android.os.Bundle;

import java.io.Serializable;

public class SongInfo implements Serializable {

    private String title;

    private String artist;

    private String album;

    private String path;

    private int duration;

    private int albumId;

    private boolean isMusic;


    /**
     * Many keys are read and their values dropped; only title, artist, album, path, duration,
     * album id and the music flag are kept. A missing string key leaves the field null and a
     * missing int key gives 0, so isMusic is true only when is_music is stored as the integer 1.
     */
    public SongInfo(Bundle bundle) {
        title = bundle.getString("title");
        bundle.getString("title_key");
        artist = bundle.getString("artist");
        bundle.getString("artist_key");
        album = bundle.getString("album");
        bundle.getString("album_key");
        bundle.getString("composer");
        path = bundle.getString("_data");
        bundle.getString("_display_name");
        bundle.getString("mime_type");
        bundle.getInt("_id");
        bundle.getInt("_size");
        bundle.getInt("date_added");
        duration = bundle.getInt("duration");
        bundle.getInt("artist_id");
        albumId = bundle.getInt("album_id");
        bundle.getInt("year");
        bundle.getInt("is_alarm");
        bundle.getInt("is_ringtone");
        isMusic = bundle.getInt("is_music") == 1;
        bundle.getInt("is_alarm");
        bundle.getInt("is_notification");
        bundle.getInt("is_podcast");
    }

    public String getAlbum() {
        return album;
    }

    public int getAlbumId() {
        return albumId;
    }

    public String getArtist() {
        return artist;
    }

    public int getDuration() {
        return duration;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    public boolean isMusic() {
        return isMusic;
    }
}
