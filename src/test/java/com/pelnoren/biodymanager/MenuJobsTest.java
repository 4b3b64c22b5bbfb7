/*
 * Tests the menu jobs shared across the app's screens: uploading the offline queue, choosing the
 * meter type and device, switching language, logging out, help and contact, and the reminder
 * alarm. Every test runs signed in with an existing patient. queue(a, b, c) fills the three
 * pending files, pick and menuItem press menu entries, and each test sets the server, meter and
 * network as it needs. The queue tests check what was uploaded, what stays on disk, the badge
 * count and the message shown.
 */
package com.pelnoren.biodymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.pelnoren.common.helpers.PreferencesHelper;
import com.pelnoren.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stub.api.ApiServer;
import stub.meter.Meter;

/** J13 upload the queue, J14 meter settings, J15 language, J16 log out, J17 help/contact, J19 pending reminder. */
public class MenuJobsTest extends SignedIn {

    @Before
    public void patient() {
        existingPatient();
    }

    private static void menuItem(Activity activity, int id) {
        // Calls the activity's menu handler with the item taken from its own menu, then lets
        // posted work run for 100 ms.
        activity.onOptionsItemSelected(menu(activity).findItem(id));
        Host.settle(100);
    }

    // ---- J13 ----

    @Test
    public void badgeCountsTheQueuedReadingsOfTheThreeFiles() throws Exception {
        ChoiceActivity home = Host.launch(ChoiceActivity.class, null);
        // With nothing queued the badge is empty rather than "0".
        assertEquals("", badge(home));
        queue(2, 1, 1);
        home = Host.launch(ChoiceActivity.class, null);
        // The badge sums all three files, so queue(2, 1, 1) shows "4"; the same count appears in
        // brackets after the sync title.
        assertEquals("4", badge(home));
        assertEquals(text(R.string.action_Syncoffline) + " (4)", pick(home, R.id.action_help));
    }

    @Test
    public void syncOfflineUploadsTheQueueAndDeletesWhatWasSent() throws Exception {
        queue(1, 1, 1);
        PatientListActivity list = Host.launch(PatientListActivity.class, null);
        pick(list, R.id.action_Syncoffline);
        Host.settle(3000);
        // One entry in each file gives three uploaded measurements. After success every file is
        // deleted, the success toast shows and the badge clears.
        assertEquals(3, ApiServer.measurements(EMAIL).size());
        assertEquals(4, ApiServer.patients(EMAIL).size());
        assertFalse(queued(".json"));
        assertFalse(queued("rafale.json"));
        assertFalse(queued("newpatient.json"));
        assertEquals(text(R.string.Sync_Success), ShadowToast.getTextOfLatestToast());
        assertEquals("", badge(list));
    }

    @Test
    public void syncOfflineKeepsAFileWhoseUploadDroppedMidwayAndSendsItLater() throws Exception {
        queue(2, 0, 2);
        ChoiceActivity home = Host.launch(ChoiceActivity.class, null);
        // With two readings and two new patients queued, and the server failing after its first
        // request, nothing is removed and the badge stays at 4.
        ApiServer.dropAfter(1);
        pick(home, R.id.action_Syncoffline);
        Host.settle(3000);
        assertEquals("4", badge(home));
        // Failing after three requests lets the two readings through and deletes their file; the
        // badge drops to 2 for the new patients still queued.
        ApiServer.dropAfter(3);
        pick(home, R.id.action_Syncoffline);
        Host.settle(3000);
        assertFalse(queued(".json"));
        assertEquals("2", badge(home));
        // A clean run then sends both new patients, bringing the server to 5.
        ApiServer.reset();
        pick(home, R.id.action_Syncoffline);
        Host.settle(3000);
        assertFalse(queued("newpatient.json"));
        assertEquals(5, ApiServer.patients(EMAIL).size());
    }

    @Test
    public void syncOfflineWithARefusedTokenKeepsTheQueueAndGoesToLogin() throws Exception {
        queue(1, 0, 1);
        PreferencesHelper.save(Host.app(), "token", "expired-token");
        ChoiceActivity home = Host.launch(ChoiceActivity.class, null);
        pick(home, R.id.action_Syncoffline);
        // A token the server refuses leads to login within 4 s, keeps both files and uploads
        // nothing.
        assertEquals(LoginActivity.class, Host.follow(4000, 0).getClass());
        assertTrue(queued(".json"));
        assertTrue(queued("newpatient.json"));
        assertEquals(0, ApiServer.measurements(EMAIL).size());
    }

    @Test
    public void syncOfflineTellsAnEmptyQueueNoTokenAndNoNetwork() throws Exception {
        RafaleActivity rafale = Host.launch(RafaleActivity.class, null);
        pick(rafale, R.id.action_Syncoffline);
        // Three refusals in turn: an empty queue, an empty token with one reading queued, and no
        // network with a valid token; each shows its own message.
        assertTrue(Host.texts(rafale).contains(text(R.string.no_mes_tosent)));

        queue(1, 0, 0);
        PreferencesHelper.save(Host.app(), "token", "");
        rafale = Host.launch(RafaleActivity.class, null);
        pick(rafale, R.id.action_Syncoffline);
        assertTrue(Host.texts(rafale).contains(text(R.string.connectplz)));

        Host.online(false);
        PreferencesHelper.save(Host.app(), "token", "test-token-alice");
        rafale = Host.launch(RafaleActivity.class, null);
        pick(rafale, R.id.action_Syncoffline);
        assertTrue(Host.texts(rafale).contains(text(R.string.Con_to_sync)));
        assertTrue(queued(".json"));
        assertEquals(0, ApiServer.measurements(EMAIL).size());
    }

    // ---- J14 ----

    private static void choose(Activity activity, int layout) throws Exception {
        // Opens settings, taps a meter type in the chooser and confirms with the positive button;
        // each settle lets the next dialog appear.
        pick(activity, R.id.action_settings);
        Dialog types = ShadowDialog.getLatestDialog();
        types.findViewById(layout).performClick();
        Host.settle(100);
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle(100);
    }

    /** Settings, SPP, then a scan in place of the paired list; returns the dialog the search ends on. */
    private static android.app.AlertDialog sppScan(Activity activity) throws Exception {
        // Choosing SPP opens the paired list; its negative button starts a scan, and the latest
        // dialog after 500 ms is the scan result.
        choose(activity, R.id.sppLayout);
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.settle(500);
        return (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void settingsSavesTheModeAndAPairedMeterPickedInSpp() throws Exception {
        Meter.spp(BIA_NAME, BIA_MAC, new Meter.Reading(3, 512, 480, 450, 420, 400, 62, 58, 45, 50, 45));
        RafalebActivity group = Host.launch(RafalebActivity.class, new Intent(Host.app(), RafalebActivity.class).putExtra("groupName", "Rowing A"));
        choose(group, R.id.sppLayout);
        // SPP is stored as "1"; BLE is stored as "0", as the scan test shows.
        assertEquals("1", PreferencesHelper.get(group, "deviceType"));
        android.app.AlertDialog paired = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, paired.getListView().getAdapter().getCount());
        // Paired entries show the name, a space, a newline and the address; scanned entries have
        // no space before the newline.
        assertEquals(BIA_NAME + " \n" + BIA_MAC, paired.getListView().getAdapter().getItem(0).toString());
        shadowOf(paired).clickOnItem(0);
        // Picking an entry stores both the address and the name.
        assertEquals(BIA_MAC, PreferencesHelper.get(group, "macAddress"));
        assertEquals(BIA_NAME, PreferencesHelper.get(group, "deviceName"));
    }

    @Test
    public void settingsSppScanListsTheFoundMeterAndBleIsSavedAsZero() throws Exception {
        Meter.spp(BIA_NAME, BIA_MAC, new Meter.Reading(3, 512, 480, 450, 420, 400, 62, 58, 45, 50, 45));
        BluetoothActivity bluetooth = Host.launch(BluetoothActivity.class, null);
        android.app.AlertDialog found = sppScan(bluetooth);
        assertEquals(BIA_NAME + "\n" + BIA_MAC, found.getListView().getAdapter().getItem(0).toString());
        shadowOf(found).clickOnItem(0);
        assertEquals(BIA_MAC, PreferencesHelper.get(bluetooth, "macAddress"));

        choose(bluetooth, R.id.bleLayout);
        assertEquals("0", PreferencesHelper.get(bluetooth, "deviceType"));
    }

    @Test
    public void settingsSppScanFindingNothingAfterAFindClosesTheSearch() throws Exception {
        Meter.spp(BIA_NAME, BIA_MAC, new Meter.Reading(3, 512, 480, 450, 420, 400, 62, 58, 45, 50, 45));
        BluetoothActivity bluetooth = Host.launch(BluetoothActivity.class, null);
        shadowOf(sppScan(bluetooth)).clickOnItem(0);
        // The meter is removed after the first scan has picked it, so the second scan finds
        // nothing; the search closes and the saved address stays.
        Meter.reset();
        // the second scan, with the meter out of range
        sppScan(bluetooth);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(BIA_MAC, PreferencesHelper.get(bluetooth, "macAddress"));
    }

    // ---- J15 ----

    /** The activity the system resumed last (a recreated screen is a new instance). */
    private static final Activity[] resumed = new Activity[1];

    private static void trackResumed() {
        // Records each resumed activity and leaves the other callbacks empty; the callback stays
        // registered on the app.
        Host.app().registerActivityLifecycleCallbacks(new android.app.Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity a) { resumed[0] = a; }
            @Override public void onActivityCreated(Activity a, android.os.Bundle b) { }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, android.os.Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { }
        });
    }

    @Test
    public void languageIsSavedTheScreenRecreatedAndLaterApiPathsUseIt() throws Exception {
        queue(1, 0, 0);
        WeightActivity weight = Host.launch(WeightActivity.class, null);
        trackResumed();
        // Choosing Greek saves "el" and recreates the screen: the old instance is destroyed and
        // the resumed one shows Greek text.
        menuItem(weight, R.id.action_langageel);
        assertEquals("el", PreferencesHelper.get(weight, "language"));
        assertTrue(weight.isDestroyed());
        Activity greek = resumed[0];
        assertEquals(WeightActivity.class, greek.getClass());
        assertTrue(Host.texts(greek).contains("Έναρξη μέτρησης"));
        // the upload path is /gr/api/v1/...: the stand-in answers 404 for "el"
        pick(greek, R.id.action_Syncoffline);
        Host.settle(2000);
        // The upload still succeeds after the switch, and the queued reading leaves the device.
        assertEquals(1, ApiServer.measurements(EMAIL).size());
        assertFalse(queued(".json"));
    }

    // ---- J16 ----

    @Test
    public void logOutConfirmedClearsTheSessionAndOpensLogin() throws Exception {
        PreferencesHelper.save(Host.app(), "deviceType", "1");
        // A meter frame built from fixed-width fields and passed as a Bluetooth result, so
        // DetailsActivity opens with data.
        String frame = "P0000" + "3" + "000" + "0512" + "0062" + "0480" + "0058" + "0450" + "0045" + "0420" + "0050" + "0400" + "0045";
        DetailsActivity details = Host.launch(DetailsActivity.class, new Intent(Host.app(), DetailsActivity.class)
                .putExtra("caller", "fromBluetoothtoform").putExtra("biodydatable", frame));
        pick(details, R.id.action_logout);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("test-token-alice", PreferencesHelper.get(Host.app(), "token"));
        assertNull(Host.started());
        pick(details, R.id.action_logout);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle(100);
        // Confirming empties six session and patient keys, opens login and finishes the screen.
        for (String key : new String[]{"token", "emailUser", "weightPatient", "idPatient", "patientName", "isConnected"})
            assertEquals(key, "", PreferencesHelper.get(Host.app(), key));
        assertEquals(LoginActivity.class.getName(), Host.started().getComponent().getClassName());
        assertTrue(details.isFinishing());
    }

    // ---- J17 ----

    @Test
    public void helpShowsItsDialogAndContactOpensTheUrlOrTellsOffline() throws Exception {
        PatientFormActivity form = Host.launch(PatientFormActivity.class, null);
        pick(form, R.id.action_help);
        // Help is a dialog fragment, found by its "HelpDialog" tag.
        DialogFragment help = (DialogFragment) ((FragmentActivity) form).getSupportFragmentManager().findFragmentByTag("HelpDialog");
        assertTrue(help.getDialog().isShowing());

        pick(form, R.id.action_contact);
        // Online, contact starts a view intent for the contact page; offline it starts nothing and
        // shows a message.
        Intent browser = Host.started();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.contact.example/nous-contacter/", browser.getDataString());

        Host.online(false);
        pick(form, R.id.action_contact);
        assertNull(Host.started());
        assertTrue(Host.texts(form).contains(text(R.string.Tsck_off)));
    }

    // ---- J19 ----

    @Test
    public void alarmCountsTheQueuedReadingsAndNotifiesWithLoginBehind() {
        NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // With an empty queue the alarm posts no notification.
        Host.app().sendBroadcast(new Intent(Host.app(), AlarmReceiver.class));
        Host.settle(100);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        queue(2, 1, 0);
        Host.app().sendBroadcast(new Intent(Host.app(), AlarmReceiver.class));
        Host.settle(100);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertEquals(1, all.size());
        // queue(2, 1, 0) gives 3 queued readings, and the notification text puts that 3 between
        // its two strings; tapping the notification opens login.
        assertEquals(text(R.string.notiffirsttext) + 3 + text(R.string.notifsecondtext), shadowOf(all.get(0)).getContentText().toString());
        Intent open = shadowOf(all.get(0).contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), open.getComponent().getClassName());
    }
}
