/*
 * Saves a track list as JSON under key track_key in the track_data preferences and reads it back,
 * mirroring the folder operator.
 */
package com.bravevel.rainbow_application_300.service;

import android.content.Context;

import app.usb.storage.JsonHelper;
import app.usb.storage.PrefsHelper;

import java.util.ArrayList;
import java.util.List;

public class MusicTrackInfoOperator {
    public static void save(Context context, ArrayList<MusicTrackInfo> tracks) {
        PrefsHelper.putPreference(context,"track_data","track_key", JsonHelper.toJson(tracks));
    }

    public static List<MusicTrackInfo> recover(Context context) {
        List<MusicTrackInfo> tracks = new ArrayList<>();
        // Missing data yields the empty default, which goes to JsonHelper. The initial empty list
        // is returned only when the lookup gives null.
        String json = (String) PrefsHelper.getPreference(context, "track_data", "track_key", "");
        if (json != null) {
            tracks = JsonHelper.fromJsonList(json, MusicTrackInfo.class);
        }
        return tracks;
    }
}
