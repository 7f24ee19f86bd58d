package com.bravevel.rainbow_application_300.view;

/**
 * Position of the draggable tracer relative to the grid, its size and whether it is held.
 */
class DelayTracer {
	// Half the size of the tracer images, in pixels.
	private static final float RADIUS = 24;
	private static final float HIT_PADDING = 16;

	/**
	 * Relative to the grid, not to the view.
	 */
	private float x, y;
	private boolean on = false;

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public float getRadius() {
		return RADIUS;
	}

	public float getHitPadding() {
		return HIT_PADDING;
	}

	public boolean isOn() {
		return on;
	}

	public void setOn(boolean on) {
		this.on = on;
	}

	/**
	 * Back at the grid origin and not held.
	 */
	public void reset() {
		x = 0;
		y = 0;
		on = false;
	}
}
