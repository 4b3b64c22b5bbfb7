package com.pelnoren.biodymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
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
import com.pelnoren.host.AppRunner;
import com.pelnoren.host.Host;

import io.reactivex.subjects.PublishSubject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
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

    // ---- the queue files, as the screens write them, and the menu badge's popup, as the user reaches them ----

    private static String reading(String head) {
        return "{" + head + "\"z5\":\"512\",\"a5\":\"6.2\",\"z20\":\"480\",\"a20\":\"5.8\",\"z50\":\"450\",\"a50\":\"4.5\","
                + "\"z100\":\"420\",\"a100\":\"5.0\",\"z200\":\"400\",\"a200\":\"4.5\"";
    }

    protected static void queue(int measures, int rafale, int patients) {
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

    protected static boolean queued(String suffix) {
        return new File(Host.app().getFilesDir(), EMAIL + suffix).exists();
    }

    protected static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** The options menu the action bar shows. */
    protected static Menu menu(Activity activity) {
        Host.advance(50);
        return find(activity.getWindow().getDecorView(), Toolbar.class).getMenu();
    }

    protected static String badge(Activity activity) {
        View badge = menu(activity).findItem(R.id.action_sync_cloud).getActionView();
        TextView count = badge.findViewById(R.id.menu_badge);
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
    }

    /** The list of the popup window last shown (the sync popup anchored on the badge). */
    @SuppressWarnings("unchecked")
    protected static ListView popupList() throws Exception {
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
    protected static String pick(Activity activity, int id) throws Exception {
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

    /** Taps the badge, then "Sync offline" in its popup, and runs the app until the upload is over. */
    protected static void syncOffline(Activity activity) throws Exception {
        pick(activity, R.id.action_Syncoffline);
        Host.until(() -> !ShadowDialog.getLatestDialog().isShowing(), 20000, 0);
    }

    /** The API stand-in's state, read as org.json (its Gson classes are not the sandbox's). */
    protected static List<JSONObject> json(List<?> items) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (Object o : items) out.add(new JSONObject(o.toString()));
        return out;
    }
}
