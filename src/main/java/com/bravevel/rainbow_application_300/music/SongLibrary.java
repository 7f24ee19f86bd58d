/*
 * Keeps one process-wide list of songs found by SongScanner, filtered once and never refreshed
 * afterwards. Callers get a read-only view, or a sorted copy that leaves the cached order alone.
 */
package com.bravevel.rainbow_application_300.music;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 音乐库
 */
public class SongLibrary {

    private static volatile List<SongInfo> songs;

    private static Object lock = new Object();

    /**
     * Double-checked lazy init; songs is set only once the scan is complete, so a caller never sees
     * a partly filled list.
     */
    public static List<SongInfo> getSongs(Context context) {
        if (songs == null) {
            synchronized (lock) {
                if (songs == null) {
                    List<SongInfo> found = new ArrayList<>();
                    List<SongInfo> list = SongScanner.scanSongs(context);
                    for(SongInfo song : list){
                        // Keeps only rows marked as music that last more than 40000 ms; a track of
                        // exactly 40 seconds is dropped.
                        if(song.isMusic() && song.getDuration() > 40 * 1000){
                            found.add(song);
                        }
                    }
                    songs = found;
                }
            }
        }
        return Collections.unmodifiableList(songs);
    }

    public static List<SongInfo> getSortedSongs(Context context, Comparator<? super SongInfo> comparator) {
        ArrayList<SongInfo> sorted = new ArrayList<>(getSongs(context));
        Collections.sort(sorted, comparator);
        return sorted;
    }
}
