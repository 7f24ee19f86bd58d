/*
 * Runs a routing matrix for the current mode: eight output radios, with those from channelCount on
 * hidden, and up to four input rows per output, each with an on/off label and a 0 to 100 level
 * bar. Each route is one value from BTService.getBlockCluster, bit 0 for on/off and the level
 * times 256 above it, at an address in one of four ProtocolTables groups chosen by mode. Changes
 * leave only through MixerListener.onRouteChanged. setService, setListener and onCreateView must
 * precede setMode, which chooses the layout and reloads the rows; picking an output reloads them
 * again.
 */
package app.eq.peq;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import app.usb.protocol.ProtocolTables;
import app.usb.protocol.TimingConfig;

import com.bravevel.rainbow_application_300.R;
import com.bravevel.rainbow_application_300.service.BTService;

public class MixerFragment extends android.support.v4.app.Fragment
{
    /**
     * Ids of the input row layouts; initViews looks up the first four.
     */
    private static final int[] mixerInIds;
    /**
     * Ids of the eight output radio buttons, one per output index 0 to 7.
     */
    private static final int[] mixerOutIds;
    private TextView msgText;
    /**
     * Zero-based output whose routes are shown; with n inputs per output it selects entries
     * selectedOut * n to selectedOut * n + n - 1 of the mode's table, and setMode leaves it
     * unchanged.
     */
    private int selectedOut;
    private LinearLayout inputAllLayout;
    private RadioButton[] outRadios;
    private LinearLayout outAllLayout;
    private LinearLayout[] inLabelLayouts;
    private LinearLayout[] inLayouts;
    private ImageView[] inIcons;
    private TextView[] inLabels;
    private SeekBar[] inSeekBars;
    private TextView[] inValueTexts;
    private BTService service;
    private MixerListener listener;
    /**
     * Set by setMode; it picks the route table (groupS for 5, groupR for 1, groupP for 3, groupQ
     * for any other value) and, for 3, four inputs per output instead of two.
     */
    private int mode;

    public MixerFragment() {
        this.selectedOut = 0;
        // One listener handles both the output radios and the input label areas, icons and texts.
        this.outClickListener = new View.OnClickListener() {
            public void onClick(final View view) {
                // Choosing an output redraws the radios and reloads every visible input row for
                // it.
                for (int i = 0; i < MixerFragment.this.outRadios.length; ++i) {
                    if (view == MixerFragment.this.outRadios[i]) {
                        MixerFragment.this.selectedOut = i;
                        MixerFragment.this.updateOutRadios();
                        MixerFragment.this.updateInputLabels();
                    }
                }
                int n;
                // n is the number of inputs per output and the stride between outputs in the route
                // tables.
                if (MixerFragment.this.mode == 3) {
                    n = 4;
                }
                else {
                    n = 2;
                }
                // In mode 3 with output 1 selected, input row 2 uses groupP[1 * 4 + 2] =
                // groupP[6]; in mode 1 with output 2, row 1 uses groupR[2 * 2 + 1] = groupR[5].
                for (int j = 0; j < n; ++j) {
                    if (view == MixerFragment.this.inLabelLayouts[j] || view == MixerFragment.this.inLabels[j] || view == MixerFragment.this.inIcons[j]) {
                        final int targetAddr;
                        switch (MixerFragment.this.mode) {
                            default: {
                                targetAddr = ProtocolTables.groupQ[MixerFragment.this.selectedOut * n + j];
                                break;
                            }
                            case 5: {
                                targetAddr = ProtocolTables.groupS[MixerFragment.this.selectedOut * n + j];
                                break;
                            }
                            case 1: {
                                targetAddr = ProtocolTables.groupR[MixerFragment.this.selectedOut * n + j];
                                break;
                            }
                            case 3: {
                                targetAddr = ProtocolTables.groupP[MixerFragment.this.selectedOut * n + j];
                                break;
                            }
                        }
                        // bit 0 of the value switches the input on or off
                        int routeValue = MixerFragment.this.service.getBlockCluster(targetAddr);
                        // The new bit follows the row's highlight rather than the stored bit, then
                        // the highlight flips; the rest of the stored value is kept, so the level
                        // above the low byte survives the toggle.
                        if (MixerFragment.this.inLabelLayouts[j].isSelected()) {
                            routeValue &= 0xFFFFFFFE;
                            MixerFragment.this.inLabelLayouts[j].setSelected(false);
                        }
                        else {
                            MixerFragment.this.inLabelLayouts[j].setSelected(true);
                            routeValue |= 0x1;
                        }
                        MixerFragment.this.listener.onRouteChanged(targetAddr, routeValue);
                    }
                }
            }
        };
        // Only user changes are sent; the setProgress calls in initViews and updateInputRow arrive
        // with fromUser false, so reloading a row sends nothing back.
        this.seekListener = new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                if (fromUser) {
                    int n2;
                    if (MixerFragment.this.mode == 3) {
                        n2 = 4;
                    }
                    else {
                        n2 = 2;
                    }
                    for (int i = 0; i < n2; ++i) {
                        if (seekBar == MixerFragment.this.inSeekBars[i]) {
                            final int targetAddr;
                            switch (MixerFragment.this.mode) {
                                default: {
                                    targetAddr = ProtocolTables.groupQ[MixerFragment.this.selectedOut * n2 + i];
                                    break;
                                }
                                case 5: {
                                    targetAddr = ProtocolTables.groupS[MixerFragment.this.selectedOut * n2 + i];
                                    break;
                                }
                                case 1: {
                                    targetAddr = ProtocolTables.groupR[MixerFragment.this.selectedOut * n2 + i];
                                    break;
                                }
                                case 3: {
                                    targetAddr = ProtocolTables.groupP[MixerFragment.this.selectedOut * n2 + i];
                                    break;
                                }
                            }
                            // the level sits above the low byte, keeping the on/off bit
                            int routeValue;
                            // The value is rebuilt from progress and the stored bit 0 alone, so no
                            // other stored bits carry over; progress 50 with the input on gives 50
                            // * 256 + 1 = 12801.
                            if ((MixerFragment.this.service.getBlockCluster(targetAddr) & 0x1) > 0) {
                                routeValue = progress * 256 + 1;
                            }
                            else {
                                routeValue = progress * 256;
                            }
                            MixerFragment.this.listener.onRouteChanged(targetAddr, routeValue);
                            MixerFragment.this.inValueTexts[i].setText(String.format("%d", progress));
                        }
                    }
                }
            }

            // Touch start and stop need no action, because each progress step is sent as it
            // happens.
            public void onStartTrackingTouch(final SeekBar seekBar) {
            }

            public void onStopTrackingTouch(final SeekBar seekBar) {
            }
        };
    }

    /**
     * Must run before setMode, which uses msgText, the radios and the input rows set here.
     */
    private void initViews(final View view) {
        this.msgText = (TextView) view.findViewById(R.id.tv_mixer_msg);
        this.inputAllLayout = (LinearLayout) view.findViewById(R.id.layout_mixer_in_all);
        this.outAllLayout = (LinearLayout) view.findViewById(R.id.layout_mixer_out_all);
        this.outRadios = new RadioButton[8];
        // Radio labels are the mixer_out string followed by a one-based number, so index 0 shows
        // that string followed by 1.
        for (int i = 0; i < 8; ++i) {
            (this.outRadios[i] = (RadioButton) view.findViewById(MixerFragment.mixerOutIds[i])).setText(this.getResources().getString(R.string.mixer_out) + (i + 1));
            this.outRadios[i].setOnClickListener(this.outClickListener);
        }
        // Outputs from channelCount up to 8 are hidden but keep their click listener.
        for (int j = TimingConfig.channelCount; j < 8; ++j) {
            this.outRadios[j].setVisibility(View.INVISIBLE);
        }
        this.inLayouts = new LinearLayout[4];
        this.inLabelLayouts = new LinearLayout[4];
        this.inIcons = new ImageView[4];
        this.inLabels = new TextView[4];
        this.inValueTexts = new TextView[4];
        this.inSeekBars = new SeekBar[4];
        // Each input row gets a clickable label area, icon and text, a value text and a seek bar
        // from 0 to 100, the same limit that updateInputRow caps the level at.
        for (int k = 0; k < 4; ++k) {
            this.inLayouts[k] = (LinearLayout) view.findViewById(MixerFragment.mixerInIds[k]);
            (this.inLabelLayouts[k] = (LinearLayout) this.inLayouts[k].findViewById(R.id.layout_mixer_in_label)).setOnClickListener(this.outClickListener);
            (this.inIcons[k] = (ImageView) this.inLayouts[k].findViewById(R.id.iv_mixer_in_label)).setOnClickListener(this.outClickListener);
            (this.inLabels[k] = (TextView) this.inLayouts[k].findViewById(R.id.tv_mixer_in_label)).setOnClickListener(this.outClickListener);
            this.inLabels[k].setText(this.getResources().getString(R.string.mixer_in) + (k + 1));
            this.inValueTexts[k] = (TextView) this.inLayouts[k].findViewById(R.id.tv_mixer_in_value);
            (this.inSeekBars[k] = (SeekBar) this.inLayouts[k].findViewById(R.id.seekbar_mixer)).setMax(100);
            this.inSeekBars[k].setProgress(0);
            this.inSeekBars[k].setOnSeekBarChangeListener(this.seekListener);
        }
    }

    /**
     * Loads one input row for the selected output, using the same stride as the listeners (4 in
     * mode 3, else 2). Bit 0 sets the highlight and the value divided by 256 gives the level,
     * capped at 100; a stored 12801 shows highlighted with level 50.
     */
    private void updateInputRow(final int index) {
        int addr = 0;
        switch (this.mode) {
            default: {
                addr = ProtocolTables.groupQ[this.selectedOut * 2 + index];
                break;
            }
            case 5: {
                addr = ProtocolTables.groupS[this.selectedOut * 2 + index];
                break;
            }
            case 1: {
                addr = ProtocolTables.groupR[this.selectedOut * 2 + index];
                break;
            }
            case 3: {
                addr = ProtocolTables.groupP[this.selectedOut * 4 + index];
                break;
            }
        }
        final int mixerValue = this.service.getBlockCluster(addr);
        if ((mixerValue & 0x1) > 0) {
            this.inLabelLayouts[index].setSelected(true);
        }
        else {
            this.inLabelLayouts[index].setSelected(false);
        }
        int level = mixerValue / 256;
        if (level > 100) {
            level = 100;
        }
        this.inSeekBars[index].setProgress(level);
        this.inValueTexts[index].setText(String.format("%d", level));
    }

    /**
     * Sets row labels and shows rows 3 and 4 only in mode 3; any mode other than 1, 3 and 5 gets
     * the mixer_bt labels. It then reloads count rows, 4 in mode 3 and 2 otherwise.
     */
    private void updateInputLabels() {
        int count = 2;
        switch (this.mode) {
            default: {
                this.inLabels[0].setText(this.getResources().getString(R.string.mixer_bt_l));
                this.inLabels[1].setText(this.getResources().getString(R.string.mixer_bt_r));
                this.inLayouts[2].setVisibility(View.INVISIBLE);
                this.inLayouts[3].setVisibility(View.INVISIBLE);
                break;
            }
            case 5: {
                this.inLabels[0].setText(this.getResources().getString(R.string.mixer_opt_l));
                this.inLabels[1].setText(this.getResources().getString(R.string.mixer_opt_r));
                this.inLayouts[2].setVisibility(View.INVISIBLE);
                this.inLayouts[3].setVisibility(View.INVISIBLE);
                break;
            }
            case 3: {
                this.inLabels[0].setText(this.getResources().getString(R.string.mixer_in) + "1");
                this.inLabels[1].setText(this.getResources().getString(R.string.mixer_in) + "2");
                this.inLayouts[2].setVisibility(View.VISIBLE);
                this.inLayouts[3].setVisibility(View.VISIBLE);
                count = 4;
                break;
            }
            case 1: {
                this.inLabels[0].setText(this.getResources().getString(R.string.mixer_aux_l));
                this.inLabels[1].setText(this.getResources().getString(R.string.mixer_aux_r));
                this.inLayouts[2].setVisibility(View.INVISIBLE);
                this.inLayouts[3].setVisibility(View.INVISIBLE);
                break;
            }
        }
        for (int i = 0; i < count; ++i) {
            this.updateInputRow(i);
        }
    }

    /**
     * Checks only the radio at selectedOut and unchecks the other seven.
     */
    private void updateOutRadios() {
        for (int i = 0; i < this.outRadios.length; ++i) {
            if (i == this.selectedOut) {
                this.outRadios[i].setChecked(true);
            }
            else {
                this.outRadios[i].setChecked(false);
            }
        }
    }

    private View.OnClickListener outClickListener;
    private SeekBar.OnSeekBarChangeListener seekListener;

    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
    }

    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        final View inflate = layoutInflater.inflate(R.layout.fragment_mixer, viewGroup, false);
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

    public void setListener(final MixerListener listener) {
        this.listener = listener;
    }

    /**
     * Also redraws the radios and input rows from the service even when only the message is shown,
     * so it needs the views from onCreateView and a service from setService. Modes 2 and 7 use the
     * groupQ table and the mixer_bt labels.
     */
    public void setMode(final int mode) {
        this.mode = mode;
        // the mixer is only offered for modes 1, 2, 3, 5 and 7
        if (mode != 1 && mode != 2 && mode != 3 && mode != 5 && mode != 7) {
            // Other modes show only the message.
            this.msgText.setVisibility(View.VISIBLE);
            this.outAllLayout.setVisibility(View.GONE);
            this.inputAllLayout.setVisibility(View.GONE);
        }
        else {
            this.msgText.setVisibility(View.GONE);
            this.outAllLayout.setVisibility(View.VISIBLE);
            this.inputAllLayout.setVisibility(View.VISIBLE);
        }
        this.updateOutRadios();
        this.updateInputLabels();
    }

    static {
        mixerOutIds = new int[] { R.id.rd_mixer_out1, R.id.rd_mixer_out2, R.id.rd_mixer_out3, R.id.rd_mixer_out4, R.id.rd_mixer_out5, R.id.rd_mixer_out6, R.id.rd_mixer_out7, R.id.rd_mixer_out8 };
        mixerInIds = new int[] { R.id.layout_mixer_in1, R.id.layout_mixer_in2, R.id.layout_mixer_in3, R.id.layout_mixer_in4, R.id.layout_mixer_in5, R.id.layout_mixer_in6 };
    }
}
