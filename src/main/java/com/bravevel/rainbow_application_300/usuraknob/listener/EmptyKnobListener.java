/*
 * A KnobListener whose rotate and release callbacks both ignore the angle and knob they receive.
 */
package com.bravevel.rainbow_application_300.usuraknob.listener;

import com.bravevel.rainbow_application_300.usuraknob.KnobView;

public class EmptyKnobListener extends KnobListener {
	@Override
	public void onRotate(float angle, KnobView knob) {}
	
	@Override
	public void onRelease(float angle, KnobView knob) {}
}
