/*
 * Abstract pair of callbacks, rotating and releasing, each given an angle and the KnobView it
 * concerns.
 */
package com.bravevel.rainbow_application_300.usuraknob.listener;

import com.bravevel.rainbow_application_300.usuraknob.KnobView;

public abstract class KnobListener {
	public abstract void onRotate(float angle, KnobView knob);
	public abstract void onRelease(float angle, KnobView knob);
}
