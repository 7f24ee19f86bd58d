/*
 * A dialog that shows a title and a scrolling list of items, and reports the tapped position.
 * initViews builds an empty adapter over a RecyclerView with a vertical layout and a divider, so
 * setTitle and the add methods work only after onCreateView has run. Items added before onStart
 * decide whether onStart reports an empty list. Taps go from the adapter's listener to
 * ListDialogCallback.onItemClick.
 */
package app.dialog;

import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import app.list.ItemListAdapter;
import app.list.ListItem;
import app.usb.storage.FeatureFlags;
import com.bravevel.rainbow_application_300.R;

import java.util.ArrayList;

public class ListDialog extends DialogFragment {

    private TextView titleView;
    private RecyclerView recyclerView;

    private ArrayList<ListItem> items;
    private ItemListAdapter adapter;

    /**
     * Must be set before onStart and before any tap, since both call it without a check.
     */
    private ListDialogCallback callback;
    public void setCallback(ListDialogCallback cb) {
        callback = cb;
    }

    private void initViews(View v) {
        FeatureFlags.trackEvent("ListViewDialog", "listViewDialogInit");
        titleView = (TextView)v.findViewById(R.id.tv_list_view_title);

        // Starts empty on each view creation; items arrive only through the add methods.
        items = new ArrayList();
        adapter = new ItemListAdapter(getActivity(), items);
        recyclerView = (RecyclerView)v.findViewById(R.id.recyclerview);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(),
                LinearLayoutManager.VERTICAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getActivity(),
                R.drawable.shape_listview_divider));
        recyclerView.addItemDecoration(dividerItemDecoration);

        adapter.setListener(itemListener);
    }

    /**
     * Needs titleView, which exists only once onCreateView has run.
     */
    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * value and name go straight to the adapter. The variants below add an enabled state and a
     * detail subtitle.
     */
    public void addItem(int value, String name) {
        adapter.addItem(value, name);
    }

    public void addItemWithState(int value, String name, boolean state) {
        adapter.addItemEnabled(value, name, state);
    }

    public void addItemWithDetail(int value, String name, String detail, boolean state) {
        adapter.addItemWithSubtitle(value, name, detail, state);
    }

    ItemListAdapter.OnItemClickListener itemListener = new ItemListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(int position) {
            // The position is passed unchanged to the callback.
            FeatureFlags.trackEvent("ListViewDialog", "position: " + position);
            callback.onItemClick(position);
        }
    };

    public ListDialog() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View v
                = inflater.inflate(R.layout.dialog_list_view,
                container, false);
        // The title bar is removed before the dialog's content view is set.
        Dialog dialog = getDialog();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        initViews(v);
        return v;
    }

    @Override
    public void onDestroy() {
        // Drops the adapter's items when the fragment is destroyed.
        adapter.clear();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports an empty list whenever onStart finds no items, so callers can react, for example
        // by dismissing.
        if (adapter.getItemCount() == 0)    callback.onListEmpty();
    }


    @Override
    public void onCancel(DialogInterface dlg) {
        FeatureFlags.trackEvent("ListViewDialog", "onCancel");
        super.onCancel(dlg);
    }

    @Override
    public void onDismiss(DialogInterface dlg) {
        FeatureFlags.trackEvent("ListViewDialog", "onDismiss");
        super.onDismiss(dlg);
    }
}
