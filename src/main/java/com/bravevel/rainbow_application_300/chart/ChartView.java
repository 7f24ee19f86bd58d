/*
 * Draws band response curves on a SurfaceView from a background render thread. Each frame draws
 * axes and grid from the label arrays, the first enabled band's own curve, a curve summing every
 * band's buffer, and one marker circle per band. The surface callbacks start the thread when the
 * surface is created and join it when the surface is destroyed. The thread polls about every 10 ms
 * and draws only after requestRender has set the dirty flag. setTracers must run before anything
 * is drawn, because it sizes the stacked arrays from the first band's buffer and fills the buffers
 * through FilterCurve.
 */
package com.bravevel.rainbow_application_300.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.usb.storage.FeatureFlags;
import com.bravevel.rainbow_application_300.R;

public class ChartView extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder holder;

    private Paint primaryLinePaint;
    private Paint secondaryLinePaint;
    private Paint pointPaint;
    private Paint labelPaint;

    private Paint axisPaint;
    private Paint gridPaint;
    private Paint axisLabelPaint;

    private int width;
    private int height;
    private float left;
    private float right;
    private float bottom;
    private float top;
    private float plotHeight;

    /**
     * Bands that feed both the summed curve and the numbered markers. They are set together with
     * filterTracers by setTracers.
     */
    private SyncBandState[] tracers;
    /**
     * Bands drawn with letter markers: index 0 shows "L" and every later index shows "H".
     */
    private BandState[] filterTracers;
    /**
     * Holds one summed height per buffer sample, in pixels above bottom. Its length is the first
     * tracer's buffer length.
     */
    private float[] stackedHeights;
    /**
     * Interleaved x,y screen coordinates, two entries per sample, rewritten on every frame by
     * drawTracerCurves.
     */
    private float[] stackedPoints;
    /**
     * Scratch reference to whichever band buffer is being read; it is reassigned many times per
     * frame.
     */
    private float[] currentValues;

    private int leftPadding = 0;
    private int rightPadding = 0;
    private int topPadding = 0;
    private int bottomPadding = 0;

    private AxisLabel[] yAxisLabels;
    private AxisLabel[] xAxisLabels;

    private RenderThread renderThread;
    /**
     * Loop condition of RenderThread. It is volatile so that the write made by stopRenderThread on
     * another thread is seen by the render loop.
     */
    private volatile boolean rendering = false;

    /**
     * Dirty flag: requestRender sets it and renderFrame clears it, so several requests between two
     * polls produce a single frame.
     */
    private boolean needsDraw = false;

    /**
     * Recomputes the plot rectangle from the current view size and paddings on every frame, so
     * padding changes show at the next render. Example: a 400x300 view with left padding 40,
     * bottom padding 30 and top padding 0 gives left=40, bottom=270 and plotHeight=270.
     */
    private void drawChart(Canvas cv) {
        width = getWidth();
        height = getHeight();
        left = leftPadding;
        right = width - rightPadding;
        bottom = height - bottomPadding;
        top = topPadding;
        plotHeight = bottom - top;

        // Axes and grid are drawn first so that curves and markers paint over them.
        drawAxes(cv);

        drawTracerCurves(cv);
        drawTracerPoints(cv);
        drawFilterTracerPoints(cv);
    }

    private void drawTracerCurves(Canvas cv) {
        // Nothing is drawn until setTracers has supplied both band arrays.
        if (tracers == null || filterTracers == null || stackedHeights == null)
            return;

        // Each index is the first enabled band in its array, or -1 when none is enabled. A tracer
        // selection wins over a filter-band selection.
        int n = getTracerSelected();
        int m = getFilterTracerSelected();

        // Draw curve for selected bands
        if (n >= 0 || m >= 0) {
            if (n >= 0)
                currentValues = tracers[n].getBuffer();
            else
                currentValues = filterTracers[m].getBuffer();

            // Buffer values are heights in pixels above bottom. Sample i is drawn i pixels right
            // of left, so one sample spans one pixel.
            for (int i = 0; i < currentValues.length; i++) {
                // Samples above top or below zero height are skipped, and no line is drawn from
                // them.
                if (bottom - currentValues[i] < top || bottom - currentValues[i] > bottom)     // out of range
                    continue;

                cv.drawPoint(left + i, bottom - currentValues[i], secondaryLinePaint);

                // A connecting line is added only when neighbouring samples differ by more than
                // plotHeight/150; smaller steps are covered by the 3-pixel points. With plotHeight
                // 300 the threshold is 2 pixels.
                if (i > 0 && Math.abs(currentValues[i] - currentValues[i - 1]) > plotHeight / 150f) {
                    cv.drawLine(left + i - 1, bottom - currentValues[i - 1], left + i, bottom - currentValues[i],
                            secondaryLinePaint);
                }
            }
        }

        // Draw accumulated curves
        for (int i = 0; i < stackedHeights.length; i++) {
            // The sum starts at mid-height and each band adds its deviation from mid-height, so a
            // band sitting at plotHeight/2 contributes nothing. Example: plotHeight 200 and two
            // bands at 120 and 90 give 100 + 20 - 10 = 110.
            stackedHeights[i] = plotHeight / 2;

            for (int k = 0; k < tracers.length; k++) {
                currentValues = tracers[k].getBuffer();
                // Index i is read from every buffer, so each buffer must be at least as long as
                // the first tracer's buffer.
                stackedHeights[i] += (currentValues[i] - plotHeight / 2);
            }

            for (int k = 0; k < filterTracers.length; k++) {
                currentValues = filterTracers[k].getBuffer();
                stackedHeights[i] += (currentValues[i] - plotHeight / 2);
            }

            stackedPoints[2 * i] = left + i;
            stackedPoints[2 * i + 1] = bottom - stackedHeights[i];

            // Points outside the plot are still stored but are not drawn.
            if (stackedPoints[2 * i + 1] < top || stackedPoints[2 * i + 1] > bottom)
                continue;

            cv.drawPoint(stackedPoints[2 * i], stackedPoints[2 * i + 1], primaryLinePaint);

            // Uses the same plotHeight/150 threshold, compared against the stored previous point.
            if (i > 0 && Math.abs(stackedPoints[2 * i + 1] - stackedPoints[2 * (i - 1) + 1]) > plotHeight / 150f) {
                cv.drawLine(stackedPoints[2 * (i - 1)], stackedPoints[2 * (i - 1) + 1],
                        stackedPoints[2 * i], stackedPoints[2 * i + 1], primaryLinePaint);
            }
        }
    }

    /**
     * Draws one circle per filter band at its point, offset from the plot's bottom-left corner.
     * Enabled bands use the selected colour and put the letter inside the circle; disabled bands
     * put the letter 15 pixels above the circle's centre.
     */
    private void drawFilterTracerPoints(Canvas cv) {
        if (filterTracers == null)
            return;

        for (int i = 0; i < filterTracers.length; i++) {
            if (filterTracers[i].isEnabled()) {
                pointPaint.setStyle(Paint.Style.FILL);
                pointPaint.setStrokeWidth(3);
                pointPaint.setColor(getResources().getColor(R.color.color_eq_tracer_point_selected));
                // The baseline offset of size/2 - 2 below the centre, with labelPaint's centred
                // alignment, places the letter inside the circle.
                cv.drawCircle(left + filterTracers[i].getPointX(), bottom - filterTracers[i].getPointY(),
                        filterTracers[i].getSize(), pointPaint);
                if (i == 0) {
                    cv.drawText(String.format("L"), left + filterTracers[i].getPointX(),
                            bottom - filterTracers[i].getPointY() + filterTracers[i].getSize() / 2f - 2, labelPaint);
                } else {
                    cv.drawText(String.format("H"), left + filterTracers[i].getPointX(),
                            bottom - filterTracers[i].getPointY() + filterTracers[i].getSize() / 2f - 2, labelPaint);
                }
            } else {
                pointPaint.setStyle(Paint.Style.FILL);
                pointPaint.setColor(getResources().getColor(R.color.color_eq_tracer_point_unselected));
                cv.drawCircle(left + filterTracers[i].getPointX(), bottom - filterTracers[i].getPointY(),
                        filterTracers[i].getSize(), pointPaint);
                if (i == 0) {
                    cv.drawText(String.format("L"), left + filterTracers[i].getPointX(),
                            bottom - filterTracers[i].getPointY() - 15, labelPaint);
                } else {
                    cv.drawText(String.format("H"), left + filterTracers[i].getPointX(),
                            bottom - filterTracers[i].getPointY() - 15, labelPaint);
                }
            }
        }
    }

    /**
     * Same marker layout as the filter bands, but labelled with the 1-based band number instead of
     * a letter.
     */
    private void drawTracerPoints(Canvas cv) {
        if (tracers == null)
            return;

        for (int i = 0; i < tracers.length; i++) {
            if (tracers[i].isEnabled()) {
                pointPaint.setStyle(Paint.Style.FILL);
                pointPaint.setStrokeWidth(3);
                pointPaint.setColor(getResources().getColor(R.color.color_eq_tracer_point_selected));
                cv.drawCircle(left + tracers[i].getPointX(), bottom - tracers[i].getPointY(),
                        tracers[i].getSize(), pointPaint);
                cv.drawText(String.format("%d", i + 1), left + tracers[i].getPointX(),
                        bottom - tracers[i].getPointY() + tracers[i].getSize() / 2f - 2, labelPaint);
            } else {
                pointPaint.setStyle(Paint.Style.FILL);
                pointPaint.setColor(getResources().getColor(R.color.color_eq_tracer_point_unselected));
                cv.drawCircle(left + tracers[i].getPointX(), bottom - tracers[i].getPointY(),
                        tracers[i].getSize(), pointPaint);
                cv.drawText(String.format("%d", i + 1), left + tracers[i].getPointX(),
                        bottom - tracers[i].getPointY() - 15, labelPaint);
            }
        }
    }

    /**
     * Called over and over by the render thread, and returns at once when no frame was requested.
     * The flag is cleared before drawing, so a request that arrives during the draw produces
     * another frame at the next poll.
     */
    private void renderFrame() {
        if (!needsDraw)
            return;
        else
            needsDraw = false;

        Canvas cv = null;
        try {
            // lockCanvas returns null when the surface is unavailable. The frame is then dropped,
            // with needsDraw already cleared.
            cv = holder.lockCanvas(null);
            if (cv != null) {
                // Fills the canvas with the background colour so the new frame does not draw over
                // earlier content.
                cv.drawColor(getResources().getColor(R.color.color_all_background));
                drawChart(cv);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Unlocks only a canvas that was actually locked, including after a drawing exception.
            if (cv != null)
                holder.unlockCanvasAndPost(cv);
        }
    }

    /**
     * Returns the index of the first enabled filter band, or -1 when none is enabled or the array
     * is empty.
     */
    private int getFilterTracerSelected() {
        int ret = -1;
        for (int i = 0; i < filterTracers.length; i++) {
            if (filterTracers[i].isEnabled()) {
                ret = i;
                break;
            }
        }
        return ret;
    }

    private int getTracerSelected() {
        int ret = -1;
        for (int i = 0; i < tracers.length; i++) {
            if (tracers[i].isEnabled()) {
                ret = i;
                break;
            }
        }
        return ret;
    }

    /**
     * The bottom and top frame lines are drawn before the null check, so they appear even without
     * labels.
     */
    private void drawXAxis(Canvas cv) {
        cv.drawLine(left, bottom, right, bottom, axisPaint);
        cv.drawLine(left, top, right, top, axisPaint);

        float spacing;

        if (xAxisLabels == null)
            return;

        for (int n = 0; n < xAxisLabels.length; n++) {
            // A label with null text is skipped entirely, including its grid line.
            if (xAxisLabels[n].getText() == null)
                continue;

            // Label positions go through frequencyToBin, which gives a horizontal offset from the left
            // edge, the same one-unit-per-index scale the curves use.
            spacing = FilterCurve.frequencyToBin(xAxisLabels[n].getPosition());

            // The text baseline is bottom + bottomPadding, the view's bottom edge, so label text
            // sits in the bottom padding strip.
            cv.drawText(xAxisLabels[n].getText(), left + spacing, bottom + bottomPadding, axisLabelPaint);

            // The first label draws only text; vertical grid lines start from the second label.
            if (n > 0) {
                Path path = new Path();
                path.moveTo(left + spacing, bottom);
                path.lineTo(left + spacing, top);
                cv.drawPath(path, gridPaint);
            }
        }
    }

    private void drawAxes(Canvas cv) {
        drawXAxis(cv);
        drawYAxis(cv);
    }

    /**
     * Draws the left and right frame lines, then y labels whose positions FilterCurve.dbToPosition
     * turns into heights above bottom.
     */
    private void drawYAxis(Canvas cv) {
        cv.drawLine(left, bottom, left, top, axisPaint);
        cv.drawLine(right, bottom, right, top, axisPaint);

        float spacing;

        if (yAxisLabels == null)
            return;

        for (int n = 0; n < yAxisLabels.length; n++) {
            if (yAxisLabels[n].getText() == null)
                continue;

            spacing = FilterCurve.dbToPosition(yAxisLabels[n].getPosition());

            // Labels are centred at half the left padding, inside the left margin.
            cv.drawText(yAxisLabels[n].getText(), leftPadding / 2, bottom - spacing, axisLabelPaint);

            if (n > 0) {
                Path path = new Path();
                path.moveTo(left, bottom - spacing);
                path.lineTo(right, bottom - spacing);
                cv.drawPath(path, gridPaint);
            }
        }
    }

    public void setXAxisLabel(AxisLabel[] axisLabels) {
        xAxisLabels = axisLabels;
    }

    public void setYAxisLabel(AxisLabel[] axisLabels) {
        yAxisLabels = axisLabels;
    }

    /**
     * The dB span of the y axis, as the chart's owner sets it through AxisLabel.setSpacing.
     */
    public static float getDbRange() {
        return AxisLabel.getSpacing();
    }

    /**
     * Calls renderFrame about every 10 ms until rendering is cleared, then logs an event. An
     * interrupt only prints its trace, and the loop goes on.
     */
    private class RenderThread extends Thread {
        @Override
        public void run () {
            super.run();
            while (rendering) {
                renderFrame();
                try {
                    sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            FeatureFlags.trackEvent("ChartView", "RenderThread Over!");
        }
    }

    /**
     * Keeps a single render thread; a call made while one exists does nothing.
     */
    private void startRenderThread() {
        if (renderThread == null) {
            rendering = true;
            renderThread = new RenderThread();
            renderThread.start();
        }
    }

    /**
     * Clears the loop flag and joins, so the thread finishes its current frame before the surface
     * goes away. The reference is cleared only once the thread is TERMINATED, which lets
     * startRenderThread create a new thread later.
     */
    private void stopRenderThread() {
        rendering = false;
        boolean retry = true;
        while (retry) {
            try {
                renderThread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
            retry = false;
        }

        if (renderThread.getState() == Thread.State.TERMINATED) {
            FeatureFlags.trackEvent("ChartView","RenderThread Terminated!");
            renderThread = null;
        }
    }

    /**
     * Starts rendering and requests a first frame, so the chart appears as soon as the surface
     * exists.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        FeatureFlags.trackEvent("ChartView","surfaceCreated");

        startRenderThread();
        requestRender();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        FeatureFlags.trackEvent("ChartView", "surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        FeatureFlags.trackEvent("ChartView","surfaceDestroyed");

        stopRenderThread();
    }

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        FeatureFlags.trackEvent("ChartView","ChartView init");

        // Registers this view for surface callbacks, which control the render thread's lifetime.
        holder = getHolder();
        holder.addCallback(this);

        primaryLinePaint = new Paint();
        primaryLinePaint.setStyle(Paint.Style.FILL);
        primaryLinePaint.setStrokeWidth(3);
        primaryLinePaint.setColor(getResources().getColor(R.color.color_chart_line));
        primaryLinePaint.setAntiAlias(true);

        secondaryLinePaint = new Paint();
        secondaryLinePaint.setStyle(Paint.Style.FILL);
        secondaryLinePaint.setStrokeWidth(3);
        secondaryLinePaint.setColor(getResources().getColor(R.color.color_chart_line_1));
        secondaryLinePaint.setAntiAlias(true);

        // pointPaint's colour and style are set for each marker at draw time.
        pointPaint = new Paint();
        pointPaint.setAntiAlias(true);

        labelPaint = new Paint();
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setStrokeWidth(2);
        labelPaint.setColor(getResources().getColor(R.color.color_text));
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(24);
        labelPaint.setAntiAlias(true);

        axisPaint = new Paint();
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setStrokeWidth(2);
        axisPaint.setColor(getResources().getColor(R.color.color_axis_line));

        gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(1);
        gridPaint.setColor(getResources().getColor(R.color.color_axis_line_in));

        axisLabelPaint = new Paint();
        axisLabelPaint.setStyle(Paint.Style.FILL);
        axisLabelPaint.setStrokeWidth(2);
        axisLabelPaint.setColor(getResources().getColor(R.color.color_axis_line));
        axisLabelPaint.setTextAlign(Paint.Align.CENTER);
        axisLabelPaint.setTextSize(18);
        axisLabelPaint.setAntiAlias(true);
    }

    /**
     * Consumes every touch event without acting on it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    /**
     * Uses the first tracer's buffer length as the sample count, so tracers must be non-empty. It
     * then fills every buffer and requests a frame.
     */
    public void setTracers(SyncBandState[] tracers, BandState[] filterTracers) {
        this.tracers = tracers;
        this.filterTracers = filterTracers;
        stackedHeights = new float[tracers[0].getBuffer().length];
        stackedPoints = new float[2 * this.tracers[0].getBuffer().length];
        refreshTracers();
    }

    public void requestRender() {
        needsDraw = true;
    }

    /**
     * Fills each tracer's buffer with FilterCurve.computeResponse and each filter band's buffer
     * with fillResponse, then marks the chart dirty. It requires setTracers to have run first.
     */
    public void refreshTracers() {
        for (int i = 0; i < tracers.length; i++) {
            FilterCurve.computeResponse(tracers[i]);
        }

        for (int i = 0; i < filterTracers.length; i++) {
            FilterCurve.fillResponse(filterTracers[i]);
        }

        requestRender();
    }

    /**
     * Paddings take effect at the next frame; these setters do not request a render themselves.
     */
    public void setLeftPadding(int leftPadding) {
        this.leftPadding = leftPadding;
    }
    public void setRightPadding(int rightPadding) {
        this.rightPadding = rightPadding;
    }
    public void setBottomPadding(int bottomPadding) {
        this.bottomPadding = bottomPadding;
    }
    public void setTopPadding(int topPadding) {
        this.topPadding = topPadding;
    }
    public void setEQMode(int mode) {
    }

    public void setChartViewListener(ChartViewListener chartViewListener) {
    }
}
