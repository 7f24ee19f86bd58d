/*
 * Callbacks for equalizer resets, changes, mode switches and a point moved to a value at an
 * address.
 */
package app.eq.peq;

public interface EqControlListener {
	public void onReset();
	public void onChanged();
	public void onModeChanged(int mode);
	public void onPointMoved(int addr, int value);
}
