/*
 * Stand-in for the body-impedance meters the app reads, played on Robolectric's Bluetooth shadows
 * (with MeterAdapterShadow and MeterDeviceShadow, named in robolectric.properties). The app,
 * RxAndroidBle and the Android classes run unchanged; only the device end is played here.
 * <ul>
 * <li>A "BIA…" meter (classic Bluetooth, SPP): bonded, reported by discovery (ACTION_FOUND, then
 * ACTION_DISCOVERY_FINISHED). Each RFCOMM socket the app opens on the SPP UUID gets a meter at its
 * other end: it waits for "P", sends one frame, waits for "F" and closes the link. The frame holds
 * the battery at index 5 and ten 4-digit fields from index 9: z5, a5, z20, a20, z50, a50, z100,
 * a100, z200, a200 (a phase field is 1000 + the phase in tenths of a degree).</li>
 * <li>An "XPERT…" meter (BLE): seen by the legacy LE scan, accepts the GATT connection, offers the
 * notify characteristic DEVICE_UUID (with its CCC descriptor) and, once the app has
 * enabled notifications, sends 11 notifications of one big-endian 16-bit value each: the battery,
 * then each reading offset into its 5000-wide band (5000+z5, 10000+a5, 15000+z50, 20000+a50,
 * 25000+z200, 30000+a200, 35000+z20, 40000+a20, 45000+z100, 50000+a100).</li>
 * </ul>
 * A meter belongs to the application of the test that made it; reset() forgets all.
 */
package stub.meter;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public final class Meter {

    /** SPP (serial port profile) UUID the app opens its RFCOMM socket on. */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /** The XPERT meter's notify characteristic (the app's BMConstants.DEVICE_UUID). */
    public static final UUID DEVICE_UUID = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** How long the XPERT meter measures between notifications being enabled and the first value. */
    static final long MEASURING_MS = 1500;

    /**
     * One measurement: battery 0-3, impedances in ohm (0-999), phases in tenths of a degree
     * (0-999, so 45 is 4.5°).
     */
    public static final class Reading {
        public final int battery, z5, z20, z50, z100, z200, a5, a20, a50, a100, a200;

        public Reading(int battery, int z5, int z20, int z50, int z100, int z200,
                       int a5, int a20, int a50, int a100, int a200) {
            this.battery = check(battery, 3);
            this.z5 = check(z5, 999);
            this.z20 = check(z20, 999);
            this.z50 = check(z50, 999);
            this.z100 = check(z100, 999);
            this.z200 = check(z200, 999);
            this.a5 = check(a5, 999);
            this.a20 = check(a20, 999);
            this.a50 = check(a50, 999);
            this.a100 = check(a100, 999);
            this.a200 = check(a200, 999);
        }

        private static int check(int v, int max) {
            if (v < 0 || v > max) throw new IllegalArgumentException(v + " not in 0.." + max);
            return v;
        }

        /** The SPP frame: header, battery at [5], " 66", then the ten 4-digit fields, "R". */
        public String frame() {
            return "/BIA0" + battery + " 66" + z(z5) + a(a5) + z(z20) + a(a20) + z(z50) + a(a50)
                    + z(z100) + a(a100) + z(z200) + a(a200) + "R";
        }

        /** The 11 BLE notification values, in the order the meter sends them. */
        public int[] notifications() {
            return new int[]{battery, 5000 + z5, 10000 + a5, 15000 + z50, 20000 + a50, 25000 + z200,
                    30000 + a200, 35000 + z20, 40000 + a20, 45000 + z100, 50000 + a100};
        }

        private static String z(int v) {
            return String.format(Locale.ROOT, "%04d", v);
        }

        private static String a(int v) {
            return String.format(Locale.ROOT, "%04d", 1000 + v);
        }
    }

    private static final List<Meter> meters = new ArrayList<>();
    private static Application owner;

    final String name;
    final String mac;
    final boolean le;
    final Reading reading;
    final int rssi = -52;

    private Meter(String name, String mac, boolean le, Reading reading) {
        this.name = name;
        this.mac = mac;
        this.le = le;
        this.reading = reading;
    }

    /** A classic-Bluetooth "BIA…" meter: bonded, discoverable, answering on RFCOMM. */
    public static void spp(String name, String mac, Reading reading) {
        Meter m = add(new Meter(name, mac, false, reading));
        ShadowBluetoothDevice d = Shadow.extract(m.device());
        d.setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        d.setBondState(BluetoothDevice.BOND_BONDED);
    }

    /** A BLE "XPERT…" meter: advertising to LE scans, serving GATT notifications. */
    public static void ble(String name, String mac, Reading reading) {
        Meter m = add(new Meter(name, mac, true, reading));
        ShadowBluetoothDevice d = Shadow.extract(m.device());
        d.setType(BluetoothDevice.DEVICE_TYPE_LE);
        d.setGattConnectionInterceptor(m::serveGatt);
    }

    /** Forgets every meter. */
    public static synchronized void reset() {
        meters.clear();
        owner = null;
    }

    private static synchronized Meter add(Meter m) {
        if (owner != RuntimeEnvironment.getApplication()) reset();
        owner = RuntimeEnvironment.getApplication();
        meters.removeIf(o -> o.mac.equalsIgnoreCase(m.mac));
        meters.add(m);
        ShadowBluetoothDevice d = Shadow.extract(m.device());
        d.setName(m.name);
        return m;
    }

    /** The meters of the running test's application, classic (le false) or BLE (le true). */
    static synchronized List<Meter> live(boolean le) {
        List<Meter> out = new ArrayList<>();
        if (owner != RuntimeEnvironment.getApplication()) return out;
        for (Meter m : meters) if (m.le == le) out.add(m);
        return out;
    }

    static Meter find(String mac, boolean le) {
        for (Meter m : live(le)) if (m.mac.equalsIgnoreCase(mac)) return m;
        return null;
    }

    BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    }

    /** Advertising data: flags, then the complete local name. */
    byte[] scanRecord() {
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        byte[] r = new byte[3 + 2 + n.length];
        r[0] = 2;
        r[1] = 0x01;
        r[2] = 0x06;
        r[3] = (byte) (n.length + 1);
        r[4] = 0x09;
        System.arraycopy(n, 0, r, 5, n.length);
        return r;
    }

    // ---- SPP: the meter at the far end of one RFCOMM socket ----

    void serveSocket(BluetoothSocket socket) {
        ShadowBluetoothSocket s = Shadow.extract(socket);
        InputStream fromApp = s.getOutputStreamSink();
        OutputStream toApp = s.getInputStreamFeeder();
        run("meter-spp-" + mac, () -> {
            try {
                if (!await(fromApp, 'P', 60000)) return;
                toApp.write(reading.frame().getBytes(StandardCharsets.US_ASCII));
                toApp.flush();
                await(fromApp, 'F', 10000);
            } finally {
                toApp.close();
            }
        });
    }

    /** Reads what the app sent until the given byte comes, or the time is up. */
    private static boolean await(InputStream in, char wanted, long timeoutMs) throws IOException, InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (in.available() > 0) {
                if (in.read() == wanted) return true;
            } else {
                Thread.sleep(10);
            }
        }
        return false;
    }

    // ---- BLE: the meter behind one GATT connection ----

    void serveGatt(BluetoothGatt gatt) {
        ShadowBluetoothGatt g = Shadow.extract(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(DEVICE_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattDescriptor ccc = new BluetoothGattDescriptor(CCC_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        ch.addDescriptor(ccc);
        service.addCharacteristic(ch);
        g.addDiscoverableService(service);
        g.allowCharacteristicNotification(ch);
        run("meter-ble-" + mac, () -> {
            Thread.sleep(200);
            g.notifyConnection(mac);
            long end = System.currentTimeMillis() + 60000;
            while (!Arrays.equals(ccc.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                if (g.isClosed() || System.currentTimeMillis() > end) return;
                Thread.sleep(10);
            }
            Thread.sleep(MEASURING_MS);
            for (int v : reading.notifications()) {
                if (g.isClosed() || !g.isConnected()) return;
                ch.setValue(new byte[]{(byte) (v >> 8), (byte) v});
                g.getGattCallback().onCharacteristicChanged(gatt, ch);
                Thread.sleep(20);
            }
        });
    }

    private interface Session {
        void run() throws Exception;
    }

    private static void run(String threadName, Session session) {
        Thread t = new Thread(() -> {
            try {
                session.run();
            } catch (Exception e) {
                System.err.println(threadName + ": " + e);
            }
        }, threadName);
        t.setDaemon(true);
        t.start();
    }
}
