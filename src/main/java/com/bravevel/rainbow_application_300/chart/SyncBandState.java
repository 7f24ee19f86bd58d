/*
 * Holds one peaking or shelf band for the chart: a clamped frequency, a level in dB, a peak and a
 * mode, all read by FilterCurve.computeResponse, which fills the buffer. Those fields and the
 * marker point are reached through synchronized methods; the buffer, the limits and the enabled
 * flag are not.
 */
package com.bravevel.rainbow_application_300.chart;

import android.annotation.SuppressLint;
import android.graphics.PointF;

public class SyncBandState {

    private boolean enabled = false;

    private float value;
    private float maxValue = 20000;
    private float minValue = 20;


    private int mode;
    PointF point = new PointF(0, 0);


    private float[] buffer;

    private float level;
    private float peak;

    private float smallSize = 8;
    private float largeSize = 22;


    @SuppressLint("ValidFragment")
    public SyncBandState( int size){
        // The marker point stays at (0, 0) until setValue and setLevel are called.
        buffer = new float[size];
    }

    public float getSize() {
        return enabled ? largeSize  : smallSize;
    }

    public synchronized float getValue() {
        return value;
    }

    public synchronized float getLevel() {
        return level;
    }

    public synchronized int getMode() {
        return mode;
    }
    public float[] getBuffer() {
        // Returns the field itself, so callers share the array that computeResponse writes,
        // without locking.
        return buffer;
    }

    public synchronized float getPointX() {
        return point.x;
    }

    public synchronized float getPointY() {
        return point.y;
    }

    public synchronized float getPeak() {
        return peak;
    }


    public boolean isEnabled() {
        return enabled;
    }


    public synchronized void setValue(float value) {
        if( value > maxValue )
            this.value = maxValue;
        else if( value < minValue )
            this.value = minValue;
        else
            this.value = value;
        // As in BandState, the bin is 0 until FilterCurve.initBands has run.
        point.x = FilterCurve.frequencyToBin(this.value);
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
    }

    public void setMinValue(float minValue) {
        this.minValue = minValue;
    }

    public synchronized void setLevel(float level) {
        this.level = level;
        // Uses the rangeDb in effect now; a later setRange leaves the height unchanged until the
        // next setLevel.
        point.y =  FilterCurve.dbToPosition(level);
    }

    public synchronized void setMode(int mode) {
        this.mode = mode;
    }

    public synchronized void setPeak(float peak) {
        this.peak = peak;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
