/*
 * Part of the start and test harness (start/), not the app: what Android and the phone would do
 * for the app, done in Robolectric: permissions granted, GPS on, Bluetooth on, the network up or
 * down, activities started as the app asks and the running task's top activity kept to the one in
 * front. Used by the start and the tests.
 */
package com.pelnoren.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

public final class Host {

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The phone as the app expects it: location granted and on, Bluetooth on, network as asked. */
    public static void up(boolean online) {
        Application app = app();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.POST_NOTIFICATIONS);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        online(online);
    }

    public static void online(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = online
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null;
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /** Creates, starts and resumes an activity, as the system does for a started intent. */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        if (intent == null) intent = new Intent(app(), type);
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        T activity = controller.get();
        front(activity);
        controller.setup();
        settle(100);
        return activity;
    }

    /** Keeps getRunningTasks(1) pointed at the activity in front. */
    public static void front(Activity activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app(), activity.getClass());
        task.baseActivity = task.topActivity;
        ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    /** Lets real time pass while the main looper runs what background threads post to it. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the app until the condition holds or timeout ms of real time have passed (the clock
     * moving step ms each turn); returns it.
     */
    public static boolean until(BooleanSupplier condition, long timeout, long step) {
        long end = System.currentTimeMillis() + timeout;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            settle(20);
            if (step > 0) advance(step);
        }
        return true;
    }

    /** Moves the main looper's clock on, running what was posted with a delay. */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The next activity the app started, or null. */
    public static Intent started() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /**
     * Runs the app until it starts another activity (within timeout ms of real time, the clock
     * moving step ms each turn), launches it as the system would and returns it; null if none.
     */
    @SuppressWarnings("unchecked")
    public static Activity follow(long timeout, long step) {
        long end = System.currentTimeMillis() + timeout;
        while (System.currentTimeMillis() < end) {
            settle(20);
            if (step > 0) advance(step);
            Intent next = started();
            if (next != null && next.getComponent() != null) {
                try {
                    Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                    return launch(type, next);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return null;
    }

    /** Every text shown in the activity's window (views, snackbars), one line each. */
    public static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
