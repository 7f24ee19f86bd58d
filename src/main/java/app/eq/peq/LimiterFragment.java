/*
 * Each of the three controls forwards its tap, without arguments, to a LimiterListener through one
 * click handler. The host sets values through setGain, setReplyTime and setReleaseTimeIndex. Each
 * setter stores the raw number, which getGain and getReplyTime return, and shows a converted form.
 * Conversions to dB and milliseconds come from EqMath. The title is a fixed string resource rather
 * than a per-channel one.
 */
package app.eq.peq;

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

/**
 * Limiter panel with range, reply-time and release-time controls; its views exist after onCreateView.
 */
public class LimiterFragment extends Fragment {

    private LinearLayout layout;
    private TextView titleText, rangeText, replyTimeText;
    private Button releaseTimeButton;
    private LimiterListener listener;

    private int gainValue;
    private int releaseTimeIndex;
    private int replyTimeValue;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v == rangeText) {
                listener.onRangeClick();
            } else if (v == replyTimeText) {
                listener.onReplyTimeClick();
            } else if (v == releaseTimeButton) {
                listener.onReleaseTimeClick();
            }
        }
    };

    private void bindViews(View view) {
        layout = (LinearLayout) view.findViewById(R.id.layout_track_limiter);
        titleText = (TextView) view.findViewById(R.id.tv_title);
        titleText.setText(getResources().getString(R.string.spin_limiter_releasetime_title));
        rangeText = (TextView) view.findViewById(R.id.tv_param_range);
        rangeText.setOnClickListener(clickListener);
        replyTimeText = (TextView) view.findViewById(R.id.tv_param_reply_time);
        replyTimeText.setOnClickListener(clickListener);
        releaseTimeButton = (Button) view.findViewById(R.id.btn_param_release_time);
        releaseTimeButton.setOnClickListener(clickListener);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_eqsetup_limiter, container, false);
        bindViews(view);
        return view;
    }

    public void onDestroy() {

        this.listener = null;
        super.onDestroy();
    }

    public void setListener(LimiterListener listener) {
        this.listener = listener;
    }

    public int getGain() {
        return this.gainValue;
    }

    public void setGain(int value) {

        // The raw index is kept for getGain; the label shows it converted to dB with one decimal,
        // e.g. a converted −6.24 shows as −6.2dB.
        this.gainValue = value;

        double gain = EqMath.indexToGain(value);
        rangeText.setText(String.format("%.1fdB", gain));
    }

    public int getReplyTime() {
        return replyTimeValue;
    }

    public void setReleaseTimeIndex(int index) {
        this.releaseTimeIndex = index;

        int resId = R.array.limiter_releasetime;

        // The index picks a row of limiter_releasetime directly, so it must lie within that array.
        releaseTimeButton.setText(getResources().getStringArray(resId)[this.releaseTimeIndex]);
    }

    public void setReplyTime(int index) {
        // Indexes above 100 are stored and shown as 100, e.g. 150 becomes 100, so getReplyTime
        // never returns more than 100.
        if (index > 100) {
            index = 100;
        }
        this.replyTimeValue = index;

        double replyTime = EqMath.indexToMs(index);
        replyTimeText.setText(String.format("%.1fms", replyTime));
    }

    public void setLayoutSelected(boolean isSelected) {
        layout.setSelected(isSelected);
    }

    public void setRangeSelected(boolean isSelected) {
        rangeText.setSelected(isSelected);
    }

    public void setReplyTimeSelected(boolean isSelected) {
        replyTimeText.setSelected(isSelected);
    }
}
