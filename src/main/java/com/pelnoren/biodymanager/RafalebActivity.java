/*
 * Runs a screen that takes measurements for a group, one patient after another, and stores them on
 * the device. When the sync button is pressed, the patient name and weight are checked and saved
 * to preferences. The stored device type then chooses the path. Type "1" opens an RFCOMM socket on
 * a ConnectingThread that sends "P" and saves the reply as "biodydata". Type "0" starts a BLE scan
 * and subscribes to application-wide observables that decide when to connect. Once a reading is
 * available, stockageMesure cuts it into five impedance/phase pairs, and rafableCallback appends
 * one JSON record to "<email>rafale.json". RafaleAsync uploads that file, and AsyncOfflines
 * uploads it together with the offline-measurement and new-patient files, deleting files according
 * to the HTTP codes. Many boolean fields act as one-shot gates shared by these callbacks, so their
 * reset points matter.
 */
package com.pelnoren.biodymanager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.androidadvance.topsnackbar.TSnackbar;
import com.pelnoren.biodymanager.ble.module.base.BleService;
import com.pelnoren.biodymanager.ble.module.bioManager.BioManagerBleService;
import com.pelnoren.biodymanager.ble.ui.BleActivity;
import com.pelnoren.common.callbacks.BluetoothActionCallback;
import com.pelnoren.common.data.Measurement;
import com.pelnoren.common.helpers.FileHelper;
import com.pelnoren.common.helpers.JsonFileHelper;
import com.pelnoren.common.helpers.LanguageHelper;
import com.pelnoren.common.helpers.PreferencesHelper;
import com.google.gson.Gson;
import com.mikepenz.actionitembadge.library.ActionItemBadge;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A Rafalleb Activity
 */

public class RafalebActivity extends BleActivity {

    /**
     * Filled from the "emailUser" preference in stockageMesure. countMesure builds its file path
     * from this field, so that path reflects the address that stockageMesure loaded last.
     */
    String emailUser;
    /**
     * Text of the patient field. The sync click saves it under the "idPatientName" preference, and
     * stockageMesure reads it back from there, so the stored record takes the preference value
     * rather than this field.
     */
    String idPatientName;
    /**
     * Raw weight text, before it is turned into a float. The same preference round trip applies,
     * and the record stores this text, not the parsed number.
     */
    String weightpatientsave;
    /**
     * Written as "idPatient" into every record that rafableCallback builds.
     */
    String patientidNull = "";
    String testfromwhichActv = "";
    /**
     * The stored device type: "1" selects the classic RFCOMM path and "0" the BLE path. Each
     * branch reads it again from preferences before using it.
     */
    private String deviceType;
    /**
     * The results button starts hidden. A fully successful RafaleAsync shows it and hides the
     * server-sync button.
     */
    Button synchMesureRafale, seeResultsRafale, synchMesureRafaleToServer;
    EditText idPatientRafale, poidPatientRafale;
    TextView mytext;
    /**
     * Scratch counter used by countMesure. It is set back to 0 after each count, so the next count
     * starts fresh, while count_link keeps the result.
     */
    int id_countrf = 0;
    String language = "en";
    String token;
    /**
     * Non-cancelable prompt shown when sync is pressed. It stays up until stockageMesure, the
     * 30-second BLE watchdog, the connected-observer fallback or an error path dismisses it.
     */
    private AlertDialog beforeSyncAlert;

    /**
     * DISCOVERABLE_DURATION
     */
    private static final int DISCOVERABLE_DURATION = 300;

    /**
     * Serial Port Profile UUID
     */
    private static final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Classic Bluetooth State
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * The BLE accept/reject dialog. Both of its buttons dismiss the dialog through this field,
     * which is assigned from builder.show().
     */
    private AlertDialog alert;
    ProgressDialog receiveProgressDialog;
    /**
     * Set when the form has a validation error
     */
    boolean cancel;
    /**
     * Reference to focusable view
     */
    View focusView;
    private ConnectingThread connectingThread;

    /**
     * Frame delivered by the ConnectingThread callback. It is null until the first callback, and
     * it is set back to "" after a stored reading. The thread's final step tests it with isEmpty,
     * so a null value takes the NullPointerException branch that asks the user to press the device
     * button.
     */
    private String biodyString;
    /**
     * Request codes compared in onActivityResult to tell the enable-Bluetooth answer from the
     * discoverability answer.
     */
    private static final int ENABLE_BT_REQUEST_CODE = 1;
    private static final int DISCOVERABLE_BT_REQUEST_CODE = 2;
    private Snackbar snackbar;
    private CoordinatorLayout coordinatorLayout;
    private String levelBattery;
    /**
     * Address of the device saved in preferences, reloaded on each sync press. The SPP chooser
     * compares the picked address against it to decide whether the device changes.
     */
    String macAddress;
    /**
     * Public static flags. Both are set true when a BLE sync starts and both are cleared in
     * onStop. rafalebActive is also cleared once a measurement has been stored.
     */
    public static boolean rafalebActSyncBtn = false, rafalebActive = false;
    /**
     * Kept from onCreateOptionsMenu so that rafableCallback can rebuild the badge after a BLE
     * measurement.
     */
    private Menu menu;
    /**
     * This screen's subscriptions to the application's BLE observables; cleared before a BLE sync
     * press subscribes again, and at destroy.
     */
    private final CompositeDisposable bleSubscriptions = new CompositeDisposable();
    /**
     * One-shot gate for storing a BLE reading. It is set on create and on each BLE sync press, and
     * it is consumed by the first readCharcterestic callback. Together with BleService.isConnected
     * it also decides whether a connection leads to storage.
     */
    private boolean savePatientMes = false;
    /**
     * Makes onBleCnxResponse call stockageMesure at most once per sync press. The press sets it
     * true and the first storage sets it false.
     */
    private boolean stockMesure = false;
    /**
     * Set true once a saved device address exists at sync time. Nothing in this class sets it
     * back.
     */
    public static boolean isRafalebAct = false;
    /**
     * Last group count from countMesure. It goes into the results link and stays 0 until a count
     * has run.
     */
    int count_link;
    String groupName;
    /**
     * Number drawn on the cloud action badge. For device type "1" onCreateOptionsMenu recomputes
     * it; for type "0" rafableCallback and RafaleAsync set it.
     */
    private int badgeCount = 0;
    /**
     * Last known online state. setSnackbarMessage shows the offline banner only on the change from
     * true to false, so repeated offline broadcasts show it once.
     */
    private boolean internetConnected = true;
    /**
     * Values returned by getConnectivityStatus.
     */
    public static int TYPE_WIFI = 1;
    public static int TYPE_MOBILE = 2;
    public static int TYPE_NOT_CONNECTED = 0;
    /**
     * Marks that a connection attempt has already begun during the current discovery. This stops
     * later ACTION_FOUND events from starting another one, and it makes the discovery-finished
     * branch reset instead of connecting.
     */
    private boolean detectionDone = false;
    /**
     * True once the saved device has been seen in discovery. Several SPP fallback paths connect to
     * the saved address only when it is set.
     */
    private boolean currentDeviceDetectedSPP = false;
    /**
     * Set by sppConnectionScenario before it starts a thread, and cleared on each sync press.
     * While it is true, further SPP connection requests are ignored.
     */
    private boolean connectedSpp = false;
    /**
     * The ten measurement strings handed to rafableCallback. On the SPP path each one is a
     * 4-character slice of the frame; on the BLE path they are copied from the BLE fields.
     */
    String phase5, phase20, phase50, phase100, phase200, impedance5, impedance20, impedance50, impedance100, impedance200;
    /**
     * Lets the connected observer of connectionScenario act only once per call. connectionScenario
     * clears it, and the first handled event sets it.
     */
    boolean classicCnx;
    /**
     * True once a BLE connection path has been chosen. The detection observers skip their work
     * while it is set, and the 30-second watchdog gives up only when it is still false.
     */
    boolean connectionDone;
    /**
     * Set when an existing BLE link is reused. The connected observer then skips storage, because
     * easyConnectionScenario has already stored.
     */
    boolean easyConnection;
    /**
     * Static list of "name\naddress" rows for discovered devices whose name starts with "BIA".
     * onCreate replaces it with a new adapter.
     */
    private static ArrayAdapter rafalebSPPAdapter;
    /**
     * Frame rebuilt from the BLE values. It is stored as "biodydata" and as the record's databx.
     */
    private String dataBXbiodydata;
    String dataBX;

    /**
     * Maps the active network to 1 for Wi-Fi and 2 for mobile. No active network, or any other
     * network type, gives TYPE_NOT_CONNECTED (0).
     */
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (null != activeNetwork) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                return TYPE_WIFI;

            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                return TYPE_MOBILE;
        }
        return TYPE_NOT_CONNECTED;
    }

    /**
     * setSnackbarMessage compares these exact texts, ignoring case, so any wording change must be
     * made in both places. For example, Wi-Fi gives 1, then "Wifi enabled", then online mode.
     */
    public static String getConnectivityStatusString(Context context) {
        int conn = getConnectivityStatus(context);
        String status = null;
        if (conn == TYPE_WIFI) {
            status = "Wifi enabled";
        } else if (conn == TYPE_MOBILE) {
            status = "Mobile data enabled";
        } else if (conn == TYPE_NOT_CONNECTED) {
            status = "Not connected to Internet";
        }
        return status;
    }

    /**
     * Registered by registerInternetCheckReceiver only after a successful RafaleAsync upload, and
     * unregistered in onStop.
     */
    public BroadcastReceiver internetBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String status = getConnectivityStatusString(context);
            setSnackbarMessage(status, false);
        }
    };

    // Handles the results of the classic Bluetooth (SPP) discovery
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered for ACTION_FOUND and ACTION_DISCOVERY_FINISHED by onActivityResult when
            // the device type is "1".
            final String action = intent.getAction();

            // When discovery ends with no rows, or with detectionDone already set by ACTION_FOUND,
            // the flag is cleared for the next discovery. Otherwise the saved device is looked up
            // among the rows and connectionThreadSPPMode decides between a chooser and a direct
            // connection.
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.d("BleActivity", "broadcastReceiver " + rafalebSPPAdapter.getCount());
                Log.d("BleActivity", "broadcastReceiver " + detectionDone);
                if (rafalebSPPAdapter.getCount() == 0 || detectionDone) {
                    Log.d("BleActivity", "No device was found!");
                    detectionDone = false;
                } else {
                    detectionDone = true;
                    Log.d("BleActivity", "There was at least one device detected!");
                    String oldMacAddress = PreferencesHelper.get(getApplicationContext(), "macAddress");
                    String oldDeviceName = PreferencesHelper.get(getApplicationContext(), "deviceName");
                    if (adapterContainsDevice(rafalebSPPAdapter, oldDeviceName, oldMacAddress, sameDevice)) {
                        currentDeviceDetectedSPP = true;
                    }
                    connectionThreadSPPMode(oldMacAddress, oldDeviceName);
                }
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String[] deviceAddress = new String[1];
                // Only devices whose name starts with "BIA" are considered. A row is added to both
                // rafalebSPPAdapter and listItems unless adapterContainsDevice reports it already
                // listed.
                if (device.getName() != null && device.getName().startsWith("BIA")) {
                    String savedMacAddress, savedDeviceName;
                    savedMacAddress = PreferencesHelper.get(getApplicationContext(), "macAddress");
                    savedDeviceName = PreferencesHelper.get(getApplicationContext(), "deviceName");
                    if (rafalebSPPAdapter.getCount() != 0) {
                        if (!adapterContainsDevice(rafalebSPPAdapter, device.getName(), device.getAddress(), sameDevice)) {
                            deviceAddress[0] = device.getAddress();
                            rafalebSPPAdapter.add(device.getName() + '\n' + device.getAddress());
                            listItems.add(device.getName() + '\n' + device.getAddress());
                        }
                    } else {
                        deviceAddress[0] = device.getAddress();
                        rafalebSPPAdapter.add(device.getName() + '\n' + device.getAddress());
                        listItems.add(device.getName() + '\n' + device.getAddress());
                    }
                    // The first sighting of the saved device during a discovery starts the
                    // connection at once. detectionDone then blocks repeats from later
                    // ACTION_FOUND events and from the finished branch.
                    if (adapterContainsDevice(rafalebSPPAdapter, savedDeviceName, savedMacAddress, sameDevice) && !detectionDone) {
                        currentDeviceDetectedSPP = true;
                        detectionDone = true;
                        connectionThreadSPPMode(savedMacAddress, savedDeviceName);
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        //if language was chosen by a user. we keep it.
        String lang = PreferencesHelper.get(this, "language");
        if (lang.equals("")) {
            PreferencesHelper.save(this, "language", Locale.getDefault().getLanguage());
        }
        if (lang.equals("el")) {
            lang = "gr";
        }

        Locale locale = LanguageHelper.changeLocal(getBaseContext(), lang);

        restartInLocaleLastConf(locale);
        setContentView(R.layout.activity_rafaleb);

        // Both gates start open, so the first BLE or SPP reading after the screen opens can be
        // stored.
        savePatientMes = true;

        stockMesure = true;
        rafalebActive = false;

        coordinatorLayout = findViewById(R.id.coordinatorLayoutacrafaleb);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.home);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        idPatientRafale = findViewById(R.id.idpatientrafale);
        poidPatientRafale = findViewById(R.id.weightRafale);
        synchMesureRafale = findViewById(R.id.syncrafale);
        seeResultsRafale = findViewById(R.id.buttonResultrafale);
        mytext = findViewById(R.id.textView2);
        synchMesureRafaleToServer = findViewById(R.id.syncrafaletotale);

        idPatientRafale.setError(null);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // A new adapter is made on each creation, replacing the static one, so rows from an
        // earlier screen do not carry over.
        rafalebSPPAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1);


        seeResultsRafale.setVisibility(View.INVISIBLE);

        synchMesureRafaleToServer.setVisibility(View.VISIBLE);

        // Turns Bluetooth on without asking the user when it is off.
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }

        // This local hides the field of the same name. The label starts at 0 measurements for the
        // saved group.
        String groupName = PreferencesHelper.get(getApplicationContext(), "groupName");
        mytext.setText(getString(R.string.patient_grp) + " *" + groupName + "* : 0 " + getString(R.string.mes_made));

        Intent mIntent = getIntent();
        // A caller can pass the extra "testsave" set to "true" to start the label at 1 instead of
        // 0.
        if (mIntent != null) {

            String testfromwhichActv = mIntent.getExtras().getString("testsave");
            if (testfromwhichActv != null) {
                if (testfromwhichActv.equals("true")) {
                    groupName = PreferencesHelper.get(getApplicationContext(), "groupName");
                    mytext.setText(getString(R.string.patient_grp) + " *" + groupName + "* : 1 " + getString(R.string.mes_made));
                }

            }
        }

        // Touching the root view hides the soft keyboard. Returning true consumes the touch.
        findViewById(R.id.rafale).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                //Hide the keyboard
                View currentFocus = getCurrentFocus();
                if (currentFocus != null) {
                    imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                }
                return true;
            }
        });

        synchMesureRafale.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //clean up before a connection

                stockMesure = true;

                cancel = false;
                focusView = null;
                // Both inputs are saved to preferences because stockageMesure reads them back from
                // there rather than from the fields.
                idPatientName = idPatientRafale.getText().toString();
                PreferencesHelper.save(getApplicationContext(), "idPatientName", idPatientName);

                weightpatientsave = poidPatientRafale.getText().toString();
                PreferencesHelper.save(getApplicationContext(), "weightpatientsave", weightpatientsave);

                // The pattern accepts digits, optionally followed by one comma or dot and more
                // digits, and the comma is replaced by a dot. For example, "72,5" becomes 72.5 and
                // "72." becomes 72.0. Text that does not match leaves the value at 0.
                float weightpSave = 0.0f;

                if (!weightpatientsave.isEmpty() && weightpatientsave.matches("^[0-9]+([,.][0-9]*)?$")) {
                    String newWeightpatientsave = weightpatientsave.replaceAll(",", ".");
                    weightpSave = Float.valueOf(newWeightpatientsave);
                }

                // Check for a valid weight Patient.
                if (TextUtils.isEmpty(weightpatientsave)) {
                    poidPatientRafale.setError(getString(R.string.error_field_required));
                    focusView = poidPatientRafale;
                    cancel = true;
                }

                // Check for a valid username.
                if (TextUtils.isEmpty(idPatientName)) {
                    idPatientRafale.setError(getString(R.string.error_field_required));
                    focusView = idPatientRafale;
                    cancel = true;
                }

                // This check runs after the required checks, so it overwrites their weight
                // message. For example, with both fields empty the weight field ends with the
                // "error" text and takes focus, because an empty string does not match the pattern
                // either.
                if (!weightpatientsave.matches("^[0-9]+([,.][0-9]*)?$")) {
                    poidPatientRafale.setError(getString(R.string.error));
                    focusView = poidPatientRafale;
                    cancel = true;
                }
                // The accepted range is 14 to 250 inclusive. The range message is shown only for
                // well-formed text, so "abc" keeps the format error while "300" or "13.9" get
                // weight_alert.
                if (weightpSave < 14 || weightpSave > 250) {
                    if (!TextUtils.isEmpty(weightpatientsave) && weightpatientsave.matches("^[0-9]+([,.][0-9]*)?$")) {
                        poidPatientRafale.setError(getString(R.string.weight_alert));
                        focusView = poidPatientRafale;
                        cancel = true;
                    }
                }


                // Every path that sets cancel also sets focusView, so requestFocus has a target.
                if (cancel) {
                    // There was an error. Don't attempt stockMesure and focus the first
                    // form field with an error.
                    focusView.requestFocus();
                } else {
                    macAddress = PreferencesHelper.get(getApplicationContext(), "macAddress");
                    if (isGPSEnabled(getApplicationContext())) {

                        // With no saved device, the user is sent to BluetoothActivity with a
                        // "caller" extra naming this screen.
                        if (macAddress.equals("") || macAddress == null) {
                            Toast.makeText(RafalebActivity.this, R.string.dv_type_not_chosen, Toast.LENGTH_LONG).show();
                            Intent in = new Intent(RafalebActivity.this, BluetoothActivity.class);
                            in.putExtra("caller", "fromRafaleActivity");
                            startActivity(in);

                        }
                        // With a saved device, the blocking prompt is shown first. Its dialog is
                        // kept in beforeSyncAlert, so later connection steps can close it.
                        if (!macAddress.equals("")) {
                            isRafalebAct = true;

                            deviceType = PreferencesHelper.get(getApplicationContext(), "deviceType");

                            AlertDialog.Builder builderBeforeSync = new AlertDialog.Builder(RafalebActivity.this, R.style.AppTheme_Dark_Dialog);
                            builderBeforeSync.setCancelable(false);
                            builderBeforeSync.setMessage(getResources().getString(R.string.sync_alert_text));
                            builderBeforeSync.create();

                            beforeSyncAlert = builderBeforeSync.show();

                            try {
                                // check if bb device supports bluetooth or not
                                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                if (bluetoothAdapter == null) {
                                    snackbar = Snackbar.make(coordinatorLayout, R.string.Blue_non_supported, Snackbar.LENGTH_LONG);
                                    snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarBlack));
                                    snackbar.show();
                                }
                                if (!bluetoothAdapter.isEnabled()) {
                                    bluetoothAdapter.enable();
                                }
                                // Clears the SPP gates, so this press can start a new connection.
                                detectionDone = false;
                                connectedSpp = false;
                                // Below API 18 (JELLY_BEAN_MR2), where BLE is not available, the
                                // classic socket path is used whatever the device type.
                                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                    BluetoothDevice device = bluetoothAdapter.getRemoteDevice(macAddress);
                                    ConnectingThread connectingThread = new ConnectingThread(device);
                                    connectingThread.start();
                                    connectingThread.setCallback(new BluetoothActionCallback() {
                                        @Override
                                        public boolean executeMeAfterMyAction(String retString) {
                                            biodyString = retString;
                                            return true;
                                        }
                                    });
                                    try {
                                        // sleep is static, so this pauses the calling UI thread
                                        // for 300 ms, not the new thread.
                                        connectingThread.sleep(300);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                                } else {
                                    deviceType = PreferencesHelper.get(getApplicationContext(), "deviceType");
                                    macAddress = PreferencesHelper.get(getApplicationContext(), "macAddress");
                                    if (deviceType != null && !deviceType.equals("")) {
                                        if (deviceType.equals("1")) {
                                            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(macAddress);
                                            ConnectingThread connectingThread = new RafalebActivity.ConnectingThread(device);
                                            connectingThread.start();
                                            connectingThread.setCallback(new BluetoothActionCallback() {
                                                @Override
                                                public boolean executeMeAfterMyAction(String retString) {
                                                    biodyString = retString;
                                                    return true;
                                                }
                                            });
                                            try {
                                                connectingThread.sleep(300);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        } else if (deviceType.equals("0")) {
                                            // Resets the BLE notification counter and the
                                            // once-only flags before scanning. stockageMesure
                                            // accepts the BLE values only when notifyTime reaches
                                            // 11.
                                            BioManagerBleService.notifyTime = 0;
                                            BioManagerBleService.callNotifOnce = true;
                                            savePatientMes = true;
                                            rafalebActive = true;
                                            rafalebActSyncBtn = true;
                                            connectionThreadBleMode();
                                        }
                                        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                    } else {
                                        Toast.makeText(RafalebActivity.this, R.string.dv_type_not_chosen, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {

                        Toast.makeText(RafalebActivity.this, R.string.enable_location, Toast.LENGTH_LONG).show();
                        // After one second, opens the location settings and asks for coarse
                        // location permission. The delay lets the toast appear first.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                Intent intentGPS = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(intentGPS);
                                ActivityCompat.requestPermissions(RafalebActivity.this, new
                                        String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
                            }
                        }, 1000);
                    }
                }

            }
        });


        synchMesureRafaleToServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the rafale file is uploaded here. The menu's offline sync uploads all three
                // files.
                if (isNetworkAvailable()) {
                    new RafaleAsync().execute();
                } else {
                    snackbar = Snackbar.make(coordinatorLayout, R.string.Con_to_sync, Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                    snackbar.show();
                }
            }
        });


        // The token is read once, at creation. The link built below uses count_link as it is at
        // click time, which is 0 until countMesure has run.
        token = PreferencesHelper.get(getApplicationContext(), "token");
        seeResultsRafale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newLink = "https://service.example/#/app/patient-manager/measurements?measurementsIsFiltersVisible=false&measurementsPage=1&measurementsCount=" + count_link + "&measurementsSorting=%7B%22measurement.id%22:%22desc%22%7D&measurementsFilter=%7B%7D&token=" + token + "";
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(newLink));
                startActivity(browserIntent);
            }
        });


    }

    private void startSPPscan() {
        requestAppPermissionsSSP();
        makeDiscoverable();
    }

    /**
     * connection in spp mode
     */
    private void connectionThreadSPPMode(String macAddress, String deviceName) {
        // Decides, after discovery, whether to let the user pick among other devices or to connect
        // straight to the saved device.
        Log.d("BleActivity", "connectionThreadSPPMode - macAddress: " + macAddress);
        Log.d("BleActivity", "connectionThreadSPPMode - deviceName: " + deviceName);
        // Counts how many rows equal the saved device, written as "name\naddress", which is the
        // same format discovery uses.
        final int[] sameDeviceCount = {0};
        String[] title = new String[1];

        // Without a saved name or address, a connection is attempted only when the saved device
        // was seen and no SPP connection has started.
        if (deviceName == null || deviceName.equals("") || macAddress == null || macAddress.equals("")) {
            Log.d("BleActivity", "connectionThreadSPPMode - macAddress else: " + macAddress);
            Log.d("BleActivity", "connectionThreadSPPMode - currentDeviceDetectedSPP else: " + currentDeviceDetectedSPP);
            if (currentDeviceDetectedSPP && !connectedSpp) {
                sppConnectionScenario(macAddress);
            }
        } else {
            String currentDevice = deviceName + '\n' + macAddress;
            Log.d("BleActivity", "connectionThreadSPPMode - currentDevice: " + currentDevice);
            for (String item : listItems) {
                if (item.equals(currentDevice)) {
                    sameDeviceCount[0]++;

                }
            }
            Log.d("BleActivity", "connectionThreadSPPMode - listItems.size " + listItems.size());
            Log.d("BleActivity", "connectionThreadSPPMode - sameDevice[0] " + sameDeviceCount[0]);
            // The chooser appears when at least one row differs from the saved device. For
            // example, with the saved device once among 3 rows the chooser shows the other 2. When
            // the saved device is the only row, the else branch connects to it directly.
            if ((sameDeviceCount[0] == 1 && listItems.size() > 1) || (sameDeviceCount[0] == 0 && listItems.size() >= 1) || (sameDeviceCount[0] > 1 && listItems.size() > sameDeviceCount[0])) {
                // remove(Object) drops only the first matching row. The chooser items are a copy
                // of listItems taken after this removal.
                listItems.remove(currentDevice);
                final CharSequence[] listDeviceItems = listItems.toArray(new CharSequence[listItems.size()]);
                rafalebSPPAdapter.addAll(listDeviceItems);

                dialogViewDevices = View.inflate(RafalebActivity.this, R.layout.alert_list_devices_names, null);
                lvDevices = dialogViewDevices.findViewById(R.id.list_devices_names);
                lvDevices.setAdapter(baseAdapter);
                // The title text is plural when more than one row is left.
                if (listItems.size() > 1)
                    title[0] = getResources().getString(R.string.found_many_new_devices);
                else
                    title[0] = getResources().getString(R.string.found_one_new_device);


                final LayoutInflater inflater = getLayoutInflater();
                View customView = inflater.inflate(R.layout.custom_alert_title, null);
                //Build the dialog and assign it to the reference
                AlertDialog.Builder avdBuilder = new AlertDialog.Builder(RafalebActivity.this)
                        .setCustomTitle(customView)
                        .setCancelable(false)
                        .setSingleChoiceItems(listDeviceItems, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                // Index i maps into listItems, which the chooser items were copied
                                // from. The text is split at its first newline. For example,
                                // "name\naddr" gives "name" as the device name and "addr" as the
                                // address.
                                String choseItem = listItems.get(i).toString();
                                final String newMacAddress = choseItem.substring(choseItem.indexOf('\n') + 1).trim();
                                final String newDeviceName = choseItem.substring(0, choseItem.indexOf('\n')).trim();
                                //macAddress is empty
                                if (macAddress == null || macAddress.equals("")) {

                                    PreferencesHelper.save(getApplicationContext(), "macAddress", newMacAddress);
                                    PreferencesHelper.save(getApplicationContext(), "deviceName", newDeviceName);

                                } else {
                                    Log.d("BleActivity", "connectionThreadSPPMode - newMacAddress " + newMacAddress);
                                    // A different address goes through confirmChangeDevice, whose
                                    // action connects when no SPP connection has started. Picking
                                    // the saved address only closes the dialog.
                                    if (!newMacAddress.equals(macAddress)) {
                                        confirmChangeDevice(newMacAddress, newDeviceName, () -> {
                                                    if (!connectedSpp) {
                                                        sppConnectionScenario(newMacAddress);
                                                    }
                                                },
                                                null);
                                    }
                                }
                                dialogInterface.dismiss();

                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Cancel falls back to the saved device, if discovery saw it and
                                // no SPP connection has started.
                                dialogInterface.dismiss();
                                Log.d("BleActivity", "connectionThreadSPPMode - currentDeviceDetectedSPP 0: " + currentDeviceDetectedSPP);
                                if (currentDeviceDetectedSPP && !connectedSpp) {
                                    sppConnectionScenario(macAddress);
                                }
                            }
                        });
                avdBuilder.create();
                avdBuilder.show();
            } else {
                Log.d("BleActivity", "connectionThreadSPPMode - currentDeviceDetectedSPP 1: " + currentDeviceDetectedSPP);
                // The saved device is the only candidate, so it is connected directly when it was
                // detected.
                if (currentDeviceDetectedSPP && !connectedSpp) {
                    sppConnectionScenario(macAddress);
                }
            }
        }
    }

    private void sppConnectionScenario(String macAddress) {
        Log.d("BleActivity", "connectionThreadSPPMode - sppConnectionScenario - macAddress: " + macAddress);
        // Set before the thread starts, so repeated calls from discovery or from the dialogs are
        // ignored while this attempt runs.
        connectedSpp = true;
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(macAddress);
        ConnectingThread connectingThread = new ConnectingThread(device);
        connectingThread.start();
        // create object for bluetoothActionCallback
        connectingThread.setCallback(new BluetoothActionCallback() {
            @Override
            public boolean executeMeAfterMyAction(String retString) {
                biodyString = retString;
                return true;
            }
        });
        try {
            // Static sleep: this pauses the caller, which is the UI thread here, for 300 ms.
            connectingThread.sleep(300);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Connection in BLE mode
     */
    private void connectionThreadBleMode() {
        // Starts a BLE sync: scans, then reacts to detection events from the application
        // observables.
        focusView = idPatientRafale;
        focusView.requestFocus();
        BiodyManagerApplication.scanNotDone = false;
        connectionDone = false;
        easyConnection = false;
        // Emptied so that the chooser lists only devices found by this scan.
        listItems.clear();
        final int[] sameDeviceCount = {0};

        startScan();

        // Drops the observers of an earlier press, so events are not handled twice.
        bleSubscriptions.clear();
        // ---> observe the detection of device(s).
        bleSubscriptions.add(BiodyManagerApplication.currentDeviceDetectedObservable.map(value -> {
            if (value) {
                ActivityManager am = (ActivityManager) getBaseContext().getSystemService(ACTIVITY_SERVICE);
                // The class name of the top activity of the running task is compared, so events
                // are ignored while another screen is on top.
                String currentActivity = am.getRunningTasks(1).get(0).topActivity.getClassName();
                Log.i("CURRENT Act:value:: ", currentActivity);
                if (currentActivity.equals("com.pelnoren.biodymanager.RafalebActivity")) {
                    Log.d("BleActivity", "currentDeviceDetectedObservable:value:: " + String.valueOf(value));
                    Log.d("BleActivity", "currentDeviceDetectedObservable:connectionDone:: " + connectionDone);
                    String oldMacAddress = PreferencesHelper.get(getApplicationContext(), "macAddress");
                    if (oldMacAddress != null && !oldMacAddress.equals("") && !connectionDone) {
                        connectionScenario(oldMacAddress);
                    }
                }
            }
            return value;
        }).observeOn(AndroidSchedulers.mainThread()).subscribe());

        //observe the difference between displayed devices unit observed ones
        bleSubscriptions.add(BiodyManagerApplication.deviceDetectedObservable.map(value -> {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (value) {
                        ActivityManager am = (ActivityManager) getBaseContext().getSystemService(ACTIVITY_SERVICE);
                        String currentActivity = am.getRunningTasks(1).get(0).topActivity.getClassName();
                        Log.i("CURRENT Act:value:: ", currentActivity);
                        if (currentActivity.equals("com.pelnoren.biodymanager.RafalebActivity")) {
                            Log.d("BleActivity", "deviceDetectedObservable:value:: " + String.valueOf(value));
                            Log.d("BleActivity", "deviceDetectedObservable:connectionDone:: " + connectionDone);

                            String oldMacAddress = PreferencesHelper.get(getApplicationContext(), "macAddress");
                            String oldDeviceName = PreferencesHelper.get(getApplicationContext(), "deviceName");
                            if (!connectionDone) {
                                String currentDevice = oldDeviceName + '\n' + oldMacAddress;
                                Log.d("BleActivity", "deviceDetectedObservable:currentDevice1:: " + currentDevice);
                                // Set before the dialog opens, so a second detection event does
                                // not open another dialog. The saved device is removed from the
                                // list, which leaves only the new devices.
                                connectionDone = true;
                                if (listItems.contains(currentDevice)) {
                                    listItems.remove(currentDevice);
                                }
                                baseAdapter.clear();
                                Log.d("BleActivity", "deviceDetectedObservable:listItems.size():: " + listItems.size());
                                AlertDialog.Builder builder = new AlertDialog.Builder(RafalebActivity.this);
                                LayoutInflater inflater = getLayoutInflater();
                                View alertDialogView = inflater.inflate(R.layout.custom_alert, null);
                                builder.setView(alertDialogView);

                                TextView doNotAcceptNewDevice = alertDialogView.findViewById(R.id.do_not_accept_new_device);
                                TextView doAcceptNewDevice = alertDialogView.findViewById(R.id.do_accept_new_device);

                                // Accepting shows a chooser of the new devices. Picking a
                                // different address saves it, stops the scan and connects. Picking
                                // the saved address only closes the dialog. When no address was
                                // saved, the pick is saved and connected.
                                doAcceptNewDevice.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        alert.dismiss();
                                        final CharSequence[] listDeviceItems = listItems.toArray(new CharSequence[listItems.size()]);
                                        baseAdapter.addAll(listItems);
                                        dialogViewDevices = View.inflate(RafalebActivity.this, R.layout.alert_list_devices_names, null);
                                        lvDevices = dialogViewDevices.findViewById(R.id.list_devices_names);
                                        lvDevices.setAdapter(baseAdapter);

                                        final LayoutInflater inflater = getLayoutInflater();
                                        View customView = inflater.inflate(R.layout.custom_alert_title, null);
                                        //Build the dialog and assign it to the reference
                                        AlertDialog.Builder avdBuilder = new AlertDialog.Builder(RafalebActivity.this)
                                                .setCustomTitle(customView)
                                                .setCancelable(false)
                                                .setSingleChoiceItems(listDeviceItems, -1, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {

                                                        String choseItem = listItems.get(i).toString();
                                                        final String newMacAddress = choseItem.substring(choseItem.indexOf('\n') + 1).trim();
                                                        final String newDeviceName = choseItem.substring(0, choseItem.indexOf('\n')).trim();
                                                        //macAddress is not empty
                                                        if (oldMacAddress != null && !oldMacAddress.equals("")) {
                                                            if (!newMacAddress.equals(oldMacAddress)) {
                                                                PreferencesHelper.save(getApplicationContext(), "macAddress", newMacAddress);
                                                                PreferencesHelper.save(getApplicationContext(), "deviceName", newDeviceName);
                                                                BleActivity.stopScan();
                                                                connectionScenario(newMacAddress);

                                                            }
                                                        } else {
                                                            PreferencesHelper.save(getApplicationContext(), "macAddress", newMacAddress);
                                                            PreferencesHelper.save(getApplicationContext(), "deviceName", newDeviceName);
                                                            connectionScenario(newMacAddress);
                                                        }
                                                        dialogInterface.dismiss();

                                                    }
                                                });
                                        avdBuilder.create();
                                        avdBuilder.show();

                                    }
                                });
                                // Refusing clears connectionDone. An open link with the gate still
                                // open is reused through easyConnectionScenario; otherwise the
                                // saved address is connected.
                                doNotAcceptNewDevice.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        alert.dismiss();
                                        connectionDone = false;
                                        if (BleService.isConnected && savePatientMes) {
                                            easyConnectionScenario();
                                        } else {
                                            connectionScenario(oldMacAddress);
                                        }
                                    }
                                });
                                builder.create();
                                alert = builder.show();

                            }
                        }
                    }
                }
            });
            return value;
        }).observeOn(AndroidSchedulers.mainThread()).subscribe());

        // A 30-second watchdog. If no connection path was chosen by then, it sets repeatScan to 3,
        // stops the scan and closes the prompt with a connection-lost toast.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("BleActivity", "connectionDone AFTER 30000: " + connectionDone);
                if (!connectionDone) {
                    BleService.repeatScan = 3;
                    BleActivity.stopScan();
                    if (beforeSyncAlert != null) {
                        beforeSyncAlert.dismiss();
                        Toast.makeText(RafalebActivity.this, R.string.cnx_lost, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }, 30000);


    }

    private void easyConnectionScenario() {
        // Reuses the link that is already open. connectionDone and easyConnection are set before
        // storing, so the watchdog and the connected observer leave this attempt alone.
        BleActivity.stopScan();
        easyConnection = true;
        Log.d("BleActivity", "Runnable--easyConnectionScenario " + macAddress);
        connectionDone = true;
        onBleCnxResponse(beforeSyncAlert);
    }

    /**
     * Connects to the given device and stores the measurement once it is connected.
     *
     * @param newDeviceAddress
     */
    private void connectionScenario(String newDeviceAddress) {
        // Stops the scan, connects, then waits on deviceConnectedObservable. Each call adds one
        // more subscription to bleSubscriptions until the next sync press clears them.
        Log.d("BleActivity", "Runnable--connectionScenario " + newDeviceAddress);
        stopScan();
        connectToDevice(newDeviceAddress);

        classicCnx = false;
        connectionDone = true;

        //observe the connection to the new device
        bleSubscriptions.add(BiodyManagerApplication.deviceConnectedObservable.map(value -> {
            runOnUiThread(new Runnable() {
                public void run() {
                    Log.d("BleActivity", "connectionScenario:value:: " + String.valueOf(value));
                    Log.d("BleActivity", "connectionScenario:isConnected:: " + BleService.isConnected);
                    // On the first true event while this screen is on top, a connected link with
                    // the gate open stores the measurement. Otherwise the prompt is closed after
                    // 500 ms.
                    if (value) {
                        ActivityManager am = (ActivityManager) getBaseContext().getSystemService(ACTIVITY_SERVICE);
                        String currentActivity = am.getRunningTasks(1).get(0).topActivity.getClassName();
                        Log.i("CURRENT Act:value:: ", currentActivity);
                        if (currentActivity.equals("com.pelnoren.biodymanager.RafalebActivity") && !classicCnx) {
                            classicCnx = true;

                            if (!easyConnection) {
                                if (BleService.isConnected && savePatientMes) {
                                    onBleCnxResponse(beforeSyncAlert);
                                } else {
                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {
                                            beforeSyncAlert.dismiss();
                                        }
                                    }, 500);
                                }
                            }
                        }
                    }
                }
            });
            return value;
        }).observeOn(AndroidSchedulers.mainThread()).subscribe());
    }

    /**
     * The stockMesure gate makes this store at most once per sync press. If storing throws, the
     * prompt is closed; a null prompt is only logged.
     */
    private void onBleCnxResponse(AlertDialog beforeSyncAlert) {
        try {
            if (stockMesure) {
                stockMesure = false;
                stockageMesure();
                RafalebActivity.rafalebActive = false;
            }
        } catch (Exception e) {
            e.getStackTrace();
            try {
                beforeSyncAlert.dismiss();
            } catch (NullPointerException ae) {
                Log.e("Press Device Button: ", "No device detected");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // When Bluetooth was enabled and the device type is "1", this registers the discovery
        // receiver, starts discovery, asks for discoverability and starts a ListeningThread.
        if (requestCode == ENABLE_BT_REQUEST_CODE) {

            if (resultCode == RESULT_OK) {
                snackbar = Snackbar.make(coordinatorLayout, getString(R.string.Blue_is_enabled) + getString(R.string.Scanning), Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarBlack));
                snackbar.show();

                deviceType = PreferencesHelper.get(getApplicationContext(), "deviceType");
                if (deviceType != null && !deviceType.equals("")) {
                    if (deviceType.equals("1")) {
                        IntentFilter discoveryFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                        discoveryFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                        registerReceiver(broadcastReceiver, discoveryFilter);
                        //start discovering for devices
                        discoverDevices();
                        //wait for a connection request
                        makeDiscoverable();
                        new ListeningThread().start();
                    }
                }
            } else {
                snackbar = Snackbar.make(coordinatorLayout, R.string.Blue_not_enabled, Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarBlack));
                snackbar.show();
            }
        } else if (requestCode == DISCOVERABLE_BT_REQUEST_CODE) {
            // For a discoverability request, the result code is the granted duration, so success
            // means it equals DISCOVERABLE_DURATION (300).
            if (resultCode == DISCOVERABLE_DURATION) {
                snackbar = Snackbar.make(coordinatorLayout, R.string.Device_descov, Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarBlack));
                snackbar.show();
            } else {
                snackbar = Snackbar.make(coordinatorLayout, R.string.Fail_enable_dis, Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarBlack));
                snackbar.show();
            }
        }
    }

    /**
     * startDiscovery returns false when discovery cannot start, and the snackbar reports which
     * case happened.
     */
    @Override
    protected void discoverDevices() {
        //here, we start to search for bluetooth devices arounds us
        if (bluetoothAdapter.startDiscovery()) {
            snackbar = Snackbar.make(coordinatorLayout, R.string.Discovering, Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarBlack));
            snackbar.show();
        } else {
            snackbar = Snackbar.make(coordinatorLayout, R.string.Discovery_failed, Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarBlack));
            snackbar.show();
        }
    }

    /**
     * Turns the latest reading into a stored record. The progress dialog stays up until
     * rafableCallback or a failure branch closes it.
     */
    private void stockageMesure() {

        if (beforeSyncAlert != null) beforeSyncAlert.dismiss();

        final ProgressDialog msyncProgressDialog = new ProgressDialog(RafalebActivity.this, R.style.AppTheme_Dark_Dialog);
        msyncProgressDialog.setIndeterminate(true);
        msyncProgressDialog.setMessage(getString(R.string.Synchronizing));
        msyncProgressDialog.show();
        // The dialog cannot be cancelled by the user. rafableCallback dismisses it first thing;
        // a reading that cannot be stored dismisses it below.
        msyncProgressDialog.setCancelable(false);
        msyncProgressDialog.setCanceledOnTouchOutside(false);

        try {

            // All inputs are reloaded from preferences, where the sync click and ConnectingThread
            // stored them.
            deviceType = PreferencesHelper.get(getApplicationContext(), "deviceType");

            groupName = PreferencesHelper.get(getApplicationContext(), "groupName");
            idPatientName = PreferencesHelper.get(getApplicationContext(), "idPatientName");
            emailUser = PreferencesHelper.get(getApplicationContext(), "emailUser");
            String dataB = PreferencesHelper.get(getApplicationContext(), "biodydata");
            weightpatientsave = PreferencesHelper.get(getApplicationContext(), "weightpatientsave");

            if (deviceType != null && !deviceType.equals("")) {
                if (deviceType.equals("1")) {
                    // The SPP frame is cut at fixed offsets: ten 4-character fields, impedance
                    // then phase for each frequency, starting at index 9. For example, index 9..12
                    // is z5, 13..16 is a5, and so on up to 45..48 for a200. The stored string must
                    // therefore be at least 49 characters long. A shorter one throws
                    // StringIndexOutOfBoundsException; the catch below closes the dialog, and
                    // nothing is saved.
                    impedance5 = dataB.substring(9, 13);
                    phase5 = dataB.substring(13, 17);
                    impedance20 = dataB.substring(17, 21);
                    phase20 = dataB.substring(21, 25);
                    impedance50 = dataB.substring(25, 29);
                    phase50 = dataB.substring(29, 33);
                    impedance100 = dataB.substring(33, 37);
                    phase100 = dataB.substring(37, 41);
                    impedance200 = dataB.substring(41, 45);
                    phase200 = dataB.substring(45, 49);
                    rafableCallback(idPatientName, groupName, impedance5, phase5, impedance20, phase20, impedance50, phase50, impedance100, phase100, impedance200, phase200,
                            weightpatientsave, dataB, emailUser, msyncProgressDialog);
                } else if (deviceType.equals("0")) {
                    // The BLE values come through readCharcterestic's callback. The savePatientMes
                    // gate lets only the first callback of a sync store a record.
                    readCharcterestic(() -> {
                        if (savePatientMes) {
                            savePatientMes = false;
                            Log.d("BleActivity", "readCharcterestic");

                            // The BLE values are taken only once notifyTime has reached 11;
                            // otherwise the dialog is closed and nothing is saved. The counter is
                            // reset here and also when sync starts.
                            if (BioManagerBleService.notifyTime == 11) {
                                BioManagerBleService.notifyTime = 0;

                                levelBattery = levelBatteryBLE;
                                impedance5 = impedance5BLE;
                                phase5 = phase5BLE;
                                impedance20 = impedance20BLE;
                                phase20 = phase20BLE;
                                impedance50 = impedance50BLE;
                                phase50 = phase50BLE;
                                impedance100 = impedance100BLE;
                                phase100 = phase100BLE;
                                impedance200 = impedance200BLE;
                                phase200 = phase200BLE;

                                // Rebuilds a frame from a fixed prefix, the battery value, fixed
                                // text, the ten values and a trailing "R". It is saved as
                                // "biodydata" and stored as the record's databx.
                                dataBXbiodydata = "/XPERT01" + levelBatteryBLE + " 66" + impedance5BLE + phase5BLE + impedance20BLE + phase20BLE + impedance50BLE + phase50BLE + impedance100BLE + phase100BLE + impedance200BLE + phase200BLE + "R";
                                PreferencesHelper.save(getApplicationContext(), "biodydata", dataBXbiodydata);
                                // Each BLE value is also kept under its own "_NewP_Rafa" key.
                                PreferencesHelper.save(getApplicationContext(), "levelBatteryBLE_NewP_Rafa", levelBatteryBLE);
                                PreferencesHelper.save(getApplicationContext(), "impedance5BLE_NewP_Rafa", impedance5BLE);
                                PreferencesHelper.save(getApplicationContext(), "phase5BLE_NewP_Rafa", phase5BLE);

                                PreferencesHelper.save(getApplicationContext(), "impedance20BLE_NewP_Rafa", impedance20BLE);
                                PreferencesHelper.save(getApplicationContext(), "phase20BLE_NewP_Rafa", phase20BLE);

                                PreferencesHelper.save(getApplicationContext(), "impedance50BLE_NewP_Rafa", impedance50BLE);
                                PreferencesHelper.save(getApplicationContext(), "phase50BLE_NewP_Rafa", phase50BLE);

                                PreferencesHelper.save(getApplicationContext(), "impedance100BLE_NewP_Rafa", impedance100BLE);
                                PreferencesHelper.save(getApplicationContext(), "phase100BLE_NewP_Rafa", phase100BLE);

                                PreferencesHelper.save(getApplicationContext(), "impedance200BLE_NewP_Rafa", impedance200BLE);
                                PreferencesHelper.save(getApplicationContext(), "phase200BLE_NewP_Rafa", phase200BLE);


                                rafableCallback(idPatientName, groupName, impedance5, phase5, impedance20, phase20, impedance50, phase50, impedance100, phase100, impedance200, phase200,
                                        weightpatientsave, dataBXbiodydata, emailUser, msyncProgressDialog);

                            } else {
                                msyncProgressDialog.dismiss();
                            }
                        }
                    });
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            msyncProgressDialog.dismiss();
        }

        // The inputs are cleared right after storage starts, even on the BLE path where the record
        // is written later. Their values are already in preferences.
        idPatientRafale.setText("");
        poidPatientRafale.setText("");

        // Rebuilds the options menu so the badge reflects the new count.
        invalidateOptionsMenu();

    }

    /**
     * Appends one measurement record to "<emailUser>rafale.json", creating the file with a
     * one-element array when it is missing. Afterwards it clears the BLE connection state.
     */
    private void rafableCallback(String patientName, String groupName, String impedance5, String phase5, String impedance20, String phase20, String impedance50, String phase50, String impedance100,
                                 String phase100, String impedance200, String phase200, String weightPatient, String databx, String emailUser, ProgressDialog msyncProgressDialog) {

        // The dialog is closed first, so an error while writing the file cannot leave it on
        // screen.
        if (null != msyncProgressDialog)
            msyncProgressDialog.dismiss();
        File f = new File(getApplicationContext().getFilesDir().getPath() + '/' + emailUser + "rafale.json");
        Log.d("BleActivity", "countMesure + " + 0 + " " + f.exists());
        // With no file yet, the record is written as a one-element array.
        if (f.exists() != true) {

            try {

                JSONObject newjsonData = new JSONObject();

                newjsonData.put("idPatient", patientidNull);
                newjsonData.put("namePatient", patientName);
                newjsonData.put("groupName", groupName);
                newjsonData.put("z5", impedance5);
                newjsonData.put("a5", phase5);
                newjsonData.put("z20", impedance20);
                newjsonData.put("a20", phase20);
                newjsonData.put("z50", impedance50);
                newjsonData.put("a50", phase50);
                newjsonData.put("z100", impedance100);
                newjsonData.put("a100", phase100);
                newjsonData.put("z200", impedance200);
                newjsonData.put("a200", phase200);
                newjsonData.put("weightPatient", weightPatient);
                newjsonData.put("databx", databx);

                JSONArray newArray = new JSONArray();
                newArray.put(newjsonData);

                //rewrite the updated data into the file via write method
                JsonFileHelper.saveData(getApplicationContext(), newArray.toString(), emailUser + "rafale.json");

                snackbar = Snackbar.make(coordinatorLayout, R.string.rafaleb_data_saved, Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarGreen));
                snackbar.show();


            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            try {

                // The parameter is replaced by the preference value before reading. The whole
                // array is parsed, the record appended and the file rewritten. For example, a file
                // with 2 records ends with 3.
                emailUser = PreferencesHelper.get(getApplicationContext(), "emailUser");
                String data = JsonFileHelper.getData(getApplicationContext(), emailUser + "rafale.json");

                //convert data to JSONArray so we can modify it
                JSONArray array = new JSONArray(data);

                JSONObject newjsonData = new JSONObject();

                newjsonData.put("idPatient", patientidNull);
                newjsonData.put("namePatient", patientName);
                newjsonData.put("groupName", groupName);
                newjsonData.put("z5", impedance5);
                newjsonData.put("a5", phase5);
                newjsonData.put("z20", impedance20);
                newjsonData.put("a20", phase20);
                newjsonData.put("z50", impedance50);
                newjsonData.put("a50", phase50);
                newjsonData.put("z100", impedance100);
                newjsonData.put("a100", phase100);
                newjsonData.put("z200", impedance200);
                newjsonData.put("a200", phase200);
                newjsonData.put("weightPatient", weightPatient);
                newjsonData.put("databx", databx);

                array.put(newjsonData);

                //rewrite the updated data into the file via write method
                JsonFileHelper.saveData(getApplicationContext(), array.toString(), emailUser + "rafale.json");
                // Reads the file back and logs its full content after writing.
                Log.i("SEE DATA JSON :", JsonFileHelper.getData(getApplicationContext(), emailUser + "rafale.json"));
                snackbar = Snackbar.make(coordinatorLayout, R.string.rafaleb_data_saved, Snackbar.LENGTH_LONG);
                //Set a background color of Snackbar
                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarGreen));
                snackbar.show();

            } catch (Exception e) {
                e.printStackTrace();

            }

        }

        //update Menu number if we are connected to a BLE device
        String checkDeviceType = PreferencesHelper.get(getApplicationContext(), "deviceType");
        // For BLE, the group label and the badge are recomputed on the UI thread, and the kept
        // menu is passed to onCreateOptionsMenu to redraw the badge.
        if (checkDeviceType != null && !checkDeviceType.equals("")) {
            if (checkDeviceType.equals("0")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        countMesure();
                        badgeCount = countMesures();
                        Log.d("BleActivity", "badgeCount - BLE0 " + badgeCount);
                        onCreateOptionsMenu(menu);
                    }
                });

            }
        }
        //se reinitialiser le notifyTime
        BleService.isConnected = false;
        // Clears the connection flag and the notification counter, then disconnects. This runs
        // after every storage attempt, whatever the device type.
        BioManagerBleService.notifyTime = 0;
        disconnectFromAll();
        Log.d("BleActivity", "isConnected - BLE " + BleService.isConnected);
    }



    @Override
    protected void onStart() {
        super.onStart();


    }

    /**
     * Counts the rafale records whose groupName equals the saved group. For example, records of
     * groups A, B, A with group A give 2. A missing file gives 0, and a parse error also gives 0.
     */
    private void countMesure() {
        // The existence check uses the emailUser field, while the data is read with the
        // "emailUser" preference.
        File f = new File(getApplicationContext().getFilesDir().getPath() + '/' + emailUser + "rafale.json");
        Log.d("BleActivity", "countMesure - 0 " + f.exists());
        if (f.exists() != true) {
            String groupName = PreferencesHelper.get(getApplicationContext(), "groupName");

            id_countrf = 0;
            mytext.setText(getString(R.string.patient_grp) + " *" + groupName + "* : " + id_countrf + " " + getString(R.string.mes_made));

        } else {
            if (f.exists() == true) {

                String groupName = PreferencesHelper.get(getApplicationContext(), "groupName");
                String emailUserPref = PreferencesHelper.get(getApplicationContext(), "emailUser");
                String data = JsonFileHelper.getData(getApplicationContext(), emailUserPref + "rafale.json");
                JSONArray arrayRafa;
                String groupN;
                try {
                    arrayRafa = new JSONArray(data);
                    for (int i = 0; i < arrayRafa.length(); i++) {
                        JSONObject jsonObject = arrayRafa.getJSONObject(i);
                        groupN = jsonObject.getString("groupName");
                        Log.d("BleActivity", "countMesure - 1 " + groupN.equals(groupName));
                        if (groupN.equals(groupName)) {
                            id_countrf = id_countrf + 1;
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    id_countrf = 0;
                }

                mytext.setText(getString(R.string.patient_grp) + " *" + groupName + "* : " + id_countrf + " " + getString(R.string.mes_made));
                // The result is kept for the results link, then the counter is set back to 0 for
                // the next count.
                count_link = id_countrf;
                id_countrf = 0;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the toolbar, then draws the badge on the cloud action. A positive count is
        // drawn red with its number; zero or less is drawn grey with Integer.MIN_VALUE as the
        // count.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.my_toolbar_rafale, menu);

        // Only device type "1" recomputes the count here. For type "0" the value last set
        // elsewhere is used.
        String checkDeviceType = PreferencesHelper.get(getApplicationContext(), "deviceType");
        if (checkDeviceType != null && !checkDeviceType.equals("")) {
            if (checkDeviceType.equals("1")) {
                badgeCount = countMesures();
                Log.d("BleActivity", "badgeCount - SPP0 " + badgeCount);
            }
        }
        Log.d("BleActivity", "badgeCount - 0 " + badgeCount);
        if (badgeCount > 0) {
            ActionItemBadge.update(this, menu.findItem(R.id.action_sync_cloud), GoogleMaterial.Icon.gmd_menu, ActionItemBadge.BadgeStyles.RED, badgeCount);
        } else {
            ActionItemBadge.update(this, menu.findItem(R.id.action_sync_cloud), GoogleMaterial.Icon.gmd_menu, ActionItemBadge.BadgeStyles.GREY, Integer.MIN_VALUE);
        }
        invalidateOptionsMenu();
        return true;


    }

    /**
     * Sums the entries of the offline, rafale and new-patient files, each entry read through its
     * "a5" key. For example, 2, 3 and 1 entries give 6. If the first two files fail to parse, or
     * an entry lacks "a5", their count becomes 0, while the patient count is kept.
     */
    private int countMesures() {
        String emailUser = PreferencesHelper.get(getApplicationContext(), "emailUser");
        int countMesure = 0, countPatient = 0;

        String data = JsonFileHelper.getData(getApplicationContext(), emailUser + ".json");
        String dataRf = JsonFileHelper.getData(getApplicationContext(), emailUser + "rafale.json");
        String dataNp = JsonFileHelper.getData(getApplicationContext(), emailUser + "newpatient.json");

        JSONArray array;
        String a5;
        try {
            Log.d("BleActivity", "badgeCount - 1 " + data);
            if (null != data) {
                array = new JSONArray(data);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    a5 = jsonObject.getString("a5");
                    countMesure++;
                }
            }

            Log.d("BleActivity", "badgeCount - 2 " + dataRf);
            if (null != dataRf) {
                array = new JSONArray(dataRf);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    a5 = jsonObject.getString("a5");
                    countMesure++;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            countMesure = 0;
        }
        try {
            Log.d("BleActivity", "badgeCount - 3 " + dataNp);
            if (null != dataNp) {
                array = new JSONArray(dataNp);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    a5 = jsonObject.getString("a5");
                    countPatient++;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("BleActivity", "badgeCount - 4 " + countMesure + countPatient);
        return countMesure + countPatient;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_sync_cloud:

                // Counts pending entries the same way as countMesures, then shows a popup anchored
                // to the cloud action. Its sync entry carries the total in brackets.
                String emailUserPlus = PreferencesHelper.get(getApplicationContext(), "emailUser");

                String data = JsonFileHelper.getData(getApplicationContext(), emailUserPlus + ".json");
                String dataRf = JsonFileHelper.getData(getApplicationContext(), emailUserPlus + "rafale.json");
                String dataNp = JsonFileHelper.getData(getApplicationContext(), emailUserPlus + "newpatient.json");

                int countMesure = 0, countPatient = 0;

                JSONArray array, arrayRf, arrayNp;
                String a5;

                try {
                    if (null != data) {
                        array = new JSONArray(data);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jsonObject = array.getJSONObject(i);
                            a5 = jsonObject.getString("a5");
                            countMesure++;
                        }
                    }


                    if (null != dataRf) {
                        arrayRf = new JSONArray(dataRf);
                        for (int i = 0; i < arrayRf.length(); i++) {
                            JSONObject jsonObject = arrayRf.getJSONObject(i);
                            a5 = jsonObject.getString("a5");
                            countMesure++;
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    countMesure = 0;
                }
                if (null != dataNp) {
                    try {
                        arrayNp = new JSONArray(dataNp);
                        for (int i = 0; i < arrayNp.length(); i++) {
                            JSONObject jsonObject = arrayNp.getJSONObject(i);
                            a5 = jsonObject.getString("a5");
                            countPatient++;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


                View menuItemView = findViewById(R.id.action_sync_cloud);
                final int finalCountPatient = countPatient;
                PopupMenu popup = new PopupMenu(RafalebActivity.this, menuItemView);
                popup.getMenu().add(1, R.id.action_Syncoffline, 1, getString(R.string.action_Syncoffline) + " (" + (countMesure + countPatient) + ")");
                popup.getMenu().add(1, R.id.action_settings, 2, R.string.settings);
                popup.getMenu().add(1, R.id.action_help, 3, R.string.Helpmenu);
                popup.getMenu().add(1, R.id.action_contact, 4, R.string.action_contact);
                popup.getMenu().add(1, R.id.action_logout, 5, R.string.action_logout);
                popup.show();//showing popup menu
                final int finalCountMesure = countMesure;
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        //callback for popup menu items
                        try {
                            // Offline sync needs a network, a stored token and at least one
                            // pending entry. AsyncOfflines receives the token as its only
                            // argument.
                            if (item.getItemId() == R.id.action_Syncoffline && isNetworkAvailable()) {
                                String token = PreferencesHelper.get(getApplicationContext(), "token");
                                if (!token.equals("") && token != null) {
                                    if ((finalCountMesure + finalCountPatient) > 0) {
                                        new AsyncOfflines(RafalebActivity.this).execute(token);
                                    } else {
                                        snackbar = Snackbar.make(coordinatorLayout, R.string.no_mes_tosent, Snackbar.LENGTH_LONG);
                                        //Set a background color of Snackbar
                                        snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                                        snackbar.show();
                                    }
                                } else {
                                    snackbar = Snackbar.make(coordinatorLayout, R.string.connectplz, Snackbar.LENGTH_LONG);
                                    //Set a background color of Snackbar
                                    snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                                    snackbar.show();
                                }
                            } else if (item.getItemId() == R.id.action_Syncoffline && !isNetworkAvailable()) {
                                snackbar = Snackbar.make(coordinatorLayout, R.string.Con_to_sync, Snackbar.LENGTH_LONG);
                                //Set a background color of Snackbar
                                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                                snackbar.show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            snackbar = Snackbar.make(coordinatorLayout, R.string.Sync_failed, Snackbar.LENGTH_LONG);
                            snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                            snackbar.show();
                        }
                        // The contact entry opens the web page only when online; otherwise it
                        // shows the offline snackbar.
                        if (item.getItemId() == R.id.action_contact && isNetworkAvailable()) {
                            String newLink = "http://www.company.example/nous-contacter/";
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(newLink));
                            startActivity(browserIntent);
                        } else if (item.getItemId() == R.id.action_contact && !isNetworkAvailable()) {
                            snackbar = Snackbar.make(coordinatorLayout, R.string.Tsck_off, Snackbar.LENGTH_LONG);
                            snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                            snackbar.show();
                        }
                        if (item.getItemId() == R.id.action_logout) {
                            // Logout asks for confirmation, clears the stored credentials and
                            // patient keys, closes this screen and opens the login screen.
                            new AlertDialog.Builder(RafalebActivity.this)
                                    .setMessage(R.string.exit_application)
                                    .setPositiveButton(R.string.exit_application_yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            //delete preferencial parameters
                                            PreferencesHelper.save(getApplicationContext(), "token", "");
                                            PreferencesHelper.save(getApplicationContext(), "emailUser", "");
                                            PreferencesHelper.save(getApplicationContext(), "weightPatient", "");
                                            PreferencesHelper.save(getApplicationContext(), "idPatient", "");
                                            PreferencesHelper.save(getApplicationContext(), "patientName", "");
                                            PreferencesHelper.save(getApplicationContext(), "isConnected", "");

                                            finish();
                                            //Go to login page
                                            Intent myIntent = new Intent(RafalebActivity.this, LoginActivity.class);
                                            startActivity(myIntent);

                                        }
                                    })
                                    .setNegativeButton(R.string.exit_application_no, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // do nothing
                                        }
                                    }).show();
                        }
                        // Settings asks for coarse location permission, then offers the
                        // device-type choice with the current type.
                        if (item.getItemId() == R.id.action_settings) {
                            ActivityCompat.requestPermissions(RafalebActivity.this, new
                                    String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
                            String deviceType = PreferencesHelper.get(getApplicationContext(), "deviceType");
                            selectDeviceType(deviceType);
                        }
                        if (item.getItemId() == R.id.action_help) {
                            DialogHelperClass helpDialog = new DialogHelperClass();
                            helpDialog.show(getSupportFragmentManager(), "HelpDialog");
                        }

                        popup.dismiss();
                        return true;
                    }
                });

                break;
        }

        // Each language item saves its code and recreates the screen. Greek is saved as "el" but
        // "gr" is passed to changeLocal, which matches the mapping in onCreate.
        if (item.getItemId() == R.id.action_langagefract) {
            //keep language
            PreferencesHelper.save(this, "language", "fr");

            Locale locale = LanguageHelper.changeLocal(getBaseContext(), "fr");
            restartInLocale(locale);
        }
        if (item.getItemId() == R.id.action_langageenact) {
            //keep language
            PreferencesHelper.save(this, "language", "en");
            Locale locale = LanguageHelper.changeLocal(getBaseContext(), "en");
            restartInLocale(locale);
        }
        switch (item.getItemId()) {
            case R.id.action_langagees:
                //keep language
                PreferencesHelper.save(this, "language", "es");
                Locale localeES = LanguageHelper.changeLocal(getBaseContext(), "es");
                restartInLocale(localeES);
                break;
            case R.id.action_langagenl:
                //keep language
                PreferencesHelper.save(this, "language", "nl");
                Locale localeNL = LanguageHelper.changeLocal(getBaseContext(), "nl");
                restartInLocale(localeNL);
                break;
            case R.id.action_langagede:
                //keep language
                PreferencesHelper.save(this, "language", "de");
                Locale localeDE = LanguageHelper.changeLocal(getBaseContext(), "de");
                restartInLocale(localeDE);
                break;
            case R.id.action_langageel:
                //keep language
                PreferencesHelper.save(this, "language", "el");
                Locale localeEL = LanguageHelper.changeLocal(getBaseContext(), "gr");
                restartInLocale(localeEL);
                break;
        }

        if (item.getItemId() == R.id.action_langagestr) {
            //keep language
            PreferencesHelper.save(this, "language", "tr");
            Locale localeTR = LanguageHelper.changeLocal(getBaseContext(), "tr");
            restartInLocale(localeTR);
        }

        if (item.getItemId() == R.id.action_langageit) {
            //keep language
            PreferencesHelper.save(this, "language", "it");
            Locale localeIT = LanguageHelper.changeLocal(getBaseContext(), "it");
            restartInLocale(localeIT);
        }
        if (item.getItemId() == R.id.action_langagepl) {
            //keep language
            PreferencesHelper.save(this, "language", "pl");
            Locale localePL = LanguageHelper.changeLocal(getBaseContext(), "pl");
            restartInLocale(localePL);
        }
        switch (item.getItemId()) {
            // Opens RafaleActivity. There is a single case, so no break is needed.
            case R.id.action_newgrp:
                Intent newIntent = new Intent(getApplicationContext(), RafaleActivity.class);
                startActivity(newIntent);
        }

        // The home arrow goes to ChoiceActivity, because back navigation does nothing on this
        // screen.
        if (item.getItemId() == android.R.id.home) {
            Intent homeIntent = new Intent(getApplicationContext(), ChoiceActivity.class);
            startActivity(homeIntent);
        }

        return super.onOptionsItemSelected(item);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Online means an active network that reports itself connected. No active network counts
        // as offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @SuppressLint("ValidFragment")
    public static class DialogHelperClass extends DialogFragment {

        public DialogHelperClass newInstance() {
            DialogHelperClass fragment = new DialogHelperClass();
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_help, null))
                    .setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            DialogHelperClass.this.getDialog().cancel();
                        }
                    });


            // Create the AlertDialog object and return it
            return builder.create();
        }

    }

    /**
     * Sets the default locale, applies it to a configuration, then recreates the activity.
     * onCreate then applies the saved language again.
     */
    private void restartInLocale(Locale locale) {
        Locale.setDefault(locale);
        Configuration conf = new Configuration();
        Resources resources = getResources();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            conf.setLocale(locale);
            createConfigurationContext(conf);
        } else {
            conf.locale = locale;
            resources.updateConfiguration(conf, getResources().getDisplayMetrics());
        }

        this.recreate();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clears the static sync flags when the screen leaves view. The connectivity receiver is
        // registered only after a successful upload, so the IllegalArgumentException for an
        // unregistered receiver is ignored.
        rafalebActSyncBtn = false;
        RafalebActivity.rafalebActive = false;
        //Unregister the connectivity receiver
        try {
            unregisterReceiver(internetBroadcastReceiver);
        } catch (IllegalArgumentException ignored) {

        }

    }

    @Override
    protected void onDestroy() {
        // Drops the BLE observers, so events after destroy do not touch this activity.
        bleSubscriptions.clear();
        try {
            // Registered only when discovery was started from onActivityResult.
            unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    private void registerInternetCheckReceiver() {
        // Listens for Wi-Fi state and general connectivity broadcasts. Both go to
        // setSnackbarMessage through internetBroadcastReceiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        registerReceiver(internetBroadcastReceiver, intentFilter);
    }

    private void setSnackbarMessage(String status, boolean showBar) {
        String internetStatus = "";
        // Any status other than the two online texts counts as offline. The red banner is shown
        // only when the state changes from online to offline.
        if (status.equalsIgnoreCase("Wifi enabled") || status.equalsIgnoreCase("Mobile data enabled")) {
            internetStatus = "Online mode";
        } else {
            internetStatus = "Offline mode";
        }
        if (internetStatus.equalsIgnoreCase("Offline mode")) {
            if (internetConnected) {

                TSnackbar snackbar = TSnackbar.make(coordinatorLayout, R.string.Tsck_off, TSnackbar.LENGTH_LONG);
                snackbar.setActionTextColor(Color.WHITE);
                View snackbarView = snackbar.getView();
                snackbarView.setBackgroundColor(Color.parseColor("#ff5a5a"));
                TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);
                snackbar.show();
                internetConnected = false;
            }
        } else {
            if (!internetConnected) {
                internetConnected = true;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen
    }

    /**
     * Uploads everything pending for the logged-in user, in this order: offline measurements,
     * rafale measurements, then new patients, each with the token passed to execute. Files are
     * deleted in onPostExecute according to the response codes: a kind's files go only when every
     * request of that kind answered 200; otherwise all of their entries are sent again next time.
     */
    public class AsyncOfflines extends AsyncTask<String, Void, Void> {
        /**
         * The token is taken again from strings[0] for each request. responseStr keeps only the
         * last reply body.
         */
        String token, emailUser, responseStr, responseStrnp;

        ProgressDialog progressDialog;
        private Context context;


        String language = "en";

        /**
         * Both codes stay 0 when no request of that kind was made, become -1 (not sent) when a
         * request threw, and otherwise keep the first answer other than 200.
         */
        int responsecode, responsecodenp;
        /**
         * Taken from the last offline-measurement reply that parsed.
         */
        boolean status;

        /**
         * The context is used for the dialogs, preferences, file access and startActivity, so it
         * must be an activity context.
         */
        public AsyncOfflines(Context context) {
            this.context = context;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context, R.style.AppTheme_Dark_Dialog);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(context.getString(R.string.Synchronizing));
            progressDialog.show();
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);


        }

        @Override
        protected Void doInBackground(String... strings) {
            /*******************Mesure OFFLINES*********************************/
            emailUser = PreferencesHelper.get(context, "emailUser");
            String data = JsonFileHelper.getData(context, emailUser + ".json");


            // Language code for the URL path. An empty preference falls back to the system
            // language, and "el" is sent as "gr".
            language = PreferencesHelper.get(context, "language");
            if (language.equals("")) {
                language = Locale.getDefault().getLanguage();
            }

            if (language.equals("el")) {
                language = "gr";
            }

            if (data != null) {
                JSONArray array;


                try {


                    array = new JSONArray(data);

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject = array.getJSONObject(i);
                        //retrieve the data from the JSON object


                        String id = jsonObject.getString("idPatient");
                        String patientName = jsonObject.getString("namePatient");
                        String z5 = jsonObject.getString("z5");
                        String a5 = jsonObject.getString("a5");
                        String z20 = jsonObject.getString("z20");
                        String a20 = jsonObject.getString("a20");
                        String z50 = jsonObject.getString("z50");
                        String a50 = jsonObject.getString("a50");
                        String z100 = jsonObject.getString("z100");
                        String a100 = jsonObject.getString("a100");
                        String z200 = jsonObject.getString("z200");
                        String a200 = jsonObject.getString("a200");
                        String weightpatient = jsonObject.getString("weightPatient");
                        String dataBx = jsonObject.getString("databx");

                        // Each offline record becomes one form POST carrying the ten values, the
                        // device date, the weight and the raw frame.
                        if (id.equals(null) || patientName.equals(null)) {
                        } else {

                            HttpClient httpClient = new DefaultHttpClient();
                            HttpPost httpPost = new HttpPost(String.format("https://service.example/%s/api/v1/newMeasurement", language));
                            try {
                                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                                nameValuePairs.add(new BasicNameValuePair("patientId", id));
                                nameValuePairs.add(new BasicNameValuePair("patientName", patientName));
                                nameValuePairs.add(new BasicNameValuePair("z5", z5));
                                nameValuePairs.add(new BasicNameValuePair("a5", a5));
                                nameValuePairs.add(new BasicNameValuePair("z20", z20));
                                nameValuePairs.add(new BasicNameValuePair("a20", a20));
                                nameValuePairs.add(new BasicNameValuePair("z50", z50));
                                nameValuePairs.add(new BasicNameValuePair("a50", a50));
                                nameValuePairs.add(new BasicNameValuePair("z100", z100));
                                nameValuePairs.add(new BasicNameValuePair("a100", a100));
                                nameValuePairs.add(new BasicNameValuePair("z200", z200));
                                nameValuePairs.add(new BasicNameValuePair("a200", a200));

                                // Current device date
                                Calendar cal = Calendar.getInstance();
                                // Formatted in the device's default time zone.
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                String deviceDate = dateFormat.format(cal.getTime());

                                nameValuePairs.add(new BasicNameValuePair("deviceDate", deviceDate));
                                nameValuePairs.add(new BasicNameValuePair("weight", weightpatient));
                                nameValuePairs.add(new BasicNameValuePair("appName", "BiodyManagerAndroid"));
                                nameValuePairs.add(new BasicNameValuePair("appVersion", "2.1.2"));
                                nameValuePairs.add(new BasicNameValuePair("dataReceived", dataBx));

                                // url encoding the form
                                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                                // 50000 ms applies only to opening the connection.
                                HttpConnectionParams.setConnectionTimeout(httpPost.getParams(), 50000);
                                token = strings[0];
                                httpPost.setHeader("Authorization", "Bearer " + token);

                                httpPost.setHeader("BX-Application", "OfflineAsynch");
                                // Execute HTTP Post Request
                                HttpResponse response = httpClient.execute(httpPost);

                                int code = response.getStatusLine().getStatusCode();
                                // Keeps the first code other than 200. For example, replies 200,
                                // 200, 404, 200 leave 404, so the file is kept and all of its
                                // records are sent again next time.
                                if (responsecode == 0 || responsecode == 200) responsecode = code;

                                responseStr = EntityUtils.toString(response.getEntity());


                                Gson gson = new Gson();
                                // A body that Gson cannot map, or a null result, throws after the
                                // code was stored. The catch then turns a stored 200 into -1,
                                // which keeps the file.
                                Measurement result = gson.fromJson(responseStr, Measurement.class);
                                status = result.isStatus();

                            } catch (Exception e) {
                                e.printStackTrace();
                                if (responsecode == 0 || responsecode == 200) responsecode = -1;
                            }
                        }
                    }

                } catch (Exception e) {
                    // A file that does not parse as a JSON array also counts as not sent.
                    e.printStackTrace();
                    if (responsecode == 0 || responsecode == 200) responsecode = -1;
                }
            }
            /*****Fin mesure offline**************/
/****************************Rafalebs******************************************************************************/


            String dataRf = JsonFileHelper.getData(context, emailUser + "rafale.json");

            if (dataRf != null) {
                JSONArray array;


                try {

                    array = new JSONArray(dataRf);

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject = array.getJSONObject(i);
                        //retrieve the data from the JSON object


                        String id = jsonObject.getString("idPatient");
                        String patientName = jsonObject.getString("namePatient");
                        String groupName = jsonObject.getString("groupName");
                        String z5 = jsonObject.getString("z5");
                        String a5 = jsonObject.getString("a5");
                        String z20 = jsonObject.getString("z20");
                        String a20 = jsonObject.getString("a20");
                        String z50 = jsonObject.getString("z50");
                        String a50 = jsonObject.getString("a50");
                        String z100 = jsonObject.getString("z100");
                        String a100 = jsonObject.getString("a100");
                        String z200 = jsonObject.getString("z200");
                        String a200 = jsonObject.getString("a200");
                        String weightpatient = jsonObject.getString("weightPatient");
                        String dataBx = jsonObject.getString("databx");

                        // Records with an empty name are skipped and do not change the code. If
                        // every record is skipped, the code stays 0 and the file is not deleted.
                        if (patientName.equals(null) || patientName.equals("")) {

                        } else {

                            HttpClient httpClient = new DefaultHttpClient();

                            HttpPost httpPost = new HttpPost(String.format("https://service.example/%s/api/v1/newMeasurement", language));
                            try {
                                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                                nameValuePairs.add(new BasicNameValuePair("patientName", patientName));
                                nameValuePairs.add(new BasicNameValuePair("groupName", groupName));
                                nameValuePairs.add(new BasicNameValuePair("z5", z5));
                                nameValuePairs.add(new BasicNameValuePair("a5", a5));
                                nameValuePairs.add(new BasicNameValuePair("z20", z20));
                                nameValuePairs.add(new BasicNameValuePair("a20", a20));
                                nameValuePairs.add(new BasicNameValuePair("z50", z50));
                                nameValuePairs.add(new BasicNameValuePair("a50", a50));
                                nameValuePairs.add(new BasicNameValuePair("z100", z100));
                                nameValuePairs.add(new BasicNameValuePair("a100", a100));
                                nameValuePairs.add(new BasicNameValuePair("z200", z200));
                                nameValuePairs.add(new BasicNameValuePair("a200", a200));
                                // Current device date
                                Calendar cal = Calendar.getInstance();
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                String deviceDate = dateFormat.format(cal.getTime());

                                nameValuePairs.add(new BasicNameValuePair("deviceDate", deviceDate));
                                nameValuePairs.add(new BasicNameValuePair("weight", weightpatient));
                                nameValuePairs.add(new BasicNameValuePair("appName", "BiodyManagerAndroid"));
                                nameValuePairs.add(new BasicNameValuePair("appVersion", "2.1.2"));
                                nameValuePairs.add(new BasicNameValuePair("dataReceived", dataBx));

                                // url encoding the form
                                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                                HttpParams my_httpParams = httpPost.getParams();
                                // Set the timeout in milliseconds until a connection is established.
                                HttpConnectionParams.setConnectionTimeout(my_httpParams, 50000);
                                token = strings[0];
                                httpPost.setHeader("Authorization", "Bearer " + token);

                                // The BX-Application header names which kind of upload the request
                                // comes from.
                                httpPost.setHeader("BX-Application", "RafaleMesure");

                                // Execute HTTP Post Request
                                HttpResponse response = httpClient.execute(httpPost);

                                int code = response.getStatusLine().getStatusCode();
                                if (responsecode == 0 || responsecode == 200) responsecode = code;

                                responseStr = EntityUtils.toString(response.getEntity());


                            } catch (Exception e) {
                                e.printStackTrace();
                                if (responsecode == 0 || responsecode == 200) responsecode = -1;
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    if (responsecode == 0 || responsecode == 200) responsecode = -1;
                }
            }
            /*******************Sync new patient offline*********************************/
            emailUser = PreferencesHelper.get(context, "emailUser");
            // Each new-patient entry is sent as its own JSON body to the newPatient endpoint.
            String datanp = JsonFileHelper.getData(context, emailUser + "newpatient.json");


            language = PreferencesHelper.get(context, "language");
            if (language.equals("")) {
                language = Locale.getDefault().getLanguage();
            }

            if (language.equals("el")) {
                language = "gr";
            }

            String urlnp = String.format("https://service.example/%s/api/v1/newPatient", language);

            if (datanp != null) {
                JSONArray arraynp;


                // One try wraps the whole loop, so the first failing patient request stops the
                // remaining patients and sets the code to -1.
                try {

                    //convert data to JSONArray so we can modify it
                    arraynp = new JSONArray(datanp);

                    for (int i = 0; i < arraynp.length(); i++) {
                        String jsonObjectnp = arraynp.getJSONObject(i).toString();


                        HttpClient client = new DefaultHttpClient();
                        HttpPost post = new HttpPost(urlnp);
                        StringEntity entity = new StringEntity(jsonObjectnp, "UTF-8");
                        post.setEntity(entity);
                        token = strings[0];
                        post.setHeader("Authorization", "Bearer " + token);

                        post.setHeader("BX-Application", "NewPatient");

                        post.setHeader("Content-Type", "application/json");
                        HttpResponse response = client.execute(post);
                        //Response
                        int code = response.getStatusLine().getStatusCode();
                        if (responsecodenp == 0 || responsecodenp == 200) responsecodenp = code;

                        responseStrnp = EntityUtils.toString(response.getEntity());

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    if (responsecodenp == 0 || responsecodenp == 200) responsecodenp = -1;
                }
            }
            /*****Fin new patient sync**************/
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The dialog is closed and the menu rebuilt before any files are deleted.
            progressDialog.dismiss();
            invalidateOptionsMenu();
            //if operation succeed
            if (responsecode == 200 && responsecodenp == 200) {
                Toast.makeText(context, context.getString(R.string.Sync_Success), Toast.LENGTH_LONG).show();

                emailUser = PreferencesHelper.get(context, "emailUser");
                FileHelper.deleteFile(context, emailUser + ".json");

                FileHelper.deleteFile(context, emailUser + "rafale.json");
                FileHelper.deleteFile(context, emailUser + "newpatient.json");


            } else {
                // operation failed
                if (responsecode == 200 && responsecodenp != 200) {
                    FileHelper.deleteFile(context, emailUser + ".json");

                    FileHelper.deleteFile(context, emailUser + "rafale.json");
                } else if (responsecode != 200 && responsecodenp == 200) {
                    FileHelper.deleteFile(context, emailUser + "newpatient.json");
                }
            }

            // A partial success also shows the success toast. With both codes at 200 this check
            // and the next are false, so the toast appears once.
            if (responsecode == 200 && responsecodenp != 200) {
                Toast.makeText(context, context.getString(R.string.Sync_Success), Toast.LENGTH_LONG).show();
            }
            if (responsecodenp == 200 && responsecode != 200) {
                Toast.makeText(context, context.getString(R.string.Sync_Success), Toast.LENGTH_LONG).show();
            }
            // if acces is denied

            if (responsecode == 401 || responsecodenp == 401) {
                Intent myIntent = new Intent(context, LoginActivity.class);
                context.startActivity(myIntent);
                Toast.makeText(context, context.getString(R.string.Sync_failed) + " " + context.getString(R.string.connectplz), Toast.LENGTH_LONG).show();
            }

            // if an inernal error occured
            if (responsecode == 500 || responsecodenp == 500) {
                Intent myIntent = new Intent(context, LoginActivity.class);
                context.startActivity(myIntent);
                Toast.makeText(context, context.getString(R.string.internal_error), Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Async Task to send rafale measurements to the server.
     */
    public class RafaleAsync extends AsyncTask<String, Void, Void> {
        /**
         * RafaleAsync uploads the rafale file only. responsecode keeps the first answer other than
         * 200 (-1 when a request threw), so the whole file is deleted only when every record was
         * answered 200; otherwise all of its records are sent again next time.
         */
        String token, emailUser, responseStr, idPatient, patientName, groupName, z5, a5, z20, a20, z50, a50, z100, a100, z200, a200, weightpatient, dataBx,
                deviceDate;
        /**
         * Created only when online in onPreExecute, and dismissed at the end of onPostExecute.
         */
        ProgressDialog progressDialog;
        /**
         * Stays 0 when no request was made. Otherwise it keeps the first code other than 200, or
         * -1 when a request threw.
         */
        int responsecode;
        /**
         * Created in onPreExecute on the UI thread, so Runnables posted to it from the worker
         * thread run there.
         */
        private Handler handler;
        private Runnable r;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!isNetworkAvailable()) {
                snackbar = Snackbar.make(coordinatorLayout, R.string.Con_to_sync, Snackbar.LENGTH_LONG);
                //Set a background color of Snackbar
                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                snackbar.show();


            } else {
                // Device type, token, group and email are read only when a network is available.
                deviceType = PreferencesHelper.get(getApplicationContext(), "deviceType");
                handler = new Handler();

                token = PreferencesHelper.get(getApplicationContext(), "token");
                groupName = PreferencesHelper.get(getApplicationContext(), "groupName");
                emailUser = PreferencesHelper.get(RafalebActivity.this, "emailUser");

                progressDialog = new ProgressDialog(RafalebActivity.this, R.style.AppTheme_Dark_Dialog);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage(getString(R.string.Synchronizing));
                progressDialog.show();
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);


            }

        }

        @Override
        protected Void doInBackground(String... strings) {
            try {
                /*******************Sync Rafalebs offline*********************************/
                String data = JsonFileHelper.getData(RafalebActivity.this, emailUser + "rafale.json");

                // When there is no file, a thread posts the "nothing to send" snackbar through the
                // handler, and the code stays 0.
                if (data != null) {
                    JSONArray array;


                    array = new JSONArray(data);

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject = array.getJSONObject(i);
                        //retrieve the data from the JSON object


                        idPatient = jsonObject.getString("idPatient");
                        patientName = jsonObject.getString("namePatient");
                        z5 = jsonObject.getString("z5");
                        a5 = jsonObject.getString("a5");
                        z20 = jsonObject.getString("z20");
                        a20 = jsonObject.getString("a20");
                        z50 = jsonObject.getString("z50");
                        a50 = jsonObject.getString("a50");
                        z100 = jsonObject.getString("z100");
                        a100 = jsonObject.getString("a100");
                        z200 = jsonObject.getString("z200");
                        a200 = jsonObject.getString("a200");
                        weightpatient = jsonObject.getString("weightPatient");
                        dataBx = jsonObject.getString("databx");

                        //get language
                        language = PreferencesHelper.get(RafalebActivity.this, "language");
                        if (language.equals("")) {
                            language = Locale.getDefault().getLanguage();
                        }

                        if (language.equals("el")) {
                            language = "gr";
                        }


                        HttpClient httpClient = new DefaultHttpClient();

                        HttpPost httpPost = new HttpPost(String.format("https://service.example/%s/api/v1/newMeasurement", language));
                        try {
                            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                            nameValuePairs.add(new BasicNameValuePair("patientName", patientName));
                            // The group name comes from the record itself, not from the current
                            // group.
                            nameValuePairs.add(new BasicNameValuePair("groupName", jsonObject.getString("groupName")));
                            nameValuePairs.add(new BasicNameValuePair("z5", z5));
                            nameValuePairs.add(new BasicNameValuePair("a5", a5));
                            nameValuePairs.add(new BasicNameValuePair("z20", z20));
                            nameValuePairs.add(new BasicNameValuePair("a20", a20));
                            nameValuePairs.add(new BasicNameValuePair("z50", z50));
                            nameValuePairs.add(new BasicNameValuePair("a50", a50));
                            nameValuePairs.add(new BasicNameValuePair("z100", z100));
                            nameValuePairs.add(new BasicNameValuePair("a100", a100));
                            nameValuePairs.add(new BasicNameValuePair("z200", z200));
                            nameValuePairs.add(new BasicNameValuePair("a200", a200));
                            // Current device date
                            Calendar cal = Calendar.getInstance();
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            deviceDate = dateFormat.format(cal.getTime());

                            nameValuePairs.add(new BasicNameValuePair("deviceDate", deviceDate));
                            nameValuePairs.add(new BasicNameValuePair("weight", weightpatient));
                            nameValuePairs.add(new BasicNameValuePair("appName", "BiodyManagerAndroid"));
                            nameValuePairs.add(new BasicNameValuePair("appVersion", "2.1.2"));
                            nameValuePairs.add(new BasicNameValuePair("dataReceived", dataBx));

                            // url encoding the form
                            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                            HttpParams my_httpParams = httpPost.getParams();
                            // Set the timeout in milliseconds until a connection is established.
                            HttpConnectionParams.setConnectionTimeout(my_httpParams, 50000);

                            httpPost.setHeader("Authorization", "Bearer " + token);
                            httpPost.setHeader("BX-Application", "RafaleActivityAsynch");
                            // Execute HTTP Post Request
                            HttpResponse response = httpClient.execute(httpPost);

                            int code = response.getStatusLine().getStatusCode();
                            // Example: codes 200 then 500 leave 500, which skips the success
                            // branch and leads to ChoiceActivity.
                            if (responsecode == 0 || responsecode == 200) responsecode = code;

                            responseStr = EntityUtils.toString(response.getEntity());


                        } catch (Exception e) {
                            e.printStackTrace();
                            if (responsecode == 0 || responsecode == 200) responsecode = -1;
                        }
                    }

                } else {

                    r = new Runnable() {
                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Snackbar snackbar = Snackbar.make(coordinatorLayout, getString(R.string.no_mes_tosent), 3000);
                                        //Set a background color of Snackbar
                                        snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                                        snackbar.show();
                                    } catch (Exception e) {
                                        Log.i("ERROR", e.toString());
                                    }
                                }
                            });
                        }
                    };

// Start a new thread
                    new Thread(r).start();


                }


            } catch (Exception e) {
                e.printStackTrace();
                if (responsecode == 0 || responsecode == 200) responsecode = -1;
            }
            /*****Fin rafale offline**************/
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            invalidateOptionsMenu();

            // Only a 200 with no failure reaches here. It deletes the rafale file, recounts the
            // badge, starts watching connectivity and sets the group label back to 0.
            if (responsecode == 200) {

                seeResultsRafale.setVisibility(View.VISIBLE);

                synchMesureRafaleToServer.setVisibility(View.INVISIBLE);

                snackbar = Snackbar.make(coordinatorLayout, getString(R.string.Sync_Success), Snackbar.LENGTH_LONG);
                //Set a background color of Snackbar
                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarGreen));
                snackbar.show();

                emailUser = PreferencesHelper.get(RafalebActivity.this, "emailUser");
                FileHelper.deleteFile(RafalebActivity.this, emailUser + "rafale.json");
                badgeCount = countMesures();
                // This is the only place the connectivity receiver is registered, so offline
                // banners start after a successful upload.
                registerInternetCheckReceiver();

                groupName = PreferencesHelper.get(getApplicationContext(), "groupName");
                id_countrf = 0;
                mytext.setText(getString(R.string.patient_grp) + " *" + groupName + "* : " + id_countrf + " " + getString(R.string.mes_made));


            }

            // if access is denied
            if (responsecode == 401) {
                Intent myIntent = new Intent(RafalebActivity.this, LoginActivity.class);
                startActivity(myIntent);
                Toast.makeText(RafalebActivity.this, getString(R.string.Sync_failed) + " " + getString(R.string.connectplz), Toast.LENGTH_LONG).show();

            }

            // if an inernal error occured
            if (responsecode == 500) {
                // On 500 this task returns to ChoiceActivity, whereas AsyncOfflines opens the
                // login screen.
                Intent myIntent = new Intent(RafalebActivity.this, ChoiceActivity.class);
                startActivity(myIntent);
                Toast.makeText(RafalebActivity.this, R.string.internal_error, Toast.LENGTH_LONG).show();
            }


            progressDialog.dismiss();

        }


    }


    /**
     * Function to create the bluetooth connecting session
     */

    private class ConnectingThread extends Thread {
        /**
         * Socket built for the SPP UUID. It is null when creation failed, and run's connect then
         * throws into the outer catch.
         */
        private final BluetoothSocket bluetoothSocket;
        private final BluetoothDevice bluetoothDevice;
        private InputStream instream;
        private OutputStream outstream;
        private Handler handler;
        ConnectingThread ctThread;
        ProgressDialog progressDialog;
        /**
         * Received chunks, joined into biodyMsg after each read, so biodyMsg always holds
         * everything received so far.
         */
        List<String> arrayList = new ArrayList<String>();
        String biodyMsg = "";
        BluetoothActionCallback callback = null;

        public ConnectingThread(BluetoothDevice device) {
            BluetoothSocket temp = null;
            // The Handler binds to the looper of the thread that builds this object. Here that is
            // the UI thread, because every constructor call comes from a click, a broadcast or a
            // dialog callback.
            handler = new Handler();
            bluetoothDevice = device;

            try {
                temp = bluetoothDevice.createRfcommSocketToServiceRecord(uuid);
            } catch (IOException e) {
                e.printStackTrace();
            }
            bluetoothSocket = temp;
        }

        /**
         * Called right after start(). run reads the field only after its read loop ends.
         */
        public void setCallback(BluetoothActionCallback callback) {
            this.callback = callback;
        }

        public void run() {
            // Discovery is cancelled because an ongoing discovery slows an RFCOMM connection.
            bluetoothAdapter.cancelDiscovery();
            try {
                bluetoothSocket.connect();
                try {
                    // Static sleep: this thread waits one second after connecting before it sends
                    // the request.
                    connectingThread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                };

                // Start a new thread
                new Thread(r).start();

                //read data from bluetooth
                outstream = bluetoothSocket.getOutputStream();
                // After the request, each non-empty chunk is answered with "F". For example,
                // chunks of 20 and 29 bytes give a 49-character message and two "F" writes.
                String message = "P";
                byte[] buffer = message.getBytes();
                outstream.write(buffer); //Requesting measurement.
                instream = bluetoothSocket.getInputStream();

                // Each read takes at most 128 bytes.
                byte[] readBuffer = new byte[128];
                int read = 0;
                while (read != -1) {
                    try {
                        read = instream.read(readBuffer);
                        // At end of stream read returns -1, and new String(readBuffer, 0, -1) throws.
                        // The catch then breaks the loop, so the loop always ends through the
                        // catch: on end of stream, on a read error, or on the socket closing.
                        String incomingMessage = new String(readBuffer, 0, read);
                        arrayList.add(incomingMessage);
                        biodyMsg = TextUtils.join("", arrayList);

                        if (read > 0) {
                            String acknowledgement = "F";
                            byte[] bufferR = acknowledgement.getBytes();
                            outstream.write(bufferR);
                        }
                    } catch (Exception e) {
                        Log.d("Read Error", e.toString());
                        break;
                    }
                }
                // The whole message becomes "biodydata", which stockageMesure cuts at fixed
                // offsets. The callback copies it into biodyString.
                PreferencesHelper.save(getApplicationContext(), "biodydata", biodyMsg);
                if (callback != null)
                    callback.executeMeAfterMyAction(biodyMsg);
                cancel();


            } catch (Exception e) {
                // When connecting or reading fails, the socket is closed and biodyString keeps its
                // earlier value, which is null before any success.
                try {
                    if (null != bluetoothSocket) {
                        bluetoothSocket.close();

                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

            try {
                // progressDialog is dismissed when set. A NullPointerException is only logged.
                progressDialog.dismiss();
            } catch (NullPointerException e) {
                Log.e("Press Device Button: ", "No device detected");
            }

            // The last step runs on the UI thread through the handler. A non-empty biodyString is
            // stored and counted. A null one throws, which closes the prompt and asks the user to
            // press the device button. An empty one does nothing.
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!biodyString.isEmpty()) {
                                    PreferencesHelper.save(getApplicationContext(), "biodyXpertdata", biodyString);
                                    BluetoothAdapter.getDefaultAdapter();

                                    stockageMesure();
                                    countMesure();
                                    // Cleared after storing, so a later run that gets no data does
                                    // not store the same frame again.
                                    biodyString = "";
                                }
                            } catch (NullPointerException e) {
                                if (beforeSyncAlert != null) {
                                    beforeSyncAlert.dismiss();
                                }
                                snackbar = Snackbar.make(coordinatorLayout, R.string.press_dv_btn, 4000);
                                //Set a background color of Snackbar
                                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                                snackbar.show();
                            }

                        }
                    });
                }
            };

            // Start a new thread
            new Thread(r).start();

        }

        /**
         * Closing the socket also ends a blocked read in run, which then leaves its loop through
         * the catch.
         */
        public void cancel() {
            try {
                if (bluetoothSocket != null) bluetoothSocket.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Sends the text as UTF-8 and flushes. A write error is logged, not thrown; only
         * getOutputStream can throw to the caller.
         */
        public void write(String input) throws IOException {
            //converts entered String into bytes
            outstream = bluetoothSocket.getOutputStream();

            Log.d("TAG", "...Data to send: " + input + "...");
            byte[] msgBuffer = input.getBytes("UTF-8");

            Log.d("TAG", "...Data to send bytes: " + msgBuffer + "...");
            try {
                outstream.write(msgBuffer);
                outstream.flush();

            } catch (IOException e) {
                String msg = "...Error data send: " + e.getMessage() + "...";
                Log.d("TAG", msg);

            }
        }
    }

    private class ListeningThread extends Thread {
        /**
         * Server socket registered under the app name and the SPP UUID. It is null when
         * registration failed.
         */
        private final BluetoothServerSocket bluetoothServerSocket;

        public ListeningThread() {
            BluetoothServerSocket temp = null;
            try {
                temp = bluetoothAdapter.listenUsingRfcommWithServiceRecord(getString(R.string.app_name), uuid);
            } catch (IOException e) {
                e.printStackTrace();
            }
            bluetoothServerSocket = temp;
        }

        @Override
        public void run() {
            BluetoothSocket bluetoothSocket = null;

            // accept blocks until a peer connects. An IOException, for example from the socket
            // being closed, ends the loop. After the first accepted connection the loop also ends.
            while (true) {
                try {
                    bluetoothSocket = bluetoothServerSocket.accept();
                } catch (IOException e) {
                    break;
                }
                if (bluetoothSocket != null) {
                    //server accepts connection from client
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            snackbar = Snackbar.make(coordinatorLayout, R.string.Connection_acc, Snackbar.LENGTH_LONG);
                            snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarBlack));
                            snackbar.show();
                        }
                    });
                    // Nothing reads the accepted link; it and the server socket are closed.
                    cancel();
                    try {
                        bluetoothSocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }

        public void cancel() {
            try {
                bluetoothServerSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * These overrides leave the listener methods empty. This screen follows BLE state through the
     * observables subscribed in connectionThreadBleMode and connectionScenario.
     */
    @Override
    protected void onDeviceDisconnected() {
        // do nothing
    }

    @Override
    protected void onDeviceConnected() {
        // do nothing
    }

    @Override
    protected void onBluetoothStateChanged(boolean currentState) {
        // do nothing
    }

    @Override
    protected void onLocationStateChanged(boolean currentState) {
        // do nothing
    }

    @Override
    protected void onScanCompleted() {
        // do nothing
    }

    @Override
    protected void onScanError() {
        // do nothing
    }

}
