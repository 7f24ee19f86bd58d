/*
 * Carries a KnobView's minimum, maximum, starting and rotor angles through a Parcel. readFrom
 * copies them out of a knob, and applyTo writes them back through its setters. writeToParcel and
 * the Parcel constructor move the four angles in one fixed order.
 */
package com.bravevel.rainbow_application_300.usuraknob.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.bravevel.rainbow_application_300.usuraknob.KnobView;

public class KnobState implements Parcelable {
	private float minAngle = 0, maxAngle = 0, startingAngle = 0, rotorAngle = 0;
	
	public KnobState() {}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// This order must match the reads in the Parcel constructor, or the angles land in the
		// wrong fields.
		out.writeFloat(minAngle);
		out.writeFloat(maxAngle);
		out.writeFloat(startingAngle);
		out.writeFloat(rotorAngle);
	}
	
	protected KnobState(Parcel in) {
		minAngle = in.readFloat();
		maxAngle = in.readFloat();
		startingAngle = in.readFloat();
		rotorAngle = in.readFloat();
	}
	
	public static final Creator<KnobState> CREATOR = new Creator<KnobState>() {
		@Override
		public KnobState createFromParcel(Parcel source) {
			return new KnobState(source);
		}
		
		@Override
		public KnobState[] newArray(int size) {
			return new KnobState[size];
		}
	};
	
	public void applyTo(KnobView knob) {
		knob.setMinAngle(minAngle);
		knob.setMaxAngle(maxAngle);
		knob.setStartingAngle(startingAngle);
		knob.setRotorAngle(rotorAngle);
	}
	
	public void readFrom(KnobView knob) {
		minAngle = knob.getMinAngle();
		maxAngle = knob.getMaxAngle();
		startingAngle = knob.getStartingAngle();
		// The rotor angle is taken from the knob's current angle and is restored later through
		// setRotorAngle.
		rotorAngle = knob.getCurrentAngle();
	}
}
