// Stands in for the DCbuddy BLE adapter and the dive computer behind it (answers DeviceLink over Robolectric's GATT shadows from a memory image).
package com.galrelin.stubs.dcbuddy;

import static com.galrelin.common.bluebuddy.communication.divecomputer.DeviceLink.*;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.galrelin.common.bluebuddy.communication.divecomputer.DeviceLink;
import com.galrelin.common.bluebuddy.communication.divecomputer.MemoryDumpTask.DumpFormat;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DcBuddyDevice {
    /** Old Suunto logs: from OLD_LOGS, each [length BE][bytes], newest first, length 0 ends. */
    public static final int OLD_LOGS = 0x71;
    public static final int BUFFER = 512;

    private final DumpFormat kind;
    private final byte[] image;
    private final boolean autoNotify;
    private final ExecutorService exec = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "dcbuddy");
        t.setDaemon(true);
        return t;
    });
    private final BluetoothGattCharacteristic command, data;
    private final BluetoothDevice device;
    public int model;
    private byte[] serialSettings;
    private ShadowBluetoothGatt shadow;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private volatile boolean connected;
    private boolean linkOn;
    private byte[] buffer = new byte[0];
    private int oldLog = -1;
    private int faults, faultFlag;
    private boolean repeatFirst;

    public DcBuddyDevice(BluetoothDevice device, DumpFormat kind, byte[] image, boolean autoNotify) {
        this.device = device;
        this.kind = kind;
        this.image = image;
        this.autoNotify = autoNotify;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        command = new BluetoothGattCharacteristic(COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        data = new BluetoothGattCharacteristic(DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        data.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(command);
        service.addCharacteristic(data);
        ShadowBluetoothDevice sd = Shadow.extract(device);
        sd.setName("GalreLin-DCbuddy");
        sd.setGattConnectionInterceptor(g -> {
            gatt = g;
            shadow = Shadow.extract(g);
            app = shadow.getGattCallback();
            shadow.setGattCallback(new Relay());
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(data);
            new Handler(Looper.getMainLooper()).post(() -> {
                connected = true;
                shadow.notifyConnection(device.getAddress());
            });
        });
    }

    /** A stand-in DCbuddy, with DeviceLink initialised and connected to it. */
    public static DcBuddyDevice connect(DumpFormat kind, byte[] image, boolean autoNotify) {
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        DcBuddyDevice dc = new DcBuddyDevice(d, kind, image, autoNotify);
        DeviceLink.init(RuntimeEnvironment.getApplication());
        DeviceLink.getInstance().connect(d);
        waitFor(() -> DeviceLink.getInstance().isConnected(), 2000);
        return dc;
    }

    /** Runs the main looper (and its clock) until done or the timeout passes. */
    public static boolean waitFor(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return done.getAsBoolean();
    }

    /** The next count requests to the computer get a bad checksum (flag 0) or that error flag; a paged dump's reply repeats its first notification. */
    public synchronized void injectFaults(int count, int flag) {
        faults = count;
        faultFlag = flag;
    }

    /** The BLE link goes down. */
    public void drop() {
        connected = false;
        shadow.notifyDisconnection(device.getAddress());
    }

    private class Relay extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) { app.onConnectionStateChange(g, status, state); }
        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }
        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { app.onDescriptorWrite(g, d, status); }
        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            final byte[] cmd = c.getValue().clone();
            exec.execute(() -> handle(cmd));
            app.onCharacteristicWrite(g, c, status);
        }
    }

    private void notify(byte... p) {
        if (!connected)
            return;
        data.setValue(p);
        app.onCharacteristicChanged(gatt, data, p);
    }

    private void handle(byte[] cmd) {
        switch (cmd[0]) {
        case CMD_VERSION:
            byte[] v = "DCB-2\0001.4\0002.1".getBytes();
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.write(PKT_VERSION);
            o.write(autoNotify ? FLAG_AUTO_NOTIFY : 0);
            o.write(v, 0, v.length);
            notify(o.toByteArray());
            break;
        case CMD_ACTIVATE:
        case CMD_CLOSE:
            // Asked-for changes are not reported; PKT_IFACE tells of the computer's own.
            linkOn = cmd[0] == CMD_ACTIVATE;
            break;
        case CMD_PROFILE:
            serialSettings = Arrays.copyOfRange(cmd, 1, cmd.length);
            break;
        case CMD_NOTIFY:
            stream();
            break;
        case CMD_PAGED:
            int size = cmd[1] & 0xFF;
            int page = ((cmd[2] & 0xFF) << 16) | ((cmd[3] & 0xFF) << 8) | (cmd[4] & 0xFF);
            synchronized (this) {
                repeatFirst = faults > 0;
                faults -= repeatFirst ? 1 : 0;
            }
            reply(mem(page * size, size * (((cmd[5] & 0xFF) << 8) | (cmd[6] & 0xFF))), true);
            break;
        case CMD_SEND:
            if (!linkOn) {
                nob(0, 5);
                break;
            }
            byte[] r = answer(Arrays.copyOfRange(cmd, 1, cmd.length));
            synchronized (this) {
                if (r != null && faults > 0) {
                    faults--;
                    if (faultFlag != 0) {
                        nob(0, faultFlag);
                        break;
                    }
                    r[r.length - 1] ^= 0x55;
                }
            }
            if (r == null)
                nob(0, 1);
            else if (r.length > BUFFER)
                nob(0, 4);
            else
                reply(r, autoNotify);
            break;
        }
    }

    private void nob(int len, int err) {
        notify(PKT_NOB, (byte) len, (byte) (len >> 8), (byte) err);
    }

    private void reply(byte[] r, boolean push) {
        buffer = r;
        if (r.length <= 16) {
            byte[] p = Arrays.copyOf(new byte[] { PKT_NOB, (byte) r.length, 0, 0 }, 4 + r.length);
            System.arraycopy(r, 0, p, 4, r.length);
            notify(p);
            return;
        }
        nob(r.length, 0);
        if (push)
            stream();
    }

    private void stream() {
        for (int i = 0, seq = 0; i < buffer.length; i += 18, seq++) {
            byte[] p = new byte[2 + Math.min(18, buffer.length - i)];
            p[0] = PKT_DATA;
            p[1] = (byte) seq;
            System.arraycopy(buffer, i, p, 2, p.length - 2);
            notify(p);
            if (i == 0 && repeatFirst)
                notify(p);
        }
    }

    private byte[] mem(int addr, int len) {
        byte[] b = new byte[len];
        if (addr < image.length)
            System.arraycopy(image, addr, b, 0, Math.min(len, image.length - addr));
        return b;
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts)
            o.write(p, 0, p.length);
        return o.toByteArray();
    }

    private static byte xor(byte[] b, int from, int to) {
        byte x = 0;
        for (int i = from; i < to; i++)
            x ^= b[i];
        return x;
    }

    private static byte sum(byte[] b, int from, int to) {
        int s = 0;
        for (int i = from; i < to; i++)
            s += b[i];
        return (byte) s;
    }

    /** Appends the XOR of all bytes. */
    private static byte[] withXor(byte[] b) {
        byte[] r = Arrays.copyOf(b, b.length + 1);
        r[b.length] = xor(b, 0, b.length);
        return r;
    }

    /** Oceanic ACK 5A, the bytes, their sum. */
    private static byte[] ack(byte[] b) {
        return cat(new byte[] { 0x5A }, b, new byte[] { sum(b, 0, b.length) });
    }

    private static int u(byte b) {
        return b & 0xFF;
    }

    private byte[] answer(byte[] q) {
        int n = q.length;
        switch (kind) {
        case SuuntoModern:
            if (xor(q, 0, n) != 0)
                return null;
            if (n == 4 && q[0] == 0x0F)
                return withXor(new byte[] { 0x0F, 0, 4, (byte) model, 1, 4, 2 });
            if (n == 7 && q[0] == 5 && q[2] == 3)
                return withXor(cat(Arrays.copyOf(q, 6), mem((u(q[3]) << 8) | u(q[4]), u(q[5]))));
            return null;
        case SuuntoOld:
            if (xor(q, 0, n) != 0)
                return null;
            if (n == 5 && q[0] == 5)
                return withXor(cat(Arrays.copyOf(q, 4), mem((u(q[1]) << 8) | u(q[2]), u(q[3]))));
            if (n == 3 && (q[0] == 8 || q[0] == 9) && q[1] == (byte) 0xA5) {
                if (q[0] == 8)
                    oldLog = OLD_LOGS;
                int len = oldLog < 0 ? 0 : (u(image[oldLog]) << 8) | u(image[oldLog + 1]);
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                // One chunk per 32 bytes: command, length, bytes, XOR; an empty chunk means no more.
                for (int i = 0; i < len || i == 0; i += 32) {
                    byte[] c = cat(new byte[] { q[0], (byte) Math.min(32, len - i) }, mem(oldLog + 2 + i, Math.min(32, len - i)));
                    byte[] w = withXor(c);
                    o.write(w, 0, w.length);
                }
                if (len > 0)
                    oldLog += 2 + len;
                return o.toByteArray();
            }
            return null;
        case OceanicOcx:
        case OceanicAtmosAI:
        case OceanicVeo250:
            int wake = kind == DumpFormat.OceanicOcx ? 0x84 : kind == DumpFormat.OceanicAtmosAI ? 0x88 : 0x90;
            if (n == 2 && u(q[0]) == wake && q[1] == 0)
                return ack(Arrays.copyOf("OCEANIC STANDIN ".getBytes(), kind == DumpFormat.OceanicOcx ? 16 : 8));
            if (kind == DumpFormat.OceanicOcx && n == 4 && u(q[0]) == 0xB1)
                return ack(mem(((u(q[1]) << 8) | u(q[2])) * 16, 16));
            if (kind == DumpFormat.OceanicAtmosAI && n == 3 && q[0] == 0x34)
                return ack(mem(((u(q[1]) << 8) | u(q[2])) * 16, 16));
            if (kind == DumpFormat.OceanicVeo250 && n == 5 && q[0] == 0x20) {
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                o.write(0x5A);
                for (int b = u(q[1]) | (u(q[2]) << 8); b <= (u(q[3]) | (u(q[4]) << 8)); b++) {
                    byte[] page = mem(b * 16, 16);
                    o.write(page, 0, 16);
                    o.write(sum(page, 0, 16));
                }
                return o.toByteArray();
            }
            return null;
        case MaresOld:
            String s = new String(q);
            if (n != 12 || !s.startsWith("<51") || q[11] != '>' || !s.substring(9, 11).equals(String.format("%02X", sum(q, 1, 9))))
                return null;
            byte[] m = mem(Integer.parseInt(s.substring(5, 7) + s.substring(3, 5), 16), Integer.parseInt(s.substring(7, 9), 16));
            StringBuilder hex = new StringBuilder("<");
            for (byte b : m)
                hex.append(String.format("%02X", b));
            String body = hex.toString();
            return (body + String.format("%02X", sum(body.getBytes(), 1, body.length())) + ">").getBytes();
        case MaresPuck2:
            if (n == 2 && u(q[0]) == 0xC2 && q[1] == 0x67)
                return cat(new byte[] { (byte) 0xEA }, Arrays.copyOf("PUCK 2 STANDIN".getBytes(), 141), new byte[] { (byte) 0xEA });
            if (n == 10 && u(q[0]) == 0xE7 && q[1] == 0x42) {
                int addr = u(q[2]) | (u(q[3]) << 8) | (u(q[4]) << 16) | (u(q[5]) << 24);
                int len = u(q[6]) | (u(q[7]) << 8) | (u(q[8]) << 16) | (u(q[9]) << 24);
                return cat(new byte[] { (byte) 0xEA, (byte) 0xAA }, mem(addr, len), new byte[] { (byte) 0xEA });
            }
            return null;
        default:
            return null;
        }
    }
}
