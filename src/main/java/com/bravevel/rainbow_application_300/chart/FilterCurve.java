/*
 * Computes magnitude responses of second-order filters at a 48 kHz rate and turns them into chart
 * heights. initBands must run first: it sets bandCount and caches the sine and cosine of each
 * bin's log-spaced frequency. computeResponse (peaking and shelf bands) and fillResponse (high-
 * and low-pass bands) build coefficients, normalize them by a0 and write one height per bin into
 * the band's buffer. All of this state is static and shared, and setRange sets the height rangeDb
 * that every result scales to.
 */
package com.bravevel.rainbow_application_300.chart;

import app.usb.storage.EqMath;

public class FilterCurve {
    private static double log10Span;
    public static int bandCount;
    /**
     * Chart height that the span from −20 dB to +20 dB maps onto.
     */
    public static int rangeDb;

    private static float[] frequencies;
    private static double[] sinValues;
    private static double[] cosValues;

    static {
        // Three decades, so bins run from 20 Hz at bin 0 towards 20 kHz at bin bandCount.
        log10Span = Math.log10(1000.0);
    }

    /**
     * Builds coefficients from the band's frequency, level in dB and peak, then writes the
     * response for each of bandCount bins, so the buffer must hold at least that many entries.
     */
    public static void computeResponse(SyncBandState bandState)
    {
        int mode = bandState.getMode();

        float fFreq = bandState.getValue();
        float bandGain = bandState.getLevel();

        float slope = bandState.getPeak();
        float[] iampl = bandState.getBuffer();

        double a0 = 0, a1 = 0, a2 = 0, b0 = 0, b1 = 0, b2 = 0;

        double sum = 0;

        sum = bandGain;

        // Dividing by 40 makes fGain the square root of the linear gain: a level of 6 gives
        // 10^0.15 ≈ 1.41, and 1.41² ≈ 2.0 is +6 dB.
        sum /= 40;

        // overall output gain (0 dB)
        double outGain = Math.pow(10.0, 0.0);

        switch (mode){
            case 5: {
                //High shelf
                double fGain = Math.pow(10.0, sum);
                double fOmega = fFreq * 2.0 * Math.PI / 48000.0;
                // Above a slope of 2, alpha is fixed at sqrt(fGain)/2; otherwise it is divided by
                // slope, so slope must be nonzero for the coefficients to be finite.
                double fAlpha = (slope > 2.0) ? (Math.sqrt(fGain) / 2.0) : (Math.sqrt(fGain) / slope);

                b0 = ((fGain + 1.0) + Math.cos(fOmega) * (fGain - 1.0) + Math.sin(fOmega) * fAlpha) * fGain * outGain;
                b1 = fGain * -2.0 * ((fGain - 1.0) + Math.cos(fOmega) * (fGain + 1.0)) * outGain;
                b2 = fGain * ((fGain + 1.0) + Math.cos(fOmega) * (fGain - 1.0) - Math.sin(fOmega) * fAlpha) * outGain;
                a0 = (fGain + 1.0) - Math.cos(fOmega) * (fGain - 1.0) + Math.sin(fOmega) * fAlpha;
                a1 = 2.0 * ((fGain - 1.0) - Math.cos(fOmega) * (fGain + 1.0));
                a2 = (fGain + 1.0) - (fGain - 1.0) * Math.cos(fOmega) - fAlpha * Math.sin(fOmega);
                break;
            }
            case 6: {
                //Low shelf
                double fGain = Math.pow(10.0, sum);
                double fOmega = fFreq * 2.0 * Math.PI / 48000.0;
                double fAlpha = (slope > 2.0) ? (Math.sqrt(fGain) / 2.0) : (Math.sqrt(fGain) / slope);

                b0 = ((fGain + 1.0) - Math.cos(fOmega) * (fGain - 1.0) + Math.sin(fOmega) * fAlpha) * fGain * outGain;
                b1 = fGain * 2.0 * ((fGain - 1.0) - Math.cos(fOmega) * (fGain + 1.0)) * outGain;
                b2 = fGain * ((fGain + 1.0) - Math.cos(fOmega) * (fGain - 1.0) - Math.sin(fOmega) * fAlpha) * outGain;
                a0 = Math.cos(fOmega) * (fGain - 1.0) + (fGain + 1.0) + Math.sin(fOmega) * fAlpha;
                a1 = -((Math.cos(fOmega) * (fGain + 1.0) + (fGain - 1.0)) * 2.0);
                a2 = (fGain + 1.0) + (fGain - 1.0) * Math.cos(fOmega) - fAlpha * Math.sin(fOmega);
                break;
            }
            default: {
                //Peaking
                double fGain = Math.pow(10.0, sum);
                double fOmega = fFreq * 2.0 * Math.PI / 48000.0;
                // Written as sin(ω)/(2Q) with Q = slope / EqMath.qScale. At the center frequency
                // the normalized response equals fGain², which is the band's level in dB.
                double fAlpha = Math.sin(fOmega) / (slope * 2.0f / EqMath.qScale);

                double fAlphaDiv = fAlpha / fGain;
                a0 = fAlphaDiv + 1.0;
                a1 = Math.cos(fOmega) * -2.0;
                a2 = 1.0 - fAlphaDiv;

                double fAlphaMul = fAlpha * fGain;
                b0 = (fAlphaMul + 1.0) * outGain;
                b1 = -(Math.cos(fOmega) * 2.0) * outGain;
                b2 = (1.0 - fAlphaMul) * outGain;
                break;
            }
        }

        // After this the denominator is z² + a1·z + a2, and the loop relies on that implicit
        // leading 1.
        a1 /= a0;
        a2 /= a0;
        b0 /= a0;
        b1 /= a0;
        b2 /= a0;

        int i = 0;
        while( i < bandCount )
        {
            // Evaluates H at z = e^{jω} for each bin with numerator and denominator multiplied by
            // z². Because cos²−sin² is cos 2ω and 2·sin·cos is sin 2ω, fAmpl + j·fPhi is b0z² +
            // b1z + b2, and fBr + j·fBi is z² + a1z + a2.
            double fAmpl = (cosValues[i] * cosValues[i] - sinValues[i] * sinValues[i]) * b0 + cosValues[i] * b1 + b2;
            double fPhi = b0 * 2.0 * sinValues[i] * cosValues[i] + sinValues[i] * b1;
            double fBr = cosValues[i] * cosValues[i] - sinValues[i] * sinValues[i] + cosValues[i] * a1 + a2;
            double fBi = 2.0 * cosValues[i] * sinValues[i] + sinValues[i] * a1;
            double fDiv = fBr * fBr + fBi * fBi;

            double r = (fAmpl * fBr + fPhi * fBi) / fDiv;
            double ii = (fPhi * fBr - fAmpl * fBi) / fDiv;

            double amp = r * r + ii * ii;

            double fDb = Math.log10(Math.sqrt(amp)) * 20.0;

            double fVert = fDb + 20;
            // Maps −20 to +20 dB linearly onto 0 to rangeDb, without clamping: with rangeDb 400, 0
            // dB gives 200 and +6 dB gives 260.
            double fFraction = fVert / 40.0;
            double fWrapVert = fFraction * rangeDb;

            iampl[i] = (float) (fWrapVert);
            i++;

        };
    }

    /**
     * Draws a second-order high- or low-pass curve at the band's frequency; the mode picks the
     * direction, the Q and how steep the drawn curve is.
     */
    public static void fillResponse(BandState bandState){

        float fFreq = bandState.getValue();
        int mode = bandState.getMode();
        float[] iampl = bandState.getBuffer();
        int isOutPass = bandState.getChannels();
        // Because && binds tighter than ||, these are two separate tests. If either holds, the
        // curve is flat at rangeDb/2, which is the 0 dB height (integer division, so 401 gives
        // 200).
        if( isOutPass == 1 && fFreq <= EqMath.frequencies[0] || isOutPass == 0 && fFreq >= EqMath.frequencies[EqMath.frequencies.length-1]){
            for( int i = 0; i < bandCount; i++ )
                iampl[i] = rangeDb / 2;
            return;
        }
        double a0 = 0, a1 = 0, a2 = 0, b0 = 0, b1 = 0;

        double fOmega = fFreq * 2.0 * Math.PI / 48000.0;
        double fAlpha;
        boolean highPass;

        switch (mode){
            case 8: case 14: case 20: case 26:
            case 40: case 46: case 52: case 58:
                //HPF
                fAlpha = Math.sin(fOmega) / (2.0 / Math.sqrt(2.0));
                highPass = true;
                break;
            case 9: case 15: case 21: case 27:
            case 41: case 47: case 53: case 59:
                //LPF
                fAlpha = Math.sin(fOmega) / (2.0 / Math.sqrt(2.0));
                highPass = false;
                break;
            case 10: case 16: case 22: case 28:
            case 42: case 48: case 54: case 60:
                //HPF
                fAlpha = Math.sin(fOmega) / (2.0 / Math.sqrt(3.0));
                highPass = true;
                break;
            case 11: case 17: case 23: case 29:
            case 43: case 49: case 55: case 61:
                //LPF
                fAlpha = Math.sin(fOmega) / (2.0 / Math.sqrt(3.0));
                highPass = false;
                break;
            case 12: case 18: case 24: case 30:
            case 44: case 50: case 56: case 62:
                //HPF
                fAlpha = Math.sin(fOmega) / 2.0 / 0.5;
                highPass = true;
                break;
            case 13: case 19: case 25: case 31:
            case 45: case 51: case 57: case 63:
                //LPF
                fAlpha = Math.sin(fOmega) / 2.0 / 0.5;
                highPass = false;
                break;
            case 64: case 65: case 66: case 67: case 68: case 69:
                for( int i = 0; i < bandCount; i++ )
                    iampl[i] = rangeDb / 2;
                return;

            default:
                // An all-zero buffer is drawn along the −20 dB line by the height mapping.
                bandState.clearBuffer();
                return;
        }

        // High- and low-pass share this denominator; only b0 and b1 differ between them.
        a0 = fAlpha + 1.0;
        a1 = Math.cos(fOmega) * -2.0;
        a2 = 1.0 - fAlpha;
        if (highPass) {
            b0 = (Math.cos(fOmega) + 1.0) / 2.0;
            b1 = -(Math.cos(fOmega) + 1.0);
        } else {
            b0 = (1.0 - Math.cos(fOmega)) / 2.0;
            b1 = 1.0 - Math.cos(fOmega);
        }

        a1 /= a0;
        a2 /= a0;
        b0 /= a0;
        b1 /= a0;

        for( int i = 0; i < bandCount; i++ )
        {
            // b2 equals b0 for these filters
            double fAmpl = (cosValues[i] * cosValues[i] - sinValues[i] * sinValues[i]) * b0 + cosValues[i] * b1 + b0;
            double fPhi = b0 * 2.0 * sinValues[i] * cosValues[i] + sinValues[i] * b1;
            double fBr = cosValues[i] * cosValues[i] - sinValues[i] * sinValues[i] + cosValues[i] * a1 + a2;
            double fBi = 2.0 * cosValues[i] * sinValues[i] + sinValues[i] * a1;
            double fDiv = fBr * fBr + fBi * fBi;

            double r = (fAmpl * fBr + fPhi * fBi) / fDiv;
            double ii = (fPhi * fBr - fAmpl * fBi) / fDiv;

            double amp = r * r + ii * ii;

            // dB scale depends on the filter order group
            double fScale = 20.0;
            // Multiplying log10|H| by fScale instead of 20 scales the drawn dB value by fScale/20.
            // At a Q = 0.707 cutoff a single section is about −3 dB, so mode 20 (fScale 40) draws
            // about −6 dB, and modes 8 to 13 keep 20.
            switch (mode){
                case 14: case 15: case 16: case 17: case 18: case 19:
                    fScale = 30.0;
                    break;
                case 20: case 21: case 22: case 23: case 24: case 25:
                    fScale = 40.0;
                    break;
                case 26: case 27: case 28: case 29: case 30: case 31:
                    fScale = 80.0;
                    break;
                case 40: case 41: case 42: case 43: case 44: case 45:
                    fScale = 10.0;
                    break;
                case 46: case 47: case 48: case 49: case 50: case 51:
                    fScale = 50.0;
                    break;
                case 52: case 53: case 54: case 55: case 56: case 57:
                    fScale = 60.0;
                    break;
                case 58: case 59: case 60: case 61: case 62: case 63:
                    fScale = 70.0;
                    break;
            }
            double fDb = Math.log10(Math.sqrt(amp)) * fScale;

            double fVert = fDb + 20;
            double fFraction = fVert / 40.0;
            double fWrapVert = fFraction * rangeDb;

            iampl[i] = (float) (fWrapVert);
        };
    }

    public static float binToFrequency(float fBin)
    {
        // Computes 20·10^(3·bin/bandCount): with 300 bands, bin 150 gives about 632 Hz. Returns 0
        // before initBands.
        return (bandCount > 0)
                ? (float) Math.pow(10.0, fBin / bandCount * log10Span) * 20.f
                : 0;
    }

    /**
     * The inverse of binToFrequency: 200 Hz with 300 bands gives bin 100.
     */
    public static float frequencyToBin(float fFreq)
    {
        // 20 kHz maps to bandCount itself, which is one past the last buffer index.
        return (float) ((bandCount > 0)
                ? bandCount * (Math.log10(fFreq / 20.f) / log10Span)
                : 0);
    }

    public static float dbToPosition(float fDb)
    {
        // Uses the same +20 dB offset as the curve mapping but divides by ChartView.getDbRange()
        // instead of 40, so marker heights match curve heights only when that method returns 40.
        return (fDb + 20) / ChartView.getDbRange() * rangeDb;
    }

    public static void initBands(int bands)
    {
        bandCount = bands;

        frequencies = new float[bands];
        sinValues = new double[bands];
        cosValues = new double[bands];

        // Calculate center frequency for each band
        for(int i = 0; i < FilterCurve.bandCount; i++ )
        {
            frequencies[i] = binToFrequency(i);

            double fOmega = frequencies[i] * 2.0 * Math.PI / 48000.0;

            sinValues[i] = Math.sin(fOmega);
            // Cached here so the response loops need no trigonometric calls per band; ω uses the
            // same 48 kHz rate as the coefficients.
            cosValues[i] = Math.cos(fOmega);
        }
    }

    public static void setRange(int range)
    {
        // Buffers and BandState positions that were already computed keep the old scaling until
        // they are recomputed.
        rangeDb = range;
    }
}
