/*
 * Lets the user adjust one EQ parameter in a dialog and reports each change to an EqValueListener.
 * The parameter is either a frequency from one of two frequency tables or a Q value from a
 * precision-dependent value table. Callers set mode and channel first, then one of setRange,
 * setSingleValue or setValueFromIndex to fill the starting index and bounds, plus titles and
 * listener, before showing the dialog. onStart sizes the seek bar to the active table and shows
 * the starting value. Dragging the seek bar, or holding the minus or plus button (which drives a
 * VolumeRamp), moves the index, updates the text and notifies the listener.
 */
package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import android.support.v4.app.DialogFragment;
import app.bluetooth.audio.VolumeListener;
import app.bluetooth.audio.VolumeRamp;
import app.usb.storage.EqMath;
import app.usb.storage.FeatureFlags;
import com.bravevel.rainbow_application_300.R;

public class EqSettingDialog extends DialogFragment {

    private TextView titleView;
    private TextView channelTitleView;
    private TextView valueView;
    private Button subButton;
    private Button addButton;
    private SeekBar seekBar;

    private String title;
    private String channelTitle;

    private int channel;
    private int mode; //0:mode for filter frequency , 1: mode for band frequency , 2:mode for value;

    /**
     * Index into the Q value table picked by EqMath.powerFlag, used in mode 2.
     */
    private int selectedIndex;
    private double selectedValue;   //in value mode, the value picked from the predefined value list;

    /**
     * Index into EqMath.frequencies in mode 0 or into EqMath.freqTable in mode 1.
     */
    private int currentIndex;

    /**
     * Inclusive bounds on currentIndex, applied to drags and passed to the ramp in modes 0 and 1.
     */
    private int minIndex;
    private int maxIndex;

    /**
     * Starts as the exact converted value rather than a table entry, and becomes a table entry
     * once the index moves.
     */
    private double currentValue;

    private EqValueListener listener;

    public EqSettingDialog() {
    }

    public void setTitles(String title, String channelTitle) {
        this.title = title;
        this.channelTitle = channelTitle;
    }

    public void setListener(EqValueListener listener) {
        this.listener = listener;
    }

    /**
     * Converts both raw indexes to frequencies and maps each one to the first entry of
     * EqMath.frequencies not below it. It reads channel, so setModeAndChannel must come first.
     */
    public void setRange(int leftRangeIndex, int rightRangeIndex) {
        double leftRangeValue = EqMath.rawToFreq(leftRangeIndex);
        double rightRangeValue = EqMath.rawToFreq(rightRangeIndex);

        currentIndex = 0;
        // If the left value is above every entry, currentIndex stays 0.
        for (int i = 0; i < EqMath.frequencies.length; i++) {
            if (leftRangeValue <= EqMath.frequencies[i]) {
                currentIndex = i;
                break;
            }
        }

        currentValue = leftRangeValue;

        // On channel 0 the right value's index becomes the lower bound and the range runs to the
        // table end; on other channels it becomes the upper bound and the range starts at 0. For
        // example, if the right value maps to index 12, channel 0 allows 12 to the last index and
        // other channels allow 0 to 12.
        if (channel == 0) {
            minIndex = 0;
            maxIndex = EqMath.frequencies.length - 1;

            for (int i = 0; i < EqMath.frequencies.length; i++) {
                if (rightRangeValue <= EqMath.frequencies[i]) {
                    minIndex = i;
                    break;
                }
            }
        } else {
            minIndex = 0;
            maxIndex = EqMath.frequencies.length - 1;

            for (int i = 0; i < EqMath.frequencies.length; i++) {
                if (rightRangeValue <= EqMath.frequencies[i]) {
                    maxIndex = i;
                    break;
                }
            }
        }
    }

    /**
     * Band frequency mode: the starting index is the first frequency not below the converted value,
     * and the whole frequency table is selectable.
     */
    public void setSingleValue(int selectedIndex) {
        double selectedValue = EqMath.rawToFreq(selectedIndex);
        currentIndex = 0;

        for (int i = 0; i < EqMath.freqTable.length; i++) {
            if (selectedValue <= EqMath.freqTable[i]) {
                currentIndex = i;
                break;
            }
        }

        currentValue = selectedValue;

        minIndex = 0;
        maxIndex = EqMath.freqTable.length - 1;
    }

    /**
     * Q mode setup: the index is converted to a Q value and back to an index. The entry at that
     * index, in the table chosen by EqMath.powerFlag, becomes the starting value.
     */
    public void setValueFromIndex(int index) {
        double selectedValue = EqMath.indexToQ(index);
        selectedIndex = EqMath.qToIndex(selectedValue);
        if (EqMath.powerFlag) {
            this.selectedValue = EqMath.highPrecisionValues[selectedIndex];
        } else {
            this.selectedValue = EqMath.lowPrecisionValues[selectedIndex];
        }

    }

    /**
     * Must be called before setRange, which branches on channel, and before showing, since every
     * handler branches on mode.
     */
    public void setModeAndChannel(int mode, int channel) {
        this.channel = channel;
        this.mode = mode;
    }

    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {


        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }


        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Programmatic moves are skipped, so only drags notify from this path.
            if (fromUser) {
                switch (mode) {
                    case 0:
                    case 1:
                        // The bar spans the whole table, so a drag past the allowed range snaps
                        // back to the nearest bound. For example, with minIndex 12, a drag to 5
                        // sets both progress and currentIndex to 12.
                        if (progress < minIndex) {
                            progress = minIndex;
                            seekBar.setProgress(progress);
                        } else if (progress > maxIndex) {
                            progress = maxIndex;
                            seekBar.setProgress(progress);
                        }
                        currentIndex = progress;
                        if (mode == 0) {
                            currentValue = EqMath.frequencies[currentIndex];
                        } else {
                            currentValue = EqMath.freqTable[currentIndex];
                        }
                        break;
                    case 2:
                        // Mode 2 has no extra bounds because the bar's maximum already matches the
                        // value table length.
                        selectedIndex = progress;
                        if (EqMath.powerFlag) {
                            selectedValue = EqMath.highPrecisionValues[selectedIndex];
                        } else {
                            selectedValue = EqMath.lowPrecisionValues[selectedIndex];
                        }
                        break;
                    default:
                        break;
                }

                updateValueText();
                notifyValueChanged();
            }
        }
    };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Pressing minus or plus loads the ramp with the current bounds and index, then starts
            // it; minus passes 1 and plus passes 0.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                if (v == subButton || v == addButton) {
                    switch (mode) {
                        case 0:
                        case 1:
                            controller.setMinValue(minIndex);
                            controller.setMaxValue(maxIndex);
                            controller.setCurrentValue(currentIndex);
                            break;
                        case 2:
                            controller.setMinValue(0);
                            if (EqMath.powerFlag) {
                                controller.setMaxValue(EqMath.highPrecisionValues.length - 1);
                            } else {
                                controller.setMaxValue(EqMath.lowPrecisionValues.length - 1);
                            }
                            controller.setCurrentValue(selectedIndex);
                            break;
                        default:
                            break;
                    }

                    if (v == subButton) {
                        controller.start(1);
                    } else {
                        controller.start(0);
                    }
                }

            } else if (event.getAction() == MotionEvent.ACTION_UP) {

                // Releasing the touch stops the ramp, so values change only while a button is
                // held.
                if (v == subButton || v == addButton) {
                    controller.stop();
                }

            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {

                // A cancelled touch, such as one taken by a parent view, must also stop the ramp
                // or it would keep stepping.
                if (v == subButton || v == addButton) {
                    controller.stop();
                }

            }

            // Returning false leaves the event unconsumed, so the button still gets its normal
            // press handling.
            return false;
        }
    };

    /**
     * Created in initViews. It steps an index between the bounds given on press and reports each
     * step through controllerListener.
     */
    private VolumeRamp controller;
    private VolumeListener controllerListener = new VolumeListener() {
        @Override
        public void onValueChanged(int index) {

            // Mode values outside 0 to 2 skip the switch but still refresh the text and notify.
            switch (mode) {
                case 0:
                case 1:
                    currentIndex = index;
                    if (mode == 0) {
                        currentValue = EqMath.frequencies[currentIndex];
                    } else {
                        currentValue = EqMath.freqTable[currentIndex];
                    }
                    // The ramp moves the seek bar in every mode; fromUser is false then, so
                    // onProgressChanged does not notify again.
                    seekBar.setProgress(currentIndex);
                    break;
                case 2:
                    selectedIndex = index;
                    if (EqMath.powerFlag) {
                        selectedValue = EqMath.highPrecisionValues[selectedIndex];

                    } else {
                        selectedValue = EqMath.lowPrecisionValues[selectedIndex];
                    }
                    seekBar.setProgress(selectedIndex);
                    break;
            }

            updateValueText();
            notifyValueChanged();
        }
    };

    private void updateValueText() {
        String valueText = null;
        // Modes 0 and 1 format currentValue, with mode 0 also taking channel into account; mode 2
        // formats selectedValue instead.
        double value = currentValue;

        switch (mode) {
            case 0:
                valueText = EqMath.formatValue(value, channel);
                valueView.setText(valueText);
                break;
            case 1:
                valueText = EqMath.formatFreq(value);
                valueView.setText(valueText);
                break;
            case 2:
                // Higher precision shows three decimals and lower precision two, so 0.7071 becomes
                // 0.707 or 0.71.
                if (EqMath.powerFlag) {
                    valueText = String.format("%.3f", selectedValue);
                } else {
                    valueText = String.format("%.2f", selectedValue);
                }

                valueView.setText(valueText);
                break;
            default:
                break;
        }
    }

    /**
     * Fills the titles given to setTitles, which must run before the view is created for them to
     * appear. It also creates a fresh ramp wired to controllerListener.
     */
    private void initViews(View view) {
        FeatureFlags.trackEvent("EQSettingDialog", "eqSettingDialogInit");

        channelTitleView = (TextView) view.findViewById(R.id.tv_title_ch);
        channelTitleView.setText(this.channelTitle);
        titleView = (TextView) view.findViewById(R.id.tv_title);
        titleView.setText(this.title);

        subButton = (Button) view.findViewById(R.id.btn_sub);
        subButton.setOnTouchListener(touchListener);
        addButton = (Button) view.findViewById(R.id.btn_add);
        addButton.setOnTouchListener(touchListener);

        valueView = (TextView) view.findViewById(R.id.tv_value);
        seekBar = (SeekBar) view.findViewById(R.id.seekbar_dialog);
        seekBar.setOnSeekBarChangeListener(seekListener);

        controller = new VolumeRamp();
        controller.setListener(controllerListener);
    }

    /**
     * Sends the one callback that matches the mode: filter frequency, band frequency or Q. The
     * listener must be set before any change arrives.
     */
    private void notifyValueChanged() {
        switch (mode) {
            case 0:
                listener.onFilterFreqChanged(currentValue);
                break;
            case 1:
                listener.onBandFreqChanged(currentValue);
                break;
            case 2:
                listener.onQChanged(selectedValue);
                break;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_eq_setting, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        initViews(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The bar covers the full table; the narrower minIndex to maxIndex range is enforced only
        // when values change.
        switch (mode) {
            case 0:
                seekBar.setMax(EqMath.frequencies.length - 1);
                seekBar.setProgress(currentIndex);
                break;
            case 1:
                seekBar.setMax(EqMath.freqTable.length - 1);
                seekBar.setProgress(currentIndex);
                break;
            case 2:
                if (EqMath.powerFlag) {
                    seekBar.setMax(EqMath.highPrecisionValues.length - 1);
                } else {
                    seekBar.setMax(EqMath.lowPrecisionValues.length - 1);
                }
                seekBar.setProgress(selectedIndex);
                break;
        }

        // Shows the starting value without notifying the listener, since nothing has changed yet.
        updateValueText();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        FeatureFlags.trackEvent("EQSettingDialog", "onCancel");
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        FeatureFlags.trackEvent("EQSettingDialog", "onDismiss");
        super.onDismiss(dialog);
    }
}
