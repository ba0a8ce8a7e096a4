/*
 * Runs the GATT link to the adapter and speaks its packet protocol. The callback discovers
 * services, enables data notifications and then asks for the version. The version reply sets the
 * auto-notify flag and moves the state from Initializing to Connected. Commands are queued by
 * write and sent one at a time, each write completion releasing the next. Notifications are parsed
 * in dispatch and fanned out to three listener lists. GATT callbacks run on a platform thread, so
 * gatt, command, the queue and writing are changed under the object's monitor.
 */
package com.galrelin.common.bluebuddy.communication.divecomputer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.galrelin.common.bluebuddy.DeviceInfo;
import com.galrelin.common.bluebuddy.communication.Communicator;
import com.galrelin.common.bluebuddy.communication.DeviceCallbacks;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * GATT client of the DCbuddy adapter. Commands go to the command characteristic (first byte the
 * command), packets come as notifications of the data characteristic (first byte the type).
 */
public class DeviceLink implements Communicator
{
    public static final UUID SERVICE = UUID.fromString("0000dcb0-0000-1000-8000-00805f9b34fb");
    public static final UUID COMMAND = UUID.fromString("0000dcb1-0000-1000-8000-00805f9b34fb");
    public static final UUID DATA = UUID.fromString("0000dcb2-0000-1000-8000-00805f9b34fb");
    /**
     * The configuration descriptor, written with ENABLE_NOTIFICATION_VALUE to switch on data
     * notifications.
     */
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Commands: version, link on, link off, bytes to the computer, send the reply buffer,
    // paged dump (page size, page 24 bit, count 16 bit, big endian), serial settings.
    public static final byte CMD_VERSION = 1, CMD_ACTIVATE = 2, CMD_CLOSE = 3, CMD_SEND = 4,
            CMD_NOTIFY = 5, CMD_PAGED = 6, CMD_PROFILE = 7;
    // Packets: version (flags, then hardware, firmware, software split by 0), number of bytes
    // (length 16 bit little endian, error flag, the reply itself when it fits), data (sequence,
    // bytes), interface state (the computer's link changed by itself).
    public static final byte PKT_VERSION = (byte) 0x81, PKT_NOB = (byte) 0x82, PKT_DATA = (byte) 0x83,
            PKT_IFACE = (byte) 0x84;
    /**
     * Bit 0 of the version packet's flags byte; when it is set, isAutoNotify reports true.
     */
    public static final int FLAG_AUTO_NOTIFY = 1;

    public interface PacketListener
    {
        void onNumberOfBytes(int numBytes, int errorFlag, byte[] shortData);
        void onNotification(int seqNum, byte[] data);
        void onInterfaceState(boolean isConnected);
    }

    private static DeviceLink instance;

    private final Context context;
    private final List<Communicator.Listener> listeners = new CopyOnWriteArrayList<>();
    private final List<PacketListener> packetListeners = new CopyOnWriteArrayList<>();
    private final List<DeviceCallbacks.DeviceInfoListener> infoListeners = new CopyOnWriteArrayList<>();
    /**
     * Holds commands waiting for the command characteristic. writing stays true while one write is
     * outstanding, so at most one is in flight.
     */
    private final ArrayDeque<byte[]> writes = new ArrayDeque<>();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic command;
    private boolean writing;
    /**
     * These are volatile because dispatch and the callbacks set them on the GATT callback thread
     * while callers read them on others.
     */
    private volatile boolean autoNotify;
    private volatile State state = State.Disconnected;
    private String deviceName;

    private DeviceLink(Context context) { this.context = context; }

    public static void init(Context context)
    {
        BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Without a Bluetooth adapter the instance is reset to null, so getInstance returns null.
        instance = (bm != null && bm.getAdapter() != null) ? new DeviceLink(context.getApplicationContext()) : null;
    }

    public static DeviceLink getInstance() { return instance; }

    private final BluetoothGattCallback callback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState)
        {
            // Only the current gatt moves to Initializing. Any disconnection goes to lost, which
            // ignores gatt objects already dropped.
            if (newState == BluetoothProfile.STATE_CONNECTED && g == gatt)
            {
                setState(State.Initializing);
                g.discoverServices();
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) { lost(g); }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status)
        {
            BluetoothGattService s = g.getService(SERVICE);
            BluetoothGattCharacteristic data = s == null ? null : s.getCharacteristic(DATA);
            // A missing service or data characteristic, or a failed local notification setup, ends
            // the link.
            if (data == null || !g.setCharacteristicNotification(data, true)) { disconnect(); return; }
            // command is null when the characteristic is absent, and write then drops every
            // command.
            synchronized (DeviceLink.this) { command = s.getCharacteristic(COMMAND); }
            BluetoothGattDescriptor d = data.getDescriptor(CCCD);
            d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // Completion of this write arrives as onDescriptorWrite, which sends the version
            // request.
            g.writeDescriptor(d);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status)
        {
            // The version reply tells whether the adapter sends its buffer unasked; it completes
            // the connection.
            requestFirmwareVersion();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status)
        {
            synchronized (DeviceLink.this)
            {
                // The platform takes one pending GATT operation at a time, so the next queued
                // command goes out only after this completion, whatever its status.
                writing = false;
                writeNext();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c)
        {
            byte[] p = c.getValue();
            // Packets shorter than two bytes are dropped, since every packet type reads the byte
            // after the type.
            if (p != null && p.length > 1 && DATA.equals(c.getUuid())) { dispatch(p); }
        }
    };

    private void dispatch(byte[] p)
    {
        // Unknown packet types fall through and are ignored.
        switch (p[0])
        {
            case PKT_VERSION:
            {
                // Example: {0x81, 0x01, 'A', 0, 'B'} sets autoNotify and splits into ["A", "B"],
                // giving hardware A, firmware B and an empty software string. The -1 limit keeps
                // empty trailing parts.
                autoNotify = (p[1] & FLAG_AUTO_NOTIFY) != 0;
                String[] parts = new String(p, 2, p.length - 2).split("\0", -1);
                DeviceInfo.VersionInfo vi = new DeviceInfo.VersionInfo();
                vi.hardware = parts[0];
                vi.firmware = parts.length > 1 ? parts[1] : "";
                vi.software = parts.length > 2 ? parts[2] : "";
                // Only the first version reply after connecting completes the connection; later
                // ones only reach the info listeners. The state changes before those listeners
                // run.
                if (state == State.Initializing) { setState(State.Connected); }
                for (DeviceCallbacks.DeviceInfoListener l : infoListeners) { l.onDeviceInfo(vi); }
                break;
            }
            case PKT_NOB:
            {
                // The length is little endian: bytes 0x34, 0x12 give 0x1234, which is 4660.
                int num = (p[1] & 0xFF) | ((p[2] & 0xFF) << 8);
                // The reply travels inline only when bytes follow the error flag; otherwise
                // shortData is null.
                byte[] shortData = p.length > 4 ? Arrays.copyOfRange(p, 4, p.length) : null;
                for (PacketListener l : packetListeners) { l.onNumberOfBytes(num, p[3] & 0xFF, shortData); }
                break;
            }
            case PKT_DATA:
                // The sequence number is read unsigned, 0 to 255. A two-byte packet gives an empty
                // data array.
                for (PacketListener l : packetListeners) { l.onNotification(p[1] & 0xFF, Arrays.copyOfRange(p, 2, p.length)); }
                break;
            case PKT_IFACE:
                // Any nonzero byte counts as connected.
                for (PacketListener l : packetListeners) { l.onInterfaceState(p[1] != 0); }
                break;
        }
    }

    private void lost(BluetoothGatt g)
    {
        // The check makes the teardown run once per gatt, whether reached from disconnect or from
        // the later disconnection callback. Clearing the queue keeps commands meant for the old
        // link from going out on the next one.
        synchronized (this)
        {
            if (g != gatt) { return; }
            gatt.close();
            gatt = null;
            command = null;
            writes.clear();
            writing = false;
        }
        // Listeners are told outside the monitor, after the fields are reset. Packet listeners
        // also hear the computer's link as down.
        setState(State.Disconnected);
        for (PacketListener l : packetListeners) { l.onInterfaceState(false); }
    }

    private void setState(State s)
    {
        // Listeners hear every call, including one that repeats the current state.
        state = s;
        for (Communicator.Listener l : listeners) { l.onStateChanged(s); }
    }

    /**
     * Commands are dropped silently when there is no command characteristic, that is before
     * services are found or after the link is lost.
     */
    private synchronized void write(byte... cmd)
    {
        if (command == null) { return; }
        writes.add(cmd);
        if (!writing) { writeNext(); }
    }

    /**
     * Runs with the monitor held, called from write or from onCharacteristicWrite. If the platform
     * rejects the write, writing is cleared so the next call to write starts the queue again.
     */
    private void writeNext()
    {
        byte[] next = writes.poll();
        if (next == null || gatt == null) { return; }
        writing = true;
        command.setValue(next);
        if (!gatt.writeCharacteristic(command)) { writing = false; }
    }

    //------------- Communicator ----------------------
    @Override
    public void connect(BluetoothDevice device)
    {
        // Only one link exists at a time: the old one is torn down, and its late callbacks fail
        // the gatt checks.
        disconnect();
        deviceName = device.getName();
        setState(State.Connecting);
        // gatt is assigned under the monitor, like its other changes.
        synchronized (this) { gatt = device.connectGatt(context, false, callback); }
    }

    @Override
    public void disconnect()
    {
        // lost runs right away, so the state turns Disconnected without waiting for the platform's
        // callback. That callback then finds gatt changed and does nothing. Without a link, the
        // method returns with no state change.
        BluetoothGatt g = gatt;
        if (g == null) { return; }
        g.disconnect();
        lost(g);
    }

    @Override
    public boolean isConnected() { return state == State.Connected; }

    @Override
    public String getDeviceName() { return deviceName; }

    @Override
    public void addListener(Communicator.Listener l) { listeners.add(l); }

    @Override
    public void removeListener(Communicator.Listener l) { listeners.remove(l); }

    //------------- DCbuddy ---------------------------
    public void addListener(PacketListener l) { packetListeners.add(l); }

    public void removeListener(PacketListener l) { packetListeners.remove(l); }

    public void addDeviceInfoListener(DeviceCallbacks.DeviceInfoListener l) { infoListeners.add(l); }

    public void removeDeviceInfoListener(DeviceCallbacks.DeviceInfoListener l) { infoListeners.remove(l); }

    public boolean isAutoNotify() { return autoNotify; }

    public void requestFirmwareVersion() { write(CMD_VERSION); }

    public void activateLink() { write(CMD_ACTIVATE); }

    public void closeLink() { write(CMD_CLOSE); }

    public void requestBufferNotify() { write(CMD_NOTIFY); }

    public void sendRequest(byte[] request)
    {
        // Example: request {0x10, 0x20} is sent as {4, 0x10, 0x20}.
        byte[] cmd = new byte[request.length + 1];
        cmd[0] = CMD_SEND;
        System.arraycopy(request, 0, cmd, 1, request.length);
        write(cmd);
    }

    public void requestPagedDump(int pageSize, int page, int count)
    {
        // page goes as three big-endian bytes and count as two. Page 0x012345 with count 300 ends
        // in 0x01, 0x23, 0x45, 0x01, 0x2C. Only the low byte of pageSize is sent.
        write(CMD_PAGED, (byte) pageSize, (byte) (page >> 16), (byte) (page >> 8), (byte) page,
                (byte) (count >> 8), (byte) count);
    }

    public void applyProfile(DeviceProfile p)
    {
        // The baud rate goes as three little-endian bytes, the reverse of the paged dump's order:
        // 9600 becomes 0x80, 0x25, 0x00. The other fields take one byte each.
        write(CMD_PROFILE, (byte) p.baudRate, (byte) (p.baudRate >> 8), (byte) (p.baudRate >> 16),
                (byte) p.dataBits, (byte) p.parity, (byte) p.stopBits);
    }
}
