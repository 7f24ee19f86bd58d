package com.bravevel.rainbow_application_300.view;

/**
 * Callbacks from DelayView: the four corner delays while the tracer is dragged, and the first
 * layout of the view.
 */
public interface DelayViewListener {
	/**
	 * One value per grid corner, four in all.
	 */
	void onDelaysChanged(int[] delays);

	void onDelayViewCreated();
}
