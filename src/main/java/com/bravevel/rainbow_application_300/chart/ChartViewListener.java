/*
 * Empty callback interface accepted by ChartView.setChartViewListener.
 */
package com.bravevel.rainbow_application_300.chart;

public interface ChartViewListener {
}
