/*
 * Receives a mixer route address and its new combined value.
 */
package app.eq.peq;

public interface MixerListener
{
    void onRouteChanged(int addr, int value);
}
