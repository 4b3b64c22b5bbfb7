package com.pelnoren.biodymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import com.pelnoren.common.helpers.PreferencesHelper;
import com.pelnoren.host.AppRunner;
import com.pelnoren.host.Host;

import io.reactivex.subjects.PublishSubject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

import stub.api.ApiServer;
import stub.meter.Meter;

/** What the tests of the signed-in screens share: the stand-ins up and reset, Alice's session. */
@RunWith(AppRunner.class)
public abstract class SignedIn {

    protected static final String EMAIL = "staff@clinic.example";
    protected static final String BIA_NAME = "BIA-0042";
    protected static final String BIA_MAC = "00:1A:7D:DA:71:13";
    protected static final String XPERT_NAME = "XPERT-0017";
    protected static final String XPERT_MAC = "C4:7C:8D:6A:11:02";

    /** How often the Bluetooth adapter has gone off in this test, as a thread of its own sees it. */
    private static volatile int bluetoothOffs;
    private Thread bluetoothWatch;

    @Before
    public void up() throws Exception {
        Meter.reset();
        ApiServer.start();
        ApiServer.reset();
        Host.up(true);
        // A new process starts with no subscriber left on the app's static connection subject.
        BiodyManagerApplication.deviceConnectedObservable = PublishSubject.create();
        save("token", "test-token-alice");
        save("emailUser", EMAIL);
        save("userName", "Alice Martin");
        save("isConnected", "true");
        save("language", "en");
        bluetoothOffs = 0;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothWatch = new Thread(() -> {
            boolean on = true;
            while (!Thread.currentThread().isInterrupted()) {
                boolean now = adapter.isEnabled();
                if (on && !now) bluetoothOffs++;
                on = now;
                Host.sleep(1);
            }
        });
        bluetoothWatch.setDaemon(true);
        bluetoothWatch.start();
    }

    @After
    public void down() {
        bluetoothWatch.interrupt();
        Meter.reset();
    }

    /** Runs the app until the adapter, switched off after the n-th BLE reading, is on again. */
    protected static void bluetoothRestarted(int n) {
        Host.until(() -> bluetoothOffs >= n && BluetoothAdapter.getDefaultAdapter().isEnabled(), 20000, 100);
        assertEquals(n, bluetoothOffs);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    /** Patient 101, Jeanne Dupont, as picking her card in the patient list leaves her. */
    protected static void listPatient() {
        save("idPatient", "101");
        save("patientName", "Jeanne Dupont");
        save("patientBirthDate", "1980-03-15");
    }

    /** As WeightActivity leaves them: the patient from the list card, the typed weight. */
    protected static void existingPatient() {
        listPatient();
        save("weightPatient", "64");
    }

    /** A meter in range (an XPERT over BLE, or a BIA over SPP), saved as the app's meter. */
    protected static void meter(boolean ble, Meter.Reading r) {
        String mac = ble ? XPERT_MAC : BIA_MAC;
        if (ble) Meter.ble(XPERT_NAME, mac, r);
        else Meter.spp(BIA_NAME, mac, r);
        save("deviceType", ble ? "0" : "1");
        save("macAddress", mac);
        save("deviceName", ble ? XPERT_NAME : BIA_NAME);
    }

    protected static void save(String key, String value) {
        PreferencesHelper.save(Host.app(), key, value);
    }

    protected static String pref(String key) {
        return PreferencesHelper.get(Host.app(), key);
    }

    protected static String text(int id) {
        return Host.app().getString(id);
    }

    /** The API stand-in's state, read as org.json (its Gson classes are not the sandbox's). */
    protected static List<JSONObject> json(List<?> items) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (Object o : items) out.add(new JSONObject(o.toString()));
        return out;
    }
}
