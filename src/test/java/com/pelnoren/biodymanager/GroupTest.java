/*
 * Drives the group-measurement screens end to end inside the test host: RafaleActivity takes a
 * group name and, once the name is accepted, hands over to RafalebActivity, which stores one
 * reading per person in the account's rafale file and uploads the whole file with "sync all". Each
 * test sets up the meter and the API server. It then uses nameGroup, groupScreen, measure and
 * syncAll to press the same buttons a user would, and checks the saved JSON records, what the
 * server received and the preferences. groupScreen has to run before measure or syncAll, since it
 * stores the group name that the screen and label rely on.
 */
package com.pelnoren.biodymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnoren.common.helpers.JsonFileHelper;
import com.pelnoren.common.helpers.PreferencesHelper;
import com.pelnoren.host.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stub.api.ApiServer;
import stub.meter.Meter;

/** J11 name a group (RafaleActivity), J12 measure a group (RafalebActivity). */
public class GroupTest extends SignedIn {

    /**
     * Group name shared by every record the helpers create, so label and all groupName checks
     * compare against it.
     */
    private static final String GROUP = "Rowing Club A";
    /**
     * The queue file is kept per account: the signed-in email followed by "rafale.json", under the
     * app's files directory.
     */
    private static final String RAFALE = EMAIL + "rafale.json";

    /**
     * Rebuilds the counter text RafalebActivity shows; label(GROUP, 2), for example, gives the
     * patient_grp string, then " *Rowing Club A* : 2 ", then the mes_made string.
     */
    private static String label(String group, int n) {
        return text(R.string.patient_grp) + " *" + group + "* : " + n + " " + text(R.string.mes_made);
    }

    /**
     * Launches the naming screen with no intent, types the name and presses next; the caller
     * decides whether to wait for a following screen.
     */
    private static RafaleActivity nameGroup(String name) {
        RafaleActivity rafale = Host.launch(RafaleActivity.class, null);
        ((EditText) rafale.findViewById(R.id.groupname)).setText(name);
        rafale.findViewById(R.id.nextmoderafale).performClick();
        return rafale;
    }

    @Test
    public void acceptedGroupNameIsSavedAndOpensGroupMeasuring() {
        nameGroup(GROUP);
        // Waits up to 5 s for the next activity; getting null here would mean the name was
        // refused.
        Activity next = Host.follow(5000, 0);
        assertEquals(RafalebActivity.class, next.getClass());
        // The group screen arrives with the "testsave" extra set to the string "false", the same
        // value groupScreen puts in by hand.
        assertEquals("false", next.getIntent().getStringExtra("testsave"));
        // An accepted name is kept in preferences, where the group screen reads it.
        assertEquals(GROUP, PreferencesHelper.get(next, "groupName"));
        // A new group starts at zero readings.
        assertTrue(Host.texts(next).contains(label(GROUP, 0)));
    }

    @Test
    public void emptyOfflineOrTakenGroupNameIsTold() {
        // An empty name is refused on the spot with the required-field error, before any network
        // check.
        RafaleActivity rafale = nameGroup("");
        assertEquals(text(R.string.error_field_required), ((EditText) rafale.findViewById(R.id.groupname)).getError().toString());

        // Offline the name cannot be checked, so the screen shows the network message and stays.
        Host.online(false);
        rafale = nameGroup(GROUP);
        // The settle gives the message time to reach the view before texts reads it.
        Host.settle(300);
        assertTrue(Host.texts(rafale).contains(text(R.string.chek_grpname_net)));

        Host.online(true);
        // The server refuses this name as taken; follow returning null within 3 s shows that no
        // screen was started.
        rafale = nameGroup("Rugby U18 - March");
        assertNull(Host.follow(3000, 0));
        assertTrue(Host.texts(rafale).contains(text(R.string.gpr_name_false)));
        // A refused name leaves the stored group name empty.
        assertEquals("", PreferencesHelper.get(rafale, "groupName"));
    }

    /**
     * Opens the group screen directly, skipping the naming step; the group name is saved first
     * because the screen reads it from preferences when it starts.
     */
    private static RafalebActivity groupScreen() {
        save("groupName", GROUP);
        Intent intent = new Intent(Host.app(), RafalebActivity.class);
        intent.putExtra("testsave", "false");
        return Host.launch(RafalebActivity.class, intent);
    }

    /** Types a person, presses Sync and runs the app until the label shows n readings (40 s at most). */
    private static void measure(RafalebActivity screen, String name, String weight, int n) {
        ((EditText) screen.findViewById(R.id.idpatientrafale)).setText(name);
        ((EditText) screen.findViewById(R.id.weightRafale)).setText(weight);
        // Sync starts a meter reading, and the counter only changes once that reading has arrived
        // and been stored.
        screen.findViewById(R.id.syncrafale).performClick();
        TextView count = screen.findViewById(R.id.textView2);
        // Polls every 100 ms, for 40 s at most, until the counter shows n readings.
        Host.until(() -> label(GROUP, n).equals(count.getText().toString()), 40000, 100);
        // The extra settle and the second assertion check that the counter stays at n and does not
        // tick past it.
        Host.settle(200);
        assertEquals(label(GROUP, n), count.getText().toString());
    }

    /** Presses "sync all" and runs the app until the Results button shows (20 s at most). */
    private static void syncAll(RafalebActivity screen) {
        screen.findViewById(R.id.syncrafaletotale).performClick();
        // The Results button turning visible marks the end of the upload.
        Host.until(() -> screen.findViewById(R.id.buttonResultrafale).getVisibility() == View.VISIBLE, 20000, 0);
    }

    /**
     * Reads the whole queue file back as one JSON array.
     */
    private static JSONArray records() throws Exception {
        return new JSONArray(JsonFileHelper.getData(Host.app(), RAFALE));
    }

    @Test
    public void sppReadingsAreStoredCountedAndUploadedAllTogether() throws Exception {
        // The first argument picks SPP (false) or BLE (true); the reading is what the meter
        // returns on the next sync.
        meter(false, new Meter.Reading(3, 512, 480, 450, 420, 400, 62, 58, 45, 50, 41));
        RafalebActivity screen = groupScreen();

        measure(screen, "Tom Weber", "72,5", 1);
        // A second SPP meter with another reading replaces the first before the second person is
        // measured.
        Meter.spp("BIA-0042", "00:1A:7D:DA:71:13", new Meter.Reading(2, 610, 570, 530, 500, 470, 70, 66, 60, 55, 50));
        measure(screen, "Lea Braun", "58", 2);
        JSONArray saved = records();
        assertEquals(2, saved.length());
        JSONObject first = saved.getJSONObject(0);
        assertEquals("Tom Weber", first.getString("namePatient"));
        assertEquals(GROUP, first.getString("groupName"));
        assertEquals("72,5", first.getString("weightPatient"));
        // Stored values are fixed-width strings: each z value is padded to four digits (512
        // becomes "0512"), and each a value is stored as 1000 plus the reading's figure (62
        // becomes "1062", 41 becomes "1041").
        assertEquals("0512", first.getString("z5"));
        assertEquals("1062", first.getString("a5"));
        assertEquals("1041", first.getString("a200"));
        assertEquals("0610", saved.getJSONObject(1).getString("z5"));

        // On upload the server gets both records in queue order, with keys renamed: namePatient
        // becomes patientName and weightPatient becomes weight.
        syncAll(screen);
        List<?> sent = ApiServer.measurements(EMAIL);
        assertEquals(2, sent.size());
        JSONObject tom = new JSONObject(sent.get(0).toString());
        assertEquals("Tom Weber", tom.getString("patientName"));
        assertEquals(GROUP, tom.getString("groupName"));
        assertEquals("0450", tom.getString("z50"));
        assertEquals("58", new JSONObject(sent.get(1).toString()).getString("weight"));
        // A fully sent queue file is deleted and the counter falls back to zero.
        assertFalse(new File(Host.app().getFilesDir(), RAFALE).exists());
        assertTrue(Host.texts(screen).contains(label(GROUP, 0)));

        // Results opens the web results page, with the count just sent in the query and the
        // session token at the end of the URL.
        screen.findViewById(R.id.buttonResultrafale).performClick();
        String url = Host.started().getDataString();
        assertTrue(url, url.startsWith("https://service.example/#/app/patient-manager/measurements?"));
        assertTrue(url, url.contains("measurementsCount=2&"));
        assertTrue(url, url.endsWith("&token=test-token-alice"));
    }

    @Test
    public void bleReadingIsStoredAndCounted() throws Exception {
        // Same flow over BLE: the third z value, 498, is stored as z50 "0498", and the last a
        // value, 52, is stored as a200 "1052".
        meter(true, new Meter.Reading(2, 587, 531, 498, 476, 455, 71, 66, 63, 58, 52));
        RafalebActivity screen = groupScreen();

        measure(screen, "Nina Roth", "64", 1);
        JSONObject r = records().getJSONObject(0);
        assertEquals("Nina Roth", r.getString("namePatient"));
        assertEquals("64", r.getString("weightPatient"));
        assertEquals("0587", r.getString("z5"));
        assertEquals("1071", r.getString("a5"));
        assertEquals("0498", r.getString("z50"));
        assertEquals("1052", r.getString("a200"));

        bluetoothRestarted(1);
        Meter.ble("XPERT-0017", "C4:7C:8D:6A:11:02", new Meter.Reading(3, 432, 401, 377, 356, 340, 68, 63, 59, 54, 49));
        measure(screen, "Paul Graf", "81.5", 2);
        r = records().getJSONObject(1);
        assertEquals("Paul Graf", r.getString("namePatient"));
        assertEquals("0432", r.getString("z5"));
        // a50 is the third a value of the reading: 59 is stored as "1059".
        assertEquals("1059", r.getString("a50"));
        bluetoothRestarted(2);
    }

    @Test
    public void syncAllSendsEachRecordUnderItsOwnGroup() throws Exception {
        // This queued record belongs to another group, so the upload must send it under "Old
        // Group" and not under the group the screen was opened with.
        JSONObject old = new JSONObject().put("idPatient", "").put("namePatient", "Ida Berg").put("groupName", "Old Group")
                .put("z5", "0500").put("a5", "1060").put("z20", "0480").put("a20", "1058").put("z50", "0450")
                .put("a50", "1055").put("z100", "0420").put("a100", "1050").put("z200", "0400").put("a200", "1045")
                .put("weightPatient", "60").put("databx", "/BIA03 66050010600480105804501055042010500400104R");
        // Writes the queue file directly, so the screen starts with one pending record and no
        // meter is needed.
        JsonFileHelper.saveData(Host.app(), new JSONArray().put(old).toString(), RAFALE);
        RafalebActivity screen = groupScreen();
        syncAll(screen);
        List<?> sent = ApiServer.measurements(EMAIL);
        assertEquals(1, sent.size());
        assertEquals("Old Group", new JSONObject(sent.get(0).toString()).getString("groupName"));
        assertFalse(new File(Host.app().getFilesDir(), RAFALE).exists());
    }

    @Test
    public void weightRulesBlockTheReadingAndNoMeterOpensTheChooser() throws Exception {
        RafalebActivity screen = groupScreen();
        EditText weight = screen.findViewById(R.id.weightRafale);
        // Each pair is a typed weight and its expected error. An empty or non-numeric entry ("7O"
        // ends in a letter) gets the generic error. 13.9 and 250,5 parse as numbers but fall
        // outside the allowed range. Because 250 is accepted below, the upper bound includes 250,
        // and a comma works as the decimal separator.
        String[][] cases = {{"", text(R.string.error)}, {"7O", text(R.string.error)},
                {"13.9", text(R.string.weight_alert)}, {"250,5", text(R.string.weight_alert)}};
        // With both fields empty, the name check fails first and focus moves on to the weight
        // field.
        screen.findViewById(R.id.syncrafale).performClick();
        assertEquals(text(R.string.error_field_required),
                ((EditText) screen.findViewById(R.id.idpatientrafale)).getError().toString());
        assertTrue(weight.hasFocus());
        for (String[] c : cases) {
            ((EditText) screen.findViewById(R.id.idpatientrafale)).setText("Tom Weber");
            weight.setText(c[0]);
            screen.findViewById(R.id.syncrafale).performClick();
            assertEquals(c[0], c[1], weight.getError().toString());
            // A blocked attempt starts no other screen.
            assertNull(Host.started());
        }

        // A valid weight with no meter set up opens BluetoothActivity, tagged with the caller
        // extra; the name and weight are saved to preferences, and nothing is written to the queue
        // yet.
        weight.setText("250");
        screen.findViewById(R.id.syncrafale).performClick();
        Intent chooser = Host.started();
        assertEquals(BluetoothActivity.class.getName(), chooser.getComponent().getClassName());
        assertEquals("fromRafaleActivity", chooser.getStringExtra("caller"));
        assertEquals("Tom Weber", PreferencesHelper.get(screen, "idPatientName"));
        assertEquals("250", PreferencesHelper.get(screen, "weightpatientsave"));
        assertFalse(new File(Host.app().getFilesDir(), RAFALE).exists());
    }

    @Test
    public void newGroupItemOpensGroupNaming() {
        RafalebActivity screen = groupScreen();
        // The new-group menu item goes back to the naming step.
        org.robolectric.Shadows.shadowOf(screen).clickMenuItem(R.id.action_newgrp);
        assertEquals(RafaleActivity.class.getName(), Host.started().getComponent().getClassName());
    }

    // ---- the queue, the menu and its popup, as the user reaches them ----

    /** n group records, as RafalebActivity appends them to the rafale file. */
    private static void queueRecords(int n) throws Exception {
        // Builds n records that differ only in name, in the key layout RafalebActivity writes, and
        // overwrites the queue file with them.
        JSONArray a = new JSONArray();
        for (int i = 0; i < n; i++)
            a.put(new JSONObject().put("idPatient", "").put("namePatient", "Tom " + i).put("groupName", GROUP)
                    .put("z5", "0500").put("a5", "1060").put("z20", "0480").put("a20", "1058").put("z50", "0450")
                    .put("a50", "1055").put("z100", "0420").put("a100", "1050").put("z200", "0400").put("a200", "1045")
                    .put("weightPatient", "60").put("databx", "/BIA03 66050010600480105804501055042010500400104R"));
        JsonFileHelper.saveData(Host.app(), a.toString(), RAFALE);
    }

    @Test
    public void syncAllKeepsTheRecordsWhenTheNetworkDropsMidway() throws Exception {
        queueRecords(3);
        RafalebActivity screen = groupScreen();
        // The server fails after its first request, so the upload stops partway through the three
        // records.
        ApiServer.dropAfter(1);
        screen.findViewById(R.id.syncrafaletotale).performClick();
        // The progress dialog closing marks the end of the failed attempt; all three records must
        // still be queued.
        Host.until(() -> !ShadowDialog.getLatestDialog().isShowing(), 20000, 0);
        assertEquals(3, records().length());

        // After the reset, the retry sends all three and deletes the file.
        ApiServer.reset();
        syncAll(screen);
        assertEquals(3, ApiServer.measurements(EMAIL).size());
        assertFalse(queued("rafale.json"));
    }

    @Test
    public void syncOfflineKeepsEachFileUntilAllOfItWasSent() throws Exception {
        // Three rounds run from both screens, resetting the server each time. With dropAfter(1)
        // the group file is kept whole. With dropAfter(3) its two records go through and the
        // failure falls on the new-patient file, which keeps both entries. A last clean sync adds
        // the two patients.
        for (Class<? extends Activity> type : List.of(RafaleActivity.class, RafalebActivity.class)) {
            ApiServer.reset();
            queueRecords(2);
            queue(0, 0, 2);
            Activity screen = type == RafaleActivity.class ? Host.launch(RafaleActivity.class, null) : groupScreen();
            ApiServer.dropAfter(1);
            syncOffline(screen);
            assertTrue(type.getSimpleName(), queued("rafale.json"));
            assertEquals(2, records().length());
            assertTrue(queued("newpatient.json"));

            ApiServer.reset();
            ApiServer.dropAfter(3);
            syncOffline(screen);
            assertFalse(queued("rafale.json"));
            assertTrue(type.getSimpleName(), queued("newpatient.json"));
            assertEquals(2, new JSONArray(JsonFileHelper.getData(Host.app(), EMAIL + "newpatient.json")).length());

            ApiServer.reset();
            // The server's patient count is taken first, so the check does not depend on how many
            // patients the setup created.
            int known = ApiServer.patients(EMAIL).size();
            syncOffline(screen);
            assertEquals(known + 2, ApiServer.patients(EMAIL).size());
            assertFalse(queued("newpatient.json"));
        }
    }

    /** How many observers a subject of the application has now. */
    private static int observers(Object subject) throws Exception {
        // Reads the private "subscribers" field, which holds an AtomicReference to an array; the
        // array's length is the number of current subscribers.
        Field f = subject.getClass().getDeclaredField("subscribers");
        f.setAccessible(true);
        return ((Object[]) ((AtomicReference<?>) f.get(subject)).get()).length;
    }

    /**
     * Sums the subscribers of the application's three device observables.
     */
    private static int bleObservers() throws Exception {
        return observers(BiodyManagerApplication.currentDeviceDetectedObservable)
                + observers(BiodyManagerApplication.deviceDetectedObservable)
                + observers(BiodyManagerApplication.deviceConnectedObservable);
    }

    @Test
    public void bleSyncPressesDoNotPileUpSubscriptions() throws Exception {
        meter(true, new Meter.Reading(2, 587, 531, 498, 476, 455, 71, 66, 63, 58, 52));
        RafalebActivity screen = groupScreen();
        measure(screen, "Nina Roth", "64", 1);
        // Counted after the first BLE reading; if each Sync press added subscriptions without
        // dropping the old ones, the count after the second reading would be higher.
        int first = bleObservers();
        bluetoothRestarted(1);
        measure(screen, "Paul Graf", "81.5", 2);
        assertEquals(first, bleObservers());
    }
}
