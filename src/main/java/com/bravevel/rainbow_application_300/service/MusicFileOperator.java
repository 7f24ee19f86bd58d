/*
 * Moves the service's folder and track lists to and from stored preferences through the two Info
 * operators, replacing the service's list fields on recovery.
 */
package com.bravevel.rainbow_application_300.service;

import android.content.Context;

import java.util.ArrayList;

public class MusicFileOperator {
    private static final String TAG = "MusicFileOperator";

    public static void recoverMusicFolderInfo(Context context, BTService service) {
        // The old list is emptied before the field points at the recovered one, so any other
        // holder of the old list sees it empty.
        service.folders.clear();
        service.folders = (ArrayList<MusicFolderInfo>) MusicFolderInfoOperator.recover(context);
    }

    public static void recoverMusicTrackInfo(Context context, BTService service) {
        service.tracks.clear();
        service.tracks = (ArrayList<MusicTrackInfo>)MusicTrackInfoOperator.recover(context);
    }

    public static void saveMusicFolderInfo(Context context, BTService service) {
        // An empty list is not saved, so previously stored data stays in place.
        if(service.folders.size() > 0)
            MusicFolderInfoOperator.save(context, service.folders);
    }

    public static void saveMusicTrackInfo(Context context, BTService service) {
        if(service.tracks.size() > 0)
            MusicTrackInfoOperator.save(context, service.tracks);
    }
}
