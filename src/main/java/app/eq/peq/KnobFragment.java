/*
 * Shows a rotary knob with a progress bar and a numeric label, all tracking one integer value from
 * 0 to maxValue. Rotating the knob converts its angle to a value, updates the bar and label, and
 * passes the value to a KnobValueListener. setValue goes the other way, turning a value into a
 * knob angle. Style and maximum travel in the arguments bundle, so a framework-rebuilt instance
 * recovers them in onCreate. The value field outlives the view, so onCreateView redraws the bar,
 * label and knob from it.
 */
package app.eq.peq;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.support.v4.app.Fragment;
import app.usb.storage.FeatureFlags;
import com.bravevel.rainbow_application_300.R;
import com.bravevel.rainbow_application_300.usuraknob.KnobView;
import com.bravevel.rainbow_application_300.usuraknob.listener.EmptyKnobListener;
import com.bravevel.rainbow_application_300.usuraknob.listener.KnobListener;
import com.bravevel.rainbow_application_300.view.ProgressBarView;

public class KnobFragment extends Fragment {

    private KnobView knob;
    private ProgressBarView progressBar;
    private TextView valueText;

    private int value = 0;
    private int maxValue = 60;
    private float currentAngle, minAngle, maxAngle;

    private int styleIndex = 0;

    /**
     * Each rotation is reported to FeatureFlags.trackEvent before the value is derived;
     * setListener must have run before the user turns the knob.
     */
    private KnobListener knobListener = new EmptyKnobListener() {
        public void onRotate(float angle, KnobView knob) {
            FeatureFlags.trackEvent("KnobFragment", "angle: " + angle);
            value = angleToValue(angle);
            progressBar.setProgress(value);
            valueText.setText(String.format("%d", value));
            listener.onValueChanged(value);
        }
    };

    private KnobValueListener listener;

    /** For the framework, which rebuilds the fragment from its arguments. */
    public KnobFragment() {
    }

    @SuppressLint("ValidFragment")
    public KnobFragment(int styleIndex, int maxValue) {
        this.styleIndex = styleIndex;
        this.maxValue = maxValue;
        Bundle args = new Bundle();
        args.putInt("styleIndex", styleIndex);
        args.putInt("maxValue", maxValue);
        setArguments(args);
    }

    /**
     * Maps the knob's angle range linearly onto 0..maxValue and truncates toward zero; e.g. with
     * angles 0 to 270 and maxValue 60, angle 135 gives 30 and angle 134 gives 29.
     */
    private int angleToValue(float angle) {
        return (int) ((angle - minAngle) / (maxAngle - minAngle) * maxValue);
    }

    /**
     * Inverse of angleToValue, without truncation; with the same range, value 30 gives angle 135.
     */
    private float valueToAngle(int value) {
        return (maxAngle - minAngle) * ((float) value / maxValue) + minAngle;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When no arguments were set, the field defaults stay: style 0 and maximum 60.
        if (getArguments() != null) {
            styleIndex = getArguments().getInt("styleIndex");
            maxValue = getArguments().getInt("maxValue");
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        int layout;

        switch (styleIndex) {

            // Any style other than 1 or 2 falls back to the basic layout.
            default:
            case 0:
                layout = R.layout.fragment_knob;
                break;
            case 1:
                layout = R.layout.fragment_knob_1;
                break;
            case 2:
                layout = R.layout.fragment_knob_2;
                break;

        }

        View view = inflater.inflate(layout, container, false);

        valueText = (TextView) view.findViewById(R.id.tv_knob_value);
        knob = (KnobView) view.findViewById(R.id.knob);
        knob.setListener(knobListener);

        progressBar = (ProgressBarView) view.findViewById(R.id.progressbar_view);
        // The bar's maximum matches maxValue, so bar progress and knob value share one scale.
        progressBar.setMax(maxValue);
        progressBar.setProgress(value);

        // The angle range must be read from the knob before valueToAngle runs below; otherwise
        // both limits would still be 0.
        minAngle = knob.getMinAngle();
        maxAngle = knob.getMaxAngle();

        currentAngle = valueToAngle(value);
        knob.setCurrentAngle(currentAngle);

        valueText.setText(String.format("%d", value));

        return view;
    }

    public void onDestroy() {

        this.listener = null;
        super.onDestroy();
    }

    public void setListener(KnobValueListener listener) {
        this.listener = listener;
    }

    /**
     * Must be called after onCreateView, which creates the knob and progress bar; the listener is
     * not notified.
     */
    public void setValue(int value) {
        this.value = value;
        progressBar.setProgress(value);
        valueText.setText(String.format("%d", value));

        currentAngle = valueToAngle(this.value);
        knob.setCurrentAngle(currentAngle);
        knob.invalidate();
    }

}
