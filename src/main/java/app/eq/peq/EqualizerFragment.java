/*
 * Runs the equalizer screen for one track at a time, with a chart child fragment, a setup child
 * fragment, track radios, band type views, and bypass, reset and link controls. Each edit builds a
 * register address from a per-track ProtocolTables base, with per-band groups stepping 4 per band.
 * It writes through paramWriter.onPointMoved and reads current codes back with
 * btService.getBlockCluster. sendParam then copies the write to a partner track when a linkPair
 * flag is set or when CursorState reports an active pairing. trackIndex, bandIndex, filterSlot and
 * dialogMode are shared state that listeners set before opening the value or list dialogs, whose
 * callbacks write with those same indices. setService needs the child fragments that bindViews
 * creates, and paramWriter must be set before any edit because every write goes through it.
 */
package app.eq.peq;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.dialog.EqSettingDialog;
import app.dialog.EqValueListener;
import app.dialog.ListDialog;
import app.dialog.ListDialogCallback;
import app.dialog.MessageCallback;
import app.dialog.MessageDialog;
import app.usb.protocol.ProtocolTables;
import app.usb.protocol.TimingConfig;
import app.usb.storage.EqMath;
import com.bravevel.rainbow_application_300.R;
import com.bravevel.rainbow_application_300.service.BTService;
import com.bravevel.rainbow_application_300.service.CursorState;

public class EqualizerFragment extends android.support.v4.app.Fragment {

    /**
     * Layout ids of the eight track radios in track order; bindViews binds entry i to track i.
     */
    private static final int[] radioIds = new int[]{
            R.id.rd_ch1, R.id.rd_ch2, R.id.rd_ch3, R.id.rd_ch4,
            R.id.rd_ch5, R.id.rd_ch6, R.id.rd_ch7, R.id.rd_ch8
    };

    /**
     * Track whose parameters are shown and edited; every address built here uses it as the row
     * into the ProtocolTables arrays.
     */
    private int trackIndex = 0;
    /**
     * Nonzero links tracks 0 and 1, so sendParam mirrors each write on either one to the other;
     * linkPair1, linkPair2 and linkPair3 do the same for tracks 2-3, 4-5 and 6-7.
     */
    private int linkPair0 = 0;
    private int linkPair1 = 0;
    private int linkPair2 = 0;
    private int linkPair3 = 0;

    /**
     * Band picked through onBandSelected; gain, frequency, Q and type writes all target it, at
     * offset bandIndex * 4 from the track's group base.
     */
    private int bandIndex;
    /**
     * Which list the shared ListDialog shows: 0 filter type, 1 filter rate, 2 limiter release, 4
     * link direction; onListEmpty and onItemClick branch on it.
     */
    private int dialogMode;
    /**
     * One listener for every button, text view and radio bound in bindViews; it matches the
     * clicked view by identity.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Loops up to channelCount, the number of visible track radios; radios at or past it are
            // hidden in bindViews.
            for (int i = 0; i < TimingConfig.channelCount; i++) {
                if (v == trackRadios[i]) {
                    // Selecting a track makes the children re-read that track through refreshUi
                    // before paramWriter is told which track is active.
                    selectTrack(i);
                    refreshUi();
                    paramWriter.onModeChanged(trackIndex);
                }
            }

            // The three type views write band type codes 7, 5 and 6; updateBandLabel maps them
            // back and treats any code other than 5 or 6 as the P type.
            if (v == tvTypeP) {
                setBandValue(7);
            } else if (v == tvTypeH) {
                setBandValue(5);
            } else if (v == tvTypeL) {
                setBandValue(6);
            } else if (v == btnBack) {
                paramWriter.onChanged();
            } else if (v == btnLink) {
                // The click has already flipped the toggle, so checked here means link was off;
                // the toggle is set back and only turns on when a direction is picked in list mode
                // 4.
                if (btnLink.isChecked()) {
                    btnLink.setChecked(false);
                    showListDialog(4);
                } else {
                    // Turning link off sets CursorState mode 0; refreshUi then leaves only the
                    // current track's radio checked.
                    disableLink();
                    refreshUi();
                }
            } else if (v == btnEqPass) {
                // The toggle's new state is the request: checked flattens every gain of the track,
                // unchecked writes back the saved gains.
                applyEqPass(btnEqPass.isChecked());
            } else if (v == btnEqReset) {
                // Request code 0 is the only code messageListener acts on, and only when
                // confirmed.
                showMessageDialog(0, getResources().getString(R.string.eq_reset_title));
            }
        }
    };

    /**
     * Derives bypass from the data: it counts as on only when every band gain of the current track
     * equals the code for 0.0. The first differing band turns it off and saves all gains as the
     * restore point. Example: with 10 bands and band 4 boosted, the loop stops at i = 4, unchecks
     * the toggle and saves all 10 gains.
     */
    private void syncBypassState() {
        for (int i = 0; i < TimingConfig.bandCount; i++) {
            int addr = ProtocolTables.groupG[trackIndex] + i * 4;
            if (btService.getBlockCluster(addr) != EqMath.toRawCode(0.0)) {
                setupFragment.setEqPass(false);
                btnEqPass.setChecked(false);
                saveTrackState(trackIndex);
                return;
            }
        }
        // Reaching here leaves savedValues untouched, so a flattened track does not overwrite the
        // gains a later unbypass restores.
        setupFragment.setEqPass(true);
        btnEqPass.setChecked(true);
    }

    private Button btnBack;
    private BTService btService;
    /**
     * Empty implementation; nothing here acts on the chart's callbacks.
     */
    ChartFragmentListener chartListener = new ChartFragmentListener() {
    };
    private ChartFragment chartFragment;
    private EqSettingDialog valueDialog;
    /**
     * Receives values from the numeric EqSettingDialog; each handler writes for the current
     * trackIndex and bandIndex, refreshes the children and mirrors through sendParam.
     */
    EqValueListener valueListener = new EqValueListener() {
        @Override
        public void onQChanged(double value) {
            int baseAddr = ProtocolTables.groupH[trackIndex] + 4 * bandIndex;
            double scaled = EqMath.toScaled(value);
            double scale = EqMath.gainScale;
            boolean highBit = EqMath.powerFlag;
            int finalValue;
            // When powerFlag is set the device expects bit 15 (0x8000) set on Q codes;
            // showBandQDialog masks it off again when reading.
            if (highBit) {
                // The cast truncates toward zero, so a quotient of 300.7 becomes 300, and 300 |
                // 0x8000 gives 33068.
                finalValue = (int) (scaled / scale) | 0x8000;
            } else {
                finalValue = (int) (scaled / scale);
            }

            // Parameter type 2 in sendParam maps to groupH, the same address family as baseAddr,
            // on the partner track.
            paramWriter.onPointMoved(baseAddr, finalValue);
            setupFragment.refreshBandQ();
            chartFragment.refreshBand();
            sendParam(trackIndex, 2, bandIndex, finalValue);
        }

        @Override
        public void onBandFreqChanged(double value) {
            int baseAddr = ProtocolTables.groupF[trackIndex] + 4 * bandIndex;
            // The dialog delivers a double that EqMath.toCode turns into a device code; the setup
            // fragment's onBandFreqChanged receives an already coded int instead.
            int finalValue = EqMath.toCode(value);
            paramWriter.onPointMoved(baseAddr, finalValue);
            setupFragment.refreshBandFreq();
            chartFragment.refreshBand();
            sendParam(trackIndex, 1, bandIndex, finalValue);
        }

        @Override
        public void onFilterFreqChanged(double value) {
            int finalValue = EqMath.toCode(value);

            // filterSlot was set by the setup callback that opened the dialog: 0 stores the
            // frequency in groupI (sendParam type 4), any other value in groupK (type 6).
            if (filterSlot == 0) {
                int baseAddr = ProtocolTables.groupI[trackIndex];
                paramWriter.onPointMoved(baseAddr, finalValue);
                setupFragment.refreshFilterUi();
                chartFragment.refreshTracers();
                sendParam(trackIndex, 4, 0, finalValue);
            } else {
                int baseAddr = ProtocolTables.groupK[trackIndex];
                paramWriter.onPointMoved(baseAddr, finalValue);
                setupFragment.refreshFilterUi();
                chartFragment.refreshTracers();
                sendParam(trackIndex, 6, 0, finalValue);
            }
        }
    };
    /**
     * Filter being edited, as passed by the setup fragment; it persists between dialogs, so
     * valueListener and listDialogListener both use the last one clicked.
     */
    private int filterSlot;

    /**
     * Maps a sendParam parameter type to an address on a track. Types 0 to 3 are per band and step
     * 4 per band, so type 1 with band 3 gives groupF[track] + 12. Types 4 to 10 have one address
     * per track and ignore band. Any other type returns 0, which callers treat as no write.
     */
    private int addressFor(int track, int paramType, int band) {
        switch (paramType) {
            case 0:
                return ProtocolTables.groupG[track] + band * 4;
            case 1:
                return ProtocolTables.groupF[track] + band * 4;
            case 2:
                return ProtocolTables.groupH[track] + band * 4;
            case 3:
                return ProtocolTables.groupE[track] + band * 4;
            case 4:
                return ProtocolTables.groupI[track];
            case 5:
                return ProtocolTables.groupJ[track];
            case 6:
                return ProtocolTables.groupK[track];
            case 7:
                return ProtocolTables.groupL[track];
            case 8:
                return ProtocolTables.groupM[track];
            case 9:
                return ProtocolTables.groupN[track];
            case 10:
                return ProtocolTables.groupO[track];
            default:
                return 0;
        }
    }

    /**
     * Second mirror path: while CursorState reports an active link, the write is copied to the
     * slot btService pairs with track, and -1 means no pair. Only the writer is called, so the
     * copy is not mirrored again.
     */
    private void writeLinkedTrack(int track, int paramType, int slot, int value) {
        if (!CursorState.isActive()) {
            return;
        }
        int busSlot = btService.findPairedSlot(track);
        if (busSlot == -1) {
            return;
        }
        int addr = addressFor(busSlot, paramType, slot);
        if (addr != 0) {
            paramWriter.onPointMoved(addr, value);
        }
    }

    /**
     * Opens or reuses the one list dialog; dialogMode changes even when the dialog is already
     * showing, so the next pick is handled under the new mode.
     */
    private void showListDialog(int mode) {
        dialogMode = mode;
        if (listDialog == null) {
            listDialog = new ListDialog();
            listDialog.setCallback(listDialogListener);
        }
        if (!listDialog.isAdded()) {
            listDialog.show(getFragmentManager(), "dialog_style");
        }
    }

    // Runs the second half of a confirmed reset; what is still pending is removed at destroy.
    private final Handler resetHandler = new Handler();
    /**
     * Handles answers from the message dialog. A confirmed reset runs in two steps: gains flatten
     * at once, while frequency, Q and type defaults follow one second later.
     */
    MessageCallback messageListener = new MessageCallback() {
        @Override
        public void onResult(int requestCode, boolean confirmed) {
            EqualizerFragment.this.dismissMessageDialog();
            if (requestCode == 0) {
                if (confirmed) {
                    // Copied into a final local so the delayed runnable can capture it.
                    final int track = trackIndex;
                    flattenTrack(track);

                    resetHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Uses the track that was confirmed, even if another track was
                            // chosen within that second.
                            applyDefaultTrack(track);
                            saveTrackState(track);

                            refreshUi();
                        }
                    }, 1000L);

                }
            }
        }
    };
    /**
     * Created in showListDialog and nulled by dismissListDialog, so each opening after a dismissal
     * builds a new instance with the callback set again.
     */
    private ListDialog listDialog;
    /**
     * Callbacks from EqSetupFragment: click handlers open dialogs, and change handlers write an
     * already coded value for the current track and mirror it through sendParam.
     */
    MainEqListener setupListener = new MainEqListener() {
        @Override
        public void onFilterFreqClick(int index) {
            filterSlot = index;
            // showValueDialog must run first, because showFilterDialog configures valueDialog and
            // the dialog is created there on first use; onBandFreqClick and onBandQClick keep the
            // same order.
            showValueDialog();
            showFilterDialog(index);
        }

        @Override
        public void onFilterTypeClick(int index) {
            filterSlot = index;
            chartFragment.selectTracer(filterSlot);
            chartFragment.refreshTracers();
            // filterSlot must be set before the list opens, because onListEmpty picks the title
            // and onItemClick picks groupJ or groupL from it.
            showListDialog(0);
        }

        @Override
        public void onLimiterReleaseClick() {
            showListDialog(2);
        }

        @Override
        public void onFilterRateClick(int index) {
            filterSlot = index;
            chartFragment.selectTracer(filterSlot);
            chartFragment.refreshTracers();
            showListDialog(1);
        }

        @Override
        public void onLimiterSelected() {
            // The limiter view shows neither band nor filter markers on the chart.
            chartFragment.hideBands();
            chartFragment.hideTracers();
            updateBandLabel();
        }

        @Override
        public void onBandFreqClick(int band) {
            showValueDialog();
            showBandFrequencyDialog();
        }

        @Override
        public void onBandSelected(int band) {
            chartFragment.hideTracers();
            bandIndex = band;
            chartFragment.selectBand(band);

            updateBandLabel();
        }

        @Override
        public void onLimiterReplyTimeChanged(int value) {
            // Goes to groupN, which is parameter type 9 in sendParam.
            int addr = ProtocolTables.groupN[trackIndex];
            paramWriter.onPointMoved(addr, value);
            sendParam(trackIndex, 9, 0, value);
        }

        @Override
        public void onBandQClick(int band) {
            showValueDialog();
            showBandQDialog();
        }

        @Override
        public void onLowFilterFreqChanged(int value) {
            // The value is already coded and goes to groupI (type 4) without EqMath conversion.
            int addr = ProtocolTables.groupI[trackIndex];
            paramWriter.onPointMoved(addr, value);
            chartFragment.refreshTracers();
            sendParam(trackIndex, 4, 0, value);
        }

        @Override
        public void onEqPassChanged(boolean bypassOn) {
            applyEqPass(bypassOn);
        }

        @Override
        public void onBandGainChanged(int code) {
            // Writes the gain of the current bandIndex.
            int addr = ProtocolTables.groupG[trackIndex] + bandIndex * 4;
            paramWriter.onPointMoved(addr, code);
            chartFragment.refreshBand();
            // Recomputes the bypass toggle after every gain change; a non-flat band turns bypass
            // off and saves the gains as the new restore point.
            syncBypassState();
            sendParam(trackIndex, 0, bandIndex, code);
        }

        @Override
        public void onPeqModeChanged(int peqMode) {
            chartFragment.setEqMode(peqMode);
        }

        @Override
        public void onFilterSelected(int filter) {
            filterSlot = filter;
            chartFragment.hideBands();
            chartFragment.selectTracer(filterSlot);
            chartFragment.refreshTracers();

            updateBandLabel();
        }

        @Override
        public void onEqResetClick() {
            showMessageDialog(0, getResources().getString(R.string.eq_reset_title));
        }

        @Override
        public void onBandFreqChanged(int code) {
            int addr = ProtocolTables.groupF[trackIndex] + bandIndex * 4;
            paramWriter.onPointMoved(addr, code);
            chartFragment.refreshBand();
            sendParam(trackIndex, 1, bandIndex, code);
        }

        @Override
        public void onHighFilterFreqChanged(int value) {
            // Goes to groupK, parameter type 6, matching onFilterFreqChanged for slot 1.
            int addr = ProtocolTables.groupK[trackIndex];
            paramWriter.onPointMoved(addr, value);
            chartFragment.refreshTracers();
            sendParam(trackIndex, 6, 0, value);
        }

        @Override
        public void onLimiterThresholdChanged(int value) {
            // Goes to groupM, which is parameter type 8 in sendParam.
            int addr = ProtocolTables.groupM[trackIndex];
            paramWriter.onPointMoved(addr, value);
            sendParam(trackIndex, 8, 0, value);
        }

        @Override
        public void onBandQChanged(int code) {
            int addr = ProtocolTables.groupH[trackIndex] + bandIndex * 4;

            // Same encoding as onQChanged: divide by EqMath.gainScale, then set bit 15 when
            // powerFlag is set.
            int front = (int) (code / EqMath.gainScale);
            int value;
            if (EqMath.powerFlag) {
                // The cast has already truncated, so a quotient of 300.5 becomes 300 before bit 15
                // is added.
                value = front | 0x8000;
            } else {
                value = front;
            }

            paramWriter.onPointMoved(addr, value);
            chartFragment.refreshBand();

            sendParam(trackIndex, 2, bandIndex, value);
        }
    };
    /**
     * Child fragment with the parameter controls; bindViews creates it and sets setupListener as
     * its callback.
     */
    private EqSetupFragment setupFragment;
    /**
     * Dismisses the list dialog and drops the reference, so a later showListDialog builds a new
     * one.
     */
    private void dismissListDialog() {
        android.support.v4.app.DialogFragment dialog = this.listDialog;
        if (dialog != null) {
            dialog.dismiss();
            this.listDialog = null;
        }
    }

    private void dismissMessageDialog() {
        android.support.v4.app.DialogFragment dialog = this.messageDialog;
        if (dialog != null) {
            dialog.dismiss();
            this.messageDialog = null;
        }
    }

    /**
     * Reuses one non-cancelable dialog; request code and message are applied on every call, also
     * while it is showing, so the latest call wins.
     */
    private void showMessageDialog(int requestCode, String s) {
        if (messageDialog == null) {
            messageDialog = new MessageDialog();
            messageDialog.setCallback(messageListener);
            messageDialog.setCancelable(false);
        }
        if (!messageDialog.isAdded()) {
            messageDialog.show(getFragmentManager(), "message_dialog");
        }

        messageDialog.setRequestCode(requestCode);
        messageDialog.setMessage(s);
    }

    // Gain codes kept per track and band, restored when EQ bypass is turned off.
    private int[] savedValues = new int[0xf8];
    private ToggleButton btnEqPass;
    private Button btnEqReset;
    private ToggleButton btnLink;
    private EqControlListener paramWriter;
    /**
     * Always eight entries, one per radioIds id; only the first channelCount are visible and
     * looped over.
     */
    private RadioButton[] trackRadios;
    /**
     * Bound to clickListener, but onClick has no branch for it, so its clicks trigger nothing.
     */
    private TextView tvBypassCover;
    private TextView tvEqNum;
    private TextView tvTypeH;

    private TextView tvTypeL;
    private TextView tvTypeP;
    private MessageDialog messageDialog;
    /**
     * Unchecks every visible radio and checks the current track; while CursorState reports a link
     * the paired slot is checked too, so two radios can be checked at once.
     */
    private void updateTrackRadios() {
        for (int i = 0; i < TimingConfig.channelCount; i++) {
            trackRadios[i].setChecked(false);
        }
        trackRadios[trackIndex].setChecked(true);
        if (CursorState.isActive()) {
            int busSlot = btService.findPairedSlot(trackIndex);
            if (busSlot != -1) {
                trackRadios[busSlot].setChecked(true);
            }
        }
    }

    /**
     * Shows the band number counted from one, so bandIndex 0 reads "EQ-1", and highlights exactly
     * one type view from the band's groupE code. Does nothing outside PEQ parameter mode.
     */
    private void updateBandLabel() {
        if (!setupFragment.isPeqParamMode()) {
            return;
        }
        tvEqNum.setText(String.format("EQ-%d", bandIndex + 1));
        int paramVal = btService.getBlockCluster(ProtocolTables.groupE[trackIndex] + bandIndex * 4);
        tvTypeP.setSelected(false);
        tvTypeH.setSelected(false);
        tvTypeL.setSelected(false);
        TextView tv;
        if (paramVal == 5) {
            tv = tvTypeH;
        } else if (paramVal == 6) {
            tv = tvTypeL;
        } else {
            tv = tvTypeP;
        }
        tv.setSelected(true);
    }

    private void updateSetup() {
    }

    /**
     * Copies gain, frequency, Q and type for every band, plus groupI to groupL, from one track to
     * another, writing only values that differ. Limiter addresses groupM to groupO are not copied,
     * and nothing is mirrored through sendParam.
     */
    public void copyTrack(int srcTrack, int dstTrack) {
        for (int i = 0; i < TimingConfig.bandCount; i++) {
            copyParam(ProtocolTables.groupG[srcTrack] + i * 4, ProtocolTables.groupG[dstTrack] + i * 4);
            copyParam(ProtocolTables.groupF[srcTrack] + i * 4, ProtocolTables.groupF[dstTrack] + i * 4);
            copyParam(ProtocolTables.groupH[srcTrack] + i * 4, ProtocolTables.groupH[dstTrack] + i * 4);
            copyParam(ProtocolTables.groupE[srcTrack] + i * 4, ProtocolTables.groupE[dstTrack] + i * 4);
        }
        copyParam(ProtocolTables.groupI[srcTrack], ProtocolTables.groupI[dstTrack]);
        copyParam(ProtocolTables.groupJ[srcTrack], ProtocolTables.groupJ[dstTrack]);
        copyParam(ProtocolTables.groupK[srcTrack], ProtocolTables.groupK[dstTrack]);
        copyParam(ProtocolTables.groupL[srcTrack], ProtocolTables.groupL[dstTrack]);
    }

    /**
     * Sets each band gain of a track to the code for 0.0, writing and mirroring only bands whose
     * current code differs, so flat bands cause no writes.
     */
    private void flattenTrack(int track) {
        for (int band = 0; band < TimingConfig.bandCount; band++) {
            int addr = ProtocolTables.groupG[track] + band * 4;
            int flat = EqMath.toRawCode(0.0);
            if (btService.getBlockCluster(addr) != flat) {
                paramWriter.onPointMoved(addr, flat);
                sendParam(track, 0, band, flat);
            }
        }
    }

    /**
     * Writes default frequency, Q and type to every band of a track, comparing each against the
     * current code first so unchanged addresses are neither written nor mirrored.
     */
    private void applyDefaultTrack(int track) {
        for (int band = 0; band < TimingConfig.bandCount; band++) {
            int value;
            int addr = ProtocolTables.groupF[track] + band * 4;
            // 10 and 15 bands pick their own frequency
            // offset table, any other count uses offsetsC.
            if (TimingConfig.bandCount == 10) {
                // offsetsA[band] picks an entry of frequencyCodes, which toCode turns into a
                // device code; offsetsB and offsetsC work the same way.
                value = EqMath.toCode(EqMath.frequencyCodes[TimingConfig.offsetsA[band]]);
            } else if (TimingConfig.bandCount == 15) {
                value = EqMath.toCode(EqMath.frequencyCodes[TimingConfig.offsetsB[band]]);
            } else {
                value = EqMath.toCode(EqMath.frequencyCodes[TimingConfig.offsetsC[band]]);
            }

            if (btService.getBlockCluster(addr) != value) {
                paramWriter.onPointMoved(addr, value);
                sendParam(track, 1, band, value);
            }

            // Same Q encoding as onQChanged, with scaleB when powerFlag is set and scaleA
            // otherwise.
            addr = ProtocolTables.groupH[track] + band * 4;
            if (EqMath.powerFlag) {
                value = (int) ((EqMath.toScaled(TimingConfig.scaleB) / EqMath.gainScale)) | 0x8000;
            } else {
                value = (int) (EqMath.toScaled(TimingConfig.scaleA) / EqMath.gainScale);
            }

            if (btService.getBlockCluster(addr) != value) {
                paramWriter.onPointMoved(addr, value);
                sendParam(track, 2, band, value);
            }

            addr = ProtocolTables.groupE[track] + band * 4;
            // Code 7 is what the P type view writes, so reset bands show as the P type.
            if (btService.getBlockCluster(addr) != 7) {
                paramWriter.onPointMoved(addr, 7);
                sendParam(track, 3, band, 7);
            }
        }
    }

    /**
     * Filter codes in groupJ and groupL get the first table entry unconditionally and are not
     * mirrored. The track's groupT value then indexes both filter frequency tables, and groupI and
     * groupK are written and mirrored only when they differ.
     */
    private void applyDefaultFilter(int track) {
        paramWriter.onPointMoved(ProtocolTables.groupJ[track], EqMath.lowFilterCodes[0]);
        paramWriter.onPointMoved(ProtocolTables.groupL[track], EqMath.highFilterCodes[0]);
        int index = btService.getBlockCluster(ProtocolTables.groupT[track]);
        int freq = EqMath.toCode(EqMath.lowTypeFreqs[index]);
        int addr = ProtocolTables.groupI[track];
        if (btService.getBlockCluster(addr) != freq) {
            paramWriter.onPointMoved(addr, freq);
            sendParam(track, 4, 0, freq);
        }
        int code = EqMath.toCode(EqMath.highTypeFreqs[index]);
        addr = ProtocolTables.groupK[track];
        if (btService.getBlockCluster(addr) != code) {
            paramWriter.onPointMoved(addr, code);
            sendParam(track, 6, 0, code);
        }
    }

    /**
     * Written unconditionally and without sendParam, so linked tracks do not receive these
     * defaults.
     */
    private void applyDefaultLimiter(int track) {
        int addr = ProtocolTables.groupM[track];
        paramWriter.onPointMoved(addr, 200);
        addr = ProtocolTables.groupN[track];
        paramWriter.onPointMoved(addr, 3);
    }

    /**
     * Stores the current gain codes at track * bandCount + band; with 10 bands, track 2 band 3
     * lands in slot 23. restoreSavedTrack reads the same slots.
     */
    private void saveTrackState(int track) {
        for (int i = 0; i < TimingConfig.bandCount; i++) {
            int addr = ProtocolTables.groupG[track] + i * 4;
            int value = btService.getBlockCluster(addr);
            savedValues[(track * TimingConfig.bandCount) + i] = value;
        }
    }

    private void resetTrackState(int track) {
    }

    /**
     * Writes and mirrors every saved gain without comparing against the current codes.
     */
    private void restoreSavedTrack(int track) {
        for (int band = 0; band < TimingConfig.bandCount; band++) {
            int addr = ProtocolTables.groupG[track] + band * 4;
            int value = savedValues[(track * TimingConfig.bandCount) + band];
            paramWriter.onPointMoved(addr, value);
            sendParam(track, 0, band, value);
        }
    }

    /**
     * Reads both addresses and writes the destination only when it differs from the source.
     */
    private void copyParam(int srcAddr, int dstAddr) {
        int srcVal = btService.getBlockCluster(srcAddr);
        if (srcVal != btService.getBlockCluster(dstAddr)) {
            paramWriter.onPointMoved(dstAddr, srcVal);
        }
    }

    /**
     * Acts on the current track only and then refreshes, which recomputes the bypass toggle from
     * the written gains.
     */
    private void applyEqPass(boolean bypassOn) {
        if (!bypassOn) {
            restoreSavedTrack(trackIndex);
        } else {
            flattenTrack(trackIndex);
        }
        refreshUi();
    }

    // Mirrors the write to the paired channel when that pair is linked.
    private void sendParam(int track, int paramType, int slot, int value) {
        // -1 means no partner from the linkPair flags. Tracks pair as 0-1, 2-3, 4-5 and 6-7, so
        // track 5 with linkPair2 set mirrors to track 4. Any other track value falls to default
        // and gets no partner.
        int linkedTrack = -1;
        switch (track) {
            case 0:
                if (linkPair0 != 0) {
                    linkedTrack = 1;
                }
                break;
            case 1:
                if (linkPair0 != 0) {
                    linkedTrack = 0;
                }
                break;
            case 2:
                if (linkPair1 != 0) {
                    linkedTrack = 3;
                }
                break;
            case 3:
                if (linkPair1 != 0) {
                    linkedTrack = 2;
                }
                break;
            case 4:
                if (linkPair2 != 0) {
                    linkedTrack = 5;
                }
                break;
            case 5:
                if (linkPair2 != 0) {
                    linkedTrack = 4;
                }
                break;
            case 6:
                if (linkPair3 != 0) {
                    linkedTrack = 7;
                }
                break;
            case 7:
                if (linkPair3 != 0) {
                    linkedTrack = 6;
                }
                break;
            default:
                break;
        }

        if (linkedTrack != -1) {
            int addr = addressFor(linkedTrack, paramType, slot);
            if (addr != 0) {
                paramWriter.onPointMoved(addr, value);
            }
        }

        // Runs whatever the linkPair result was, so one write can reach both the linkPair partner
        // and the CursorState pair.
        writeLinkedTrack(track, paramType, slot, value);
    }

    /**
     * Binds the views, attaches the shared clickListener and adds both child fragments.
     * chartFragment and setupFragment exist only after this runs, and every call on them depends
     * on it.
     */
    private void bindViews(View view) {

        btnBack = (Button) view.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(clickListener);
        btnLink = (ToggleButton) view.findViewById(R.id.btn_link);
        btnLink.setOnClickListener(clickListener);
        btnEqPass = (ToggleButton) view.findViewById(R.id.btn_eq_pass);
        btnEqPass.setOnClickListener(clickListener);
        btnEqReset = (Button) view.findViewById(R.id.btn_eq_reset);
        btnEqReset.setOnClickListener(clickListener);

        tvEqNum = (TextView) view.findViewById(R.id.tv_eq_num);
        tvTypeP = (TextView) view.findViewById(R.id.tv_eq_type_p);
        tvTypeP.setOnClickListener(clickListener);
        tvTypeH = (TextView) view.findViewById(R.id.tv_eq_type_h);
        tvTypeH.setOnClickListener(clickListener);
        tvTypeL = (TextView) view.findViewById(R.id.tv_eq_type_l);
        tvTypeL.setOnClickListener(clickListener);
        tvBypassCover = (TextView) view.findViewById(R.id.tv_bypass_cover);
        tvBypassCover.setOnClickListener(clickListener);

        trackRadios = new RadioButton[8];
        for (int i = 0; i < 8; i++) {
            trackRadios[i] = (RadioButton) view.findViewById(radioIds[i]);
            // Titles come from the track_title array by index, so the array needs at least eight
            // entries.
            trackRadios[i].setText(getResources().getStringArray(R.array.track_title)[i]);
            trackRadios[i].setOnClickListener(clickListener);
        }
        // Radios past channelCount are hidden but keep their click listener.
        for (int j = TimingConfig.channelCount; j < 8; j++) {
            trackRadios[j].setVisibility(View.GONE);
        }

        chartFragment = new ChartFragment();
        chartFragment.setChartListener(chartListener);
        setupFragment = new EqSetupFragment();
        setupFragment.setCallback(setupListener);
        // Both children are added in one transaction into their two layout containers.
        android.support.v4.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(R.id.layout_eq_chart, chartFragment);
        transaction.add(R.id.layout_eq_setup, setupFragment);
        transaction.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false; the fragment manager attaches the returned view.
        View view = inflater.inflate(R.layout.fragment_eq, container, false);
        bindViews(view);

        return view;
    }

    /**
     * Handles a pick according to dialogMode, then refreshes the UI and dismisses the dialog after
     * every pick, including modes with no branch.
     */
    ListDialogCallback listDialogListener = new ListDialogCallback() {
        @Override
        public void onItemClick(int position) {
            int value;
            switch (dialogMode) {
                case 0:
                case 1:
                    if (filterSlot == 0) {
                        // Here high holds the current filter type and low the current rate. In
                        // mode 0 the picked position replaces the type and the rate stays; in mode
                        // 1 the position replaces the rate and the type stays.
                        int high = setupFragment.getLowFilterType();
                        int low = setupFragment.getLowFilterRate();
                        int band;
                        if (dialogMode == 0) {
                            band = low;
                            high = position;
                        } else {
                            band = position;
                        }

                        // The code index is bandOffsets of the type plus the rate; if
                        // bandOffsets[2] is 6 and the rate is 1, entry 7 of lowFilterCodes is
                        // written and mirrored as type 5.
                        int resolved = EqMath.bandOffsets[high] + band;
                        paramWriter.onPointMoved(ProtocolTables.groupJ[trackIndex], EqMath.lowFilterCodes[resolved]);
                        sendParam(trackIndex, 5, 0, EqMath.lowFilterCodes[resolved]);
                    } else {
                        int high = setupFragment.getHighFilterType();
                        int low = setupFragment.getHighFilterRate();
                        int band;
                        if (dialogMode == 0) {
                            band = low;
                            high = position;
                        } else {
                            band = position;
                        }

                        int resolved = EqMath.bandOffsets[high] + band;
                        paramWriter.onPointMoved(ProtocolTables.groupL[trackIndex], EqMath.highFilterCodes[resolved]);
                        sendParam(trackIndex, 7, 0, EqMath.highFilterCodes[resolved]);
                    }
                    break;
                case 2:
                    // The picked position indexes limiterReleaseCodes directly and is written to
                    // groupO, parameter type 10.
                    value = EqMath.limiterReleaseCodes[position];
                    paramWriter.onPointMoved(ProtocolTables.groupO[trackIndex], value);
                    sendParam(trackIndex, 10, 0, value);
                    break;

                case 4:
                    // Only here is the link toggle turned on. Positions 0 and 1 set CursorState
                    // modes 1 and 2, any other position leaves the mode unchanged, and
                    // paramWriter.onReset follows in every case.
                    btnLink.setChecked(true);
                    if (position == 0) {
                        CursorState.setMode(1);
                    } else if (position == 1) {
                        CursorState.setMode(2);
                    }

                    paramWriter.onReset();
                    break;
                default:
                    break;
            }
            refreshUi();
            dismissListDialog();
        }

        @Override
        public void onListEmpty() {
            // Fills the title and items for the current dialogMode, adding each item with its
            // array index as its id.
            switch (dialogMode) {
                case 0:
                    listDialog.setTitle(filterSlot == 0 ? getResources().getString(R.string.filter_l_type)
                            : getResources().getString(R.string.filter_h_type));
                    for (int i = 0; i < getResources().getStringArray(R.array.filter_type).length; i++) {
                        listDialog.addItem(i, getResources().getStringArray(R.array.filter_type)[i]);
                    }
                    break;
                case 1:
                    listDialog.setTitle(filterSlot == 0 ? getResources().getString(R.string.filter_l_rate)
                            : getResources().getString(R.string.filter_h_rate));
                    for (int i = 0; i < getResources().getStringArray(R.array.filter_rate).length; i++) {
                        listDialog.addItem(i, getResources().getStringArray(R.array.filter_rate)[i]);
                    }
                    break;
                case 2:
                    listDialog.setTitle(getResources().getString(R.string.limiter_release_time));
                    for (int i = 0; i < getResources().getStringArray(R.array.limiter_releasetime).length; i++) {
                        listDialog.addItem(i, getResources().getStringArray(R.array.limiter_releasetime)[i]);
                    }
                    break;
                case 4:
                    // Two entries with ids 0 and 1, matching the two positions onItemClick handles
                    // in mode 4.
                    listDialog.setTitle(getResources().getString(R.string.link_title));
                    listDialog.addItem(0, getResources().getString(R.string.link_l_to_r));
                    listDialog.addItem(1, getResources().getString(R.string.link_r_to_l));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Loads defaults into every visible track in this order: flat gains, default band values, the
     * gains saved as the restore point, then limiter and filter defaults.
     */
    public void loadAllTracks() {
        for (int track = 0; track < TimingConfig.channelCount; track++) {
            flattenTrack(track);
            applyDefaultTrack(track);
            saveTrackState(track);
            applyDefaultLimiter(track);
            applyDefaultFilter(track);
            resetTrackState(track);
        }
    }

    @Override
    public void onDestroy() {
        // Cleared before the fragment is torn down; a one-second reset still pending would write
        // through it, so it is removed first.
        resetHandler.removeCallbacksAndMessages(null);
        paramWriter = null;
        super.onDestroy();
    }

    public void setService(BTService service) {
        this.btService = service;
        chartFragment.setService(service);
        setupFragment.setBtService(service);
        // The child fragments must already exist, so this has to be called after onCreateView
        // has run bindViews.
        selectTrack(0);
    }

    /**
     * Writes a band type code (7, 5 or 6 from the type views) to the current band's groupE
     * address, which is parameter type 3 for mirroring.
     */
    public void setBandValue(int code) {
        paramWriter.onPointMoved(ProtocolTables.groupE[trackIndex] + bandIndex * 4, code);
        refreshUi();
        sendParam(trackIndex, 3, bandIndex, code);
    }

    /**
     * Only asks the chart to recompute its plot size.
     */
    public void refreshChart() {
        chartFragment.updatePlotSize();
    }

    /**
     * Every write in this class goes through this writer; onDestroy sets it to null.
     */
    public void setParamWriter(EqControlListener eqControlListener) {
        paramWriter = eqControlListener;
    }

    /**
     * Mode 0 makes CursorState report no active link, which also stops writeLinkedTrack from
     * mirroring.
     */
    public void disableLink() {
        btnLink.setChecked(false);
        CursorState.setMode(0);
    }

    /**
     * Nonzero enables mirroring between tracks 6 and 7.
     */
    public void setLinkPair3(int value) {
        linkPair3 = value;
    }

    public void setLinkPair0(int value) {
        linkPair0 = value;
    }

    public void setLinkPair1(int value) {
        linkPair1 = value;
    }

    public void setLinkPair2(int value) {
        linkPair2 = value;
    }

    /**
     * Sets the current track, passes it to both children and updates the radios; values are
     * re-read only when refreshUi runs, as clickListener does next.
     */
    public void selectTrack(int track) {
        this.trackIndex = track;
        chartFragment.setPresetIndex(track);
        setupFragment.setProfileIndex(trackIndex);
        updateTrackRadios();
    }

    /**
     * Full refresh: the children re-read, the label, radios and bypass toggle update, and the link
     * toggle follows CursorState. Because syncBypassState runs here, any refresh with a non-flat
     * band also saves the gains as the restore point.
     */
    public void refreshUi() {
        chartFragment.refreshAll();
        setupFragment.refreshAllParams();
        updateBandLabel();
        updateSetup();
        updateTrackRadios();
        syncBypassState();
        btnLink.setChecked(CursorState.isActive());
    }

    /**
     * One value dialog, reused for filter frequency, band frequency and Q; it uses the same
     * "dialog_style" tag as the list dialog.
     */
    private void showValueDialog() {
        if (valueDialog == null) {
            valueDialog = new EqSettingDialog();
            valueDialog.setListener(valueListener);
        }
        if (!valueDialog.isAdded()) {
            valueDialog.show(getFragmentManager(), "dialog_style");
        }
    }

    /**
     * Mode 0 is the filter editor, and the channel argument is the filter slot: slot 0 gets
     * lpf_title and reads groupI first, any other slot gets hpf_title and reads groupK first.
     */
    private void showFilterDialog(int type) {
        // Filter dialog gets both cutoffs, this filter's own value first and the opposite filter's
        // value second.
        valueDialog.setModeAndChannel(0, type);
        int value;
        int pairValue;
        if (type == 0) {
            valueDialog.setTitles(getResources().getString(R.string.lpf_title), "");
            value = btService.getBlockCluster(ProtocolTables.groupI[trackIndex]);
            pairValue = btService.getBlockCluster(ProtocolTables.groupK[trackIndex]);
        } else {
            valueDialog.setTitles(getResources().getString(R.string.hpf_title), "");
            value = btService.getBlockCluster(ProtocolTables.groupK[trackIndex]);
            pairValue = btService.getBlockCluster(ProtocolTables.groupI[trackIndex]);
        }
        valueDialog.setRange(value, pairValue);
    }

    /**
     * Mode 1 edits one coded frequency of the current band; its label uses "EQ%d" without the
     * hyphen of the main label.
     */
    private void showBandFrequencyDialog() {
        int addr = ProtocolTables.groupF[trackIndex] + (bandIndex * 4);
        int currentValue = btService.getBlockCluster(addr);
        valueDialog.setModeAndChannel(1, 0);
        valueDialog.setTitles(getResources().getString(R.string.freq), String.format("EQ%d", bandIndex + 1));
        valueDialog.setSingleValue(currentValue);
    }

    /**
     * Mode 2 reverses the Q encoding of onQChanged by multiplying the stored code by gainScale and
     * truncating to an index; with powerFlag set, a stored 33068 first becomes 300.
     */
    private void showBandQDialog() {
        int addr = ProtocolTables.groupH[trackIndex] + (bandIndex * 4);
        int currentValue = btService.getBlockCluster(addr);
        // Bit 15 is masked off when EqMath.powerFlag is set.
        double real = EqMath.powerFlag ? currentValue & 0x7fff : currentValue;
        valueDialog.setModeAndChannel(2, 0);
        valueDialog.setTitles(getResources().getString(R.string.qfactor), String.format("EQ%d", bandIndex + 1));
        valueDialog.setValueFromIndex((int) (real * EqMath.gainScale));
    }
}
