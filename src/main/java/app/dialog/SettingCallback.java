/*
 * Receives GeneralSettingDialog changes: gain from 0 to 60, and delay in rounded microseconds.
 */
package app.dialog;

public interface SettingCallback {
    void onGainChanged(int value);
    void onDelayChanged(int value);

}
