package app.eq.peq;

/**
 * Top-level actions raised by the EQ screen; int arguments are channel, band or control indices.
 */
public interface MainEqListener {
    void onAllReset();

    void onBandReset(int ixBand);

    void onFilterChanged(int ch);

    void onBandSelected(int ch);

    void onTypeChanged(int band);

    void onCopyChannel();

    void onSoloChanged(int ch);

    void onMuteChanged(int ch);

    void onGateChanged(int ixGate);

    void onCompressorChanged(int ixCompressor);

    void onLimitChanged(int ixLimiter);

    void onDelayChanged(int ixDelay);

    void onLevelChanged(int ixLevel);

    void onPanChanged(int ixPan);

    void onLinkChanged(boolean isLinked);

    void onCrossoverChanged(int ixCrossover);

    void onMasterChanged(int ixMaster);

    void onOutputChanged(int ixOutput);

    void onPresetOpen();
}
