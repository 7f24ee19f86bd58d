package com.bravevel.rainbow_application_300.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The crossover curves: channel 0 is the low-pass, flat when set to the top cutoff. */
@RunWith(RobolectricTestRunner.class)
public class FilterCurveTest {

    @Test
    public void lowPassIsFlatAtTheTopAndFallsOffAboveItsCutoff() {
        // FilterCurve keeps shared settings, so each test sets its spacing, band count and range
        // again.
        AxisLabel.setSpacing(40f);
        FilterCurve.initBands(300);
        FilterCurve.setRange(200);
        // Channel 0, with 300 points to match initBands(300).
        BandState lowPass = new BandState(0, 300);
        // a 12 dB/oct low-pass mode
        lowPass.setMode(9);
        float[] curve = lowPass.getBuffer();

        // At the top cutoff the curve must be exactly flat at 100, the 0 dB line.
        lowPass.setValue(20000);
        FilterCurve.fillResponse(lowPass);
        for (float v : curve) {
            assertEquals(100f, v, 0f);
        }

        lowPass.setValue(1000);
        FilterCurve.fillResponse(lowPass);
        // 0 dB sits at 100 of 200; 10 kHz, a decade above the cutoff, is about 40 dB down
        assertEquals(100f, curve[(int) FilterCurve.frequencyToBin(100)], 1f);
        // 40 dB down is 40 × 5 = 200 units, so 10 kHz lands near -100, well below 0.
        assertTrue(curve[(int) FilterCurve.frequencyToBin(10000)] < 0f);
    }

    @Test
    public void theThirdFilterTypeHasItsOwnQ() {
        AxisLabel.setSpacing(40f);
        FilterCurve.initBands(300);
        FilterCurve.setRange(200);
        BandState lowPass = new BandState(0, 300);
        lowPass.setValue(1000);
        // at the cutoff a Q of 0.707 is 3 dB down, a Q of 0.5 is 6 dB down; 1 dB is 5 of 200
        lowPass.setMode(9);
        FilterCurve.fillResponse(lowPass);
        // 100 - 3 × 5 = 85. Rounding picks the bin nearest 1 kHz.
        assertEquals(85f, lowPass.getBuffer()[Math.round(FilterCurve.frequencyToBin(1000))], 2f);
        lowPass.setMode(13);
        FilterCurve.fillResponse(lowPass);
        // 100 - 6 × 5 = 70.
        assertEquals(70f, lowPass.getBuffer()[Math.round(FilterCurve.frequencyToBin(1000))], 2f);
    }
}
