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
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnoren.common.helpers.JsonFileHelper;
import com.pelnoren.common.helpers.PreferencesHelper;
import com.pelnoren.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import stub.api.ApiServer;
import stub.meter.Meter;

/** J13 upload the queue, J14 meter settings, J15 language, J16 log out, J17 help/contact, J19 pending reminder. */
public class MenuJobsTest extends SignedIn {

    @Before
    public void patient() {
        existingPatient();
    }

    // ---- the queue files, as the screens write them ----

    private static String reading(String head) {
        return "{" + head + "\"z5\":\"512\",\"a5\":\"6.2\",\"z20\":\"480\",\"a20\":\"5.8\",\"z50\":\"450\",\"a50\":\"4.5\","
                + "\"z100\":\"420\",\"a100\":\"5.0\",\"z200\":\"400\",\"a200\":\"4.5\"";
    }

    private static void queue(int measures, int rafale, int patients) {
        Context app = Host.app();
        StringBuilder m = new StringBuilder("[");
        for (int i = 0; i < measures; i++)
            m.append(i > 0 ? "," : "").append(reading("\"idPatient\":\"101\",\"namePatient\":\"Jeanne Dupont\","))
                    .append(",\"weightPatient\":\"64\",\"databx\":\"P\"}");
        if (measures > 0) JsonFileHelper.saveData(app, m.append("]").toString(), EMAIL + ".json");
        StringBuilder r = new StringBuilder("[");
        for (int i = 0; i < rafale; i++)
            r.append(i > 0 ? "," : "").append(reading("\"idPatient\":\"\",\"namePatient\":\"Tom " + i + "\",\"groupName\":\"Rowing A\","))
                    .append(",\"weightPatient\":\"70\",\"databx\":\"P\"}");
        if (rafale > 0) JsonFileHelper.saveData(app, r.append("]").toString(), EMAIL + "rafale.json");
        StringBuilder p = new StringBuilder("[");
        for (int i = 0; i < patients; i++)
            p.append(i > 0 ? "," : "").append(reading("\"newPatient\":{\"birthDate\":\"2001-02-03\",\"firstName\":\"Lea\",\"lastName\":\"Noel" + i
                    + "\",\"gender\":\"Female\",\"athletic\":1},\"patientId\":0,")).append(",\"weight\":\"58\",\"measurement\":{\"height\":\"165\",\"cupSize\":\"B\",\"weight\":\"58\"}}");
        if (patients > 0) JsonFileHelper.saveData(app, p.append("]").toString(), EMAIL + "newpatient.json");
    }

    private static boolean queued(String suffix) {
        return new File(Host.app().getFilesDir(), EMAIL + suffix).exists();
    }

    // ---- the toolbar menu and its popup, as the user reaches them ----

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** The options menu the action bar shows. */
    private static Menu menu(Activity activity) {
        Host.advance(50);
        return find(activity.getWindow().getDecorView(), Toolbar.class).getMenu();
    }

    private static String badge(Activity activity) {
        View badge = menu(activity).findItem(R.id.action_sync_cloud).getActionView();
        TextView count = badge.findViewById(R.id.menu_badge);
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
    }

    /** The list of the popup window last shown (the sync popup anchored on the badge). */
    @SuppressWarnings("unchecked")
    private static ListView popupList() throws Exception {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Object instance = global.getMethod("getInstance").invoke(null);
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> roots = (List<View>) views.get(instance);
        for (int i = roots.size() - 1; i >= 0; i--) {
            ListView list = find(roots.get(i), ListView.class);
            if (list != null) return list;
        }
        throw new AssertionError("no popup shown");
    }

    /** Taps the badge, then the popup's item id; returns the popup's first label (Sync offline (n)). */
    private static String pick(Activity activity, int id) throws Exception {
        activity.onOptionsItemSelected(menu(activity).findItem(R.id.action_sync_cloud));
        Host.settle(50);
        ListView list = popupList();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) list.getAdapter().getItem(i);
            if (item.getItemId() == id) {
                AdapterView.OnItemClickListener click = list.getOnItemClickListener();
                click.onItemClick(list, list.getChildAt(i), i, list.getAdapter().getItemId(i));
                Host.settle(100);
                return ((MenuItem) list.getAdapter().getItem(0)).getTitle().toString();
            }
        }
        throw new AssertionError("no popup item " + id);
    }

    private static void menuItem(Activity activity, int id) {
        activity.onOptionsItemSelected(menu(activity).findItem(id));
        Host.settle(100);
    }

    // ---- J13 ----

    @Test
    public void badgeCountsTheQueuedReadingsOfTheThreeFiles() throws Exception {
        ChoiceActivity home = Host.launch(ChoiceActivity.class, null);
        assertEquals("", badge(home));
        queue(2, 1, 1);
        home = Host.launch(ChoiceActivity.class, null);
        assertEquals("4", badge(home));
        assertEquals(text(R.string.action_Syncoffline) + " (4)", pick(home, R.id.action_help));
    }

    @Test
    public void syncOfflineUploadsTheQueueAndDeletesWhatWasSent() throws Exception {
        queue(1, 1, 1);
        PatientListActivity list = Host.launch(PatientListActivity.class, null);
        pick(list, R.id.action_Syncoffline);
        Host.settle(3000);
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
        ApiServer.dropAfter(1);
        pick(home, R.id.action_Syncoffline);
        Host.settle(3000);
        assertEquals("4", badge(home));
        ApiServer.dropAfter(3);
        pick(home, R.id.action_Syncoffline);
        Host.settle(3000);
        assertFalse(queued(".json"));
        assertEquals("2", badge(home));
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
        assertEquals(LoginActivity.class, Host.follow(4000, 0).getClass());
        assertTrue(queued(".json"));
        assertTrue(queued("newpatient.json"));
        assertEquals(0, ApiServer.measurements(EMAIL).size());
    }

    @Test
    public void syncOfflineTellsAnEmptyQueueNoTokenAndNoNetwork() throws Exception {
        RafaleActivity rafale = Host.launch(RafaleActivity.class, null);
        pick(rafale, R.id.action_Syncoffline);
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
        pick(activity, R.id.action_settings);
        Dialog types = ShadowDialog.getLatestDialog();
        types.findViewById(layout).performClick();
        Host.settle(100);
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle(100);
    }

    @Test
    public void settingsSavesTheModeAndAPairedMeterPickedInSpp() throws Exception {
        Meter.spp(BIA_NAME, BIA_MAC, new Meter.Reading(3, 512, 480, 450, 420, 400, 62, 58, 45, 50, 45));
        RafalebActivity group = Host.launch(RafalebActivity.class, new Intent(Host.app(), RafalebActivity.class).putExtra("groupName", "Rowing A"));
        choose(group, R.id.sppLayout);
        assertEquals("1", PreferencesHelper.get(group, "deviceType"));
        android.app.AlertDialog paired = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, paired.getListView().getAdapter().getCount());
        assertEquals(BIA_NAME + " \n" + BIA_MAC, paired.getListView().getAdapter().getItem(0).toString());
        shadowOf(paired).clickOnItem(0);
        assertEquals(BIA_MAC, PreferencesHelper.get(group, "macAddress"));
        assertEquals(BIA_NAME, PreferencesHelper.get(group, "deviceName"));
    }

    @Test
    public void settingsSppScanListsTheFoundMeterAndBleIsSavedAsZero() throws Exception {
        Meter.spp(BIA_NAME, BIA_MAC, new Meter.Reading(3, 512, 480, 450, 420, 400, 62, 58, 45, 50, 45));
        BluetoothActivity bluetooth = Host.launch(BluetoothActivity.class, null);
        choose(bluetooth, R.id.sppLayout);
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.settle(500);
        android.app.AlertDialog found = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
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
        choose(bluetooth, R.id.sppLayout);
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.settle(500);
        shadowOf((android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Meter.reset();
        // the second scan, with the meter out of range
        choose(bluetooth, R.id.sppLayout);
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.settle(500);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(BIA_MAC, PreferencesHelper.get(bluetooth, "macAddress"));
    }

    // ---- J15 ----

    /** The activity the system resumed last (a recreated screen is a new instance). */
    private static final Activity[] resumed = new Activity[1];

    private static void trackResumed() {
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
        menuItem(weight, R.id.action_langageel);
        assertEquals("el", PreferencesHelper.get(weight, "language"));
        assertTrue(weight.isDestroyed());
        Activity greek = resumed[0];
        assertEquals(WeightActivity.class, greek.getClass());
        assertTrue(Host.texts(greek).contains("Έναρξη μέτρησης"));
        // the upload path is /gr/api/v1/...: the stand-in answers 404 for "el"
        pick(greek, R.id.action_Syncoffline);
        Host.settle(2000);
        assertEquals(1, ApiServer.measurements(EMAIL).size());
        assertFalse(queued(".json"));
    }

    // ---- J16 ----

    @Test
    public void logOutConfirmedClearsTheSessionAndOpensLogin() throws Exception {
        PreferencesHelper.save(Host.app(), "deviceType", "1");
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
        DialogFragment help = (DialogFragment) ((FragmentActivity) form).getSupportFragmentManager().findFragmentByTag("HelpDialog");
        assertTrue(help.getDialog().isShowing());

        pick(form, R.id.action_contact);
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
        Host.app().sendBroadcast(new Intent(Host.app(), AlarmReceiver.class));
        Host.settle(100);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        queue(2, 1, 0);
        Host.app().sendBroadcast(new Intent(Host.app(), AlarmReceiver.class));
        Host.settle(100);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertEquals(1, all.size());
        assertEquals(text(R.string.notiffirsttext) + 3 + text(R.string.notifsecondtext), shadowOf(all.get(0)).getContentText().toString());
        Intent open = shadowOf(all.get(0).contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), open.getComponent().getClassName());
    }
}
