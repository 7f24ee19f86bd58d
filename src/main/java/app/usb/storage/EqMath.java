package app.usb.storage;

/**
 * Conversions between the amplifier's register words and the values the settings pages show,
 * and the lists the pages pick from. The device's own tables are not known: the codes, steps and
 * lists below are plain choices that the conversions here turn back exactly.
 */
public class EqMath {

    /** Bit 15 of the first band-Q word: Q words carry bit 15 and the 3-decimal Q list is used. */
    public static boolean powerFlag;

    /** Q code × gainScale = Q index, the unit of toScaled and indexToQ. */
    public static double gainScale = 1.0;

    /** Divides the peaking filter's slope in FilterCurve; 1 gives alpha = sin(w) / (2Q). */
    public static double qScale = 1.0;

    /**
     * A frequency code is an index into this list: 1 Hz steps from 20 to 100 Hz, then steps of a
     * 120th of a decade in whole Hz, capped at 20 kHz at index 357.
     */
    public static final double[] frequencyCodes = new double[358];

    /** Band frequencies to pick from; the same list, so each one has its own code. */
    public static final double[] freqTable = frequencyCodes;

    /** Crossover cutoffs to pick from; [0] and the last entry are the chart's range. */
    public static final double[] frequencies = frequencyCodes;

    /** Q lists: 0.50..10.00 by 0.05, and 0.500..10.000 by 0.025. */
    public static final double[] lowPrecisionValues = new double[191];
    /**
     * The sizes fix the ends: 0.50 + 190 × 0.05 and 0.500 + 380 × 0.025 both reach 10.0.
     */
    public static final double[] highPrecisionValues = new double[381];

    /** Register value per source-volume step 0..50. */
    public static final int[] volumeSteps = new int[51];

    /**
     * Step and value are equal here, and noiseGateStepOf maps any other value to step 0.
     */
    public static final int[] noiseGateSteps = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};

    /** Release code per R.array.limiter_releasetime entry. */
    public static final int[] limiterReleaseCodes = {0, 1, 2, 3, 4, 5, 6, 7};

    /**
     * Low-pass (groupI) and high-pass (groupK) cutoff per router item (groupT value): 0 none;
     * front L 1..6 and front R 7..12: high, mid, low, high+mid, mid+low, full; rear L 13..15,
     * rear R 16..18 and centre 19..21: high, low, full; sub L, sub R, sub mono 22..24.
     */
    public static final double[] lowTypeFreqs = {
            20000,
            20000, 3162, 200, 20000, 3162, 20000,
            20000, 3162, 200, 20000, 3162, 20000,
            20000, 3162, 20000,
            20000, 3162, 20000,
            20000, 3162, 20000,
            80, 80, 80
    };

    /**
     * Same items as lowTypeFreqs. Every value is an entry of frequencyCodes, so toCode turns each
     * one back exactly.
     */
    public static final double[] highTypeFreqs = {
            20,
            3162, 200, 20, 200, 20, 20,
            3162, 200, 20, 200, 20, 20,
            3162, 20, 20,
            3162, 20, 20,
            3162, 20, 20,
            20, 20, 20
    };

    /**
     * Filter codes, one row of 9 slopes per type starting at bandOffsets[type]. They are
     * FilterCurve modes: slope 0 (off) is a flat mode 64..69; slopes 1..8 (6..48 dB/oct) take the
     * mode groups 40, 8, 14, 20, 46, 52, 58, 26 plus 2 × type. Low-pass codes are odd (groupJ),
     * high-pass codes even (groupL).
     */
    public static final int[] lowFilterCodes = {
            65, 41, 9, 15, 21, 47, 53, 59, 27,
            67, 43, 11, 17, 23, 49, 55, 61, 29,
            69, 45, 13, 19, 25, 51, 57, 63, 31
    };

    /**
     * Same layout as lowFilterCodes, with each code one less: the even mode beside its odd one.
     */
    public static final int[] highFilterCodes = {
            64, 40, 8, 14, 20, 46, 52, 58, 26,
            66, 42, 10, 16, 22, 48, 54, 60, 28,
            68, 44, 12, 18, 24, 50, 56, 62, 30
    };

    /**
     * Row start per type, which is type × 9.
     */
    public static final int[] bandOffsets = {0, 9, 18};

    static {
        for (int i = 0; i < frequencyCodes.length; i++) {
            // Index 80 is 100 Hz, and 81 is round(100 × 10^(1/120)) = 102. Index 356 is 19953, and
            // 357 would be 20340, hence the cap.
            frequencyCodes[i] = i <= 80 ? 20 + i : Math.min(20000, Math.round(100 * Math.pow(10, (i - 80) / 120.0)));
        }
        for (int i = 0; i < lowPrecisionValues.length; i++) {
            // Built from integers and divided once, so there is no summed drift: each entry is the
            // closest double to its decimal.
            lowPrecisionValues[i] = (50 + 5 * i) / 100.0;
        }
        for (int i = 0; i < highPrecisionValues.length; i++) {
            highPrecisionValues[i] = (500 + 25 * i) / 1000.0;
        }
        for (int i = 0; i < volumeSteps.length; i++) {
            // Step n is register value 2n, so the values run 0..100.
            volumeSteps[i] = 2 * i;
        }
    }

    // ============================================================
    // On/off and level words (bit 15 is the flag, the low bits the level)
    // ============================================================

    public static int boolToValue(boolean on) {
        return on ? 1 : 0;
    }

    public static boolean isOn(int value) {
        return value != 0;
    }

    public static int rawToLevel(int word) {
        return word & 0x7fff;
    }

    public static boolean isInverted(int word) {
        return (word & 0x8000) != 0;
    }

    public static int combineFlag(boolean flag, int level) {
        // The level must be below 0x8000, or it reads back as flagged.
        return flag ? level | 0x8000 : level;
    }

    /** The word with its level cleared; applyVolume puts a new level in. */
    public static int stripVolume(int word) {
        // Only bit 15 is kept, so the flag survives a volume change.
        return word & ~0x7fff;
    }

    public static int applyVolume(int bits, int level) {
        // The level bits of bits must be clear, as stripVolume leaves them, because OR does not
        // replace an old level.
        return bits | level;
    }

    public static int encodeValue(boolean flag, int value) {
        return combineFlag(flag, value);
    }

    public static int decodeValue(int word) {
        return rawToLevel(word);
    }

    /** The step whose register value is nearest, so always 0..50. */
    public static int volumeStepOf(int value) {
        // Only a strictly nearer entry wins, so ties keep the lower step: value 5 gives step 2.
        int step = 0;
        for (int i = 1; i < volumeSteps.length; i++) {
            if (Math.abs(volumeSteps[i] - value) < Math.abs(volumeSteps[step] - value)) {
                step = i;
            }
        }
        return step;
    }

    /** The step of a noise-gate value, 0 for a value not in the list. */
    public static int noiseGateStepOf(int value) {
        for (int i = 0; i < noiseGateSteps.length; i++) {
            if (noiseGateSteps[i] == value) {
                return i;
            }
        }
        return 0;
    }

    // ============================================================
    // Frequency
    // ============================================================

    public static int toCode(double hz) {
        // Ties go to the lower code. 20 Hz and below give code 0; 20 kHz and above give 357.
        return nearest(frequencyCodes, hz);
    }

    public static double rawToFreq(int code) {
        // Codes out of range are clamped to 0 or 357 instead of throwing.
        return frequencyCodes[Math.max(0, Math.min(code, frequencyCodes.length - 1))];
    }

    public static String formatFreq(double hz) {
        // %.0f rounds half up, so 31.5 shows as "32Hz". Both formats use the default locale, so
        // the decimal separator can be a comma.
        return String.format("%.0fHz", hz);
    }

    public static String formatValue(double hz, int decimals) {
        return String.format("%." + decimals + "fHz", hz);
    }

    // ============================================================
    // Gain, Q and limiter
    // ============================================================

    /** Gain code: 0.1 dB a step, 560 is 0 dB, so limiter thresholds 200..560 are -36..0 dB. */
    public static int toRawCode(double db) {
        // -36 dB gives 200, 0 dB gives 560, and 0.05 dB rounds up to 561.
        return (int) Math.round(db * 10) + 560;
    }

    public static double indexToGain(int code) {
        return (code - 560) / 10.0;
    }

    /** Q index: 1000 per unit of Q. */
    public static int toScaled(double q) {
        // 1.25 gives 1250, and the Q lists' 0.025 step is 25 in this unit.
        return (int) Math.round(q * 1000);
    }

    public static double indexToQ(int index) {
        return index / 1000.0;
    }

    /** Position of the nearest entry in the Q list powerFlag selects. */
    public static int qToIndex(double q) {
        return nearest(powerFlag ? highPrecisionValues : lowPrecisionValues, q);
    }

    /** Limiter time code: 0.5 ms a step. */
    public static double indexToMs(int code) {
        // Code 20 is 10 ms.
        return code * 0.5;
    }

    /**
     * The first closest entry wins, so a value halfway between two entries takes the lower index.
     */
    private static int nearest(double[] table, double value) {
        int index = 0;
        for (int i = 1; i < table.length; i++) {
            if (Math.abs(table[i] - value) < Math.abs(table[index] - value)) {
                index = i;
            }
        }
        return index;
    }
}
