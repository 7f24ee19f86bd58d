/*
 * Checks that MusicFolderInfoOperator and MusicTrackInfoOperator give back the folder and track
 * lists saved under Robolectric's application context, and that recovering before any save gives
 * empty lists. The round-trip test saves three folders and two tracks, reads both back, and
 * compares fields by index, so the stored order must survive as well as the values.
 */
package com.bravevel.rainbow_application_300.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The USB player's folder and track tables kept in preferences as JSON. */
@RunWith(RobolectricTestRunner.class)
public class MusicInfoStoreTest {
    /**
     * Robolectric sets up a fresh application for each test, so preferences saved in the
     * round-trip test are not there when the empty-store test recovers.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void foldersAndTracksSurviveSaveAndRecover() {
        ArrayList<MusicFolderInfo> folders = new ArrayList<>();
        // The third name is not ASCII, so the stored form must keep Unicode text intact for the
        // name comparison after recovery.
        String[] folderNames = {"ROOT", "Rock", "民谣"};
        for (int i = 0; i < folderNames.length; i++) {
            MusicFolderInfo f = new MusicFolderInfo();
            f.setString(folderNames[i]);
            // Folder i gets cluster 100 + i and start index 2i; for example, folder 2 is "民谣" with
            // cluster 102 and start index 4, which the check loop expects back.
            f.setFolderCluster(100 + i);
            f.setTrackStartIndex(i * 2);
            f.setListed(true);
            folders.add(f);
        }
        ArrayList<MusicTrackInfo> tracks = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            MusicTrackInfo t = new MusicTrackInfo();
            t.setString("Track " + i + ".mp3");
            // Track 1 gets cluster 0x12346, which is 74566 and needs more than 16 bits, so the
            // stored form must not cut the value down.
            t.setTrackCluster(0x12345 + i);
            t.setFolderIndex(1);
            tracks.add(t);
        }
        MusicFolderInfoOperator.save(context, folders);
        MusicTrackInfoOperator.save(context, tracks);

        List<MusicFolderInfo> folderBack = MusicFolderInfoOperator.recover(context);
        List<MusicTrackInfo> trackBack = MusicTrackInfoOperator.recover(context);
        assertEquals(3, folderBack.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(folderNames[i], folderBack.get(i).getFolderString());
            assertEquals(100 + i, folderBack.get(i).getFolderCluster());
            assertEquals(i * 2, folderBack.get(i).getTrackStartIndex());
            assertTrue(folderBack.get(i).getListed());
        }
        assertEquals(2, trackBack.size());
        // Only the second track is checked field by field; getting "Track 1.mp3" back at index 1
        // shows the order was kept.
        assertEquals("Track 1.mp3", trackBack.get(1).getTrackString());
        assertEquals(0x12346, trackBack.get(1).getTrackCluster());
        assertEquals(1, trackBack.get(1).getFolderIndex());
    }

    @Test
    public void nothingStoredGivesEmptyLists() {
        assertTrue(MusicFolderInfoOperator.recover(context).isEmpty());
        assertTrue(MusicTrackInfoOperator.recover(context).isEmpty());
    }
}
