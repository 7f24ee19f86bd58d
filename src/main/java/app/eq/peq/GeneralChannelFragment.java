/*
 * Shows a channel's general settings: gain, a delay given in three units, a router choice and a
 * phase toggle. Taps on gain, on any delay label, on the router and on the phase toggle go through
 * one click handler to a GeneralChannelListener with the channel number. The host's setters only
 * update views and never call back. Delay is held as a sample count in delaySamples, and
 * updateDelayLabels derives all three labels from it. Views, and so every setter, are usable only
 * after onCreateView.
 */
package app.eq.peq;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import android.support.v4.app.Fragment;
import com.bravevel.rainbow_application_300.R;

public class GeneralChannelFragment extends Fragment {

    private int channel;
    private LinearLayout layout;
    private TextView titleText, gainText, delayMsText, delayMmText, delayInchText, routerText;
    private ToggleButton phaseToggle;

    private int delaySamples;
    private int routerIndex;
    private GeneralChannelListener listener;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // All three delay labels raise the same callback, so the listener cannot tell which
            // unit was tapped.
            if (v == delayMsText || v == delayMmText || v == delayInchText) {
                listener.onDelayUnitClick(channel);
            } else if (v == gainText) {
                listener.onGainClick(channel);
            } else if (v == phaseToggle) {
                // isChecked is read after the click has already toggled the button, so it reports
                // the new state.
                listener.onPhaseToggle(channel, phaseToggle.isChecked());
            } else if (v == routerText) {
                listener.onRouterClick(channel);
            }
        }
    };

    @SuppressLint("ValidFragment")
    public GeneralChannelFragment(int channel) {
        this.channel = channel;
    }

    private void bindViews(View view) {
        layout = (LinearLayout) view.findViewById(R.id.layout_general_ch);
        titleText = (TextView) view.findViewById(R.id.tv_general_ch_label);
        // The channel indexes track_title, so it must be less than that array's length.
        titleText.setText(getResources().getStringArray(R.array.track_title)[channel]);

        gainText = (TextView) view.findViewById(R.id.tv_gain);
        gainText.setOnClickListener(clickListener);

        delayMsText = (TextView) view.findViewById(R.id.tv_delay_ms);
        delayMsText.setOnClickListener(clickListener);
        delayMmText = (TextView) view.findViewById(R.id.tv_delay_mm);
        delayMmText.setOnClickListener(clickListener);
        delayInchText = (TextView) view.findViewById(R.id.tv_delay_inch);
        delayInchText.setOnClickListener(clickListener);

        routerText = (TextView) view.findViewById(R.id.tv_router);
        routerText.setOnClickListener(clickListener);

        phaseToggle = (ToggleButton) view.findViewById(R.id.btn_phase);
        phaseToggle.setOnClickListener(clickListener);
    }

    private void updateDelayLabels() {
        double ms;
        double cm;
        double inch;
        // delaySamples × 1000 / 48, rounded to a whole number; e.g. 48 samples give 1000, shown
        // below as 1.000MS.
        ms = (double) delaySamples * 1000 / 48;
        ms = Math.round(ms);

        // For that example, 1000 × 346 / 100 / 100 = 34.6, shown as 34.60CM, and 0.3937 × 34.6 ≈
        // 13.62, shown as 13.62INCH.
        cm = ms * 346 / 100 / 100;

        inch = 0.3937 * cm;

        delayMsText.setText(String.format("%.3fMS", ms / 1000));
        delayMmText.setText(String.format("%.2fCM", cm));
        delayInchText.setText(String.format("%.2fINCH", inch));
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_general_ch, container, false);
        bindViews(view);
        return view;
    }

    public void onDestroy() {
        this.listener = null;
        super.onDestroy();
    }

    /**
     * delayUnit is unused; the incoming count is always scaled by 48/1000, e.g. 1000 becomes 48.
     */
    public void setDelaySamples(int delaySamples, int delayUnit) {
        // Rounds to the nearest whole sample count; e.g. an input of 10 gives 10 × 48 / 1000 =
        // 0.48, stored as 0.
        this.delaySamples = (int) Math.round(delaySamples * 48.0 / 1000);
        updateDelayLabels();
    }

    public void setGainValue(int gain) {
        gainText.setText(String.format("%d", gain));
    }

    public void setListener(GeneralChannelListener listener) {
        this.listener = listener;
    }

    public void setLayoutSelected(boolean isSelected) {
        layout.setSelected(isSelected);
    }

    public void setPhaseChecked(boolean isChecked) {
        // setChecked does not run the click handler, so no onPhaseToggle is sent for host updates.
        phaseToggle.setChecked(isChecked);
    }

    public void setRouterIndex(int index) {
        this.routerIndex = index;

        int size = getResources().getTextArray(R.array.ch_router_item).length;
        // An index past the end of ch_router_item falls back to the first item; e.g. 5 with a
        // three-item array shows item 0.
        if (index >= size) {
            this.routerIndex = 0;
        }

        routerText.setText(getResources().getTextArray(R.array.ch_router_item)[this.routerIndex]);
    }

    public void setRouterEnabled(boolean isEnabled) {
        routerText.setEnabled(isEnabled);
    }
}
