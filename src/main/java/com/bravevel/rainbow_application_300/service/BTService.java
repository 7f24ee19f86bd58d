/*
 * Runs a bound Android service that scans for Bluetooth LE peripherals, connects to one over GATT
 * and then exchanges small framed commands with it from a background tick thread. Outgoing frames
 * (block values and read-backs, slot names, folder listing and player commands) are built in
 * txFrame by the tick methods and written to one characteristic. Notifications on the other
 * characteristic are reassembled by parseFrames, checked and dispatched by handleResponse; player
 * status packets carry a second, checksummed stream with folder, track and ID3 names. Public
 * methods only set flags or fill the dataBlocks, slots and cmdSlots tables, which the tick thread
 * drains, and results reach the PlayerCallback as Handler messages. The order is fixed:
 * setListener, then connectTo; discovery and notification setup post message 12 to start the
 * session, and any message 2 tears everything down through shutdown.
 */
package com.bravevel.rainbow_application_300.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;

import app.usb.protocol.HeaderBytes;
import app.usb.protocol.ProtocolTables;
import app.usb.storage.FeatureFlags;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * requestTrackPlay, requestPlayerMode, requestCommand, startId3Read and resetFolderScan are
 * synchronized like processState, so the tick thread sees a request flag together with the value
 * it belongs to (trackIndex, uiRequestCode, pendingCmd).
 */
public class BTService extends Service {
    /**
     * Service and characteristic identifiers looked up by discoverCharacteristics; frames are
     * written to writeCharUuid and arrive as notifications on notifyCharUuid, and a connection
     * lacking either one is dropped.
     */
    private static UUID serviceUuid = UUID.fromString("0000ae00-0000-1000-8000-00805f9b34fb");
    private static UUID writeCharUuid = UUID.fromString("0000ae01-0000-1000-8000-00805f9b34fb");
    private static UUID notifyCharUuid = UUID.fromString("0000ae02-0000-1000-8000-00805f9b34fb");
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothDevice remoteDevice = null;
    private BluetoothGatt gatt = null;
    private BluetoothGattCharacteristic writeChar = null;
    private BluetoothGattCharacteristic readChar = null;
    /**
     * Standard Client Characteristic Configuration descriptor; enableNotify writes the
     * enable-notification value to it so the peripheral starts notifying.
     */
    private static UUID descriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Holds one notification's bytes for parseFrames; a notification longer than 512 bytes makes
     * the copy in onRxData throw.
     */
    private byte[] rxBuffer;
    private int bufferLength = 0;
    /**
     * Payload length of the frame being assembled; callers add 5 (three header bytes and two check
     * bytes) before passing it to sendFrame as the full length.
     */
    private int txLength = 0;
    /**
     * Outgoing frame: byte 0 is 0x80, byte 1 the length minus the two check bytes, byte 2 the
     * command, payload from byte 3 and the check value last; every sender on the tick thread
     * reuses it.
     */
    private byte[] txFrame;
    /**
     * Outer receive framer state, kept across notifications so a frame split over two
     * notifications is joined; a 0x80 byte seen while rxFrameIndex is 0 sets inFrame.
     */
    private boolean inFrame = false;
    private int rxFrameIndex = 0;
    private int rxFrameLength = 0;
    /**
     * Outer frame being received, indexed by rxFrameIndex; handleResponse and handleRxStatus read
     * its fields at fixed offsets.
     */
    private byte[] rxPacket;
    /**
     * Round-robin resume points: sendDataBlocks continues from blockCursor and sendIdRequests from
     * idCursor, so with many flagged blocks each step sends the next group instead of restarting
     * at block 0.
     */
    private int blockCursor = 0;
    private int idCursor = 0;
    /**
     * Write position in txFrame; each builder sets it to 3, and sendFrame appends the check bytes
     * at it, so it must equal length minus 2 when sendFrame runs.
     */
    private int txPos = 0;
    /**
     * Number of 150 ms steps spent in the handshake phase while keepAliveActive is set.
     */
    private int keepAliveCount;
    /**
     * Eleven entries: findPairedSlot reads indices 0 to 9, and getControl sends any index of 10 or
     * more to entry 10.
     */
    private CursorState[] controls;
    private boolean reportingPending;
    /**
     * When false, processTick skips processState and sendCmdSlots, so queued player requests wait
     * unsent.
     */
    private boolean sendEnabled;
    /**
     * Delay before sendIdRequests starts a refresh; handleSlotTimers counts it down once per 150
     * ms step while checkingBlocks is set, so startRefresh(false) waits 5 steps.
     */
    private int waitTicks;
    private int trackCount = 0;
    /**
     * Countdown for handleKeepAliveSlot; reloaded to 6, so an idle link re-reads the selected
     * block on every seventh 150 ms step.
     */
    private int keepAliveTimer;
    /**
     * Set by startId3Read, cleared by handleFrame once both the ID3 folder name and track name
     * have arrived.
     */
    private boolean id3Pending;
    /**
     * Link state in BluetoothProfile values: 0 disconnected, 1 connecting, 2 connected; onRxData
     * and sendFrame act only in state 2.
     */
    private int connState;
    /**
     * True while processState walks the folder tree; set by resetFolderScan, cleared when no
     * unchecked folder remains or by resetPlayerState.
     */
    private boolean scanningTracks;
    /**
     * Scan results: entries found inside folder k are inserted right after it at folderCount, so
     * subfolders follow their parent; tracks are stored at trackCount together with their folder
     * index.
     */
    public ArrayList<MusicFolderInfo> folders;
    public ArrayList<MusicTrackInfo> tracks;
    private MusicTrackInfo id3Track;
    /**
     * Inner frame length from inner bytes 1 and 2; the frame ends at index rxExpected + 2, the
     * checksum byte.
     */
    private int rxExpected;
    /**
     * When true, the handshake reply counts as a mismatch and the link is dropped; startSession
     * clears it.
     */
    private boolean forceFailure;
    private boolean sendingBlocks;
    /**
     * Five three-byte command entries; sendCmdSlots sends all ready ones together in one
     * command-114 frame and unmarks them.
     */
    private StatusBuffer[] cmdSlots;
    /**
     * Number of blocks startRefresh flags and the paged read (command 97) fetches; set by
     * setBlockCount together with blockTotal.
     */
    private int totalBlocks;
    private int recheckCount = 0;
    private int totalTrack;
    private int id3Ticks;
    /**
     * Unanswered page-read requests in a row; the fifth turn without an answer drops the link.
     */
    private int pageTicks;
    /**
     * Value the handshake reply must carry in its bytes 3 and 4; set by setDeviceId before
     * connecting.
     */
    private int deviceId;
    /**
     * Counts 50 ms ticks; every third one runs the 150 ms group in onTick.
     */
    private int tickCount;
    private int pageIndex = 0;
    /**
     * True from session start until the first handshake reply; while set, keepAliveTick runs and
     * handleKeepAliveSlot stays idle.
     */
    private boolean keepAliveActive;
    private int totalSeconds;
    private int playMinutes;
    /**
     * Devices already reported in the current scan; created in onCreate, so startScan needs the
     * service to have been created.
     */
    private ArrayList<BluetoothDevice> scanDevices;
    private int flagsByte;
    private int id3Errors;
    private int delayCounter;
    /**
     * Player command queued by requestCommand (pendingCmd) and turned into cmdSlots[0] by
     * processState on the next tick.
     */
    private boolean cmdRequest;
    private int pendingCmd;
    /**
     * 4096 data blocks. Public methods number them from 1 and subtract 1, while frames carry the
     * 0-based array index. Each entry has a value (getIndex), a pending flag meaning the value is
     * still to be sent, an enabled flag meaning it is still to be read back, and a tick() that,
     * when it returns false, makes the sender drop the link.
     */
    private Watchdog[] dataBlocks;
    /**
     * Set by startRefresh, requestSlotUpdate and writeSlot and cleared by their replies; while
     * set, handleKeepAliveSlot pauses the periodic read-back.
     */
    private boolean busy;
    private int currentFolder = 0;
    private boolean tickEnabled;
    private boolean cmdPending;
    private int trackCountBackup = 0;
    private int readRetryTicks;
    private PlayerCallback listener;
    private MusicFolderInfo id3Folder;
    /**
     * Disconnects counted since connectTo; the third stops reconnecting.
     */
    private int connectRetries;
    private boolean enabled;
    private boolean folderMode;
    /**
     * Counts 150 ms steps between page-read requests: 8 steps between repeats, and set to 7 after
     * a reply so the next step asks for the next page at once.
     */
    private int slotTimer;
    /**
     * Number of dataBlocks entries the loops visit; 4096 by default, and it must stay at most
     * 4096, the array size.
     */
    private int blockTotal;
    /**
     * 1-based block that the handshake phase and the idle timer flag for read-back; set by
     * setPageIndex, and it must be at least 1 before a session starts, as both use selectedBlock -
     * 1 as an index.
     */
    private int selectedBlock;
    private String address;
    /**
     * When set, the next 150 ms step sends command 240 with deviceCode as its only payload byte.
     */
    private boolean sendIdRequest;
    /**
     * Inner frame buffer of 80 bytes; a longer length field or an overrun restarts the inner
     * parser.
     */
    private byte[] rxFrame;
    /**
     * Eight named slots, 0-based in public methods and 1-based on the wire; busy marks a select
     * request (command 1), playing a name read (command 4), paused a name write or report (command
     * 16 or 17).
     */
    private DisplayNameBuffer[] slots;
    private boolean uiRequest;
    private boolean refreshing;
    private boolean checkingBlocks;
    /**
     * Scratch copy of the 14 name bytes from a command-4 reply.
     */
    private byte[] slotData;
    private int retryTicks;
    private boolean folderPending;
    private int totalMinutes;
    private int readErrorCount;
    /**
     * Scan counters: folderCount is where the next listed folder is inserted, folderCountTotal is
     * the folder list size the scan step walks, and the Saved and Backup copies with
     * trackCountBackup are the state restored when a listing step times out.
     */
    private int folderCount = 0;
    private int folderCountSaved = 0;
    private int folderCountTotal = 0;
    private int folderCountBackup = 0;

    /**
     * Tick loop: calls onTick, then sleeps loopDelay × 10 ms (50 ms with the session value 5); an
     * interrupt only prints a trace, so the loop ends only when running is cleared.
     */
    private class WriteThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (running) {
                onTick();
                try {
                    sleep((long) (loopDelay * 10));
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
            FeatureFlags.trackEvent("BTService", "WriteThread Over!");
        }
    }

    /**
     * Ends a scan 5 seconds after startScan posted it and reports message 101.
     */
    private Runnable scanStopper = new Runnable() {
        public void run() {
            FeatureFlags.trackEvent("BTService", "doBTDiscovery finish!!!");
            scanning = false;
            bluetoothAdapter.stopLeScan(scanCallback);
            postWhat(101);
        }
    };
    private BluetoothAdapter.LeScanCallback scanCallback;
    private int playSeconds;

    /**
     * True only after a handshake reply with the expected id; read by isConnected.
     */
    private boolean connected;
    private Handler handler;
    private int lastSlot;
    private int slotSelected;
    private int currentSlot;
    private int trackIndex;
    private Runnable connectTimeout;
    private BluetoothGattCallback gattCallback;
    /**
     * Tick sleep in units of 10 ms.
     */
    private int loopDelay;
    private WriteThread writeThread;
    private int nowTrack;
    private boolean running;
    private int deviceCode;
    private boolean scanning = false;
    private int uiRequestCode;
    private int tickCounter;
    /**
     * Progress throttle; since it resets as soon as it reaches 1, a progress message goes out on
     * every step.
     */
    private int counter;
    /**
     * First block the next paged read asks for; each matching command-97 reply advances it.
     */
    private int pageOffset;
    private int blockCount;
    /**
     * Resend mode sends blocks in fixed runs of six from resendIndex with command 49;
     * resendRetries counts steps once fewer than six remain.
     */
    private boolean resendMode;
    private int resendIndex;
    private int resendRetries;
    private boolean parsing;
    /**
     * Inner parser state, kept across packets like the outer framer's.
     */
    private int rxPos;
    /**
     * Passed to onDownloadDone with message 11.
     */
    private boolean sendResult;
    private LocalBinder binder;

    public class LocalBinder extends Binder {
        public BTService getService() {
            return BTService.this;
        }
    }

    /**
     * Sets up the callbacks and fixed-size tables; Bluetooth objects are fetched later, in
     * connectGatt and startScan.
     */
    public BTService() {
        FeatureFlags.trackEvent("BTService", "BTService Constructor");
        this.bluetoothAdapter = null;
        this.remoteDevice = null;
        this.gatt = null;
        this.writeChar = null;
        this.readChar = null;
        this.bufferLength = 0;
        this.txLength = 0;
        this.inFrame = false;
        this.rxFrameIndex = 0;
        this.rxFrameLength = 0;
        this.blockCursor = 0;
        this.idCursor = 0;
        this.txPos = 0;
        // Every listener call except onShutdown goes through this Handler. Built with no Looper
        // argument, it runs on the thread that constructs the service, so messages posted from the
        // GATT and tick threads reach the listener there. listener is used without a null check,
        // so setListener must come before anything that posts.
        this.handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Connection events: 0 connecting, 1 handshake passed, 2 any failure or
                    // timeout, which also shuts everything down.
                    case 0:
                    case 1:
                    case 2:
                        handleConnectionEvent(msg.what);
                        break;
                    case 3:
                        listener.onRefreshStarted();
                        break;
                    case 4:
                        listener.onRefreshDone();
                        break;
                    case 5:
                        listener.onSlotNameReceived((byte[]) msg.obj);
                        break;
                    case 6:
                        listener.onSlotNameWritten();
                        break;
                    case 7:
                        listener.onCallingMode();
                        break;
                    case 8:
                        listener.onCallingModeDone();
                        break;
                    case 9:
                        listener.onCallingModeReported(msg.arg1);
                        break;
                    case 10:
                        listener.onDownloading();
                        break;
                    case 11:
                        listener.onDownloadDone(sendResult);
                        break;
                    // Posted once notifications are set up, so the session and its thread start
                    // from the handler's thread.
                    case 12:
                        startSession();
                        break;
                    case 13:
                        listener.onLoadProgress(msg.arg1);
                        break;
                    case 14:
                        listener.onTimeUpdated(msg.arg1, msg.arg2);
                        break;
                    case 15:
                        listener.onTotalTimeUpdated(msg.arg1, msg.arg2);
                        break;
                    case 16:
                        listener.onTrackNumberUpdated(msg.arg1, msg.arg2);
                        break;
                    case 17:
                        listener.onFolderStatus(msg.arg1, msg.arg2);
                        break;
                    case 18:
                        listener.onPlayModeUpdated(msg.arg1, msg.arg2);
                        break;
                    case 19:
                        listener.onPlayingTrackCluster(msg.arg1);
                        break;
                    case 20:
                        listener.onFolderListed(msg.arg1);
                        break;
                    case 21:
                        listener.onTrackListed(msg.arg1);
                        break;
                    case 22:
                        listener.onFolderScanDone();
                        break;
                    case 23:
                        listener.onId3FolderRead();
                        break;
                    case 24:
                        listener.onId3TrackRead();
                        break;
                    case 25:
                        listener.onVolumeChanged(msg.arg1);
                        break;
                    // Scan events carry the device address as obj.
                    case 100:
                        listener.onDeviceFound((String) msg.obj);
                        break;
                    case 101:
                        listener.onScanFinished();
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };
        this.scanCallback = new BluetoothAdapter.LeScanCallback() {
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                // A device is reported once per scan, even if the adapter delivers it many times.
                if (!scanDevices.contains(device)) {
                    scanDevices.add(device);
                    FeatureFlags.trackEvent("BTService", device.getName() + "     " + "RSSI: " + rssi + "dB\n" + device.getAddress());
                    postWhatObj(100, device.getAddress());
                }
            }
        };
        // Fires 5 s after connectGatt; it reports failure only if the link is still in state 1,
        // and does nothing once it reached 2.
        this.connectTimeout = new Runnable() {
            public void run() {
                if (connState == 1) {
                    FeatureFlags.trackEvent("BTService", "TimeoutRunnable Disconnected!");
                    postWhat(2);
                }
            }
        };
        this.gattCallback = new BluetoothGattCallback() {
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    connState = newState;
                    FeatureFlags.trackEvent("BTService", "Connected to GATT server.");
                    // discoverServices is called while this log text is built, so removing the log
                    // line would also drop service discovery.
                    FeatureFlags.trackEvent("BTService", "Attempting to start service discovery:" + BTService.this.gatt.discoverServices());

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Each drop counts toward the retry limit; the third since connectTo reports
                    // failure instead of reconnecting.
                    connState = newState;
                    connectRetries++;
                    if (connectRetries >= 3) {
                        postWhat(2);
                    } else {
                        // Closing the old connection first lets connectGatt take its
                        // fresh-connection branch (no gatt, state 0) one second later; the pending
                        // timeout is removed because connectGatt arms a new one.
                        BTService.this.releaseGatt();
                        handler.removeCallbacks(connectTimeout);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BTService.this.connectGatt();
                            }
                        }, 1000);
                    }
                    FeatureFlags.trackEvent("BTService", "Disconnected from GATT server.");
                }

            }

            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Success needs both characteristics; only then is the connect timeout
                    // cancelled and the session started.
                    if (BTService.this.discoverCharacteristics()) {
                        handler.removeCallbacks(connectTimeout);
                        postWhat(12);
                        FeatureFlags.trackEvent("BTService", "onServicesDiscovered Success");
                    } else {
                        postWhat(2);
                        FeatureFlags.trackEvent("BTService", "initCharacteristic Fail!");
                    }
                } else {
                    postWhat(2);
                    FeatureFlags.trackEvent("BTService", "onServicesDiscovered received: " + status);
                }

            }

            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicRead(gatt, characteristic, status);
            }

            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                // Status only goes to trackEvent; a frame failing here is not written again,
                // though blocks still flagged are resent by the periodic senders.
                switch (status) {
                    case BluetoothGatt.GATT_SUCCESS:
                        break;
                    case BluetoothGatt.GATT_FAILURE:
                        FeatureFlags.trackEvent("BTService", "Gatt Write Fail!");
                        break;
                    case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                        FeatureFlags.trackEvent("BTService", "Gatt Write Not Permitted!");
                        break;
                }

            }

            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);
                // Runs on the GATT callback thread, so parsing happens here, concurrently with the
                // tick thread.
                BTService.this.onRxData(characteristic.getValue());
            }
        };
        this.enabled = false;
        this.connState = 0;
        // The default block count equals the array size; setBlockCount may lower it.
        this.blockTotal = 4096;
        this.controls = new CursorState[11];
        for (int i = 0; i < 11; i++) {
            this.controls[i] = new CursorState();
        }
        this.dataBlocks = new Watchdog[4096];
        for (int i2 = 0; i2 < 4096; i2++) {
            this.dataBlocks[i2] = new Watchdog();
        }
        this.slots = new DisplayNameBuffer[8];
        for (int i3 = 0; i3 < 8; i3++) {
            this.slots[i3] = new DisplayNameBuffer();
        }
        this.slotData = new byte[14];
        this.folders = new ArrayList<>();
        this.tracks = new ArrayList<>();
        this.id3Folder = new MusicFolderInfo();
        this.id3Track = new MusicTrackInfo();
        this.cmdSlots = new StatusBuffer[5];
        for (int i4 = 0; i4 < this.cmdSlots.length; i4++) {
            this.cmdSlots[i4] = new StatusBuffer();
        }
        // The inner frame buffer is 80 bytes; the outer buffers are 512.
        this.rxFrame = new byte[80];
        this.rxBuffer = new byte[512];
        this.txFrame = new byte[512];
        this.rxPacket = new byte[512];
        this.deviceCode = 0;
        this.lastSlot = 0;
        this.slotSelected = 0;
        this.currentSlot = 0;
    }

    /**
     * Drops both characteristics, disconnects only if a link is connecting or connected, then
     * closes and forgets the gatt and sets state 0, which lets connectGatt open a fresh
     * connection.
     */
    private void releaseGatt() {
        if (this.writeChar != null) {
            this.writeChar = null;
        }

        if (this.readChar != null) {
            this.readChar = null;
        }

        if (this.gatt != null) {
            if (this.connState == 1 || this.connState == 2) {
                this.gatt.disconnect();
            }

            this.gatt.close();
            this.gatt = null;
        }

        this.connState = 0;
        FeatureFlags.trackEvent("BTService", "\u8bbe\u5907\u5173\u95ed!");
    }

    /**
     * Opens the link to address in one of three ways: with no gatt and state 0 it opens a new
     * connection, an existing gatt is reconnected and rediscovered, and any other state (nonzero
     * with no gatt) reports failure at once.
     */
    private void connectGatt() {
        postWhat(0);
        BluetoothManager bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
        this.bluetoothAdapter = bluetoothManager.getAdapter();
        this.remoteDevice = this.bluetoothAdapter.getRemoteDevice(this.address);
        this.bluetoothAdapter.cancelDiscovery();
        if (this.gatt == null && this.connState == 0) {
            FeatureFlags.trackEvent("BTService", "try to connect with connectGatt");
            this.gatt = this.remoteDevice.connectGatt(this, false, this.gattCallback);
        } else if (this.gatt != null) {
            FeatureFlags.trackEvent("BTService", "try to re-connect with connectGatt");
            this.gatt.connect();
            this.gatt.discoverServices();
        } else {
            FeatureFlags.trackEvent("BTService", "status error!");
            this.postWhat(2);
            return;
        }

        // State 1 arms connectTimeout, which reports failure if the state is still 1 after 5 s.
        this.connState = 1;
        this.handler.postDelayed(this.connectTimeout, 5000);
    }

    /**
     * Turns on notifications in two steps: the local subscription, then the descriptor write that
     * tells the peripheral to send them; a characteristic without the descriptor drops the link.
     */
    private void enableNotify(BluetoothGattCharacteristic characteristic, boolean enable) {
        boolean bo = this.gatt.setCharacteristicNotification(characteristic, enable);
        FeatureFlags.trackEvent("BTService", (bo ? "\u8bbe\u7f6e\u901a\u77e5\u6210\u529f\uff01" : "\u8bbe\u7f6e\u901a\u77e5\u5931\u8d25\uff01"));
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUuid);
        FeatureFlags.trackEvent("BTService", "descriptor: " + descriptor);
        if (descriptor != null) {
            FeatureFlags.trackEvent("BTService", "write descriptor: " + descriptor.getUuid().toString());
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            this.gatt.writeDescriptor(descriptor);
        } else {
            this.postWhat(2);
        }

    }

    /**
     * Resets framers and flags for a new session and starts the tick thread. keepAliveActive
     * begins the handshake phase, so nothing counts as connected until the peripheral answers with
     * deviceId.
     */
    private void startSession() {
        this.connected = false;
        this.enabled = true;
        this.inFrame = false;
        this.rxFrameIndex = 0;
        this.rxFrameLength = 0;
        this.running = true;
        // 5 × 10 ms gives 50 ms ticks: the 150 ms group runs every third tick and the 450 ms group
        // every ninth.
        this.loopDelay = 5;
        this.tickCount = 0;
        this.keepAliveActive = true;
        this.keepAliveCount = 0;
        this.forceFailure = false;
        this.tickEnabled = true;
        this.keepAliveTimer = 6;
        this.sendIdRequest = false;
        this.checkingBlocks = false;
        this.refreshing = false;
        this.busy = false;
        this.sendingBlocks = false;
        this.resendMode = false;
        this.reportingPending = false;
        this.sendEnabled = true;
        this.resetPlayerState();
        // A reconnect inside the session keeps the tick thread that still runs.
        if (this.writeThread == null || !this.writeThread.isAlive()) {
            this.writeThread = new WriteThread();
            this.writeThread.start();
        }
    }

    /**
     * Stops ticking and waits for the thread, then clears all block, slot and player state so a
     * later session starts empty. It must run on a thread other than the tick thread, or join
     * would wait on itself.
     */
    private void endSession() {
        this.tickEnabled = false;
        this.running = false;

        try {
            // Waiting here means no send is in progress once the flags below are cleared.
            this.writeThread.join();
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.clearBlockFlags();
        this.clearSlotFlags();
        this.resetPlayerState();
    }

    /**
     * Sends a select request (command 1) for the first busy slot only; the reply clears the flag.
     * A false tick() on that slot resets it and drops the link.
     */
    private void sendSlotRequest() {
        this.txPos = 3;

        for (int i = 0; i < 8; ++i) {
            if (this.slots[i].isBusy()) {
                if (!this.slots[i].tick()) {
                    this.slots[i].reset();
                    this.postWhat(2);
                    break;
                }

                this.currentSlot = i;
                // Slots go out numbered from 1; slot 0 is sent as 1, and handleResponse subtracts
                // 1.
                this.txFrame[this.txPos++] = (byte) (i + 1);
                this.sendFrame(6, 1);
                break;
            }
        }

    }

    /**
     * Handshake phase, every 150 ms: on counts 2, 4, 6 and 8 it flags the selected block for
     * read-back, on even counts from 10 it sends command 0, and reaching 30 (4.5 s) without the
     * handshake reply drops the link. The reply to command 0 clears keepAliveActive.
     */
    private void keepAliveTick() {
        if (this.keepAliveActive) {
            ++this.keepAliveCount;
            if (this.keepAliveCount >= 30) {
                this.keepAliveCount = 0;
                this.keepAliveActive = false;
                this.postWhat(2);
            } else if (this.keepAliveCount % 2 == 0) {
                if (this.keepAliveCount < 10) {
                    FeatureFlags.trackEvent("BTService", "setDataIn-IDC_System_Alive");
                    this.dataBlocks[this.selectedBlock - 1].setEnabled(true);
                } else {
                    FeatureFlags.trackEvent("BTService", "checkCustomID");
                    // A 6-byte frame: header, one payload byte 0 and check bytes; sendFrame is
                    // given the length directly, not txLength.
                    this.txLength = 6;
                    this.txPos = 3;
                    this.txFrame[this.txPos++] = 0;
                    this.sendFrame(6, 0);
                }
            }
        }

    }

    /**
     * Clears both flags and the per-entry state of every block below blockTotal.
     */
    private synchronized void clearBlockFlags() {
        for (int i = 0; i < this.blockTotal; ++i) {
            this.dataBlocks[i].setPending(false);
            this.dataBlocks[i].setEnabled(false);
            this.dataBlocks[i].reset();
        }

    }

    private synchronized void clearSlotFlags() {
        for (int i = 0; i < 8; ++i) {
            this.slots[i].setPaused(false);
            this.slots[i].setPlaying(false);
            this.slots[i].setBusy(false);
            this.slots[i].reset();
        }

    }

    /**
     * Share of blocks with nothing left to send, truncated: with blockTotal 4096 and 1024 still
     * pending it gives 3072 / 4096 × 100 = 75.
     */
    private int percentBlocksReady() {
        int sent = 0;

        for (int i = 0; i < this.blockTotal; ++i) {
            if (!this.dataBlocks[i].isPending()) {
                ++sent;
            }
        }

        int percent = (int) ((double) sent / (double) this.blockTotal * 100.0D);
        return percent;
    }

    /**
     * Each post method obtains a pooled Message and queues it to handler; it returns at once, and
     * the listener runs later on the handler's thread.
     */
    private synchronized void postWhat(int what) {
        Message msg = Message.obtain();
        msg.what = what;
        this.handler.sendMessage(msg);
    }

    /**
     * Share of blocks already read back (enabled cleared), computed like percentBlocksReady; it is
     * the progress figure during a refresh.
     */
    private int percentBlocksDone() {
        int done = 0;

        for (int i = 0; i < this.blockTotal; ++i) {
            if (!this.dataBlocks[i].isEnabled()) {
                ++done;
            }
        }

        int percent = (int) ((double) done / (double) this.blockTotal * 100.0D);
        return percent;
    }

    private synchronized void postWhatArg(int what, int value) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = value;
        this.handler.sendMessage(msg);
    }

    private void logServices(List<BluetoothGattService> services) {
        Iterator s = services.iterator();

        while (s.hasNext()) {
            BluetoothGattService c = (BluetoothGattService) s.next();
            String strService = c.getUuid().toString();
            FeatureFlags.trackEvent("BTService", "Service ID: " + c.getInstanceId() + " String: " + strService);
            Iterator it = c.getCharacteristics().iterator();

            while (it.hasNext()) {
                BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) it.next();
                String strCharacteristic = characteristic.getUuid().toString();
                FeatureFlags.trackEvent("BTService", "Characteristic ID: " + characteristic.getInstanceId() + " String: " + strCharacteristic);
            }
        }

    }

    private synchronized void postWhatArgs(int what, int argA, int argB) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = argA;
        msg.arg2 = argB;
        this.handler.sendMessage(msg);
    }

    private synchronized void postWhatObj(int what, String str) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = str;
        this.handler.sendMessage(msg);
    }

    /**
     * Called from onDestroy; shutdown still calls the listener, so it is cleared only afterwards.
     */
    private void cleanup() {
        this.shutdown();
        this.listener = null;
        FeatureFlags.trackEvent("BTService", "onDestroy");
    }

    private synchronized void postBytes(int what, byte[] bytes) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = bytes;
        this.handler.sendMessage(msg);
    }

    /**
     * Sends block values. Normal mode packs up to three pending blocks from blockCursor into one
     * command-3 frame; a pending flag is cleared only by a matching acknowledgement, so blocks not
     * acknowledged are sent again on later passes.
     */
    private void sendDataBlocks() {
        int index;
        int blockMax;
        if (!this.resendMode) {
            this.txLength = 0;
            this.txPos = 3;

            for (index = this.blockCursor; index < this.blockTotal; ++index) {
                if (this.dataBlocks[index].isPending()) {
                    if (!this.dataBlocks[index].tick()) {
                        this.dataBlocks[index].reset();
                        this.postWhat(2);
                        return;
                    }

                    // Index and value go big-endian: block 300 with value 0x1234 adds 0x01, 0x2C,
                    // 0x12, 0x34.
                    this.txFrame[this.txPos++] = (byte) (index >> 8);
                    this.txFrame[this.txPos++] = (byte) index;
                    this.txFrame[this.txPos++] = (byte) (this.dataBlocks[index].getIndex() >> 8);
                    this.txFrame[this.txPos++] = (byte) this.dataBlocks[index].getIndex();
                    this.txLength += 4;
                    // Three blocks make 12 payload bytes; the cursor resumes after the third.
                    if (this.txLength >= 12) {
                        this.blockCursor = index + 1;
                        break;
                    }
                }
            }

            // The loop ran to the end, so the next pass starts at block 0 again.
            if (index == this.blockTotal) {
                this.blockCursor = 0;
            }

            if (this.txLength > 0) {
                // Adds the header and check bytes: a full frame is 12 + 5 = 17 bytes.
                this.txLength += 5;
                this.sendFrame(this.txLength, 3);
            }
        } else {
            // Resend mode: blocks left after resendIndex are blockCount - 1 - resendIndex; fewer
            // than six means no full run remains, and after four such steps resend mode ends.
            blockMax = this.blockCount - 1 - this.resendIndex;
            if (blockMax < 6) {
                ++this.resendRetries;
                if (this.resendRetries >= 4) {
                    this.resendRetries = 0;
                    this.resendMode = false;
                    this.resendIndex = 0;
                }
            } else {
                this.txLength = 0;
                this.txPos = 3;
                // The frame is the 2-byte start index followed by six 2-byte values, 14 payload
                // bytes and 19 in all; a command-49 reply with the same start index clears all
                // six.
                this.txFrame[this.txPos++] = (byte) (this.resendIndex >> 8);
                this.txFrame[this.txPos++] = (byte) this.resendIndex;
                this.txLength += 2;

                for (blockMax = 0; blockMax < 6; ++blockMax) {
                    index = this.resendIndex + blockMax;
                    this.txFrame[this.txPos++] = (byte) (this.dataBlocks[index].getIndex() >> 8);
                    this.txFrame[this.txPos++] = (byte) this.dataBlocks[index].getIndex();
                    this.txLength += 2;
                }

                this.txLength += 5;
                this.sendFrame(this.txLength, 49);
                this.resendIndex += 6;
            }
        }

        // During an upload, reports progress each step until no block is pending, then restores
        // the normal tick and posts message 11.
        if (this.sendingBlocks) {
            if (this.allBlocksSent()) {
                this.sendingBlocks = false;
                this.loopDelay = 5;
                this.postWhat(11);
            } else {
                ++this.counter;
                if (this.counter >= 1) {
                    this.counter = 0;
                    blockMax = this.percentBlocksReady();
                    this.postWhatArg(13, blockMax);
                }
            }
        }

    }

    /**
     * True when no block below blockTotal still waits to be sent.
     */
    private boolean allBlocksSent() {
        for (int i = 0; i < this.blockTotal; ++i) {
            if (this.dataBlocks[i].isPending()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Sends the first paused slot only: with reportingPending clear, command 16 carries the slot
     * number and its 14 name bytes (a 20-byte frame); with it set, command 17 carries just the
     * slot number (6 bytes).
     */
    private void sendSlotRequests() {
        this.txPos = 3;

        for (int i = 0; i < 8; ++i) {
            if (this.slots[i].isPaused()) {
                int j;
                int len;
                int cmd;
                if (!this.slots[i].tick()) {
                    this.slots[i].reset();
                    this.postWhat(2);
                    break;
                }

                if (!this.reportingPending) {
                    this.txFrame[this.txPos++] = (byte) (i + 1);
                    this.txPos = 4;
                    // The name must hold at least 14 bytes; only the first 14 are sent.
                    byte[] str = this.slots[i].getName();

                    for (j = 0; j < 14; ++j) {
                        this.txFrame[this.txPos++] = str[j];
                    }

                    len = 20;
                    cmd = 16;
                } else {
                    this.txFrame[this.txPos++] = (byte) (i + 1);
                    len = 6;
                    cmd = 17;
                }

                this.sendFrame(len, cmd);
                break;
            }
        }

    }

    /**
     * Finds the two characteristics in the configured service and, if both exist, subscribes to
     * notifications; returns false when the service or either characteristic is absent.
     */
    private boolean discoverCharacteristics() {
        List<BluetoothGattService> services = this.gatt.getServices();
        FeatureFlags.trackEvent("BTService", services.toString());
        this.logServices(services);
        BluetoothGattService service = this.gatt.getService(serviceUuid);
        if (service != null) {
            this.writeChar = service.getCharacteristic(writeCharUuid);
            this.readChar = service.getCharacteristic(notifyCharUuid);
        }

        if (this.writeChar != null && this.readChar != null) {
            FeatureFlags.trackEvent("BTService", "writeCharacteristic UUID: " + this.writeChar.getUuid());
            FeatureFlags.trackEvent("BTService", "readCharacteristic UUID: " + this.readChar.getUuid());
            this.enableNotify(this.readChar, true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * One 50 ms tick: the command queue runs every tick, block, handshake and read-back work every
     * third tick (150 ms), folder and slot requests every ninth (450 ms). requestSlotUpdate and
     * writeSlot preset retryTicks to 3 so their request goes out at the next 150 ms step.
     */
    private void onTick() {
        this.processTick();
        ++this.tickCount;
        if (this.tickCount >= 3) {
            this.tickCount = 0;
            this.handleSlotTimers();
            this.keepAliveTick();
            this.handleKeepAliveSlot();
            this.sendIdRequests();
            this.sendDataBlocks();
            ++this.retryTicks;
            if (this.retryTicks >= 3) {
                this.retryTicks = 0;
                this.sendFolderRequest();
                this.sendSlotRequests();
                this.sendSlotRequest();
            }
        }

    }

    /**
     * Sends every ready command entry in one command-114 frame: setFolderPlayCommand readies three
     * entries, giving 9 payload bytes and a 14-byte frame. With none ready nothing is sent, even
     * though cmdPending was set.
     */
    private void sendCmdSlots() {
        if (this.cmdPending) {
            this.cmdPending = false;
            this.txLength = 0;
            this.txPos = 3;

            for (int i = 0; i < this.cmdSlots.length; ++i) {
                if (this.cmdSlots[i].isReady()) {
                    this.cmdSlots[i].setReady(false);
                    // Each entry goes out as byte 0, byte 1, byte 2; the builders put the command
                    // marker in byte 2, so it ends each triplet.
                    this.txFrame[this.txPos++] = this.cmdSlots[i].getByte(0);
                    this.txFrame[this.txPos++] = this.cmdSlots[i].getByte(1);
                    this.txFrame[this.txPos++] = this.cmdSlots[i].getByte(2);
                    FeatureFlags.trackEvent("BTService", String.format("cmdBase[%d] send - %02X, %02X, %02X", i, this.cmdSlots[i].getByte(2), this.cmdSlots[i].getByte(1), this.cmdSlots[i].getByte(0)));
                    this.txLength += 3;
                }
            }

            if (this.txLength > 0) {
                this.txLength += 5;
                this.sendFrame(this.txLength, 114);
            }
        }

    }

    /**
     * Code 11 plays trackIndex directly; any other code is queued through requestCommand and sent
     * on the following tick.
     */
    private void dispatchUiRequest() {
        this.uiRequest = false;
        switch (this.uiRequestCode) {
            case 11:
                this.setTrackPlayCommand(this.trackIndex);
                break;
            default:
                this.requestCommand(this.uiRequestCode);
                break;
        }

    }

    /**
     * Inner parser over bytes carried in status packets. A frame starts with 0xAA, bytes 1 and 2
     * give its length L big-endian, and byte L + 2 is the checksum, the low 8 bits of the sum of
     * bytes 0 to L + 1. State stays across calls, so an inner frame may span several packets.
     */
    private void parseRxBytes(int packetIndex, int length) {
        for (int i = 0; i < length; ++i) {
            byte data = this.rxPacket[packetIndex + i];
            if (this.parsing) {
                ++this.rxPos;
                // Running past the 80-byte buffer resets the parser.
                if (this.rxPos >= this.rxFrame.length) {
                    this.resetRxParser();
                }

                this.rxFrame[this.rxPos] = data;
                if (this.rxPos == 1) {
                    this.rxExpected = (data & 255) << 8;
                } else if (this.rxPos == 2) {
                    this.rxExpected |= data & 255;
                    // A length of 80 or more cannot fit, so the search for 0xAA starts over.
                    if (this.rxExpected >= this.rxFrame.length) {
                        this.resetRxParser();
                    }
                }

                if (this.rxExpected > 0) {
                    // Example: with L = 16 the frame holds 19 bytes, indices 0 to 18; bytes 0 to
                    // 17 are summed and compared with byte 18.
                    if (this.rxPos == this.rxExpected + 3 - 1) {
                        int checksum = this.rxFrame[this.rxPos] & 255;
                        int calc = 0;

                        for (int j = 0; j < this.rxExpected + 2; ++j) {
                            // Summing signed bytes and masking to 8 bits gives the same result as
                            // summing them unsigned.
                            calc += this.rxFrame[j];
                        }

                        calc &= 255;
                        this.handleFrame(checksum == calc);
                        this.resetRxParser();
                    }
                }
            } else if (this.rxPos == 0 && data == -86) {
                this.parsing = true;
                this.rxExpected = 0;
                this.rxFrame[this.rxPos] = data;
            }
        }

    }

    /**
     * Decodes one inner frame. Byte 3 selects the kind: 0 an ID3 name, 2 an empty current folder,
     * anything else a listing entry. In byte 6, bit 0 set means a track and clear a folder, bit 7
     * means two-byte characters, and bit 6 marks the current folder checked so the scan moves on.
     * Bytes 8 to 11 hold the cluster big-endian, the name starts at byte 12, and frames with a bad
     * checksum are ignored.
     */
    private synchronized void handleFrame(boolean valid) {
        if (!valid) {
        } else {
            byte isID3 = 0;
            if ((this.rxFrame[3] & 255) == 0) {
                isID3 = 1;
                FeatureFlags.trackEvent("BTService", "id3 info read");
            } else if ((this.rxFrame[3] & 255) == 2) {
                FeatureFlags.trackEvent("BTService", "folder is empty!");
                this.folders.get(this.currentFolder).setChecked(true);
                this.folderPending = true;
                return;
            }

            int index = ((this.rxFrame[4] & 255) << 8) | (this.rxFrame[5] & 255);
            FeatureFlags.trackEvent("BTService", "index: " + index);
            int mode = this.rxFrame[6] & 255;
            int cluster;
            cluster = ((this.rxFrame[8] & 0xFF) << 24) | ((this.rxFrame[9] & 0xFF) << 16) | ((rxFrame[10] & 0xFF) << 8) | (rxFrame[11] & 0xFF);
            FeatureFlags.trackEvent("BTService", String.format("cluster: %08X", cluster));
            // Name bytes run from byte 12 to byte L + 1, which is L - 10 bytes; a listing entry
            // drops its last character, two bytes if wide and one if ASCII.
            int nameLen = this.rxExpected - 10;
            byte[] nameStr;
            int i;
            //中文等字符2bit
            if ((mode & 128) == 128) {
                if (isID3 == 0) {
                    nameLen -= 2;
                }
                nameStr = new byte[nameLen];
                // Wide names arrive low byte first and are stored high byte first, swapping each
                // pair.
                for (i = 0; i < nameLen / 2; i++) {
                    nameStr[i * 2 + 1] = rxFrame[12 + i * 2];
                    nameStr[i * 2] = rxFrame[13 + i * 2];
                }
            } else {//ascii
                if (isID3 == 0) {
                    --nameLen;
                }
                // ASCII is widened to two bytes per character with a zero high byte, so nameLen
                // doubles: 5 characters become 10 bytes.
                nameStr = new byte[nameLen * 2];
                for (i = 0; i < nameLen; i++) {
                    nameStr[i * 2] = 0;
                    nameStr[i * 2 + 1] = rxFrame[12 + i];
                }
                nameLen = nameLen * 2;
            }

            if (isID3 == 0) {
                // trackBase is the index of this folder's first track, set when the scan entered
                // it.
                int trackBase = this.folders.get(this.currentFolder).getTrackStartIndex();
                if ((mode & 1) == 0) {
                    FeatureFlags.trackEvent("BTService", "folder: " + this.folderCount);
                    MusicFolderInfo trackInfo = new MusicFolderInfo();
                    trackInfo.setFolderString(nameStr, 0, nameLen);
                    trackInfo.setFolderCluster(cluster);
                    trackInfo.setChecked(false);
                    trackInfo.setListed(false);
                    // Inserting at folderCount rather than appending places subfolders directly
                    // after the folder being listed; later folders shift down.
                    this.folders.add(this.folderCount, trackInfo);
                    FeatureFlags.trackEvent("BTService", "String:" + this.folders.get(this.folderCount).getFolderString());
                    ++this.folderCount;
                    ++this.folderCountTotal;
                } else if ((mode & 1) == 1) {
                    MusicTrackInfo info = new MusicTrackInfo();
                    info.setFolderIndex(this.currentFolder);
                    info.setTrackCluster(cluster);
                    info.setTrackString(nameStr, 0, nameLen);
                    this.tracks.add(this.trackCount, info);
                    FeatureFlags.trackEvent("BTService", "String:" + this.tracks.get(this.trackCount).getTrackString());
                    // The folder's first track marks it listed and posts message 20 before message
                    // 21 for the track.
                    if (this.trackCount == trackBase) {
                        this.folders.get(this.currentFolder).setListed(true);
                        this.postWhatArg(20, this.currentFolder);
                    }

                    this.postWhatArg(21, this.trackCount);
                    ++this.trackCount;
                    FeatureFlags.trackEvent("BTService", "track: " + this.trackCount);
                    // Recomputed each time, so the folder's track count ends as the number of
                    // tracks stored since trackBase.
                    this.folders.get(this.currentFolder).setTrackNum(this.trackCount - trackBase);
                }

                if ((mode & 64) == 64) {
                    this.folders.get(this.currentFolder).setChecked(true);
                }

                // Tells the scan step in processState that a reply arrived, which resets its
                // timeout and lets it move on.
                this.folderPending = true;
            } else {
                // An ID3 name keeps its full length, so a trailing zero character is trimmed here
                // instead.
                if (nameLen > 2 && nameStr[nameLen - 1] == 0 && nameStr[nameLen - 2] == 0) {
                    nameLen -= 2;
                }
                if ((mode & 1) == 0) {
                    this.id3Folder.setFolderString(nameStr, 0, nameLen);
                    this.id3Folder.setChecked(true);
                    FeatureFlags.trackEvent("BTService", "ID3-Folder String:" + this.id3Folder.getFolderString());
                    this.postWhat(23);
                } else if ((mode & 1) == 1) {
                    this.id3Track.setTrackString(nameStr, 0, nameLen);
                    this.id3Track.setChecked(true);
                    FeatureFlags.trackEvent("BTService", "ID3-Track String:" + this.id3Track.getTrackString());
                    this.postWhat(24);
                }

                // ID3 reading ends only when both names are in; until then processState asks again
                // every 51 ticks.
                if (this.id3Folder.getChecked() && this.id3Track.getChecked()) {
                    this.id3Pending = false;
                }
            }

        }

    }

    /**
     * Decodes command-113 packets by byte 3: 0x82 carries inner-frame bytes, 0x80 a time update,
     * anything else a full player status.
     */
    private void handleRxStatus() {
        if (this.rxPacket[3] == -126) {
            // Byte 4 counts the inner bytes starting at byte 5; a count byte above 127 reads as
            // negative and parses nothing.
            this.parseRxBytes(5, this.rxPacket[4]);
        } else if (this.rxPacket[3] == -128) {
            // Time update: byte 4 gives seconds, posted with the last stored minutes; bytes 5 and
            // 6 the total time; bytes 7 to 10 the playing track's cluster, big-endian.
            this.playSeconds = this.rxPacket[4] & 255;
            this.postWhatArgs(14, this.playMinutes, this.playSeconds);
            this.totalMinutes = this.rxPacket[5] & 255;
            this.totalSeconds = this.rxPacket[6] & 255;
            this.postWhatArgs(15, this.totalMinutes, this.totalSeconds);
            int trackCluster = (this.rxPacket[7] & 255) << 24 | (this.rxPacket[8] & 255) << 16 | (this.rxPacket[9] & 255) << 8 | this.rxPacket[10] & 255;
            this.postWhatArg(19, trackCluster);
        } else {
            // Full status: byte 5 holds the flags read by getStatusFlags and hasUsbPower; byte 3
            // equal to 0 sets bit 7, which makes hasUsbPower return false.
            this.flagsByte = this.rxPacket[5] & 255;
            if ((this.rxPacket[3] & 255) == 0) {
                FeatureFlags.trackEvent("BTService", "USB-Status: " + (this.rxPacket[3] & 255));
                this.flagsByte |= 128;
            }

            // Byte 7 packs two 4-bit fields: 0x35 gives 3 and 5.
            int folderCount = (this.rxPacket[7] & 240) >> 4;
            int folderDone = this.rxPacket[7] & 15;
            this.postWhatArgs(17, folderCount, folderDone);
            // Track numbers are little-endian, unlike the other fields: bytes 8 = 0x2C and 9 =
            // 0x01 give a total of 300.
            this.nowTrack = (this.rxPacket[11] & 255) << 8 | this.rxPacket[10] & 255;
            this.totalTrack = (this.rxPacket[9] & 255) << 8 | this.rxPacket[8] & 255;
            this.postWhatArgs(16, this.nowTrack, this.totalTrack);
            this.playMinutes = this.rxPacket[12] & 255;
            this.playSeconds = this.rxPacket[13] & 255;
            this.postWhatArgs(14, this.playMinutes, this.playSeconds);
            // Both values stay masked, not shifted: listMode is 0 or 8, orderMode a multiple of
            // 16.
            int listMode = this.rxPacket[14] & 8;
            int orderMode = this.rxPacket[14] & 240;
            this.postWhatArgs(18, listMode, orderMode);
        }

    }

    /**
     * Runs the player logic and the command sender each tick unless setSendEnabled(false) paused
     * them; the sender runs after processState, so a command set there goes out in the same tick.
     */
    private void processTick() {
        if (this.sendEnabled) {
            this.processState();
            this.sendCmdSlots();
        }
    }

    /**
     * One step of player logic per tick, taking the first of: a queued player command, a UI
     * request, a pending ID3 read, the folder scan. The ID3 read and the scan span many ticks;
     * each has a 50-tick timer and drops the link once its error count passes five.
     */
    private synchronized void processState() {
        if (this.cmdRequest) {
            this.cmdRequest = false;
            this.setMusicCommand(this.pendingCmd);
        } else if (this.uiRequest) {
            // While scanning, a UI request waits until 5 ticks have passed since the last scan
            // command, then delayCounter holds the scan for 40 ticks (2 s).
            if (this.scanningTracks) {
                if (this.tickCounter >= 5) {
                    this.delayCounter = 40;
                    this.dispatchUiRequest();
                }
            } else {
                this.dispatchUiRequest();
            }
        } else if (this.id3Pending) {
            // startId3Read presets id3Ticks to 50, so the first tick already queues command 8;
            // after that it is queued again every 51 ticks until both names arrive.
            ++this.id3Ticks;
            if (this.id3Ticks > 50) {
                this.id3Ticks = 0;
                ++this.id3Errors;
                if (this.id3Errors > 5) {
                    this.id3Errors = 0;
                    this.postWhat(2);
                }

                if (this.id3Errors > 1) {
                    FeatureFlags.trackEvent("BTService", String.format("*** btMusicPlayerReadID3Error - %d !!! ***", this.id3Errors));
                }

                this.requestCommand(8);
            }
        } else if (this.scanningTracks) {
            if (this.delayCounter > 0) {
                --this.delayCounter;
                return;
            }

            if (this.folderPending) {
                this.folderPending = false;
                this.readRetryTicks = 0;
                this.readErrorCount = 0;
                // Only the root is known and no track is stored yet: enter the root first.
                if (this.folderCountTotal == 1 && this.trackCount == 0 && !this.folders.get(this.currentFolder).getChecked()) {
                    this.folders.get(this.currentFolder).setTrackStartIndex(this.trackCount);
                    this.folderMode = true;
                    this.resetRxParser();
                    this.setFolderPlayCommand(this.currentFolder);
                    this.tickCounter = 0;
                } else {
                    boolean done = true;
                    int trackCur;
                    // Below 3000 stored tracks, the first unchecked folder in list order is listed
                    // next: a different folder is entered with a folder command, the current one
                    // gets a page-down. At 3000 or more the current folder is marked checked, and
                    // since done stays true the scan ends.
                    if (this.trackCount < 3000) {

                        for (trackCur = 0; trackCur < this.folderCountTotal; ++trackCur) {
                            if (this.folders.get(trackCur).getChecked() == false) {
                                done = false;
                                if (trackCur != this.currentFolder) {
                                    this.currentFolder = trackCur;
                                    // Entries found in this folder will be inserted right after
                                    // it.
                                    this.folderCount = trackCur + 1;
                                    this.folders.get(trackCur).setTrackStartIndex(this.trackCount);
                                    this.folderMode = true;
                                    this.resetRxParser();
                                    this.setFolderPlayCommand(this.currentFolder);
                                    this.tickCounter = 0;
                                    this.pageIndex = 0;
                                    FeatureFlags.trackEvent("BTService", "setMusicPlayerFolderIn: " + this.currentFolder);
                                } else {
                                    FeatureFlags.trackEvent("BTService", "setMusicPlayerPageDown!");
                                    this.folderMode = false;
                                    this.requestCommand(10);
                                    this.tickCounter = 0;
                                    ++this.pageIndex;
                                }

                                // Snapshot taken before each request; a timeout rolls the lists
                                // back to it.
                                this.folderCountSaved = this.folderCount;
                                this.folderCountBackup = this.folderCountTotal;
                                this.trackCountBackup = this.trackCount;
                                done = false;
                                break;
                            }
                        }
                    } else {
                        this.folders.get(this.currentFolder).setChecked(true);
                    }

                    if (done) {
                        FeatureFlags.trackEvent("BTService", "musicFolders CheckOver!");
                        FeatureFlags.trackEvent("BTService", "reCheckCount: " + this.recheckCount);
                        FeatureFlags.trackEvent("BTService", "musicFolders size: " + this.folders.size());
                        FeatureFlags.trackEvent("BTService", "musicTracks size: " + this.tracks.size());
                        this.recheckCount = 0;
                        this.postWhat(22);
                        this.scanningTracks = false;
                    }
                }
            }

            // Counts ticks without a listing reply (folderPending resets it); after 51 ticks the
            // entries of this step are discarded and its command is sent again, and the sixth such
            // timeout drops the link.
            ++this.readRetryTicks;
            if (this.readRetryTicks > 50) {
                this.readRetryTicks = 0;
                ++this.readErrorCount;
                if (this.readErrorCount > 5) {
                    this.readErrorCount = 0;
                    FeatureFlags.trackEvent("BTService", "*** btMusicPlayerReadInfoError!!! ***");
                    this.postWhat(2);
                }
                ++this.recheckCount;
                FeatureFlags.trackEvent("BTService", "+++++++++++++++ " + "reCheckCount: " + this.recheckCount + " +++++++++++++++");
                if (this.folderMode) {
                    FeatureFlags.trackEvent("BTService", "+++++++++++++++ " + "setMusicPlayerFolderIn: " + this.currentFolder + " +++++++++++++++");
                } else {
                    FeatureFlags.trackEvent("BTService", "+++++++++++++++ " + "setMusicPlayerPage: " + this.pageIndex + " +++++++++++++++");
                }

                // Removes the folders inserted during the step from the end: with folderCountSaved
                // 3 and folderCount 5 it removes indices 4 and 3.
                for (int trackCur = this.folderCount; trackCur > this.folderCountSaved; --trackCur) {
                    this.folders.remove(trackCur - 1);
                }

                // Tracks are stored at trackCount, so trimming down to trackCountBackup discards
                // the partial page.
                for (int trackCur = this.trackCount; trackCur > this.trackCountBackup; --trackCur) {
                    this.tracks.remove(trackCur - 1);
                }

                this.folderCount = this.folderCountSaved;
                this.folderCountTotal = this.folderCountBackup;

                this.trackCount = this.trackCountBackup;

                // Drops any half-read inner frame before the command is sent again.
                this.resetRxParser();
                if (this.folderMode) {
                    this.setFolderPlayCommand(this.currentFolder);
                } else {
                    this.setPagePlayCommand(this.pageIndex);
                }

                this.tickCounter = 0;
            }
        }

        // tickCounter counts ticks since the last scan command; a UI request during a scan waits
        // on it.
        ++this.tickCounter;
    }

    /**
     * Only data received in the connected state is parsed; bytes arriving while connecting are
     * dropped.
     */
    private void onRxData(byte[] data) {
        if (this.connState == 2) {
            this.bufferLength = data.length;
            if (this.bufferLength > 0) {
                System.arraycopy(data, 0, this.rxBuffer, 0, this.bufferLength);
                this.parseFrames();
            }
        }

    }

    /**
     * Reads back flagged blocks once waitTicks has run out. Normally it sends up to seven enabled
     * block indices from idCursor in one command-6 frame (14 + 5 = 19 bytes), and the reply stores
     * their values; during a refresh it asks instead for a page of values from pageOffset with
     * command 97.
     */
    private void sendIdRequests() {
        if (this.waitTicks == 0) {
            int startPos;
            int len;
            if (!this.refreshing) {
                this.txLength = 0;
                this.txPos = 3;

                for (startPos = this.idCursor; startPos < this.blockTotal; ++startPos) {
                    if (this.dataBlocks[startPos].isEnabled()) {
                        if (!this.dataBlocks[startPos].tick()) {
                            this.dataBlocks[startPos].reset();
                            this.postWhat(2);
                            return;
                        }

                        this.txFrame[this.txPos++] = (byte) (startPos >> 8);
                        this.txFrame[this.txPos++] = (byte) startPos;
                        this.txLength += 2;
                        // Seven indices fill the frame; the cursor resumes after the last one.
                        if (this.txLength >= 14) {
                            this.idCursor = startPos + 1;
                            break;
                        }
                    }
                }

                if (startPos == this.blockTotal) {
                    this.idCursor = 0;
                }

                if (this.txLength > 0) {
                    this.txLength += 5;
                    this.sendFrame(this.txLength, 6);
                }
            } else {
                ++this.slotTimer;
                // A page request repeats every 8 steps (1.2 s) until answered; after four
                // unanswered requests the next turn drops the link.
                if (this.slotTimer >= 8) {
                    this.slotTimer = 0;
                    ++this.pageTicks;
                    if (this.pageTicks >= 5) {
                        this.pageTicks = 0;
                        this.postWhat(2);
                        return;
                    }

                    this.txPos = 3;
                    this.txFrame[this.txPos++] = (byte) (this.pageOffset >> 8);
                    this.txFrame[this.txPos++] = (byte) this.pageOffset;
                    this.sendFrame(7, 97);
                }
            }

            // Refresh progress: posts the read-back share each step, and message 4 once no block
            // is still flagged.
            if (this.checkingBlocks) {
                if (this.allIdsChecked()) {
                    this.checkingBlocks = false;
                    this.postWhat(4);
                } else {
                    ++this.counter;
                    if (this.counter >= 1) {
                        this.counter = 0;
                        len = this.percentBlocksDone();
                        this.postWhatArg(13, len);
                    }
                }
            }
        }

    }

    private boolean allIdsChecked() {
        for (int i = 0; i < this.blockTotal; ++i) {
            if (this.dataBlocks[i].isEnabled()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Sends a name read (command 4) for the first slot marked playing; startRefresh marks slots 0
     * to 5 and each reply clears one, so the six names are read one per 450 ms step.
     */
    private void sendFolderRequest() {
        this.txPos = 3;

        for (int i = 0; i < 8; ++i) {
            if (this.slots[i].isPlaying()) {
                if (!this.slots[i].tick()) {
                    this.slots[i].reset();
                    this.postWhat(2);
                    break;
                }

                int folderIndex = i + 1;
                this.txFrame[this.txPos++] = (byte) folderIndex;
                this.sendFrame(6, 4);
                break;
            }
        }

    }

    /**
     * Outer framer. A frame starts with 0x80 at position 0, byte 1 is its length N, and it ends at
     * index N + 1; Crc16.calculate over bytes 0 to N - 1 must equal the last two bytes read
     * big-endian. Frames that fail the check are discarded without notice.
     */
    private void parseFrames() {
        for (int i = 0; i < this.bufferLength; ++i) {
            byte data = this.rxBuffer[i];
            if (this.inFrame) {
                ++this.rxFrameIndex;
                // Running past the 512-byte buffer abandons the frame.
                if (this.rxFrameIndex >= this.rxPacket.length) {
                    this.rxFrameIndex = 0;
                    this.inFrame = false;
                }

                this.rxPacket[this.rxFrameIndex] = data;
                if (this.rxFrameIndex == 1) {
                    this.rxFrameLength = data & 255;
                }

                // Example: N = 6 means an 8-byte frame; at index 7, the value over bytes 0 to 5 is
                // compared with bytes 6 and 7.
                if (this.rxFrameLength > 0
                        && this.rxFrameIndex == this.rxFrameLength + 2 - 1) {

                    int crc = Crc16.calculate(this.rxPacket, this.rxFrameLength);
                    if (crc == ((this.rxPacket[this.rxFrameIndex - 1] & 0xff) << 8) + (this.rxPacket[this.rxFrameIndex] & 0xff)) {
                        this.handleResponse();
                    }

                    this.rxFrameIndex = 0;
                    this.inFrame = false;
                }
            } else if (this.rxFrameIndex == 0 && data == -128) {
                this.inFrame = true;
                this.rxFrameLength = 0;
                this.rxPacket[this.rxFrameIndex] = data;
            }
        }

    }

    /**
     * Dispatches a checked frame by command byte 2; each reply clears the flag its request set, so
     * the periodic senders stop repeating that request.
     */
    private void handleResponse() {
        int seq;
        int slot;
        switch (this.rxPacket[2]) {
            case 0: //握手
                // Handshake reply: bytes 3 and 4 must equal deviceId; either way the handshake
                // phase ends, and a mismatch drops the link.
                seq = ((this.rxPacket[3] & 255) << 8) | (this.rxPacket[4] & 255);
                if (seq == this.deviceId && !this.forceFailure) {
                    this.postWhat(1);
                } else {
                    this.postWhat(2);
                }

                this.keepAliveActive = false;
                this.keepAliveCount = 0;
                break;
            case 1: //选择槽
                // Only a reply for the slot last requested, still marked busy, is accepted; others
                // are ignored.
                slot = this.rxPacket[3] - 1;
                if (slot != this.currentSlot || !this.slots[slot].isBusy()) {
                    return;
                }

                this.slots[slot].setBusy(false);
                this.slots[slot].reset();
                this.postWhat(8);
                this.busy = false;
                return;
            case 2:
            default:
                break;
            case 3: //确认发送数据块 成功
                // Acknowledgement of command 3, four bytes per block: a block is cleared only if
                // the echoed value equals the stored one, so a value changed since it was sent
                // stays pending and goes out again.
                for (int i = 3; i < this.rxFrameLength; i += 4) {
                    slot = ((this.rxPacket[i] & 255) << 8) | (this.rxPacket[i + 1] & 255);
                    seq = ((this.rxPacket[i + 2] & 255) << 8) | (this.rxPacket[i + 3] & 255);
                    if (!this.isBlockIndex(slot)) {
                        continue;
                    }
                    if (seq == this.dataBlocks[slot].getIndex()) {
                        this.dataBlocks[slot].setPending(false);
                    }

                    this.dataBlocks[slot].reset();
                }
                break;
            case 4:
                // Name reply: the 14 bytes from byte 4 become the slot's name and are passed to
                // the listener; busy ends once no slot still waits for its name.
                slot = this.rxPacket[3] - 1;
                if (slot < 0 || slot >= this.slots.length) {
                    return;
                }

                for (int i = 0; i < 14; ++i) {
                    this.slotData[i] = this.rxPacket[i + 4];
                }

                this.slots[slot].setName(this.slotData);
                this.slots[slot].setPlaying(false);
                this.slots[slot].reset();
                this.lastSlot = slot;
                this.postBytes(5, this.slots[slot].getName());
                if (!this.allSlotsClear()) {
                    return;
                }
                this.busy = false;
                break;
            case 6:
                // Read-back reply in the same 4-byte layout: the value is stored in the block and
                // its read flag cleared.
                for (int i = 3; i < this.rxFrameLength; i += 4) {
                    slot = ((this.rxPacket[i] & 255) << 8) | (this.rxPacket[i + 1] & 255);
                    seq = ((this.rxPacket[i + 2] & 255) << 8) | (this.rxPacket[i + 3] & 255);
                    int aliveBlock = this.selectedBlock - 1;
                    if (!this.isBlockIndex(slot)) {
                        continue;
                    }
                    this.dataBlocks[slot].setIndex(seq);
                    this.dataBlocks[slot].setEnabled(false);
                    this.dataBlocks[slot].reset();
                }
                break;
            case 16:
                // Write and report replies carry no slot number; the slot last passed to writeSlot
                // is used.
                slot = this.slotSelected;
                this.slots[slot].setPaused(false);
                this.slots[slot].reset();
                this.postWhat(6);
                this.busy = false;
                break;
            case 17:
                slot = this.slotSelected;
                this.slots[slot].setPaused(false);
                this.slots[slot].reset();
                this.postWhatArg(9, slot);
                this.busy = false;
                this.reportingPending = false;
                return;
            case 49: //确认发送数据块 成功
                // Resend acknowledgement with a 2-byte start index; all six blocks from there are
                // cleared when both ends lie in the table.
                if (this.rxFrameLength == 5) {
                    slot = ((this.rxPacket[3] & 255) << 8) | this.rxPacket[4] & 255;
                    if (!this.isBlockIndex(slot) || !this.isBlockIndex(slot + 5)) {
                        break;
                    }

                    for (int i = 0; i < 6; ++i) {
                        this.dataBlocks[slot + i].setPending(false);
                        this.dataBlocks[slot + i].reset();
                    }
                }
                break;
            case 97: //读取发送数据块
                slot = ((this.rxPacket[3] & 255) << 8) | this.rxPacket[4] & 255;
                if (slot == this.pageOffset) {
                    // Page reply: values follow the 2-byte offset, so (N - 5) / 2 of them arrive,
                    // 10 for N = 25; the count is capped at the blocks still to read.
                    seq = (this.rxFrameLength - 5) / 2;
                    int max = this.totalBlocks - this.pageOffset;
                    if (seq - max < 0) {
                        max = seq;
                    }

                    for (int i = 0; i < max; ++i) {
                        if (!this.isBlockIndex(slot + i)) {
                            break;
                        }
                        int byteIndex = 5 + i * 2;
                        int value = ((this.rxPacket[byteIndex] & 255) << 8) | this.rxPacket[byteIndex + 1] & 255;
                        this.dataBlocks[slot + i].setIndex(value);
                        this.dataBlocks[slot + i].setEnabled(false);
                        this.dataBlocks[slot + i].reset();
                    }

                    this.pageOffset += max;
                    if (this.totalBlocks == this.pageOffset) {
                        this.refreshing = false;
                        this.pageOffset = 0;
                    }
                    // slotTimer 7 makes the next 150 ms step request the following page at once.
                    this.pageTicks = 0;
                    this.slotTimer = 7;
                }
                break;
            case 113: //播放进度和播放状态
                this.handleRxStatus();
                break;
        }

    }

    private boolean isBlockIndex(int index) {
        return index >= 0 && index < this.dataBlocks.length;
    }

    /**
     * Sends the one-shot command-240 frame when requested, and counts down the refresh start
     * delay.
     */
    private void handleSlotTimers() {
        if (this.sendIdRequest) {
            this.sendIdRequest = false;
            this.txPos = 3;
            this.txFrame[this.txPos++] = (byte) this.deviceCode;
            this.sendFrame(6, 240);
        }

        if (this.checkingBlocks && this.waitTicks > 0) {
            --this.waitTicks;
        }

    }

    private void resetRxParser() {
        this.parsing = false;
        this.rxPos = 0;
        this.rxExpected = 0;
    }

    /**
     * While the link is idle and keepAliveActive is clear, re-flags the selected block for
     * read-back every seventh 150 ms step (about 1 s); any activity restarts the countdown.
     */
    private void handleKeepAliveSlot() {
        if (this.tickEnabled && !this.checkingBlocks && !this.sendingBlocks && !this.busy
                && !this.keepAliveActive) {
            if (this.keepAliveTimer > 0) {
                --this.keepAliveTimer;
            } else {
                this.keepAliveTimer = 6;
                this.dataBlocks[this.selectedBlock - 1].setEnabled(true);
            }
        } else {
            this.keepAliveTimer = 6;
        }

    }

    /**
     * Completes and writes a frame of len bytes: fills the three header bytes, appends
     * Crc16.calculate of the first len - 2 bytes at txPos and writes a buffer of exactly len
     * bytes. Unless the link is connected and both objects are set, the frame is dropped silently.
     */
    private void sendFrame(int len, int command) {
        this.txFrame[0] = -128;
        // Byte 1 excludes the two check bytes: a 6-byte frame carries 4, the length the receiver's
        // framer expects.
        this.txFrame[1] = (byte) (len - 2);
        this.txFrame[2] = (byte) command;
        int crc = Crc16.calculate(this.txFrame, len - 2);
        this.txFrame[this.txPos++] = (byte) (crc >> 8);
        this.txFrame[this.txPos++] = (byte) crc;
        // releaseGatt may clear both from the binder thread while this tick sends.
        BluetoothGatt gatt = this.gatt;
        BluetoothGattCharacteristic writeChar = this.writeChar;
        if (this.connState == 2 && writeChar != null && gatt != null) {
            byte[] buf = new byte[len];
            System.arraycopy(this.txFrame, 0, buf, 0, len);
            writeChar.setValue(buf);
            // Only one GATT write may be outstanding: a frame refused while the last one is still
            // going out is written again, for up to 200 ms.
            for (int i = 0; i < 20 && !gatt.writeCharacteristic(writeChar); ++i) {
                SystemClock.sleep(10);
            }
        }

    }

    /**
     * Maps connection events to listener calls; event 2 also tears down the session, scan and
     * link.
     */
    private void handleConnectionEvent(int event) {
        if (event == 0) {
            listener.onDeviceConnecting();
            FeatureFlags.trackEvent("BTService", "Device Connecting");
        } else if (event == 1) {
            listener.onDeviceConnected();
            FeatureFlags.trackEvent("BTService", "Device Connected");
            connected = true;
        } else {
            listener.onDeviceDisconnected();
            FeatureFlags.trackEvent("BTService", "Device Disconnected");
            this.shutdown();
        }

    }

    public void setListener(PlayerCallback cb) {
        this.listener = cb;
    }

    /**
     * Queues a select request for slot; the tick thread sends it, and message 7 tells the listener
     * it started.
     */
    public void requestSlotUpdate(int slot) {
        if (this.enabled) {
            this.busy = true;
            this.slots[slot].setBusy(true);
            this.retryTicks = 3;
            this.postWhat(7);
        }
    }

    /**
     * Starts a connection with a fresh retry count.
     */
    public void connectTo(String address) {
        this.address = address;
        this.connectRetries = 0;
        this.connectGatt();
    }

    /**
     * Returns to idle: ends the session if one runs, stops scanning, closes the link and removes
     * every pending message and delayed task (timeout, reconnect, scan stop). It runs from
     * handleConnectionEvent on failure and from cleanup.
     */
    public void shutdown() {
        FeatureFlags.trackEvent("BTService", "btStopService");
        this.connected = false;
        if (this.enabled) {
            this.enabled = false;
            this.endSession();
        }
        this.stopScan();
        this.releaseGatt();
        // A null token removes all callbacks and messages of this handler.
        this.handler.removeCallbacksAndMessages(null);
        this.listener.onShutdown();
    }

    public void setDeviceId(int id) {
        this.deviceId = id;
    }

    /**
     * Flags a 1-based block for read-back; ignored outside a session.
     */
    public void enableBlock(int block) {
        if (this.enabled) {
            this.dataBlocks[block - 1].setEnabled(true);
        }
    }

    /**
     * Stores a 1-based block's value; in a session it is also flagged to be sent and stays pending
     * until acknowledged.
     */
    public void setBlockValue(int i, int value) {
        this.dataBlocks[i - 1].setIndex(value);
        if (this.enabled) {
            this.dataBlocks[i - 1].setPending(true);
        }
    }

    /**
     * Re-reads all totalBlocks values through paged reads, plus the six slot names; force skips
     * the 5-step (750 ms) start delay. Progress arrives as message 13 and completion as message 4.
     */
    public synchronized void startRefresh(boolean force) {
        if (this.enabled) {
            for (int i = 0; i < this.totalBlocks; ++i) {
                this.dataBlocks[i].setEnabled(true);
            }

            this.counter = 0;
            this.checkingBlocks = true;
            if (force) {
                this.waitTicks = 0;
            } else {
                this.waitTicks = 5;
            }

            this.refreshing = true;
            this.slotTimer = 7;
            this.pageOffset = 0;
            this.pageTicks = 0;
            this.busy = true;
            for (int i = 0; i < 6; ++i) {
                this.slots[i].setPlaying(true);
            }
            this.postWhat(3);
        }
    }

    public void setCurrentFolder(int currentFolder) {
        this.currentFolder = currentFolder;
    }

    /**
     * count bounds every per-block loop and must not exceed 4096; totalCount is the number of
     * blocks a refresh reads.
     */
    public void setBlockCount(int count, int totalCount) {
        this.blockTotal = count;
        this.totalBlocks = totalCount;
    }

    /**
     * Uses the value of the block named by ProtocolTables.groupT[offset] as a key; a key of 10 is
     * ignored, otherwise the low 7 bits pick the control and bit 7 chooses the track cursor over
     * the folder cursor. bypassTimer clears that cursor instead of setting it to offset.
     */
    public void applyControl(int offset, boolean bypassTimer) {
        int i = this.getBlockCluster(ProtocolTables.groupT[offset]);
        int key = CursorState.encodeKey(i);
        if (key != 10) {
            if ((key & 128) == 0) {
                if (bypassTimer) {
                    this.getControl(key & 127).resetFolderCursor();
                } else {
                    this.getControl(key & 127).setFolderCursor(offset);
                }
            } else if (bypassTimer) {
                this.getControl(key & 127).resetTrackCursor();
            } else {
                this.getControl(key & 127).setTrackCursor(offset);
            }
        }

    }

    /**
     * Starts a 5-second LE scan, forgetting devices seen in the last one; each new device is
     * reported as message 100.
     */
    public void startScan() {
        FeatureFlags.trackEvent("BTService", "doBTDiscovery!!!");
        if (!this.scanDevices.isEmpty()) {
            this.scanDevices.clear();
        }

        BluetoothManager bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
        this.bluetoothAdapter = bluetoothManager.getAdapter();
        this.handler.postDelayed(this.scanStopper, 5000L);
        this.scanning = true;
        this.bluetoothAdapter.startLeScan(this.scanCallback);
    }

    public int getCurrentFolder() {
        return this.currentFolder;
    }

    /**
     * Queues a name write for slot; bytes must hold at least 14 bytes, and the reply (command 16)
     * posts message 6.
     */
    public void writeSlot(int slot, byte[] bytes) {
        if (this.enabled) {
            this.slotSelected = slot;
            this.busy = true;
            this.slots[slot].setName(bytes);
            this.slots[slot].setPaused(true);
            this.retryTicks = 3;
        }
    }

    public int getFolderCount() {
        return this.folders.size();
    }

    /**
     * Queues a player command for the next tick; a second call before then replaces the first.
     */
    public synchronized void requestCommand(int cmd) {
        if (this.enabled) {
            this.pendingCmd = cmd;
            this.cmdRequest = true;
        }
    }

    /**
     * Among controls 0 to 9 with a selection, returns the other cursor of the first one holding
     * value: a control with folder cursor 4 and track cursor 7 maps 4 to 7 and 7 to 4. Returns -1
     * when none matches.
     */
    public int findPairedSlot(int value) {
        for (int i = 0; i < 10; ++i) {
            CursorState cc = this.getControl(i);
            if (cc.hasSelection()) {
                int folderTrack = cc.getFolderCursor();
                int trackTrack = cc.getTrackCursor();
                if (value == folderTrack) {
                    return trackTrack;
                }

                if (value == trackTrack) {
                    return folderTrack;
                }
            }
        }

        return -1;
    }

    /**
     * Loads the fixed header for cmd into cmdSlots[0] and marks it ready; codes without a case
     * still set cmdPending, but then nothing is sent unless another entry is ready.
     */
    public void setMusicCommand(int cmd) {
        int i;
        switch (cmd) {
            case 0:
                FeatureFlags.trackEvent("BTService", "setMusicPlayerCMD: MUSIC_PLAY");
                for (i = 0; i < HeaderBytes.headerA.length; ++i) {
                    this.cmdSlots[0].setByte(i, HeaderBytes.headerA[i]);
                    this.cmdSlots[0].setReady(true);
                }
                break;
            case 1:
                FeatureFlags.trackEvent("BTService", "setMusicPlayerCMD: MUSIC_PAUSE");
                for (i = 0; i < HeaderBytes.headerB.length; ++i) {
                    this.cmdSlots[0].setByte(i, HeaderBytes.headerB[i]);
                    this.cmdSlots[0].setReady(true);
                }
                break;
            case 2:
                FeatureFlags.trackEvent("BTService", "setMusicPlayerCMD: MUSIC_STOP");
                for (i = 0; i < HeaderBytes.headerC.length; ++i) {
                    this.cmdSlots[0].setByte(i, HeaderBytes.headerC[i]);
                    this.cmdSlots[0].setReady(true);
                }
                break;
            case 3:
                FeatureFlags.trackEvent("BTService", "setMusicPlayerCMD: MUSIC_PREV");
                for (i = 0; i < HeaderBytes.headerD.length; ++i) {
                    this.cmdSlots[0].setByte(i, HeaderBytes.headerD[i]);
                    this.cmdSlots[0].setReady(true);
                }
                break;
            case 4:
                FeatureFlags.trackEvent("BTService", "setMusicPlayerCMD: MUSIC_NEXT");
                for (i = 0; i < HeaderBytes.headerE.length; ++i) {
                    this.cmdSlots[0].setByte(i, HeaderBytes.headerE[i]);
                    this.cmdSlots[0].setReady(true);
                }
                break;
            case 5:
                FeatureFlags.trackEvent("BTService", "setMusicPlayerCMD: MUSIC_REPEAT");
                for (i = 0; i < HeaderBytes.headerF.length; ++i) {
                    this.cmdSlots[0].setByte(i, HeaderBytes.headerF[i]);
                    this.cmdSlots[0].setReady(true);
                }
                break;
            case 8:
                FeatureFlags.trackEvent("BTService", "setMusicPlayerCMD: MUSIC_CHECK_PLAY_FOLDER");
                for (i = 0; i < HeaderBytes.headerG.length; ++i) {
                    this.cmdSlots[0].setByte(i, HeaderBytes.headerG[i]);
                    this.cmdSlots[0].setReady(true);
                }
                break;
            case 10:
                FeatureFlags.trackEvent("BTService", "setMusicPlayerCMD: MUSIC_CHECK_PAGE_DOWN");
                for (i = 0; i < HeaderBytes.headerH.length; ++i) {
                    this.cmdSlots[0].setByte(i, HeaderBytes.headerH[i]);
                    this.cmdSlots[0].setReady(true);
                }
        }

        this.cmdPending = true;
    }

    /**
     * Indices of 10 and above all share the last entry.
     */
    public CursorState getControl(int idx) {
        if (idx < 10) {
            return this.controls[idx];
        } else
            return this.controls[10];
    }

    /**
     * Queues a UI player request; processState handles it on the next tick, or later while a scan
     * runs.
     */
    public synchronized void requestPlayerMode(int control) {
        if (this.enabled) {
            this.uiRequest = true;
            this.uiRequestCode = control;
        }
    }

    public int getTrackCount() {
        return this.trackCount;
    }

    /**
     * Fills three command entries: 0xD1 with the cluster's high 16 bits, 0xD2 with its low 16 bits
     * and 0xD0 with 2. Example: cluster 0x00012345 goes out as 01 00 D1, 45 23 D2, 02 00 D0.
     */
    public void setFolderPlayCommand(int folder) {

        int cluster = this.folders.get(folder).getFolderCluster();
        this.cmdSlots[0].setByte(2, (byte) -47);
        this.cmdSlots[0].setByte(1, (byte) (cluster >> 24));
        this.cmdSlots[0].setByte(0, (byte) (cluster >> 16));
        this.cmdSlots[1].setByte(2, (byte) -46);
        this.cmdSlots[1].setByte(1, (byte) (cluster >> 8));
        this.cmdSlots[1].setByte(0, (byte) cluster);
        this.cmdSlots[2].setByte(2, (byte) -48);
        this.cmdSlots[2].setByte(1, (byte) 0);
        this.cmdSlots[2].setByte(0, (byte) 2);
        this.cmdSlots[0].setReady(true);
        this.cmdSlots[1].setReady(true);
        this.cmdSlots[2].setReady(true);
        this.cmdPending = true;
    }

    public DisplayNameBuffer getSlot(int index) {
        return this.slots[index];
    }

    /**
     * Starts reading the ID3 folder and track names; id3Ticks at 50 makes the first request go out
     * on the next tick.
     */
    public synchronized void startId3Read() {
        if (this.enabled) {
            FeatureFlags.trackEvent("BTService", "setMusicPlayerID3In");
            this.id3Folder.setChecked(false);
            this.id3Track.setChecked(false);
            this.id3Ticks = 50;
            this.id3Errors = 0;
            this.id3Pending = true;
        }
    }

    public MusicFolderInfo getId3Folder() {
        return id3Folder;
    }

    /**
     * Like setFolderPlayCommand but with the 16-bit page number and 8 in the last entry, using
     * only two entries.
     */
    public void setPagePlayCommand(int page) {
        this.cmdSlots[0].setByte(2, (byte) -47);
        this.cmdSlots[0].setByte(1, (byte) (page >> 8));
        this.cmdSlots[0].setByte(0, (byte) page);
        this.cmdSlots[1].setByte(2, (byte) -48);
        this.cmdSlots[1].setByte(1, (byte) 0);
        this.cmdSlots[1].setByte(0, (byte) 8);
        this.cmdSlots[0].setReady(true);
        this.cmdSlots[1].setReady(true);
        this.cmdPending = true;
    }

    public MusicFolderInfo getFolder(int folderIndex) {
        return this.folders.get(folderIndex);
    }

    public synchronized void setSendEnabled(boolean enabled) {
        this.sendEnabled = enabled;
    }

    /**
     * Low four bits of status byte 5.
     */
    public int getStatusFlags() {
        return this.flagsByte & 15;
    }

    /**
     * Begins a new folder scan from a ROOT entry with cluster 0 at index 0, with counters at one
     * folder and no tracks; the next tick enters it, and message 22 reports the end.
     */
    public synchronized void resetFolderScan() {
        if (this.enabled) {
            this.folderCount = 1;
            this.folderCountSaved = 1;
            this.folderCountTotal = 1;
            this.folderCountBackup = 1;
            this.currentFolder = 0;
            this.trackCount = 0;
            this.trackCountBackup = 0;
            this.pageIndex = 0;
            this.recheckCount = 0;
            MusicFolderInfo folderInfo = new MusicFolderInfo();
            folderInfo.setString("ROOT");
            folderInfo.setFolderCluster(0);
            folderInfo.setChecked(false);
            folderInfo.setListed(false);
            this.folders.add(0, folderInfo);
            this.readRetryTicks = 0;
            this.readErrorCount = 0;
            this.tickCounter = 0;
            this.delayCounter = 0;
            this.folderPending = true;
            this.scanningTracks = true;
        }
    }

    public MusicTrackInfo getId3Track() {
        return id3Track;
    }

    /**
     * Queues playback of tracks[index]; an index at or past the list size is ignored.
     */
    public synchronized void requestTrackPlay(int index) {
        if (this.enabled && index < tracks.size()) {
            this.trackIndex = index;
            this.uiRequest = true;
            this.uiRequestCode = 11;
        }
    }

    public MusicTrackInfo getTrack(int trackIndex) {
        return tracks.get(trackIndex);
    }

    /**
     * Same layout as setFolderPlayCommand, with the track's cluster and 1 in the last entry.
     */
    public void setTrackPlayCommand(int index) {
        FeatureFlags.trackEvent("BTService", String.format("setMusicPlayerTrackPlay: %x", index));
        int cluster = this.tracks.get(index).getTrackCluster();
        this.cmdSlots[0].setByte(2, (byte) -47);
        this.cmdSlots[0].setByte(1, (byte) (cluster >> 24));
        this.cmdSlots[0].setByte(0, (byte) (cluster >> 16));
        this.cmdSlots[1].setByte(2, (byte) -46);
        this.cmdSlots[1].setByte(1, (byte) (cluster >> 8));
        this.cmdSlots[1].setByte(0, (byte) cluster);
        this.cmdSlots[2].setByte(2, (byte) -48);
        this.cmdSlots[2].setByte(1, (byte) 0);
        this.cmdSlots[2].setByte(0, (byte) 1);
        this.cmdSlots[0].setReady(true);
        this.cmdSlots[1].setReady(true);
        this.cmdSlots[2].setReady(true);
        this.cmdPending = true;
    }

    /**
     * False once a status packet had byte 3 equal to 0, which set bit 7 of flagsByte.
     */
    public boolean hasUsbPower() {
        return (this.flagsByte & 128) != 128;
    }

    /**
     * Acts only while a scan runs, and cancels the pending 5-second stop.
     */
    public void stopScan() {
        FeatureFlags.trackEvent("BTService", "stopBTDiscovery!!!");
        if (this.bluetoothAdapter != null && this.scanning) {
            this.scanning = false;
            this.bluetoothAdapter.stopLeScan(this.scanCallback);
            this.handler.removeCallbacks(this.scanStopper);
        }

    }

    /**
     * Linear search by cluster; the first matching track wins, and -1 means none.
     */
    public int findFolderOfTrack(int cluster) {
        for (int i = 0; i < this.tracks.size(); ++i) {
            if (cluster == this.tracks.get(i).getTrackCluster()) {
                return this.tracks.get(i).getFolderIndex();
            }
        }

        return -1;
    }

    public int findTrackIndex(int cluster) {
        for (int i = 0; i < this.tracks.size(); ++i) {
            if (cluster == this.tracks.get(i).getTrackCluster()) {
                return i;
            }
        }

        return -1;
    }

    public int getTrackTotal() {
        return this.tracks.size();
    }

    /**
     * Stores a value without flagging it to be sent.
     */
    public void setBlockValueOnly(int i, int value) {
        this.dataBlocks[i - 1].setIndex(value);
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * True when no slot still waits for its name read.
     */
    public boolean allSlotsClear() {
        for (int i = 0; i < this.slots.length; i++) {
            if (this.slots[i].isPlaying())
                return false;
        }
        return true;
    }

    public IBinder onBind(Intent intent) {
        FeatureFlags.trackEvent("BTService", "onBind");
        return this.binder;
    }

    /**
     * Creates the binder and the scan list, which onBind and startScan need.
     */
    public void onCreate() {
        super.onCreate();
        FeatureFlags.trackEvent("BTService", "onCreate");
        this.binder = new LocalBinder();
        this.scanDevices = new ArrayList<>();
    }

    public void onDestroy() {
        this.cleanup();
        super.onDestroy();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        FeatureFlags.trackEvent("BTService", "onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    public boolean onUnbind(Intent intent) {
        FeatureFlags.trackEvent("BTService", "onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * Value of a 1-based block.
     */
    public int getBlockCluster(int i) {
        return this.dataBlocks[i - 1].getIndex();
    }

    /**
     * Clears the command queue, all scan and ID3 state, the inner parser and both lists; it runs
     * at session start and end.
     */
    public synchronized void resetPlayerState() {
        FeatureFlags.trackEvent("BTService", "resetMusicPlayerAllParams");
        this.cmdPending = false;
        this.scanningTracks = false;
        this.folderPending = false;
        this.readRetryTicks = 0;
        this.readErrorCount = 0;
        this.tickCounter = 0;
        this.delayCounter = 0;
        this.id3Pending = false;
        this.id3Ticks = 0;
        this.id3Errors = 0;
        this.cmdRequest = false;
        this.uiRequest = false;
        this.resetRxParser();

        for (int i = 0; i < this.cmdSlots.length; ++i) {
            this.cmdSlots[i].setReady(false);
            this.cmdSlots[i].setByte(0, (byte) 0);
            this.cmdSlots[i].setByte(1, (byte) 0);
            this.cmdSlots[i].setByte(2, (byte) 0);
        }

        this.folders.clear();
        this.tracks.clear();
    }

    /**
     * Sets the 1-based selected block used by the handshake phase and the idle read-back.
     */
    public void setPageIndex(int pageNo) {
        this.selectedBlock = pageNo;
    }
}
