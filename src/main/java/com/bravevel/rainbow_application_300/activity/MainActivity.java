/*
 * Runs the app's main screen for a Bluetooth DSP device: it hosts the DSP control fragments and a
 * USB music player, binds BTService and AudioPlayService, turns fragment callbacks into device
 * block writes, and turns device events from playerCallback into UI updates. The flow starts in
 * onCreate, which builds and adds the fragments and then binds the services. onServiceConnected
 * hands btService to the fragments, applies local defaults and shows the main page. The title bar
 * starts the Bluetooth enable, scan or device-picker flow, which leads to startBtService and
 * connectTo; a successful connection refreshes the device, and the refresh ends in
 * loadDeviceSettings, which starts a one-second TimerThread. Each tick posts message 0 to
 * uiHandler, and onPollTick then reads the input source, checks the folder list and rebuilds the
 * playlist when refreshPending is set. The callbacks and the poll share plain fields such as
 * currentPage, inputSource, mediaPresent, folderInfoReady and refreshPending.
 */
package com.bravevel.rainbow_application_300.activity;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import app.location.LocationChangeListener;
import app.location.LocationMonitor;
import app.dialog.BtDeviceListDialog;
import app.dialog.ListDialog;
import app.dialog.LoadingDialog;
import app.dialog.MessageDialog;
import app.dialog.MessageCallback;
import app.dialog.DeviceSelectListener;
import app.dialog.ListDialogCallback;
import app.bluetooth.audio.BluetoothAudioController;
import app.bluetooth.audio.BluetoothStateListener;
import app.eq.peq.TitleBarFragment;
import app.eq.peq.TitleBarListener;
import app.eq.peq.EqualizerFragment;
import app.eq.peq.EqControlListener;
import app.eq.peq.GeneralFragment;
import app.eq.peq.SettingsListener;
import app.eq.peq.DspFragment;
import app.eq.peq.DspListener;
import app.eq.peq.MixerFragment;
import app.eq.peq.MixerListener;
import app.eq.peq.OutputFragment;
import app.eq.peq.ControlCallback;
import app.eq.peq.SoundSettingFragment;
import app.eq.peq.DspController;
import app.music.player.MusicPlayerFragment;
import app.music.player.UsbPlaybackListener;
import app.usb.protocol.ProtocolTables;
import app.usb.protocol.TimingConfig;
import app.usb.storage.AppInit;
import app.usb.storage.EqMath;
import app.usb.storage.FeatureFlags;
import app.usb.storage.PrefsHelper;
import app.usb.storage.ToastHelper;

import com.bravevel.rainbow_application_300.R;
import com.bravevel.rainbow_application_300.music.AudioPlayService;
import com.bravevel.rainbow_application_300.service.BTService;
import com.bravevel.rainbow_application_300.service.CursorState;
import com.bravevel.rainbow_application_300.service.MusicFileOperator;
import com.bravevel.rainbow_application_300.service.MusicFolderInfo;
import com.bravevel.rainbow_application_300.service.MusicTrackInfo;

/**
 * Pages 0 to 3 are the four tabs, 4 is the mixer, 5 is the USB music player and 6 is the main DSP
 * page. Input source 2 drives the Bluetooth audio controller, and input source 7 is the one that
 * needs USB media to be present.
 */
public class MainActivity extends FragmentActivity {

	// polls the device once per timer tick
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only message 0, sent by TimerThread through sendUiMessage, triggers a poll; any
			// other what value is only passed to the superclass.
			if (msg.what == 0) {
				onPollTick();
			}
			super.handleMessage(msg);
		}
	};
	private ToastHelper toastHelper;
	BTService btService ;
	/**
	 * Both start at 6, so the first switchPage call from onServiceConnected finds them equal and
	 * takes the branch that just shows dspFragment.
	 */
	private int currentPage = 6;
	private int lastPage = 6;
	/**
	 * 1-based mode slot in the range 1 to 6 (loadDeviceSettings clamps it there); the device is
	 * sent callMode - 1 and reports slots 0-based.
	 */
	private int callMode = 1;
	/**
	 * Low nibble of block 1569. lastInputSource keeps the value seen before, so that only a change
	 * between ticks triggers the source-switch handling.
	 */
	private int inputSource = 2;
	private int lastInputSource = 2;

	private LinearLayout advancedLayout;
	/**
	 * Indexed like pageLayoutIds, so tab index i is page i for pages 0 to 3.
	 */
	private LinearLayout[] modeTabs;
	private static final int[] pageLayoutIds = {
            R.id.layout_page_general,
            R.id.layout_page_output,
            R.id.layout_page_eq,
            R.id.layout_page_setting
    };
	private TitleBarFragment titleBarFragment;
	private DspFragment dspFragment;
	private GeneralFragment generalFragment;
	private OutputFragment outputFragment;
	private EqualizerFragment equalizerFragment;
	private SoundSettingFragment soundSettingFragment;
	private MixerFragment mixerFragment;
	private MusicPlayerFragment musicPlayerFragment;

	// thread
	private volatile TimerThread timerTask;
	private volatile boolean timerRunning;
	/**
	 * Counts poll ticks spent in folder-list mode; pollFolderState jumps to the playing folder
	 * once it passes 5.
	 */
	private int idleTicks;
	/**
	 * Number of poll ticks to skip before reading block 1569 again after an input write: 4 after
	 * choosing input 7, 3 after any other input.
	 */
	private int inputSwitchDelay;

	private MessageDialog mMessageDialog;
	private LoadingDialog loadingDialog ;
	private ListDialog listDialog;

	private BtConnector btConnector;
	private AudioConnector audioConnector ;
	private BluetoothAudioController btAudioController ;
	/**
	 * Set in onStop and cleared in onResume; while it is set, showLoading shows nothing.
	 */
	private boolean stopped;
	private LocationMonitor locationMonitor;
	private BtDeviceListDialog btDeviceDialog;
	private AudioPlayService audioService;

	// Media State
	private boolean mediaPresent;
	/**
	 * True once a folder scan finished (onFolderScanDone) or saved info was restored; cleared when
	 * the media disappears, on shutdown and on a full reload.
	 */
	private boolean folderInfoReady;
	/**
	 * Set when media appears; pollDeviceStatus then waits a few status reports before it asks for
	 * a playlist refresh.
	 */
	private boolean mediaCheckPending;
	private int mediaCheckTicks;
	private int selectedTrackIndex;
	/**
	 * Folder shown in track-list mode; its track rows are numbered from that folder's
	 * trackStartIndex.
	 */
	private int currentFolder;
	/**
	 * Last cluster the device reported as playing; 0 means none yet, and onPlayingTrackCluster
	 * ignores reports equal to it or not above 0.
	 */
	private int currentCluster;
	private int nowTrack;
	/**
	 * Raw counts from the device; displays and wrap-around use a 3000-track cap on top of these.
	 */
	private int totalTrack;

	/**
	 * One-shot request that refreshPlaylistIfNeeded consumes on the next poll tick.
	 */
	private boolean refreshPending;

	/**
	 * Receives the device and player events from BTService; it becomes the listener in
	 * BtConnector.onServiceConnected.
	 */
	private com.bravevel.rainbow_application_300.service.PlayerCallback playerCallback = new com.bravevel.rainbow_application_300.service.PlayerCallback() {

		@Override
		public void onDeviceFound(String address) {
			FeatureFlags.trackEvent("MainActivity","onBTScanUpdate: " + address);
			// loadAddress returns the saved address, or the all-zero default when none is saved;
			// only a scan result equal to it stops the scan and connects.
			if(btConnector.loadAddress().equals(address)) {
				btService.stopScan();
				startBtService(address);
			}
		}

		public void onDeviceConnected() {
			FeatureFlags.trackEvent("MainActivity","\u8bbe\u5907\u8fde\u63a5\u6210\u529f!");
			toastHelper.show(getResources().getString(R.string.dev_connect_ok));
			showLoading(getResources().getString(R.string.dev_connect_ok));
			// The refresh started here ends in onRefreshDone, which loads the device settings.
			// saveAddress stores the address that startBtService set on btConnector.
			refreshDevice(true);
			btConnector.saveAddress(); // 保存蓝牙地址
		}
		
		public void onVolumeChanged(int volumeCode) {
			// Turns the reported code into the step index the volume control uses.
			int volume = EqMath.volumeStepOf(volumeCode);
			musicPlayerFragment.setVolume(volume);
		}

		public void onSlotNameWritten() {
			toastHelper.show(getResources().getString(R.string.save_ok));
			soundSettingFragment.refreshAll();
		}
		
		public void onFolderScanDone() {
			FeatureFlags.trackEvent("MainActivity","onMusicPlayerReloadOver");
			folderInfoReady = true;
			// The save runs as a Runnable on uiHandler; it writes folder_max and track_max
			// together with the folder and track data, which recoverMusicInfo later reads back.
			uiHandler.post(new Runnable() {
				public void run() {
					saveMusicInfo();
					musicPlayerFragment.setTrackInfoText("");
					FeatureFlags.trackEvent("MainActivity","saveMusicPlayerInfoOver");
				}
			});
		}

		// The device reports a 0-based slot, for example slot 2 becomes callMode 3, and both the
		// main page and the settings page are updated to it.
		public void onCallingModeReported(int slot) {
			toastHelper.show(getResources().getString(R.string.save_ok));
			callMode = slot + 1;
			dspFragment.setSelectedMode(callMode);
			soundSettingFragment.selectMode(callMode);
		}

		public void onCallingModeDone() {
			toastHelper.show(getResources().getString(R.string.call_mode_ok));
			// Calls startRefresh with false, without the block enabling that refreshDevice does.
			btService.startRefresh(false);
		}
		
		public void onPlayingTrackCluster(int trackCluster) {
			// Reacts only on the music page with input 7, with media present, and only to a new
			// cluster above 0.
			if (!btService.isConnected()
					|| currentPage != 5
					|| inputSource != 7
					|| !mediaPresent
					|| trackCluster == currentCluster
					|| trackCluster <= 0) {
				return;
			}

			currentCluster = trackCluster;
			int folderIndex = btService.findFolderOfTrack(currentCluster);
			if (folderIndex >= 0) {
				// In track-list mode, a track in another folder opens that folder; a track in the
				// shown folder only moves the highlight to its row.
				if (musicPlayerFragment.getListMode() == 1) {
					if (folderIndex != currentFolder) {
						openFolder(folderIndex);
					} else {
						musicPlayerFragment.clearUsbSelection();
						// Rows are relative to the folder start, for example start index 40 and
						// track 43 give row 3.
						int startIndex = btService.getFolder(currentFolder).getTrackStartIndex();
						int count = btService.getFolder(currentFolder).getTrackNum();
						for (int i = 0; i < count; i++) {
							MusicTrackInfo track = btService.getTrack(startIndex + i);
							if (currentCluster == track.getTrackCluster()) {
								musicPlayerFragment.selectUsbItem(i);
								musicPlayerFragment.scrollUsbList(i);
								break;
							}
						}
					}
				}
				// Folder name and ID3 title come from the cached folder and track tables when the
				// cluster is in them.
				int trackIndex = btService.findTrackIndex(currentCluster);
				if (trackIndex >= 0) {
					MusicFolderInfo folder = btService.getFolder(folderIndex);
					MusicTrackInfo track = btService.getTrack(trackIndex);
					musicPlayerFragment.setUsbFolderName(folder.getFolderString());
					musicPlayerFragment.setId3Title(track.getTrackString());
				}
			} else if (!restoreOnLoad && !resetOnLoad) {
				btService.startId3Read();
			}
		}

		public void onRefreshStarted() {
			toastHelper.show(getResources().getString(R.string.reloading));
			showLoading(getResources().getString(R.string.reloading));
		}

		public void onShutdown() {
			// Clearing folderInfoReady makes the next visit to the music page start a new folder
			// load; polling stops until loadDeviceSettings starts it again.
			folderInfoReady = false;
			refreshPending = false;
			btAudioController.stop();
			stopTimerThread();
		}

		public void onSlotNameReceived(byte[] name) {
			// Nothing happens until the service reports all slots clear; then mode names reload,
			// the loading dialog closes and the next tick rebuilds the playlist.
			if(btService.allSlotsClear()){
				refreshPending = true;
				dspFragment.updateModeNames();
				soundSettingFragment.loadModeName();
				dismissLoadingDialog();
			}
		}

		public void onLoadProgress(int percent) {
			updateLoadingProgress(percent);
		}

		public void onDownloadDone(boolean success) {
			FeatureFlags.trackEvent("MainActivity", "onDSPDownloadSuccess: " + success);
			toastHelper.show(getResources().getString(R.string.downloading_ok));
			// On success, loadDeviceSettings also closes the dialog and starts polling; on failure
			// only the dialog is closed.
			if (success) {
				loadDeviceSettings();
			} else {
				dismissLoadingDialog();
			}
		}

		public void onRefreshDone() {
			// Settings load 500 ms after the refresh ends, on the main thread through uiHandler.
			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					FeatureFlags.trackEvent("MainActivity", "onReloadSuccess");
					toastHelper.show(getResources().getString(R.string.reloading_ok));
					loadDeviceSettings();
				}
			}, 500);
		}

		public void onDeviceConnecting() {
			FeatureFlags.trackEvent("MainActivity", "\u8bbe\u5907\u8fde\u63a5\u4e2d...");
			toastHelper.show(getResources().getString(R.string.dev_connecting));
			showLoading(getResources().getString(R.string.dev_connecting));
		}

		@Override
		public void onScanFinished() {
			FeatureFlags.trackEvent("MainActivity","onBTScanOver");
			toastHelper.show(getResources().getString(R.string.no_match_device));
			dismissLoadingDialog();
			showBtDeviceDialog();
		}

		@Override
		public void onFolderStatus(int folderCount, int folderDone) {
			// Each folder status report while connected runs one media check in pollDeviceStatus,
			// which drives the mediaCheckTicks countdown.
			if (btService.isConnected()) {
				pollDeviceStatus();
			}
		}

		@Override
		public void onCallingMode() {
			showLoading(getResources().getString(R.string.calling_mode));
		}

		public void onId3FolderRead() {
			if(mediaPresent) {
				FeatureFlags.trackEvent("MainActivity", "onMusicPlayerFolderID3Update: ID3-Folder");
				musicPlayerFragment.setUsbFolderName(btService.getId3Folder().getFolderString());
			}
		}

		@Override
		public void onTrackListed(int trackIndex) {
			if (mediaPresent) {
				// The first listed track (index 0) ends the loading dialog and restarts the idle
				// countdown.
				if (trackIndex == 0) {
					resetIdleTicks();
					dismissLoadingDialog();
				}
				// In track-list mode only tracks of the shown folder are inserted, at positions
				// relative to its start index, and the playing one is highlighted.
				if (musicPlayerFragment.getListMode() == 1) {
					int startIndex = btService.getFolder(currentFolder).getTrackStartIndex();
					MusicTrackInfo track = btService.getTrack(trackIndex);
					if (currentFolder == track.getFolderIndex()) {
						musicPlayerFragment.insertUsbItem(trackIndex - startIndex, trackIndex - startIndex, track.getTrackString());
						if (currentCluster == track.getTrackCluster()) {
							musicPlayerFragment.selectUsbItem(trackIndex - startIndex);
						}
					}
				}
				// The counter shows at most 3000 as total, for example totalTrack 4500 with track
				// index 9 shows "10" over "3000".
				if(totalTrack > 3000)
					musicPlayerFragment.setTrackInfoText(String.format("%d\n%d", trackIndex + 1, 3000));
				else
					musicPlayerFragment.setTrackInfoText(String.format("%d\n%d", trackIndex + 1, totalTrack));
			}
		}

		@Override
		public void onDownloading() {
			showLoading(getResources().getString(R.string.downloading));
		}

		@Override
		public void onDeviceDisconnected() {
			FeatureFlags.trackEvent("MainActivity", "\u8bbe\u5907\u8fde\u63a5\u5931\u8d25!");
			toastHelper.show(getResources().getString(R.string.dev_connect_fail));
			titleBarFragment.setConnected(false);
			musicPlayerFragment.setDeviceConnected(false);
			dismissLoadingDialog();
		}

		@Override
		public void onFolderListed(int folderIndex) {
			// Folders are added only while the list is in folder mode 0.
			if(mediaPresent && musicPlayerFragment.getListMode() == 0) {
				MusicFolderInfo folder = btService.getFolder(folderIndex);
				musicPlayerFragment.addUsbItem(folderIndex, folder.getFolderString());
			}
		}

		@Override
		public void onPlayModeUpdated(int repeat, int form) {
			if (btService.isConnected()) {
				FeatureFlags.trackEvent("MainActivity", String.format("onTrackRepeatUpdate repeat: %02X, form: %02X", repeat, form));
				musicPlayerFragment.setRepeatIcon(repeat);
				musicPlayerFragment.setTrackForm(form);
			}
		}

		@Override
		public void onTrackNumberUpdated(int nowTrack, int totalTrack) {
			if (btService.isConnected()) {
				// Zero counts are ignored so the last valid numbers stay; the shown total is
				// capped at 3000 like the track counter.
				if(nowTrack > 0 && totalTrack > 0) {
					MainActivity.this.nowTrack = nowTrack;
					MainActivity.this.totalTrack = totalTrack;
					if(totalTrack > 3000)
						musicPlayerFragment.setTrackCounts(MainActivity.this.nowTrack, 3000);
					else
						musicPlayerFragment.setTrackCounts(MainActivity.this.nowTrack, totalTrack);
				}
			}
		}

		@Override
		public void onTotalTimeUpdated(int totalMinutes, int totalSeconds) {
			if (btService.isConnected()) {
				musicPlayerFragment.setTotalMinutes(totalMinutes);
				musicPlayerFragment.setTotalSeconds(totalSeconds);
			}
		}

		@Override
		public void onTimeUpdated(int currentMinutes, int currentSeconds) {
			if (btService.isConnected()) {
				musicPlayerFragment.setPlayMinutes(currentMinutes);
				// Acts on the tick where updateProgress returns true and the position is one below
				// the duration, for example duration 200 and position 199.
				if (musicPlayerFragment.updateProgress(currentSeconds) && mediaPresent) {
					if(musicPlayerFragment.getDuration() > musicPlayerFragment.getPlayPosition() &&
						musicPlayerFragment.getPlayPosition() == musicPlayerFragment.getDuration() - 1) {
						// Shuffle picks a random track. Otherwise playback wraps to track 0 when
						// the current index is 2999 or more, or when the index is unknown and
						// nowTrack is 3000 or more; in any other case the device is left to
						// continue by itself.
						if (musicPlayerFragment.isShuffleOn()) {
							playRandomTrack();
						} else {
							int trackIndex = btService.findTrackIndex(currentCluster);
							if (trackIndex >= 0) {
								if (trackIndex >= 2999) {
									btService.requestTrackPlay(0);
								}
							} else if (nowTrack >= 3000) {
								btService.requestTrackPlay(0);
							}
						}
					}
				}
			}
		}

		@Override
		public void onId3TrackRead() {
			if (mediaPresent) {
				FeatureFlags.trackEvent("MainActivity", "onMusicPlayerTrackID3Update: ID3-Track");
				musicPlayerFragment.setId3Title(btService.getId3Track().getTrackString());
				if (restoreOnLoad) {
					restoreOnLoad = false;
					// The restore path keeps cached folders or reloads them from preferences; if
					// neither works it falls through to a full folder rescan.
					if (folderInfoReady || recoverMusicInfo()) {
						folderInfoReady = true;
						// Setting the last folder as current makes populateFolders walk all
						// folders, 0 to count - 1.
						int currentIndex = btService.getFolderCount() - 1;
						btService.setCurrentFolder(currentIndex);
						populateFolders();
						dismissLoadingDialog();
						return;
					}
				} else if (resetOnLoad) {
					resetOnLoad = false;
					// Zeroing the saved counts makes recoverMusicInfo fail until the next
					// completed scan saves new ones.
					PrefsHelper.putPreference(getApplicationContext(), "app_data", "folder_max", 0);
					PrefsHelper.putPreference(getApplicationContext(), "app_data", "track_max", 0);
				} else {
					return;
				}
				// Reached after a failed restore or after a reset; both start the folder scan
				// again from the start.
				btService.resetFolderScan();
			}
		}
	};
	
	/**
	 * One-shot flags checked and cleared by onId3TrackRead; while either is set,
	 * onPlayingTrackCluster starts no extra ID3 read.
	 */
	private boolean restoreOnLoad;
	private boolean resetOnLoad;

	/**
	 * Dropping the reference makes showBtDeviceDialog build a new dialog next time; the list,
	 * loading and message dialogs follow the same pattern.
	 */
	private void dismissBtDialog() {
        BtDeviceListDialog dialog = btDeviceDialog;
		if(dialog!=null) {
			dialog.dismiss();
			btDeviceDialog = (BtDeviceListDialog)null;
		}
	}

	private void showBtDeviceDialog() {
		// The instance is reused, and the isAdded check keeps it from being added to the fragment
		// manager twice.
		if(btDeviceDialog==null) {
			btDeviceDialog = new BtDeviceListDialog(this);
			btDeviceDialog.setListener(btListener);
			btDeviceDialog.setCancelable(false);
		}

		if(!btDeviceDialog.isAdded()){
			btDeviceDialog.show(getSupportFragmentManager(), "dialog_style");
		}

		// locationMonitor is created only on API 23 and later, so this guard also keeps the call
		// away from a null monitor.
		if (Build.VERSION.SDK_INT >= 23) {
			btDeviceDialog.setGpsHidden(locationMonitor.isLocationEnabled(this));
		}

	}

	private void resetIdleTicks() {
		idleTicks = 0;
	}

	/**
	 * Polling stops and pending handler posts are removed first, so no delayed Runnable or tick
	 * touches the fragments after the services are unbound.
	 */
	private void releaseServices() {
		FeatureFlags.trackEvent("MainActivity","onDestroy");
		stopTimerThread();
		uiHandler.removeCallbacksAndMessages(null);
		if (locationMonitor != null) {
			locationMonitor.unregister();
		}
		btConnector.unbind();
		audioConnector.unbind();
	}

	private void handlePause() {
		FeatureFlags.trackEvent("MainActivity","onPause");
	}

	private void handleResume() {
		FeatureFlags.trackEvent("MainActivity","onResume");
		stopped = false;
		// Only the EQ page is redrawn on resume, 100 ms later through uiHandler.
		if(currentPage == 2) {
			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					equalizerFragment.refreshUi();
				}
			}, 100);
		}
	}

	private void handleStart() {
		FeatureFlags.trackEvent("MainActivity","onStart");
	}

	private void handleStop() {
		FeatureFlags.trackEvent("MainActivity","onStop");
		stopped = true;
	}

	/**
	 * Puts local defaults into the service before any device data arrives: every groupA and groupB
	 * entry gets combineFlag(false, 100), and groupT gets eight fixed values. These use
	 * setBlockValueOnly, not the setBlockValue that the UI listeners use.
	 */
	private void initDefaults() {
		int rawValue;
		int i;

		rawValue = EqMath.combineFlag(false, 100);
		for (i = 0; i < ProtocolTables.groupA.length; i++) {
			btService.setBlockValueOnly(ProtocolTables.groupA[i], rawValue);
		}
		
		rawValue = EqMath.combineFlag(false, 100);
		for (i = 0; i < ProtocolTables.groupB.length; i++) {
			btService.setBlockValueOnly(ProtocolTables.groupB[i], rawValue);
		}
		
		// groupT is indexed 0 to 7 here, so it must hold at least 8 entries.
		btService.setBlockValueOnly(ProtocolTables.groupT[0], 6);
		btService.setBlockValueOnly(ProtocolTables.groupT[1], 12);
		btService.setBlockValueOnly(ProtocolTables.groupT[2], 15);
		btService.setBlockValueOnly(ProtocolTables.groupT[3], 18);
		btService.setBlockValueOnly(ProtocolTables.groupT[4], 22);
		btService.setBlockValueOnly(ProtocolTables.groupT[5], 23);
		btService.setBlockValueOnly(ProtocolTables.groupT[6], 0);
		btService.setBlockValueOnly(ProtocolTables.groupT[7], 0);
		
		// Applies the controls of every channel; TimingConfig.channelCount is set to 8 in
		// onCreate.
		for (i = 0; i < TimingConfig.channelCount; i++) {
			btService.applyControl(i, false);
		}
		
		equalizerFragment.loadAllTracks();
	}

	/**
	 * Switches the list to track mode, titled with the folder name plus "/", fills one row per
	 * track of the folder and highlights and scrolls to the playing track, or scrolls to the top
	 * when none matches. Does nothing while disconnected.
	 */
	private void openFolder(int folderIndex) {
		if (btService.isConnected()) {
			currentFolder = folderIndex;
			musicPlayerFragment.setListMode(1, btService.getFolder(currentFolder).getFolderString() + "/");
			musicPlayerFragment.resetUsbTrack();
			musicPlayerFragment.clearUsbSelection();
			int startIndex = btService.getFolder(currentFolder).getTrackStartIndex();
			int count = btService.getFolder(currentFolder).getTrackNum();
			boolean found = false;
			for (int i = 0; i < count; i++) {
				MusicTrackInfo track = btService.getTrack(startIndex + i);
				musicPlayerFragment.insertUsbItem(i, i, track.getTrackString());
				if (currentCluster == track.getTrackCluster()) {
					musicPlayerFragment.selectUsbItem(i);
					musicPlayerFragment.scrollUsbList(i);
					found = true;
				}
			}
			if (!found) {
				musicPlayerFragment.scrollUsbList(0);
			}
		}
	}

	private void showListDialog() {
		if(listDialog==null) {
			listDialog = new ListDialog();
			listDialog.setCallback(listDialogCallback);
		}

		if(!listDialog.isAdded()){
			listDialog.show(getSupportFragmentManager(), "dialog_style");
		}
	}

	/**
	 * Walks folders 0 to getCurrentFolder inclusive and adds only those marked as listed.
	 */
	private void populateFolders() {
		if (btService.isConnected()) {
			int count = btService.getCurrentFolder() + 1;
			for (int i = 0; i < count; i++) {
				MusicFolderInfo folder = btService.getFolder(i);
				if (folder.getListed()) {
					musicPlayerFragment.addUsbItem(i, folder.getFolderString());
				}
			}
		}
	}

	private void dismissListDialog() {
        ListDialog dialog = listDialog;
		if(dialog!=null) {
			dialog.dismiss();
			listDialog = (ListDialog) null;
		}
	}

	// 加载设置
	private void loadDeviceSettings() {
		int gain = btService.getBlockCluster(1909);
		gain = EqMath.decodeValue(gain);
		gain = EqMath.volumeStepOf(gain);
		musicPlayerFragment.setVolume(gain);

		//加载input source
		int num = btService.getBlockCluster(1569);
		// Only the low 4 bits hold the source, for example 0x27 gives 7; 0 leaves the previous
		// source in place.
		num = num & 0x0f;
		if(num > 0) {
			inputSource = num ;
			// 更新ui
			titleBarFragment.setInputIndex(inputSource);
			dspFragment.setInputIndex(inputSource);
			musicPlayerFragment.setMediaSource(inputSource);
			if(inputSource != lastInputSource) {
				// Coming off source 2 (Bluetooth audio) pauses local audio playback in the player
				// fragment.
				if(lastInputSource == 2) {
					musicPlayerFragment.pauseAudio();
				}
				lastInputSource = inputSource;
			}
		}

		callMode = btService.getBlockCluster(1563);
		// Out-of-range modes fall back to 1, for example 0 or 9 becomes 1.
		if(callMode == 0 || callMode > 6) {
			callMode  = 1;
		}
		dspFragment.setSelectedMode(callMode);
		soundSettingFragment.selectMode(callMode);

		int powerOn = btService.getBlockCluster(ProtocolTables.groupH[0]);
		// Bit 15 of the block sets the shared EqMath.powerFlag.
		if ((powerOn & 0x8000) > 0) {
			EqMath.powerFlag = true;
		} else {
			EqMath.powerFlag = false;
		}

		for (int i = 0; i < TimingConfig.channelCount; i++) {
			btService.applyControl(i, false);
		}
		dspFragment.refresh();
		generalFragment.refreshAll();
		outputFragment.refreshUi();
		equalizerFragment.refreshUi();
		soundSettingFragment.refreshAll();
		mixerFragment.setMode(inputSource);


		musicPlayerFragment.onPlaybackIdle();
		// currentCluster is cleared so the next cluster report from the device is always treated
		// as a change in onPlayingTrackCluster.
		currentCluster = 0;
		// The media state is taken fresh from the device, so a later media check starts from what
		// was read here.
		mediaPresent = btService.hasUsbPower();
		musicPlayerFragment.setNoMedia(mediaPresent);

		refreshPending = true;
		dismissLoadingDialog();

		// Polling starts only after the settings are loaded and the dialogs are closed. onShutdown
		// stops it again before a reload.
		startTimerThread();
		titleBarFragment.setConnected(true);
		musicPlayerFragment.setDeviceConnected(true);
	}

	private void dismissLoadingDialog() {
        LoadingDialog dialog = loadingDialog;
		if(dialog!=null) {
			dialog.dismiss();
			loadingDialog = (LoadingDialog)null;
		}
	}

	/**
	 * Skipped while the activity is stopped. Each call resets the progress, so a new phase starts
	 * its bar at the beginning.
	 */
	private void showLoading(String text) {
		if(!stopped) {
			if(loadingDialog==null) {
				loadingDialog = new LoadingDialog(this);
				loadingDialog.setCancelable(false);
			}
			
			if(!loadingDialog.isAdded()){
				loadingDialog.show(getSupportFragmentManager(), "dialog_style");	
			}
		
			loadingDialog.setTip(text);
			loadingDialog.clearProgress();
		}
	}

	private void dismissMessageDialog() {
		MessageDialog dialog = mMessageDialog;
		if(dialog != null) {
			dialog.dismiss();
			mMessageDialog = (MessageDialog)null;
		}
	}

	/**
	 * Code 0 asks whether to exit and code 1 asks whether to reload the USB folder data;
	 * messageCallback acts on the code.
	 */
	private void showMessageDialog(int code, String text) {
		if(mMessageDialog==null) {
			mMessageDialog = new MessageDialog();
			mMessageDialog.setCallback(messageCallback);
			mMessageDialog.setCancelable(false);
		}
		if(!mMessageDialog.isAdded()){
			mMessageDialog.show(getSupportFragmentManager(), "message_dialog");
		}
		
		mMessageDialog.setRequestCode(code);
		mMessageDialog.setMessage(text);
	}

	private void handleBack() {
		// Any sub page goes back to the main page 6; on page 6 itself, back asks for confirmation
		// to exit.
		switch (currentPage) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				currentPage = 6;
				switchPage();
				break;
			case 6:
                showMessageDialog(0, getResources().getString(R.string.exit_warn));
				break;
			default:
				break;
		}
	}

	/**
	 * For each of controls 0 to 9 that has a selection, copies settings between the two cursors;
	 * the static CursorState mode sets the direction: 1 copies from the track cursor onto the
	 * folder cursor, 2 the other way, and other modes do nothing.
	 */
	private void syncDspStates() {
		int trackOrPair;
		int folderOrTrack;

		for (int i = 0; i < 10; i++) {
			CursorState state = (CursorState)btService.getControl(i);
			if (!state.hasSelection()) {
				continue;
			}
			folderOrTrack = state.getFolderCursor();
			trackOrPair = state.getTrackCursor();
			switch (CursorState.getMode()) {
			case 1:
				swapLinkedTracks(folderOrTrack, trackOrPair);
				break;
			case 2:
				swapLinkedTracks(trackOrPair, folderOrTrack);
				break;
			}
		}
	}

	/**
	 * Returns true only when both saved counts are above 0, the saved track count equals the
	 * device's current totalTrack and exceeds 10. For example, 5 folders and 120 tracks saved
	 * while the device reports 120 restores; 8 saved tracks returns false, which forces a rescan.
	 */
	private boolean recoverMusicInfo() {
		boolean result = false;
		int folderMax = (Integer)PrefsHelper.getPreference(this, "app_data", "folder_max", 0);
		int trackMax = (Integer)PrefsHelper.getPreference(this, "app_data", "track_max", 0);
		FeatureFlags.trackEvent("MainActivity", String.format("===== recoverMusicPlayerInfo: folderMax:%d, trackMax:%d", folderMax, trackMax));
		FeatureFlags.trackEvent("MainActivity", String.format("===== recoverMusicPlayerInfo: mTrackTotal:%d", totalTrack));
		if (folderMax <= 0 || trackMax <= 0 || trackMax != totalTrack) {
			return false;
		}
		if (trackMax > 10) {
			MusicFileOperator.recoverMusicFolderInfo(this, btService);
			MusicFileOperator.recoverMusicTrackInfo(this, btService);
			result = true;
		}
		return result;
	}

	private void saveMusicInfo() {
		// Counts are written before the data, and recoverMusicInfo checks them before it reads any
		// data back.
		FeatureFlags.trackEvent("MainActivity", String.format("===== saveMusicPlayerInfo: mTrackTotal:%d", totalTrack));
		PrefsHelper.putPreference(this, "app_data", "folder_max", btService.getFolderCount());
		PrefsHelper.putPreference(this, "app_data", "track_max", totalTrack);
		MusicFileOperator.saveMusicFolderInfo(this, btService);
		MusicFileOperator.saveMusicTrackInfo(this, btService);
	}

    // 刷新设备
	private void refreshDevice(boolean repeat) {
		// Enables blocks 1909, 1901 and 1917 before the refresh, so that they are part of what it
		// reads back.
		btService.enableBlock(1909);
		btService.enableBlock(1901);
		btService.enableBlock(1917);
		btService.startRefresh(repeat);
	}
	
	private void selectModeTab(int index) {
		for (int i = 0; i < modeTabs.length; i++) {
			if (i == index)
				modeTabs[i].setSelected(true);
			else 
				modeTabs[i].setSelected(false);
		}
	}

	private void updateLoadingProgress(int progress) {
		LoadingDialog dialog = loadingDialog;
		if(dialog!=null) {
			dialog.setProgress(progress);
		}
	}

	/**
	 * Called from TimerThread; the Handler hands the message to the main thread, and
	 * Message.obtain takes one from the shared pool.
	 */
	private synchronized void sendUiMessage(int msgId) {
		Message msg = Message.obtain();
		msg.what = msgId;
		uiHandler.sendMessage(msg);
	}

	/**
	 * Clears the player state, sets restoreOnLoad and empties the list in folder mode; the ID3
	 * read that ends in onId3TrackRead starts one second later.
	 */
	private void startFolderLoad() {
		resetIdleTicks();
		btService.resetPlayerState();
		uiHandler.postDelayed(new Runnable() {
			public void run() {
				btService.startId3Read();
			}
		}, 1000L);


		restoreOnLoad = true;
		musicPlayerFragment.setListMode(0, getResources().getString(R.string.folder_list));
		musicPlayerFragment.resetUsbTrack();
		musicPlayerFragment.clearUsbSelection();
	}

	/**
	 * Full reload: the cached folder data is discarded (folderInfoReady false) and resetOnLoad
	 * makes onId3TrackRead clear the saved counts.
	 */
	private void startTrackLoad() {
		folderInfoReady = false;
		resetIdleTicks();
		btService.resetPlayerState();
		// Here the ID3 read starts at once, where startFolderLoad waits one second.
		btService.startId3Read();

		resetOnLoad = true;
		musicPlayerFragment.setListMode(0, getResources().getString(R.string.folder_list));
		musicPlayerFragment.resetUsbTrack();
		musicPlayerFragment.clearUsbSelection();
	}

	// 播放随机曲子
	private void playRandomTrack() {
		int trackIndex;
		if (folderInfoReady) {
			if(btService.getTrackTotal() <= 0) return;
			trackIndex = (int) (Math.random() * (double) btService.getTrackTotal());
			FeatureFlags.trackEvent("MainActivity", "****** setRandomPlay available: " + btService.getTrackTotal());
			FeatureFlags.trackEvent("MainActivity", "****** setRandomPlay track: " + trackIndex);
		} else {
			if(btService.getTrackCount() <= 0) return;
			trackIndex = (int) (Math.random() * (double) btService.getTrackCount());
			FeatureFlags.trackEvent("MainActivity", "****** setRandomPlay available: " + btService.getTrackCount());
			FeatureFlags.trackEvent("MainActivity", "****** setRandomPlay track: " + trackIndex);
		}
		btService.requestTrackPlay(trackIndex);
	}

	/**
	 * Copies fromTrack's settings onto toTrack in the general, output and EQ fragments, redrawing
	 * each one after its copy.
	 */
	private void swapLinkedTracks(int toTrack, int fromTrack) {
		generalFragment.copyTrack(toTrack, fromTrack);
		generalFragment.refreshAll();
		outputFragment.copyLinkedParams(toTrack, fromTrack);
		outputFragment.refreshUi();
		equalizerFragment.copyTrack(toTrack, fromTrack);
		equalizerFragment.refreshUi();
	}

	/**
	 * Stores the address for saveAddress, starts Bluetooth audio and sets the service's block
	 * count, device id and page index before connecting. The result arrives as onDeviceConnecting,
	 * onDeviceConnected or onDeviceDisconnected.
	 */
	private void startBtService(String deviceAddress) {
		FeatureFlags.trackEvent("MainActivity","startBTService: " + deviceAddress);
		btConnector.setAddress(deviceAddress);
		btAudioController.start(deviceAddress);

		btService.setBlockCount(1933, 1572);
		btService.setDeviceId(TimingConfig.deviceId);
		btService.setPageIndex(1565);
		
		// 连接设备
		btService.connectTo(deviceAddress);
	}

	private void switchPage() {
		FeatureFlags.trackEvent("MainActivity", "switchUI");
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Each page change builds one transaction that shows the target fragment and hides the
		// others, commits it, then refreshes the target; pages 4 and 5 leave advancedLayout as it
		// was.
		if(currentPage != lastPage) {
			// Leaving the music page before the folder info is complete resets the player state
			// and empties the list, so a partly built list is not kept.
			if (lastPage == 5 && !folderInfoReady) {
				btService.resetPlayerState();
				musicPlayerFragment.setListMode(0, getResources().getString(R.string.folder_list));
				musicPlayerFragment.resetUsbTrack();
				musicPlayerFragment.clearUsbSelection();
			}
			switch (currentPage) {
				case 0: //general tab
					ft.show(generalFragment);
					ft.hide(dspFragment);
					ft.hide(outputFragment);
					ft.hide(equalizerFragment);
					ft.hide(soundSettingFragment);
					ft.hide(musicPlayerFragment);
					ft.hide(mixerFragment);
					ft.commit();
					generalFragment.refreshAll();

					selectModeTab(0);
					advancedLayout.setVisibility(View.VISIBLE);
					break;
				case 1: //output tab
					ft.show(outputFragment);
					ft.hide(dspFragment);
					ft.hide(generalFragment);
					ft.hide(equalizerFragment);
					ft.hide(soundSettingFragment);
					ft.hide(musicPlayerFragment);
					ft.hide(mixerFragment);
					ft.commit();
					outputFragment.refreshUi();

					selectModeTab(1);
					advancedLayout.setVisibility(View.VISIBLE);
					break;
				case 2: //EQ tab
					ft.show(equalizerFragment);
					ft.hide(dspFragment);
					ft.hide(generalFragment);
					ft.hide(outputFragment);
					ft.hide(soundSettingFragment);
					ft.hide(musicPlayerFragment);
					ft.hide(mixerFragment);
					ft.commit();
					equalizerFragment.refreshUi();

					selectModeTab(2);
					advancedLayout.setVisibility(View.VISIBLE);
					break;
				case 3: //Setting tab
					ft.show(soundSettingFragment);
					ft.hide(dspFragment);
					ft.hide(generalFragment);
					ft.hide(outputFragment);
					ft.hide(equalizerFragment);
					ft.hide(musicPlayerFragment);
					ft.hide(mixerFragment);
					ft.commit();
					soundSettingFragment.selectMode(callMode);
                    soundSettingFragment.refreshAll();

					selectModeTab(3);
					advancedLayout.setVisibility(View.VISIBLE);
					break;
				case 4:
					ft.show(mixerFragment);
					ft.hide(dspFragment);
					ft.hide(generalFragment);
					ft.hide(outputFragment);
					ft.hide(equalizerFragment);
					ft.hide(soundSettingFragment);
					ft.hide(musicPlayerFragment);
					ft.commit();
					mixerFragment.setMode(inputSource);
					break;
				case 5:
					ft.show(musicPlayerFragment);
					ft.hide(dspFragment);
					ft.hide(generalFragment);
					ft.hide(outputFragment);
					ft.hide(equalizerFragment);
					ft.hide(soundSettingFragment);
					ft.hide(mixerFragment);
					ft.commit();
					musicPlayerFragment.onPlaybackIdle();

					// Clearing refreshPending keeps the next tick from repeating this load.
					// Without folder info a folder load starts; with it, the playing folder opens
					// after a one-second ID3 read, or the folder list is shown when the track is
					// in no known folder.
					if (btService.isConnected()) {
						refreshPending = false;
						if (inputSource == 7) {
							if (mediaPresent) {
								if (!folderInfoReady) {
									startFolderLoad();
									showLoading(getResources().getString(R.string.folder_info_updating));
								} else {
									btService.startId3Read();
									uiHandler.postDelayed(new Runnable() {
										public void run() {
											int folderIndex = btService.findFolderOfTrack(currentCluster);
											if (folderIndex >= 0) {
												openFolder(folderIndex);
											} else {
												musicPlayerFragment.setListMode(0, getResources().getString(R.string.folder_list));
												musicPlayerFragment.resetUsbTrack();
												musicPlayerFragment.clearUsbSelection();
												populateFolders();
											}
										}
									}, 1000L);
								}
							}
						}
					}
					break;
				case 6:
					ft.show(dspFragment);
					ft.hide(generalFragment);
					ft.hide(outputFragment);
					ft.hide(equalizerFragment);
					ft.hide(soundSettingFragment);
					ft.hide(musicPlayerFragment);
					ft.hide(mixerFragment);
					ft.commit();
					dspFragment.refresh();
					advancedLayout.setVisibility(View.GONE);
					break;
			}
			// The back button is hidden only on the main page.
			if(currentPage == 6) {
				titleBarFragment.setBackVisible(false);
			} else {
				titleBarFragment.setBackVisible(true);
			}
			lastPage = currentPage;
		} else {
			// Reselecting the current page changes nothing, except page 6, which shows the main page.
			switch (currentPage) {
			case 6:
				ft.show(dspFragment);
				ft.hide(generalFragment);
				ft.hide(outputFragment);
				ft.hide(equalizerFragment);
				ft.hide(soundSettingFragment);
				ft.hide(mixerFragment);
				ft.hide(musicPlayerFragment);
				ft.commit();
				break;
			default:
				break;					
			}
		}
	}

    // 处理当前input源
	private void handleInputChange() {

		// Counts down the delay set after an input write, for example a delay of 4 skips four
		// ticks and the fifth reads block 1569.
		if(inputSwitchDelay > 0) {
			inputSwitchDelay --;
		} else {
			int num = btService.getBlockCluster(1569);
			num = num & 0x0f;
			if(num > 0) {
				inputSource = num ;
				FeatureFlags.trackEvent("MainActivity","inputVal: " + inputSource);
				// 更新ui
				titleBarFragment.setInputIndex(inputSource);
				dspFragment.setInputIndex(inputSource);
				if(inputSource != lastInputSource) {
					// Leaving input 7 turns off sending and closes the loading dialog.
					if(lastInputSource != 2) { //2:蓝牙音频
						if(lastInputSource == 7) {
							btService.setSendEnabled(false);
							dismissLoadingDialog();
						}
					}

					musicPlayerFragment.setMediaSource(inputSource);
					// Entering input 2 connects Bluetooth audio if needed; entering input 7 with
					// media turns sending on and asks for a playlist refresh on a later tick.
					if(inputSource == 2) {
						if(!btAudioController.isConnected()) {
							btAudioController.connectDevice();
						}
					} else if(inputSource == 7 && mediaPresent) {
						refreshPending = true;
						btService.setSendEnabled(true);
						mediaCheckPending = false;
						mediaCheckTicks = 0;
					}
					lastInputSource = inputSource;
				}
			}
		}

		 // Runs on every tick, including the ones skipped by the delay.
		 btService.enableBlock(1569);
	}
	
	/**
	 * Input handling runs before the folder check and the playlist refresh, so both see the source
	 * read on this tick.
	 */
	private void onPollTick() {
		if (btService.isConnected()) {
			handleInputChange();
			pollFolderState();
			refreshPlaylistIfNeeded();
		}
	} 

	private void refreshPlaylistIfNeeded() {
		// The flag is cleared even when the page, source or media state means nothing is rebuilt.
		if (refreshPending) {
			refreshPending = false;
			if (currentPage == 5 && inputSource == 7 && mediaPresent) {
				if (!folderInfoReady) {
					startFolderLoad();
					showLoading(getResources().getString(R.string.folder_info_updating));
				} else {
					btService.startId3Read();
					uiHandler.postDelayed(new Runnable() {
						public void run() {
							int folderIndex = btService.findFolderOfTrack(currentCluster);
							if (folderIndex >= 0) {
								openFolder(folderIndex);
							} else {
								musicPlayerFragment.setListMode(0, getResources().getString(R.string.folder_list));
								musicPlayerFragment.resetUsbTrack();
								musicPlayerFragment.clearUsbSelection();
								populateFolders();
							}
						}
					}, 1000L);
					
				}
			}
		}
	}

	private void startTimerThread() {
		// Guarded by timerRunning so repeated loadDeviceSettings calls never start a second
		// polling thread. stopTimerThread only clears the flag; a new thread can start before the
		// old one notices, which then ends as it is no longer timerTask.
		if(!timerRunning) {
			FeatureFlags.trackEvent("MainActivity", "timerReadThreadStart");
			timerRunning = true;
			timerTask = new TimerThread();
			timerTask.start();
		}
	}
	
	/**
	 * Only clears the flag; the thread leaves its loop at its next check, within about a second.
	 */
	private void stopTimerThread() {
		FeatureFlags.trackEvent("MainActivity", "timerReadThreadStop");
		timerRunning = false;
	}

	private void pollFolderState() {
		// In folder mode, with input 7 and media present, the sixth tick without a touch
		// (pressItem resets the count) opens the playing track's folder; in track mode the count
		// stays at 0.
		if ((inputSource == 7) && mediaPresent) {
			if (musicPlayerFragment.getListMode() == 0) {
				if (++idleTicks > 5) {
					idleTicks = 0;
					int folderIndex = btService.findFolderOfTrack(currentCluster);
					if (folderIndex >= 0) {
						openFolder(folderIndex);
					}
				}
			} else if (musicPlayerFragment.getListMode() == 1) {
				resetIdleTicks();
			}
		}
	}

	/**
	 * Called per folder status report, not per timer tick. When media appears, the third report
	 * including the one that saw it sets refreshPending for input 7. When media disappears, folder
	 * state and the player state are cleared.
	 */
	private void pollDeviceStatus() {
		if (btService.hasUsbPower()) {
			if (!mediaPresent) {
				mediaPresent = true;
				mediaCheckPending = true;
				mediaCheckTicks = 0;
			}
			if (mediaCheckPending && ++mediaCheckTicks > 2) {
				mediaCheckTicks = 0;
				mediaCheckPending = false;
				if (inputSource == 7) {
					refreshPending = true;
				}
			}
		} else if (mediaPresent) {
			mediaPresent = false;
			folderInfoReady = false;
			mediaCheckPending = false;
			mediaCheckTicks = 0;
			btService.resetPlayerState();
		}

		// Play status and the no-media display are pushed on every call, whatever changed.
		musicPlayerFragment.setPlayStatus(btService.getStatusFlags());
		musicPlayerFragment.setNoMedia(btService.hasUsbPower());
	}

	/**
	 * Holds the BTService binding and the device address that startBtService records and
	 * saveAddress stores.
	 */
	private class BtConnector {
		private Context context;
		private String address;
		private ServiceConnection connection = new ServiceConnection() {

			public void onServiceConnected(ComponentName name, IBinder service) {
				// The service goes to the listener and all the fragments before initDefaults, and
				// the pages are drawn from those defaults until the device's settings load.
				btService = ((BTService.LocalBinder)service).getService();
				btService.setListener(playerCallback);
				dspFragment.setService(btService);
				generalFragment.setBtService(btService);
				outputFragment.setService(btService);
				equalizerFragment.setService(btService);
				soundSettingFragment.setService(btService);
				mixerFragment.setService(btService);

				FeatureFlags.trackEvent("MainActivity","Service: " + btService.toString());
				initDefaults();
				dspFragment.refresh();
				generalFragment.refreshAll();
				outputFragment.refreshUi();
				equalizerFragment.refreshUi();
				soundSettingFragment.refreshAll();
				mixerFragment.setMode(inputSource);

				titleBarFragment.setInputIndex(inputSource);
				dspFragment.setInputIndex(inputSource);
				musicPlayerFragment.setMediaSource(inputSource);

				switchPage();

			}

			public void onServiceDisconnected(ComponentName name) {
				FeatureFlags.trackEvent("MainActivity", "onServiceDisconnected Service: " + btService.toString());
				btService = null;
			}
		};
		
		public BtConnector(Context context) {
			this.context = context;
		}
		
		/**
		 * No adapter only shows a message. A disabled adapter asks the system to enable it with
		 * request code 1, which comes back through onResult; an enabled one starts the search at
		 * once.
		 */
		private void enableBluetooth() {
			BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			BluetoothAdapter btAdapter = manager.getAdapter();
			if (btAdapter == null) {
				toastHelper.show(getResources().getString(R.string.bt_useless));
				return;
			}
			if (!btAdapter.isEnabled()) {
				Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(intent, 1);
			} else {
				startSearch();
				toastHelper.show(getResources().getString(R.string.bt_opened));
			}
		}
		
		private void onResult(int requestCode, int resultCode, Intent data) {
			if (requestCode == 1) {
				if (resultCode == Activity.RESULT_OK) {
					startSearch();
					toastHelper.show(getResources().getString(R.string.bt_open_successful));
				} else if (resultCode == Activity.RESULT_CANCELED) {
					toastHelper.show(getResources().getString(R.string.bt_open_fail));
				}
			}
		}

		private void startSearch() {
			// The all-zero default means no address is saved, so the user picks a device;
			// otherwise a scan looks for the saved address.
			if(loadAddress().equals("00:00:00:00:00:00")) {
				showBtDeviceDialog();
			} else {
				btService.startScan();
				showLoading(getResources().getString(R.string.device_searching));
			}
		}
		
		public String getAddress() {
			return address;
		}
		
		public String loadAddress() {
			return (String) PrefsHelper.getPreference(context, "app_data", "bt_address", "00:00:00:00:00:00");
		}
		
		public void setAddress(String address) {
			this.address = address;
		}
		
		public void bind() {
			Intent intent = new Intent(context, BTService.class);
			bindService(intent, connection, BIND_AUTO_CREATE);
		}

		public void unbind() {
			unbindService(connection);
		}

		public void saveAddress() {
			// Saves the address field set by startBtService, not the one loaded from preferences.
			PrefsHelper.putPreference(context, "app_data", "bt_address", getAddress());
		}
	}

	/**
	 * Binds AudioPlayService and gives the service to the music player fragment for local
	 * playback.
	 */
	private class AudioConnector {
		private Context context;
		private ServiceConnection connection = new ServiceConnection() {
			
			public void onServiceConnected(ComponentName name, IBinder service) {
				audioService = ((AudioPlayService.LocalBinder)service).getService();
				musicPlayerFragment.bindAudioService(audioService);
				FeatureFlags.trackEvent("MainActivity","onServiceConnected Service: " + audioService.toString());
			}
			
			public void onServiceDisconnected(ComponentName name) {
				FeatureFlags.trackEvent("MainActivity","onServiceDisconnected Service: " + audioService.toString());
				audioService = null;
			}
			
			
		};
		public AudioConnector(Context context) {
			this.context = context;
		}
		
		public void bind() {
			Intent intent = new Intent(context, AudioPlayService.class);
			bindService(intent, connection, BIND_AUTO_CREATE);
		}
		
		public void unbind() {
			unbindService(connection);
		}
	}

	/**
	 * Posts message 0 to uiHandler about once a second until timerRunning is cleared or a newer
	 * thread takes its place. Clearing the flag does not interrupt the sleep, so one more tick can
	 * still arrive after stopTimerThread.
	 */
	private class TimerThread extends Thread {
		public void run() {
			super.run();
			// Ends as soon as the flag is cleared or a newer TimerThread replaces this one in
			// timerTask; an interrupt is only printed and the loop goes on.
			while (timerRunning && timerTask == this) {
				sendUiMessage(0);
				try {
					sleep(1000L);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
			FeatureFlags.trackEvent("MainActivity","TimerReadThread Over!");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		btConnector.onResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

    // 屏幕横竖交换时
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			FeatureFlags.trackEvent("MainActivity", "APP\u6a2a\u5c4f\u5904\u7406");
			// In landscape, only the EQ page redraws its chart, 100 ms later through uiHandler.
			if (currentPage == 2) { //EQ
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        equalizerFragment.refreshChart();
                        equalizerFragment.refreshUi();
                    }
                }, 100);
            }
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			FeatureFlags.trackEvent("MainActivity", "APP\u7ad6\u5c4f\u5904\u7406");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		FeatureFlags.trackEvent("MainActivity","onCreate");
		// A landscape request is switched to portrait at startup.
		if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            FeatureFlags.trackEvent("MainActivity", "APP\u6a2a\u5c4f!");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

		// keep the soft keyboard hidden
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		advancedLayout = findViewById(R.id.layout_advanced);
		modeTabs = new LinearLayout[4];
		for (int i = 0; i < modeTabs.length; i++) {
			modeTabs[i] = findViewById(pageLayoutIds[i]);
			modeTabs[i].setOnClickListener(tabClickListener);
		}

		titleBarFragment = new TitleBarFragment();
		titleBarFragment.setListener(titleBarListener);
		dspFragment = new DspFragment();
		dspFragment.setListener(dspListener);
		generalFragment = new GeneralFragment();
		generalFragment.setController(settingsListener);
		outputFragment = new OutputFragment();
		outputFragment.setController(controlCallback);
		equalizerFragment = new EqualizerFragment();
		equalizerFragment.setParamWriter(eqControlListener);
		soundSettingFragment = new SoundSettingFragment();
		soundSettingFragment.setDspController(dspController);
		mixerFragment = new MixerFragment();
		mixerFragment.setListener(mixerListener);
		musicPlayerFragment = new MusicPlayerFragment();
		musicPlayerFragment.setUsbListener(usbPlaybackListener);

		// One transaction adds all fragments; general, output, setting, mixer and music player are
		// hidden in it.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.layout_titlebar, titleBarFragment);
		ft.add(R.id.layout_main, dspFragment);
		ft.add(R.id.layout_general, generalFragment);
		ft.hide(generalFragment);
		ft.add(R.id.layout_output, outputFragment);
		ft.hide(outputFragment);
		ft.add(R.id.layout_eq, equalizerFragment);
		ft.add(R.id.layout_setting, soundSettingFragment);
		ft.hide(soundSettingFragment);
		ft.add(R.id.layout_mixer, mixerFragment);
		ft.hide(mixerFragment);
		ft.add(R.id.layout_musicplayer, musicPlayerFragment);
		ft.hide(musicPlayerFragment);
		ft.commit();

		toastHelper = new ToastHelper(this);
		btConnector = new BtConnector(this);
		btConnector.bind();
		audioConnector = new AudioConnector(this);
		audioConnector.bind();
		btAudioController = new BluetoothAudioController(this);
		btAudioController.setListener(btStateListener);

		if (Build.VERSION.SDK_INT >= 23) {
			locationMonitor = new LocationMonitor(this, locationListener);
		}

        // 系数设定
		TimingConfig.channelCount = 8;
		TimingConfig.bandCount = 31;

		TimingConfig.scaleA = 7.6f;
		EqMath.gainScale = (3.1666666666666665D);

		AppInit.init(this);
	}

	@Override
	protected void onDestroy() {
		releaseServices();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here and handled as page navigation or the exit prompt.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			handleBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		handlePause();
		super.onPause();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Request code 2560 is the storage permission request. Once it is granted, the local
		// player loads its songs.
		if (requestCode == 2560 && grantResults != null && permissions != null) {
			// Each returned permission is logged, and a granted READ_EXTERNAL_STORAGE loads the
			// songs.
			for (int i  = 0; i < grantResults.length; i++) {
				FeatureFlags.trackEvent("MainActivity", String.format("permissions[%d]: ", i) + permissions[i] + String.format(" grantResults: %d", grantResults[i]));
				if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					musicPlayerFragment.loadSongs();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		handleResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

	}

	@Override
	protected void onStart() {
		super.onStart();
		handleStart();
	}
	
	@Override
	protected void onStop() {
		handleStop();
		super.onStop();
	}

	private View.OnClickListener tabClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			// The clicked view is matched against the four tabs, and tab i opens page i.
			for (int i = 0; i < modeTabs.length; i++) {
				if (view == modeTabs[i]) {
					switch (i){
						case 0: currentPage = 0; break;
						case 1: currentPage = 1; break;
						case 2: currentPage = 2; break;
						case 3: currentPage = 3; break;
					}
					switchPage();
				}
			}
		}
	};

	private LocationChangeListener locationListener = new LocationChangeListener() {
		public void onLocationStateChanged(boolean enabled) {
		}
	};
	
	private TitleBarListener titleBarListener = new TitleBarListener() {
		// Button 1 is a toggle: checked starts the Bluetooth enable flow, unchecked shuts the
		// service down and marks everything disconnected. Button 0 acts as back and button 2 opens
		// the input list.
		public void onAction(int buttonId, boolean checked) {
			if (buttonId == 1) {
				if (checked) {
					btConnector.enableBluetooth();
					titleBarFragment.setConnected(false);
				} else {
					btService.shutdown();
					toastHelper.show(getResources().getString(R.string.dev_disconnected));
					titleBarFragment.setConnected(false);
					musicPlayerFragment.setDeviceConnected(false);
				}
			} else if (buttonId == 0) {
				handleBack();
			} else if (buttonId == 2) {
				showListDialog();
			}
		}
	};

	private SettingsListener settingsListener = new SettingsListener() {
		public void onOpened() {
			// Opening the general page first copies linked channel settings so both members of a
			// pair match.
			syncDspStates();
		}

		public void onChanged(int address, int data) {
			FeatureFlags.trackEvent("MainActivity","General Control - Addr: " + address + " Dat: " + data);
			btService.setBlockValue(address, data);
		}
	};
	
	private ControlCallback controlCallback = new ControlCallback() {
		// Output writes go straight to the device; selecting a channel here also selects it on the
		// EQ page.
		public void onSetValue(int address, int data) {
			FeatureFlags.trackEvent("MainActivity","Output Control - Addr: " + address + " Dat: " + data);
			btService.setBlockValue(address, data);
		}
		
		public void onSelect(int index) {
			equalizerFragment.selectTrack(index);
		}
		
		public void onReset() {
			syncDspStates();
		}
	};
	
	private EqControlListener eqControlListener = new EqControlListener() {
		// EQ writes go to the device; onChanged acts as back, and a mode change selects the same
		// channel on the output page.
		public void onPointMoved(int address, int data) {
			FeatureFlags.trackEvent("MainActivity","EQ Control - Addr: " + address + " Dat: " + data);
			btService.setBlockValue(address, data);
		}

		public void onReset() {
			syncDspStates();
		}

		public void onChanged() {
			handleBack();
		}
		
		@Override
		public void onModeChanged(int modeId) {
			outputFragment.selectTrack(modeId);
		}
	};

	/**
	 * Each pair setter shares the link state with the general, output and EQ fragments, copies one
	 * channel onto its partner and saves the choice. Front uses 1 and 2 for channels 0 and 1, rear
	 * 3 and 4 for channels 2 and 3, sw 5 and 6 for channels 4 and 5, and sub 7 and 8 for channels
	 * 6 and 7.
	 */
	private DspController dspController = new DspController() {

        @Override
        public void setSwSound(int soundType) {
            FeatureFlags.trackEvent("MainActivity","onSoundSWChange: " + soundType);
            generalFragment.setLinkMidPair(soundType);
            outputFragment.setLinkPair3(soundType);
            equalizerFragment.setLinkPair2(soundType);
            if (soundType == 5) {
                // Passes toTrack 4 and fromTrack 5, so channel 5's settings are copied onto
                // channel 4; value 6 reverses the direction.
                swapLinkedTracks(4, 5);
            } else if (soundType == 6) {
                swapLinkedTracks(5, 4);
            }
            PrefsHelper.putPreference(getApplicationContext(), "app_data","sync_sw", soundType);
        }

        @Override
        public void setFrontSound(int soundType) {
            FeatureFlags.trackEvent("MainActivity","onSoundFrontChange: " + soundType);
            generalFragment.setLinkFrontPair(soundType);
            outputFragment.setLinkPair1(soundType);
            equalizerFragment.setLinkPair0(soundType);
            if (soundType == 1) {
                swapLinkedTracks(0, 1);
            } else if (soundType == 2) {
                swapLinkedTracks(1, 0);
            }
            PrefsHelper.putPreference(getApplicationContext(), "app_data","sync_front", soundType);
        }

        @Override
        public void setRearSound(int soundType) {
            FeatureFlags.trackEvent("MainActivity","onSoundRearChange: " + soundType);
            generalFragment.setLinkRearPair(soundType);
            outputFragment.setLinkPair2(soundType);
            equalizerFragment.setLinkPair1(soundType);
            if (soundType == 3) {
                swapLinkedTracks(2, 3);
            } else if (soundType == 4) {
                swapLinkedTracks(3, 2);
            }
            PrefsHelper.putPreference(getApplicationContext(), "app_data","sync_rear", soundType);
        }

        @Override
        public void setSubSound(int soundType) {
            FeatureFlags.trackEvent("MainActivity","onSoundBChange: " + soundType);
            generalFragment.setLinkBassPair(soundType);
            outputFragment.setLinkPair4(soundType);
            equalizerFragment.setLinkPair3(soundType);
            if (soundType == 7) {
                swapLinkedTracks(6, 7);
            } else if (soundType == 8) {
                swapLinkedTracks(7, 6);
            }
            PrefsHelper.putPreference(getApplicationContext(), "app_data","sync_b", soundType);
        }

        @Override
        public void setAllSound(int soundType) {
            // 1 links front and rear left to right, 2 right to left, 0 unlinks both.
            setFrontSound(soundType);
            // For example 2 sets front to 2 and rear to 4, and 0 unlinks both.
            setRearSound(soundType == 0 ? 0 : soundType + 2);
        }

        @Override
        public void unlinkAll() {
            toastHelper.show(getResources().getString(R.string.sound_all_selected));
        }

        public void resetFactory() {
            // Writes the reset value to block 1567, stops polling and clears the links, then
            // refreshes after 5 s. The refresh leads back to loadDeviceSettings, which starts
            // polling again.
            if(btService.isConnected()) {
                btService.setBlockValue(1567, 42406);
                stopTimerThread();
                generalFragment.unlinkAll();
                outputFragment.disableLink();
                showLoading(getResources().getString(R.string.reset_factory_ing));
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        refreshDevice(true);
                    }
                }, 5000L);
            } else {
                toastHelper.show(getResources().getString(R.string.device_disconnected));
            }
        }

        public void resetPreset(int preset) {
            if(btService.isConnected()) {
                // The preset number takes the low byte under 0xB500, for example preset 3 gives
                // 0xB503; the refresh follows after 3 s.
                btService.setBlockValue(1567, (preset & 0xFF | 0xB500));
                stopTimerThread();
                showLoading(getResources().getString(R.string.reset_preset_ing));
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        refreshDevice(true);
                    }
                }, 3000L);
            } else {
                toastHelper.show(getResources().getString(R.string.device_disconnected));
            }
        }

        @Override
        public void setParam(int address, int data) {
            FeatureFlags.trackEvent("MainActivity","Setting Control - Addr: " + address + " Dat: " + data);
            btService.setBlockValue(address, data);
        }

        @Override
        public void recallMode(int position) {
			// Choosing the mode already active does nothing. Otherwise the 1-based position is
			// sent as slot position - 1, and the reply arrives through onCallingModeReported and
			// onCallingModeDone.
			if(btService.isConnected()) {
                if(callMode != position) {
                    callMode = position;
                    dspFragment.setSelectedMode(callMode);
                    showLoading(getResources().getString(R.string.calling_mode));
                    btService.requestSlotUpdate(callMode - 1);
                }
            } else {
                toastHelper.show(getResources().getString(R.string.device_disconnected));
            }
        }

        @Override
        public void saveMode(int position, byte[] audioParams) {
            if(btService.isConnected()) {
                // The slot is 0-based as on recall; onSlotNameWritten confirms the write.
                btService.writeSlot(position - 1, audioParams);
            } else {
                toastHelper.show(getResources().getString(R.string.device_disconnected));
            }
        }
    };

	private MixerListener mixerListener = new MixerListener() {
		public void onRouteChanged(int address, int data) {
			FeatureFlags.trackEvent("MainActivity", "Mixer Control - Addr: " + address + " Dat: " + data);
			btService.setBlockValue(address, data);
		}
	};
	
	private DspListener dspListener = new DspListener() {
		@Override
		public void onPageSelected(int pageId) {
			// The main page's buttons set the page number directly, including pages 4 and 5, which
			// have no tab.
			currentPage = pageId;
			switchPage();
		}

		@Override
		public void onValueChanged(int address, int data) {
			FeatureFlags.trackEvent("MainActivity","Main Control - Addr: " + address + " Dat: " + data);
			btService.setBlockValue(address, data);
		}

		@Override
		public void onModeChanged(int mode) {
			if (btService.isConnected()) {
				// Mirrors recallMode: only a different mode is sent, and the settings page is kept
				// on the same mode.
				if(callMode != mode){
					callMode = mode;
					soundSettingFragment.selectMode(callMode);
					showLoading(getResources().getString(R.string.calling_mode));
					btService.requestSlotUpdate(callMode - 1);
				}
			} else {
				toastHelper.show(getResources().getString(R.string.device_disconnected));
			}

		}

		@Override
		public void onInputClicked() {
			showListDialog();
		}
	};
	
	private MessageCallback messageCallback = new MessageCallback() {
		// Any answer closes the dialog. A yes to code 0 finishes the activity, and a yes to code 1
		// starts a full USB reload.
		public void onResult(int code, boolean doIt) {
			dismissMessageDialog();
			if(code == 0) {
				if(doIt) {
					MainActivity.this.finish();
				}
			}else if (code == 1 &&
					doIt) {
				startTrackLoad();
				showLoading(getResources().getString(R.string.folder_info_updating));
			}
		}
	};
	
	private ListDialogCallback listDialogCallback = new ListDialogCallback() {
		
		@Override
		public void onListEmpty() {
			listDialog.setTitle(getResources().getString(R.string.input_title));
			for(int i = 0; i < TimingConfig.inputCount; i++) {
				listDialog.addItem(i, getResources().getStringArray(R.array.input_item)[TimingConfig.inputCodes[i] - 1]);
			}
		}
		
		@Override
		public void onItemClick(final int index) {
			// The list row maps to an input code through TimingConfig.inputCodes, and the same table
			// builds the rows in onListEmpty, offset by 1 into the input_item strings.
			final int inputSel = TimingConfig.inputCodes[index];
			// Input 7 without media is refused; otherwise the code goes to block 1555 and the next
			// reads of block 1569 are held off.
			if (inputSel == 7 && !mediaPresent) {
				toastHelper.show(getResources().getString(R.string.no_media));
			} else {
				btService.setBlockValue(1555, inputSel);
				inputSwitchDelay = inputSel == 7 ? 4 : 3;
			}
			dismissListDialog() ;
		}
	};

	private DeviceSelectListener btListener = new DeviceSelectListener() {
		// A manual pick connects at once; its address is saved only after onDeviceConnected.
		public void onDeviceSelected(String address) {
			startBtService(address);
			dismissBtDialog();
		}
		
		public void onEnableLocation() {
			// Opens the system location settings with request code 2.
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivityForResult(intent, 2);
		}
	};

	private UsbPlaybackListener usbPlaybackListener = new UsbPlaybackListener() {

		@Override
		public void playItem(int folder) {

			FeatureFlags.trackEvent("MainActivity","onMusicPlayerPlayListItemSelected: " + folder);
			if (musicPlayerFragment.getListMode() == 0) {
				openFolder(folder);
			} else if (musicPlayerFragment.getListMode() == 1) {
				selectedTrackIndex = folder;
				int firstIndex = btService.getFolder(currentFolder).getTrackStartIndex();
				btService.requestTrackPlay(firstIndex + selectedTrackIndex);
				musicPlayerFragment.selectUsbItem(selectedTrackIndex);
			}
		}

		@Override
		public void pressItem(int mode) {
			FeatureFlags.trackEvent("MainActivity", "onMusicPlayerPlayListItemTouch: " + mode);
			if (musicPlayerFragment.getListMode() == 0) {
				resetIdleTicks();
			}
		}

		@Override
		public void selectInput(int index) {
			if (btService.isConnected()) {
				FeatureFlags.trackEvent("MainActivity", "onMusicPlayerInputChange: " + index);
				if (index == 7 && !mediaPresent) {
					toastHelper.show(getResources().getString(R.string.no_media));
				} else {
					btService.setBlockValue(1555, index);
					if (inputSource != 2) {
						if (inputSource == 7) {
							btService.setSendEnabled(false);
						}
					}

					inputSwitchDelay = index == 7 ? 4 : 3;
				}
			}
		}

		@Override
		public void sendCommand(int command) {
			switch (command) {
				case 0:
					btService.requestPlayerMode(0);
					break;
				case 5:
					btService.requestPlayerMode(5);
					break;
				case 4:
					if (musicPlayerFragment.isShuffleOn()) {
						playRandomTrack();
					} else {
						int lastIndex = btService.findTrackIndex(currentCluster);
						if (lastIndex >= 0) {
							if (lastIndex >= 2999) {
								btService.requestTrackPlay(0);
							} else {
								btService.requestPlayerMode(4);
							}
						} else if (nowTrack >= 3000) {
							btService.requestTrackPlay(0);
						} else {
							btService.requestPlayerMode(4);
						}
					}
					break;
				case 3:
					if (musicPlayerFragment.isShuffleOn()) {
						playRandomTrack();
					} else {
						int lastIndex = btService.findTrackIndex(currentCluster);
						if (lastIndex >= 0) {
							if (lastIndex == 0 && totalTrack > 3000) {
								btService.requestTrackPlay(2999);
							} else {
								btService.requestPlayerMode(3);
							}
						} else if (nowTrack >= 3000) {
							btService.requestTrackPlay(2999);
						} else {
							btService.requestPlayerMode(3);
						}
					}
					break;
				case 1:
					btService.requestPlayerMode(1);
					break;
			}
		}

		@Override
		public void setVolume(int volume) {
			if (!btService.isConnected()) {
				return;
			}
			musicPlayerFragment.setVolume(volume);
			int n = EqMath.volumeSteps[volume];
			FeatureFlags.trackEvent("MainActivity", "onMusicPlayerVolUpdate: " + n);
			int normalized = EqMath.encodeValue(false, n);
			btService.setBlockValue(1909, normalized);
		}

		@Override
		public void refresh() {
			if (!btService.isConnected()) {
				return;
			}
			// With folder info present the user confirms a full reload (message code 1); otherwise
			// a scan is still running and only a notice is shown.
			if (folderInfoReady) {
				showMessageDialog(1, getResources().getString(R.string.msg_refresh));
			} else {
				toastHelper.show(getResources().getString(R.string.folder_info_updating));
			}
		}

		@Override
		public void backToFolders() {
			musicPlayerFragment.setListMode(0, getResources().getString(R.string.folder_list));
			musicPlayerFragment.resetUsbTrack();
			musicPlayerFragment.clearUsbSelection();
			populateFolders();
		}
	};

	/**
	 * Reports the Bluetooth audio link; a new connection resumes playback only while input 2 is
	 * selected, and a lost one pauses it.
	 */
	private BluetoothStateListener btStateListener = new BluetoothStateListener() {

		@Override
		public void onConnecting() {
			FeatureFlags.trackEvent("MainActivity", "onAudioA2dpConnecting");
			toastHelper.show(getResources().getString(R.string.bt_audio_connecting));
		}

		@Override
		public void onDisconnected() {
			FeatureFlags.trackEvent("MainActivity", "onAudioA2dpDisconnected");
			toastHelper.show(getResources().getString(R.string.bt_audio_disconnected));
			musicPlayerFragment.pauseAudio();
		}

		@Override
		public void onConnected() {
			FeatureFlags.trackEvent("MainActivity", "onAudioA2dpConnected");
			toastHelper.show(getResources().getString(R.string.bt_audio_connected));
			if (inputSource == 2) {
				musicPlayerFragment.resumeAudio();
			}
		}
	};

}
