/*
 * Checks EqMath's conversions and tables by round trips. It covers each frequency code back to
 * itself, the pages' gain slider units, Q words through gainScale and the powerFlag bit, level and
 * volume words, and the filter code tables. The last test checks TimingConfig's offset lists
 * against frequencyCodes. One test changes the static powerFlag and gainScale, and
 * resetSharedState restores them after each test.
 */
package app.usb.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.usb.protocol.TimingConfig;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

/** The register conversions and tables every settings page relies on. */
public class EqMathTest {

    @After
    public void resetSharedState() {
        // qToIndex and the Q conversions read these statics. Leaving them changed would make later
        // results depend on test order.
        EqMath.powerFlag = false;
        EqMath.gainScale = 1.0;
    }

    @Test
    public void frequencyGainAndQCodesRoundTrip() {
        for (int code = 0; code < EqMath.frequencyCodes.length; code++) {
            // This passes only if no two entries are equal, since nearest keeps the first of equal
            // distances.
            assertEquals(code, EqMath.toCode(EqMath.rawToFreq(code)));
        }
        for (int item = 0; item < 25; item++) {
            // Each router cutoff must be an exact entry, or the round trip would move it to a
            // neighbour.
            assertEquals(EqMath.lowTypeFreqs[item], EqMath.rawToFreq(EqMath.toCode(EqMath.lowTypeFreqs[item])), 0);
            assertEquals(EqMath.highTypeFreqs[item], EqMath.rawToFreq(EqMath.toCode(EqMath.highTypeFreqs[item])), 0);
        }
        // The pages' slider units: dB * 10 + 200, 0..400.
        for (int slider = 0; slider <= 400; slider++) {
            // Example: slider 215 is 1.5 dB, code 575, back to 1.5, and 10 * 1.5 + 200 = 215. The
            // cast cuts rather than rounds, so any result just under a whole number would fail.
            double db = EqMath.indexToGain(EqMath.toRawCode((slider - 200) / 10.0));
            assertEquals(slider, (int) (10 * db + 200.0));
        }
        assertEquals(0.0, EqMath.indexToGain(EqMath.toRawCode(0.0)), 0);
        // Q goes to the device as toScaled / gainScale (bit 15 set with powerFlag) and comes back
        // as the masked code * gainScale, both cut to int; it must land on the same list entry.
        EqMath.gainScale = 3.1666666666666665D;
        for (boolean flag : new boolean[]{false, true}) {
            EqMath.powerFlag = flag;
            double[] list = flag ? EqMath.highPrecisionValues : EqMath.lowPrecisionValues;
            for (double q : list) {
                // Example: q 0.5 gives 500 / 3.1667 = 157.9, cut to 157. Coming back, 157 * 3.1667
                // = 497.2, cut to 497. That is 0.497, which nearest still maps to 0.50.
                int code = (int) (EqMath.toScaled(q) / EqMath.gainScale);
                // The code must stay below bit 15, which carries the flag.
                assertTrue(code < 0x8000);
                int word = flag ? code | 0x8000 : code;
                int index = (int) ((flag ? word & 0x7fff : word) * EqMath.gainScale);
                assertEquals(q, list[EqMath.qToIndex(EqMath.indexToQ(index))], 0);
                // The direct path, without the device word, must land on the same entry.
                assertEquals(q, list[EqMath.qToIndex(EqMath.indexToQ(EqMath.toScaled(q)))], 0);
            }
        }
    }

    @Test
    public void levelVolumeAndNoiseGateWordsRoundTrip() {
        for (boolean flag : new boolean[]{false, true}) {
            assertEquals(flag, EqMath.isOn(EqMath.boolToValue(flag)));
            for (int level = 0; level <= 100; level++) {
                // Levels up to 100 stay below bit 15, so flag and level never overlap.
                int word = EqMath.combineFlag(flag, level);
                assertEquals(level, EqMath.rawToLevel(word));
                assertEquals(flag, EqMath.isInverted(word));
                // stripVolume clears only bits 0..14. Replacing the level therefore keeps the
                // flag.
                assertEquals(EqMath.combineFlag(flag, 60), EqMath.applyVolume(EqMath.stripVolume(word), 60));
            }
        }
        for (int step = 0; step <= 50; step++) {
            int word = EqMath.encodeValue(false, EqMath.volumeSteps[step]);
            // volumeStepOf picks the nearest register value, so an exact value gives back its own
            // step.
            assertEquals(step, EqMath.volumeStepOf(EqMath.decodeValue(word)));
        }
        for (int step = 0; step < EqMath.noiseGateSteps.length; step++) {
            assertEquals(step, EqMath.noiseGateStepOf(EqMath.noiseGateSteps[step]));
        }
        // A value not in the list falls back to step 0.
        assertEquals(0, EqMath.noiseGateStepOf(-1));
    }

    @Test
    public void filterCodesAreDistinctModesOfTheirOwnSide() {
        for (int side = 0; side < 2; side++) {
            int[] codes = side == 0 ? EqMath.lowFilterCodes : EqMath.highFilterCodes;
            Set<Integer> seen = new HashSet<>();
            for (int type = 0; type < 3; type++) {
                for (int rate = 0; rate < 9; rate++) {
                    // Each type's row of 9 slopes starts at its bandOffsets entry.
                    int code = codes[EqMath.bandOffsets[type] + rate];
                    seen.add(code);
                    if (rate == 0) {
                        assertTrue(code >= 64 && code <= 69);
                    } else {
                        // FilterCurve: odd modes are low-pass, even ones high-pass.
                        assertTrue(code >= 8 && code <= 31 || code >= 40 && code <= 63);
                        // Side 0 is lowFilterCodes, so its codes must be odd.
                        assertEquals(side == 0 ? 1 : 0, code % 2);
                    }
                }
            }
            // Three types times nine slopes gives 27 codes per side, with none repeated.
            assertEquals(27, seen.size());
        }
    }

    @Test
    public void everyIndexTheCallersUseIsInsideItsTable() {
        double[] iso = {20, 25, 31.5, 40, 50, 63, 80, 100, 125, 160, 200, 250, 315, 400, 500, 630,
                800, 1000, 1250, 1600, 2000, 2500, 3150, 4000, 5000, 6300, 8000, 10000, 12500, 16000, 20000};
        for (int band = 0; band < iso.length; band++) {
            // offsetsC must pick each of the 31 listed bands within 2 percent. For example, 31.5
            // Hz accepts 31 or 32.
            double hz = EqMath.frequencyCodes[TimingConfig.offsetsC[band]];
            assertEquals(iso[band], hz, iso[band] * 0.02);
        }
        for (int offset : TimingConfig.offsetsA) {
            // These offsets only need to fall inside the table, not on particular frequencies.
            assertTrue(offset < EqMath.frequencyCodes.length);
        }
        for (int offset : TimingConfig.offsetsB) {
            assertTrue(offset < EqMath.frequencyCodes.length);
        }
        // One entry per router item, 0..24.
        assertEquals(25, EqMath.lowTypeFreqs.length);
        assertEquals(25, EqMath.highTypeFreqs.length);
    }
}
