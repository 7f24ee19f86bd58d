package app.eq.peq;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.dialog.GeneralSettingDialog;
import app.dialog.ListDialog;
import app.dialog.ListDialogCallback;
import app.dialog.SettingCallback;
import app.usb.protocol.ProtocolTables;
import app.usb.protocol.TimingConfig;
import app.usb.storage.EqMath;
import app.usb.storage.FeatureFlags;
import app.usb.storage.PrefsHelper;
import com.bravevel.rainbow_application_300.R;
import com.bravevel.rainbow_application_300.service.BTService;
import com.bravevel.rainbow_application_300.service.CursorState;
import com.bravevel.rainbow_application_300.view.DelayView;
import com.bravevel.rainbow_application_300.view.DelayViewListener;

public class GeneralFragment extends android.support.v4.app.Fragment {

	private static final int[] trackPanelIds = {
			R.id.layout_track_fl, R.id.layout_track_fr,
			R.id.layout_track_rl, R.id.layout_track_rr,
			R.id.layout_track_ml, R.id.layout_track_mr,
			R.id.layout_track_bl, R.id.layout_track_br
	};

	private static final int[] muteButtonIds = {
			R.id.btn_spk_mute_fl, R.id.btn_spk_mute_fr,
			R.id.btn_spk_mute_rl, R.id.btn_spk_mute_rr,
			R.id.btn_spk_mute_ml, R.id.btn_spk_mute_mr,
			R.id.btn_spk_mute_bl, R.id.btn_spk_mute_br
	};

	private static final int[] phaseButtonIds = {
			R.id.btn_phase_fl, R.id.btn_phase_fr,
			R.id.btn_phase_rl, R.id.btn_phase_rr,
			R.id.btn_phase_ml, R.id.btn_phase_mr,
			R.id.btn_phase_bl, R.id.btn_phase_br
	};

	private static final int[] trackLayoutIds = {
			R.id.layout_track_1, R.id.layout_track_2,
			R.id.layout_track_3, R.id.layout_track_4,
			R.id.layout_track_5, R.id.layout_track_6,
			R.id.layout_track_7, R.id.layout_track_8
	};

	private static final int[] spkPanelIds = {
			R.id.layout_track_fl_spk, R.id.layout_track_fr_spk,
			R.id.layout_track_rl_spk, R.id.layout_track_rr_spk,
			R.id.layout_track_ml_spk, R.id.layout_track_mr_spk,
			R.id.layout_track_bl_spk, R.id.layout_track_br_spk
	};

	private static final int[] delayUnitIds = {
			R.id.tv_delay_unit_ms, R.id.tv_delay_unit_mm, R.id.tv_delay_unit_inch
	};

	private BTService btService;
	private SettingsListener controller;

	private LinearLayout[] trackPanels;
	private LinearLayout[] frontPanels;
	private RelativeLayout[] spkPanels;
	private ToggleButton[] muteButtons;
	private ToggleButton[] phaseButtons;
	private GeneralChannelFragment[] trackControls;
	private TextView[] unitLabels;

	private ImageView carImage;
	private DelayView delayView;
	private LinearLayout delayViewContainer;
	private TextView customTab;
	private TextView moveTab;
	private Button resetButton;
	private TextView showTab;
	private ToggleButton linkButton;

	private GeneralSettingDialog valueDialog;
	private ListDialog routerDialog;

	// Index of the selected track, current dialog mode, delay unit and panel view state
	private int selectedTrack = 0;
	private int dialogMode;  // 0: channel router, 1: link
	private int delayUnit;
	private boolean compactView = false;

	// Link group (non-zero: the pair is linked)
	private int linkFrontPair = 0;
	private int linkRearPair = 0;
	private int linkMidPair = 0;
	private int linkBassPair = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Set BT service
	 *
	 * @param service BT Service
	 */
	public void setBtService(BTService service) {
		this.btService = service;
	}

	/**
	 * Inflate view
	 * <p>
	 * Set event listener for user
	 *
	 * @param inflater           Fragment inflater
	 * @param container          Parent view
	 * @param savedInstanceState Parcelable saved instance
	 * @return Gen View
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_general, container, false);
		initViews(rootView);
		return rootView;
	}

	/**
	 * Setting Listener of parent view
	 *
	 * @param controller Settings Controller
	 */
	public void setController(SettingsListener controller) {
		this.controller = controller;
	}

	/**
	 * Handles clicks from the per-track controls
	 */
	GeneralChannelListener trackControlListener = new GeneralChannelListener() {
		@Override
		public void onGainClick(int track) {
			selectedTrack = track;
			refreshTrackSelection();
			showValueDialog();
			showGainDialog();
		}

		@Override
		public void onRouterClick(int track) {
			selectedTrack = track;
			refreshTrackSelection();
			showRouterDialog(0);
		}

		@Override
		public void onDelayUnitClick(int track) {
			selectedTrack = track;
			refreshTrackSelection();
			showValueDialog();
			showDelayDialog();
		}

		@Override
		public void onPhaseToggle(int track, boolean checked) {
			selectedTrack = track;
			refreshTrackSelection();
			setPhaseFromButton(track, checked);
		}
	};

	/**
	 * Handles clicks on the buttons and tabs of this fragment
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int i;
			// Only the first channelCount tracks are checked, and initViews hides the panels above
			// that count. channelCount must not exceed 8, the size of the view arrays.
			for (i = 0; i < TimingConfig.channelCount; i++) {
				if (v == muteButtons[i]) {
					setSpkMute(i, muteButtons[i].isChecked());
				} else if (v == phaseButtons[i]) {
					setPhaseFromButton(i, phaseButtons[i].isChecked());
				}
			}

			if (v == customTab) {
				selectDelayTab(0);
			} else if (v == moveTab) {
				selectDelayTab(1);
			} else if (v == resetButton) {
				delayView.setTracerPosition(delayView.getCenterX(), delayView.getCenterY());
			} else if (v == showTab) {
				compactView = !compactView;
				for (i = 0; i < 8; i++) {
					if (compactView) {
						frontPanels[i].setVisibility(View.VISIBLE);
						spkPanels[i].setVisibility(View.GONE);
					} else {
						frontPanels[i].setVisibility(View.GONE);
						spkPanels[i].setVisibility(View.VISIBLE);
					}
				}
			} else if (v == linkButton) {
				// The button is unchecked again at once, so it stays off until an item is picked
				// in the link dialog; onItemClick then checks it. Closing the dialog without a
				// choice leaves link off.
				if (linkButton.isChecked()) {
					linkButton.setChecked(false);
					showRouterDialog(1);
				} else {
					unlinkAll();
				}
			}

			// A delay unit change is saved to preferences and all visible delay readouts are
			// redrawn. Index 0, 1 or 2 follows the ms, mm, inch order of delayUnitIds.
			for (i = 0; i < 3; i++) {
				if (v == unitLabels[i]) {
					delayUnit = i;
					selectDelayUnitLabel(delayUnit);
					PrefsHelper.putPreference(getActivity(), "app_data", "delay_unit", delayUnit);
					for (int j = 0; j < TimingConfig.channelCount; j++) {
						refreshDelayControl(j);
					}
				}
			}
		}
	};

	/**
	 * Writes the tracer's corner delays, and restores its position once the delay view is created
	 */
	DelayViewListener delayViewListener = new DelayViewListener() {
		@Override
		public void onDelaysChanged(int[] delaySamples) {
			// The corners come top-left, top-right, bottom-left, bottom-right: tracks 0 to 3.
			for (int i = 0; i < 4; i++) {
				controller.onChanged(ProtocolTables.groupD[i], delaySamples[i]);
				refreshDelayControl(i);
				propagateValue(i, 2, delaySamples[i]);
			}
		}

		@Override
		public void onDelayViewCreated() {
			FeatureFlags.trackEvent("GeneralFragment", "onDelayViewCreated");
			Handler handler = new Handler();
			// The restore is delayed by 200 ms and runs on a Handler made on this thread, so it
			// happens after the view's creation callback has returned.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The stored position falls back to the view's centre when no value has been
					// saved. A stored 0 on either axis counts as unset and resets the tracer.
					float x = (Float) PrefsHelper.getPreference(getActivity(), "app_data", "delay_view_x", delayView.getCenterX());
					float y = (Float) PrefsHelper.getPreference(getActivity(), "app_data", "delay_view_y", delayView.getCenterY());
					if (x != 0 && y != 0) {
						delayView.setTracerPosition(x, y);
					} else {
						delayView.resetDelayTracer();
					}
				}
			}, 200);
		}
	};

	/**
	 * Applies gain and delay values chosen in the value dialog
	 */
	SettingCallback valueDialogListener = new SettingCallback() {
		@Override
		public void onGainChanged(int value) {
			// The gain dialog and the stored block use different scales: stored values above 40
			// are shown minus 40, so positive dialog values get 40 added back. Example: dialog 5
			// is stored as 45, and 45 is shown as 5. Zero and negative values pass through
			// unchanged.
			if (value > 0) {
				value += 40;
			}
			// The phase bit is read from the current block and packed again with the new gain, so
			// changing the gain keeps the track's phase inversion.
			int block = ProtocolTables.groupB[selectedTrack];
			int blockValue = btService.getBlockCluster(block);
			boolean invert = EqMath.isInverted(blockValue);
			int invertedValue = EqMath.combineFlag(invert, value);
			controller.onChanged(block, invertedValue);
			refreshGainControl(selectedTrack);
			propagateValue(selectedTrack, 1, invertedValue);
		}

		@Override
		public void onDelayChanged(int value) {
			int block = ProtocolTables.groupD[selectedTrack];
			controller.onChanged(block, value);
			refreshDelayControl(selectedTrack);
			propagateValue(selectedTrack, 2, value);
		}
	};

	/**
	 * Fills the router / link dialog and applies the chosen item
	 */
	ListDialogCallback routerDialogListener = new ListDialogCallback() {
		@Override
		public void onListEmpty() {
			switch (dialogMode) {
				case 0:  // Channel router
					// There are 25 router choices, indexes 0 to 24, and all start enabled. Value 0
					// is never marked as taken, so it stays selectable for every track.
					int[] state = new int[25];
					for (int i = 0; i < 25; i++) {
						state[i] = 1;
					}
					for (int i = 0; i < TimingConfig.channelCount; i++) {
						if (selectedTrack != i) { // skip the selected track itself
							int block = ProtocolTables.groupT[i];
							int value = btService.getBlockCluster(block);
							// a channel assigned to another track can't be chosen again
							if (value != 0) {
								state[value] = 0;
							}
							// also disable the choices that overlap with that assignment
							switch (value) {
								case 1:
									state[4] = 0;
									state[6] = 0;
									break;
								case 2:
									state[4] = 0;
									state[5] = 0;
									state[6] = 0;
									break;
								case 3:
									state[5] = 0;
									state[6] = 0;
									break;
								case 4:
									state[1] = 0;
									state[2] = 0;
									state[6] = 0;
									break;
								case 5:
									state[3] = 0;
									state[2] = 0;
									state[6] = 0;
									break;
								case 6:
									state[1] = 0;
									state[2] = 0;
									state[3] = 0;
									state[4] = 0;
									state[5] = 0;
									break;
								case 7:
									state[10] = 0;
									state[12] = 0;
									break;
								case 8:
									state[10] = 0;
									state[11] = 0;
									state[12] = 0;
									break;
								case 9:
									state[11] = 0;
									state[12] = 0;
									break;
								case 10:
									state[7] = 0;
									state[8] = 0;
									state[12] = 0;
									break;
								case 11:
									state[9] = 0;
									state[8] = 0;
									state[12] = 0;
									break;
								case 12:
									state[7] = 0;
									state[8] = 0;
									state[9] = 0;
									state[10] = 0;
									state[11] = 0;
									break;
								case 13:
								case 14:
									state[15] = 0;
									break;
								case 15:
									state[13] = 0;
									state[14] = 0;
									break;
								case 16:
								case 17:
									state[18] = 0;
									break;
								case 18:
									state[16] = 0;
									state[17] = 0;
									break;
								case 19:
								case 20:
									state[21] = 0;
									break;
								case 21:
									state[19] = 0;
									state[20] = 0;
									break;
								case 22:
								case 23:
									state[24] = 0;
									break;
								case 24:
									state[22] = 0;
									state[23] = 0;
									break;
							}
						}
					}

					// dialog title: track name followed by the router title
					routerDialog.setTitle(getResources().getStringArray(R.array.track_title)[selectedTrack] + getResources().getString(R.string.ch_router_title));
					// The item count comes from the string array, not from state. The array must
					// have no more than 25 entries, or state[i] throws.
					for (int i = 0; i < getResources().getStringArray(R.array.ch_router_item).length; i++) {
						boolean enabled = (state[i] == 1);
						// Indexes 1, 13, 19 and 22 start the front, rear, center and subwoofer
						// groups, so they also show a group label.
						switch (i) {
							case 1:
								routerDialog.addItemWithDetail(i,
										getResources().getStringArray(R.array.ch_router_item)[i],
										getResources().getString(R.string.ch_router_front),
										enabled
								);
								break;
							case 13:
								routerDialog.addItemWithDetail(i,
										getResources().getStringArray(R.array.ch_router_item)[i],
										getResources().getString(R.string.ch_router_rear),
										enabled
								);
								break;
							case 19:
								routerDialog.addItemWithDetail(i,
										getResources().getStringArray(R.array.ch_router_item)[i],
										getResources().getString(R.string.ch_router_center),
										enabled
								);
								break;
							case 22:
								routerDialog.addItemWithDetail(i,
										getResources().getStringArray(R.array.ch_router_item)[i],
										getResources().getString(R.string.ch_router_subwoofer),
										enabled
								);
								break;
							default:
								routerDialog.addItemWithState(i, getResources().getStringArray(R.array.ch_router_item)[i], enabled);
						}
					}
					break;
				case 1:  // Link
					routerDialog.setTitle(getResources().getString(R.string.link_title));
					// Item ids 0 and 1 are the values that onItemClick maps to cursor modes 1 and
					// 2.
					routerDialog.addItem(0, getResources().getString(R.string.link_l_to_r));
					routerDialog.addItem(1, getResources().getString(R.string.link_r_to_l));
				default:
			}
		}

		@Override
		public void onItemClick(int value) {
			switch (dialogMode) {
				case 0: // assign the chosen router value to the selected track
					btService.applyControl(selectedTrack, true);
					controller.onChanged(ProtocolTables.groupT[selectedTrack], value);
					int groupI = EqMath.toCode(EqMath.lowTypeFreqs[value]);
					controller.onChanged(ProtocolTables.groupI[selectedTrack], groupI);
					int groupK = EqMath.toCode(EqMath.highTypeFreqs[value]);
					controller.onChanged(ProtocolTables.groupK[selectedTrack], groupK);
					btService.applyControl(selectedTrack, false);
					refreshRouterIndex(selectedTrack);
					break;
				case 1:  // Link
					linkButton.setChecked(true);
					switch (value) {
						// Choosing "Left to Right" sets cursor mode 1 and "Right to Left" sets
						// mode 2; unlinkAll resets it to 0. While a mode is set, syncLinkedTrack
						// and refreshTrackSelection follow the service's linked track.
						case 0:  // Left to Right
							CursorState.setMode(1);
							break;
						case 1:  // Right to Left
							CursorState.setMode(2);
							break;
						default:
							break;
					}
					for (int i = 0; i < TimingConfig.channelCount; i++) {
						trackControls[i].setRouterEnabled(false);
					}
					controller.onOpened();
					break;
				default:
					break;
			}
			// The dialog is dismissed and dropped, so it is rebuilt next time and onListEmpty
			// fills it with fresh state.
			dismissRouterDialog();
		}
	};

	/**
	 * Initialize all view components
	 *
	 * @param rootView fragment view
	 */
	private void initViews(View rootView) {
		trackPanels = new LinearLayout[8];
		frontPanels = new LinearLayout[8];
		spkPanels = new RelativeLayout[8];
		muteButtons = new ToggleButton[8];
		phaseButtons = new ToggleButton[8];
		trackControls = new GeneralChannelFragment[8];

		for (int i = 0; i < 8; i++) {
			trackPanels[i] = (LinearLayout) rootView.findViewById(trackLayoutIds[i]);
			frontPanels[i] = (LinearLayout) rootView.findViewById(trackPanelIds[i]);
			spkPanels[i] = (RelativeLayout) rootView.findViewById(spkPanelIds[i]);
			muteButtons[i] = (ToggleButton) rootView.findViewById(muteButtonIds[i]);
			muteButtons[i].setOnClickListener(clickListener);
			phaseButtons[i] = (ToggleButton) rootView.findViewById(phaseButtonIds[i]);
			phaseButtons[i].setOnClickListener(clickListener);
			trackControls[i] = new GeneralChannelFragment(i);
			trackControls[i].setListener(trackControlListener);
		}
		// All eight track fragments are added, even those above channelCount. Their panels are only
		// hidden afterwards.
		android.support.v4.app.FragmentTransaction trackTransaction = getChildFragmentManager().beginTransaction();
		for (int i = 0; i < 8; i++) {
			trackTransaction.add(trackPanelIds[i], trackControls[i]);
		}
		trackTransaction.commit();
		for (int i = TimingConfig.channelCount; i < 8; i++) {
			trackPanels[i].setVisibility(View.GONE);
		}
		customTab = (TextView) rootView.findViewById(R.id.tv_delay_custom);
		customTab.setOnClickListener(clickListener);
		moveTab = (TextView) rootView.findViewById(R.id.tv_delay_move);
		moveTab.setOnClickListener(clickListener);
		resetButton = (Button) rootView.findViewById(R.id.btn_delay_reset);
		resetButton.setOnClickListener(clickListener);
		showTab = (TextView) rootView.findViewById(R.id.tv_delay_show);
		showTab.setOnClickListener((clickListener));
		unitLabels = new TextView[3];
		for (int i = 0; i < 3; i++) {
			unitLabels[i] = (TextView) rootView.findViewById(delayUnitIds[i]);
			unitLabels[i].setOnClickListener((clickListener));
		}
		// The cast needs the stored value to be an Integer. The default 0 selects the first unit
		// label.
		delayUnit = (int) PrefsHelper.getPreference(getActivity(), "app_data", "delay_unit", 0);
		selectDelayUnitLabel(delayUnit);
		carImage = (ImageView) rootView.findViewById(R.id.iv_carpic);
		delayView = (DelayView) rootView.findViewById(R.id.delay_view);
		delayView.setDelayViewListener(delayViewListener);
		// These real width and height figures are passed to the delay view before its listener or
		// tab state is used.
		delayView.setWidthReal(1.5f);
		delayView.setHeightReal(1.7f);
		delayViewContainer = (LinearLayout) rootView.findViewById(R.id.layout_delay_view);
		selectDelayTab(0);
		linkButton = (ToggleButton) rootView.findViewById(R.id.btn_link);
		linkButton.setOnClickListener(clickListener);
	}

	/**
	 * Show delay dialog
	 */
	private void showDelayDialog() {
		valueDialog.setMode(1);
		valueDialog.setTitles(
				getResources().getString(R.string.delay_title),
				getResources().getStringArray(R.array.track_title)[selectedTrack]
		);
		int clusterDelay = btService.getBlockCluster(ProtocolTables.groupD[selectedTrack]);
		valueDialog.setDelayFromMs(clusterDelay);
	}

	/**
	 * Show gain dialog
	 */
	private void showGainDialog() {
		valueDialog.setMode(0);
		valueDialog.setTitles(
				getResources().getString(R.string.gain_title),
				getResources().getStringArray(R.array.track_title)[selectedTrack]
		);
		int blockGain = btService.getBlockCluster(ProtocolTables.groupB[selectedTrack]);
		int gainValue = EqMath.rawToLevel(blockGain);
		// This undoes the +40 offset from onGainChanged, so the dialog sees the same scale the
		// user entered. refreshGainControl repeats the same rule and must stay in step with it.
		if (gainValue > 40) {
			gainValue -= 40;
		}
		valueDialog.setGain(gainValue);
	}

	/**
	 * Show value dialog
	 */
	private void showValueDialog() {
		// The dialog is made once and reused. It is only shown when it is not already showing, so
		// a second click updates its mode and values instead of stacking a new dialog.
		if (valueDialog == null) {
			valueDialog = new GeneralSettingDialog();
			valueDialog.setCallback(valueDialogListener);
		}
		if (!valueDialog.isAdded()) {
			valueDialog.show(getFragmentManager(), "dialog_style");
		}
	}

	/**
	 * Show router dialog
	 *
	 * @param mode 0: channel router, 1: link
	 */
	private void showRouterDialog(int mode) {
		// The mode is stored before the dialog is shown, because onListEmpty and onItemClick
		// switch on dialogMode.
		dialogMode = mode;
		if (routerDialog == null) {
			routerDialog = new ListDialog();
			routerDialog.setCallback(routerDialogListener);
		}
		if (!routerDialog.isAdded()) {
			routerDialog.show(getFragmentManager(), "dialog_style");
		}
	}

	/**
	 * Remove router dialog
	 */
	private void dismissRouterDialog() {
		if (null != routerDialog) {
			routerDialog.dismiss();
			routerDialog = null;
		}
	}

	/**
	 * Mirror a mute or gain change onto the linked track while link mode is active
	 *
	 * @param track track id
	 * @param field 0: mute, 1: gain
	 * @param value new value
	 */
	private void syncLinkedTrack(int track, int field, int value) {
		// Mirroring happens only while a cursor mode is set and the service reports a partner
		// other than -1. This path is separate from the fixed pair links in propagateValue.
		if (CursorState.isActive()) {
			int mapped = btService.findPairedSlot(track);
			if (mapped != -1) {
				switch (field) {
					case 0:
						int mappedMute = ProtocolTables.groupC[mapped];
						controller.onChanged(mappedMute, value);
						refreshMuteButton(mapped);
						break;
					case 1:
						int mappedGain = ProtocolTables.groupB[mapped];
						controller.onChanged(mappedGain, value);
						refreshGainControl(mapped);
						// A gain write carries the phase bit, so the partner's phase button is
						// redrawn as well.
						refreshPhaseButton(mapped);
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Set the mute state of a track and propagate it
	 *
	 * @param track    track id
	 * @param newValue mute state
	 */
	private void setSpkMute(int track, boolean newValue) {
		int muteGroup = ProtocolTables.groupC[track];
		controller.onChanged(muteGroup, EqMath.boolToValue(newValue));
		propagateValue(track, 0, EqMath.boolToValue(newValue));
	}

	/**
	 * Update phase of a track and propagate it
	 *
	 * @param track    track id
	 * @param newValue phase inverted state
	 */
	private void setPhaseFromButton(int track, boolean newValue) {
		int gainGroup = ProtocolTables.groupB[track];
		int gainBlock = btService.getBlockCluster(gainGroup);
		int gainValue = EqMath.combineFlag(newValue, EqMath.rawToLevel(gainBlock));
		controller.onChanged(gainGroup, gainValue);
		propagateValue(track, 1, gainValue);
	}

	/**
	 * Select delay tab view
	 *
	 * @param index tab id
	 */
	private void selectDelayTab(int index) {
		if (index == 0) {
			customTab.setSelected(true);
			moveTab.setSelected(false);
			carImage.setVisibility(View.VISIBLE);
			delayViewContainer.setVisibility(View.INVISIBLE);
		} else if (index == 1) {
			customTab.setSelected(false);
			moveTab.setSelected(true);
			carImage.setVisibility(View.INVISIBLE);
			delayViewContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Highlight the selected delay unit label
	 *
	 * @param index label id
	 */
	private void selectDelayUnitLabel(int index) {
		for (int i = 0; i < 3; i++) {
			if (i == index) {
				unitLabels[i].setSelected(true);
			} else {
				unitLabels[i].setSelected(false);
			}
		}
	}

	/**
	 * Copy a block value to another block if they differ
	 *
	 * @param trackSource source block
	 * @param trackDest   dest block
	 */
	private void copyIfChanged(int trackSource, int trackDest) {
		int block = btService.getBlockCluster(trackSource);
		int targetBlock = btService.getBlockCluster(trackDest);
		// The write is skipped when both blocks already hold the same value, so no redundant
		// change is sent.
		if (block != targetBlock) {
			controller.onChanged(trackDest, block);
		}
	}

	/**
	 * Sync and align the tracks value
	 *
	 * @param trackSrc source track ID
	 * @param role     0: mute, 1: gain, 2: delay
	 * @param value    integer
	 */
	private void propagateValue(int trackSrc, int role, int value) {
		// The pair flags link fixed neighbours: 0/1, 2/3, 4/5 and 6/7. With the pair flag at 0,
		// trackDest stays -1 and only syncLinkedTrack runs.
		int trackDest = -1;
		switch (trackSrc) {
			case 0: // FL
				if (linkFrontPair != 0) trackDest = 1;
				break;
			case 1: // FR
				if (linkFrontPair != 0) trackDest = 0;
				break;
			case 2: // RL
				if (linkRearPair != 0) trackDest = 3;
				break;
			case 3: // RR
				if (linkRearPair != 0) trackDest = 2;
				break;
			case 4: // ML
				if (linkMidPair != 0) trackDest = 5;
				break;
			case 5: // MR
				if (linkMidPair != 0) trackDest = 4;
				break;
			case 6: // BL
				if (linkBassPair != 0) trackDest = 7;
				break;
			case 7: // BR
				if (linkBassPair != 0) trackDest = 6;
				break;
			default:
				break;
		}
		if (trackDest != -1) {
			int gain;
			int block;
			switch (role) {
				case 0:
					block = ProtocolTables.groupC[trackDest];
					controller.onChanged(block, value);
					refreshMuteButton(trackDest);
					break;
				case 1:
					block = ProtocolTables.groupB[trackDest];
					int current = btService.getBlockCluster(block);
					// The incoming value is a packed gain word. Only its gain part is taken, and
					// it is packed again with the destination's own phase bit, so linking copies
					// gain but never phase.
					int level = EqMath.rawToLevel(value);
					gain = EqMath.combineFlag(EqMath.isInverted(current), level);
					controller.onChanged(block, gain);
					refreshGainControl(trackDest);
					break;
				case 2:
					block = ProtocolTables.groupD[trackDest];
					controller.onChanged(block, value);
					refreshDelayControl(trackDest);
					break;
				default:
					break;
			}
		}
		// This runs for every role, with the same role number used as its field selector. Roles 0
		// and 1 match its mute and gain cases; role 2 (delay) falls into its default and is
		// ignored.
		syncLinkedTrack(trackSrc, role, value);
	}

	/**
	 * Update a track's delay display
	 *
	 * @param track track id
	 */
	private void refreshDelayControl(int track) {
		int block = btService.getBlockCluster(ProtocolTables.groupD[track]);
		trackControls[track].setDelaySamples(block, delayUnit);
	}

	/**
	 * Update a track's gain display
	 *
	 * @param track track id
	 */
	private void refreshGainControl(int track) {
		int blockGain = btService.getBlockCluster(ProtocolTables.groupB[track]);
		int gainValue = EqMath.rawToLevel(blockGain);
		if (gainValue > 40) {
			gainValue -= 40;
		}
		trackControls[track].setGainValue(gainValue);
	}

	/**
	 * Highlight the selected track and, in link mode, its linked track
	 */
	private void refreshTrackSelection() {
		int i;
		for (i = 0; i < TimingConfig.channelCount; i++) {
			trackControls[i].setLayoutSelected(false);
		}
		// The selection is set after clearing all visible tracks, so only the selected track and,
		// while linked, its partner stay highlighted.
		trackControls[selectedTrack].setLayoutSelected(true);
		if (CursorState.isActive()) {
			i = btService.findPairedSlot(selectedTrack);
			if (i != -1)
				trackControls[i].setLayoutSelected(true);
		}
	}

	/**
	 * Update the muted button active state
	 *
	 * @param track muted track id
	 */
	private void refreshMuteButton(int track) {
		int block = ProtocolTables.groupC[track];
		int value = btService.getBlockCluster(block);
		muteButtons[track].setChecked(EqMath.isOn(value));
	}

	/**
	 * Update the Phase button active state
	 *
	 * @param track phase track id
	 */
	private void refreshPhaseButton(int track) {
		int invertGroupValue = btService.getBlockCluster(ProtocolTables.groupB[track]);
		phaseButtons[track].setChecked(EqMath.isInverted(invertGroupValue));
		trackControls[track].setPhaseChecked(EqMath.isInverted(invertGroupValue));
	}

	/**
	 * Update the router index shown for a track
	 *
	 * @param track track id
	 */
	private void refreshRouterIndex(int track) {
		int value = btService.getBlockCluster(ProtocolTables.groupT[track]);
		trackControls[track].setRouterIndex(value);
	}

	/**
	 * Copy a block value to another block
	 *
	 * @param trackSource source block id
	 * @param trackDest   dest block id
	 */
	private void copyValue(int trackSource, int trackDest) {
		int block = btService.getBlockCluster(trackSource);
		controller.onChanged(trackDest, block);
	}

	/**
	 * Refresh the delay view when the fragment becomes visible
	 *
	 * @param hidden true when hidden
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		FeatureFlags.trackEvent("GeneralFragment", "onHiddenChanged: " + hidden);
		if (!hidden) {
			// Showing the fragment again makes sure the delay view is set up.
			delayView.ensureInitialized();
		}
	}

	/**
	 * Save the tracer position and release the controller
	 */
	@Override
	public void onDestroy() {
		// The tracer position is saved before the controller is released, so onDelayViewCreated
		// can restore it next time.
		PrefsHelper.putPreference(getActivity(), "app_data", "delay_view_x", delayView.getDelayTracerX());
		PrefsHelper.putPreference(getActivity(), "app_data", "delay_view_y", delayView.getDelayTracerY());
		// After this, any callback that reaches controller.onChanged would fail with a null
		// pointer.
		controller = null;
		super.onDestroy();
	}

	/**
	 * Set active front pair
	 *
	 * @param track non-zero links the pair
	 */
	public void setLinkFrontPair(int track) {
		linkFrontPair = track;
	}

	/**
	 * Set active rear pair
	 *
	 * @param track non-zero links the pair
	 */
	public void setLinkRearPair(int track) {
		linkRearPair = track;
	}

	/**
	 * Set active mid pair
	 *
	 * @param track non-zero links the pair
	 */
	public void setLinkMidPair(int track) {
		linkMidPair = track;
	}

	/**
	 * Set active bass pair
	 *
	 * @param track non-zero links the pair
	 */
	public void setLinkBassPair(int track) {
		linkBassPair = track;
	}

	/**
	 * Copy gain, mute and delay values from one track to another
	 *
	 * @param trackSource source track id
	 * @param trackDest   dest track id
	 */
	public void copyTrack(int trackSource, int trackDest) {
		// The gain block is always copied because it also holds the phase bit. Mute and delay are
		// written only when they differ.
		copyValue(ProtocolTables.groupB[trackSource], ProtocolTables.groupB[trackDest]);
		copyIfChanged(ProtocolTables.groupC[trackSource], ProtocolTables.groupC[trackDest]);
		copyIfChanged(ProtocolTables.groupD[trackSource], ProtocolTables.groupD[trackDest]);
	}

	/**
	 * Update all track controls from the service's values
	 */
	public void refreshAll() {
		for (int i = 0; i < TimingConfig.channelCount; i++) {
			refreshGainControl(i);
			refreshDelayControl(i);
			refreshMuteButton(i);
			refreshPhaseButton(i);
			refreshRouterIndex(i);
		}
		refreshTrackSelection();
	}

	/**
	 * Cancel all link and relative actives
	 */
	public void unlinkAll() {
		linkButton.setChecked(false);
		// Mode 0 ends cursor linking, so syncLinkedTrack and refreshTrackSelection stop following
		// the partner track. Router editing is enabled again on every visible track.
		CursorState.setMode(0);
		for (int i = 0; i < TimingConfig.channelCount; i++) {
			trackControls[i].setRouterEnabled(true);
		}
	}
}
