/*
 * Two callbacks: a channel's changed setting index, and an opened signal.
 */
package app.eq.peq;

public interface SettingsListener {
    void onChanged(int ch, int settingIndex);

    void onOpened();
}
