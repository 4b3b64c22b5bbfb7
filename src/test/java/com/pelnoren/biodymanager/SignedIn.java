package com.pelnoren.biodymanager;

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
    }

    @After
    public void down() {
        Meter.reset();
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
