/*
 * Reads every audio row from the internal and then the external MediaStore volume, with all
 * columns, and wraps each row in a SongInfo. No filtering happens here, and internal rows come
 * first in the returned list.
 */
package com.bravevel.rainbow_application_300.music;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

public class SongScanner {


    public static List<SongInfo> scanSongs(Context context) {
        List<SongInfo> songs = new ArrayList<>();

        Context appContext = context.getApplicationContext();

        ContentResolver resolver = appContext.getContentResolver();
        Cursor c = resolver.query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, null, null, null, null);
        c.moveToFirst();
        // On an empty cursor isAfterLast is already true after moveToFirst, so that volume adds
        // nothing.
        while (!c.isAfterLast()) {

            Bundle value = new Bundle();
            for (int i = 0; i < c.getColumnCount(); i++) {
                // Only integer and string columns are copied; null, float and blob values are
                // skipped, so SongInfo sees those keys as missing and falls back to null or 0.
                int type = c.getType(i);
                String columnName = c.getColumnName(i);
                switch (type) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        value.putInt(columnName, c.getInt(i));
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        value.putString(columnName, c.getString(i));
                        break;
                }
            }

            SongInfo song = new SongInfo(value);

            songs.add(song);

            c.moveToNext();
        }
        c.close();

        // The same row copy is repeated for the external volume, whose rows are appended after the
        // internal ones.
        c = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        c.moveToFirst();
        while (!c.isAfterLast()) {

            Bundle value = new Bundle();
            for (int i = 0; i < c.getColumnCount(); i++) {
                int type = c.getType(i);
                String columnName = c.getColumnName(i);
                switch (type) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        value.putInt(columnName, c.getInt(i));
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        value.putString(columnName, c.getString(i));
                        break;
                }
            }

            SongInfo song = new SongInfo(value);

            songs.add(song);

            c.moveToNext();
        }
        c.close();

        return songs;
    }

}
