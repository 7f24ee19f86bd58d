package com.bravevel.rainbow_application_300.view;

import android.graphics.PointF;

/**
 * One fan of arcs drawn from a grid corner towards the tracer: its centre, radius, direction and
 * spread in degrees.
 */
class Fan {
	private int index;
	private float centerX, centerY, radius, angle, width;
	/**
	 * The getters hand out these same objects, so writing to them changes the fan's points.
	 */
	private PointF startPoint = new PointF(), endPoint = new PointF();

	public Fan(int index, float centerX, float centerY) {
		this.index = index;
		this.centerX = centerX;
		this.centerY = centerY;
	}

	public float getCenterX() {
		return centerX;
	}

	public float getCenterY() {
		return centerY;
	}

	public float getRadius() {
		return radius;
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}

	public void setAngle(float angle) {
		this.angle = angle;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	/**
	 * The arc spans angle ± width / 2: angle 45 and width 30 give 30..60.
	 */
	public float getStartAngle() {
		return angle - width / 2;
	}

	public float getEndAngle() {
		return angle + width / 2;
	}

	public PointF getStartPoint() {
		return startPoint;
	}

	public PointF getEndPoint() {
		return endPoint;
	}
}
