/*
 * Part of the meter stand-in (stubs/meter), not the app: Robolectric's Bluetooth device, except
 * that an RFCOMM socket opened on the SPP UUID to a classic Meter is a fresh socket whose other end
 * that meter plays.
 */
package stub.meter;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class MeterDeviceShadow extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice device;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        Meter meter = Meter.find(device.getAddress(), false);
        if (meter == null || !Meter.SPP_UUID.equals(uuid)) return super.createRfcommSocketToServiceRecord(uuid);
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ReflectionHelpers.setField(socket, "mDevice", device);
        meter.serveSocket(socket);
        return socket;
    }
}
