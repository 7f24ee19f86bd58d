/*
 * A dialog that edits one value, either a gain (mode 0) or a delay (mode 1), through a seek bar
 * and two press-and-hold buttons. Callers set the mode, the initial value, the titles and the
 * callback before showing it. onCreateView wires the views and creates a VolumeRamp, and onStart
 * sizes the seek bar and shows the matching label row. The seek bar listener and the ramp listener
 * both write the active value, refresh the labels and report through SettingCallback. The delay is
 * held as a sample count at 48 kHz and reported as rounded microseconds.
 */
package app.dialog;

import android.support.v4.app.DialogFragment;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import app.bluetooth.audio.VolumeListener;
import app.bluetooth.audio.VolumeRamp;
import app.usb.storage.FeatureFlags;
import com.bravevel.rainbow_application_300.R;

public class GeneralSettingDialog extends DialogFragment {
    // samples per millisecond (48 kHz)
    private static final double DEFAULT_SAMPLE_RATE = 48.0;
    // metres per second
    private static final double SPEED_OF_SOUND = 346.0;

    private TextView titleChView;
    private TextView titleView;

    private String titleCh;
    private String title;
    private SettingCallback callback;
    /**
     * Selects what is edited: 0 is gain and 1 is delay. Any other value leaves the labels and
     * callbacks untouched, and onStart does not set a seek bar range for it.
     */
    private int mode;
    /**
     * Gain in seek bar steps, from 0 to 60.
     */
    private int gainValue;
    /**
     * Delay as a sample count at 48 samples per ms, from 0 to 960.
     */
    private int delayValue;

    private Button subButton;
    private Button addButton;
    /**
     * Created with the views in initViews. Its limits and start value are reset on every button
     * press.
     */
    private VolumeRamp controller;
    private SeekBar seekBar;

    private TextView gainView;
    private TextView delayMsView;
    private TextView delayMmView;
    private TextView delayInchView;

    private LinearLayout delayLayout;
    private LinearLayout gainLayout;

    public void setCallback(SettingCallback cb) {
        callback = cb;
    }
    public GeneralSettingDialog() {
        super();
    }

    /**
     * Must be called before the dialog starts, because onStart uses the mode to size the seek bar
     * and choose the visible label row.
     */
    public void setMode( int type) {
        mode = type;
    }

    private void initViews(View v) {
        FeatureFlags.trackEvent("GeneralSettingDialog", "delaySettingDialogInit");
        titleChView = (TextView)v.findViewById(R.id.tv_title_ch);
        titleChView.setText(titleCh);
        titleView = (TextView)v.findViewById(R.id.tv_title);
        titleView.setText(title);

        subButton = (Button)v.findViewById(R.id.btn_sub);
        subButton.setOnTouchListener(touchListener);
        addButton = (Button)v.findViewById(R.id.btn_add);
        addButton.setOnTouchListener(touchListener);

        delayLayout = (LinearLayout)v.findViewById(R.id.layout_delay_text);
        gainLayout = (LinearLayout)v.findViewById(R.id.layout_gain_text);
        gainView = (TextView)v.findViewById(R.id.tv_gain);
        delayMsView = (TextView)v.findViewById(R.id.tv_delay_ms);
        delayMmView = (TextView)v.findViewById(R.id.tv_delay_mm);
        delayInchView = (TextView)v.findViewById(R.id.tv_delay_inch);

        seekBar = (SeekBar)v.findViewById(R.id.seekbar_dialog);
        seekBar.setOnSeekBarChangeListener(seekListener);
        controller = new VolumeRamp();
        controller.setListener(controllerListener);
    }

    /**
     * Reports the active value, so callback must already be set, since it is called without a
     * check. For delay the sample count becomes rounded microseconds: 480 samples gives
     * 480*1000/48 = 10000.
     */
    private void notifyValueChanged() {
        switch(mode){
            case 0:
                callback.onGainChanged(gainValue);
                break;
            case 1:
                double msecond = (double)delayValue*1000/DEFAULT_SAMPLE_RATE ;
                int index = (int) Math.round(msecond);
                callback.onDelayChanged(index);
                break;
        }
    }

    /**
     * Worked example for 480 samples: 10000 µs shows as 10.000MS, 10000*346/10000 shows as
     * 346.00CM, and 346*0.3937 shows as 136.22INCH.
     */
    private void updateLabels() {
        double msecond;
        double meter;
        double inch;
        switch (mode) {
            case 0 :
                gainView.setText(String.format("%d", gainValue));
                break;
            case 1 :
                // delayValue counts samples; msecond holds the delay in microseconds here
                msecond = (double)delayValue*1000/DEFAULT_SAMPLE_RATE;
                msecond = (double) Math.round(msecond);
                // meter ends up in centimetres: microseconds times 346 m/s, divided by 10000.
                meter = msecond;
                meter = (double) Math.round(meter);
                meter = meter*SPEED_OF_SOUND/100/100;
                inch = (double)(meter * 0.3937);
                delayMsView.setText(String.format("%.3fMS", msecond/1000));
                delayMmView.setText(String.format("%.2fCM", meter));
                delayInchView.setText(String.format("%.2fINCH", inch));
                break;
            default :
        }
    }

    private SeekBar.OnSeekBarChangeListener seekListener = new
            SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onProgressChanged(SeekBar seekBar,
                                              int progress, boolean fromUser) {
                    // Only user drags are handled. setProgress calls from code arrive with
                    // fromUser false, so the ramp's own updates are not reported a second time.
                    if (fromUser) {
                        switch (mode) {
                            case 0:
                                gainValue = progress;
                                break;
                            case 1:
                                delayValue = progress;
                                break;
                        }
                        updateLabels();
                        notifyValueChanged();
                    }
                }
            };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Pressing sub or add starts the ramp from the current value; releasing or a cancelled
            // gesture stops it.
            if ( event.getAction() == MotionEvent.ACTION_DOWN) {
                if ((v == subButton) || (v == addButton))    {
                    switch (mode){
                        case 0:
                            // Ramp limits match the seek bar maximum set in onStart for each mode:
                            // 0..60 for gain, 0..960 samples (20 ms at 48 kHz) for delay.
                            controller.setMinValue(0);
                            controller.setMaxValue(60);
                            controller.setCurrentValue(gainValue);
                            break;
                        case 1:
                            controller.setMinValue(0);
                            controller.setMaxValue(960);
                            controller.setCurrentValue(delayValue);
                            break;
                    }

                    // Direction argument: 1 for the sub button, 0 for the add button.
                    if (v == subButton)   controller.start(1);
                    else      controller.start(0);
                }
            }
            else if ( event.getAction() == MotionEvent.ACTION_UP ) {
                if ((v == subButton) || (v == addButton))    controller.stop();
            }
            else if ( event.getAction() == MotionEvent.ACTION_CANCEL ) {
                if ((v == subButton) || (v == addButton))    controller.stop();
            }
            // Returning false does not consume the event, so the button's own touch handling still
            // runs.
            return false;
        }
    };

    /**
     * Called for each ramp step. It moves the seek bar, whose change is ignored because it is not
     * from the user, then refreshes the labels and reports the value here.
     */
    private VolumeListener controllerListener = new VolumeListener() {
        @Override
        public void onValueChanged(int currValue) {
            if (mode == 0) {
                gainValue = currValue;
                seekBar.setProgress(gainValue);
            } else if (mode == 1) {
                delayValue = currValue;
                seekBar.setProgress(delayValue);
            }
            updateLabels();
            notifyValueChanged();
        }
    };

    /**
     * Must be called before the dialog starts, because onStart applies it to the seek bar. Values
     * outside 0 to 60 are not clamped here.
     */
    public void setGain(int gain) {
        gainValue = gain;
    }

    /**
     * Stores the delay as a sample count at 48 samples per ms, rounded. Example: 10 ms gives 480.
     * Call this before showing the dialog, because onStart reads delayValue.
     */
    public void setDelayFromMs(int msecond) {
        double index = (double)msecond*DEFAULT_SAMPLE_RATE/1000;
        delayValue = (int) Math.round(index);
    }

    /**
     * tt fills the main title and ct the channel title. Both are applied only when the views are
     * created, so later calls do not change a shown dialog.
     */
    public void setTitles(String tt, String ct) {
        title = tt;
        titleCh = ct;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View v
                = inflater.inflate(R.layout.dialog_general_setting,
                container, false);
        // The title bar is removed here, before the dialog's content view is set, which
        // requestWindowFeature requires.
        Dialog dialog = getDialog();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        initViews(v);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sizes the seek bar to the mode's range and shows only that mode's label row. The labels
        // are refreshed so the initial value is visible before any touch.
        switch (mode){
            case 0:
                seekBar.setMax(60);
                seekBar.setProgress(gainValue);
                gainLayout.setVisibility(View.VISIBLE);
                delayLayout.setVisibility(View.INVISIBLE);
                break;
            case 1:
                seekBar.setMax(960);
                seekBar.setProgress(delayValue);
                gainLayout.setVisibility(View.INVISIBLE);
                delayLayout.setVisibility(View.VISIBLE);
                break;
        }
        updateLabels();
    }

    @Override
    public void onCancel(DialogInterface dlg) {
        FeatureFlags.trackEvent("GeneralSettingDialog", "onCancel");
        super.onCancel(dlg);
    }

    @Override
    public void onDismiss(DialogInterface dlg) {
        FeatureFlags.trackEvent("GeneralSettingDialog", "onDismiss");
        super.onDismiss(dlg);
    }
}
