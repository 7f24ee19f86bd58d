/*
 * Declares callbacks for a reset, an index selection and an address value write.
 */
package app.eq.peq;

public interface ControlCallback
{
    void onReset();

    void onSelect(int index);

    void onSetValue(int addr, int value);
}
