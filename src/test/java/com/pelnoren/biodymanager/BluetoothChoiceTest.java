/*
 * Robolectric tests that drive BluetoothActivity from each screen that can open it. The helpers
 * save deviceType, launch the chooser with its caller extra, press find and wait for rows, then
 * click the first row and follow the app to the next activity. The tests check that only the
 * expected meter is listed, that the picked meter's mac and name are saved, which screen opens
 * next, and what reached ApiServer or the per-user offline and group files. The online, offline
 * and no-answer paths are each covered.
 */
package com.pelnoren.biodymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.ListView;

import com.pelnoren.common.helpers.JsonFileHelper;
import com.pelnoren.host.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stub.api.ApiServer;
import stub.meter.Meter;

/** J10: no meter saved, BluetoothActivity finds one, reads it and goes on by its caller. */
public class BluetoothChoiceTest extends SignedIn {

    /**
     * Shared by most tests. The assertions expect the 512 given here to come back as the
     * four-digit z5 value "0512".
     */
    private static final Meter.Reading READING = new Meter.Reading(3, 512, 480, 450, 420, 400, 62, 58, 45, 50, 45);

    /** The chooser as the calling screen opens it; deviceType "1" is SPP, "0" BLE. */
    private static BluetoothActivity open(String deviceType, String caller, String jsonNewPatient) {
        // BluetoothActivity reads deviceType when it starts, so the preference is saved before
        // launch.
        save("deviceType", deviceType);
        Intent intent = new Intent(Host.app(), BluetoothActivity.class);
        intent.putExtra("caller", caller);
        // Only the new-patient path carries this extra; the other callers pass null.
        if (jsonNewPatient != null) intent.putExtra("jsonNewPatient", jsonNewPatient);
        return Host.launch(BluetoothActivity.class, intent);
    }

    /** Presses "find device", waits for the listed rows and returns them. */
    private static String find(BluetoothActivity bt) {
        bt.findViewById(R.id.nextdetails).performClick();
        ListView list = bt.findViewById(R.id.listView);
        // Polls every 200 ms for up to 15 s. If no row appears in that time, the loop below adds
        // nothing and the caller's comparison fails on "".
        Host.until(() -> list.getAdapter().getCount() > 0, 15000, 200);
        StringBuilder rows = new StringBuilder();
        // Each row's text is followed by "|", so a single row gives "name\nmac|".
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.append(list.getAdapter().getItem(i)).append('|');
        return rows.toString();
    }

    /** Picks the first row and runs the app until it opens the next screen. */
    private static Activity pick(BluetoothActivity bt) {
        ListView list = bt.findViewById(R.id.listView);
        // Clicks position 0, which needs the first row's view to be laid out already.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Runs the app for up to 40 s, polling every 100 ms, and returns the activity it opens.
        return Host.follow(40000, 100);
    }

    /** The prefs and the jsonNewPatient extra as PatientFormActivity.sendHalfObject leaves them. */
    private static String newPatientForm() throws Exception {
        save("birthdaytoBluetooth", "1990-04-12");
        save("fullnametoBluetooth", "Lena Vogel");
        save("weighttodetails", "58");
        JSONObject json = new JSONObject();
        json.put("newPatient", new JSONObject().put("birthDate", "1990-04-12").put("firstName", "Lena")
                .put("lastName", "Vogel").put("gender", "Female").put("athletic", false));
        json.put("patientId", 0).put("deviceDate", "2024-05-02 10:00:00").put("weight", "58")
                .put("appName", "BiodyManagerAndroid").put("appVersion", "2.1.1").put("physicalActivity", "1");
        json.put("measurement", new JSONObject().put("measurementId", 0).put("patientId", 0)
                .put("height", "168").put("cupSize", "B").put("weight", "58"));
        return json.toString();
    }

    /** The one measurement the API stand-in holds (its Gson objects live outside the sandbox). */
    private static JSONObject uploaded() throws Exception {
        // Asserts exactly one upload, so a test that calls this must start with nothing yet sent
        // for EMAIL.
        List<?> sent = ApiServer.measurements(EMAIL);
        assertEquals(1, sent.size());
        return new JSONObject(sent.get(0).toString());
    }

    @Test
    public void existingPatientSppPickSavesMeterUploadsAndOpensDetails() throws Exception {
        Meter.spp(BIA_NAME, BIA_MAC, READING);
        // A second SPP device that the find step must leave out.
        Meter.spp("HC-05", "00:1A:7D:DA:71:99", READING);
        existingPatient();
        BluetoothActivity bt = open("1", "fromListPatientActivity", null);

        // Exactly one row is expected: the HC-05 device registered above is filtered out.
        assertEquals(BIA_NAME + "\n" + BIA_MAC + "|", find(bt));
        Activity next = pick(bt);

        assertEquals(BIA_MAC, pref("macAddress"));
        assertEquals(BIA_NAME, pref("deviceName"));
        assertNotNull(next);
        assertEquals(DetailsActivity.class, next.getClass());
        JSONObject sent = uploaded();
        // "101" and weight "64" are the patient values that existingPatient sets up.
        assertEquals("101", sent.getString("patientId"));
        assertEquals("64", sent.getString("weight"));
        assertEquals("0512", sent.getString("z5"));
        assertEquals("1045", sent.getString("a50"));
    }

    @Test
    public void newPatientBlePickUploadsOpensDetailsNewPatientWhoseSyncAndResultsKeepTheId() throws Exception {
        Meter.ble(XPERT_NAME, XPERT_MAC, READING);
        Meter.ble("MI-BAND-4", "C4:7C:8D:6A:11:99", READING);
        BluetoothActivity bt = open("0", "fromPatientFormActivity", newPatientForm());

        assertEquals(XPERT_NAME + "\n" + XPERT_MAC + "|", find(bt));
        Activity next = pick(bt);

        assertEquals(XPERT_MAC, pref("macAddress"));
        assertEquals(XPERT_NAME, pref("deviceName"));
        assertNotNull(next);
        assertEquals(DetailsNewPatient.class, next.getClass());
        JSONObject sent = uploaded();
        assertEquals("Lena Vogel", sent.getString("patientName"));
        assertEquals("0512", sent.getString("z5"));
        assertEquals("1045", sent.getString("a50"));
        // Kept to check that the later sync upload uses the same id.
        String id = sent.getString("patientId");

        // J9 on this path: Synchronize, then See results, for the same new patient
        bluetoothRestarted(1);
        // Different numbers from READING, so the second upload can be told apart from the first.
        Meter.ble(XPERT_NAME, XPERT_MAC, new Meter.Reading(1, 601, 560, 520, 490, 470, 80, 75, 105, 62, 57));
        next.findViewById(R.id.button_sync_pt).performClick();
        // Waits for the second upload, then settles so the app finishes its remaining callbacks
        // before the count is asserted.
        Host.until(() -> ApiServer.measurements(EMAIL).size() >= 2, 40000, 100);
        Host.settle(500);
        List<?> all = ApiServer.measurements(EMAIL);
        assertEquals(2, all.size());
        // The second upload must carry the same patientId that the first one produced.
        assertEquals(id, new JSONObject(all.get(1).toString()).getString("patientId"));
        Host.started();
        next.findViewById(R.id.button_result_pt).performClick();
        // The results link must end with the same id and carry the session token.
        assertEquals("https://service.example/#/app/patient-manager/patients/dashboard/" + id + "?token=test-token-alice",
                Host.started().getDataString());
    }

    @Test
    public void groupPickOverSppThenBleAppendsNamedReadingsAndReturnsToGroup() throws Exception {
        // One meter of each kind; the deviceType saved at each open decides which one is found.
        Meter.spp(BIA_NAME, BIA_MAC, READING);
        Meter.ble(XPERT_NAME, XPERT_MAC, READING);
        // as RafalebActivity leaves them before opening the chooser
        save("groupName", "Rowing A");
        save("idPatientName", "Tom Berger");
        save("weightpatientsave", "81");
        BluetoothActivity bt = open("1", "fromRafaleActivity", null);
        find(bt);
        Activity next = pick(bt);

        assertEquals(BIA_MAC, pref("macAddress"));
        assertNotNull(next);
        assertEquals(RafalebActivity.class, next.getClass());

        // The second patient's values must be saved before the chooser is opened again.
        save("idPatientName", "Ida Kern");
        save("weightpatientsave", "67");
        bt = open("0", "fromRafaleActivity", null);
        find(bt);
        next = pick(bt);

        assertEquals(XPERT_MAC, pref("macAddress"));
        assertNotNull(next);
        assertEquals(RafalebActivity.class, next.getClass());
        // Both readings are appended to the one group file, in the order they were taken.
        JSONArray file = new JSONArray(JsonFileHelper.getData(Host.app(), EMAIL + "rafale.json"));
        assertEquals(2, file.length());
        String[][] expected = {{"Tom Berger", "81"}, {"Ida Kern", "67"}};
        for (int i = 0; i < 2; i++) {
            JSONObject entry = file.getJSONObject(i);
            assertEquals(expected[i][0], entry.getString("namePatient"));
            assertEquals(expected[i][1], entry.getString("weightPatient"));
            assertEquals("Rowing A", entry.getString("groupName"));
            assertEquals("0512", entry.getString("z5"));
            assertEquals("1045", entry.getString("a200"));
        }
        // Only a 12-character prefix of the second entry's raw databx is compared.
        assertEquals("/XPERT013 66", file.getJSONObject(1).getString("databx").substring(0, 12));
    }

    @Test
    public void offlineReadingsAreQueuedAndTheAppGoesHome() throws Exception {
        // With no network, each reading is queued in a file chosen by caller: EMAIL + ".json" for
        // an existing patient, EMAIL + "newpatient.json" for a new one. The app then returns to
        // ChoiceActivity.
        Host.online(false);
        Meter.spp(BIA_NAME, BIA_MAC, READING);
        existingPatient();
        BluetoothActivity bt = open("1", "fromListPatientActivity", null);
        find(bt);
        assertEquals(ChoiceActivity.class, pick(bt).getClass());
        JSONObject queued = new JSONArray(JsonFileHelper.getData(Host.app(), EMAIL + ".json")).getJSONObject(0);
        assertEquals("101", queued.getString("idPatient"));
        assertEquals("64", queued.getString("weightPatient"));
        assertEquals("0512", queued.getString("z5"));

        bt = open("1", "fromPatientFormActivity", newPatientForm());
        find(bt);
        assertEquals(ChoiceActivity.class, pick(bt).getClass());
        queued = new JSONArray(JsonFileHelper.getData(Host.app(), EMAIL + "newpatient.json")).getJSONObject(0);
        assertEquals("Vogel", queued.getJSONObject("newPatient").getString("lastName"));
        assertEquals("0512", queued.getString("z5"));
        // Nothing may reach the server while offline.
        assertEquals(0, ApiServer.measurements(EMAIL).size());
    }

    @Test
    public void readingWhoseUploadGetsNoAnswerIsQueued() throws Exception {
        Meter.spp(BIA_NAME, BIA_MAC, READING);
        existingPatient();
        BluetoothActivity bt = open("1", "fromListPatientActivity", null);
        find(bt);
        // As the test name says, the upload made by the click below gets no answer, so the reading
        // must end up in the offline queue.
        ApiServer.dropAfter(0);
        ListView list = bt.findViewById(R.id.listView);
        list.performItemClick(list.getChildAt(0), 0, 0);

        assertTrue(Host.until(() -> JsonFileHelper.getData(Host.app(), EMAIL + ".json") != null, 40000, 100));
        Host.settle(500);
        JSONObject queued = new JSONArray(JsonFileHelper.getData(Host.app(), EMAIL + ".json")).getJSONObject(0);
        assertEquals("101", queued.getString("idPatient"));
        assertEquals("0512", queued.getString("z5"));
        // The failed upload leaves "0" in the responsecode preference.
        assertEquals("0", pref("responsecode"));
    }

    @Test
    public void blePickThatNeverConnectsClosesTheAlertAfterThirtySeconds() {
        Meter.ble(XPERT_NAME, XPERT_MAC, READING);
        existingPatient();
        BluetoothActivity bt = open("0", "fromListPatientActivity", null);
        find(bt);
        // the meter goes out of range: it no longer answers a connection
        ShadowBluetoothDevice device = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(XPERT_MAC));
        // An interceptor that does nothing means the connection attempt is never answered.
        device.setGattConnectionInterceptor(gatt -> { });
        ListView list = bt.findViewById(R.id.listView);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The alert must already be showing right after the click.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        Host.until(() -> !ShadowDialog.getLatestDialog().isShowing(), 20000, 1000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Once the alert closes, the lost-connection toast must be the latest one.
        assertEquals(text(R.string.cnx_lost), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineQueueKeptWhenAnUploadGetsNoAnswer() throws Exception {
        // Two queued readings in the format the offline queue stores, with databx taken from
        // READING.frame().
        JSONArray queue = new JSONArray();
        for (String id : new String[]{"101", "102"}) {
            queue.put(new JSONObject().put("idPatient", id).put("namePatient", "P " + id).put("z5", "0512")
                    .put("a5", "1062").put("z20", "0480").put("a20", "1058").put("z50", "0450").put("a50", "1045")
                    .put("z100", "0420").put("a100", "1050").put("z200", "0400").put("a200", "1045")
                    .put("weightPatient", "64").put("databx", READING.frame()));
        }
        JsonFileHelper.saveData(Host.app(), queue.toString(), EMAIL + ".json");
        BluetoothActivity bt = open("1", "fromListPatientActivity", null);

        ApiServer.dropAfter(1);
        // Runs the inner AsyncOfflines task directly with a token, without the UI.
        AsyncTask<String, Void, Void> sync = bt.new AsyncOfflines(bt).execute("test-token-alice");
        assertTrue(Host.until(() -> sync.getStatus() == AsyncTask.Status.FINISHED, 10000, 100));
        // With one upload unanswered, the file still holds both entries: the queue is not partly
        // emptied.
        assertEquals(2, new JSONArray(JsonFileHelper.getData(Host.app(), EMAIL + ".json")).length());

        ApiServer.reset();
        bt.new AsyncOfflines(bt).execute("test-token-alice");
        // After a reset, both uploads succeed and the queue file is removed, which getData reports
        // as null.
        assertTrue(Host.until(() -> JsonFileHelper.getData(Host.app(), EMAIL + ".json") == null, 10000, 100));
        List<JSONObject> sent = json(ApiServer.measurements(EMAIL));
        assertEquals(2, sent.size());
        // The uploads must arrive in queue order.
        assertEquals("101", sent.get(0).getString("patientId"));
        assertEquals("102", sent.get(1).getString("patientId"));
    }
}
