package com.bravevel.rainbow_application_300.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import app.usb.protocol.HeaderBytes;
import app.usb.protocol.TimingConfig;

import com.bravevel.rainbow_application_300.service.Crc16;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the DSP amplifier, the Bluetooth LE device that cannot be had here; used by the
 * tests and by the app's start under Robolectric. It is the GATT peer of the BluetoothDevice at
 * {@link #ADDRESS} through Robolectric's Bluetooth shadows, keeps the device's 16-bit blocks, its
 * preset names and a small USB medium, and answers BTService's frames from what it holds.
 */
public class StandInAmplifier {
    public static final String ADDRESS = "00:11:22:33:44:55";
    private static final UUID SERVICE = UUID.fromString("0000ae00-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000ae01-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000ae02-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    // The device's listing page size and notification size are not known; 3 entries make the
    // app page down, 20 bytes is the payload of a default BLE MTU.
    private static final int PAGE = 3;
    private static final int MTU = 20;

    private static class Entry {
        final String name;
        final int cluster;
        final int seconds;
        final List<Entry> children = new ArrayList<>();
        Entry parent;

        Entry(String name, int cluster, int seconds) {
            this.name = name;
            this.cluster = cluster;
            this.seconds = seconds;
        }
    }

    private final int[] blocks = new int[1933];
    private final byte[][] names = new byte[8][14];
    private int deviceId = TimingConfig.deviceId;
    private final BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notifyChar;
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stand-in amplifier");
        t.setDaemon(true);
        return t;
    });

    private int clusters = 0x100;
    private final Entry root = new Entry("ROOT", 0, 0);
    private final List<Entry> folders = new ArrayList<>();
    private final List<Entry> tracks = new ArrayList<>();
    private boolean mediumIn = true;
    private volatile boolean inReach = true;
    private Entry listed;
    private int page;
    private int high;
    private int low;
    private int current;
    private boolean playing;
    private int elapsed;
    private boolean repeatOne;

    public StandInAmplifier() {
        for (byte[] name : names) {
            Arrays.fill(name, (byte) ' ');
        }
        Entry jazz = folder(root, "Jazz", 3);
        folder(jazz, "Live", 2);
        folder(root, "Rock", 4);
        folder(root, "民谣", 3);
        add(root, new Entry("Intro.mp3", clusters += 0x40, 95));
        walk(root);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(device).setName("DSP-APP");
        shadowOf(device).setGattConnectionInterceptor(this::offer);
        radio.scheduleAtFixedRate(this::second, 1, 1, TimeUnit.SECONDS);
    }

    // Clusters and lengths are made up: 0x40 clusters per entry, tracks of 2:17 and up.
    private Entry folder(Entry parent, String name, int count) {
        Entry f = add(parent, new Entry(name, clusters += 0x40, 0));
        for (int i = 1; i <= count; i++) {
            add(f, new Entry(name + " " + i + ".mp3", clusters += 0x40, 120 + 17 * i));
        }
        return f;
    }

    private Entry add(Entry parent, Entry e) {
        e.parent = parent;
        parent.children.add(e);
        return e;
    }

    private void walk(Entry folder) {
        folders.add(folder);
        for (Entry e : folder.children) {
            if (e.seconds > 0) {
                tracks.add(e);
            }
        }
        for (Entry e : folder.children) {
            if (e.seconds == 0) {
                walk(e);
            }
        }
    }

    private synchronized void offer(BluetoothGatt g) {
        gatt = g;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                final byte[] frame = value.clone();
                radio.execute(() -> receive(frame));
                return super.setValue(value);
            }
        });
        notifyChar = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notifyChar.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyChar);
        shadowOf(g).addDiscoverableService(service);
        shadowOf(g).allowCharacteristicNotification(notifyChar);
        // The link comes up once connectGatt has returned, as with a real radio.
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(g).getGattCallback()
                .onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    /** Delivers this device to the running LE scans, under a name the device picker accepts. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback cb : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            if (inReach) {
                cb.onLeScan(device, -60, new byte[0]);
            }
        }
    }

    public void setInReach(boolean in) {
        inReach = in;
    }

    /** The link drops for a moment, as at the edge of reach: the app's GATT callback hears it. */
    public synchronized void dropLink() {
        BluetoothGatt g = gatt;
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(g).getGattCallback()
                .onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
    }

    public static byte[] frame(int cmd, byte[] payload) {
        byte[] f = new byte[payload.length + 5];
        f[0] = (byte) 0x80;
        f[1] = (byte) (f.length - 2);
        f[2] = (byte) cmd;
        System.arraycopy(payload, 0, f, 3, payload.length);
        int crc = Crc16.calculate(f, f.length - 2);
        f[f.length - 2] = (byte) (crc >> 8);
        f[f.length - 1] = (byte) crc;
        return f;
    }

    /** Sends each given piece as one notification, in one go. */
    public void notifyRaw(byte[]... pieces) {
        radio.execute(() -> {
            for (byte[] piece : pieces) {
                notifyPiece(piece);
            }
        });
    }

    private synchronized void notifyPiece(byte[] piece) {
        if (gatt != null && !shadowOf(gatt).isClosed()
                && Arrays.equals(notifyChar.getDescriptor(CCCD).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            notifyChar.setValue(piece);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notifyChar);
        }
    }

    private void send(byte[] bytes) {
        for (int i = 0; i < bytes.length; i += MTU) {
            notifyPiece(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + MTU)));
        }
    }

    private static int word(byte[] f, int i) {
        return (f[i] & 0xFF) << 8 | (f[i + 1] & 0xFF);
    }

    private static void word(ByteArrayOutputStream out, int value) {
        out.write(value >> 8);
        out.write(value);
    }

    private synchronized void receive(byte[] f) {
        int end = f.length - 2;
        if (f.length < 5 || (f[0] & 0xFF) != 0x80 || (f[1] & 0xFF) != end || Crc16.calculate(f, end) != word(f, end)) {
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        switch (f[2]) {
            case 0x00:
                word(out, deviceId);
                break;
            case 0x06:
                for (int i = 3; i < end; i += 2) {
                    word(out, word(f, i));
                    word(out, blocks[word(f, i)]);
                }
                break;
            case 0x03:
                for (int i = 3; i < end; i += 4) {
                    blocks[word(f, i)] = word(f, i + 2);
                    if (word(f, i) == 1555 - 1) {
                        blocks[1569 - 1] = word(f, i + 2);  // the selected input, as block 1569 reports it
                    }
                    if (word(f, i) == 1567 - 1) {
                        reset(word(f, i + 2));
                    }
                }
                out.write(f, 3, end - 3);
                break;
            case 0x61:
                word(out, word(f, 3));
                for (int a = word(f, 3); a < Math.min(blocks.length, word(f, 3) + 125); a++) {
                    word(out, blocks[a]);
                }
                break;
            case 0x01:
                blocks[1563 - 1] = f[3];    // block 1563 holds the current preset
                out.write(f[3]);
                break;
            case 0x04:
                out.write(f[3]);
                out.write(names[f[3] - 1], 0, 14);
                break;
            case 0x10:
                System.arraycopy(f, 4, names[f[3] - 1], 0, 14);
                out.write(f[3]);
                break;
            case 0x72:
                player(f, end);
                return;
            default:
                return;
        }
        send(frame(f[2], out.toByteArray()));
    }

    /**
     * Block 1567's commands: 0xA5A6 brings back the factory state (settings and preset names),
     * 0xB500 | n the settings of preset n, which here are the one set the stand-in keeps.
     */
    private void reset(int command) {
        if (command == 0xA5A6 || command >> 8 == 0xB5) {
            int preset = command == 0xA5A6 ? 0 : blocks[1563 - 1];
            Arrays.fill(blocks, 0);
            blocks[1563 - 1] = preset;
            blocks[1567 - 1] = command;
            for (int i = 0; command == 0xA5A6 && i < names.length; i++) {
                Arrays.fill(names[i], (byte) ' ');
            }
        }
    }

    private void player(byte[] f, int end) {
        if (!mediumIn) {
            return;
        }
        boolean report = false;
        for (int i = 3; i + 2 < end; i += 3) {
            int value = (f[i + 1] & 0xFF) << 8 | (f[i] & 0xFF);
            switch (f[i + 2] & 0xFF) {
                case 0xD1:
                    high = value;
                    break;
                case 0xD2:
                    low = value;
                    break;
                case 0xD0:
                    if (value == 1) {
                        play(tracks.indexOf(find(root, high << 16 | low)));
                        report = true;
                    } else if (value == 2) {
                        listed = find(root, high << 16 | low);
                        page = 0;
                        list();
                    } else if (value == 4) {
                        Entry track = tracks.get(current);
                        stream(entry(0, 0, track.parent, 0x80), entry(0, 0, track, 0x81));
                    } else if (value == 7 || value == 8) {
                        page = value == 7 ? page + 1 : high;
                        list();
                    }
                    break;
                case 0xA0:
                    playing = true;
                    report = true;
                    break;
                case 0xA1:
                    playing = false;
                    report = true;
                    break;
                case 0xA3:
                    playing = false;
                    elapsed = 0;
                    report = true;
                    break;
                case 0xA4:
                    play((current + tracks.size() - 1) % tracks.size());
                    report = true;
                    break;
                case 0xA6:
                    play((current + 1) % tracks.size());
                    report = true;
                    break;
                case 0xAA:
                    repeatOne = !repeatOne;
                    report = true;
                    break;
            }
        }
        if (report) {
            report();
        }
    }

    private Entry find(Entry folder, int cluster) {
        if (folder.cluster == cluster) {
            return folder;
        }
        for (Entry e : folder.children) {
            Entry found = find(e, cluster);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void play(int index) {
        if (index >= 0) {
            current = index;
            elapsed = 0;
            playing = true;
        }
    }

    private void list() {
        List<Entry> all = listed == null || listed.seconds > 0 ? Collections.<Entry>emptyList() : listed.children;
        int from = page * PAGE;
        int to = Math.min(all.size(), from + PAGE);
        if (from >= to) {
            stream(new byte[] {2});
            return;
        }
        byte[][] entries = new byte[to - from][];
        for (int n = from; n < to; n++) {
            Entry e = all.get(n);
            entries[n - from] = entry(1, n, e, 0x80 | (e.seconds > 0 ? 1 : 0) | (n == all.size() - 1 ? 0x40 : 0));
        }
        stream(entries);
    }

    private static byte[] entry(int type, int number, Entry e, int flags) {
        byte[] name = (e.name + "\0").getBytes(StandardCharsets.UTF_16LE);
        return ByteBuffer.allocate(9 + name.length).put((byte) type).putShort((short) number)
                .put((byte) flags).put((byte) 0).putInt(e.cluster).put(name).array();
    }

    /** Wraps each payload in an 0xAA frame and sends the stream in 0x82 chunks. */
    private void stream(byte[]... payloads) {
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        for (byte[] p : payloads) {
            byte[] inner = new byte[p.length + 4];
            inner[0] = (byte) 0xAA;
            inner[1] = (byte) ((p.length + 1) >> 8);
            inner[2] = (byte) (p.length + 1);
            System.arraycopy(p, 0, inner, 3, p.length);
            int sum = 0;
            for (int i = 0; i < inner.length - 1; i++) {
                sum += inner[i];
            }
            inner[inner.length - 1] = (byte) sum;
            s.write(inner, 0, inner.length);
        }
        byte[] bytes = s.toByteArray();
        for (int i = 0; i < bytes.length; i += 127) {
            int n = Math.min(127, bytes.length - i);
            ByteArrayOutputStream chunk = new ByteArrayOutputStream();
            chunk.write(0x82);
            chunk.write(n);
            chunk.write(bytes, i, n);
            send(frame(0x71, chunk.toByteArray()));
        }
    }

    private synchronized void second() {
        if (playing && elapsed < tracks.get(current).seconds) {
            elapsed++;
        }
        report();
    }

    /** The general status frame, and the track info of the current track while a medium is in. */
    private void report() {
        send(frame(0x71, ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) (mediumIn ? 1 : 0)).put((byte) 0).put((byte) (playing ? 2 : 3)).putShort((short) 0)
                .putShort((short) tracks.size()).putShort((short) (current + 1))
                .put((byte) (elapsed / 60)).put((byte) (elapsed % 60))
                .put((byte) ((repeatOne ? 8 : 0) | HeaderBytes.levels[0])).array()));
        if (mediumIn && !tracks.isEmpty()) {
            Entry t = tracks.get(current);
            send(frame(0x71, ByteBuffer.allocate(8).put((byte) 0x80).put((byte) (elapsed % 60))
                    .put((byte) (t.seconds / 60)).put((byte) (t.seconds % 60)).putInt(t.cluster).array()));
        }
    }

    public void close() {
        radio.shutdownNow();
    }

    public synchronized void setDeviceId(int id) {
        deviceId = id;
    }

    /** Leaves the medium in, with nothing on it. */
    public synchronized void emptyMedium() {
        root.children.clear();
        folders.retainAll(Collections.singleton(root));
        tracks.clear();
    }

    public synchronized void setMediumIn(boolean in) {
        mediumIn = in;
        playing &= in;
    }

    /** Block n, 1-based like BTService's block numbers. */
    public synchronized int getBlock(int n) {
        return blocks[n - 1];
    }

    public synchronized void setBlock(int n, int value) {
        blocks[n - 1] = value;
    }

    /** The 14 name bytes of preset slot (0-based). */
    public synchronized byte[] getName(int slot) {
        return names[slot].clone();
    }

    public synchronized void setName(int slot, byte[] name) {
        Arrays.fill(names[slot], (byte) ' ');
        System.arraycopy(name, 0, names[slot], 0, Math.min(14, name.length));
    }

    /** Folder names in the order the app lists them: depth first, ROOT first. */
    public List<String> getFolderNames() {
        List<String> list = new ArrayList<>();
        for (Entry e : folders) {
            list.add(e.name);
        }
        return list;
    }

    /** Track names in the device's track order, which is the order the app lists them. */
    public List<String> getTrackNames() {
        List<String> list = new ArrayList<>();
        for (Entry e : tracks) {
            list.add(e.name);
        }
        return list;
    }

    public int getTrackCluster(int track) {
        return tracks.get(track).cluster;
    }

    /** Index of the track being played, or -1 when none plays. */
    public synchronized int getPlayingTrack() {
        return playing ? current : -1;
    }
}
