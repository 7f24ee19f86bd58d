/*
 * Listener type accepted by ChartFragment.setChartListener; it declares no methods.
 */
package app.eq.peq;

public interface ChartFragmentListener {
}
