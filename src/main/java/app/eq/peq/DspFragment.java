/*
 * Runs the main DSP screen: six mode items, four page rows plus advanced and music player buttons,
 * an input button, a mute-all toggle and two volume knobs with step buttons. Current values are
 * read from a BTService through getBlockCluster, and each user change leaves only through the
 * DspListener, as onModeChanged, onPageSelected, onInputClicked or an address/value
 * onValueChanged; the shown code only reads from the service. Volume 1 goes to the groupA
 * addresses of the first channelCount channels, and volume 2 to the groupB addresses of channels
 * whose groupT value is 22 to 24. setService and setListener must be called before the user
 * interacts, and refresh redraws everything from the service once onCreateView has built the
 * views.
 */
package app.eq.peq;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.usb.protocol.ProtocolTables;
import app.usb.protocol.TimingConfig;
import app.usb.storage.EqMath;

import com.bravevel.rainbow_application_300.R;
import com.bravevel.rainbow_application_300.service.BTService;

public class DspFragment extends android.support.v4.app.Fragment
{
    /**
     * Resource ids of the mode item layouts, indexed by mode minus one; initViews looks up the
     * first six.
     */
    private static final int[] DSP_MODE_LAYOUT_IDS;
    /**
     * Resource ids of the page rows, paired by index with PAGE_NUMBERS, so PAGE_LAYOUT_IDS[j]
     * opens page PAGE_NUMBERS[j].
     */
    private static final int[] PAGE_LAYOUT_IDS;
    // MainActivity's page numbers of the rows: general, EQ, setting, mixer
    private static final int[] PAGE_NUMBERS = { 0, 2, 3, 4 };
    private Button advancedButton;
    private LinearLayout[] modeLayouts;
    private ImageView[] modeIcons;
    private TextView[] modeLabels;
    private Button musicPlayerButton;
    private LinearLayout[] pageLayouts;
    private BTService service;
    private LinearLayout muteAllLayout;
    private ToggleButton muteAllToggle;
    /**
     * Holds the last label built by updateModeNames; each call rewrites it six times.
     */
    private String modeName;
    /**
     * One-based index of the highlighted mode item, 1 to 6 when set by a click; it starts at 1.
     */
    private int selectedMode;
    private Button volAddButton;
    private Button volSubButton;
    private TextView volume1Text;
    private TextView volume2Text;
    private Button inputButton;
    private KnobFragment volume1Slider;
    private KnobFragment volume2Slider;
    /**
     * Receives every change made on this screen; onDestroy sets it to null.
     */
    private DspListener listener;

    /**
     * Builds the three listeners in the constructor, so they already exist when initViews attaches
     * them to the views.
     */
    public DspFragment() {
        this.selectedMode = 1;
        // One listener serves every clickable view: it compares the clicked view by identity
        // against each group in turn and sends the matching listener call.
        this.clickListener = new View.OnClickListener() {
            public void onClick(final View view) {
                // The layout, icon and label of the same item all select that mode; numbers run 1
                // to 6, so a click on the third item sends onModeChanged(3).
                for (int i = 0; i < 6; ++i) {
                    if (view == DspFragment.this.modeLayouts[i] || view == DspFragment.this.modeIcons[i] || view == DspFragment.this.modeLabels[i]) {
                        DspFragment.this.selectedMode = i + 1;
                        DspFragment.this.updateModeSelection();
                        DspFragment.this.listener.onModeChanged(DspFragment.this.selectedMode);
                        break;
                    }
                }
                // Row j opens page PAGE_NUMBERS[j]; for example the second row (j = 1) opens page
                // 2 and the third opens page 3.
                for (int j = 0; j < DspFragment.this.pageLayouts.length; ++j) {
                    if (view == DspFragment.this.pageLayouts[j]) {
                        DspFragment.this.listener.onPageSelected(PAGE_NUMBERS[j]);
                    }
                }
                // The advanced button opens page 0, the same page as the first row, and the music
                // player button opens page 5.
                if (view == DspFragment.this.advancedButton) {
                    DspFragment.this.listener.onPageSelected(0);
                }
                else if (view == DspFragment.this.musicPlayerButton) {
                    DspFragment.this.listener.onPageSelected(5);
                }
                else if (view == DspFragment.this.inputButton) {
                    DspFragment.this.listener.onInputClicked();
                }
                else if (view == DspFragment.this.muteAllToggle) {
                    // Mute-all lives at address 2; the toggle's new checked state is converted and
                    // sent, and the layout highlight follows it.
                    DspFragment.this.listener.onValueChanged(2, EqMath.boolToValue(DspFragment.this.muteAllToggle.isChecked()));
                    DspFragment.this.muteAllLayout.setSelected(DspFragment.this.muteAllToggle.isChecked());
                }
                else if (view == DspFragment.this.volAddButton) {
                    // The step starts from the stored value of the first groupA channel, not from
                    // the knob, so the shown value resyncs with the device. If rawToLevel yields
                    // 45, the level is 5, becomes 6, is shown as 6 and is sent as 46.
                    int level = EqMath.rawToLevel(DspFragment.this.service.getBlockCluster(ProtocolTables.groupA[0]));
                    if (level > 40) {
                        level -= 40;
                    }
                    int newLevel;
                    // The raised level is capped at 60, so at 60 a press resends 60, stored as
                    // 100.
                    if ((newLevel = level + 1) >= 60) {
                        newLevel = 60;
                    }
                    DspFragment.this.volume1Slider.setValue(newLevel);
                    DspFragment.this.volume1Text.setText(String.format("%d", newLevel));
                    // stored volume values above zero carry an offset of 40
                    if (newLevel > 0) {
                        newLevel += 40;
                    }
                    // The same volume goes to the first channelCount groupA channels, and each keeps
                    // the other bits stripVolume leaves in its current value.
                    for (int k = 0; k < TimingConfig.channelCount; ++k) {
                        final int targetAddr = ProtocolTables.groupA[k];
                        DspFragment.this.listener.onValueChanged(targetAddr, EqMath.applyVolume(EqMath.stripVolume(DspFragment.this.service.getBlockCluster(targetAddr)), newLevel));
                    }
                }
                else if (view == DspFragment.this.volSubButton) {
                    // Same read as the add button; the level only drops while above 0, so at 0 a
                    // press resends 0, which gets no offset of 40.
                    int level = EqMath.rawToLevel(DspFragment.this.service.getBlockCluster(ProtocolTables.groupA[0]));
                    if (level > 40) {
                        level -= 40;
                    }
                    if (level > 0) {
                        --level;
                    }
                    DspFragment.this.volume1Slider.setValue(level);
                    DspFragment.this.volume1Text.setText(String.format("%d", level));
                    if (level > 0) {
                        level += 40;
                    }
                    for (int l = 0; l < TimingConfig.channelCount; ++l) {
                        final int targetAddr = ProtocolTables.groupA[l];
                        DspFragment.this.listener.onValueChanged(targetAddr, EqMath.applyVolume(EqMath.stripVolume(DspFragment.this.service.getBlockCluster(targetAddr)), level));
                    }
                }
            }
        };
        // Knob 1 sends its value to the same groupA channels as the step buttons, with the offset
        // of 40 only above 0; a value of 12 is sent as 52 and 0 stays 0.
        this.volume1Listener = new KnobValueListener() {
            @Override
            public void onValueChanged(int value) {
                DspFragment.this.volume1Text.setText(String.format("%d", value));
                int n = value;
                if (value > 0) {
                    n = value + 40;
                }
                for (int i = 0; i < TimingConfig.channelCount; ++i) {
                    int addr = ProtocolTables.groupA[i];
                    DspFragment.this.listener.onValueChanged(addr, EqMath.applyVolume(EqMath.stripVolume(DspFragment.this.service.getBlockCluster(addr)), n));
                }
            }
        };
        // Knob 2 uses the same offset but writes groupB addresses, and reads each channel's groupT
        // value to decide whether that channel takes it.
        this.volume2Listener = new KnobValueListener() {
            @Override
            public void onValueChanged(int value) {
                DspFragment.this.volume2Text.setText(String.format("%d", value));
                int n = value;
                if (value > 0) {
                    n = value + 40;
                }
                for (int i = 0; i < TimingConfig.channelCount; ++i) {
                    int mode = DspFragment.this.service.getBlockCluster(ProtocolTables.groupT[i]);
                    // only channels in mode 22, 23 or 24 follow the second volume
                    if (mode == 22 || mode == 23 || mode == 24) {
                        int addr = ProtocolTables.groupB[i];
                        DspFragment.this.listener.onValueChanged(addr, EqMath.applyVolume(EqMath.stripVolume(DspFragment.this.service.getBlockCluster(addr)), n));
                    }
                }
            }
        };
    }

    /**
     * Clears the highlight on all six items before marking the selected one; a selectedMode
     * outside 1 to 6 leaves every item unhighlighted.
     */
    private void updateModeSelection() {
        for (int i = 0; i < 6; ++i) {
            this.modeLayouts[i].setSelected(false);
            this.modeIcons[i].setSelected(false);
            this.modeLabels[i].setSelected(false);
        }
        if (this.selectedMode > 0 && this.selectedMode <= 6) {
            this.modeLayouts[this.selectedMode - 1].setSelected(true);
            this.modeIcons[this.selectedMode - 1].setSelected(true);
            this.modeLabels[this.selectedMode - 1].setSelected(true);
        }
    }

    /**
     * Sets both the toggle and the layout highlight from the stored value at address 2, so the two
     * stay in step with the device.
     */
    private void updateMuteState() {
        int muteAll = this.service.getBlockCluster(2);
        this.muteAllToggle.setChecked(EqMath.isOn(muteAll));
        this.muteAllLayout.setSelected(EqMath.isOn(muteAll));
    }

    /**
     * Volume 1 is shown from the first groupA channel alone; the volume writes in this class give
     * the first channelCount channels the same level.
     */
    private void updateVolumeDisplay() {
        int level = EqMath.rawToLevel(this.service.getBlockCluster(ProtocolTables.groupA[0]));
        if (level > 40) {
            level -= 40;
        }
        this.volume1Slider.setValue(level);
        this.volume1Text.setText(String.format("%d", level));
        // the second volume is read from the first channel in mode 22, 23 or 24, else 0
        level = 0;
        for (int i = 0; i < TimingConfig.channelCount; ++i) {
            int mode = this.service.getBlockCluster(ProtocolTables.groupT[i]);
            if (mode == 22 || mode == 23 || mode == 24) {
                level = EqMath.rawToLevel(this.service.getBlockCluster(ProtocolTables.groupB[i]));
                if (level > 40) {
                    level -= 40;
                }
                break;
            }
        }
        this.volume2Slider.setValue(level);
        this.volume2Text.setText(String.format("%d", level));
    }

    /**
     * Set in the constructor and attached to views in initViews; the two knob listeners are
     * package-visible.
     */
    private View.OnClickListener clickListener;
    KnobValueListener volume1Listener;
    KnobValueListener volume2Listener;

    /**
     * Looks up all views in the inflated layout and wires the shared click listener; it must run
     * before any update method, since those use the arrays and views set here.
     */
    private void initViews(final View view) {
        this.modeLayouts = new LinearLayout[6];
        this.modeIcons = new ImageView[6];
        this.modeLabels = new TextView[6];
        for (int i = 0; i < 6; ++i) {
            (this.modeLayouts[i] = (LinearLayout) view.findViewById(DspFragment.DSP_MODE_LAYOUT_IDS[i])).setOnClickListener(this.clickListener);
            (this.modeIcons[i] = (ImageView) this.modeLayouts[i].findViewById(R.id.iv_dsp_mode)).setOnClickListener(this.clickListener);
            (this.modeLabels[i] = (TextView) this.modeLayouts[i].findViewById(R.id.tv_dsp_mode)).setOnClickListener(this.clickListener);
        }
        (this.inputButton = (Button) view.findViewById(R.id.btn_input)).setOnClickListener(this.clickListener);
        (this.volAddButton = (Button) view.findViewById(R.id.btn_vol_add)).setOnClickListener(this.clickListener);
        (this.volSubButton = (Button) view.findViewById(R.id.btn_vol_sub)).setOnClickListener(this.clickListener);
        this.muteAllLayout = (LinearLayout) view.findViewById(R.id.layout_mute_all);
        (this.muteAllToggle = (ToggleButton) view.findViewById(R.id.btn_mute_all)).setOnClickListener(this.clickListener);
        // Four page rows, one per entry of PAGE_NUMBERS.
        this.pageLayouts = new LinearLayout[4];
        for (int j = 0; j < this.pageLayouts.length; ++j) {
            this.pageLayouts[j] = (LinearLayout) view.findViewById(DspFragment.PAGE_LAYOUT_IDS[j]);
            this.pageLayouts[j].setOnClickListener(this.clickListener);
        }
        (this.advancedButton = (Button) view.findViewById(R.id.btn_advanced)).setOnClickListener(this.clickListener);
        (this.musicPlayerButton = (Button) view.findViewById(R.id.btn_musicplayer)).setOnClickListener(this.clickListener);
        (this.volume1Slider = new KnobFragment(1, 60)).setListener(this.volume1Listener);
        (this.volume2Slider = new KnobFragment(1, 60)).setListener(this.volume2Listener);
        this.volume1Text = (TextView) view.findViewById(R.id.tv_vol_1);
        this.volume2Text = (TextView) view.findViewById(R.id.tv_vol_2);
        final android.support.v4.app.FragmentTransaction beginTransaction = this.getChildFragmentManager().beginTransaction();
        beginTransaction.add(R.id.layout_vol_1, this.volume1Slider);
        beginTransaction.add(R.id.layout_vol_2, this.volume2Slider);
        beginTransaction.commit();
    }

    /**
     * Builds each label as the dsp_mode_name string followed by the one-based item number, so the
     * third item gets that string followed by 3.
     */
    public void updateModeNames() {
        for (int i = 0; i < 6; ++i) {
            this.modeName = String.format("%s%d", this.getResources().getString(R.string.dsp_mode_name), i + 1);
            this.modeLabels[i].setText(this.modeName);
        }
    }

    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
    }

    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        final View inflate = layoutInflater.inflate(R.layout.fragment_main, viewGroup, false);
        this.initViews(inflate);
        return inflate;
    }

    public void onDestroy() {
        this.listener = null;
        super.onDestroy();
    }

    public void setService(final BTService service) {
        this.service = service;
    }

    /**
     * Values of 0 or below are ignored; nothing is redrawn here, so the highlight changes only on
     * the next refresh or mode click.
     */
    public void setSelectedMode(final int selectedMode) {
        if (selectedMode > 0) {
            this.selectedMode = selectedMode;
        }
    }

    /**
     * n is one-based into the input_item array, so n = 1 shows its first entry; 0 or below leaves
     * the button text unchanged. The button exists only after onCreateView.
     */
    public void setInputIndex(final int n) {
        if (n > 0) {
            this.inputButton.setText(this.getResources().getTextArray(R.array.input_item)[n - 1]);
        }
    }

    public void setListener(final DspListener listener) {
        this.listener = listener;
    }

    /**
     * Redraws mode highlight, both volumes, mute state and mode labels from the service; it needs
     * both setService and onCreateView to have run.
     */
    public void refresh() {
        this.updateModeSelection();
        this.updateVolumeDisplay();
        this.updateMuteState();
        this.updateModeNames();
    }

    static {
        DSP_MODE_LAYOUT_IDS = new int[] { R.id.layout_dsp_mode_1, R.id.layout_dsp_mode_2, R.id.layout_dsp_mode_3, R.id.layout_dsp_mode_4, R.id.layout_dsp_mode_5, R.id.layout_dsp_mode_6, R.id.layout_dsp_mode_7, R.id.layout_dsp_mode_8 };
        PAGE_LAYOUT_IDS = new int[] { R.id.layout_page_general, R.id.layout_page_eq, R.id.layout_page_setting, R.id.layout_page_mixer, R.id.layout_page_musicplayer };
    }
}
