/*
 * Robolectric tests drive the patient list, weight entry and result screens end to end against the
 * stub API server and a simulated meter, inheriting the signed-in session and reset stubs from
 * SignedIn. State passes between screens through preferences (idPatient, patientName,
 * weightPatient, biodyfromweight, timeMesure) and through the per-user queue files EMAIL + ".json"
 * and EMAIL + "newpatient.json", which the tests read back. A typical path sets a meter with
 * meter(), seeds patient 101 through weightScreen(), types a weight with weigh(), then lets
 * Host.follow launch the screen the app starts next. Nothing runs on its own: each wait goes
 * through Host.settle, until or follow, which idle the main looper in real time.
 */
package com.pelnoren.biodymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnoren.common.helpers.JsonFileHelper;
import com.pelnoren.host.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.api.ApiServer;
import stub.meter.Meter;

/** J5 patient list, J6 measuring a patient, J7 the result screen. */
public class PatientFlowTest extends SignedIn {

    /**
     * The tests expect the five values after the first to be shown as 512 to 400 ohm, and the
     * ninth value, 45, to be shown as 4.5° and sent as a50 "1045".
     */
    private static final Meter.Reading READING = new Meter.Reading(3, 512, 480, 450, 420, 400, 62, 58, 45, 50, 45);

    /** The text shown, once it is seen to end inside its row (a row cuts off what passes its edge). */
    private static String text(Activity a, int id) {
        TextView v = a.findViewById(id);
        // Fails when the view's right edge passes its parent's width, so a value the row would
        // clip cannot pass on its text alone.
        assertTrue(v.getRight() <= ((View) v.getParent()).getWidth());
        return v.getText().toString();
    }

    /** The API stand-in's measurements (its Gson objects come from another class loader). */
    private static List<JSONObject> sent() throws Exception {
        return json(ApiServer.measurements(EMAIL));
    }

    private static RecyclerView cards(Activity a) {
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        // Measuring and laying out at 1080x1920 gives the RecyclerView its child views; without
        // this pass getChildAt(0) would be null and card texts would not be collected, while
        // getItemCount needs no layout.
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    @Test
    public void patientListShowsCachesFiltersAndOpensWeight() {
        PatientListActivity list = Host.launch(PatientListActivity.class, null);
        // 1500 ms of real time lets the list request reach the stub server and its answer be
        // posted back to the main looper before the cards are counted.
        Host.settle(1500);
        assertEquals(3, cards(list).getAdapter().getItemCount());
        // The loaded list is also cached per user under EMAIL + "PatientsList.json", the file the
        // offline test seeds directly.
        assertTrue(JsonFileHelper.getData(list, EMAIL + "PatientsList.json").contains("Sofia"));

        // The query "ross" matches only Sofia Rossi among the three patients, so the filtered
        // adapter drops to one card and Jeanne's text disappears.
        list.onQueryTextChange("ross");
        Host.settle(300);
        assertEquals(1, cards(list).getAdapter().getItemCount());
        assertTrue(Host.texts(list).contains("Sofia"));
        assertTrue(!Host.texts(list).contains("Jeanne"));

        // Tapping the one filtered card starts WeightActivity and stores the chosen patient's id,
        // full name and ISO birth date in preferences for the following screens.
        cards(list).getChildAt(0).performClick();
        Intent weight = Host.started();
        assertEquals(WeightActivity.class.getName(), weight.getComponent().getClassName());
        assertEquals("103", pref("idPatient"));
        assertEquals("Sofia Rossi", pref("patientName"));
        assertEquals("1992-07-28", pref("patientBirthDate"));
    }

    @Test
    public void patientListOfflineReadsTheCacheAndTheFabReloadsOnlineOnly() {
        // A single cached patient, so a count of 1 proves the offline list came from the file
        // rather than from the three the server holds.
        JsonFileHelper.saveData(Host.app(), "[{\"id\":7,\"firstName\":\"Ana\",\"lastName\":\"Cached\",\"birthDate\":\"2000-01-01\"}]",
                EMAIL + "PatientsList.json");
        Host.online(false);
        PatientListActivity list = Host.launch(PatientListActivity.class, null);
        Host.settle(500);
        assertEquals(1, cards(list).getAdapter().getItemCount());
        assertTrue(Host.texts(list).contains("Cached"));
        // Offline, the refresh button only shows the no_refresh toast and keeps the cached card.
        list.findViewById(R.id.floatingActionButton2).performClick();
        assertEquals(list.getString(R.string.no_refresh), ShadowToast.getTextOfLatestToast());

        Host.online(true);
        list.findViewById(R.id.floatingActionButton2).performClick();
        // Step 0 leaves the looper clock alone; only real time passes while the reload reaches the
        // server.
        Host.until(() -> cards(list).getAdapter().getItemCount() == 3, 10000, 0);
        assertEquals(3, cards(list).getAdapter().getItemCount());
    }

    private static WeightActivity weightScreen() {
        // The patient preferences are saved before launch so the weight screen starts with patient
        // 101 selected.
        listPatient();
        return Host.launch(WeightActivity.class, null);
    }

    private static CharSequence weigh(WeightActivity w, String weight) {
        EditText field = w.findViewById(R.id.weightlist);
        field.setText(weight);
        // The error is cleared first, so a null return proves this click set no error rather than
        // showing a leftover one.
        field.setError(null);
        w.findViewById(R.id.nexttodetails).performClick();
        return field.getError();
    }

    @Test
    public void weightRulesAndNoSavedMeterOpensBluetooth() {
        WeightActivity w = weightScreen();
        Context c = Host.app();
        // Empty input gives the required-field error; "7a" and ".5" are rejected as malformed;
        // "13,9" and "250.1" get the weight alert, the comma being read as a decimal separator,
        // while 14 below passes. None of them starts another screen.
        assertEquals(c.getString(R.string.error_field_required), weigh(w, "").toString());
        assertEquals(c.getString(R.string.error), weigh(w, "7a").toString());
        assertEquals(c.getString(R.string.error), weigh(w, ".5").toString());
        assertEquals(c.getString(R.string.weight_alert), weigh(w, "13,9").toString());
        assertEquals(c.getString(R.string.weight_alert), weigh(w, "250.1").toString());
        assertNull(Host.started());

        // No meter was saved in this test, so an accepted weight leads to BluetoothActivity with
        // the caller extra, and the weight is kept as typed, "14".
        assertNull(weigh(w, "14"));
        Intent bt = Host.started();
        assertEquals(BluetoothActivity.class.getName(), bt.getComponent().getClassName());
        assertEquals("fromListPatientActivity", bt.getStringExtra("caller"));
        assertEquals("14", pref("weightPatient"));
    }

    private static DetailsActivity measure(String weight) {
        WeightActivity w = weightScreen();
        weigh(w, weight);
        // Waits up to 40 s of real time, moving the looper clock 100 ms per turn so the app's
        // delayed steps run; the class comparison is null-safe so a screen that never came fails
        // with a message.
        Activity next = Host.follow(40000, 100);
        assertEquals(DetailsActivity.class, next == null ? null : next.getClass());
        return (DetailsActivity) next;
    }

    private static void assertShowsReading(DetailsActivity d) {
        assertEquals("512 ohm", text(d, R.id.z5value));
        assertEquals("480 ohm", text(d, R.id.z20value));
        assertEquals("450 ohm", text(d, R.id.z50value));
        assertEquals("420 ohm", text(d, R.id.z100value));
        assertEquals("400 ohm", text(d, R.id.z200value));
        assertEquals("4.5°", text(d, R.id.phvalue));
        // The birth date 1980-03-15 is shown as 15/03/1980, followed by a newline and, as a later
        // test shows, the measurement time.
        assertTrue(text(d, R.id.user_name), text(d, R.id.user_name).startsWith("Jeanne Dupont 15/03/1980\n"));
    }

    @Test
    public void sppReadingIsUploadedAndShown() throws Exception {
        // An SPP meter with the network up, so the reading is posted rather than queued.
        meter(false, READING);

        DetailsActivity d = measure("72,5");
        assertShowsReading(d);
        List<JSONObject> sent = sent();
        assertEquals(1, sent.size());
        assertEquals("101", sent.get(0).getString("patientId"));
        // The post uses patientId and weight, keeping the typed comma; z50 450 is zero-padded to
        // four digits, "0450", and phase 45 is sent as "1045".
        assertEquals("72,5", sent.get(0).getString("weight"));
        assertEquals("0450", sent.get(0).getString("z50"));
        assertEquals("1045", sent.get(0).getString("a50"));
    }

    @Test
    public void bleReadingsOfflineAreQueuedAndShownOneAfterAnother() throws Exception {
        meter(true, READING);
        // Offline, the reading goes to the queue file EMAIL + ".json" under idPatient and
        // weightPatient keys instead of the post's names.
        Host.online(false);

        DetailsActivity d = measure("64");
        assertShowsReading(d);
        JSONArray queued = new JSONArray(JsonFileHelper.getData(Host.app(), EMAIL + ".json"));
        assertEquals(1, queued.length());
        JSONObject m = queued.getJSONObject(0);
        assertEquals("101", m.getString("idPatient"));
        assertEquals("64", m.getString("weightPatient"));
        assertEquals("0512", m.getString("z5"));
        assertEquals("1045", m.getString("a50"));

        // Sync: a second reading once the adapter is back from its restart
        bluetoothRestarted(1);
        // The sync starts only after bluetoothRestarted(1) has seen the adapter go off once after
        // the first BLE reading and come back on; this reading's 520 and ninth value 105 become
        // "520 ohm" and "10.5°".
        Meter.ble("XPERT-0017", "C4:7C:8D:6A:11:02", new Meter.Reading(1, 601, 560, 520, 490, 470, 80, 75, 105, 62, 57));
        d.findViewById(R.id.sync_btn).performClick();
        Host.until(() -> "520 ohm".equals(text(d, R.id.z50value)), 40000, 100);
        assertEquals("520 ohm", text(d, R.id.z50value));
        assertEquals("10.5\u00B0", text(d, R.id.phvalue));
        queued = new JSONArray(JsonFileHelper.getData(Host.app(), EMAIL + ".json"));
        // The second reading is appended after the first, so the queue holds two entries with the
        // newest at index 1.
        assertEquals(2, queued.length());
        assertEquals("0601", queued.getJSONObject(1).getString("z5"));
        bluetoothRestarted(2);
    }

    @Test
    public void resultsOpenTheDashboardAndSyncKeepsTheNameLine() throws Exception {
        meter(false, READING);
        save("idPatient", "102");
        save("patientName", "Marc Lambert");
        save("patientBirthDate", "1975-11-02");
        // The details screen is launched directly with a frame saved as the weight screen would
        // leave it; its third impedance 320 and ninth value 32 appear as "320 ohm" and "3.2°".
        save("biodyfromweight", new Meter.Reading(2, 300, 310, 320, 330, 340, 30, 31, 32, 33, 34).frame());
        Intent intent = new Intent(Host.app(), DetailsActivity.class).putExtra("caller", "fromweightActivity");
        DetailsActivity d = Host.launch(DetailsActivity.class, intent);
        assertEquals("320 ohm", text(d, R.id.z50value));
        assertEquals("3.2°", text(d, R.id.phvalue));

        d.findViewById(R.id.result_btn).performClick();
        Intent view = Host.started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The dashboard link combines the selected patient id 102 with the session token saved in
        // up().
        assertEquals("https://service.example/#/app/patient-manager/patients/dashboard/102?token=test-token-alice",
                view.getDataString());

        d.findViewById(R.id.sync_btn).performClick();
        // Sync takes a fresh measurement from the SPP meter set at the start, so z50 turns to
        // READING's 450; the name line keeps Marc Lambert with his reformatted birth date and the
        // new timeMesure.
        Host.until(() -> "450 ohm".equals(text(d, R.id.z50value)), 30000, 100);
        assertEquals("450 ohm", text(d, R.id.z50value));
        assertTrue(pref("timeMesure").length() > 0);
        assertEquals("Marc Lambert 02/11/1975\n" + pref("timeMesure"), text(d, R.id.user_name));
        assertEquals("102", sent().get(0).getString("patientId"));
    }

    @Test
    public void weightSyncWithNoAnswerQueuesTheReadingAndAFailedReconnectSendsNothingOld() throws Exception {
        meter(false, READING);
        WeightActivity w = weightScreen();
        // dropAfter(0) leaves the very first post unanswered, so the reading is queued and the
        // screen stays put.
        ApiServer.dropAfter(0); // the post gets no answer
        weigh(w, "72,5");
        Host.until(() -> JsonFileHelper.getData(Host.app(), EMAIL + ".json") != null, 30000, 100);
        // Extra settling shows that no second entry is written and no screen is started after the
        // queue file appears.
        Host.settle(1000);
        assertEquals(1, new JSONArray(JsonFileHelper.getData(Host.app(), EMAIL + ".json")).length());
        assertNull(Host.started());

        // The network is back but the meter is gone: Robolectric's socket to an unknown device,
        // closed, fails to connect.
        ApiServer.dropAfter(-1);
        Meter.reset();
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BIA_MAC).createRfcommSocketToServiceRecord(Meter.SPP_UUID).close();
        weigh(w, "72,5");
        Host.until(() -> Host.texts(w).contains(text(R.string.press_dv_btn)), 20000, 100);
        assertTrue(Host.texts(w).contains(text(R.string.press_dv_btn)));
        // The failed reconnect sends no post, not even the reading queued in the first round.
        assertEquals(0, sent().size());
        assertNull(Host.started());
    }

    @Test
    public void resultSyncWithNoAnswerQueuesTheReadingWhenTheScreenWasLeftAndClosingLeavesNoSubscription() throws Exception {
        // Fresh subjects, so only this test's screens can be subscribed to them.
        BiodyManagerApplication.currentDeviceDetectedObservable = PublishSubject.create();
        BiodyManagerApplication.deviceDetectedObservable = PublishSubject.create();
        meter(true, READING);
        WeightActivity w = weightScreen();
        weigh(w, "64");
        DetailsActivity d = (DetailsActivity) Host.follow(40000, 100);
        bluetoothRestarted(1);
        Meter.ble(XPERT_NAME, XPERT_MAC, new Meter.Reading(1, 601, 560, 520, 490, 470, 80, 75, 105, 62, 57));
        ApiServer.dropAfter(0);
        d.findViewById(R.id.sync_btn).performClick();
        // The static progress dialog showing means the new BLE measurement has begun, so the
        // screen is left mid-measurement.
        Host.until(() -> DetailsActivity.progressDialogNewMes != null && DetailsActivity.progressDialogNewMes.isShowing(), 40000, 100);

        // The user leaves the screen while the meter is measuring; the post gets no answer.
        Instrumentation android = new Instrumentation();
        // Pausing and stopping the details screen while its post goes unanswered must still queue
        // the new reading, recognised by its z50 "0520".
        android.callActivityOnPause(d);
        android.callActivityOnStop(d);
        Host.until(() -> JsonFileHelper.getData(Host.app(), EMAIL + ".json") != null, 30000, 100);
        Host.settle(500);
        assertEquals("0520", new JSONArray(JsonFileHelper.getData(Host.app(), EMAIL + ".json")).getJSONObject(0).getString("z50"));

        android.callActivityOnDestroy(d);
        android.callActivityOnPause(w);
        android.callActivityOnStop(w);
        android.callActivityOnDestroy(w);
        // Once both screens are destroyed, none of the three app-wide subjects may keep an
        // observer; deviceConnectedObservable is fresh from up(), the other two from the start of
        // this test.
        assertFalse(BiodyManagerApplication.currentDeviceDetectedObservable.hasObservers());
        assertFalse(BiodyManagerApplication.deviceDetectedObservable.hasObservers());
        assertFalse(BiodyManagerApplication.deviceConnectedObservable.hasObservers());
    }

    /** Two readings (weights 61, 62) and two new patients (Noel0, Noel1) queued as the screens write them. */
    private static void queue() {
        // Unlike SignedIn's queue, the a values are written as "1062" and the like and new
        // patients carry no measurement object; the weights come out as "61" and "62" from "6" +
        // (i + 1).
        String z = "\"z5\":\"512\",\"a5\":\"1062\",\"z20\":\"480\",\"a20\":\"1058\",\"z50\":\"450\",\"a50\":\"1045\","
                + "\"z100\":\"420\",\"a100\":\"1050\",\"z200\":\"400\",\"a200\":\"1045\"";
        String m = "", p = "";
        for (int i = 0; i < 2; i++) {
            m += (i > 0 ? "," : "") + "{\"idPatient\":\"101\",\"namePatient\":\"Jeanne Dupont\"," + z + ",\"weightPatient\":\"6" + (i + 1) + "\",\"databx\":\"P\"}";
            p += (i > 0 ? "," : "") + "{\"newPatient\":{\"birthDate\":\"2001-02-03\",\"firstName\":\"Lea\",\"lastName\":\"Noel" + i
                    + "\",\"gender\":\"Female\",\"athletic\":1},\"patientId\":0," + z + ",\"weight\":\"58\"}";
        }
        JsonFileHelper.saveData(Host.app(), "[" + m + "]", EMAIL + ".json");
        JsonFileHelper.saveData(Host.app(), "[" + p + "]", EMAIL + "newpatient.json");
    }

    @Test
    public void syncOfflineKeepsWhatTheDroppedNetworkLeftUnsent() throws Exception {
        meter(false, READING);
        listPatient();
        save("biodyfromweight", READING.frame());
        Intent details = new Intent(Host.app(), DetailsActivity.class).putExtra("caller", "fromweightActivity");
        // Each screen gets the same queue and a reset server and syncs from its own menu badge;
        // only the details screen needs the intent with the caller extra.
        for (Class<? extends Activity> screen : Arrays.asList(PatientListActivity.class, WeightActivity.class, DetailsActivity.class)) {
            ApiServer.reset();
            queue();
            Activity a = Host.launch(screen, screen == DetailsActivity.class ? details : null);
            Host.settle(1000);
            // With one answer allowed, both queue files survive.
            ApiServer.dropAfter(1); // the first reading is answered, then the network drops
            syncOffline(a);
            assertTrue(screen.getSimpleName(), queued(".json"));
            assertTrue(queued("newpatient.json"));
            // The readings file is gone while the patient file still holds the unsent patient.
            ApiServer.dropAfter(3); // both readings and the first new patient are answered
            syncOffline(a);
            assertFalse(queued(".json"));
            assertTrue(screen.getSimpleName(), queued("newpatient.json"));
            ApiServer.dropAfter(-1); // the network is back
            syncOffline(a);
            assertFalse(queued("newpatient.json"));
            // The server's records are read after all three rounds, since ApiServer.reset runs
            // only at the loop's start, so both weights and both last names must be there
            // whichever round sent them.
            List<String> weights = new ArrayList<>(), names = new ArrayList<>();
            for (JSONObject m : sent()) weights.add(m.optString("weight"));
            for (JSONObject pt : json(ApiServer.patients(EMAIL))) names.add(pt.getString("lastName"));
            assertTrue(weights.toString(), weights.contains("61") && weights.contains("62"));
            assertTrue(names.toString(), names.contains("Noel0") && names.contains("Noel1"));
        }
    }
}
