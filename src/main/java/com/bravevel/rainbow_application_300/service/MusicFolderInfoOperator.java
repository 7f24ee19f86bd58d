/*
 * Saves a folder list as one JSON string under key folder_key in the folder_data preferences, and
 * reads it back into a list.
 */
package com.bravevel.rainbow_application_300.service;

import android.content.Context;

import app.usb.storage.JsonHelper;
import app.usb.storage.PrefsHelper;

import java.util.ArrayList;
import java.util.List;

public class MusicFolderInfoOperator {
    public static void save(Context context, ArrayList<MusicFolderInfo> folders) {
        PrefsHelper.putPreference(context,"folder_data","folder_key", JsonHelper.toJson(folders));
    }

    public static List<MusicFolderInfo> recover(Context context) {
        List<MusicFolderInfo> folders = new ArrayList<>();
        // With nothing stored, the empty default goes to JsonHelper, so the result then depends on
        // how it parses an empty string. The fresh empty list is returned only when the lookup
        // gives null.
        String json = (String) PrefsHelper.getPreference(context, "folder_data", "folder_key", "");
        if (json != null) {
            folders = JsonHelper.fromJsonList(json, MusicFolderInfo.class);
        }
        return folders;
    }
}
