/*
 * Shows a numbered list of names in a RecyclerView, pairing each name with an integer index held
 * in a second list. Rows report that paired index, not their position, to a click listener and to
 * a press listener. The selected row is found by matching selectedIndex against the paired index.
 * displayMode picks a folder or a track icon when rows are bound.
 */
package app.list;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.usb.storage.FeatureFlags;

import com.bravevel.rainbow_application_300.R;

import java.util.ArrayList;

public class PlayListAdapter extends RecyclerView.Adapter<PlayListAdapter.PlayListViewHolder> {
    /**
     * Parallel to indices: the name at position i belongs with the index at position i, so every
     * change here alters both lists at the same position.
     */
    private ArrayList<String> names;
    private ArrayList<Integer> indices;
    private OnPlayItemClickListener itemListener;
    private OnPlayItemTouchListener touchListener;
    /**
     * An item index, not a row position; -1 is the cleared value and highlights nothing unless
     * some item carries -1.
     */
    private int selectedIndex = -1;
    /**
     * Not followed by a notify, so a new mode shows only as rows are next bound.
     */
    private int displayMode = 0;
    private Context context;

    public PlayListAdapter(Context context, ArrayList<String> names, ArrayList<Integer> indices) {
        this.context = context;
        this.names = names;
        this.indices = indices;
    }

    public void setSelectedIndex(int index) {
        FeatureFlags.trackEvent("PlayListAdapter", "setItemIndexSelected: " + index);
        selectedIndex = index;
        this.notifyDataSetChanged();
    }

    public void setItemListener(OnPlayItemClickListener listener) {
        itemListener = listener;
    }

    public void setTouchListener(OnPlayItemTouchListener listener) {
        touchListener = listener;
    }

    public void setDisplayMode(int mode) {
        displayMode = mode;
    }

    @Override
    public int getItemCount() {
        return names.size();
    }

    /**
     * position places the row and index is the value it reports; position must lie between 0 and
     * the current size.
     */
    public void insertItem(int position, int index, String name) {
        names.add(position, name);
        indices.add(position, index);
        notifyDataSetChanged();
    }

    /**
     * Appends to the end of both lists, keeping the pairing aligned.
     */
    public void addItem(int itemIndex, String itemText) {
        names.add(itemText);
        indices.add(itemIndex);
        notifyDataSetChanged();
    }

    public void clear() {
        names.clear();
        indices.clear();
        notifyDataSetChanged();
    }

    /**
     * Redraws all rows so the old highlight goes away.
     */
    public void clearSelectedIndex() {
        FeatureFlags.trackEvent("PlayListAdapter", "clearItemIndexSelected");
        selectedIndex = -1;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(PlayListViewHolder holder, final int position) {
        String itemText = names.get(position);
        final int itemIndex = indices.get(position);

        // Numbers rows from 1 by position, so after an insert at 0 every later row's number moves
        // up by one.
        holder.indexLabel.setText(String.format("%d", position + 1));
        holder.textLabel.setText(itemText);

        // Mode 0 shows folders, mode 1 shows tracks
        if (displayMode == 0) {
            holder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.music_folder_icon));
        } else if (displayMode == 1) {
            holder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.music_track_icon));
        }

        // For indices [5, 2] and selectedIndex 2, only the second row is selected.
        if (selectedIndex == itemIndex) {
            holder.itemView.setSelected(true);
        } else {
            holder.itemView.setSelected(false);
        }

        if (itemListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    itemListener.onItemClick(itemIndex);
                }
            });
        }

        if (touchListener != null) {
            holder.itemView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View view, MotionEvent event) {
                    // Only ACTION_DOWN calls the listener, once per touch, before the finger
                    // lifts.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        touchListener.onItemPressed(itemIndex);
                    }

                    // Returning false leaves the event unconsumed, so the click listener above
                    // still receives the tap.
                    return false;
                }
            });
        }
    }

    @Override
    public PlayListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_playlist_usb, parent, false);

        return new PlayListViewHolder(itemView);
    }

    public interface OnPlayItemClickListener {
        void onItemClick(int index);
    }

    public interface OnPlayItemTouchListener {
        void onItemPressed(int index);
    }

    public static class PlayListViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private TextView indexLabel;
        private TextView textLabel;

        public PlayListViewHolder(View view) {
            super(view);

            icon = view.findViewById(R.id.iv_playlist_icon);
            indexLabel = view.findViewById(R.id.tv_playlist_index);
            textLabel = view.findViewById(R.id.tv_playlist_text);
        }
    }
}
