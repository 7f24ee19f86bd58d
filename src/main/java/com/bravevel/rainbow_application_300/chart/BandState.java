/*
 * Holds one high- or low-pass band for the chart: a clamped frequency, plus a mode and a channel
 * flag read by FilterCurve.fillResponse, which fills its buffer. setValue maps the frequency to a
 * bin through FilterCurve.frequencyToBin, which returns 0 until initBands has run.
 */
package com.bravevel.rainbow_application_300.chart;

import android.annotation.SuppressLint;
import android.graphics.PointF;

public class BandState {

    private boolean enabled = false;

    private float value;
    private float maxValue = 20000;
    private float minValue = 20;


    private int mode;
    PointF point;
    /**
     * fillResponse draws a flat curve when this is 1 and the frequency is at or below the lowest
     * EqMath frequency, or when it is 0 and the frequency is at or above the highest.
     */
    private int channels;

    private float[] buffer;

    private float smallSize = 8;
    private float largeSize = 22;


    @SuppressLint("ValidFragment")
    public BandState(int channels, int size){
        this.channels = channels;
        point = new PointF(0, 0);
        point.y =  FilterCurve.dbToPosition(-12.5F);
        buffer = new float[size];
    }

    public void clearBuffer(){
        for(int i = 0; i < buffer.length; i ++){
            buffer[i] = 0;
        }
    }

    public float getSize() {
        return enabled ? largeSize  : smallSize;
    }
    public int getMode() {
        return mode;
    }

    public float getValue() {
        return value;
    }

    public int getChannels() {
        return channels;
    }

    public float[] getBuffer() {
        return buffer;
    }

    public float getPointX() {
        return point.x;
    }

    public float getPointY() {
        return point.y;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setValue(float value) {
        if( value > maxValue )
            this.value = maxValue;
        else if( value < minValue )
            this.value = minValue;
        else
            this.value = value;
        point.x = FilterCurve.frequencyToBin(this.value);
    }

    public void setMaxValue(float maxValue) {
        // New limits apply only on the next setValue; the stored value is not re-clamped.
        this.maxValue = maxValue;
    }

    public void setMinValue(float minValue) {
        this.minValue = minValue;
    }


    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
