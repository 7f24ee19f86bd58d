package com.bravevel.rainbow_application_300.standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaFormat;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Stand-in for the phone's media store, under Robolectric: the provider of the "media" authority,
 * holding a handful of audio files on the shared storage (music and not, long and short, some
 * with Chinese titles), and the same files for MediaPlayer and MediaExtractor to open.
 */
public class PhoneMediaStore extends ContentProvider {
    private static final String[] COLUMNS = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.IS_MUSIC};
    // title, artist, album, length in seconds, music or not; names made up
    private static final Object[][] FILES = {
            {"晚风", "Lin Qing", "夏夜", 245, 1},
            {"Yellow Car", "The Roadsters", "Highway", 215, 1},
            {"提示音", "", "Ringtones", 3, 0},
            {"安静", "Lin Qing", "夏夜", 201, 1},
            {"短歌", "Lin Qing", "Demos", 30, 1},
            {"Morning Run", "The Roadsters", "Highway", 188, 1},
            {"Voice Memo 1", "", "Recordings", 120, 0},
            {"月光", "Su Yue", "月光", 232, 1},
    };

    /** Makes the store the phone's media provider and puts its files where the players read them. */
    public static void install() {
        ShadowContentResolver.registerProviderInternal("media", new PhoneMediaStore());
        for (Object[] file : FILES) {
            DataSource source = DataSource.toDataSource(path(file));
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo((Integer) file[3] * 1000, 0));
            ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/mpeg", 44100, 2), new byte[0]);
        }
    }

    private static String path(Object[] file) {
        return "/storage/emulated/0/Music/" + file[0] + ".mp3";
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        if (uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) {
            for (int i = 0; i < FILES.length; i++) {
                Object[] f = FILES[i];
                cursor.addRow(new Object[] {i + 1, f[0], f[1], f[2], path(f), (Integer) f[3] * 1000, i + 1, f[4]});
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
