/*
 * Displays one filter panel for a channel: a title, a frequency label, and type and rate buttons.
 * Taps on the three controls go through one click handler to a FilterListener, together with the
 * channel number. The host pushes values in through setFreqValue and the two setFilter methods.
 * These convert raw device codes into display text and keep the raw or decoded values for the
 * getters. The setters touch views that exist only after onCreateView, and setListener must run
 * before the user can tap.
 */
package app.eq.peq;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.support.v4.app.Fragment;
import app.usb.storage.EqMath;
import com.bravevel.rainbow_application_300.R;

public class FilterFragment extends Fragment {

    private int channel;
    private LinearLayout layout;
    private TextView titleText, freqText;
    private Button typeButton, rateButton;
    private FilterListener listener;

    private int freqValue;
    private int typeIndex;
    private int rateIndex;

    /**
     * Compares the tapped view by identity with the bound fields and passes this fragment's
     * channel on; any other view is ignored.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v == freqText) {
                listener.onFreqClick(channel);
            } else if (v == typeButton) {
                listener.onTypeClick(channel);
            } else if (v == rateButton) {
                listener.onRateClick(channel);
            }
        }
    };

    /**
     * The channel picks the title row and is echoed back in every listener callback.
     */
    @SuppressLint("ValidFragment")
    public FilterFragment(int channel) {
        this.channel = channel;
    }

    private void bindViews(View view) {
        layout = (LinearLayout) view.findViewById(R.id.layout_track_filter);
        titleText = (TextView) view.findViewById(R.id.tv_title);
        // The channel indexes the filter_title array, so it must be less than that array's length.
        titleText.setText(getResources().getStringArray(R.array.filter_title)[channel]);
        freqText = (TextView) view.findViewById(R.id.tv_param_freq);
        freqText.setOnClickListener(clickListener);
        typeButton = (Button) view.findViewById(R.id.btn_param_type);
        typeButton.setOnClickListener(clickListener);
        rateButton = (Button) view.findViewById(R.id.btn_param_rate);
        rateButton.setOnClickListener(clickListener);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_eqsetup_filter, container, false);

        bindViews(view);

        return view;
    }

    public void onDestroy() {

        this.listener = null;
        super.onDestroy();
    }

    public void setListener(FilterListener listener) {
        this.listener = listener;
    }

    public void setLayoutSelected(boolean isSelected) {
        layout.setSelected(isSelected);
    }

    public int getFreqValue() {
        return freqValue;
    }

    /**
     * Keeps the raw value for getFreqValue; the label shows it after rawToFreq, formatted by
     * formatValue with this channel.
     */
    public void setFreqValue(int value) {

        this.freqValue = value;
        double frequency = EqMath.rawToFreq(value);
        freqText.setText(EqMath.formatValue(frequency, channel));
    }

    public void setFreqSelected(boolean isSelected) {
        freqText.setSelected(isSelected);
    }

    public int getTypeIndex() {
        return this.typeIndex;
    }

    public int getRateIndex() {
        return this.rateIndex;
    }

    /**
     * Finds the code's position in highFilterCodes. An unknown code falls back to position 0, so it
     * shows the first type and rate rather than failing.
     */
    public void setFilterByCode(int ix) {

        int index = 0;

        // Linear scan; if a code appears more than once, the first matching position wins.
        for (int i = 0; i < EqMath.highFilterCodes.length; i++) {
            if (EqMath.highFilterCodes[i] == ix) {
                index = i;
                break;
            }
        }

        // codes come in blocks of nine rates per filter type
        if (index >= 0 && index < 9) {
            this.typeIndex = 0;
            this.rateIndex = index - 0;
        } else if (index >= 9 && index < 18) {
            // Example: a code found at position 11 gives typeIndex 1 and rateIndex 11 − 9 = 2.
            this.typeIndex = 1;
            this.rateIndex = index - 9;
        } else {
            // Positions 18 and up all map to type 2, e.g. position 20 gives rateIndex 2.
            this.typeIndex = 2;
            this.rateIndex = index - 18;
        }

        // The decoded indexes pick rows of the filter_type and filter_rate string arrays directly,
        // so each index must lie within its array.
        typeButton.setText(getResources().getStringArray(R.array.filter_type)[this.typeIndex]);
        rateButton.setText(getResources().getStringArray(R.array.filter_rate)[this.rateIndex]);
    }

    /**
     * Same mapping as setFilterByCode, looked up in lowFilterCodes instead.
     */
    public void setFilterByAltCode(int ix) {

        int index = 0;

        // The first match wins here too, and the decoding below is identical to setFilterByCode.
        for (int i = 0; i < EqMath.lowFilterCodes.length; i++) {
            if (EqMath.lowFilterCodes[i] == ix) {
                index = i;
                break;
            }
        }

        if (index >= 0 && index < 9) {
            this.typeIndex = 0;
            this.rateIndex = index - 0;
        } else if (index >= 9 && index < 18) {
            this.typeIndex = 1;
            this.rateIndex = index - 9;
        } else {
            this.typeIndex = 2;
            this.rateIndex = index - 18;
        }

        typeButton.setText(getResources().getStringArray(R.array.filter_type)[this.typeIndex]);
        rateButton.setText(getResources().getStringArray(R.array.filter_rate)[this.rateIndex]);
    }
}
