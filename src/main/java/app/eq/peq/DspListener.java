/*
 * Callbacks from DspFragment for mode, page, input button and address writes.
 */
package app.eq.peq;

public interface DspListener
{
    void onModeChanged(int mode);

    void onPageSelected(int page);

    void onInputClicked();

    void onValueChanged(int addr, int value);
}
