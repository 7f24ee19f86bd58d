/*
 * Receives title bar presses as an action code and, for the connect toggle, its checked state.
 */
package app.eq.peq;

public interface TitleBarListener {
	public void onAction(int action, boolean checked);
}
