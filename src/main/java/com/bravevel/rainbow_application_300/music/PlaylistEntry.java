/*
 * Pairs a SongInfo with the group id and label the playlist uses to draw group headers; until
 * their setters run, the id is 0 and the label null.
 */
package com.bravevel.rainbow_application_300.music;

// 播放列表项目包装类
public class PlaylistEntry {

    // 歌曲信息
    private SongInfo song;

    // 分组标识（相同则为同一组）
    private int groupId;

    // 分组名称
    private String groupLabel;

    public PlaylistEntry(SongInfo song) {
        this.song = song;
    }

    public SongInfo getSong() {
        return song;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getGroupLabel() {
        return groupLabel;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setGroupLabel(String groupLabel) {
        this.groupLabel = groupLabel;
    }
}
