package app.dialog;

/**
 * Receives values changed in the EQ setting dialog.
 */
public interface EqValueListener {

    /**
     * Value picked from the predefined list in mode 2.
     */
    void onSelectedChanged(double value);

    void onGainChanged(double value);

    void onFrequencyChanged(double value);
}
