/*
 * Stores one axis label's text and numeric position, plus one spacing value shared by all labels
 * through static accessors; ChartView reads text and position while drawing axes.
 */
package com.bravevel.rainbow_application_300.chart;

public class AxisLabel {
    public static float getSpacing() {
        return spacing;
    }

    public String getText() {
        return text;
    }

    private String text = new String();
    private float position;
    private static float spacing;

    public static void setSpacing(float spc) {
        spacing = spc;
    }
    public static void setSpacingHint(float hint) {
    }

    public void setText(String s) {
        text = s;
    }

    public float getPosition() { return position; }

    public void setPosition(float val) {
        position = val;
    }
}
