/*
 * Lists the device's songs sorted by title and drives an AudioPlayService with command intents
 * passed to handleIntent, while learning the playback state from local broadcasts. Creating the
 * view builds the list, loads songs if storage reading is allowed, restores loop mode, shuffle
 * flag and last index from the player_data preferences, and registers the receivers; destroying
 * the view unregisters them. Taps, headset buttons and public controls send commands, and the
 * broadcast handler moves through the list with playAdjacent and playIndex, which update
 * PlayerView and save the settings. setPlayerView must be called before the view is created, and
 * setPlayService before any command is sent.
 */
package app.music.player;

import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.usb.storage.FeatureFlags;
import app.usb.storage.PrefsHelper;
import app.text.lookup.CharSplitter;

import com.bravevel.rainbow_application_300.R;
import com.bravevel.rainbow_application_300.music.AudioPlayService;
import com.bravevel.rainbow_application_300.music.PlaylistAdapter;
import com.bravevel.rainbow_application_300.music.PlaylistEntry;
import com.bravevel.rainbow_application_300.music.SongInfo;
import com.bravevel.rainbow_application_300.music.SongLibrary;
import com.bravevel.rainbow_application_300.receiver.HeadsetButtonReceiver;
import com.bravevel.rainbow_application_300.receiver.MediaButtonCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AudioPlayFragment extends Fragment {
	private RecyclerView playlistView;
	private PlaylistAdapter playlistAdapter;
	private List<PlaylistEntry> playlist;
	private AudioPlayService playService;
	private BroadcastReceiver eventReceiver;
	private BroadcastReceiver playingReceiver;
	private HeadsetButtonReceiver headsetReceiver;

	/** 当前歌曲索引 */
	private int currentIndex = 0;
	/**
	 * 0 stops after the song at index 0 is reached by a natural finish, 1 moves on past the wrap,
	 * and 2 repeats the current song (see playAdjacent).
	 */
	private int loopMode;             // 循环模式
	/**
	 * Position inside shuffleOrder, not a song index; 0 is the song the order was last built
	 * around.
	 */
	private int shuffleCursor = 0;
	/**
	 * Set only by the play, pause and replay broadcasts, so it follows the service rather than the
	 * commands sent.
	 */
	private boolean playing = false;    // 是否播放
	/**
	 * True until the first playIndex, so the first next, previous or finish replays the restored
	 * song instead of moving.
	 */
	private boolean firstPlay;
	private boolean shuffleOn = false;
	private List<SongInfo> songs;
	private List<Integer> shuffleOrder;
	private PlayerView playerView;

	/**
	 * A tap forces playback of that row and passes shuffle true, so an on-shuffle order is rebuilt
	 * to start at the tapped song.
	 */
	PlaylistAdapter.OnItemClickListener itemClickListener = new PlaylistAdapter.OnItemClickListener() {
		@Override
		public void onItemClick(int position) {
			playIndex(position, true, true, true);
		}
	};
	
	/**
	 * Triple press goes back, double press goes forward, and play and pause go through the guarded
	 * resume and pause methods.
	 */
	MediaButtonCallback headsetListener = new MediaButtonCallback() {
		@Override public void onTriplePress() {
			FeatureFlags.trackEvent("AudioPlayFragment", "BT-playPrevious");
			playPreviousTrack();
		}
		@Override public void onPlay() {
			FeatureFlags.trackEvent("AudioPlayFragment", "BT-receiverPlay");
			resumePlayback();
		}
		@Override public void onSinglePress() {
			FeatureFlags.trackEvent("AudioPlayFragment", "BT-playOrPause");
		}
		@Override public void onPause() {
			FeatureFlags.trackEvent("AudioPlayFragment", "BT-receiverPause");
			pausePlayback();
		}
		@Override public void onDoublePress() {
			FeatureFlags.trackEvent("AudioPlayFragment", "BT-playNext");
			playNextTrack();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_audio_play, container, false);
		initViews(view);
		return view;
	}

	@Override
	public void onDestroyView() {
		unregisterReceivers();
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		this.playerView = null;
		super.onDestroy();
	}
	
	/** 加载歌曲 */
	public void loadSongs() {
		// Orders songs by their converted titles, ignoring case.
		Comparator<SongInfo> comparator = new Comparator<SongInfo>() {
			@Override public int compare(SongInfo lhs, SongInfo rhs) {
				String pinyin1 = toPinyin(lhs.getTitle());
				String pinyin2 = toPinyin(rhs.getTitle());
				return pinyin1.compareToIgnoreCase(pinyin2);
			}
		};
		
		songs = SongLibrary.getSortedSongs(getActivity(), comparator);
		for (int i = 0; i < songs.size(); i++) {
			SongInfo song = songs.get(i);
			PlaylistEntry entry = new PlaylistEntry(song);
			String pinyin = toPinyin(song.getTitle()).toUpperCase();
			// Rows are grouped by the first character of the upper-cased converted title; an empty
			// title gives group id -1 and an empty label.
			entry.setGroupId(pinyin.length() > 0 ? pinyin.charAt(0) : -1);
			entry.setGroupLabel(pinyin.length() > 0 ? pinyin.charAt(0) + "" : "");
			FeatureFlags.trackEvent("AudioPlayFragment", "list: " + entry.getSong().getTitle());
			FeatureFlags.trackEvent("AudioPlayFragment", "list: " + entry.getSong().getAlbum());
			playlistAdapter.insertItem(i, entry);
		}
		
	}
	
	/** 切换随机模式 */
	public void toggleShuffle() {
		// Only the flag is flipped here; the order itself is rebuilt when the service answers with
		// list_order_event.
		Intent intent = new Intent();
		intent.putExtra("action", "list_shuffle");
		shuffleOn = ! shuffleOn;
		intent.putExtra("list_is_order", shuffleOn);
		playService.handleIntent(intent);
		playerView.setShuffleOn(shuffleOn);
	}
	
	/** 切换重复模式 */
	public void toggleLoopMode() {
		Intent intent = new Intent();
		intent.putExtra("action", "loop_way");
		// Alternates between 1 and 2; a restored 0 goes to 1 on the first press and is never
		// chosen again here.
		loopMode = loopMode == 1 ? 2 : 1;
		intent.putExtra("loop_way", loopMode);
		playService.handleIntent(intent);
		playerView.setLoopMode(loopMode);
	}

	/** 播放歌曲 */
	private void playAdjacent(boolean forward, boolean forced) {
		if (firstPlay) {
			playIndex(currentIndex, playing, false, true);
			firstPlay = false;
		} else if (loopMode == 2) {
			playIndex(currentIndex, playing, false, true);
		} else {
			int cursor = 0;
			if (shuffleOn && shuffleOrder.size() > 0) {
				int size = shuffleOrder.size();
				// In shuffle mode the cursor moves through shuffleOrder; adding size before %
				// keeps a step back from 0 non-negative, e.g. size 5, cursor 0, backward gives (0
				// + 4) % 5 = 4. An empty shuffleOrder takes the list-order branch below.
				shuffleCursor = (shuffleCursor + (forward ? 1 : -1 + size)) % size;
				cursor = shuffleOrder.get(shuffleCursor);
			} else if (playlist.size() > 0) {
				int size = playlist.size();
				// Same wrap as the shuffle branch on the song list: with 5 songs, forward from 4
				// gives (4 + 1) % 5 = 0 and backward from 0 gives (0 + 4) % 5 = 4.
				cursor = (currentIndex + (forward ? 1 : -1 + size)) % size;
			}
			
			// A natural finish that lands on song 0 with loop mode 0 loads it without playing and,
			// when shuffle is on, reshuffles around it.
			if (cursor == 0 && forward && ! forced && loopMode == 0) {
				playIndex(cursor, false, shuffleOn, true);
			} else {
				// A step keeps the shuffle order, so a previous after a next goes back.
				playIndex(cursor, playing, false, true);
			}
		}
		
	}
	
	/** 下一首 */
	public void playNextTrack() {
		// Sends only the command; the index moves when the next_event broadcast reaches the
		// receiver below.
		Intent intent = new Intent();
		intent.putExtra("action", "next");
		playService.handleIntent(intent);
	}
	
	/** 播放上一首歌 */
	public void playPreviousTrack() {
		Intent intent = new Intent();
		intent.putExtra("action", "previous");
		playService.handleIntent(intent);
	}
	
	/** 播放、暂停 */
	public void sendPlayPauseCommand() {
		// Pausing also asks the service to drop audio focus; when not playing the service is told
		// to replay.
		if (currentIndex < 0) return;
		
		Intent intent = new Intent();
		if (playing) { // If playing, pause
			intent.putExtra("action", "pause");
			intent.putExtra("abandon_audio_focus", true);
		} else {
			intent.putExtra("action", "replay");
		}
		playService.handleIntent(intent);
		
	}
	
	/** 播放 */
	public void resumePlayback() {
		// The guard turns the toggling command into a one-way play, so a repeated play does not
		// pause.
		if (! isPlaying()) {
			sendPlayPauseCommand();
		}
	}
	
	/** 暂停 */
	public void pausePlayback() {
		if (isPlaying()) {
			sendPlayPauseCommand();
		}
	}

	/**
	 * Does nothing unless force is set or the index changes, and nothing on an empty list; index
	 * must be inside the list or get throws.
	 */
	private void playIndex(int index, boolean play, boolean shuffle, boolean force) {
		if (force || index != currentIndex) {
			if (playlist.size() > 0) {
				SongInfo song = playlist.get(index).getSong();
				
				// 随机
				if (shuffle) {
					rebuildShuffleOrder(playlist, index);
					shuffleCursor = 0;
				}
				
				Intent intent = buildPlayIntent(song);
				intent.putExtra("action", "play");
				intent.putExtra("playNow", play);
				// The very first load also asks the service to drop audio focus.
				if (firstPlay) {
					intent.putExtra("abandon_audio_focus", true);
				}

				playService.handleIntent(intent);
				firstPlay = false;
				
				playerView.setTitle(song.getTitle());
				playerView.setAlbum(song.getAlbum());

				String filepath = song.getPath();
				MediaExtractor extractor = new MediaExtractor();
				try {
					extractor.setDataSource(filepath);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// A file the extractor cannot read has no track 0; an empty format keeps the
				// defaults below.
				MediaFormat format = extractor.getTrackCount() > 0 ? extractor.getTrackFormat(0) : new MediaFormat();
				extractor.release();

				// Defaults of 320000 bps, 44100 Hz and 2 channels stand in for any key track 0
				// lacks.
				int bitRate = 320000;
				if (format.containsKey(MediaFormat.KEY_BIT_RATE)) {
					bitRate = format.getInteger(MediaFormat.KEY_BIT_RATE);
				}
				int sampleRate = 44100;
				if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
					sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
				}
				int channels = 2;
				if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
					channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
				}
				playerView.setAudioInfo(bitRate, sampleRate, channels);
				
				// The index and preferences change only after the service has been sent the play
				// command.
				currentIndex = index;
				saveSettings();
			
			}
		}
	}
	
	private void restoreSettings() {
		loopMode = (Integer) PrefsHelper.getPreference(getActivity(), "player_data", "loop_way", 0);
		shuffleOn = (Boolean) PrefsHelper.getPreference(getActivity(), "player_data", "list_is_order", false);
		int lastPlay = (Integer) PrefsHelper.getPreference(getActivity(), "player_data", "last_play", 0);
		// A saved index at or past the current song count is ignored, leaving currentIndex at 0.
		if (lastPlay < playlistAdapter.getItemCount()) {
			currentIndex = lastPlay;
		}
		playerView.setLoopMode(loopMode);
		playerView.setShuffleOn(shuffleOn);
	}
	
	private void registerReceivers() {
		// Player events
		eventReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String event = intent.getStringExtra("event");
				if (event == null) return;
				FeatureFlags.trackEvent("AudioPlayFragment", "onReceive: " + event);
				
				switch (event) {
				case "play_event":
					boolean playNow = intent.getBooleanExtra("playNow", false);
					// play_event syncs the row selection, scroll and the 1-based position shown,
					// e.g. index 2 of 10 songs shows 3 of 10.
					playlistAdapter.setSelectedPosition(currentIndex);
					playlistView.scrollToPosition(currentIndex);
					playerView.setPlaylistPosition(currentIndex + 1, playlist.size());
					if (playNow) {
						playing = true;
					} else {
						playing = false;
					}
					break;
				case "pause_event":
					playing = false;
					break;
				case "replay_event":
					playing = true;
					break;
				// These cases return early, so only play, pause and replay reach setPlaying below.
				case "finished":
					playAdjacent(true, false);
					return;
				case "next_event":
					playAdjacent(true, true);
					return;
				case "previous_event":
					playAdjacent(false, true);
					return;
				case "change_loop_event":
					// The extras default to loop mode 1 and to shuffleOn true when the service
					// omits them.
					loopMode = intent.getIntExtra("loop_way", 1);
					saveSettings();
					return;
				case "list_order_event":
					shuffleOn = intent.getBooleanExtra("list_is_order", true);
					// A new order starts at the current song with the cursor on it.
					if (shuffleOn && playlist.size() > 0) {
						rebuildShuffleOrder(playlist, currentIndex);
						shuffleCursor = 0;
					}
					saveSettings();
					return;
				default:
					return;
				}
				playerView.setPlaying(playing);
			}
		};
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(eventReceiver, new IntentFilter("AUDIO_PLAYER_EVENT"));

		// Player playing
		playingReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle state = intent.getExtras();
				updateProgress(state);
			}
		};
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(playingReceiver, new IntentFilter("AUDIO_PLAYER_PLAYING"));

		// Media event
		headsetReceiver = new HeadsetButtonReceiver();
		headsetReceiver.setCallback(headsetListener);
		registerMediaButton();
	}
	
	private void saveSettings() {
		PrefsHelper.putPreference(getActivity(), "player_data", "loop_way", loopMode);
		PrefsHelper.putPreference(getActivity(), "player_data", "list_is_order", shuffleOn);
		PrefsHelper.putPreference(getActivity(), "player_data", "last_play", currentIndex);
	}
	
	/** 获取随机序列 */
	private void rebuildShuffleOrder(List<? extends Object> list, int current) {
		// 生成列表只在歌曲列表发生变化时进行
		if (shuffleOrder.size() != list.size()) {
			shuffleOrder.clear();
			for (int i = 0; i < list.size(); i ++) {
				shuffleOrder.add(i);
			}
		}
		// 每次都要重新打乱顺序
		Collections.shuffle(shuffleOrder);
		// 首位置换成current歌曲
		for (int i = 0; i < shuffleOrder.size(); i ++) {
			if (shuffleOrder.get(i) == current) {
				Collections.swap(shuffleOrder, i, 0);
				break;
			}
		}
	}
	
	/**
	 * Undoes each registration made by registerReceivers.
	 */
	private void unregisterReceivers() {
		// Player event
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(eventReceiver);
		
		// Player playing
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(playingReceiver);
		
		// Media button
		unregisterMediaButton();
	}

	/** 更新进度 */
	private void updateProgress(Bundle bundle) {
		int duration = bundle.getInt("duration", 0);
		int position = bundle.getInt("current", 0);
		// Keeps the shown position from passing the end; e.g. 190000 ms of 185400 becomes 185400,
		// shown as 185 of 185 seconds by integer division.
		position = Math.min(position, duration);
		int time = duration / 1000;
		int currentTime = position / 1000;
		playerView.setProgress(currentTime, time);
	}

	/** 初始化 */
	private void initViews(View view) {
		playlist = new ArrayList<>();
		playlistView = view.findViewById(R.id.recyclerview_audio_play);
		playlistAdapter = new PlaylistAdapter(getActivity(), playlist);
		playlistView.setAdapter(playlistAdapter);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		playlistView.setLayoutManager(layoutManager);
		playlistView.setItemAnimator(new DefaultItemAnimator());
		DividerItemDecoration itemDivider = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
		itemDivider.setDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.shape_playlist_divider));
		playlistView.addItemDecoration(itemDivider);
		playlistAdapter.setOnItemClickListener(itemClickListener);
		
		// Must come after the adapter exists, since loading songs and restoring the saved index
		// both use it.
		initPlayList();
	}

	/** 初始播放列表 */
	private void initPlayList() {
		FeatureFlags.trackEvent("AudioPlayFragment", "initPlayList");
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED) {
			loadSongs();
		} else {
			FeatureFlags.trackEvent("AudioPlayFragment", "无访问内部存储权限");
		}
		
		// restoreSettings also pushes loop and shuffle state to playerView.
		restoreSettings();
		// Created after restoreSettings and before any rebuildShuffleOrder call, which needs a
		// non-null list.
		shuffleOrder = new ArrayList<>();
		if (shuffleOn && playlist.size() > 0) {
			rebuildShuffleOrder(playlist, currentIndex);
		}
		
		firstPlay = true;
		// Receivers are registered on each view creation, matching the unregister in
		// onDestroyView.
		registerReceivers();
	}
	
	private Intent buildPlayIntent(SongInfo song) {
		Intent intent = new Intent();
		intent.putExtra("path", song.getPath());
		intent.putExtra("title", song.getTitle());
		intent.putExtra("artist", song.getArtist());
		intent.putExtra("albumId", song.getAlbumId());
		intent.putExtra("duration", song.getDuration());
		// Each loaded song starts from position 0; the caller adds the action and playNow extras.
		intent.putExtra("current", 0);
		return intent;
	}
	

	/** 格式化中文字符为拼音 */
	private static String toPinyin(String title) {
		StringBuilder pinyin = new StringBuilder();
		for (int i = 0; i < title.length(); i ++) {
			char ch = title.charAt(i);
			// Each character is replaced by the first entry CharSplitter returns, or kept as it is
			// when the result is null.
			String[] pinyinList = CharSplitter.split(ch);
			if (pinyinList != null) {
				pinyin.append(pinyinList[0]);
			} else {
				pinyin.append(ch);
			}
		}
		return pinyin.toString();
	}
	
	@SuppressWarnings("deprecation")
	public void registerMediaButton() {
		// Registers HeadsetButtonReceiver by component name through the deprecated AudioManager
		// media-button API.
		AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		audioManager.registerMediaButtonEventReceiver(new ComponentName(getActivity().getPackageName(),
				HeadsetButtonReceiver.class.getName()));
	}
	
	@SuppressWarnings("deprecation")
	public void unregisterMediaButton() {
		AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		audioManager.unregisterMediaButtonEventReceiver(new ComponentName(getActivity().getPackageName(),
				HeadsetButtonReceiver.class.getName()));
	}
	
	public void setPlayerView(PlayerView playerView) {
		this.playerView = playerView;
	}
	
	public void setPlayService(AudioPlayService playService) {
		this.playService = playService;
	}
	
	public boolean isPlaying() {
		return playing;
	}
	
}
