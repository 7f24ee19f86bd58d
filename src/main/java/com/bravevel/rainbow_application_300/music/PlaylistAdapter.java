/*
 * Shows a list of PlaylistEntry items as rows with title, artist and a minutes:seconds duration,
 * adding a group label above the first row of each run of adjacent entries sharing a group id. It
 * keeps one selected position that marks the matching row as selected, and passes clicked
 * positions to an optional listener. The list is held by reference, so insertItem changes the
 * caller's list, and every change rebinds all rows.
 */
package com.bravevel.rainbow_application_300.music;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.usb.storage.FeatureFlags;

import com.bravevel.rainbow_application_300.R;

import java.util.List;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {


    private Context context;

    /**
     * -1 selects no row, since adapter positions start at 0.
     */
    private int selectedPosition = -1;

    private List<PlaylistEntry> items;

    private OnItemClickListener itemClickListener;

    public PlaylistAdapter(Context context, List<PlaylistEntry> list) {
        this.context = context;
        this.items = list;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void insertItem(int pos, PlaylistEntry entry) {
        items.add(pos, entry);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final PlaylistAdapter.ViewHolder holder, final int position) {
        FeatureFlags.trackEvent("AudioPlayAdapter", "onBindViewHolder: " + position + " selectedPosition: " + selectedPosition);

        PlaylistEntry entry = items.get(position);

        SongInfo song = entry.getSong();

        holder.titleView.setText(song.getTitle());
        holder.artistView.setText(song.getArtist());

        // Song durations are milliseconds; for example 185000 ms becomes 185 s, then 3 min 5 s,
        // shown as 03:05.
        int duration = song.getDuration() / 1000;
        int min = duration / 60;
        int sec = duration % 60;
        holder.durationView.setText(String.format("%02d:%02d", min, sec));

        // The label compares only with the previous row, so the first row always shows it and
        // equal ids that are not adjacent each start a new group.
        if (position != 0 && entry.getGroupId() == items.get(position - 1).getGroupId()) {
            holder.groupView.setText("");
            holder.groupView.setVisibility(View.GONE);
        } else {
            holder.groupView.setText(entry.getGroupLabel());
            holder.groupView.setHeight(holder.groupHeight);
            holder.groupView.setVisibility(View.VISIBLE);
        }

        if (selectedPosition == position) {
            holder.itemView.setSelected(true);
        } else {
            holder.itemView.setSelected(false);
        }

        // The listener must be set before rows bind; the captured position stays current because
        // every change calls notifyDataSetChanged.
        if (itemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemClickListener.onItemClick(position);
                }
            });
        }

    }

    @Override
    public PlaylistAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(context).inflate(R.layout.item_playlist_audio, parent, false);
        return new PlaylistAdapter.ViewHolder(v);
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View v) {
            super(v);

            titleView = v.findViewById(R.id.title);
            artistView = v.findViewById(R.id.artist);
            durationView = v.findViewById(R.id.duration);
            groupView = v.findViewById(R.id.classification);

            groupHeight = groupView.getHeight();
        }

        private TextView titleView;
        private TextView artistView;
        private TextView durationView;
        private TextView groupView;
        private int groupHeight;
    }

    /**
     * Rebinding every row clears the old selection and marks the new one; passing -1 clears it.
     */
    public void setSelectedPosition(int position) {
        FeatureFlags.trackEvent("AudioPlayAdapter", "setItemSelected: " + position);
        selectedPosition = position;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public interface OnItemClickListener {
        public void onItemClick(int position);
    }

}
