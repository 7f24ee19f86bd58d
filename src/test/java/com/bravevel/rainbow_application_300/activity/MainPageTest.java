package com.bravevel.rainbow_application_300.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import app.eq.peq.DspFragment;
import app.eq.peq.SoundSettingFragment;
import app.usb.protocol.ProtocolTables;

import com.bravevel.rainbow_application_300.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The main page: recall a mode, the master and subwoofer knobs, mute all. */
@RunWith(RobolectricTestRunner.class)
public class MainPageTest extends PageTest {
    private View page;

    /**
     * Keeps the DSP fragment's view after the shared start, so the lookup runs only once the
     * activity exists.
     */
    @Override
    void start(boolean connect) {
        super.start(connect);
        page = fragment(DspFragment.class).getView();
    }

    @Test
    public void recallingAModeReloadsItsSettings() {
        // Block 1563 holds the recalled mode number, seeded here as mode 1 before connecting.
        phone.amp.setBlock(1563, 1);
        start(true);
        // This is set after connecting, so the page can only show 25 if the recall reads the
        // blocks again.
        phone.amp.setBlock(ProtocolTables.groupA[0], 40 + 25);  // what mode 3 holds

        View row = page.findViewById(R.id.layout_dsp_mode_3);
        row.findViewById(R.id.tv_dsp_mode).performClick();

        // The volume text turning to 25 marks the end of the reload; only then are the mode block
        // and the row selections checked.
        phone.waitUntil(() -> "25".equals(text(page, R.id.tv_vol_1)));
        assertEquals(3, phone.amp.getBlock(1563));
        assertTrue(row.isSelected());
        assertFalse(page.findViewById(R.id.layout_dsp_mode_1).isSelected());
        View setting = fragment(SoundSettingFragment.class).getView();
        // The sound setting page labels its mode button with the mode name followed by the number,
        // here the name plus "3".
        assertEquals(activity.getString(R.string.dsp_mode_name) + 3, text(setting, R.id.btn_setup_mode));
    }

    @Test
    public void recallingWhileNotConnectedWritesNothing() {
        start(false);

        page.findViewById(R.id.layout_dsp_mode_2).performClick();
        phone.run(500);

        // Without a connection the tap only raises the disconnected toast, and block 1563 keeps
        // its default of 0.
        assertEquals(activity.getString(R.string.device_disconnected), ShadowToast.getTextOfLatestToast());
        assertEquals(0, phone.amp.getBlock(1563));
    }

    @Test
    public void masterVolumeSetsEveryChannel() {
        for (int i = 0; i < 8; i++) {
            phone.amp.setBlock(ProtocolTables.groupA[i], 40 + 10);
        }
        start(true);
        assertEquals("10", text(page, R.id.tv_vol_1));

        quarterTurn(page.findViewById(R.id.layout_vol_1));  // a quarter of the 270 degrees: 20 of 60
        // The quarter turn takes 10 to 30, and the plus button adds one step, giving 31.
        page.findViewById(R.id.btn_vol_add).performClick();

        for (int i = 0; i < 8; i++) {
            // All eight channel blocks must reach 40 + 31, not only the first.
            await(ProtocolTables.groupA[i], 40 + 31);
        }
        assertEquals("31", text(page, R.id.tv_vol_1));
        assertEquals("31", text(page.findViewById(R.id.layout_vol_1), R.id.tv_knob_value));
    }

    @Test
    public void subwooferKnobSetsTheSubChannelsKeepingPhase() {
        // Channels 4 and 5 get routing entries 22 and 23 and channel 0 gets 6; only the first two
        // are expected to follow the subwoofer knob.
        phone.amp.setBlock(ProtocolTables.groupT[0], 6);
        phone.amp.setBlock(ProtocolTables.groupT[4], 22);
        phone.amp.setBlock(ProtocolTables.groupT[5], 23);
        phone.amp.setBlock(ProtocolTables.groupB[0], 40 + 5);
        // Channel 4 carries the 0x8000 bit on top of its level, and the knob must keep that bit
        // while replacing 5 with 25.
        phone.amp.setBlock(ProtocolTables.groupB[4], 0x8000 | 40 + 5);
        phone.amp.setBlock(ProtocolTables.groupB[5], 40 + 5);
        start(true);
        assertEquals("5", text(page, R.id.tv_vol_2));

        quarterTurn(page.findViewById(R.id.layout_vol_2));

        await(ProtocolTables.groupB[5], 40 + 25);
        await(ProtocolTables.groupB[4], 0x8000 | 40 + 25);
        // Channel 0, routed otherwise, keeps 40 + 5.
        assertEquals(40 + 5, phone.amp.getBlock(ProtocolTables.groupB[0]));
        assertEquals("25", text(page, R.id.tv_vol_2));
    }

    @Test
    public void muteAllWritesBlock2() {
        start(true);

        page.findViewById(R.id.btn_mute_all).performClick();

        // Mute all writes 1 to block 2 and marks its layout selected.
        await(2, 1);
        assertTrue(page.findViewById(R.id.layout_mute_all).isSelected());
    }
}
