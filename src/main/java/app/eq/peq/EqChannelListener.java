/*
 * Callbacks from a band panel: label taps and slider gain, per channel.
 */
package app.eq.peq;

public interface EqChannelListener {
    void onGainClick(int channel);

    void onFreqClick(int channel);

    void onQClick(int channel);

    void onGainChange(int channel, int gain);

}
