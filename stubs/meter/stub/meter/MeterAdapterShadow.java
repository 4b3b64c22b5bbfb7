/*
 * Part of the meter stand-in (stubs/meter), not the app: Robolectric's Bluetooth adapter, plus
 * what the radio reports about the Meters in range: classic meters are bonded and found by
 * discovery, BLE meters answer LE scans.
 */
package stub.meter;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

@Implements(BluetoothAdapter.class)
public class MeterAdapterShadow extends ShadowBluetoothAdapter {

    @Implementation
    @Override
    protected Set<BluetoothDevice> getBondedDevices() {
        Set<BluetoothDevice> bonded = new HashSet<>();
        Set<BluetoothDevice> set = super.getBondedDevices();
        if (set != null) bonded.addAll(set);
        for (Meter m : Meter.live(false)) bonded.add(m.device());
        return bonded;
    }

    /** Discovery: ACTION_DISCOVERY_STARTED, one ACTION_FOUND per classic meter, ACTION_DISCOVERY_FINISHED. */
    @Implementation
    @Override
    protected boolean startDiscovery() {
        if (!super.startDiscovery()) return false;
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            Application app = RuntimeEnvironment.getApplication();
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
            for (Meter m : Meter.live(false)) {
                Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
                found.putExtra(BluetoothDevice.EXTRA_DEVICE, m.device());
                found.putExtra(BluetoothDevice.EXTRA_NAME, m.name);
                found.putExtra(BluetoothDevice.EXTRA_RSSI, (short) m.rssi);
                app.sendBroadcast(found);
            }
        });
        main.post(() -> {
            super.cancelDiscovery();
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean startLeScan(BluetoothAdapter.LeScanCallback callback) {
        return startLeScan(null, callback);
    }

    /**
     * An LE scan: the BLE meters advertise to the scan callback at once, then every second of the
     * looper clock, until the scan is stopped.
     */
    @Implementation
    @Override
    protected boolean startLeScan(UUID[] serviceUuids, BluetoothAdapter.LeScanCallback callback) {
        if (!super.startLeScan(serviceUuids, callback)) return false;
        advertise(new Handler(Looper.getMainLooper()), callback, 0);
        return true;
    }

    private void advertise(Handler main, BluetoothAdapter.LeScanCallback callback, long delay) {
        main.postDelayed(() -> {
            if (!getLeScanCallbacks().contains(callback)) return;
            for (Meter m : Meter.live(true)) callback.onLeScan(m.device(), m.rssi, m.scanRecord());
            advertise(main, callback, ADVERTISING_INTERVAL_MS);
        }, delay);
    }

    private static final long ADVERTISING_INTERVAL_MS = 1000;
}
