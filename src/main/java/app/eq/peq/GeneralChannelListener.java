/*
 * Callbacks for a channel panel's gain, phase, delay and router controls.
 */
package app.eq.peq;

public interface GeneralChannelListener {
    void onGainClick(int channel);

    void onPhaseToggle(int channel, boolean isOn);

    void onDelayUnitClick(int channel);

    void onRouterClick(int channel);
}
