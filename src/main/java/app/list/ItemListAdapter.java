/*
 * Shows a list of ListItem rows, each as a button with an optional subtitle label, in a
 * RecyclerView. Callers add or clear rows through the add and clear methods, which change the list
 * and then redraw every row. onBindViewHolder copies each item's text, enabled flag and subtitle
 * into a recycled holder, and marks the row selected when its position equals selectedPosition.
 * When a listener is set, a button tap reports the row's position to it.
 */
package app.list;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.usb.storage.FeatureFlags;

import com.bravevel.rainbow_application_300.R;

import java.util.ArrayList;

public class ItemListAdapter extends RecyclerView.Adapter<ItemListAdapter.ItemViewHolder> {
    /**
     * Read at bind time only, so a listener set after rows are bound reaches them on their next
     * bind.
     */
    private OnItemClickListener listener;
    /**
     * The caller's list object itself, not a copy; changes the caller makes are drawn only after a
     * notify.
     */
    private ArrayList<ListItem> items;
    /**
     * -1 matches no adapter position, so while it holds that value every row binds unselected.
     */
    private int selectedPosition = -1;
    private Context context;

    public ItemListAdapter(Context context, ArrayList<ListItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * position must be between 0 and the size; for a list of 3, position 3 appends and 4 throws
     * IndexOutOfBoundsException.
     */
    public void addItem(int position, String text) {
        ListItem item = new ListItem();
        item.setEnabled(true);
        item.setSubtitleVisible(false);
        item.setText(text);

        items.add(position, item);

        // Redraws every row, which also refreshes the positions that the click handlers captured.
        this.notifyDataSetChanged();
    }

    public void addItemEnabled(int position, String text, boolean isEnabled) {
        ListItem item = new ListItem();
        item.setEnabled(isEnabled);
        item.setSubtitleVisible(false);
        item.setText(text);

        items.add(position, item);

        this.notifyDataSetChanged();
    }

    /**
     * The only add method that shows the subtitle; the others hide it and leave it null.
     */
    public void addItemWithSubtitle(int position, String text, String subtitle, boolean isEnabled) {
        ListItem item = new ListItem();
        item.setEnabled(isEnabled);
        item.setSubtitleVisible(true);
        item.setSubtitle(subtitle);
        item.setText(text);

        items.add(position, item);

        this.notifyDataSetChanged();
    }

    public void clear() {
        items.clear();

        this.notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, final int position) {
        FeatureFlags.trackEvent("ListViewAdapter", "onBindViewHolder: " + position + " selectedPosition: " + selectedPosition);

        ListItem item = items.get(position);

        holder.button.setText(item.getText());
        holder.button.setEnabled(item.isEnabled());

        // Both branches matter because holders are recycled: without GONE, a reused row would keep
        // an earlier item's subtitle.
        if (item.isSubtitleVisible() == true) {
            holder.label.setText(item.getSubtitle());
            holder.label.setVisibility(View.VISIBLE);
        } else {
            holder.label.setVisibility(View.GONE);
        }

        // Selection is set in both branches so a recycled view never keeps a stale highlight.
        if (this.selectedPosition == position) {
            holder.itemView.setSelected(true);
        } else {
            holder.itemView.setSelected(false);
        }

        if (listener != null) {
            holder.button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Uses the position captured at bind time, which stays correct because every
                    // change here rebinds all rows.
                    listener.onItemClick(position);
                }
            });
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_listview, parent, false);

        return new ItemViewHolder(itemView);
    }

    public void setListener(final OnItemClickListener value) {
        listener = value;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        private Button button;
        private TextView label;

        public ItemViewHolder(View view) {
            super(view);

            // Views are looked up once per holder, not on each bind.
            button = view.findViewById(R.id.btn_item);
            label = view.findViewById(R.id.tv_item_label);
        }
    }
}
