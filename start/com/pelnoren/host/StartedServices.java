/*
 * Part of the start and test harness (start/), not the app: what Android does with the app's own
 * services, which plain Robolectric only records. A started service (startService /
 * startForegroundService) is created once and gets onStartCommand, and a bindService with its
 * intent receives its binder. A bind without BIND_AUTO_CREATE to a service that is not running
 * waits, and connects when the service is started (Robolectric would call onServiceConnected at
 * once with a null binder). BleActivity binds BioManagerBleService this way.
 */
package com.pelnoren.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class StartedServices extends ShadowContextImpl {

    private static Application owner;
    private static final Map<ComponentName, ServiceController<? extends Service>> running = new HashMap<>();
    private static final List<Waiting> waiting = new ArrayList<>();
    private static int startId;

    /** A bind that waits for its service to be started. */
    private static final class Waiting {
        final StartedServices context;
        final Intent intent;
        final ServiceConnection connection;
        final int flags;

        Waiting(StartedServices context, Intent intent, ServiceConnection connection, int flags) {
            this.context = context;
            this.intent = intent;
            this.connection = connection;
            this.flags = flags;
        }
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        ComponentName name = super.startService(service);
        if (own(service)) {
            controller(service).startCommand(0, ++startId);
            connectWaiting(service.getComponent());
        }
        return name;
    }

    @Implementation
    @Override
    protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
        if (own(service)) {
            synchronized (StartedServices.class) {
                if ((flags & Context.BIND_AUTO_CREATE) == 0 && !running.containsKey(service.getComponent())) {
                    waiting.add(new Waiting(this, service, connection, flags));
                    return true;
                }
            }
            controller(service);
        }
        return super.bindService(service, connection, flags);
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        synchronized (StartedServices.class) {
            if (waiting.removeIf(w -> w.connection == connection)) return;
        }
        super.unbindService(connection);
    }

    /** True for an explicit intent to a service of the running test's application. */
    private static synchronized boolean own(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = intent.getComponent();
        if (app == null || name == null || !app.getPackageName().equals(name.getPackageName())) return false;
        if (owner != app) {
            owner = app;
            running.clear();
            waiting.clear();
        }
        return true;
    }

    /** The service's controller, creating the service and offering its binder on first use. */
    private static synchronized ServiceController<? extends Service> controller(Intent intent) {
        ComponentName name = intent.getComponent();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            Class<? extends Service> type;
            try {
                type = Class.forName(name.getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            controller = Robolectric.buildService(type, intent).create();
            running.put(name, controller);
            shadowOf(owner).setComponentNameAndServiceForBindServiceForIntent(intent, name,
                    controller.get().onBind(intent));
        }
        return controller;
    }

    private static void connectWaiting(ComponentName name) {
        List<Waiting> ready = new ArrayList<>();
        synchronized (StartedServices.class) {
            for (Waiting w : waiting) if (name.equals(w.intent.getComponent())) ready.add(w);
            waiting.removeAll(ready);
        }
        for (Waiting w : ready) w.context.bindNow(w);
    }

    private void bindNow(Waiting w) {
        super.bindService(w.intent, w.connection, w.flags);
    }
}
