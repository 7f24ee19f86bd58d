/*
 * Callback for location turning on or off; isOn is the new state.
 */
package app.location;

public interface LocationChangeListener {
    void onLocationStateChanged(boolean isOn);
}
