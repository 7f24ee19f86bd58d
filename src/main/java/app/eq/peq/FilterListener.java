/*
 * Callbacks for taps on a filter panel's frequency, type and rate controls.
 */
package app.eq.peq;

public interface FilterListener {
    void onFreqClick(int channel);

    void onTypeClick(int channel);

    void onRateClick(int channel);
}
