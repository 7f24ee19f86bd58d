/*
 * Runs BTService under Robolectric against a StandInAmplifier reached at its ADDRESS. Each test
 * connects, asks the service for something, and waits until the amplifier's state or the recorded
 * callback events show the result. The cases cover block and preset-name refresh, device id
 * refusal, block and slot writes, USB folder and track listing, playback and ID3 reads,
 * reconnecting after a dropped link, and frame checking and reassembly. Callbacks are captured as
 * strings in events, and waitUntil idles the main looper while it waits, so callbacks posted there
 * run.
 */
package com.bravevel.rainbow_application_300.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.usb.protocol.TimingConfig;

import com.bravevel.rainbow_application_300.standin.StandInAmplifier;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The amplifier link: BTService talking to the stand-in amplifier over the shadowed GATT. */
@RunWith(RobolectricTestRunner.class)
public class BTServiceTest {
    /**
     * Each callback is stored as its method name plus its arguments, e.g. onTrackListed[3], or as
     * the bare name when there are no arguments.
     */
    private final List<String> events = new ArrayList<>();
    private StandInAmplifier amp;
    private ServiceController<BTService> controller;
    private BTService service;

    @Before
    public void setUp() {
        amp = new StandInAmplifier();
        controller = Robolectric.buildService(BTService.class).create();
        service = controller.get();
        // A dynamic proxy implements every PlayerCallback method by recording the call and
        // returning null.
        service.setListener((PlayerCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {PlayerCallback.class}, (proxy, method, args) -> {
                    events.add(method.getName() + (args == null ? "" : Arrays.deepToString(args)));
                    return null;
                }));
        // Block counts, device id and page index are set before any test connects.
        service.setBlockCount(1933, 1572);
        service.setDeviceId(TimingConfig.deviceId);
        service.setPageIndex(1565);
    }

    @After
    public void tearDown() {
        // Destroys the service before closing amp.
        controller.destroy();
        amp.close();
    }

    private void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Waits up to 15 s; each pass idles the main looper so posted callbacks run, then sleeps
        // 10 ms, and a timeout fails with the events seen so far.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out; events: " + events, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private void waitFor(String event) throws InterruptedException {
        waitUntil(() -> events.contains(event));
    }

    private void connect() throws InterruptedException {
        service.connectTo(StandInAmplifier.ADDRESS);
        waitFor("onDeviceConnected");
        assertTrue(service.isConnected());
    }

    @Test
    public void connectRefreshAndPresetNames() throws InterruptedException {
        // Seeds every 37th block from 1 with n * 3, e.g. block 38 holds 114, so a refresh that
        // copies the wrong block is caught.
        for (int n = 1; n <= 1933; n += 37) {
            amp.setBlock(n, n * 3);
        }
        for (int slot = 0; slot < 8; slot++) {
            amp.setName(slot, ("Mode " + slot).getBytes());
        }
        connect();
        events.clear();
        service.startRefresh(true);
        waitFor("onRefreshDone");
        assertTrue(events.indexOf("onRefreshStarted") >= 0 && events.indexOf("onRefreshStarted") < events.indexOf("onRefreshDone"));
        // Only blocks 1 to 1572 are compared, the second count passed to setBlockCount.
        for (int n = 1; n <= 1572; n++) {
            assertEquals(amp.getBlock(n), service.getBlockCluster(n));
        }
        waitUntil(() -> service.allSlotsClear());
        // Exactly six name events are expected even though amp holds eight names; slots 0 to 5
        // must match.
        waitUntil(() -> events.stream().filter(e -> e.startsWith("onSlotNameReceived")).count() == 6);
        for (int slot = 0; slot < 6; slot++) {
            assertArrayEquals(amp.getName(slot), service.getSlot(slot).getName());
        }
    }

    @Test
    public void anotherDeviceIdIsRefused() throws InterruptedException {
        // A device id one off the configured one ends in a disconnect without any connect event.
        amp.setDeviceId(TimingConfig.deviceId + 1);
        service.connectTo(StandInAmplifier.ADDRESS);
        waitFor("onDeviceDisconnected");
        assertFalse(events.contains("onDeviceConnected"));
        assertFalse(service.isConnected());
    }

    @Test
    public void blocksAndPresetsReachTheAmplifier() throws InterruptedException {
        connect();
        service.setBlockValue(1909, 0x1234);
        waitUntil(() -> amp.getBlock(1909) == 0x1234);

        service.requestSlotUpdate(2);
        waitFor("onCallingModeDone");
        assertTrue(events.indexOf("onCallingMode") < events.indexOf("onCallingModeDone"));
        // Slot index 2 reaches the amplifier as 3 in block 1563.
        assertEquals(3, amp.getBlock(1563));

        byte[] name = "Club night    ".getBytes();
        service.writeSlot(4, name);
        waitFor("onSlotNameWritten");
        assertArrayEquals(name, amp.getName(4));
    }

    @Test
    public void usbMediumIsListedPlayedAndRead() throws InterruptedException {
        connect();
        service.resetFolderScan();
        waitFor("onFolderScanDone");
        List<String> folders = amp.getFolderNames();
        List<String> tracks = amp.getTrackNames();
        assertEquals(folders.size(), service.getFolderCount());
        for (int i = 0; i < folders.size(); i++) {
            assertEquals(folders.get(i), service.getFolder(i).getFolderString());
        }
        assertEquals(tracks.size(), service.getTrackTotal());
        for (int i = 0; i < tracks.size(); i++) {
            assertEquals(tracks.get(i), service.getTrack(i).getTrackString());
            // Every track index gets its own listing event.
            assertTrue(events.contains("onTrackListed[" + i + "]"));
        }
        assertTrue(events.contains("onFolderListed[1]"));

        events.clear();
        service.requestTrackPlay(7);
        // Playback is confirmed by the event carrying amp's cluster for track 7.
        waitFor("onPlayingTrackCluster[" + amp.getTrackCluster(7) + "]");
        assertEquals(7, amp.getPlayingTrack());
        assertTrue(events.stream().anyMatch(e -> e.startsWith("onTimeUpdated")));
        assertTrue(events.stream().anyMatch(e -> e.startsWith("onTotalTimeUpdated")));

        service.startId3Read();
        waitFor("onId3TrackRead");
        assertTrue(events.contains("onId3FolderRead"));
        assertEquals(tracks.get(7), service.getId3Track().getTrackString());
    }

    @Test
    public void anEmptyMediumListsItsRootAndEnds() throws InterruptedException {
        amp.emptyMedium();
        connect();
        service.resetFolderScan();
        waitFor("onFolderScanDone");
        // An empty medium still lists one folder, the root, with no tracks.
        assertEquals(1, service.getFolderCount());
        assertEquals(0, service.getTrackTotal());
    }

    @Test
    public void aDroppedLinkReconnectsWithOneTickThread() throws InterruptedException {
        connect();
        events.clear();
        amp.dropLink();
        // Advances the main looper 1.1 s, so a delayed reconnect posted there can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        waitFor("onDeviceConnected");
        // Counts WriteThread threads across the whole JVM; after the reconnect, exactly one must
        // be alive.
        assertEquals(1, Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getName().endsWith("BTService$WriteThread")).count());
    }

    private static byte[] status(int track) {
        // The 12-byte little-endian payload is 1, four zero bytes, 900 as a short, the track as a
        // short, and three zero bytes; it surfaces as onTrackNumberUpdated[track, 900].
        return StandInAmplifier.frame(0x71, ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) 1).put(new byte[4]).putShort((short) 900).putShort((short) track)
                .put(new byte[3]).array());
    }

    @Test
    public void framesAreCheckedAndReassembled() throws InterruptedException {
        connect();
        byte[] bad = status(501);
        // Flipping the low bit of the final byte makes the frame fail its check, so 501 must never
        // be reported.
        bad[bad.length - 1] ^= 1;
        byte[] split = status(502);
        byte[] first = status(503);
        byte[] second = status(504);
        byte[] both = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        // Four notifications in order: the bad frame, the first 7 bytes of 502, the rest of 502,
        // and then 503 and 504 joined in one notification.
        amp.notifyRaw(bad, Arrays.copyOf(split, 7), Arrays.copyOfRange(split, 7, split.length), both);
        // Waits for 504, the last frame sent, before checking the others.
        waitFor("onTrackNumberUpdated[504, 900]");
        assertFalse(events.contains("onTrackNumberUpdated[501, 900]"));
        assertTrue(events.contains("onTrackNumberUpdated[502, 900]"));
        assertTrue(events.contains("onTrackNumberUpdated[503, 900]"));
    }
}
