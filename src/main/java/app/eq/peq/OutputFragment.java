/*
 * Shows and edits the output settings of eight channels: volume with phase, mute, routing, and the
 * low-pass and high-pass filter frequency, type and rate. Every read goes through
 * service.getBlockCluster and every write through controller.onSetValue. Both use parameter ids
 * taken from the ProtocolTables group arrays at selectedTrack. A click stores dialogMode or
 * filterSide first and then opens a dialog, and the dialog callbacks read those fields to choose
 * the parameter to write. Edits pass through notifyParamChanged, which repeats the write on a
 * linked partner channel. refreshUi then reads every control back from the service. bindViews (run
 * by onCreateView) must run before setService, because setService already touches channelViews.
 */
package app.eq.peq;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.dialog.EqSettingDialog;
import app.dialog.EqValueListener;
import app.dialog.ListDialog;
import app.dialog.ListDialogCallback;
import app.usb.protocol.ProtocolTables;
import app.usb.protocol.TimingConfig;
import app.usb.storage.EqMath;
import com.bravevel.rainbow_application_300.R;
import com.bravevel.rainbow_application_300.service.BTService;
import com.bravevel.rainbow_application_300.service.CursorState;

/**
 * The fields are shared between the click handler, the two dialog callbacks and the update
 * methods. No locking is used, so every access is expected to happen on the UI thread.
 */
public class OutputFragment extends android.support.v4.app.Fragment {
    // Channel selector views for the 8 output channels
    private static final int[] channelIds = new int[]{
            R.id.tv_channel_1, R.id.tv_channel_2, R.id.tv_channel_3, R.id.tv_channel_4,
            R.id.tv_channel_5, R.id.tv_channel_6, R.id.tv_channel_7, R.id.tv_channel_8
    };

    /**
     * Set only by showListDialog, before the dialog is shown. onListEmpty reads it to choose which
     * list to build, and onItemClick reads it to choose what the picked index means.
     */
    private int dialogMode = 0; // 0: filter type, 1: filter rate, 2: channel router, 3: link direction
    private ControlCallback controller;
    /**
     * Set by every filter click before a dialog opens. onItemClick then chooses between groupJ and
     * groupL, and onFilterFreqChanged between groupI and groupK.
     */
    private int filterSide = 0; // 0: low-pass, 1: high-pass
    /**
     * Created on first use in showFreqDialog and then kept. Unlike listDialog, it is never set
     * back to null.
     */
    private EqSettingDialog freqDialog;

    /**
     * lpfType and lpfRate, like hpfType and hpfRate, are positions in the filter_type and
     * filter_rate arrays. updateLpfFilter and updateHpfFilter reload them from the stored slope
     * codes on every refreshUi.
     */
    private int lpfRate;
    private TextView hpfRateText;
    private TextView hpfTypeText;
    private TextView hpfFreqText;
    private int lpfType; // current low-pass type index
    private int hpfRate; // current high-pass rate index
    private int hpfType; // current high-pass type index

    private TextView lpfFreqText;
    private TextView lpfRateText;
    private TextView lpfTypeText;

    private Button volumeUpButton;
    private Button volumeDownButton;

    private ToggleButton linkToggle;
    /**
     * A nonzero value links a fixed channel pair: linkPair1 links 0 and 1, linkPair2 links 2 and
     * 3, linkPair3 links 4 and 5, linkPair4 links 6 and 7. notifyParamChanged is the only place
     * these are read.
     */
    private int linkPair1 = 0;
    private int linkPair2 = 0;
    private int linkPair3 = 0;
    private int linkPair4 = 0;

    /**
     * Filled with the eight channel views in bindViews. Position i is track i.
     */
    private TextView[] channelViews;
    private LinearLayout muteLayout;
    private ToggleButton muteToggle;
    /**
     * Set back to null after each pick, so the next showListDialog builds a fresh dialog with a
     * fresh list.
     */
    private ListDialog listDialog;
    private TextView routerText;

    private ToggleButton phaseToggle;

    private BTService service;
    /**
     * Track index from 0 to 7. It selects the entry in every ProtocolTables group array and in
     * channelViews.
     */
    private int selectedTrack = 0;
    private TextView volumeText;
    /**
     * A child fragment added in bindViews. It works on the display scale of 0 to 60, not on the
     * stored volume value.
     */
    private KnobFragment volumeSlider;

    /**
     * One callback serves all four dialog modes. It builds the list content and handles the pick.
     */
    ListDialogCallback listListener = new ListDialogCallback() {

        @Override
        public void onListEmpty() {
            // In modes 0 and 1 each item id is its position in the string array. onItemClick
            // receives that id and stores it directly as a type or rate index.
            switch (dialogMode) {
                case 0:
                    OutputFragment.this.listDialog.setTitle(filterSide == 0 ? OutputFragment.this.getResources().getString(R.string.filter_l_type) : OutputFragment.this.getResources().getString(R.string.filter_h_type));
                    for (int i = 0; i < OutputFragment.this.getResources().getStringArray(R.array.filter_type).length; i++) {
                        OutputFragment.this.listDialog.addItem(i, OutputFragment.this.getResources().getStringArray(R.array.filter_type)[i]);
                    }
                    break;
                case 1:
                    OutputFragment.this.listDialog.setTitle(filterSide == 0 ? OutputFragment.this.getResources().getString(R.string.filter_l_rate) : OutputFragment.this.getResources().getString(R.string.filter_h_rate));
                    for (int i = 0; i < OutputFragment.this.getResources().getStringArray(R.array.filter_rate).length; i++) {
                        OutputFragment.this.listDialog.addItem(i, OutputFragment.this.getResources().getStringArray(R.array.filter_rate)[i]);
                    }
                    break;
                case 2:
                    // One flag per router item, 25 in all. Every item starts enabled.
                    // ch_router_item must not hold more than 25 entries, because its positions
                    // index this array.
                    int[] itemEnabled = new int[25];
                    for (int i = 0; i < 25; i++) {
                        itemEnabled[i] = 1;
                    }
                    // Disable router items that conflict with the routing of the other tracks
                    for (int i = 0; i < TimingConfig.channelCount; i++) {
                        // The selected track is skipped, so its own current choice always stays
                        // selectable. Each other track disables its own router value and any
                        // values that overlap it. For example, another track on 2 disables 2, 4, 5
                        // and 6.
                        if (OutputFragment.this.selectedTrack != i) {
                            int groupValue = OutputFragment.this.service.getBlockCluster(ProtocolTables.groupT[i]);
                            if (groupValue != 0) {
                                itemEnabled[groupValue] = 0;
                            }
                            // The values fall into separate blocks: 1 to 6, 7 to 12, 13 to 15, 16
                            // to 18, 19 to 21 and 22 to 24. Each value blocks only values in its
                            // own block. For example, 13 and 14 each block 15, and 15 blocks both
                            // 13 and 14. A value of 0 blocks nothing.
                            switch (groupValue) {
                                case 0:
                                    break;
                                case 1:
                                    itemEnabled[4] = 0;
                                    itemEnabled[6] = 0;
                                    break;
                                case 2:
                                    itemEnabled[4] = 0;
                                    itemEnabled[5] = 0;
                                    itemEnabled[6] = 0;
                                    break;
                                case 3:
                                    itemEnabled[5] = 0;
                                    itemEnabled[6] = 0;
                                    break;
                                case 4:
                                    itemEnabled[1] = 0;
                                    itemEnabled[2] = 0;
                                    itemEnabled[6] = 0;
                                    break;
                                case 5:
                                    itemEnabled[3] = 0;
                                    itemEnabled[2] = 0;
                                    itemEnabled[6] = 0;
                                    break;
                                case 6:
                                    itemEnabled[1] = 0;
                                    itemEnabled[2] = 0;
                                    itemEnabled[3] = 0;
                                    itemEnabled[4] = 0;
                                    itemEnabled[5] = 0;
                                    break;
                                case 7:
                                    itemEnabled[10] = 0;
                                    itemEnabled[12] = 0;
                                    break;
                                case 8:
                                    itemEnabled[10] = 0;
                                    itemEnabled[11] = 0;
                                    itemEnabled[12] = 0;
                                    break;
                                case 9:
                                    itemEnabled[11] = 0;
                                    itemEnabled[12] = 0;
                                    break;
                                case 10:
                                    itemEnabled[7] = 0;
                                    itemEnabled[8] = 0;
                                    itemEnabled[12] = 0;
                                    break;
                                case 11:
                                    itemEnabled[9] = 0;
                                    itemEnabled[8] = 0;
                                    itemEnabled[12] = 0;
                                    break;
                                case 12:
                                    itemEnabled[7] = 0;
                                    itemEnabled[8] = 0;
                                    itemEnabled[9] = 0;
                                    itemEnabled[10] = 0;
                                    itemEnabled[11] = 0;
                                    break;
                                case 13:
                                    itemEnabled[15] = 0;
                                    break;
                                case 14:
                                    itemEnabled[15] = 0;
                                    break;
                                case 15:
                                    itemEnabled[13] = 0;
                                    itemEnabled[14] = 0;
                                    break;
                                case 16:
                                    itemEnabled[18] = 0;
                                    break;
                                case 17:
                                    itemEnabled[18] = 0;
                                    break;
                                case 18:
                                    itemEnabled[16] = 0;
                                    itemEnabled[17] = 0;
                                    break;
                                case 19:
                                    itemEnabled[21] = 0;
                                    break;
                                case 20:
                                    itemEnabled[21] = 0;
                                    break;
                                case 21:
                                    itemEnabled[19] = 0;
                                    itemEnabled[20] = 0;
                                    break;
                                case 22:
                                    itemEnabled[24] = 0;
                                    break;
                                case 23:
                                    itemEnabled[24] = 0;
                                    break;
                                case 24:
                                    itemEnabled[22] = 0;
                                    itemEnabled[23] = 0;
                                    break;
                            }
                        }
                    }
                    // The title joins the selected track's name from track_title with the router
                    // title string.
                    OutputFragment.this.listDialog.setTitle(OutputFragment.this.getResources().getStringArray(R.array.track_title)[OutputFragment.this.selectedTrack] + OutputFragment.this.getResources().getString(R.string.ch_router_title));
                    // Items 1, 13, 19 and 22 carry an extra detail line: front, rear, center and
                    // subwoofer. The other items show plain text. In both cases z passes the
                    // enabled flag computed above.
                    for (int i = 0; i < OutputFragment.this.getResources().getStringArray(R.array.ch_router_item).length; i++) {
                        boolean z;
                        if (itemEnabled[i] == 1) {
                            z = true;
                        } else {
                            z = false;
                        }
                        switch (i) {
                            case 1:
                                OutputFragment.this.listDialog.addItemWithDetail(i, OutputFragment.this.getResources().getStringArray(R.array.ch_router_item)[1], OutputFragment.this.getResources().getString(R.string.ch_router_front), z);
                                break;
                            case 13:
                                OutputFragment.this.listDialog.addItemWithDetail(i, OutputFragment.this.getResources().getStringArray(R.array.ch_router_item)[13], OutputFragment.this.getResources().getString(R.string.ch_router_rear), z);
                                break;
                            case 19:
                                OutputFragment.this.listDialog.addItemWithDetail(i, OutputFragment.this.getResources().getStringArray(R.array.ch_router_item)[19], OutputFragment.this.getResources().getString(R.string.ch_router_center), z);
                                break;
                            case 22:
                                OutputFragment.this.listDialog.addItemWithDetail(i, OutputFragment.this.getResources().getStringArray(R.array.ch_router_item)[22], OutputFragment.this.getResources().getString(R.string.ch_router_subwoofer), z);
                                break;
                            default:
                                OutputFragment.this.listDialog.addItemWithState(i, OutputFragment.this.getResources().getStringArray(R.array.ch_router_item)[i], z);
                                break;
                        }
                    }
                    break;
                case 3:
                    // Both directions are fixed items. onItemClick maps id 0 to cursor mode 1 and
                    // id 1 to cursor mode 2.
                    OutputFragment.this.listDialog.setTitle(OutputFragment.this.getResources().getString(R.string.link_title));
                    OutputFragment.this.listDialog.addItem(0, OutputFragment.this.getResources().getString(R.string.link_l_to_r));
                    OutputFragment.this.listDialog.addItem(1, OutputFragment.this.getResources().getString(R.string.link_r_to_l));
                    break;
            }
        }

        @Override
        public void onItemClick(int index) {
            // Every branch ends with a full refreshUi and then closes the dialog. Displayed values
            // are therefore always read back from the service, not taken from the picked index.
            switch (dialogMode) {
                case 0:
                case 1:
                    // With filterSide 0, the pick updates lpfType or lpfRate and is written to the
                    // groupJ entry. With filterSide 1, it updates hpfType or hpfRate and
                    // goes to the groupL entry.
                    if (OutputFragment.this.filterSide == 0) {
                        if (OutputFragment.this.dialogMode == 0) {
                            lpfType = index;
                        } else {
                            lpfRate = index;
                        }
                        // The stored slope value is looked up from a table. The row start comes
                        // from bandOffsets for the type and the rate is added to it.
                        // updateLpfFilter reverses this by searching the same table.
                        int lpfSlopeValue = EqMath.lowFilterCodes[(EqMath.bandOffsets[OutputFragment.this.lpfType] + OutputFragment.this.lpfRate)];
                        // Parameter type 3 makes notifyParamChanged write the same code to the
                        // partner channel's groupJ entry. updateLpfFilter splits table positions
                        // into blocks of 9 per type. This lookup gives consistent results only if
                        // bandOffsets holds the same block starts.
                        OutputFragment.this.controller.onSetValue(ProtocolTables.groupJ[selectedTrack], lpfSlopeValue);
                        notifyParamChanged(selectedTrack, 3, lpfSlopeValue);
                        break;
                    }
                    if (OutputFragment.this.dialogMode == 0) {
                        hpfType = index;
                    } else {
                        hpfRate = index;
                    }
                    // The high-pass lookup works the same way on highFilterCodes and hpfType. The
                    // result is sent to groupL and mirrored with parameter type 5.
                    int hpfSlopeValue = EqMath.highFilterCodes[(EqMath.bandOffsets[OutputFragment.this.hpfType] + OutputFragment.this.hpfRate)];
                    OutputFragment.this.controller.onSetValue(ProtocolTables.groupL[selectedTrack], hpfSlopeValue);
                    notifyParamChanged(selectedTrack, 5, hpfSlopeValue);
                    break;
                case 2:
                    // The router value and the two filter frequencies are written between
                    // applyControl(true) and applyControl(false) for the selected track. None of
                    // the three writes goes through notifyParamChanged, so a router change is
                    // never mirrored to a linked channel.
                    OutputFragment.this.service.applyControl(selectedTrack, true);
                    OutputFragment.this.controller.onSetValue(ProtocolTables.groupT[selectedTrack], index);
                    // Choosing a router item also resets both filter frequencies to that item's
                    // entries in lowTypeFreqs and highTypeFreqs.
                    int lpfValue = EqMath.toCode(EqMath.lowTypeFreqs[index]);
                    OutputFragment.this.controller.onSetValue(ProtocolTables.groupI[selectedTrack], lpfValue);
                    int hpfValue = EqMath.toCode(EqMath.highTypeFreqs[index]);
                    OutputFragment.this.controller.onSetValue(ProtocolTables.groupK[selectedTrack], hpfValue);
                    OutputFragment.this.service.applyControl(selectedTrack, false);
                    break;
                case 3:
                    // The click handler cleared the toggle before it opened this dialog. The
                    // toggle is set on again only here, once a direction is picked. While the link
                    // is active, the router view is disabled until disableLink enables it again.
                    OutputFragment.this.linkToggle.setChecked(true);
                    switch (index) {
                        case 0:
                            CursorState.setMode(1);
                            break;
                        case 1:
                            CursorState.setMode(2);
                            break;
                    }
                    routerText.setEnabled(false);
                    OutputFragment.this.controller.onReset();
                    break;
            }
            // Refresh comes before dismiss, so the views show the new stored values when the
            // dialog closes. dismissListDialog also clears the reference.
            OutputFragment.this.refreshUi();
            OutputFragment.this.dismissListDialog();
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Views are matched by identity. A channel click selects that track, reloads all
            // controls for it, and only then calls controller.onSelect with the new index.
            int i = 0;
            while (i < OutputFragment.this.channelViews.length) {
                if (v == OutputFragment.this.channelViews[i]) {
                    OutputFragment.this.selectTrack(i);
                    OutputFragment.this.refreshUi();
                    OutputFragment.this.controller.onSelect(OutputFragment.this.selectedTrack);
                    break;
                }
                i++;
            }
            if (v == OutputFragment.this.muteToggle) {
                // Mute is stored in groupC as the boolToValue code and mirrored with parameter
                // type 0.
                boolean isMuted = OutputFragment.this.muteToggle.isChecked();
                OutputFragment.this.muteLayout.setSelected(isMuted);
                OutputFragment.this.controller.onSetValue(ProtocolTables.groupC[selectedTrack], EqMath.boolToValue(isMuted));
                notifyParamChanged(selectedTrack, 0, EqMath.boolToValue(isMuted));
            } else if (v == OutputFragment.this.phaseToggle) {
                // Phase and volume share the groupB value. The current level is kept through
                // rawToLevel and combined with the new flag, so changing phase never changes
                // volume.
                boolean isInverted = OutputFragment.this.phaseToggle.isChecked();
                int volGroup = ProtocolTables.groupB[selectedTrack];
                int blockCluster = EqMath.rawToLevel(OutputFragment.this.service.getBlockCluster(volGroup));
                int volumeValue = EqMath.combineFlag(isInverted, blockCluster);
                OutputFragment.this.controller.onSetValue(volGroup, volumeValue);
                notifyParamChanged(selectedTrack, 1, volumeValue);
            } else if (v == OutputFragment.this.routerText) {
                OutputFragment.this.showListDialog(2);
            } else if (v == OutputFragment.this.hpfFreqText) {
                OutputFragment.this.filterSide = 1;
                showFreqDialog();
                configureFreqDialog(OutputFragment.this.filterSide);
            } else if (v == OutputFragment.this.lpfFreqText) {
                OutputFragment.this.filterSide = 0;
                showFreqDialog();
                configureFreqDialog(OutputFragment.this.filterSide);
            } else if (v == OutputFragment.this.hpfTypeText) {
                OutputFragment.this.filterSide = 1;
                OutputFragment.this.showListDialog(0);
            } else if (v == OutputFragment.this.lpfTypeText) {
                OutputFragment.this.filterSide = 0;
                OutputFragment.this.showListDialog(0);
            } else if (v == OutputFragment.this.hpfRateText) {
                OutputFragment.this.filterSide = 1;
                OutputFragment.this.showListDialog(1);
            } else if (v == OutputFragment.this.lpfRateText) {
                OutputFragment.this.filterSide = 0;
                OutputFragment.this.showListDialog(1);
            } else if (v == OutputFragment.this.volumeUpButton) {
                // The stored level is 0 for silence, or the display value plus 40. For example,
                // stored 45 shows 5; one step up gives 6, which is stored as 46. The current phase
                // flag is read first so combineFlag can keep it.
                int volGroup = ProtocolTables.groupB[selectedTrack];
                boolean isInverted = EqMath.isInverted(OutputFragment.this.service.getBlockCluster(volGroup));
                int blockCluster = EqMath.rawToLevel(OutputFragment.this.service.getBlockCluster(volGroup));
                int actualVolume = blockCluster;
                if (blockCluster > 40) {
                    actualVolume = blockCluster - 40;
                }
                int value = actualVolume + 1;
                // The cap of 60 matches the highest display value. At 60 the stored level becomes
                // 100.
                if (value >= 60) {
                    value = 60;
                }
                OutputFragment.this.volumeSlider.setValue(value);
                OutputFragment.this.volumeText.setText(String.format("%d", value));
                // Display 0 is stored as 0, not as 40, so silence keeps its own value.
                if (value > 0) {
                    value += 40;
                }
                int volumeValue = EqMath.combineFlag(isInverted, value);
                OutputFragment.this.controller.onSetValue(volGroup, volumeValue);
                notifyParamChanged(selectedTrack, 1, volumeValue);
            } else if (v == OutputFragment.this.volumeDownButton) {
                // Stepping down stops at 0. For example, stored 41 shows 1, steps to 0, and is
                // written as 0 with the phase flag kept.
                int volGroup = ProtocolTables.groupB[selectedTrack];
                boolean isInverted = EqMath.isInverted(OutputFragment.this.service.getBlockCluster(volGroup));
                int blockCluster = EqMath.rawToLevel(OutputFragment.this.service.getBlockCluster(volGroup));
                int actualVolume = blockCluster;
                if (blockCluster > 40) {
                    actualVolume = blockCluster - 40;
                }
                if (actualVolume > 0) {
                    actualVolume--;
                }
                int value = actualVolume;
                OutputFragment.this.volumeSlider.setValue(actualVolume);
                OutputFragment.this.volumeText.setText(String.format("%d", actualVolume));
                if (value > 0) {
                    value += 40;
                }
                int volumeValue = EqMath.combineFlag(isInverted, value);
                OutputFragment.this.controller.onSetValue(volGroup, volumeValue);
                notifyParamChanged(selectedTrack, 1, volumeValue);
            } else if (v == OutputFragment.this.linkToggle) {
                // A ToggleButton has already flipped its state when onClick runs. Checked here
                // means the user just turned the link on. The toggle goes back off until a
                // direction is picked in dialog mode 3, so closing the dialog without a pick
                // leaves the link off.
                if (OutputFragment.this.linkToggle.isChecked()) {
                    OutputFragment.this.linkToggle.setChecked(false);
                    OutputFragment.this.showListDialog(3);
                } else {
                    OutputFragment.this.disableLink();
                    OutputFragment.this.refreshUi();
                }
            }
        }
    };

    /**
     * Only the filter frequency callback does any work. Band and Q changes have no effect in this
     * fragment.
     */
    EqValueListener filterListener = new EqValueListener() {
        @Override
        public void onBandFreqChanged(double freqHz) {
        }

        @Override
        public void onQChanged(double q) {
        }

        @Override
        public void onFilterFreqChanged(double freqHz) {
            // The chosen frequency in Hz is turned into a stored code by toCode. Side 0 writes
            // groupI and mirrors with type 2; side 1 writes groupK and mirrors with type 4. The
            // text refresh reads the value back from the service.
            int freqRaw = EqMath.toCode(freqHz);
            if (OutputFragment.this.filterSide == 0) {
                OutputFragment.this.controller.onSetValue(ProtocolTables.groupI[selectedTrack], freqRaw);
                OutputFragment.this.updateLpfFreqText();
                notifyParamChanged(selectedTrack, 2, freqRaw);
                return;
            }
            OutputFragment.this.controller.onSetValue(ProtocolTables.groupK[selectedTrack], freqRaw);
            OutputFragment.this.updateHpfFreqText();
            notifyParamChanged(selectedTrack, 4, freqRaw);
        }
    };

    /**
     * Uses the same mapping as the volume buttons. For example, knob value 10 is stored as 50 and
     * knob value 0 as 0. The phase flag in groupB is kept.
     */
    KnobValueListener volumeListener = new KnobValueListener() {
        @Override
        public void onValueChanged(int value) {
            OutputFragment.this.volumeText.setText(String.format("%d", value));
            int actualVolume = value;
            if (value > 0) {
                actualVolume = value + 40;
            }
            int volGroup = ProtocolTables.groupB[selectedTrack];
            boolean isInverted = EqMath.isInverted(OutputFragment.this.service.getBlockCluster(volGroup));
            int volumeValue = EqMath.combineFlag(isInverted, actualVolume);
            OutputFragment.this.controller.onSetValue(volGroup, volumeValue);
            notifyParamChanged(selectedTrack, 1, volumeValue);
        }
    };

    /**
     * dialogMode is set before the dialog can call back, because both callbacks branch on it. The
     * isAdded check keeps an already shown dialog from being shown a second time.
     */
    private void showListDialog(int mode) {
        dialogMode = mode;
        if (listDialog == null) {
            listDialog = new ListDialog();
            listDialog.setCallback(this.listListener);
        }
        if (!listDialog.isAdded()) {
            listDialog.show(getFragmentManager(), "dialog_style");
        }
    }

    /**
     * The reference is dropped so the next list is built from scratch for the new mode.
     */
    private void dismissListDialog() {
        if (listDialog != null) {
            listDialog.dismiss();
            listDialog = null;
        }
    }

    /**
     * The listener is attached only when the dialog is created. Later opens reuse the same
     * instance and listener.
     */
    private void showFreqDialog() {
        if (freqDialog == null) {
            freqDialog = new EqSettingDialog();
            freqDialog.setListener(filterListener);
        }
        if (!freqDialog.isAdded()) {
            freqDialog.show(getFragmentManager(), "dialog_style");
        }
    }

    /**
     * Must run after showFreqDialog, which creates freqDialog. setRange gets the value being
     * edited first and the opposite filter's value second: groupI then groupK for the low-pass
     * side, and the reverse for the high-pass side.
     */
    private void configureFreqDialog(int side) {
        freqDialog.setModeAndChannel(0, side);
        int currentFreqRaw;
        int otherFreqRaw;
        if (side == 0) {
            freqDialog.setTitles(getResources().getString(R.string.lpf_title), getResources().getStringArray(R.array.track_title)[selectedTrack]);
            currentFreqRaw = this.service.getBlockCluster(ProtocolTables.groupI[selectedTrack]);
            otherFreqRaw = this.service.getBlockCluster(ProtocolTables.groupK[selectedTrack]);
        } else {
            freqDialog.setTitles(getResources().getString(R.string.hpf_title), getResources().getStringArray(R.array.track_title)[selectedTrack]);
            currentFreqRaw = this.service.getBlockCluster(ProtocolTables.groupK[selectedTrack]);
            otherFreqRaw = this.service.getBlockCluster(ProtocolTables.groupI[selectedTrack]);
        }
        freqDialog.setRange(currentFreqRaw, otherFreqRaw);
    }

    /**
     * Maps a parameter type to a channel's id: 0 is mute (groupC), 1 is volume and phase (groupB),
     * 2 is low-pass frequency (groupI), 3 is low-pass slope (groupJ), 4 is high-pass frequency
     * (groupK), and 5 is high-pass slope (groupL). Any other type returns 0, which callers treat
     * as no parameter.
     */
    private int getParamId(int channel, int paramType) {
        switch (paramType) {
            case 0:
                return ProtocolTables.groupC[channel];
            case 1:
                return ProtocolTables.groupB[channel];
            case 2:
                return ProtocolTables.groupI[channel];
            case 3:
                return ProtocolTables.groupJ[channel];
            case 4:
                return ProtocolTables.groupK[channel];
            case 5:
                return ProtocolTables.groupL[channel];
            default:
                return 0;
        }
    }

    /**
     * This only applies when the cursor link is active. findPairedSlot returns -1 when the channel
     * has no partner, and then nothing is written.
     */
    private void syncLinkedChannel(int sourceChannel, int paramType, int value) {
        if (CursorState.isActive()) {
            int linkedChannelIndex = this.service.findPairedSlot(sourceChannel);
            if (linkedChannelIndex != -1) {
                int linkedParamId = getParamId(linkedChannelIndex, paramType);
                if (linkedParamId != 0) {
                    this.controller.onSetValue(linkedParamId, value);
                }
            }
        }
    }

    /**
     * Every interactive view shares the single clickListener, which tells them apart by identity.
     * The volume knob is added as a child fragment in layout_vol_1. commit only schedules that
     * transaction, so the knob is attached later, not right away.
     */
    private void bindViews(View rootView) {
        this.channelViews = new TextView[8];
        for (int i = 0; i < this.channelViews.length; i++) {
            this.channelViews[i] = (TextView) rootView.findViewById(channelIds[i]);
            this.channelViews[i].setOnClickListener(this.clickListener);
        }
        this.volumeUpButton = (Button) rootView.findViewById(R.id.btn_vol_add);
        this.volumeUpButton.setOnClickListener(this.clickListener);
        this.volumeDownButton = (Button) rootView.findViewById(R.id.btn_vol_sub);
        this.volumeDownButton.setOnClickListener(this.clickListener);

        this.muteLayout = (LinearLayout) rootView.findViewById(R.id.layout_mute);
        this.muteToggle = (ToggleButton) rootView.findViewById(R.id.btn_mute);
        this.muteToggle.setOnClickListener(this.clickListener);

        this.routerText = (TextView) rootView.findViewById(R.id.tv_router);
        this.routerText.setOnClickListener(this.clickListener);

        this.phaseToggle = (ToggleButton) rootView.findViewById(R.id.btn_phase);
        this.phaseToggle.setOnClickListener(this.clickListener);

        this.hpfFreqText = (TextView) rootView.findViewById(R.id.tv_hpf_freq);
        this.hpfFreqText.setOnClickListener(this.clickListener);
        this.hpfTypeText = (TextView) rootView.findViewById(R.id.tv_hpf_type);
        this.hpfTypeText.setOnClickListener(this.clickListener);
        this.hpfRateText = (TextView) rootView.findViewById(R.id.tv_hpf_rate);
        this.hpfRateText.setOnClickListener(this.clickListener);

        this.lpfFreqText = (TextView) rootView.findViewById(R.id.tv_lpf_freq);
        this.lpfFreqText.setOnClickListener(this.clickListener);
        this.lpfTypeText = (TextView) rootView.findViewById(R.id.tv_lpf_type);
        this.lpfTypeText.setOnClickListener(this.clickListener);
        this.lpfRateText = (TextView) rootView.findViewById(R.id.tv_lpf_rate);
        this.lpfRateText.setOnClickListener(this.clickListener);

        this.linkToggle = (ToggleButton) rootView.findViewById(R.id.btn_link);
        this.linkToggle.setOnClickListener(this.clickListener);

        this.volumeSlider = new KnobFragment(1, 60);
        this.volumeSlider.setListener(this.volumeListener);
        this.volumeText = (TextView) rootView.findViewById(R.id.tv_vol_1);
        android.support.v4.app.FragmentTransaction f_tran = getChildFragmentManager().beginTransaction();
        f_tran.add(R.id.layout_vol_1, this.volumeSlider);
        f_tran.commit();
    }

    /**
     * Writes only when the stored values differ, so no write is sent when they already match.
     */
    private void copyIfChanged(int sourceGroupId, int targetGroupId) {
        int sourceValue = this.service.getBlockCluster(sourceGroupId);
        if (sourceValue != this.service.getBlockCluster(targetGroupId)) {
            this.controller.onSetValue(targetGroupId, sourceValue);
        }
    }

    /**
     * Makes two independent mirror writes. One uses the fixed pair flags; for example, track 3
     * with linkPair2 nonzero also writes channel 2. The other uses syncLinkedChannel when the
     * cursor link is active. A value can therefore reach two other channels, or the same partner
     * twice.
     */
    private void notifyParamChanged(int sourceChannel, int paramType, int value) {
        // Mirror the change to the paired channel when that pair is linked
        int linkedChannel = -1;

        switch (sourceChannel) {
            case 0:
                if (this.linkPair1 != 0) linkedChannel = 1;
                break;
            case 1:
                if (this.linkPair1 != 0) linkedChannel = 0;
                break;
            case 2:
                if (this.linkPair2 != 0) linkedChannel = 3;
                break;
            case 3:
                if (this.linkPair2 != 0) linkedChannel = 2;
                break;
            case 4:
                if (this.linkPair3 != 0) linkedChannel = 5;
                break;
            case 5:
                if (this.linkPair3 != 0) linkedChannel = 4;
                break;
            case 6:
                if (this.linkPair4 != 0) linkedChannel = 7;
                break;
            case 7:
                if (this.linkPair4 != 0) linkedChannel = 6;
                break;
        }

        if (linkedChannel != -1) {
            int linkedParamId = getParamId(linkedChannel, paramType);
            if (linkedParamId != 0) {
                this.controller.onSetValue(linkedParamId, value);
            }
        }

        syncLinkedChannel(sourceChannel, paramType, value);
    }

    /**
     * Reads the high-pass frequency code from groupK and shows it, converted through rawToFreq,
     * with formatValue's second argument set to 1. The low-pass text uses 0.
     */
    private void updateHpfFreqText() {
        int hpfFreqRaw = this.service.getBlockCluster(ProtocolTables.groupK[selectedTrack]);
        double hpfFreq = EqMath.rawToFreq(hpfFreqRaw);
        this.hpfFreqText.setText(EqMath.formatValue(hpfFreq, 1));
    }

    private void updateHpfFilter() {
        // This reads the HPF slope and loads it into hpfType and hpfRate, the same fields
        // onItemClick uses when filterSide is 1.
        int hpfSlopeRaw = this.service.getBlockCluster(ProtocolTables.groupL[selectedTrack]);

        // Linear search for the position of the stored slope code in highFilterCodes.
        int freqIndex = 0;
        while (freqIndex < EqMath.highFilterCodes.length) {
            if (hpfSlopeRaw == EqMath.highFilterCodes[freqIndex]) {
                break;
            }
            freqIndex++;
        }
        // Unknown values fall back to the first entry
        if (freqIndex >= EqMath.highFilterCodes.length) {
            freqIndex = 0;
        }
        // Splits the position into a type and a rate. Positions 0 to 8 give type 0, 9 to 17 give
        // type 1, and 18 and above give type 2. For example, position 12 gives type 1 with rate 3,
        // and position 20 gives type 2 with rate 2.
        int typeIndex = 0;
        if (freqIndex < 0 || freqIndex >= 9) {
            if (freqIndex < 9 || freqIndex >= 18) {
                typeIndex = 2;
                freqIndex -= 18;
            } else {
                typeIndex = 1;
                freqIndex -= 9;
            }
        }
        this.hpfType = typeIndex;
        this.hpfTypeText.setText(getResources().getStringArray(R.array.filter_type)[this.hpfType]);
        this.hpfRate = freqIndex;
        this.hpfRateText.setText(getResources().getStringArray(R.array.filter_rate)[this.hpfRate]);
    }

    private void updateLpfFreqText() {
        int lpfFreqRaw = this.service.getBlockCluster(ProtocolTables.groupI[selectedTrack]);
        double lpfFreq = EqMath.rawToFreq(lpfFreqRaw);
        this.lpfFreqText.setText(EqMath.formatValue(lpfFreq, 0));
    }

    private void updateLpfFilter() {
        // This reads the LPF slope and loads it into lpfType and lpfRate, the same fields
        // onItemClick uses when filterSide is 0.
        int lpfSlopeRaw = this.service.getBlockCluster(ProtocolTables.groupJ[selectedTrack]);

        // Same search and split as updateHpfFilter, applied to lowFilterCodes and the groupJ
        // value.
        int freqIndex = 0;
        while (freqIndex < EqMath.lowFilterCodes.length) {
            if (lpfSlopeRaw == EqMath.lowFilterCodes[freqIndex]) {
                break;
            }
            freqIndex++;
        }
        // Unknown values fall back to the first entry
        if (freqIndex >= EqMath.lowFilterCodes.length) {
            freqIndex = 0;
        }
        int typeIndex = 0;
        if (freqIndex < 0 || freqIndex >= 9) {
            if (freqIndex < 9 || freqIndex >= 18) {
                typeIndex = 2;
                freqIndex -= 18;
            } else {
                typeIndex = 1;
                freqIndex -= 9;
            }
        }
        this.lpfType = typeIndex;

        this.lpfTypeText.setText(getResources().getStringArray(R.array.filter_type)[this.lpfType]);
        this.lpfRate = freqIndex;

        this.lpfRateText.setText(getResources().getStringArray(R.array.filter_rate)[this.lpfRate]);
    }

    /**
     * The one stored mute value drives both the toggle and the highlight on the surrounding
     * layout.
     */
    private void updateMuteState() {
        int muteRaw = this.service.getBlockCluster(ProtocolTables.groupC[selectedTrack]);
        this.muteToggle.setChecked(EqMath.isOn(muteRaw));
        this.muteLayout.setSelected(EqMath.isOn(muteRaw));
    }

    /**
     * Phase is read from the groupB value, the same one that holds the volume level.
     */
    private void updatePhaseState() {
        int phaseRaw = this.service.getBlockCluster(ProtocolTables.groupB[selectedTrack]);
        this.phaseToggle.setChecked(EqMath.isInverted(phaseRaw));
    }

    /**
     * The stored router value is used directly as a position in ch_router_item, so it must fall
     * inside that array.
     */
    private void updateRouterText() {
        int routerRaw = this.service.getBlockCluster(ProtocolTables.groupT[selectedTrack]);
        this.routerText.setText(getResources().getTextArray(R.array.ch_router_item)[routerRaw]);
    }

    /**
     * Clears the first TimingConfig.channelCount views, then highlights the selected track. When
     * the cursor link is active, the paired slot from the service is highlighted too.
     */
    private void updateChannelSelection() {
        for (int i = 0; i < TimingConfig.channelCount; i++) {
            this.channelViews[i].setSelected(false);
        }
        this.channelViews[this.selectedTrack].setSelected(true);

        if (CursorState.isActive()) {
            int linkedCursorChannel = this.service.findPairedSlot(this.selectedTrack);
            if (linkedCursorChannel != -1) {
                this.channelViews[linkedCursorChannel].setSelected(true);
            }
        }
    }

    /**
     * Reverses the stored volume mapping for display. Stored 46 shows 6, and stored 0 shows 0.
     */
    private void updateVolumeDisplay() {
        int volumeRaw = this.service.getBlockCluster(ProtocolTables.groupB[selectedTrack]);
        int volumeValue = EqMath.rawToLevel(volumeRaw);
        if (volumeValue > 40) {
            volumeValue -= 40;
        }
        this.volumeSlider.setValue(volumeValue);
        this.volumeText.setText(String.format("%d", volumeValue));
    }

    /**
     * Always writes, even when the target already holds the source value.
     */
    private void copyParam(int sourceGroupId, int targetGroupId) {
        this.controller.onSetValue(targetGroupId, this.service.getBlockCluster(sourceGroupId));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Also selects track 0, which reads channelViews and the service. Views must already be bound
     * and the service set before this call.
     */
    public void setService(BTService service) {
        this.service = service;
        selectTrack(0);
    }

    /**
     * Reverses a mode 3 pick: the toggle goes off, the cursor mode returns to 0, and the router
     * view is enabled again.
     */
    public void disableLink() {
        this.linkToggle.setChecked(false);
        CursorState.setMode(0);
        routerText.setEnabled(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_output, container, false);
        bindViews(v);
        return v;
    }

    public void setController(ControlCallback controller) {
        this.controller = controller;
    }

    /**
     * The setLinkPair methods have effect only through notifyParamChanged, on the next edit. They
     * change no view by themselves.
     */
    public void setLinkPair4(int linkIndex) {
        this.linkPair4 = linkIndex;
    }

    public void setLinkPair1(int linkIndex) {
        this.linkPair1 = linkIndex;
    }

    @Override
    public void onDestroy() {
        // The controller is cleared before super.onDestroy() runs. Any later callback would then find
        // controller set to null.
        this.controller = null;
        super.onDestroy();
    }

    public void setLinkPair2(int linkIndex) {
        this.linkPair2 = linkIndex;
    }

    public void setLinkPair3(int linkIndex) {
        this.linkPair3 = linkIndex;
    }

    /**
     * Copies the volume and phase value every time, and the mute value only when it differs.
     * Filters and routing are not copied.
     */
    public void copyLinkedParams(int sourceTrack, int targetTrack) {
        copyParam(ProtocolTables.groupB[sourceTrack], ProtocolTables.groupB[targetTrack]);
        copyIfChanged(ProtocolTables.groupC[sourceTrack], ProtocolTables.groupC[targetTrack]);
    }

    /**
     * Updates only the channel highlight. Callers that need the other controls updated call
     * refreshUi afterward, as the channel click does.
     */
    public void selectTrack(int trackIndex) {
        this.selectedTrack = trackIndex;
        updateChannelSelection();
    }

    /**
     * Reloads every control for selectedTrack from the service. The link toggle follows
     * CursorState, so a link set elsewhere shows up here too.
     */
    public void refreshUi() {
        updateVolumeDisplay();
        updateMuteState();
        updatePhaseState();
        updateRouterText();
        updateHpfFreqText();
        updateLpfFreqText();
        updateHpfFilter();
        updateLpfFilter();
        updateChannelSelection();
        this.linkToggle.setChecked(CursorState.isActive());
    }
}
