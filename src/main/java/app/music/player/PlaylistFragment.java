/*
 * Shows a folder list in a RecyclerView, with back and refresh buttons and a track-info line, and
 * hands every user action to one PlaylistListener set by the host. The host pushes data in through
 * the public methods, which pass straight to the PlayListAdapter built in initViews. Item taps,
 * item presses and button clicks all call through the single listener field. That field must be
 * set through setPlaylistListener before the user can tap anything, and onDestroy clears it.
 */
package app.music.player;

import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bravevel.rainbow_application_300.R;

import app.list.PlayListAdapter;

import java.util.ArrayList;

public class PlaylistFragment extends Fragment {

    private RecyclerView recyclerView;
    private PlayListAdapter adapter;

    /**
     * Created empty in initViews and handed to the PlayListAdapter constructor; the fragment never
     * reads them again.
     */
    private ArrayList<String> folderNames;
    private ArrayList<Integer> folderIds;

    private Button btnBack;
    private TextView titleView;

    private Button btnRefresh;
    private TextView trackInfoView;

    /**
     * Target of every forwarded action.
     */
    private PlaylistListener listener;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_usb_play, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onDestroy() {
        listener = null; // 리스너 해제
        super.onDestroy();
    }

    // 폴더 리스트
    PlayListAdapter.OnPlayItemClickListener itemPlayListener = position -> listener.onItemPlay(position);

    // 리스트 삭제
    PlayListAdapter.OnPlayItemTouchListener itemPressListener = currentPosition -> listener.onItemPressed(currentPosition);

    /* -------------------- Implement methods -------------------- */
    private void initViews(View view) {
        // initViews runs inside onCreateView, so fields set here stay null until the view exists;
        // the public methods that touch trackInfoView, titleView or recyclerView directly have no
        // null guard.
        btnBack = view.findViewById(R.id.btn_playlist_back);
        // clickListener is an instance field initializer, so it is already non-null when
        // onCreateView runs; both buttons share it and onClick tells them apart.
        btnBack.setOnClickListener(clickListener);

        titleView = view.findViewById(R.id.tv_playlist_title);
        titleView.setText(getResources().getString(R.string.folder_list));

        trackInfoView = view.findViewById(R.id.tv_track_info);

        btnRefresh = view.findViewById(R.id.btn_refresh);
        btnRefresh.setOnClickListener(clickListener);

        // 리사이클러뷰
        folderNames = new ArrayList<>();
        folderIds = new ArrayList<>();

        recyclerView = view.findViewById(R.id.recyclerview_usb_play);
        adapter = new PlayListAdapter(getActivity(), folderNames, folderIds);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // divider
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL);
        Drawable d = ContextCompat.getDrawable(getActivity(), R.drawable.shape_playlist_divider);
        // A VERTICAL DividerItemDecoration draws a line between rows, and the custom drawable sets
        // how that line looks.
        dividerItemDecoration.setDrawable(d);
        recyclerView.addItemDecoration(dividerItemDecoration);

        // 이벤트 달기
        adapter.setItemListener(itemPlayListener);
        // Both item lambdas read the listener field when they fire, not when they were created, so
        // a listener set after the view exists still receives them.
        adapter.setTouchListener(itemPressListener);
    }


    /**
     * Needs the view to exist; trackInfoView is null before onCreateView has run.
     */
    public void setTrackInfo(String text) {
        trackInfoView.setText(text);
    }

    /**
     * Sets the adapter's display mode first, then the heading; both assume initViews has run.
     */
    public void updateFolderTitle(int displayMode, String title) {
        adapter.setDisplayMode(displayMode);
        titleView.setText(title);
    }

    public void selectItem(int position) {
        // The null check lets the host call this before the view exists; the call is then dropped,
        // not queued.
        if (adapter != null) {
            adapter.setSelectedIndex(position);
        }
    }

    public void scrollToItem(int position) {
        recyclerView.scrollToPosition(position);
    }

    public void addItem(int index, String name) {
        if (adapter != null) {
            adapter.addItem(index, name);
        }
    }

    public void insertItem(int position, int index, String name) {
        if (adapter != null) {
            adapter.insertItem(position, index, name);
        }
    }

    public void clearSelection() {
        if (adapter != null) {
            adapter.clearSelectedIndex();
        }
    }


    public void clearAdapter() {
        if (adapter != null) {
            adapter.clear();
        }
    }

    /* -------------------- Implement Listener -------------------- */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Views are matched by reference against the stored buttons; a click from any other
            // view does nothing.
            if (v == btnBack) {         // 뒤로가기
                listener.onBackClick();
            } else if (v == btnRefresh) { // 새로고침
                listener.onRefreshClick();
            }
        }
    };

    public void setPlaylistListener(PlaylistListener listener) {
        this.listener = listener;
    }



}
