/*
 * Every band control reports back through an EqChannelListener with the channel number: taps on
 * the gain, frequency and Q labels, and gain slider drags as raw progress. The slider runs from 0
 * to 400, with 200 as 0 dB and one step per 0.1 dB. The host pushes device codes in through
 * setGainIndex, setFreqIndex and setQIndex. These convert the codes with EqMath for display and
 * keep values for the getters. The gain getter converts back into a device code, while the
 * frequency and Q getters return the stored index unchanged.
 */
package app.eq.peq;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import android.support.v4.app.Fragment;
import app.usb.storage.EqMath;
import com.bravevel.rainbow_application_300.R;
import com.bravevel.rainbow_application_300.view.VerticalSeekBar;

/**
 * Shows one parametric EQ band for a single channel: gain slider, gain/frequency/Q labels and a
 * type letter. Views exist only after onCreateView, so setters must not be called before it.
 */
public class PeqBandFragment extends Fragment {

    private int channel;

    private TextView channelNumText, typeText, gainText, freqText, qText;
    private LinearLayout trackLayout;
    private VerticalSeekBar gainSeekBar;

    private EqChannelListener listener;
    private int gainIndex;
    private int freqIndex = 0;
    private int qIndex = 0;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v == gainText) {
                listener.onGainClick(channel);
            } else if (v == freqText) {
                listener.onFreqClick(channel);
            } else if (v == qText) {
                listener.onQClick(channel);
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        // Only user drags are reported; setProgress from setGainIndex also fires this callback,
        // but fromUser filters it out.
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                listener.onGainChange(channel, progress);
            }
        }
    };

    @SuppressLint("ValidFragment")
    public PeqBandFragment(int channel) {
        this.channel = channel;
    }

    private void bindViews(View view) {
        trackLayout = (LinearLayout) view.findViewById(R.id.layout_track_peq);
        channelNumText = (TextView) view.findViewById(R.id.tv_ch_num);
        // Shown one-based, e.g. channel 0 displays 1.
        channelNumText.setText("" + (channel + 1));
        typeText = (TextView) view.findViewById(R.id.tv_ch_type);

        gainText = (TextView) view.findViewById(R.id.tv_ch_gain);
        gainText.setOnClickListener(clickListener);
        gainText.setSelected(false);

        freqText = (TextView) view.findViewById(R.id.tv_ch_freq);
        freqText.setOnClickListener(clickListener);
        freqText.setSelected(false);

        qText = (TextView) view.findViewById(R.id.tv_ch_q);
        qText.setOnClickListener(clickListener);
        qText.setSelected(false);

        gainSeekBar = (VerticalSeekBar) view.findViewById(R.id.seekbar_eq_setting);
        gainSeekBar.setOnSeekBarChangeListener(seekListener);
        // This range and centre define the gain scale that updateGainLabel and setGainIndex rely
        // on.
        gainSeekBar.setMax(400);
        gainSeekBar.setProgress(200);
    }

    private void updateGainLabel(int progress) {
        // Example: progress 250 gives 5.0dB, 0 gives −20.0dB and 400 gives 20.0dB.
        double displayGain = (progress - 200.0) / 10.0;
        gainText.setText(String.format("%.1fdB", displayGain));
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_eqsetup_ch, container, false);

        bindViews(view);

        return view;
    }

    public void onDestroy() {
        listener = null;
        super.onDestroy();
    }

    public void setTrackSelected(boolean isSelected) {
        trackLayout.setSelected(isSelected);
    }

    public void setListener(EqChannelListener listener) {
        this.listener = listener;
    }

    public int getFreqIndex() {
        return freqIndex;
    }

    public void setFreqIndex(int index) {
        this.freqIndex = index;
        // Formatted with formatFreq, unlike the filter panel, which passes its channel to
        // formatValue.
        double frequency = EqMath.rawToFreq(index);
        freqText.setText(EqMath.formatFreq(frequency));
    }

    public int getGainIndex() {
        // Undoes the slider scale before re-encoding, e.g. a stored 165 gives −3.5 dB for
        // toRawCode. gainIndex changes only in setGainIndex, so slider drags are not reflected
        // here.
        return EqMath.toRawCode((gainIndex - 200.0) / 10.0);
    }

    public void setGainIndex(int index) {
        double value = EqMath.indexToGain(index);
        // Maps dB onto the slider scale, e.g. −3.5 dB gives 165; results below 0 are raised to 0.
        gainIndex = (int) (10 * value + 200.0);
        if (gainIndex < 0) {
            gainIndex = 0;
        }
        updateGainLabel(gainIndex);
        int progress = (int) (10 * value) + 200;
        // A gain outside ±20 dB still updates the label but leaves the slider where it was.
        if (progress >= 0 && progress <= 400) {
            gainSeekBar.setProgress(progress);
        }
    }

    public void setFreqSelected(boolean bSelected) {
        freqText.setSelected(bSelected);
    }

    public void setGainSelected(boolean bSelected) {
        gainText.setSelected(bSelected);
    }

    public void setQSelected(boolean bSelected) {
        qText.setSelected(bSelected);
    }

    public int getQIndex() {
        return qIndex;
    }

    public void setQIndex(int index) {
        this.qIndex = index;
        double val = EqMath.indexToQ(index);
        // powerFlag selects either the three-decimal highPrecisionValues table or the two-decimal
        // lowPrecisionValues table; both are indexed by qToIndex of the converted Q.
        if (EqMath.powerFlag)
            qText.setText(String.format("%.3f", EqMath.highPrecisionValues[EqMath.qToIndex(val)]));
        else
            qText.setText(String.format("%.2f", EqMath.lowPrecisionValues[EqMath.qToIndex(val)]));
    }

    public void setChannelType(int ixFilter) {
        // Filter code 5 shows H, 6 shows L, and every other code shows P.
        if (ixFilter == 5) {
            typeText.setText("H");
        } else if (ixFilter == 6) {
            typeText.setText("L");
        } else {
            typeText.setText("P");
        }
    }
}
