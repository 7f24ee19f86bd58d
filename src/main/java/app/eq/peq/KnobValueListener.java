/*
 * Receives each value produced by rotating a KnobFragment's knob.
 */
package app.eq.peq;

public interface KnobValueListener {
    void onValueChanged(int value);
}
