package app.eq.peq;

/**
 * Top-level actions raised by the EQ screen; int arguments are a band or filter index, or a value
 * to write.
 */
public interface MainEqListener {
    void onLimiterReleaseClick();

    void onFilterTypeClick(int filter);

    void onBandFreqChanged(int code);

    void onFilterFreqClick(int filter);

    void onFilterRateClick(int filter);

    void onLimiterSelected();

    void onBandQClick(int band);

    void onLimiterReplyTimeChanged(int value);

    void onFilterSelected(int filter);

    void onPeqModeChanged(int peqMode);

    void onBandGainChanged(int code);

    void onLowFilterFreqChanged(int code);

    void onBandFreqClick(int band);

    void onBandSelected(int band);

    void onEqPassChanged(boolean bypassOn);

    void onHighFilterFreqChanged(int code);

    void onLimiterThresholdChanged(int value);

    void onBandQChanged(int code);

    void onEqResetClick();
}
