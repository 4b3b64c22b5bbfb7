/*
 * Drives a patient's details screen from its Sync button and checks both what it then shows and
 * what it uploads, once over the serial (SPP) transport and twice over BLE. Each reading test
 * first sets up the meter with a known reading, opens DetailsActivity already showing the OLD
 * reading, clicks Sync, then polls the screen until z5 changes. The BLE tests place OLD in saved
 * preferences, while the SPP test passes it as an intent extra. The helpers z and a give the
 * upload encoding: impedances as four zero-padded digits and phases as 1000 plus tenths of a
 * degree.
 */
package com.pelnoren.biodymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.pelnoren.biodymanager.ble.model.BleScanResult;
import com.pelnoren.biodymanager.ble.ui.BleActivity;
import com.pelnoren.host.Host;
import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.RxBleDevice;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stub.api.ApiServer;
import stub.meter.Meter;

/**
 * One reading over each transport, started from DetailsActivity's Sync button, must reach the
 * screen with the values the meter stand-in was given, and be uploaded to the API stand-in.
 */
public class MeterReadingTest extends SignedIn {

    /** The reading shown before Sync (battery 2, z 300..340 ohm, phases 3.0°..3.4°). */
    private static final Meter.Reading OLD = new Meter.Reading(2, 300, 310, 320, 330, 340, 30, 31, 32, 33, 34);

    @Before
    public void patient() {
        existingPatient();
    }

    @Test
    public void sppReadingReachesDetailsScreen() throws JSONException {
        // The false flag gives the SPP meter, as against the true used in bleDetails; the
        // arguments are battery, then z5..z200, then phases 5..200 in tenths.
        meter(false, new Meter.Reading(3, 512, 480, 450, 420, 400, 62, 58, 45, 50, 45));

        Intent intent = new Intent(Host.app(), DetailsActivity.class);
        intent.putExtra("caller", "fromBluetoothtoform");
        intent.putExtra("biodydatable", OLD.frame());
        DetailsActivity details = Host.launch(DetailsActivity.class, intent);
        // Confirming the OLD value first means the later 512 ohm can only have come from the Sync
        // click.
        assertEquals("300 ohm", text(details, R.id.z5value));

        details.findViewById(R.id.sync_btn).performClick();

        // Only phase 50 is on screen: 45 tenths reads as 4.5°.
        assertShows(details, "512 ohm", "480 ohm", "450 ohm", "420 ohm", "400 ohm", "4.5°");
        // Pairs of z and phase per frequency, e.g. z(512) gives "0512" and a(62) gives "1062".
        assertUploaded("0512", "1062", "0480", "1058", "0450", "1045", "0420", "1050", "0400", "1045");
    }

    @Test
    public void bleReadingReachesDetailsScreen() throws JSONException {
        DetailsActivity details = bleDetails();

        details.findViewById(R.id.sync_btn).performClick();

        assertShows(details, "587 ohm", "531 ohm", "498 ohm", "476 ohm", "455 ohm", "6.3°");
        assertUploaded("0587", "1071", "0531", "1066", "0498", "1063", "0476", "1058", "0455", "1052");
    }

    @Test
    public void bleReadingArrivesAfterNotificationsWereStopped() throws JSONException {
        DetailsActivity details = bleDetails();
        // Notifications are stopped before Sync, and the same values must still arrive.
        BleActivity.stopReadCharacteristic();

        details.findViewById(R.id.sync_btn).performClick();

        assertShows(details, "587 ohm", "531 ohm", "498 ohm", "476 ohm", "455 ohm", "6.3°");
    }

    @Test
    public void scanResultKeepsDevicesOfEqualSignal() {
        RxBleClient client = RxBleClient.create(Host.app());
        Map<RxBleDevice, Integer> seen = new HashMap<>();
        seen.put(client.getBleDevice(XPERT_MAC), -60);
        seen.put(client.getBleDevice("C4:7C:8D:6A:11:03"), -60);
        seen.put(client.getBleDevice("C4:7C:8D:6A:11:04"), -40);
        // Two devices share -60 dBm; all three must be kept, and the -40 one, the strongest, must
        // come first.
        List<RxBleDevice> devices = new BleScanResult(seen).getDevices();
        assertEquals(3, devices.size());
        assertEquals("C4:7C:8D:6A:11:04", devices.get(0).getMacAddress());
    }

    /** DetailsActivity for a BLE meter, showing the OLD reading saved by the list-patient flow. */
    private static DetailsActivity bleDetails() {
        meter(true, new Meter.Reading(2, 587, 531, 498, 476, 455, 71, 66, 63, 58, 52));
        // Same encoding as an upload: z(300) gives "0300", a(30) gives "1030", and battery is
        // plain decimal.
        String[] old = {"" + OLD.battery, z(OLD.z5), a(OLD.a5), z(OLD.z20), a(OLD.a20), z(OLD.z50), a(OLD.a50),
                z(OLD.z100), a(OLD.a100), z(OLD.z200), a(OLD.a200)};
        String[] keys = {"levelBattery", "impedance5", "phase5", "impedance20", "phase20", "impedance50", "phase50",
                "impedance100", "phase100", "impedance200", "phase200"};
        // Each key gets the BLE_OLDP suffix, which is where the screen finds its BLE reading when
        // no frame extra is given.
        for (int i = 0; i < keys.length; i++) save(keys[i] + "BLE_OLDP", old[i]);

        Intent intent = new Intent(Host.app(), DetailsActivity.class);
        intent.putExtra("caller", "fromBluetoothtoform");
        DetailsActivity details = Host.launch(DetailsActivity.class, intent);
        assertEquals("300 ohm", text(details, R.id.z5value));
        return details;
    }

    /** Runs the app (real time and looper clock) until the screen shows z5, or 60 s have passed. */
    private static void assertShows(DetailsActivity details, String z5, String z20, String z50, String z100,
                                    String z200, String phase50) {
        // The wait's own result is not checked; if it times out, the assertEquals below reports
        // the mismatch.
        Host.until(() -> z5.equals(text(details, R.id.z5value)), 60000, 100);
        // z5 is only the trigger, so this short settle lets the remaining fields be filled before
        // they are read.
        Host.settle(100);
        assertEquals(z5, text(details, R.id.z5value));
        assertEquals(z20, text(details, R.id.z20value));
        assertEquals(z50, text(details, R.id.z50value));
        assertEquals(z100, text(details, R.id.z100value));
        assertEquals(z200, text(details, R.id.z200value));
        assertEquals(phase50, text(details, R.id.phvalue));
    }

    /** The API stand-in holds exactly one measurement, for patient 101, with these fields. */
    private static void assertUploaded(String... z5a5z20a20z50a50z100a100z200a200) throws JSONException {
        List<?> sent = ApiServer.measurements(EMAIL);
        assertEquals(1, sent.size());
        JSONObject m = new JSONObject(sent.get(0).toString());
        assertEquals("101", m.getString("patientId"));
        // Only a lower bound on the raw data's length is checked, not its content.
        assertTrue(m.getString("dataReceived").length() >= 49);
        String[] keys = {"z5", "a5", "z20", "a20", "z50", "a50", "z100", "a100", "z200", "a200"};
        for (int i = 0; i < keys.length; i++) {
            // The key is the failure message, so a mismatch names the field.
            assertEquals(keys[i], z5a5z20a20z50a50z100a100z200a200[i], m.getString(keys[i]));
        }
    }

    private static String text(DetailsActivity details, int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    private static String z(int v) {
        // Pads to four digits, e.g. 45 gives "0045"; a value of 10000 or more comes out with five.
        return String.format("%04d", v);
    }

    private static String a(int v) {
        // E.g. 62 gives "1062"; a negative v falls below 1000.
        return String.valueOf(1000 + v);
    }
}
