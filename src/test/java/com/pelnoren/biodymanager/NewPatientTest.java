/*
 * Covers the new-patient form and the result screen that follows it, including field validation,
 * upload over the network, queuing when offline or when the token is refused, redirection when no
 * meter is saved, repeat syncs, and cleanup of the app's subjects. Most tests call meter to set up
 * a reading, use form to fill in the same person, click its sync button, then use next to wait for
 * the following screen. Unsent work is kept as JSON arrays in per-account files, newpatient.json
 * for form entries and .json for result-screen readings, which queuedEntries counts.
 * ApiServer.dropAfter limits how many requests are answered, so partial uploads can be checked.
 */
package com.pelnoren.biodymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnoren.common.helpers.JsonFileHelper;
import com.pelnoren.common.helpers.PreferencesHelper;
import com.pelnoren.host.Host;

import io.reactivex.subjects.PublishSubject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stub.api.ApiServer;
import stub.meter.Meter;

/** J8 new patient (PatientFormActivity) and J9 the new patient's result (DetailsNewPatient). */
public class NewPatientTest extends SignedIn {

    /** The text shown, once it is seen to end inside its row (a row cuts off what passes its edge). */
    private static String shown(Activity a, int id) {
        TextView v = a.findViewById(id);
        // Fails if the text view reaches past its parent's width, since that part would be cut off
        // on screen.
        assertTrue(v.getRight() <= ((View) v.getParent()).getWidth());
        return v.getText().toString();
    }

    private static String error(Activity a, int id) {
        CharSequence e = ((TextView) a.findViewById(id)).getError();
        // Gives null when no error is set, so assertNull can check that a field passed.
        return e == null ? null : e.toString();
    }

    /** Opens the form, waits for the sport lists and fills it: Anna Berg, born 2001-06-15, a non-athlete. */
    private static PatientFormActivity form(String weight, String height, boolean woman) {
        PatientFormActivity f = Host.launch(PatientFormActivity.class, null);
        // The sport lists must be loaded before spinnersport can be set.
        Host.settle(1500);
        ((EditText) f.findViewById(R.id.patientnameform)).setText("Berg");
        ((EditText) f.findViewById(R.id.firstname)).setText("Anna");
        ((EditText) f.findViewById(R.id.weightnewpatient)).setText(weight);
        ((EditText) f.findViewById(R.id.height)).setText(height);
        ((DatePicker) f.findViewById(R.id.datepicker)).updateDate(2001, 5, 15);
        // Radio groups are set by clicking, as a user would.
        f.findViewById(woman ? R.id.femme : R.id.homme).performClick();
        // Position 3 gives cup size "C" in the upload; only women are asked for one.
        if (woman) select(f, R.id.spinnercupsize, 3);
        // no marks the patient as a non-athlete.
        f.findViewById(R.id.no).performClick();
        // Position 2 is "Average", uploaded as physicalActivity "2".
        select(f, R.id.spinnersport, 2);
        return f;
    }

    private static void select(Activity a, int id, int position) {
        ((Spinner) a.findViewById(id)).setSelection(position);
        // Spinner selection callbacks are posted rather than run at once, so they need looper time
        // before the next step.
        Host.settle(50);
    }

    /** Runs the app until the next screen starts (the reading and the upload take real time). */
    private static Activity next() {
        // Waits up to 40 s, polling every 100 ms, and gives null when no new screen starts.
        Activity a = Host.follow(40000, 100);
        assertTrue("no next screen", a != null);
        return a;
    }

    /** How many entries the queue file <email>suffix holds (0 when there is none, -1 while the app writes it). */
    private static int queuedEntries(String suffix) {
        String data = JsonFileHelper.getData(Host.app(), EMAIL + suffix);
        try {
            // No file counts as an empty queue.
            return data == null ? 0 : new JSONArray(data).length();
        } catch (JSONException e) {
            // Unparsable content gives -1, which no until check below waits for, so polling goes
            // on until the write is complete.
            return -1;
        }
    }

    /** The saved meter no longer answers: its RFCOMM connection fails. */
    private static void meterOff() throws Exception {
        Meter.reset();
        // The socket to the saved meter's address is created and closed straight away.
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BIA_MAC).createRfcommSocketToServiceRecord(Meter.SPP_UUID).close();
    }

    @Test
    public void newPatientWithSppMeterIsUploadedAndShown() throws Exception {
        // Phase 50 is 112 tenths, expected later as a50 "1112" and shown as 11.2°.
        meter(false, new Meter.Reading(3, 512, 480, 450, 420, 400, 62, 58, 112, 50, 45));
        // The weight uses a comma as its decimal separator and must be accepted.
        PatientFormActivity f = form("61,5", "168", true);
        // The loaded sport list is cached in spinner.json.
        assertTrue(JsonFileHelper.getData(f, "spinner.json").contains("Light training"));
        assertEquals("Average", ((Spinner) f.findViewById(R.id.spinnersport)).getSelectedItem());
        f.findViewById(R.id.syncmesureform).performClick();

        Activity d = next();
        assertEquals(DetailsNewPatient.class, d.getClass());
        List<JSONObject> patients = json(ApiServer.patients(EMAIL));
        // The newly created patient is the last one the server lists.
        JSONObject p = patients.get(patients.size() - 1);
        assertEquals("Anna", p.getString("firstName"));
        assertEquals("Berg", p.getString("lastName"));
        assertEquals("2001-06-15", p.getString("birthDate"));
        assertEquals("Female", p.getString("gender"));
        List<JSONObject> sent = json(ApiServer.measurements(EMAIL));
        assertEquals(1, sent.size());
        JSONObject m = sent.get(0);
        // The measurement must point at the id the server gave the new patient.
        assertEquals(p.getInt("id"), m.getInt("patientId"));
        assertEquals("0512", m.getString("z5"));
        assertEquals("1112", m.getString("a50"));
        assertEquals("0400", m.getString("z200"));
        assertEquals("C", m.getString("cupSize"));
        assertEquals("168", m.getString("height"));
        assertEquals("2", m.getString("physicalActivity"));
        // The new id is kept in preferences, which later result-screen syncs use as patientId.
        assertEquals(p.getString("id"), PreferencesHelper.get(d, "idNewPatient"));

        assertEquals("512 ohm", shown(d, R.id.z5_value_pt));
        assertEquals("480 ohm", shown(d, R.id.z20_value_pt));
        assertEquals("450 ohm", shown(d, R.id.z50_value_pt));
        assertEquals("420 ohm", shown(d, R.id.z100_value_pt));
        assertEquals("400 ohm", shown(d, R.id.z200_value_pt));
        assertEquals("11.2\u00B0", shown(d, R.id.ph_value_pt));
        // The summary begins with the name, then the birth date as day/month/year, then a line
        // break.
        assertTrue(shown(d, R.id.user_amedt_pt).startsWith("Anna Berg 15/06/2001\n"));
    }

    @Test
    public void newPatientOfflineIsQueuedAndShown() throws Exception {
        // Offline, both the patient and the reading must go into the queue file instead of being
        // sent.
        Host.online(false);
        meter(false, new Meter.Reading(2, 530, 500, 470, 440, 410, 70, 66, 61, 55, 50));
        PatientFormActivity f = form("80", "181", false);
        // The same position 2 selection, checked against the string resource instead of a literal.
        assertEquals(text(R.string.avg2), ((Spinner) f.findViewById(R.id.spinnersport)).getSelectedItem());
        f.findViewById(R.id.syncmesureform).performClick();

        Activity d = next();
        assertEquals(DetailsNewPatient.class, d.getClass());
        assertEquals(0, ApiServer.measurements(EMAIL).size());
        JSONArray queued = new JSONArray(JsonFileHelper.getData(d, EMAIL + "newpatient.json"));
        assertEquals(1, queued.length());
        // An entry holds a newPatient object, a measurement object and the reading fields at top
        // level, such as z50.
        JSONObject q = queued.getJSONObject(0);
        assertEquals("Anna", q.getJSONObject("newPatient").getString("firstName"));
        assertEquals("Male", q.getJSONObject("newPatient").getString("gender"));
        assertEquals("0470", q.getString("z50"));
        // A man is never asked for a cup size, so it is stored empty.
        assertEquals("", q.getJSONObject("measurement").getString("cupSize"));
        assertEquals("470 ohm", shown(d, R.id.z50_value_pt));
        assertEquals("6.1\u00B0", shown(d, R.id.ph_value_pt));
    }

    @Test
    public void newPatientWithBleMeterThenSyncAgainAndResults() throws Exception {
        meter(true, new Meter.Reading(2, 587, 531, 498, 476, 455, 71, 66, 63, 58, 52));
        PatientFormActivity f = form("72", "175", false);
        f.findViewById(R.id.syncmesureform).performClick();

        Activity d = next();
        assertEquals(DetailsNewPatient.class, d.getClass());
        assertEquals("498 ohm", shown(d, R.id.z50_value_pt));
        assertEquals("6.3\u00B0", shown(d, R.id.ph_value_pt));
        // This id must be reused by the second sync below.
        String id = PreferencesHelper.get(d, "idNewPatient");
        assertEquals(1, ApiServer.measurements(EMAIL).size());

        // J9: a new reading for the same new patient
        bluetoothRestarted(1);
        // The second reading's phase 50 is 105, shown as 10.5°.
        Meter.ble("XPERT-0017", XPERT_MAC, new Meter.Reading(1, 601, 560, 520, 490, 470, 80, 75, 105, 62, 57));
        d.findViewById(R.id.button_sync_pt).performClick();
        Host.until(() -> ApiServer.measurements(EMAIL).size() >= 2, 40000, 100);
        // Lets the screen finish updating after the upload has been seen.
        Host.settle(500);
        assertTrue(Host.texts(d).contains(text(R.string.Sync_Success)));
        assertEquals("601 ohm", shown(d, R.id.z5_value_pt));
        assertEquals("520 ohm", shown(d, R.id.z50_value_pt));
        assertEquals("10.5\u00B0", shown(d, R.id.ph_value_pt));
        assertTrue(shown(d, R.id.user_amedt_pt).startsWith("Anna Berg 15/06/2001\n"));
        List<JSONObject> sent = json(ApiServer.measurements(EMAIL));
        assertEquals(2, sent.size());
        // The repeat reading goes to the same new patient and does not create another.
        assertEquals(id, sent.get(1).getString("patientId"));
        assertEquals("0520", sent.get(1).getString("z50"));

        // Read once before the click, so the intent checked below comes from the Results button.
        Host.started();
        d.findViewById(R.id.button_result_pt).performClick();
        Intent web = Host.started();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The dashboard address carries the patient id and the session token as a query parameter.
        assertEquals("https://service.example/#/app/patient-manager/patients/dashboard/" + id + "?token=test-token-alice",
                web.getData().toString());
    }

    @Test
    public void refusedTokenGoesToLoginAndQueuesThePatient() throws Exception {
        meter(false, new Meter.Reading(3, 512, 480, 450, 420, 400, 62, 58, 45, 50, 45));
        PatientFormActivity f = form("61", "168", true);
        // Position 5 gives cup size "E", checked in the queued entry.
        select(f, R.id.spinnercupsize, 5);
        // The server refuses this token, which must end on the login screen.
        save("token", "expired-token");
        f.findViewById(R.id.syncmesureform).performClick();

        assertEquals(LoginActivity.class, next().getClass());
        // The toast joins the two messages with one space.
        assertEquals(text(R.string.Sync_failed) + " " + text(R.string.connectplz), ShadowToast.getTextOfLatestToast());
        // The refused patient is kept in the queue together with the reading.
        JSONArray queued = new JSONArray(JsonFileHelper.getData(f, EMAIL + "newpatient.json"));
        assertEquals(1, queued.length());
        assertEquals("E", queued.getJSONObject(0).getJSONObject("measurement").getString("cupSize"));
        assertEquals("0512", queued.getJSONObject(0).getString("z5"));
    }

    @Test
    public void withoutSavedMeterTheFormGoesToBluetoothActivity() throws Exception {
        // No meter is set up, so no device is saved.
        PatientFormActivity f = form("72", "175", false);
        f.findViewById(R.id.syncmesureform).performClick();
        // The form is handed over as JSON in an extra, with its caller tag, for BluetoothActivity
        // to finish.
        Intent i = Host.started();
        assertEquals(BluetoothActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("fromPatientFormActivity", i.getStringExtra("caller"));
        JSONObject json = new JSONObject(i.getStringExtra("jsonNewPatient"));
        assertEquals("Berg", json.getJSONObject("newPatient").getString("lastName"));
        assertEquals("2001-06-15", json.getJSONObject("newPatient").getString("birthDate"));
        assertEquals("175", json.getJSONObject("measurement").getString("height"));
        // The full name is saved as first name, a space, then last name.
        assertEquals("Anna Berg", PreferencesHelper.get(f, "fullnametoBluetooth"));
    }

    @Test
    public void formRulesTellEachFaultAndSendNothing() {
        meter(false, new Meter.Reading(3, 512, 480, 450, 420, 400, 62, 58, 45, 50, 45));
        PatientFormActivity f = Host.launch(PatientFormActivity.class, null);
        Host.settle(1500);
        // An empty form marks every field, and only the first button of each radio group (yes,
        // femme) carries the group's error.
        f.findViewById(R.id.syncmesureform).performClick();
        assertEquals(text(R.string.error), error(f, R.id.weightnewpatient));
        assertEquals(text(R.string.error), error(f, R.id.height));
        assertEquals(text(R.string.error_field_required), error(f, R.id.firstname));
        assertEquals(text(R.string.error_field_required), error(f, R.id.patientnameform));
        assertEquals(text(R.string.error_field_required), error(f, R.id.yes));
        assertEquals(text(R.string.error_field_required), error(f, R.id.femme));

        // out of range, a woman without cup size, an athlete without sport
        f = form("13,9", "220.5", true);
        // Position 0 means no cup size has been chosen.
        select(f, R.id.spinnercupsize, 0);
        // yes makes sport required.
        f.findViewById(R.id.yes).performClick();
        Host.settle(50);
        f.findViewById(R.id.syncmesureform).performClick();
        assertEquals(text(R.string.weight_alert), error(f, R.id.weightnewpatient));
        assertEquals(text(R.string.height_alert), error(f, R.id.height));
        assertEquals(text(R.string.error_field_required), error(f, R.id.spinnersporttxt));
        assertEquals(text(R.string.error_field_required), error(f, R.id.cupsizetxt));

        // a bad number; at the range's ends the values pass
        f = form("7x", "100", false);
        f.findViewById(R.id.syncmesureform).performClick();
        assertEquals(text(R.string.error), error(f, R.id.weightnewpatient));
        assertNull(error(f, R.id.height));
        ((EditText) f.findViewById(R.id.weightnewpatient)).setText("250");
        ((EditText) f.findViewById(R.id.weightnewpatient)).setError(null);
        ((EditText) f.findViewById(R.id.height)).setText("220");

        // age outside 4..110: only the red snackbar
        ((DatePicker) f.findViewById(R.id.datepicker)).updateDate(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 2, 0, 1);
        f.findViewById(R.id.syncmesureform).performClick();
        Host.settle(300);
        assertTrue(Host.texts(f).contains(text(R.string.age_alert)));
        // With weight 250 and height 220 there are no field errors, so both range ends count as
        // inclusive.
        assertNull(error(f, R.id.weightnewpatient));
        assertNull(error(f, R.id.height));
        // Nothing is started and no patient is created, which shows that validation stops the
        // upload.
        assertNull(Host.started());
        assertEquals(0, ApiServer.patients(EMAIL).size() - 3);
    }
    @Test
    public void unansweredNewPatientsAreQueuedAndSyncOfflineKeepsThemUntilAllAreSent() throws Exception {
        meter(false, new Meter.Reading(3, 512, 480, 450, 420, 400, 62, 58, 112, 50, 45));
        PatientFormActivity f = form("61,5", "168", true);
        int known = ApiServer.patients(EMAIL).size();
        // dropAfter(n) answers n requests and then drops the rest; with 0, every upload goes
        // unanswered and is queued.
        ApiServer.dropAfter(0);
        f.findViewById(R.id.syncmesureform).performClick();
        assertTrue(Host.until(() -> queuedEntries("newpatient.json") == 1, 40000, 100));
        Host.settle(500);
        ((EditText) f.findViewById(R.id.firstname)).setText("Bea");
        f.findViewById(R.id.syncmesureform).performClick();
        assertTrue(Host.until(() -> queuedEntries("newpatient.json") == 2, 40000, 100));
        Host.settle(500);

        // the network is back, the meter is off: nothing is sent with the earlier reading
        ApiServer.reset();
        meterOff();
        f.findViewById(R.id.syncmesureform).performClick();
        // press_dv_btn is shown when the meter does not answer.
        assertTrue(Host.until(() -> Host.texts(f).contains(text(R.string.press_dv_btn)), 10000, 100));
        Host.settle(1000);
        // No patient is created from the earlier reading when the new one fails.
        assertEquals(known, ApiServer.patients(EMAIL).size());

        // the network drops after the first upload: the queue is kept whole
        ApiServer.dropAfter(1);
        syncOffline(f);
        // The first queued patient gets through before the drop.
        Host.until(() -> ApiServer.patients(EMAIL).size() > known, 10000, 100);
        Host.settle(1000);
        // One entry failed, so the file still holds both, not just the unsent one.
        assertEquals(2, queuedEntries("newpatient.json"));
        ApiServer.reset();
        syncOffline(f);
        assertTrue(Host.until(() -> queuedEntries("newpatient.json") == 0, 10000, 100));
        List<JSONObject> patients = json(ApiServer.patients(EMAIL));
        assertEquals(known + 2, patients.size());
        // Patients arrive in queue order: Anna first, then Bea.
        assertEquals("Anna", patients.get(known).getString("firstName"));
        assertEquals("Bea", patients.get(known + 1).getString("firstName"));
    }

    @Test
    public void unansweredReadingsOfTheResultScreenAreQueuedAndKeptUntilAllAreSent() throws Exception {
        meter(false, new Meter.Reading(3, 512, 480, 450, 420, 400, 62, 58, 112, 50, 45));
        form("61,5", "168", true).findViewById(R.id.syncmesureform).performClick();
        Activity d = next();
        assertEquals(DetailsNewPatient.class, d.getClass());
        // This first measurement comes from the form, before any result-screen sync.
        assertEquals(1, ApiServer.measurements(EMAIL).size());

        ApiServer.dropAfter(0);
        d.findViewById(R.id.button_sync_pt).performClick();
        // Readings from the result screen go to the email plus ".json" file, not to
        // newpatient.json.
        assertTrue(Host.until(() -> queuedEntries(".json") == 1, 40000, 100));
        Host.settle(500);
        d.findViewById(R.id.button_sync_pt).performClick();
        assertTrue(Host.until(() -> queuedEntries(".json") == 2, 40000, 100));
        Host.settle(500);

        // the network drops after the first upload: the queue is kept whole
        ApiServer.dropAfter(1);
        syncOffline(d);
        Host.until(() -> ApiServer.measurements(EMAIL).size() > 1, 10000, 100);
        Host.settle(1000);
        assertEquals(2, queuedEntries(".json"));
        ApiServer.dropAfter(-1); // the network is back, the new patient still known
        syncOffline(d);
        assertTrue(Host.until(() -> queuedEntries(".json") == 0, 10000, 100));
        // 4 = 1 from the form + 1 let through before the drop + 2 from resending the whole queue.
        assertEquals(4, ApiServer.measurements(EMAIL).size());

        // the meter is off: the connection error is shown and every dialog goes
        meterOff();
        d.findViewById(R.id.button_sync_pt).performClick();
        // Passes only once no shown dialog is still open, so the failing sync must not leave a
        // progress dialog up.
        assertTrue(Host.until(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing), 10000, 100));
    }

    @Test
    public void resultScreenSyncsLeaveNoSubscriptionOnceTheScreenIsGone() throws Exception {
        // as in a new process, no subscriber is left on the app's detection subjects
        BiodyManagerApplication.currentDeviceDetectedObservable = PublishSubject.create();
        BiodyManagerApplication.deviceDetectedObservable = PublishSubject.create();
        Meter.Reading r = new Meter.Reading(2, 587, 531, 498, 476, 455, 71, 66, 63, 58, 52);
        meter(true, r);
        save("idNewPatient", "101");
        // The reading and patient the screen shows on open, in the same field encoding as an
        // upload.
        save("datatoShow", "{\"batteryLevel\":\"2\",\"z5\":\"0587\",\"a5\":\"1071\",\"z20\":\"0531\",\"a20\":\"1066\","
                + "\"z50\":\"0498\",\"a50\":\"1063\",\"z100\":\"0476\",\"a100\":\"1058\",\"z200\":\"0455\",\"a200\":\"1052\","
                + "\"newPatient\":{\"firstName\":\"Anna\",\"lastName\":\"Berg\",\"birthDate\":\"2001-06-15\"}}");
        Intent i = new Intent(Host.app(), DetailsNewPatient.class).putExtra("caller", "fromtheformActivity");
        // A controller is used so the screen can be torn down through its lifecycle below.
        ActivityController<DetailsNewPatient> c = Robolectric.buildActivity(DetailsNewPatient.class, i);
        // Registered as the front screen before setup, so its sync runs as in the foreground.
        Host.front(c.get());
        DetailsNewPatient d = c.setup().get();
        for (int n = 1; n <= 2; n++) {
            final int sent = n;
            d.findViewById(R.id.button_sync_pt).performClick();
            assertTrue(Host.until(() -> ApiServer.measurements(EMAIL).size() >= sent, 40000, 100));
            // Sets up the BLE meter again for the next round of the loop.
            bluetoothRestarted(n);
            Meter.ble(XPERT_NAME, XPERT_MAC, r);
        }
        // Destroying the screen must unsubscribe everything its two syncs subscribed.
        c.pause().stop().destroy();
        assertFalse(BiodyManagerApplication.currentDeviceDetectedObservable.hasObservers());
        assertFalse(BiodyManagerApplication.deviceDetectedObservable.hasObservers());
        // deviceConnectedObservable is not replaced above, so this checks the app's own instance.
        assertFalse(BiodyManagerApplication.deviceConnectedObservable.hasObservers());
    }
}
