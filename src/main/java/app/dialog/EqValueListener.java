package app.dialog;

/**
 * Receives values changed in the EQ setting dialog.
 */
public interface EqValueListener {

    /**
     * Value picked from the predefined list in mode 2.
     */
    void onQChanged(double value);

    void onBandFreqChanged(double value);

    void onFilterFreqChanged(double value);
}
