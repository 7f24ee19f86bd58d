package com.bravevel.rainbow_application_300.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.Checkable;

import app.eq.peq.DspFragment;
import app.eq.peq.EqualizerFragment;
import app.eq.peq.OutputFragment;
import app.usb.protocol.ProtocolTables;
import app.usb.storage.EqMath;

import com.bravevel.rainbow_application_300.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The output page: a channel's volume, mute, phase, crossover filters, routing and link. */
@RunWith(RobolectricTestRunner.class)
public class OutputPageTest extends PageTest {
    private View page;

    /** Opens the output page from the main page's advanced button and the tab bar. */
    private void open() {
        start(true);
        fragment(DspFragment.class).getView().findViewById(R.id.btn_advanced).performClick();
        activity.findViewById(R.id.layout_page_output).performClick();
        page = fragment(OutputFragment.class).getView();
        // Runs the phone briefly so the page is filled in before the test reads it.
        phone.run(100);
    }

    /**
     * Reads a string array resource, so shown text can be compared with the entry at a given
     * index.
     */
    private String[] array(int id) {
        return activity.getResources().getStringArray(id);
    }

    @Test
    public void choosingAChannelShowsItHereAndOnTheEqPage() {
        // Only channel 3, index 2, is seeded, so 15 on screen can come only from the chosen
        // channel.
        phone.amp.setBlock(ProtocolTables.groupB[2], 40 + 15);
        phone.amp.setBlock(ProtocolTables.groupT[2], 15);
        open();

        page.findViewById(R.id.tv_channel_3).performClick();

        assertTrue(page.findViewById(R.id.tv_channel_3).isSelected());
        assertFalse(page.findViewById(R.id.tv_channel_1).isSelected());
        assertEquals("15", text(page, R.id.tv_vol_1));
        // The router label shows entry 15 of the router names, the value seeded in groupT[2].
        assertEquals(array(R.array.ch_router_item)[15], text(page, R.id.tv_router));
        View eq = fragment(EqualizerFragment.class).getView();
        // The EQ page's channel radio follows the choice made on this page.
        assertTrue(((Checkable) eq.findViewById(R.id.rd_ch3)).isChecked());
        assertFalse(((Checkable) eq.findViewById(R.id.rd_ch1)).isChecked());
    }

    @Test
    public void volumeKnobAndButtonsKeepPhase() {
        // The 0x8000 bit is set with level 30; the quarter turn must give 50 and keep the bit.
        phone.amp.setBlock(ProtocolTables.groupB[0], 0x8000 | 40 + 30);
        open();
        assertEquals("30", text(page, R.id.tv_vol_1));

        quarterTurn(page.findViewById(R.id.layout_vol_1));
        await(ProtocolTables.groupB[0], 0x8000 | 40 + 50);
        page.findViewById(R.id.btn_vol_sub).performClick();

        // The minus button takes 50 to 49, still with the bit.
        await(ProtocolTables.groupB[0], 0x8000 | 40 + 49);
        assertEquals("49", text(page, R.id.tv_vol_1));
        assertEquals("49", text(page.findViewById(R.id.layout_vol_1), R.id.tv_knob_value));
    }

    @Test
    public void muteAndPhaseOfTheChannel() {
        phone.amp.setBlock(ProtocolTables.groupB[0], 40 + 30);
        open();

        page.findViewById(R.id.btn_mute).performClick();
        page.findViewById(R.id.btn_phase).performClick();

        // The block keeps 40 + 30 and gains the 0x8000 bit from the phase button, while the mute
        // goes to groupC, as the link test also shows.
        await(ProtocolTables.groupB[0], 0x8000 | 40 + 30);
        await(ProtocolTables.groupC[0], 1);
        assertTrue(page.findViewById(R.id.layout_mute).isSelected());
    }

    @Test
    public void cutoffsStopAtEachOther() {
        // c is the frequency code for 1000; the high-pass starts at c and the low-pass two codes
        // above it.
        int c = EqMath.toCode(1000);
        phone.amp.setBlock(ProtocolTables.groupK[0], c);
        phone.amp.setBlock(ProtocolTables.groupI[0], c + 2);
        open();

        page.findViewById(R.id.tv_hpf_freq).performClick();
        Dialog dialog = dialog();
        for (int i = 0; i < 3; i++) {
            press(dialog.findViewById(R.id.btn_add));  // the third would pass the low-pass cutoff
        }
        // Two presses reach c + 2, equal to the low-pass code, and the third is refused, so the
        // high-pass stays at c + 2.
        await(ProtocolTables.groupK[0], c + 2);
        // The dialog and the page both show that frequency with one decimal.
        String shown = EqMath.formatValue(EqMath.frequencies[c + 2], 1);
        assertEquals(shown, text(dialog.getWindow().getDecorView(), R.id.tv_value));
        assertEquals(shown, text(page, R.id.tv_hpf_freq));
        // The dialog is closed by the back key before the next one opens.
        back();

        page.findViewById(R.id.tv_lpf_freq).performClick();
        dialog = dialog();
        press(dialog.findViewById(R.id.btn_sub));  // would pass the high-pass cutoff
        press(dialog.findViewById(R.id.btn_add));

        // The minus would take the low-pass to c + 1, below the high-pass at c + 2, and is
        // refused; the plus then gives c + 3.
        await(ProtocolTables.groupI[0], c + 3);
        // The high-pass code is untouched by the low-pass dialog.
        assertEquals(c + 2, phone.amp.getBlock(ProtocolTables.groupK[0]));
        // This label is formatted with no decimals.
        assertEquals(EqMath.formatValue(EqMath.frequencies[c + 3], 0), text(page, R.id.tv_lpf_freq));
    }

    @Test
    public void filterTypeAndSlopeAreCodedAndReadBack() {
        open();

        page.findViewById(R.id.tv_lpf_type).performClick();
        // Picks type 1 and slope 4 for the low-pass and slope 2 for the high-pass, leaving the
        // high-pass at type 0.
        pick(1);
        page.findViewById(R.id.tv_lpf_rate).performClick();
        pick(4);
        page.findViewById(R.id.tv_hpf_rate).performClick();
        pick(2);

        // The index the test expects is 9 × type + slope: 0 × 9 + 2 = 2 for the high-pass and 1 ×
        // 9 + 4 = 13 for the low-pass.
        await(ProtocolTables.groupL[0], EqMath.highFilterCodes[2]);
        await(ProtocolTables.groupJ[0], EqMath.lowFilterCodes[9 + 4]);
        assertEquals(array(R.array.filter_type)[1], text(page, R.id.tv_lpf_type));
        assertEquals(array(R.array.filter_rate)[4], text(page, R.id.tv_lpf_rate));
        assertEquals(array(R.array.filter_type)[0], text(page, R.id.tv_hpf_type));
        assertEquals(array(R.array.filter_rate)[2], text(page, R.id.tv_hpf_rate));
    }

    @Test
    public void routingSetsItsDefaultCutoffs() {
        open();

        page.findViewById(R.id.tv_router).performClick();
        pick(2);

        // Routing entry 2 is written to groupT and brings the cutoffs lowTypeFreqs[2] and
        // highTypeFreqs[2] as codes.
        await(ProtocolTables.groupT[0], 2);
        await(ProtocolTables.groupI[0], EqMath.toCode(EqMath.lowTypeFreqs[2]));
        await(ProtocolTables.groupK[0], EqMath.toCode(EqMath.highTypeFreqs[2]));
        assertEquals(array(R.array.ch_router_item)[2], text(page, R.id.tv_router));
        assertEquals(EqMath.formatValue(EqMath.lowTypeFreqs[2], 0), text(page, R.id.tv_lpf_freq));
    }

    @Test
    public void linkCopiesRightToLeftAndMirrorsLaterEdits() {
        // Channel 2, index 1, differs from channel 1 in routing, volume and high-pass code, so
        // each copy shows in the blocks.
        phone.amp.setBlock(ProtocolTables.groupT[0], 6);
        phone.amp.setBlock(ProtocolTables.groupT[1], 12);
        phone.amp.setBlock(ProtocolTables.groupB[1], 40 + 20);
        phone.amp.setBlock(ProtocolTables.groupL[1], EqMath.highFilterCodes[5]);
        open();

        page.findViewById(R.id.btn_link).performClick();
        // After link entry 1 is chosen, the checks below show channel 2's settings copied onto
        // channel 1.
        pick(1);

        await(ProtocolTables.groupL[0], EqMath.highFilterCodes[5]);
        await(ProtocolTables.groupB[0], 40 + 20);
        assertEquals("20", text(page, R.id.tv_vol_1));
        assertTrue(((Checkable) page.findViewById(R.id.btn_link)).isChecked());
        // While linked, the routing control is disabled.
        assertFalse(page.findViewById(R.id.tv_router).isEnabled());

        page.findViewById(R.id.btn_mute).performClick();
        // A mute set on channel 1 is written to channel 2's groupC too.
        await(ProtocolTables.groupC[1], 1);
    }
}
