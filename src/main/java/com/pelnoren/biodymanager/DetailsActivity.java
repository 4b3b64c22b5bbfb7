/*
 * Shows one impedance measurement (five impedances and the 50 phase) and runs the capture and
 * upload of a new one. onCreate fills the fields either by cutting a frame string (device type
 * "1") or by reading per-value preferences (type "0"), then formats them into the views. The sync
 * button reaches the analyser over an RFCOMM socket in ConnectingThread, or over BLE through the
 * scan observables, connectionScenario and onBleCnxResponse. Both paths end in
 * SynchroTaskNewMesure, which posts through fetchSyncResponse and queues failures in a per-user
 * JSON file that AsyncOfflines uploads later and the menu badge counts. Results move between steps
 * through saved preferences and shared fields, not return values.
 */
package com.pelnoren.biodymanager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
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
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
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
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * listItems, baseAdapter, dialogViewDevices, lvDevices, startScan, stopScan and connectToDevice
 * come from the superclass, and the BLE readings are taken from static fields such as
 * BleActivity.impedance5BLE, so the scan and read state is shared with that class rather than
 * owned here.
 */
public class DetailsActivity extends BleActivity {

    // Constants
    public final String TAG = DetailsActivity.class.getSimpleName();
    private static final int DISCOVERABLE_BT_REQUEST_CODE = 2;
    /**
     * onActivityResult compares the result of a discoverability request with this value; Android
     * returns the granted duration in seconds as that result code, so the two must agree for the
     * success message to appear.
     */
    private static final int DISCOVERABLE_DURATION = 300;
    private static final int ENABLE_BT_REQUEST_CODE = 1;
    /**
     * Used both by the listening server socket in ListeningThread and by the client socket in
     * ConnectingThread; the remote side must offer a service record with the same UUID for a
     * connect to succeed.
     */
    private static final UUID uuid =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Static so other classes can tell whether a BLE sync started from this screen is running. It
     * becomes true only in the type "0" branch of the sync button, and it is cleared by onCreate,
     * onStop and onBleCnxResponse once the upload task has finished.
     */
    public static boolean detailsActivityActive = false;
    /**
     * Raised together with detailsActivityActive when a BLE sync starts from the sync button; this
     * class does not clear it, and it is static so other classes can read it.
     */
    public static boolean detailsActSyncBtn;
    /**
     * Raised on every click of the sync button; this class only writes it.
     */
    public static boolean isDetailsAct = false;

    /**
     * Holds "name\naddress" entries for devices found by broadcastReceiver during classic
     * discovery. The receiver reads its count to decide whether anything was found at the end of
     * discovery.
     */
    private static ArrayAdapter detailsSPPAdapter;

    /**
     * Language segment of the upload address. SynchroTaskNewMesure.doInBackground sets it just
     * before fetchSyncResponse formats it into the address; a stored "el" is sent as "gr".
     */
    String language = "en";
    private String deviceType;
    String macAddress;
    String deviceName;
    String weightpatient;
    private String patientFullName;
    private String patientBirthDate;
    private String levelBattery;
    private String impedance5;
    private String impedance20;
    private String impedance50;
    private String impedance100;
    private String impedance200;
    private String phase5;
    private String phase20;
    private String phase50;
    private String phase50mode;
    private String phase100;
    private String phase200;
    private String phaseValue;
    String timeMesure;
    /**
     * Raw measurement frame. For device type "1" the values are cut out of it at fixed offsets,
     * and it is also sent unchanged as dataReceived and queued under databx.
     */
    String dataBX;
    /**
     * Frame text handed over by the ConnectingThread callback. SynchroTaskNewMesure cuts it for
     * type "1", ConnectingThread starts an upload only when it is non-empty, and onPostExecuteFn
     * empties it after each refresh.
     */
    private String biodyString;
    private AlertDialog alert;
    private AlertDialog beforeSyncAlert;
    private ConnectingThread connectingThread;
    private ImageView image;
    /**
     * True once a BLE connect attempt or the new-device dialog has started for the current scan,
     * so later detection events do nothing. connectionThreadBleMode resets it and the 30-second
     * timer reads it.
     */
    boolean connectionDone;
    /**
     * Cleared by connectionScenario and set by the first connected event after it, so repeated
     * connected events do not start a second upload.
     */
    boolean classicCnx;
    /**
     * True when a sync reuses an already connected device through easyConnectionScenario; the
     * connected-event handler then leaves the upload to that path.
     */
    boolean easyConnection;

    String patientName;
    String idPatient;
    String emailUser;
    int idMesure;
    String token;

    private int badgeCount = 0;
    boolean status;
    String responseStr;
    int responseCode;


    /**
     * Each impedance view shows its value without leading zeros followed by " ohm"; phValue shows
     * the 50 phase divided by ten with a degree sign.
     */
    TextView z5value;
    TextView z20value;
    TextView z50value;
    TextView z100value;
    TextView z200value;
    TextView phValue;
    TextView patientNamedt;
    Button sychronizeBtn;
    Button resultsBtn;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Static dialog of the running upload: created in SynchroTaskNewMesure.onPreExecute, dismissed
     * by onPostExecuteFn and onBleCnxResponse, and dismissed and set to null by onStop, which is
     * why those callers check it for null first.
     */
    public static ProgressDialog progressDialogNewMes;
    /**
     * One-shot gate for the BLE read. onCreate and the type "0" sync start open it, and the read
     * callback in SynchroTaskNewMesure closes it on first use, so repeated characteristic
     * callbacks upload at most once. The connected-event handler and the reject button also
     * require it before starting an upload on an existing connection.
     */
    private boolean savePatientMes = false;
    BluetoothGatt bluetoothGatt;
    /**
     * Which screen opened this one, taken from the "caller" extra. It selects how onCreate fills
     * the values, and onPostExecuteFn clears it once new values are shown.
     */
    String caller;

    // Declare bluetooth adpater
    private BluetoothAdapter bluetoothAdapter;

    // Internet connection check
    private boolean internetConnected = true;
    /**
     * Values returned by getConnectivityStatus and turned into text by
     * getConnectivityStatusString.
     */
    public static int TYPE_WIFI = 1;
    public static int TYPE_MOBILE = 2;
    public static int TYPE_NOT_CONNECTED = 0;
    private Snackbar snackbar;

    /**
     * Reads only the type of the active network, not whether it is connected. A network that is
     * neither Wi-Fi nor mobile, or no active network at all, gives TYPE_NOT_CONNECTED.
     */
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        if (null != activeNetwork) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                return TYPE_WIFI;

            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                return TYPE_MOBILE;
        }
        return TYPE_NOT_CONNECTED;
    }

    /**
     * The three texts are compared case-insensitively in setSnackbarMessage, so a wording change
     * here must be made there too. getConnectivityStatus returns only these three constants, so
     * the null start value is always replaced.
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
     * Applies the stored language, loads the layout and fills the values according to the caller
     * extra, then wires the sync and results buttons. Bluetooth is turned on and the results
     * button is hidden when offline.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On a first start the key is empty: the device language is saved for later runs, while
        // this run continues with the empty value.
        String lang = PreferencesHelper.get(DetailsActivity.this, "language");
        if (lang.equals("")) {
            PreferencesHelper.save(DetailsActivity.this, "language", Locale.getDefault().getLanguage());
        }
        // The Greek menu item stores "el" but passes "gr" to the locale helper, so startup applies
        // the same mapping.
        if (lang.equals("el")) {
            lang = "gr";
        }

        // get the locale for the stored language and apply it
        Locale locale = LanguageHelper.changeLocal(this.getBaseContext(), lang);
        restartInLocaleLastConf(locale);

        setContentView(R.layout.activity_details);
        savePatientMes = true;
        // Stays false until a BLE sync is started from the sync button.
        detailsActivityActive = false;
        ((BiodyManagerApplication) getApplication()).detailsActivity = this;
        // Recreated on each creation of the screen, which drops any entries found by an earlier
        // instance.
        detailsSPPAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);

        coordinatorLayout = findViewById(R.id.coordinatorLayoutdetails);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.home);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        Intent intent = getIntent();
        // getExtras() must be non-null, so every intent that opens this screen has to carry the
        // "caller" extra. Only the two caller values tested below fill the values; any other
        // leaves the views at their layout text.
        caller = intent.getExtras().getString("caller");
        resultsBtn = findViewById(R.id.result_btn);
        sychronizeBtn = findViewById(R.id.sync_btn);
        patientNamedt = findViewById(R.id.user_name);
        z200value = findViewById(R.id.z200value);
        z100value = findViewById(R.id.z100value);
        z20value = findViewById(R.id.z20value);
        z50value = findViewById(R.id.z50value);
        z5value = findViewById(R.id.z5value);
        phValue = findViewById(R.id.phvalue);

        //BLUETOOTH
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is switched on directly, without asking the user; onResume repeats this each
        // time the screen returns.
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }

        // onPostExecuteFn shows or hides the results button again after each upload, depending on
        // the network at that moment.
        if (!isNetworkAvailable()) {
            resultsBtn.setVisibility(View.INVISIBLE);
        }

        // In this branch the frame arrives as the "biodydatable" extra, while type "0" values come
        // from the preference keys ending _OLDP.
        if (caller.equals("fromBluetoothtoform")) {
            // This local shadows the deviceType field, so the field stays unset in this branch,
            // unlike the weight-screen branch below, which assigns the field.
            String deviceType = PreferencesHelper.get(getApplicationContext(), "deviceType");
            dataBX = intent.getExtras().getString("biodydatable");
            weightpatient = PreferencesHelper.get(getApplicationContext(), "weightPatient");
            if (deviceType != null && !deviceType.equals("")) {
                // Type "1" frames are cut at fixed offsets: one battery character at index 5, then
                // five impedance/phase pairs of four characters each from index 9 up to 49. For
                // example characters 9..12 become impedance5 and 13..16 phase5, so the frame must
                // be at least 49 characters long.
                if (deviceType.equals("1")) {
                    levelBattery = dataBX.substring(5, 6);
                    impedance5 = dataBX.substring(9, 13);
                    phase5 = dataBX.substring(13, 17);
                    impedance20 = dataBX.substring(17, 21);
                    phase20 = dataBX.substring(21, 25);
                    impedance50 = dataBX.substring(25, 29);
                    phase50 = dataBX.substring(29, 33);
                    impedance100 = dataBX.substring(33, 37);
                    phase100 = dataBX.substring(37, 41);
                    impedance200 = dataBX.substring(41, 45);
                    phase200 = dataBX.substring(45, 49);
                } else if(deviceType.equals("0")) {
                    levelBattery = PreferencesHelper.get(getApplicationContext(), "levelBatteryBLE_OLDP");
                    impedance5 = PreferencesHelper.get(getApplicationContext(), "impedance5BLE_OLDP");
                    phase5 = PreferencesHelper.get(getApplicationContext(), "phase5BLE_OLDP");
                    impedance20 = PreferencesHelper.get(getApplicationContext(), "impedance20BLE_OLDP");
                    phase20 = PreferencesHelper.get(getApplicationContext(), "phase20BLE_OLDP");
                    impedance50 = PreferencesHelper.get(getApplicationContext(), "impedance50BLE_OLDP");
                    phase50 = PreferencesHelper.get(getApplicationContext(), "phase50BLE_OLDP");
                    impedance100 = PreferencesHelper.get(getApplicationContext(), "impedance100BLE_OLDP");
                    phase100 = PreferencesHelper.get(getApplicationContext(), "phase100BLE_OLDP");
                    impedance200 = PreferencesHelper.get(getApplicationContext(), "impedance200BLE_OLDP");
                    phase200 = PreferencesHelper.get(getApplicationContext(), "phase200BLE_OLDP");
                }
            }
            // The 50 phase field after its first character is shown, divided by ten. For example,
            // "1045" becomes "045", then 4.5, then "4.5°". phase50 must be
            // non-null here, which means deviceType was "0" or "1" and the matching values were
            // found.
            phase50mode = phase50.substring(1);
            phaseValue = String.valueOf(Float.parseFloat(phase50mode) / 10) + "°";
            patientFullName = PreferencesHelper.get(getApplicationContext(), "patientName");
            patientBirthDate = PreferencesHelper.get(getApplicationContext(), "patientBirthDate");
            timeMesure = PreferencesHelper.get(getApplicationContext(), "timeMesure");
            // The stored birth date is read as yyyy-MM-dd and shown as dd/MM/yyyy between the name
            // and the measurement time. When parsing fails, for example on an empty or differently
            // formatted value, the label shows only the name and the time.
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date date = simpleDateFormat.parse(patientBirthDate);
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                String formattedPatientBirth = sdf.format(date);
                patientNamedt.setText(patientFullName + " " + formattedPatientBirth + "\n" + timeMesure);
            } catch (Exception e) {
                patientNamedt.setText(patientFullName + "\n" + timeMesure);
                Log.d(TAG, "Exception Birthday parse: " + e.getMessage());
                e.printStackTrace();
            }

            // The regex 0* matches the run of zeros at the very start (or nothing), and
            // replaceFirst removes only that run: "0512" gives "512 ohm", "0500" gives "500 ohm",
            // and "0000" gives just " ohm".
            z200value.setText(impedance200.replaceFirst("0*", "") + " ohm");
            z100value.setText(impedance100.replaceFirst("0*", "") + " ohm");
            z20value.setText(impedance20.replaceFirst("0*", "") + " ohm");
            z50value.setText(impedance50.replaceFirst("0*", "") + " ohm");
            z5value.setText(impedance5.replaceFirst("0*", "") + " ohm");
            phValue.setText(phaseValue);

        } else if (caller.equals("fromweightActivity")) {
            deviceType = PreferencesHelper.get(getApplicationContext(), "deviceType");
            weightpatient = PreferencesHelper.get(getApplicationContext(), "weightPatient");
            dataBX = PreferencesHelper.get(getApplicationContext(), "biodyfromweight");
            if (deviceType != null && !deviceType.equals("")) {
                if (deviceType.equals("1")) {
                    levelBattery = dataBX.substring(5, 6);
                    impedance5 = dataBX.substring(9, 13);
                    phase5 = dataBX.substring(13, 17);
                    impedance20 = dataBX.substring(17, 21);
                    phase20 = dataBX.substring(21, 25);
                    impedance50 = dataBX.substring(25, 29);
                    phase50 = dataBX.substring(29, 33);
                    impedance100 = dataBX.substring(33, 37);
                    phase100 = dataBX.substring(37, 41);
                    impedance200 = dataBX.substring(41, 45);
                    phase200 = dataBX.substring(45, 49);
                } else if(deviceType.equals("0")){
                    levelBattery = PreferencesHelper.get(getApplicationContext(), "levelBatteryBLE_OLDP_W");
                    impedance5 = PreferencesHelper.get(getApplicationContext(), "impedance5BLE_OLDP_W");
                    phase5 = PreferencesHelper.get(getApplicationContext(), "phase5BLE_OLDP_W");
                    impedance20 = PreferencesHelper.get(getApplicationContext(), "impedance20BLE_OLDP_W");
                    phase20 = PreferencesHelper.get(getApplicationContext(), "phase20BLE_OLDP_W");
                    impedance50 = PreferencesHelper.get(getApplicationContext(), "impedance50BLE_OLDP_W");
                    phase50 = PreferencesHelper.get(getApplicationContext(), "phase50BLE_OLDP_W");
                    impedance100 = PreferencesHelper.get(getApplicationContext(), "impedance100BLE_OLDP_W");
                    phase100 = PreferencesHelper.get(getApplicationContext(), "phase100BLE_OLDP_W");
                    impedance200 = PreferencesHelper.get(getApplicationContext(), "impedance200BLE_OLDP_W");
                    phase200 = PreferencesHelper.get(getApplicationContext(), "phase200BLE_OLDP_W");
                }
            }
            phase50mode = phase50.substring(1);
            phaseValue = String.valueOf(Float.parseFloat(phase50mode) / 10) + "°";
            patientFullName = PreferencesHelper.get(getApplicationContext(), "patientName");
            patientBirthDate = PreferencesHelper.get(getApplicationContext(), "patientBirthDate");
            timeMesure = PreferencesHelper.get(getApplicationContext(), "timeMesure");
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date date = simpleDateFormat.parse(patientBirthDate);
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                String formattedPatientBirth = sdf.format(date);
                patientNamedt.setText(patientFullName + " " + formattedPatientBirth + "\n" + timeMesure);
            } catch (Exception e) {
                patientNamedt.setText(patientFullName + "\n" + timeMesure);
                Log.d(TAG, "Exception Birthday parse: " + e.getMessage());
                e.printStackTrace();
            }
            z200value.setText(impedance200.replaceFirst("0*", "") + " ohm");
            z100value.setText(impedance100.replaceFirst("0*", "") + " ohm");
            z20value.setText(impedance20.replaceFirst("0*", "") + " ohm");
            z50value.setText(impedance50.replaceFirst("0*", "") + " ohm");
            z5value.setText(impedance5.replaceFirst("0*", "") + " ohm");
            phValue.setText(phaseValue);
        }

        // Listen for sync
        sychronizeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the detection and socket flags so the discovery receiver and the SPP
                // chooser judge this attempt from scratch.
                isDetailsAct = true;
                detectionDone = false;
                connectedSpp = false;
                // The alert has no buttons and cannot be cancelled, so it stays until
                // ConnectingThread, onBleCnxResponse, the connected-event handler or the 30-second
                // BLE timer dismisses it.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(DetailsActivity.this, R.style.AppTheme_Dark_Dialog);
                dialogBuilder.setCancelable(false);
                Log.e(TAG, "SYNC ALERT MESSAGE: " + getResources().getString(R.string.sync_alert_text));
                dialogBuilder.setMessage(getResources().getString(R.string.sync_alert_text));
                dialogBuilder.create();
                beforeSyncAlert = dialogBuilder.show();
                // The saved device decides the path; with no saved address the user is sent to
                // BluetoothActivity to choose one.
                macAddress = PreferencesHelper.get(getApplicationContext(), "macAddress");
                deviceName = PreferencesHelper.get(getApplicationContext(), "deviceName");
                // Without location services no connection is tried; the user is told, and one
                // second later the location settings open while coarse location permission is
                // requested.
                boolean isGPSEnabled = isGPSEnabled(getApplicationContext());
                if (isGPSEnabled) {
                    // With an empty address this screen is replaced by the device picker, and the
                    // block below is skipped because it needs a non-empty address.
                    if (macAddress.equals("") || macAddress == null) {
                        Intent i = new Intent(DetailsActivity.this, BluetoothActivity.class);
                        i.putExtra("caller", "fromDetailsNewPatient");
                        startActivity(i);
                        finish();
                    }
                    if(!macAddress.equals("")) {
                        try {
                            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                            if (bluetoothAdapter == null) {
                                Snackbar snackbar = Snackbar.make(coordinatorLayout, R.string.Blue_non_supported, Snackbar.LENGTH_LONG);
                                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarBlack));
                                snackbar.show();
                            }
                            if (!bluetoothAdapter.isEnabled()) {
                                bluetoothAdapter.enable();
                            }
                            // Below API 18 the platform has no BLE support, so the classic socket
                            // is used whatever the device type.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(macAddress);
                                ConnectingThread connectingThread = new ConnectingThread(bluetoothDevice);
                                connectingThread.start();
                                // The callback is installed just after start; the thread reads it
                                // only after connecting, a one-second pause and the whole read
                                // loop, so it is in place by then. The value it receives becomes
                                // biodyString.
                                connectingThread.setCallback(new BluetoothActionCallback() {
                                    @Override
                                    public boolean executeMeAfterMyAction(String value) {
                                        biodyString = value;
                                        return true;
                                    }
                                });
                                try {
                                    // sleep is a static Thread method, so this pauses the calling
                                    // UI thread for 300 ms; the connecting thread keeps running on
                                    // its own.
                                    connectingThread.sleep(300);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                            } else {
                                String deviceType = PreferencesHelper.get(getApplicationContext(), "deviceType");
                                Log.d(TAG, "DEVICE TYPE " + deviceType);
                                if (deviceType != null && !deviceType.equals("")) {
                                    // Type "0" is the BLE path. notifyTime is zeroed because the
                                    // read callback in SynchroTaskNewMesure saves only when the
                                    // counter stands at 11, and callNotifOnce and savePatientMes
                                    // are set for this attempt before scanning starts.
                                    if (deviceType.equals("0")) {
                                        BioManagerBleService.notifyTime = 0;
                                        detailsActivityActive = true;
                                        detailsActSyncBtn = true;
                                        BioManagerBleService.callNotifOnce = true;
                                        savePatientMes = true;
                                        connectionThreadBleMode(macAddress, deviceName);
                                    } else if (deviceType.equals("1")) {
                                        // Type "1" on newer platforms also uses the classic
                                        // socket, exactly as the old-platform branch above.
                                        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(macAddress);
                                        ConnectingThread connectingThread = new ConnectingThread(bluetoothDevice);
                                        connectingThread.start();
                                        connectingThread.setCallback(new BluetoothActionCallback() {
                                            @Override
                                            public boolean executeMeAfterMyAction(String value) {
                                                biodyString = value;
                                                return true;
                                            }
                                        });
                                        try {
                                            connectingThread.sleep(300);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                    }
                                } else {
                                    // No device type has been chosen yet, so no connection is
                                    // attempted.
                                    Toast.makeText(DetailsActivity.this, R.string.dv_type_not_chosen, Toast.LENGTH_LONG).show();
                                }
                                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Toast.makeText(DetailsActivity.this, R.string.enable_location, Toast.LENGTH_LONG).show();
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                            ActivityCompat.requestPermissions(DetailsActivity.this,
                                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                    PERMISSION_REQUEST_COARSE_LOCATION);
                        }
                    }, 1000);

                }
            }
        });

        // Read once at creation for the results button; SynchroTaskNewMesure reads both again
        // before each upload, so later changes reach uploads but not this button.
        idPatient = PreferencesHelper.get(getApplicationContext(), "idPatient");
        token = PreferencesHelper.get(getApplicationContext(), "token");
        // Listen for results
        resultsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dashboard address carries the patient id in its path and the token as a
                // query parameter, and is opened by whatever app handles ACTION_VIEW.
                String url = "https://service.example/#/app/patient-manager/patients/dashboard/" + idPatient + "" + "?token=" + token;
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);

            }
        });

    }

    public void startSPPscan() {
        requestAppPermissionsSSP();
        makeDiscoverable();
    }

    /**
     * Decides after classic discovery whether to offer a chooser of other found devices or to
     * connect straight to the saved one. Entries in listItems are "name\naddress" strings; a
     * socket is opened only when the saved device was seen (currentDeviceDetectedSPP) and none is
     * open yet (connectedSpp).
     */
    private void connectionThreadSPPMode(String macAddress, String deviceName) {
        Log.d(TAG, "connectionThreadSPPMode - macAddress: " + macAddress);
        Log.d(TAG, "connectionThreadSPPMode - deviceName: " + deviceName);
        int sameDeviceCount[] = new int[1];
        sameDeviceCount[0] = 0;
        String title[] = new String[1];
        // Without a saved name and address there is nothing to compare, so only the direct-connect
        // check at the end runs.
        if (deviceName != null && !deviceName.equals("") && macAddress != null && !macAddress.equals("")) {
            String currentDevice = deviceName + "\n" + macAddress;
            Log.d(TAG, "connectionThreadSPPMode - currentDevice: " + currentDevice);

            // Counts how often the saved device appears, since discovery can list it more than
            // once.
            for (String s : listItems) {
                if (s.equals(currentDevice))
                    sameDeviceCount[0]++;
            }

            Log.d(TAG, "connectionThreadSPPMode - listItems.size " + listItems.size());
            Log.d(TAG, "connectionThreadSPPMode - sameDevice[0] " + sameDeviceCount[0]);

            // The chooser opens when the list holds any device other than the saved one: saved
            // once among others, saved absent but something found, or saved several times plus
            // others. For example with entries A and B and A saved, the count is 1 and the size 2,
            // so the chooser opens; with only A listed, A is connected directly.
            if (sameDeviceCount[0] == 1 && listItems.size() > 1 ||
                    sameDeviceCount[0] == 0 && listItems.size() >= 1 ||
                    sameDeviceCount[0] > 1 && listItems.size() > sameDeviceCount[0]) {

                // List.remove(Object) drops only the first copy, so extra duplicates of the saved
                // device still appear in the chooser.
                listItems.remove(currentDevice);
                detailsSPPAdapter.clear();
                // The choice items are built after the removal, so position i in the dialog
                // matches listItems.get(i) as long as the list does not change while the dialog is
                // open.
                CharSequence[] arrayItems = listItems.toArray(new CharSequence[listItems.size()]);
                detailsSPPAdapter.addAll(arrayItems);

                dialogViewDevices = View.inflate(this, R.layout.alert_list_devices_names, null);
                lvDevices = dialogViewDevices.findViewById(R.id.list_devices_names);

                lvDevices.setAdapter(baseAdapter);

                if (listItems.size() > 1) {
                    title[0] = getResources().getString(R.string.found_many_new_devices);
                } else {
                    title[0] = getResources().getString(R.string.found_one_new_device);
                }

                View customViewTitle = getLayoutInflater().inflate(R.layout.custom_alert_title, null);
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(this)
                        .setCustomTitle(customViewTitle)
                        .setCancelable(false)
                        .setSingleChoiceItems(arrayItems, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {

                                // Entries are "name\naddress": the text after the first newline is
                                // the address and the text before it the name.
                                String item = listItems.get(i).toString();
                                String newMacAddress = item.substring(item.indexOf("\n") + 1).trim();
                                String newDeviceName = item.substring(0, item.indexOf("\n")).trim();
                                // With a saved device, choosing a different one goes through
                                // confirmChangeDevice, and the callback passed to it connects only
                                // if no socket was opened meanwhile; choosing the saved device
                                // again does nothing. Without a saved device the pick is only
                                // stored and no connection starts.
                                if(macAddress != null && !macAddress.equals("")) {
                                    Log.d(TAG, "connectionThreadSPPMode - newMacAddress " + newMacAddress);
                                    if (!newMacAddress.equals(macAddress)) {
                                        confirmChangeDevice(newMacAddress, newDeviceName, () -> {
                                            if(!connectedSpp)
                                                sppConnectionScenario(newMacAddress);
                                        }, null);
                                    }
                                } else {
                                    PreferencesHelper.save(DetailsActivity.this.getApplicationContext(), "macAddress", newMacAddress);
                                    PreferencesHelper.save(DetailsActivity.this.getApplicationContext(), "deviceName", newDeviceName);
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Log.d(TAG, "connectionThreadSPPMode - currentDeviceDetectedSPP 0: " + currentDeviceDetectedSPP);
                                // Cancelling falls back to the saved device, but only when
                                // discovery actually saw it and no socket is open.
                                if (currentDeviceDetectedSPP)
                                    if(!connectedSpp)
                                        sppConnectionScenario(macAddress);

                            }
                        });

                builderSingle.create();
                builderSingle.show();

            } else {
                Log.d(TAG, "connectionThreadSPPMode - currentDeviceDetectedSPP 1: " + currentDeviceDetectedSPP );
                Log.d(TAG, "connectionThreadSPPMode - currentDeviceDetectedSPP 2: " + connectedSpp );
                // Only the saved device, or nothing, was found: connect to it if discovery saw it
                // and no socket is open.
                if (currentDeviceDetectedSPP)
                    if(!connectedSpp)
                        sppConnectionScenario(macAddress);
            }
        } else {

            Log.d(TAG, "connectionThreadSPPMode - macAddress else: " + macAddress );
            Log.d(TAG, "connectionThreadSPPMode - currentDeviceDetectedSPP else: " + currentDeviceDetectedSPP );
            // With no saved name or address the same rule applies; the saved address is used as
            // is.
            if (currentDeviceDetectedSPP)
                if(!connectedSpp)
                    sppConnectionScenario(macAddress);
        }
    }

    /**
     * connectedSpp is raised before the socket opens so the chooser callbacks and the discovery
     * checks cannot open a second socket for the same sync click.
     */
    private void sppConnectionScenario(String macAddress) {
        Log.d(TAG, "connectionThreadSPPMode - sppConnectionScenario - macAddress: " + macAddress );
        connectedSpp = true;
        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(macAddress);
        ConnectingThread connectingThread = new ConnectingThread(bluetoothDevice);
        connectingThread.start();
        connectingThread.setCallback(new BluetoothActionCallback() {
            @Override
            public boolean executeMeAfterMyAction(String value) {
                biodyString = value;
                return true;
            }
        });
        try {
            // As in the sync button, this static sleep pauses the calling thread for 300 ms, not
            // the connecting thread.
            connectingThread.sleep(300);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True from the moment sppConnectionScenario opens a socket until the next sync click clears
     * it.
     */
    private boolean connectedSpp = false;

    /**
     * The detection subscriptions of the last BLE sync and the connected-event subscription of
     * the last connect attempt. Each is disposed before it is made again, and all of them when the
     * screen is destroyed.
     */
    private final CompositeDisposable bleSubscriptions = new CompositeDisposable();
    private Disposable connectionSubscription;

    /**
     * Starts a BLE scan and listens to two detection streams: one for the saved device and one for
     * any device. The first event while this screen is in front either connects or asks whether to
     * switch devices; connectionDone blocks later events, and a 30-second timer gives up when
     * nothing started.
     */
    private void connectionThreadBleMode(String macAddress, String deviceName) {
      /*
      BLE MODE
       */
        BiodyManagerApplication.scanNotDone = false;
        // Reset first so the handlers below react to the first detection of this scan.
        connectionDone = false;
        easyConnection = false;
        // Emptied before scanning so the new-device chooser lists only devices found by this scan.
        listItems.clear();
        int sameDeviceCount[] = new int[1];
        sameDeviceCount[0] = 0;
        startScan();
        // clear() disposes the subscriptions of an earlier sync click but keeps the container
        // usable, so a second click does not leave two sets of handlers running.
        bleSubscriptions.clear();
        // map runs on the thread that delivers each event, because observeOn comes after it and
        // only moves the empty subscriber; that is why the second handler wraps its dialog work in
        // runOnUiThread.
        bleSubscriptions.add(BiodyManagerApplication.currentDeviceDetectedObservable
                .map(value -> {

                    if (value) {
                        // Checks the class name of the top activity of the running task, so a
                        // detection while another screen of the app is in front is ignored.
                        ActivityManager am = (ActivityManager) getBaseContext().getSystemService(ACTIVITY_SERVICE);
                        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
                        Log.i("CURRENT Act:value:: ", taskInfo.get(0).topActivity.getClassName());
                        String activityName = taskInfo.get(0).topActivity.getClassName();
                        if (activityName.equals("com.pelnoren.biodymanager.DetailsActivity")) {
                            Log.d(TAG, "currentDeviceDetectedObservable:value:: " + String.valueOf(value));
                            Log.d(TAG, "currentDeviceDetectedObservable:connectionDone:: " + String.valueOf(connectionDone));
                            final String oldMacAddress = PreferencesHelper.get(getApplicationContext(), "macAddress");
                            if (oldMacAddress != null && !oldMacAddress.equals("") )
                                if(!connectionDone)
                                    connectionScenario(oldMacAddress);
                        }
                    }
                    // The value is passed on unchanged; all the work happens as a side effect
                    // inside map.
                    return value;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe());

        // On the first detection of any device while no connection has started, asks whether to
        // use a different device. The dialog is built through runOnUiThread because this map may
        // run on another thread.
        bleSubscriptions.add(BiodyManagerApplication.deviceDetectedObservable
                .map(value -> {
                    runOnUiThread(new Runnable(){
                        @Override
                        public void run(){
                    if (value) {
                            ActivityManager am = (ActivityManager) getBaseContext().getSystemService(ACTIVITY_SERVICE);
                            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
                            Log.i("CURRENT Act:value:: ", taskInfo.get(0).topActivity.getClassName());
                            String activityName = taskInfo.get(0).topActivity.getClassName();
                            if (activityName.equals("com.pelnoren.biodymanager.DetailsActivity") ) {
                                Log.d(TAG, "deviceDetectedObservable:value:: " + String.valueOf(value));
                                Log.d(TAG, "deviceDetectedObservable:connectionDone:: " + String.valueOf(connectionDone));
                                String oldMacAddress = PreferencesHelper.get(getApplicationContext(), "macAddress");
                                String oldDeviceName = PreferencesHelper.get(getApplicationContext(), "deviceName");
                                if(!connectionDone) {
                                    final String currentDevice = oldDeviceName + "\n" + oldMacAddress;
                                    Log.d(TAG, "deviceDetectedObservable:currentDevice1:: " + String.valueOf(currentDevice));
                                    // Raised at once so a burst of detection events opens only one
                                    // dialog.
                                    connectionDone = true;
                                    // The saved device is removed so the chooser lists only other
                                    // devices.
                                    if(listItems.contains(currentDevice)) {
                                        listItems.remove(currentDevice);
                                    }
                                    // The list adapter is emptied here and refilled only if the
                                    // user accepts a new device.
                                    baseAdapter.clear();
                                    Log.d(TAG, "deviceDetectedObservable:listItems.size():: " + String.valueOf(listItems.size()));
                                    final AlertDialog.Builder builder = new AlertDialog.Builder(DetailsActivity.this);
                                    LayoutInflater inflater = getLayoutInflater();
                                    View dialogView = inflater.inflate(R.layout.custom_alert, null);
                                    builder.setView(dialogView);
                                    TextView doNotAcceptNewDevice = dialogView.findViewById(R.id.do_not_accept_new_device);
                                    TextView doAcceptNewDevice = dialogView.findViewById(R.id.do_accept_new_device);

                                    // Accepting shows a single-choice list of the other detected
                                    // devices; the pick is stored as the current device before
                                    // connecting.
                                    doAcceptNewDevice.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            alert.dismiss();
                                            // The choice items are a snapshot of listItems taken
                                            // when the button is pressed, so index i matches
                                            // listItems.get(i) if the list has not changed since.
                                            CharSequence[] arrayItems = listItems.toArray(new CharSequence[listItems.size()]);

                                            baseAdapter.addAll(listItems);

                                            dialogViewDevices = View.inflate(DetailsActivity.this, R.layout.alert_list_devices_names, null);
                                            lvDevices = dialogViewDevices.findViewById(R.id.list_devices_names);
                                            lvDevices.setAdapter(baseAdapter);

                                            View customViewTitle = getLayoutInflater().inflate(R.layout.custom_alert_title, null);
                                            AlertDialog.Builder builderSingle = new AlertDialog.Builder(DetailsActivity.this)
                                                    .setCustomTitle(customViewTitle)
                                                    .setCancelable(false)
                                                    .setSingleChoiceItems(arrayItems, -1, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int i) {
                                                            String item = listItems.get(i).toString();
                                                            String newMacAddress = item.substring(item.indexOf("\n") + 1).trim();
                                                            String newDeviceName = item.substring(0, item.indexOf("\n")).trim();
                                                            // Picking the saved device again only closes the
                                                            // dialog, with no connect attempt. Picking another
                                                            // device, or any device when none was saved, stores
                                                            // it and connects.
                                                            if (oldMacAddress != null && !oldMacAddress.equals("")) {
                                                                if (!newMacAddress.equals(oldMacAddress)) {
                                                                    PreferencesHelper.save(getApplicationContext(), "macAddress", newMacAddress);
                                                                    PreferencesHelper.save(getApplicationContext(), "deviceName", newDeviceName);
                                                                    // Scanning is stopped before connecting;
                                                                    // connectionScenario also stops it.
                                                                    BleActivity.stopScan();
                                                                    connectionScenario(newMacAddress);
                                                                }
                                                            } else {
                                                                PreferencesHelper.save(getApplicationContext(), "macAddress", newMacAddress);
                                                                PreferencesHelper.save(getApplicationContext(), "deviceName", newDeviceName);
                                                                connectionScenario(newMacAddress);
                                                            }
                                                            dialog.dismiss();
                                                        }
                                                    });

                                            builderSingle.create();
                                            builderSingle.show();
                                        }
                                    });

                                    // Declining keeps the saved device: an existing connection
                                    // with the gate open is reused directly, otherwise the saved
                                    // address is connected again.
                                    doNotAcceptNewDevice.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            alert.dismiss();
                                            connectionDone = false;
                                            if (BleService.isConnected && savePatientMes)
                                                easyConnectionScenario();
                                            else
                                                connectionScenario(oldMacAddress);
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
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe());

        // After 30 seconds without any connect attempt or dialog, the scan stops and the waiting
        // alert closes with a lost-connection message. The Handler is created on the UI thread
        // during the click, so this runs there.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                Log.d(TAG, "connectionDone AFTER 30000: " + connectionDone);
                if (!connectionDone) {
                    stopScan();
                    if (beforeSyncAlert != null) {
                        Log.d(TAG, "pairingProgressDialog.dismiss 1");
                        beforeSyncAlert.dismiss();
                        Toast.makeText(DetailsActivity.this, R.string.cnx_lost, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }, 30000);
    }

    /**
     * Used when the device is already connected: no new connection is made, and easyConnection
     * keeps the connected-event handler from starting a second upload.
     */
    private void easyConnectionScenario() {
        stopScan();
        easyConnection = true;
        Log.d(TAG, "Runnable--easyConnectionScenario " + macAddress);
        connectionDone = true;
        onBleCnxResponse(beforeSyncAlert);
    }

    /**
     * Stops scanning, connects to the given address and waits for the connected event.
     * connectionDone is raised first so the detection handlers stay quiet, and the previous
     * connected-event subscription is disposed so only one handler reacts.
     */
    private void connectionScenario(String macAddress) {
        stopScan();
        classicCnx = false;
        connectionDone = true;
        connectToDevice(macAddress);
        if (connectionSubscription != null) connectionSubscription.dispose();
        connectionSubscription = BiodyManagerApplication.deviceConnectedObservable
                .map(value -> {

                    runOnUiThread(new Runnable(){
                        @Override
                        public void run(){
                            Log.d(TAG, "connectionScenario:value:: " + String.valueOf(value));
                            Log.d(TAG, "connectionScenario:isConnected:: " + String.valueOf(BleService.isConnected));
                            if (value) {
                                ActivityManager am = (ActivityManager) getBaseContext().getSystemService(ACTIVITY_SERVICE);
                                List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
                                Log.i("CURRENT Act:value:: ", taskInfo.get(0).topActivity.getClassName());
                                String activityName = taskInfo.get(0).topActivity.getClassName();
                                // Only the first connected event after connectionScenario counts,
                                // and only while this screen is in front. If the service reports a
                                // connection and the gate is open the upload starts; otherwise
                                // only the waiting alert closes.
                                if (activityName.equals("com.pelnoren.biodymanager.DetailsActivity") && !classicCnx) {
                                    classicCnx = true;
                                    if(!easyConnection) {
                                        if (BleService.isConnected && savePatientMes) {
                                            onBleCnxResponse(beforeSyncAlert);
                                        } else {
                                            beforeSyncAlert.dismiss();
                                        }
                                    }
                                }
                            }
                        }
                        });

                    return value;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe();

    }

    /**
     * Starts the upload task and closes the waiting alert. execute runs onPreExecute at once on
     * this thread, so the progress dialog is already showing when the alert goes away.
     */
    private void onBleCnxResponse(AlertDialog beforeSyncAlert) {
        try {

            final SynchroTaskNewMesure synchroNewMesure = new SynchroTaskNewMesure();
            synchroNewMesure.execute();

            try {
                // beforeSyncAlert is null if no sync click happened on this instance; the
                // resulting NullPointerException is caught and logged.
                beforeSyncAlert.dismiss();
            } catch (NullPointerException e) {
                Log.e("Press Device Button: ", "No device detected");
            }

            if (synchroNewMesure.getStatus() == AsyncTask.Status.FINISHED) {
                detailsActivityActive = false;
                BioManagerBleService.notifyTime = 0;
                if (progressDialogNewMes != null)
                    progressDialogNewMes.dismiss();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Unlike getConnectivityStatus, this requires the active network to be connected and accepts
     * any network type.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Uploads a newly read measurement. onPreExecute runs on the UI thread, refreshes the shared
     * fields from preferences and shows the progress dialog; doInBackground posts through
     * fetchSyncResponse. For type "1" onPostExecute refreshes the screen, for type "0" the BLE
     * read callback does.
     */
    private class SynchroTaskNewMesure extends AsyncTask<Void, Void, Void> {
        private String deviceType;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This field shadows the activity's deviceType inside the task; onPostExecuteFn sets
            // the activity's own copy.
            deviceType = PreferencesHelper.get(getApplicationContext(), "deviceType");
            patientFullName = PreferencesHelper.get(getApplicationContext(), "patientName");
            // biodydt is the frame ConnectingThread saved from the socket; for type "0" the read
            // callback replaces it with a rebuilt frame.
            dataBX = PreferencesHelper.get(getApplicationContext(), "biodydt");
            token = PreferencesHelper.get(getApplicationContext(), "token");
            idPatient = PreferencesHelper.get(getApplicationContext(), "idPatient");
            weightpatient = PreferencesHelper.get(getApplicationContext(), "weightPatient");
            // The dialog is kept in a static field so onBleCnxResponse and onStop can dismiss it
            // without a reference to this task.
            progressDialogNewMes = new ProgressDialog(DetailsActivity.this, R.style.AppTheme_Dark_Dialog);
            progressDialogNewMes.setIndeterminate(true);
            progressDialogNewMes.setMessage(getString(R.string.Synchronizing));
            progressDialogNewMes.show();
            progressDialogNewMes.setCancelable(false);
            progressDialogNewMes.setCanceledOnTouchOutside(false);
        }

        @Override
        protected Void doInBackground(Void... lists) {

            Log.d(TAG, "**doInBackground** " + "0 ");

            // Without a patient id nothing is posted.
            if (idPatient != null) {
                // Same language rule as onCreate: empty means the device language, and "el"
                // becomes "gr".
                language = PreferencesHelper.get(DetailsActivity.this, "language");
                if (language.equals("")) {
                    language = Locale.getDefault().getLanguage();
                }
                if (language.equals("el")) {
                    language = "gr";
                }

                if (deviceType != null && !deviceType.equals("")) {
                    if (deviceType.equals("1")) {
                        Log.d(TAG, "**doInBackground** " + "1 SPP ");
                        // biodyString is cut with the same offsets as in onCreate, so it must hold
                        // at least 49 characters.
                        levelBattery = biodyString.substring(5, 6);
                        impedance5 = biodyString.substring(9, 13);
                        phase5 = biodyString.substring(13, 17);
                        impedance20 = biodyString.substring(17, 21);
                        phase20 = biodyString.substring(21, 25);
                        impedance50 = biodyString.substring(25, 29);
                        phase50 = biodyString.substring(29, 33);
                        impedance100 = biodyString.substring(33, 37);
                        phase100 = biodyString.substring(37, 41);
                        impedance200 = biodyString.substring(41, 45);
                        phase200 = biodyString.substring(45, 49);

                        fetchSyncResponse(token, patientFullName, idPatient, levelBattery,
                                impedance5, phase5, impedance20, phase20, impedance50,
                                phase50, impedance100, phase100, impedance200,
                                phase200, dataBX, responseStr,
                                responseCode, status, emailUser, idMesure, weightpatient);
                    } else if(deviceType.equals("0")){
                        Log.d(TAG, "**doInBackground** " + "1 BLE ");
                        // For type "0" the values come from a characteristic read, and its
                        // callback does the saving, the upload and the refresh.
                        readCharcterestic(() -> {
                            if(savePatientMes) {
                                Log.d(TAG, "**doInBackground** " + "3 ");

                                // The gate is closed before the counter is checked, so only the
                                // first callback decides: it saves and uploads only if notifyTime
                                // is 11 at that moment.
                                savePatientMes = false;
                                Log.d(TAG, "readCharcterestic");
                                // The counter was zeroed when the sync started; the BLE fields are
                                // copied into the shared ones only when it stands at 11.
                                if (BioManagerBleService.notifyTime == 11) {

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

                                    // A frame string is built from the BLE readings so it can be
                                    // sent as dataReceived and queued like a socket frame.
                                    // onPostExecuteFn does not cut it for type "0"; it reads the
                                    // _NEWP keys saved just below.
                                    dataBX = "/XPERT01" + BleActivity.levelBatteryBLE + " 66" +
                                            BleActivity.impedance5BLE + BleActivity.phase5BLE +
                                            BleActivity.impedance20BLE + BleActivity.phase20BLE +
                                            BleActivity.impedance50BLE + BleActivity.phase50BLE +
                                            BleActivity.impedance100BLE + BleActivity.phase100BLE +
                                            BleActivity.impedance200BLE + BleActivity.phase200BLE + "R";
                                    // These keys are what onPostExecuteFn reads for any device
                                    // type other than "1".
                                    PreferencesHelper.save(getApplicationContext(), "biodydt", dataBX);
                                    PreferencesHelper.save(getApplicationContext(), "levelBatteryBLE_NEWP", BleActivity.levelBatteryBLE);
                                    PreferencesHelper.save(getApplicationContext(), "impedance5BLE_NEWP", BleActivity.impedance5BLE);
                                    PreferencesHelper.save(getApplicationContext(), "phase5BLE_NEWP", BleActivity.phase5BLE);
                                    PreferencesHelper.save(getApplicationContext(), "impedance20BLE_NEWP", BleActivity.impedance20BLE);
                                    PreferencesHelper.save(getApplicationContext(), "phase20BLE_NEWP", BleActivity.phase20BLE);
                                    PreferencesHelper.save(getApplicationContext(), "impedance50BLE_NEWP", BleActivity.impedance50BLE);
                                    PreferencesHelper.save(getApplicationContext(), "phase50BLE_NEWP", BleActivity.phase50BLE);
                                    PreferencesHelper.save(getApplicationContext(), "impedance100BLE_NEWP", BleActivity.impedance100BLE);
                                    PreferencesHelper.save(getApplicationContext(), "phase100BLE_NEWP", BleActivity.phase100BLE);
                                    PreferencesHelper.save(getApplicationContext(), "impedance200BLE_NEWP", BleActivity.impedance200BLE);
                                    PreferencesHelper.save(getApplicationContext(), "phase200BLE_NEWP", BleActivity.phase200BLE);

                                    fetchSyncResponse(token, patientFullName, idPatient, levelBattery,
                                            impedance5, phase5, impedance20, phase20, impedance50,
                                            phase50, impedance100, phase100, impedance200,
                                            phase200, dataBX, responseStr,
                                            responseCode, status, emailUser, idMesure, weightpatient);
                                    // The refresh touches views, so it runs on the UI thread, and
                                    // only when the task has already finished; a callback that
                                    // arrives while doInBackground is still running skips it.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (SynchroTaskNewMesure.this.getStatus() == AsyncTask.Status.FINISHED) {
                                                onPostExecuteFn(progressDialogNewMes);
                                                BioManagerBleService.notifyTime = 0;
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            }
            return null;
        }

        /**
         * Type "0" is refreshed from its read callback instead, so only type "1" refreshes here.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (deviceType != null && !deviceType.equals("")) {
                if (deviceType.equals("1"))
                    onPostExecuteFn(progressDialogNewMes);
            }
        }
    }

    /**
     * Java passes these arguments by value, so assigning responseCode_var, responseStr_var,
     * status_var or idMesure_var here never changes the fields of the same name. The only way the
     * outcome leaves this method is through the preferences saved after the post, and
     * onPostExecuteFn reads them back from there.
     */
    private void fetchSyncResponse(String token_var, String patientFullName_var, final String idPatient_var, String levelBattery_var,
                                   String impedance5_var, String phase5_var, String impedance20_var, String phase20_var, String impedance50_var,
                                   String phase50_var, String impedance100_var, String phase100_var, String impedance200_var,
                                   String phase200_var, String dataBX_var, String responseStr_var,
                                   int responseCode_var, boolean status_var, String emailUser_var, int idMesure_var,String weightpatient) {
        Log.d(TAG, "**doInBackground** " + "2-1 ");

        // A new client is made for each upload; the connect timeout set below is the only timeout
        // configured on the request.
        HttpClient httpClient = new DefaultHttpClient();
        // The language field is formatted into the address, so it must be set before this method
        // runs.
        String url = String.format("https://service.example/%s/api/v1/newMeasurement", language);
        HttpPost post = new HttpPost(url);
        HttpResponse httpresponse = null;
        try {
            Log.d(TAG, "**doInBackground** " + "2-2 " + isNetworkAvailable());
            // Offline, nothing is sent and the measurement goes straight to the queue file in the
            // else branch.
            if (isNetworkAvailable()) {
                Log.d(TAG, "**doInBackground** " + "2-3 ");
                List<NameValuePair> parameters = new ArrayList<NameValuePair>();
                parameters.add(new BasicNameValuePair("patientId", idPatient_var));
                parameters.add(new BasicNameValuePair("patientName", patientFullName_var));
                parameters.add(new BasicNameValuePair("z5", impedance5_var));
                parameters.add(new BasicNameValuePair("a5", phase5_var));
                parameters.add(new BasicNameValuePair("z20", impedance20_var));
                parameters.add(new BasicNameValuePair("a20", phase20_var));
                parameters.add(new BasicNameValuePair("z50", impedance50_var));
                parameters.add(new BasicNameValuePair("a50", phase50_var));
                parameters.add(new BasicNameValuePair("z100", impedance100_var));
                parameters.add(new BasicNameValuePair("a100", phase100_var));
                parameters.add(new BasicNameValuePair("z200", impedance200_var));
                parameters.add(new BasicNameValuePair("a200", phase200_var));

                // The upload time, in yyyy-MM-dd HH:mm:ss, is both sent as deviceDate and saved as
                // timeMesure, so the refreshed label shows when the upload was made.
                Calendar c = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String formattedDate = df.format(c.getTime());
                PreferencesHelper.save(DetailsActivity.this, "timeMesure", formattedDate);
                parameters.add(new BasicNameValuePair("deviceDate", formattedDate));
                parameters.add(new BasicNameValuePair("weight", weightpatient));
                parameters.add(new BasicNameValuePair("appName", "BiodyManagerAndroid"));
                parameters.add(new BasicNameValuePair("appVersion", "2.1.2"));
                parameters.add(new BasicNameValuePair("dataReceived", dataBX_var));
                Log.d(TAG, "**doInBackground** " + "2-4 ");
                // The parameters go out as a UTF-8 form body.
                post.setEntity(new UrlEncodedFormEntity(parameters, HTTP.UTF_8));
                HttpParams httpParameters = post.getParams();
                // Only the connect timeout, 50000 ms, is set; reading the answer has no timeout
                // configured here.
                HttpConnectionParams.setConnectionTimeout(httpParameters, 50000);
                Log.d(TAG, "**doInBackground** " + "2-5 ");
                // The token is sent as a bearer Authorization header, and BX-Application carries a
                // value different from the ones used by the offline uploads.
                token_var = "Bearer " + token_var;
                post.setHeader("Authorization", token_var);
                post.setHeader("BX-Application", "DetailsMesure");
                // A post that throws (timeout, no answer) or a body that is not a measurement
                // leaves the code at 0 or at the error code, so the measurement is queued below.
                try {
                    httpresponse = httpClient.execute(post);
                    Log.d(TAG, "**doInBackground** " + "2-6 " + httpresponse);
                    responseCode_var = httpresponse.getStatusLine().getStatusCode();
                    responseStr_var = EntityUtils.toString(httpresponse.getEntity());
                    Gson gson = new Gson();
                    // The body is read as a Measurement for its id and status; if it does not
                    // parse, the catch leaves the code already read and the passed-in id and
                    // status.
                    Measurement result = gson.fromJson(responseStr_var, Measurement.class);
                    idMesure_var = result.getMeasurementId();
                    status_var = result.isStatus();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Log.d(TAG, "TEST::httpresponse:: " + httpresponse);
                Log.d(TAG, "TEST::responseStr:: " + responseStr_var);
                Log.d(TAG, "TEST::responseCode:: " + responseCode_var);
                Log.d(TAG, "TEST::idMesure:: " + idMesure_var);

                // The outcome survives only in these four preferences, as strings; onPostExecuteFn
                // parses the code back with Integer.parseInt and scans the body text.
                PreferencesHelper.save(getApplicationContext(), "idMesureDetailsPatient", String.valueOf(idMesure_var));
                PreferencesHelper.save(getApplicationContext(), "statusDetailsPatient", String.valueOf(status_var));
                PreferencesHelper.save(getApplicationContext(), "responseStrDetailsPatient", String.valueOf(responseStr_var));
                PreferencesHelper.save(getApplicationContext(), "responsecodeDetailsPatient", String.valueOf(responseCode_var));

                // A 200 whose body reports status false still counts as not stored, so the
                // measurement is queued for AsyncOfflines.
                if (responseCode_var == 200 && !status_var) {
                    String emailUser = PreferencesHelper.get(getApplicationContext(), "emailUser");
                    // One queue file per user, named after the logged-in email plus ".json". If it
                    // does not exist a one-element array is written; otherwise the stored array is
                    // read, extended and written back.
                    File file = new File(getApplicationContext().getFilesDir().getPath() + "/" + emailUser + ".json");
                    if (!file.exists()) {
                        try {

                            String idP = PreferencesHelper.get(getApplicationContext(), "idPatient");
                            String weightPatient = PreferencesHelper.get(getApplicationContext(), "weightPatient");
                            // The keys must match what AsyncOfflines reads back (idPatient,
                            // namePatient, the z/a pairs, weightPatient, databx), and the counting
                            // code counts an entry only if it has a5.
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("idPatient", idP);
                            jsonObject.put("namePatient", patientFullName_var);
                            jsonObject.put("z5", impedance5_var);
                            jsonObject.put("a5", phase5_var);
                            jsonObject.put("z20", impedance20_var);
                            jsonObject.put("a20", phase20_var);
                            jsonObject.put("z50", impedance50_var);
                            jsonObject.put("a50", phase50_var);
                            jsonObject.put("z100", impedance100_var);
                            jsonObject.put("a100", phase100_var);
                            jsonObject.put("z200", impedance200_var);
                            jsonObject.put("a200", phase200_var);
                            jsonObject.put("weightPatient", weightPatient);
                            jsonObject.put("databx", dataBX_var);
                            JSONArray jsonArray = new JSONArray();
                            jsonArray.put(jsonObject);
                            String data = jsonArray.toString();
                            JsonFileHelper.saveData(getApplicationContext(), data, emailUser + ".json");

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {

                            String idP = PreferencesHelper.get(getApplicationContext(), "idPatient");
                            String weightPatient = PreferencesHelper.get(getApplicationContext(), "weightPatient");
                            // If the stored text is not a JSON array, parsing throws, the catch
                            // logs it and this measurement is not queued.
                            String storedLData = JsonFileHelper.getData(getApplicationContext(), emailUser + ".json");
                            JSONArray arr = new JSONArray(storedLData);
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("idPatient", idP);
                            jsonObject.put("namePatient", patientFullName_var);
                            jsonObject.put("z5", impedance5_var);
                            jsonObject.put("a5", phase5_var);
                            jsonObject.put("z20", impedance20_var);
                            jsonObject.put("a20", phase20_var);
                            jsonObject.put("z50", impedance50_var);
                            jsonObject.put("a50", phase50_var);
                            jsonObject.put("z100", impedance100_var);
                            jsonObject.put("a100", phase100_var);
                            jsonObject.put("z200", impedance200_var);
                            jsonObject.put("a200", phase200_var);
                            jsonObject.put("weightPatient", weightPatient);
                            jsonObject.put("databx", dataBX_var);
                            // Appending keeps the older queued entries; the file grows until
                            // AsyncOfflines deletes it.
                            arr.put(jsonObject);
                            String data = arr.toString();
                            JsonFileHelper.saveData(getApplicationContext(), data, emailUser + ".json");
                            JsonFileHelper.getData(getApplicationContext(), emailUser + ".json");

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Any other code, including 0 when the post threw before a status line arrived,
                // queues the measurement the same way.
                if (responseCode_var != 200) {
                    String emailUser = PreferencesHelper.get(getApplicationContext(), "emailUser");
                    File file = new File(getApplicationContext().getFilesDir().getPath() + "/" + emailUser + ".json");
                    if (!file.exists()) {
                        try {

                            String idP = PreferencesHelper.get(getApplicationContext(), "idPatient");
                            String weightPatient = PreferencesHelper.get(getApplicationContext(), "weightPatient");
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("idPatient", idP);
                            jsonObject.put("namePatient", patientFullName_var);
                            jsonObject.put("z5", impedance5_var);
                            jsonObject.put("a5", phase5_var);
                            jsonObject.put("z20", impedance20_var);
                            jsonObject.put("a20", phase20_var);
                            jsonObject.put("z50", impedance50_var);
                            jsonObject.put("a50", phase50_var);
                            jsonObject.put("z100", impedance100_var);
                            jsonObject.put("a100", phase100_var);
                            jsonObject.put("z200", impedance200_var);
                            jsonObject.put("a200", phase200_var);
                            jsonObject.put("weightPatient", weightPatient);
                            jsonObject.put("databx", dataBX_var);
                            JSONArray jsonArray = new JSONArray();
                            jsonArray.put(jsonObject);
                            String data = jsonArray.toString();
                            JsonFileHelper.saveData(getApplicationContext(), data, emailUser + ".json");

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {

                            String idP = PreferencesHelper.get(getApplicationContext(), "idPatient");
                            String weightPatient = PreferencesHelper.get(getApplicationContext(), "weightPatient");
                            String storedLData = JsonFileHelper.getData(getApplicationContext(), emailUser + ".json");
                            JSONArray arr = new JSONArray(storedLData);
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("idPatient", idP);
                            jsonObject.put("namePatient", patientFullName_var);
                            jsonObject.put("z5", impedance5_var);
                            jsonObject.put("a5", phase5_var);
                            jsonObject.put("z20", impedance20_var);
                            jsonObject.put("a20", phase20_var);
                            jsonObject.put("z50", impedance50_var);
                            jsonObject.put("a50", phase50_var);
                            jsonObject.put("z100", impedance100_var);
                            jsonObject.put("a100", phase100_var);
                            jsonObject.put("z200", impedance200_var);
                            jsonObject.put("a200", phase200_var);
                            jsonObject.put("weightPatient", weightPatient);
                            jsonObject.put("databx", dataBX_var);
                            arr.put(jsonObject);
                            String data = arr.toString();
                            JsonFileHelper.saveData(getApplicationContext(), data, emailUser + ".json");
                            JsonFileHelper.getData(getApplicationContext(), emailUser + ".json");

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }


            } else {

                // Offline, the time is still saved as timeMesure so the refreshed label shows it,
                // although nothing was sent.
                Calendar c = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String formattedDate = df.format(c.getTime());
                PreferencesHelper.save(this, "timeMesure", formattedDate);

                String emailUser = PreferencesHelper.get(getApplicationContext(), "emailUser");
                File file = new File(getApplicationContext().getFilesDir().getPath() + "/" + emailUser + ".json");
                if (!file.exists()) {
                    try {

                        String idP = PreferencesHelper.get(getApplicationContext(), "idPatient");
                        String weightPatient = PreferencesHelper.get(getApplicationContext(), "weightPatient");
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("idPatient", idP);
                        jsonObject.put("namePatient", patientFullName_var);
                        jsonObject.put("z5", impedance5_var);
                        jsonObject.put("a5", phase5_var);
                        jsonObject.put("z20", impedance20_var);
                        jsonObject.put("a20", phase20_var);
                        jsonObject.put("z50", impedance50_var);
                        jsonObject.put("a50", phase50_var);
                        jsonObject.put("z100", impedance100_var);
                        jsonObject.put("a100", phase100_var);
                        jsonObject.put("z200", impedance200_var);
                        jsonObject.put("a200", phase200_var);
                        jsonObject.put("weightPatient", weightPatient);
                        jsonObject.put("databx", dataBX_var);
                        JSONArray jsonArray = new JSONArray();
                        jsonArray.put(jsonObject);
                        String data = jsonArray.toString();
                        JsonFileHelper.saveData(getApplicationContext(), data, emailUser + ".json");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {

                        String idP = PreferencesHelper.get(getApplicationContext(), "idPatient");
                        String weightPatient = PreferencesHelper.get(getApplicationContext(), "weightPatient");
                        String storedLData = JsonFileHelper.getData(getApplicationContext(), emailUser + ".json");
                        JSONArray arr = new JSONArray(storedLData);
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("idPatient", idP);
                        jsonObject.put("namePatient", patientFullName_var);
                        jsonObject.put("z5", impedance5_var);
                        jsonObject.put("a5", phase5_var);
                        jsonObject.put("z20", impedance20_var);
                        jsonObject.put("a20", phase20_var);
                        jsonObject.put("z50", impedance50_var);
                        jsonObject.put("a50", phase50_var);
                        jsonObject.put("z100", impedance100_var);
                        jsonObject.put("a100", phase100_var);
                        jsonObject.put("z200", impedance200_var);
                        jsonObject.put("a200", phase200_var);
                        jsonObject.put("weightPatient", weightPatient);
                        jsonObject.put("databx", dataBX_var);
                        arr.put(jsonObject);
                        String data = arr.toString();
                        JsonFileHelper.saveData(getApplicationContext(), data, emailUser + ".json");
                        JsonFileHelper.getData(getApplicationContext(), emailUser + ".json");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }


        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    private void onPostExecuteFn(ProgressDialog progressDialogNewMes) {

        // Dismisses the progress dialog, clears the sync state, and redraws the measurement from
        // preferences. Type "1" slices "biodydt"; any other type reads the "_NEWP" keys. onStop
        // may have dismissed and cleared the dialog already.
        if (progressDialogNewMes != null)
            progressDialogNewMes.dismiss();
        // Clearing this makes the next "keep this device" choice reconnect instead of reusing the
        // connection through easyConnectionScenario.
        BleService.isConnected = false;
        caller = "";
        // Emptying biodyString keeps a later ConnectingThread run from uploading this frame again,
        // since it starts an upload only for a non-empty value.
        biodyString = "";
        // The activity's own deviceType is read again here, so the refresh follows the current
        // type rather than the one seen by onCreate.
        deviceType = PreferencesHelper.get(getApplicationContext(), "deviceType");
        dataBX = PreferencesHelper.get(getApplicationContext(), "biodydt");
        weightpatient = PreferencesHelper.get(getApplicationContext(), "weightPatient");
        if (deviceType != null && !deviceType.equals("")) {
            // For type "1" the frame saved as biodydt is cut with the same offsets as in onCreate.
            if (deviceType.equals("1")) {
                levelBattery = dataBX.substring(5, 6);
                impedance5 = dataBX.substring(9, 13);
                phase5 = dataBX.substring(13, 17);
                impedance20 = dataBX.substring(17, 21);
                phase20 = dataBX.substring(21, 25);
                impedance50 = dataBX.substring(25, 29);
                phase50 = dataBX.substring(29, 33);
                impedance100 = dataBX.substring(33, 37);
                phase100 = dataBX.substring(37, 41);
                impedance200 = dataBX.substring(41, 45);
                phase200 = dataBX.substring(45, 49);
            } else {
                levelBattery = PreferencesHelper.get(getApplicationContext(), "levelBatteryBLE_NEWP");
                impedance5 = PreferencesHelper.get(getApplicationContext(), "impedance5BLE_NEWP");
                phase5 = PreferencesHelper.get(getApplicationContext(), "phase5BLE_NEWP");
                impedance20 = PreferencesHelper.get(getApplicationContext(), "impedance20BLE_NEWP");
                phase20 = PreferencesHelper.get(getApplicationContext(), "phase20BLE_NEWP");
                impedance50 = PreferencesHelper.get(getApplicationContext(), "impedance50BLE_NEWP");
                phase50 = PreferencesHelper.get(getApplicationContext(), "phase50BLE_NEWP");
                impedance100 = PreferencesHelper.get(getApplicationContext(), "impedance100BLE_NEWP");
                phase100 = PreferencesHelper.get(getApplicationContext(), "phase100BLE_NEWP");
                impedance200 = PreferencesHelper.get(getApplicationContext(), "impedance200BLE_NEWP");
                phase200 = PreferencesHelper.get(getApplicationContext(), "phase200BLE_NEWP");
            }

            // Same phase derivation as onCreate: the first character is dropped and the rest
            // divided by ten.
            phase50mode = phase50.substring(1);
            phaseValue = String.valueOf(Float.parseFloat(phase50mode) / 10) + "°";
            patientFullName = PreferencesHelper.get(getApplicationContext(), "patientName");
            Log.d(TAG, "fromBluetoothtoform--patientFullName: " + patientFullName);
            patientBirthDate = PreferencesHelper.get(getApplicationContext(), "patientBirthDate");
            timeMesure = PreferencesHelper.get(getApplicationContext(), "timeMesure");
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date date = simpleDateFormat.parse(patientBirthDate);
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                String formattedPatientBirth = sdf.format(date);
                patientNamedt.setText(patientFullName + " " + formattedPatientBirth + "\n" + timeMesure);
            } catch (Exception e) {

                // Unlike onCreate, a birth date that fails to parse leaves the label as it was.
                e.printStackTrace();
            }

            z200value.setText(impedance200.replaceFirst("0*", "") + " ohm");
            z100value.setText(impedance100.replaceFirst("0*", "") + " ohm");
            z20value.setText(impedance20.replaceFirst("0*", "") + " ohm");
            z50value.setText(impedance50.replaceFirst("0*", "") + " ohm");
            z5value.setText(impedance5.replaceFirst("0*", "") + " ohm");
            phValue.setText(phaseValue);
            // Rebuilding the menu redraws the battery icon from the new levelBattery and recounts
            // the queue badge.
            invalidateOptionsMenu();

            // The reply is judged only when online; the stored code and body come from the latest
            // fetchSyncResponse.
            if (isNetworkAvailable()) {
                boolean statusDp = Boolean.getBoolean(PreferencesHelper.get(getApplicationContext(), "statusDetailsPatient"));
                String responseStrDp = PreferencesHelper.get(getApplicationContext(), "responseStrDetailsPatient");
                int responseCodeDp = Integer.parseInt(PreferencesHelper.get(getApplicationContext(), "responsecodeDetailsPatient"));

                // the status value starts at index 10 of the response
                Boolean statuscode;
                // For a body that begins {"status":false, the ten characters {"status": come
                // first, so the check finds false. Any other text at that spot, a body shorter
                // than fifteen characters, or another key order counts as success.
                if (responseStrDp.startsWith("false", 10)) {
                    statuscode = false;
                } else {
                    statuscode = true;
                }

                resultsBtn.setVisibility(View.VISIBLE);
                // A 200 with status true shows success; a 200 with status false says the data was
                // kept locally. Codes other than 200, 401 and 500 add no message beyond the
                // refreshed values.
                if (responseCodeDp == 200 && statuscode) {
                    Snackbar snackbar = Snackbar.make(coordinatorLayout, R.string.Sync_Success, Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarGreen));
                    snackbar.show();
                } else if (responseCodeDp == 200 && !statuscode) {
                    Snackbar snackbar = Snackbar.make(coordinatorLayout, R.string.Sync_failed, Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                    snackbar.show();
                    Toast.makeText(getApplicationContext(), R.string.data_saved_conx, Toast.LENGTH_LONG).show();
                }
                // A 401 opens the login screen; the measurement was already queued by
                // fetchSyncResponse.
                if (responseCodeDp == 401) { //token a disparu
                    Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(i);
                    Toast.makeText(getApplicationContext(), getString(R.string.Sync_failed) + " " + getString(R.string.connectplz), Toast.LENGTH_LONG).show();
                    Toast.makeText(getApplicationContext(), R.string.data_saved_conx, Toast.LENGTH_LONG).show();
                }
                // A 500 returns to ChoiceActivity; the measurement was queued by fetchSyncResponse
                // as well.
                if (responseCodeDp == 500) {
                    startActivity(new Intent(this, ChoiceActivity.class));
                    Toast.makeText(getApplicationContext(), R.string.internal_error, Toast.LENGTH_LONG).show();
                    Toast.makeText(getApplicationContext(), R.string.data_saved_conx, Toast.LENGTH_LONG).show();
                }
            } else {
                // Offline the results button is hidden and the snackbar says the data was saved.
                resultsBtn.setVisibility(View.INVISIBLE);
                Snackbar snackbar = Snackbar.make(coordinatorLayout, R.string.data_saved_conx, Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                snackbar.show();
            }


        }
    }

    /**
     * The sync item shows the number of queued entries as a red badge, or a grey badge with
     * Integer.MIN_VALUE in place of a count when the queue is empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.details_toolbar, menu);

        badgeCount = countMesure();
        if (badgeCount > 0) {
            ActionItemBadge.update(this, menu.findItem(R.id.action_sync_cloud), GoogleMaterial.Icon.gmd_menu, ActionItemBadge.BadgeStyles.RED, badgeCount);
        } else {
            ActionItemBadge.update(this, menu.findItem(R.id.action_sync_cloud), GoogleMaterial.Icon.gmd_menu, ActionItemBadge.BadgeStyles.GREY, Integer.MIN_VALUE);
        }
        invalidateOptionsMenu();
        return true;
    }

    /**
     * Adds up the entries of three queue files per user: single measurements, grouped ("rafale")
     * measurements and new patients; each entry must have an a5 key. A failure in either
     * measurement file resets the measurement count to 0, while the patient file is counted on its
     * own. For example 2 single, 1 grouped and 3 patients give 6; if the grouped entry lacks a5
     * the result is 0 + 3 = 3.
     */
    private int countMesure() {
        String emailUser = PreferencesHelper.get(getApplicationContext(), "emailUser");
        String storedMesData = JsonFileHelper.getData(getApplicationContext(), emailUser + ".json");
        String storedMesDatarafale = JsonFileHelper.getData(getApplicationContext(), emailUser + "rafale" + ".json");
        String storedPData = JsonFileHelper.getData(getApplicationContext(), emailUser + "newpatient" + ".json");
        int i = 0;
        int countMesure = 0;
        int countPatient = 0;
        try {
            if (storedMesData != null) {
                JSONArray mArray = new JSONArray(storedMesData);
                for (i = 0; i < mArray.length(); i++) {
                    JSONObject jsonObject = mArray.getJSONObject(i);
                    String a5 = jsonObject.getString("a5");
                    countMesure++;
                }
            }
            if (storedMesDatarafale != null) {
                JSONArray mArray = new JSONArray(storedMesDatarafale);
                for (i = 0; i < mArray.length(); i++) {
                    JSONObject jsonObject = mArray.getJSONObject(i);
                    String a5 = jsonObject.getString("a5");
                    countMesure++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            countMesure = 0;
        }
        if (storedPData != null) {
            try {
                JSONArray pArray = new JSONArray(storedPData);

                for (i = 0; i < pArray.length(); i++) {
                    JSONObject jsonObject = pArray.getJSONObject(i);
                    String a5 = jsonObject.getString("a5");
                    countPatient++;
                }

            } catch (Exception e) {
                e.printStackTrace();
                countPatient = 0;
            }
        }
        return countMesure + countPatient;
    }



    /**
     * Battery digits "0" to "3" select one of four icons; any other text keeps the icon from the
     * menu resource.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem itemLB = menu.findItem(R.id.action_levelbatterystat);
        switch (levelBattery) {
            case "0":
                itemLB.setIcon(this.getResources().getDrawable(R.drawable.battery0));
                break;
            case "1":
                itemLB.setIcon(this.getResources().getDrawable(R.drawable.battery1));
                break;
            case "2":
                itemLB.setIcon(this.getResources().getDrawable(R.drawable.battery2));
                break;
            case "3":
                itemLB.setIcon(this.getResources().getDrawable(R.drawable.battery3));
                break;
            default:
                break;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The cloud item opens a popup whose first entry uploads the offline queue; the other ids
     * switch the language, start a new measurement or go home.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.action_sync_cloud) {
            // The queue is counted here the same way as in countMesure, at the moment the menu is
            // pressed.
            final String emailUser = PreferencesHelper.get(getApplicationContext(), "emailUser");
            final String storedMesData = JsonFileHelper.getData(getApplicationContext(), emailUser + ".json");
            final String storedMesDatarafale = JsonFileHelper.getData(getApplicationContext(), emailUser + "rafale" + ".json");
            final String storedPData = JsonFileHelper.getData(getApplicationContext(), emailUser + "newpatient" + ".json");
            int i = 0;
            int countMesure = 0;
            int countPatient = 0;
            try {
                if (storedMesData != null) {
                    JSONArray mArray = new JSONArray(storedMesData);
                    for (i = 0; i < mArray.length(); i++) {
                        JSONObject jsonObject = mArray.getJSONObject(i);
                        String a5 = jsonObject.getString("a5");
                        countMesure++;
                    }
                }
                if (storedMesDatarafale != null) {
                    JSONArray mArray = new JSONArray(storedMesDatarafale);
                    for (i = 0; i < mArray.length(); i++) {
                        JSONObject jsonObject = mArray.getJSONObject(i);
                        String a5 = jsonObject.getString("a5");
                        countMesure++;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                countMesure = 0;
            }
            if (storedPData != null) {
                try {
                    JSONArray pArray = new JSONArray(storedPData);
                    for (i = 0; i < pArray.length(); i++) {
                        JSONObject jsonObject = pArray.getJSONObject(i);
                        String a5 = jsonObject.getString("a5");
                        countPatient++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    countPatient = 0;
                }
            }
            // The counts change inside the loops, so final copies are made for the anonymous
            // listener to capture.
            int finalCountPatient = countPatient;
            int finalCountMesure = countMesure;

            View menuItemView = findViewById(R.id.action_sync_cloud);
            PopupMenu mySyncPopup = new PopupMenu(this, menuItemView);
            // The upload entry shows the total queued count in brackets, for example "(3)".
            MenuItem offlineMes = mySyncPopup.getMenu().add(1, R.id.action_Syncoffline, 1, getString(R.string.action_Syncoffline) + " (" + (countMesure + countPatient) + ")");
            MenuItem settings = mySyncPopup.getMenu().add(1, R.id.action_settings, 2, R.string.settings);
            MenuItem helpi = mySyncPopup.getMenu().add(1, R.id.action_help, 3, R.string.Helpmenu);
            MenuItem contact = mySyncPopup.getMenu().add(1, R.id.action_contact, 4, R.string.action_contact);
            MenuItem logout = mySyncPopup.getMenu().add(1, R.id.action_logout, 5, R.string.action_logout);
            mySyncPopup.show();

            mySyncPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        // Uploading needs a network, a stored token and at least one queued entry;
                        // each missing condition shows its own snackbar.
                        if (item.getItemId() == R.id.action_Syncoffline && isNetworkAvailable()) {

                            String storedToken = PreferencesHelper.get(getApplicationContext(), "token");
                            if (!storedToken.equals("") && storedToken != null) {
                                // AsyncOfflines gets the token as its only argument and reads the
                                // queue files itself.
                                if (finalCountPatient + finalCountMesure > 0)
                                    new AsyncOfflines(DetailsActivity.this).execute(storedToken);
                                else {
                                    Snackbar snackbar = Snackbar.make(coordinatorLayout, R.string.no_mes_tosent, Snackbar.LENGTH_LONG);
                                    snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                                    snackbar.show();
                                }
                            } else {
                                Snackbar snackbar = Snackbar.make(coordinatorLayout, R.string.connectplz, Snackbar.LENGTH_LONG);
                                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                                snackbar.show();
                            }
                        } else if (item.getItemId() == R.id.action_Syncoffline && !isNetworkAvailable()) {
                            Snackbar snackbar = Snackbar.make(coordinatorLayout, R.string.Con_to_sync, Snackbar.LENGTH_LONG);
                            snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                            snackbar.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Snackbar snackbar = Snackbar.make(coordinatorLayout, R.string.Sync_failed, Snackbar.LENGTH_LONG);
                        snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                        snackbar.show();
                    }

                    // The contact page opens only when online; otherwise the offline snackbar is
                    // shown.
                    if (item.getItemId() == R.id.action_contact && isNetworkAvailable()) {

                        Intent callIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/nous-contacter/"));
                        startActivity(callIntent);
                    } else if (item.getItemId() == R.id.action_contact && !isNetworkAvailable()) {
                        Snackbar snackbar = Snackbar.make(coordinatorLayout, R.string.Tsck_off, Snackbar.LENGTH_LONG);
                        snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                        snackbar.show();
                    }


                    // Logging out, after confirmation, clears the token, the user email and the
                    // patient keys, then replaces this screen with the login screen.
                    if (item.getItemId() == R.id.action_logout) {
                        new AlertDialog.Builder(DetailsActivity.this)
                                .setMessage(R.string.exit_application)
                                .setPositiveButton(R.string.exit_application_yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        PreferencesHelper.save(getApplicationContext(), "token", "");
                                        PreferencesHelper.save(getApplicationContext(), "emailUser", "");
                                        PreferencesHelper.save(getApplicationContext(), "weightPatient", "");
                                        PreferencesHelper.save(getApplicationContext(), "idPatient", "");
                                        PreferencesHelper.save(getApplicationContext(), "patientName", "");
                                        PreferencesHelper.save(getApplicationContext(), "isConnected", "");
                                        DetailsActivity.this.finish();
                                        Intent i = new Intent(DetailsActivity.this, LoginActivity.class);
                                        startActivity(i);
                                    }
                                })
                                .setNegativeButton(R.string.exit_application_no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // do nothing
                                    }

                                })
                                .show();
                    }
                    if (item.getItemId() == R.id.action_settings) {

                        // Settings asks for coarse location first, then opens the device type
                        // choice with the current type.
                        ActivityCompat.requestPermissions(DetailsActivity.this,
                                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                PERMISSION_REQUEST_COARSE_LOCATION);
                        String deviceType = PreferencesHelper.get(getApplicationContext(), "deviceType");
                        selectDeviceType(deviceType);

                    }
                    if (item.getItemId() == R.id.action_help) {
                        DialogHelperClass mdialog = new DialogHelperClass().newInstance();
                        mdialog.show(getSupportFragmentManager(), "HelpDialog");
                    }
                    mySyncPopup.dismiss();
                    return true;
                }
            });
        }
        // Each language item stores its code and rebuilds the screen in that locale; Greek is
        // stored as "el" and applied as "gr", matching onCreate.
        if (item.getItemId() == R.id.action_langagefractiv) {
            PreferencesHelper.save(DetailsActivity.this, "language", "fr");
            Locale locale = LanguageHelper.changeLocal(this.getBaseContext(), "fr");
            restartInLocale(locale);
        }
        if (item.getItemId() == R.id.action_langageenactiv) {
            PreferencesHelper.save(DetailsActivity.this, "language", "en");
            Locale locale = LanguageHelper.changeLocal(this.getBaseContext(), "en");
            restartInLocale(locale);
        }
        if (id == R.id.action_langagees) { // espagnol
            PreferencesHelper.save(DetailsActivity.this, "language", "es");
            Locale locale = LanguageHelper.changeLocal(this.getBaseContext(), "es");
            restartInLocale(locale);
        }
        if (id == R.id.action_langagenl) { // dutch
            PreferencesHelper.save(DetailsActivity.this, "language", "nl");
            Locale locale = LanguageHelper.changeLocal(this.getBaseContext(), "nl");
            restartInLocale(locale);
        }
        if (id == R.id.action_langagede) { // deutsch
            PreferencesHelper.save(DetailsActivity.this, "language", "de");
            Locale locale = LanguageHelper.changeLocal(this.getBaseContext(), "de");
            restartInLocale(locale);
        }
        if (id == R.id.action_langageel) { // greek
            PreferencesHelper.save(DetailsActivity.this, "language", "el");
            Locale locale = LanguageHelper.changeLocal(this.getBaseContext(), "gr");
            restartInLocale(locale);
        }
        if (item.getItemId() == R.id.action_langagestr) { // turkish
            PreferencesHelper.save(DetailsActivity.this, "language", "tr");
            Locale locale = LanguageHelper.changeLocal(this.getBaseContext(), "tr");
            restartInLocale(locale);

        }
        if (item.getItemId() == R.id.action_langageit) { // italian
            PreferencesHelper.save(DetailsActivity.this, "language", "it");
            Locale locale = LanguageHelper.changeLocal(this.getBaseContext(), "it");
            restartInLocale(locale);

        }
        if (item.getItemId() == R.id.action_langagepl) {
            PreferencesHelper.save(DetailsActivity.this, "language", "pl");
            Locale locale = LanguageHelper.changeLocal(this.getBaseContext(), "pl");
            restartInLocale(locale);

        }

        // A new measurement starts from the patient list; this screen stays in the back stack.
        if (id == R.id.new_mesure) {
            startActivity(new Intent(getApplicationContext(), PatientListActivity.class));
        }
        // Home opens ChoiceActivity without finishing this screen.
        if (item.getItemId() == android.R.id.home) {
            Intent i = new Intent(getApplicationContext(), ChoiceActivity.class);
            startActivity(i);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Uploads the offline queue in this order: single measurements, grouped measurements, then new
     * patients. Files are deleted in onPostExecute when every request of their group answered 200.
     */
    public class AsyncOfflines extends AsyncTask<String, Void, Void> {

        /**
         * Used for the progress dialog, toasts, preferences and file access; it must be an
         * activity context for the dialog to show.
         */
        private Context context;

        public AsyncOfflines(Context context) {

            this.context = context;
        }

        ProgressDialog progressDialog;
        /**
         * 0 means no request of that group was made; the first-failure rule inside the loops keeps
         * these at 200 only while every request answered 200.
         */
        int responsecode, responsecodenp;
        String responseStr, responseStrnp, token, emailUser;
        String language = "en";
        /**
         * Overwritten by each response; onPostExecute does not read it.
         */
        boolean status;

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
        protected Void doInBackground(String... data) {

            emailUser = PreferencesHelper.get(context, "emailUser");
            String storedMesData = JsonFileHelper.getData(context, emailUser + ".json");
            // Same language rule as the live upload: empty means the device language, and "el"
            // becomes "gr".
            language = PreferencesHelper.get(context, "language");
            if (language.equals("")) {
                language = Locale.getDefault().getLanguage();
            }
            if (language.equals("el")) {
                language = "gr";
            }
            // Single measurements go first; a JSON error in this file stops this group but not the
            // two that follow.
            if (storedMesData != null) {
                try {
                    JSONArray mArray = new JSONArray(storedMesData);
                    for (int i = 0; i < mArray.length(); i++) {
                        JSONObject jsonObject = mArray.getJSONObject(i);
                        String idP = jsonObject.getString("idPatient");
                        String namePatient = jsonObject.getString("namePatient");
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
                        String weightPatient = jsonObject.getString("weightPatient");
                        String databx = jsonObject.getString("databx");
                        if (!idP.equals(null))
                            if (!namePatient.equals(null))
                                try {
                                    // A new client per entry; one failing entry only affects
                                    // responsecode, and the loop goes on to the next.
                                    HttpClient httpClient = new DefaultHttpClient();
                                    String url = String.format("https://service.example/%s/api/v1/newMeasurement", language);
                                    HttpPost post = new HttpPost(url);

                                    try {
                                        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
                                        parameters.add(new BasicNameValuePair("patientId", idP));
                                        parameters.add(new BasicNameValuePair("patientName", namePatient));
                                        parameters.add(new BasicNameValuePair("z5", z5));
                                        parameters.add(new BasicNameValuePair("a5", a5));
                                        parameters.add(new BasicNameValuePair("z20", z20));
                                        parameters.add(new BasicNameValuePair("a20", a20));
                                        parameters.add(new BasicNameValuePair("z50", z50));
                                        parameters.add(new BasicNameValuePair("a50", a50));
                                        parameters.add(new BasicNameValuePair("z100", z100));
                                        parameters.add(new BasicNameValuePair("a100", a100));
                                        parameters.add(new BasicNameValuePair("z200", z200));
                                        parameters.add(new BasicNameValuePair("a200", a200));

                                        Calendar c = Calendar.getInstance();
                                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        String formattedDate = df.format(c.getTime());
                                        // deviceDate is the time of this upload, not of the
                                        // original measurement.
                                        parameters.add(new BasicNameValuePair("deviceDate", formattedDate));
                                        parameters.add(new BasicNameValuePair("weight", weightPatient));
                                        parameters.add(new BasicNameValuePair("appName", "BiodyManagerAndroid"));
                                        parameters.add(new BasicNameValuePair("appVersion", "2.1.2"));
                                        parameters.add(new BasicNameValuePair("dataReceived", databx));
                                        post.setEntity(new UrlEncodedFormEntity(parameters, HTTP.UTF_8));
                                        HttpParams httpParameters = post.getParams();
                                        HttpConnectionParams.setConnectionTimeout(httpParameters, 50000);
                                        token = data[0];
                                        token = "Bearer " + token;
                                        post.setHeader("Authorization", token);
                                        post.setHeader("BX-Application", "OfflineAsynch");
                                        HttpResponse srvresponse = httpClient.execute(post);
                                        // These fields keep the first failure of their group, or
                                        // 200 while every request answered 200 (-1 when one
                                        // threw), so the queue files are deleted only when all
                                        // of their items were sent.
                                        int code = srvresponse.getStatusLine().getStatusCode();
                                        if (responsecode == 0 || responsecode == 200) responsecode = code;
                                        responseStr = EntityUtils.toString(srvresponse.getEntity());
                                        Gson gson = new Gson();
                                        Measurement result = gson.fromJson(responseStr, Measurement.class);
                                        // If the body does not parse into a Measurement, the
                                        // exception reaches the catch below, which turns an
                                        // earlier 200 into -1; so a 200 with an unreadable body
                                        // counts as a failure and the files are kept.
                                        status = result.isStatus();

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        if (responsecode == 0 || responsecode == 200) responsecode = -1;
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Grouped measurements go next. They are sent without patientId but with groupName,
            // and they share responsecode with the single ones.
            String storedMesDatarafale = JsonFileHelper.getData(context, emailUser + "rafale" + ".json");
            if (storedMesDatarafale != null) {
                try {
                    JSONArray mArray = new JSONArray(storedMesDatarafale);
                    for (int i = 0; i < mArray.length(); i++) {
                        JSONObject jsonObject = mArray.getJSONObject(i);
                        String idP = jsonObject.getString("idPatient");
                        String namePatient = jsonObject.getString("namePatient");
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
                        String weightPatient = jsonObject.getString("weightPatient");
                        String databx = jsonObject.getString("databx");
                        // An entry with an empty name is skipped and leaves responsecode as it
                        // was.
                        if (namePatient.equals(null) || namePatient.equals("")) {
                        } else {
                            try {
                                HttpClient httpClient = new DefaultHttpClient();
                                String url = String.format("https://service.example/%s/api/v1/newMeasurement", language);
                                HttpPost post = new HttpPost(url);

                                try {
                                    List<NameValuePair> parameters = new ArrayList<NameValuePair>();
                                    parameters.add(new BasicNameValuePair("patientName", namePatient));
                                    parameters.add(new BasicNameValuePair("groupName", groupName));
                                    parameters.add(new BasicNameValuePair("z5", z5));
                                    parameters.add(new BasicNameValuePair("a5", a5));
                                    parameters.add(new BasicNameValuePair("z20", z20));
                                    parameters.add(new BasicNameValuePair("a20", a20));
                                    parameters.add(new BasicNameValuePair("z50", z50));
                                    parameters.add(new BasicNameValuePair("a50", a50));
                                    parameters.add(new BasicNameValuePair("z100", z100));
                                    parameters.add(new BasicNameValuePair("a100", a100));
                                    parameters.add(new BasicNameValuePair("z200", z200));
                                    parameters.add(new BasicNameValuePair("a200", a200));

                                    Calendar c = Calendar.getInstance();
                                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    String formattedDate = df.format(c.getTime());
                                    parameters.add(new BasicNameValuePair("deviceDate", formattedDate));
                                    parameters.add(new BasicNameValuePair("weight", weightPatient));
                                    parameters.add(new BasicNameValuePair("appName", "BiodyManagerAndroid"));
                                    parameters.add(new BasicNameValuePair("appVersion", "2.1.2"));
                                    parameters.add(new BasicNameValuePair("dataReceived", databx));
                                    post.setEntity(new UrlEncodedFormEntity(parameters, HTTP.UTF_8));
                                    HttpParams httpParameters = post.getParams();
                                    HttpConnectionParams.setConnectionTimeout(httpParameters, 50000);
                                    token = data[0];
                                    token = "Bearer " + token;
                                    post.setHeader("Authorization", token);
                                    post.setHeader("BX-Application", "RafaleMesure");
                                    HttpResponse srvresponse = httpClient.execute(post);
                                    int code = srvresponse.getStatusLine().getStatusCode();
                                    if (responsecode == 0 || responsecode == 200) responsecode = code;
                                    responseStr = EntityUtils.toString(srvresponse.getEntity());
                                    Gson gson = new Gson();
                                    Measurement result = gson.fromJson(responseStr, Measurement.class);
                                    status = result.isStatus();

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    if (responsecode == 0 || responsecode == 200) responsecode = -1;
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Read again for the new-patient upload; the values match those above unless
            // preferences changed meanwhile.
            emailUser = PreferencesHelper.get(context, "emailUser");
            String storedNData = JsonFileHelper.getData(context, emailUser + "newpatient" + ".json");
            language = PreferencesHelper.get(context, "language");
            if (language.equals("")) {
                language = Locale.getDefault().getLanguage();
            }
            if (language.equals("el")) {
                language = "gr";
            }
            // New patients go to a different endpoint, each stored object sent as its own JSON
            // body.
            String url = String.format("https://service.example/%s/api/v1/newPatient", language);
            if (storedNData != null) {
                JSONArray mArray = null;
                try {
                    // Unlike the measurement loops, one try covers the whole loop, so the first
                    // failing patient stops the rest and records -1.
                    mArray = new JSONArray(storedNData);
                    for (int i = 0; i < mArray.length(); i++) {
                        JSONObject jsonObject = mArray.getJSONObject(i);
                        String apiData = jsonObject.toString();

                        HttpClient httpClient = new DefaultHttpClient();
                        HttpPost post = new HttpPost(url);
                        StringEntity se = new StringEntity(apiData, HTTP.UTF_8);
                        post.setEntity(se);
                        token = data[0];
                        token = "Bearer " + token;
                        post.setHeader("Authorization", token);
                        post.setHeader("BX-Application", "NewPatient");
                        post.setHeader("Content-Type", "application/json");
                        HttpResponse srvresponse = httpClient.execute(post);

                        int code = srvresponse.getStatusLine().getStatusCode();
                        if (responsecodenp == 0 || responsecodenp == 200) responsecodenp = code;
                        responseStrnp = EntityUtils.toString(srvresponse.getEntity());

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (responsecodenp == 0 || responsecodenp == 200) responsecodenp = -1;
                }
            }
            return null;
        }

        /**
         * Closes the progress dialog, refreshes the badge, deletes the queue files whose group
         * fully succeeded and then reports the outcome.
         */
        @Override
        protected void onPostExecute(Void s) {
            super.onPostExecute(s);
            progressDialog.dismiss();
            invalidateOptionsMenu();
            // responsecodenp stays 0 when there was no new-patient file. In that case only the
            // second branch can run, and it deletes the two measurement files when every
            // measurement upload returned 200.
            if (responsecode == 200 && responsecodenp == 200) {
                Toast.makeText(context, context.getString(R.string.Sync_Success), Toast.LENGTH_LONG).show();
                emailUser = PreferencesHelper.get(context, "emailUser");
                FileHelper.deleteFile(context, emailUser + ".json");
                FileHelper.deleteFile(context, emailUser + "rafale" + ".json");
                FileHelper.deleteFile(context, emailUser + "newpatient" + ".json");
            } else if (responsecode == 200 && responsecodenp != 200) {
                FileHelper.deleteFile(context, emailUser + ".json");
                FileHelper.deleteFile(context, emailUser + "rafale" + ".json");
            } else if (responsecode != 200 && responsecodenp == 200) {
                // The measurement files stay for another attempt; only the patient file is
                // deleted.
                FileHelper.deleteFile(context, emailUser + "newpatient" + ".json");
            }


            if (responsecode == 200) {
                Toast.makeText(context, context.getString(R.string.Sync_Success), Toast.LENGTH_LONG).show();
            }
            if (responsecodenp == 200) {
                Toast.makeText(context, context.getString(R.string.Sync_Success), Toast.LENGTH_LONG).show();
            }

            // A 401 in either group sends the user to log in again; the files of the failed group
            // remain queued.
            if (responsecode == 401 || responsecodenp == 401) { //token a disparu

                Intent i = new Intent(context, LoginActivity.class);
                context.startActivity(i);
                Toast.makeText(context, context.getString(R.string.Sync_failed) + " " + context.getString(R.string.connectplz), Toast.LENGTH_LONG).show();
            }
            // A 500 in either group also opens the login screen, with an internal-error message.
            if (responsecode == 500 || responsecodenp == 500) {
                Intent i = new Intent(context, LoginActivity.class);
                context.startActivity(i);
                Toast.makeText(context, context.getString(R.string.internal_error), Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Sets the default locale and the configuration, then recreate() rebuilds this screen, whose
     * onCreate applies the stored language again.
     */
    private void restartInLocale(Locale locale) {

        Locale.setDefault(locale);
        Configuration config = getBaseContext().getResources().getConfiguration();

        // From API 17 setLocale also sets the layout direction; older platforms write the locale
        // field and update the resources directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
            config.setLayoutDirection(locale);
            // recreate context
            getBaseContext().createConfigurationContext(config);
        } else {
            config.locale = locale;
            // recreate context
            getBaseContext().getResources().updateConfiguration(config,
                    getBaseContext().getResources().getDisplayMetrics());
        }
        recreate();

    }

    /**
     * Help dialog. It is a static nested public class so the fragment manager can recreate it with
     * its no-argument constructor.
     */
    @SuppressLint("ValidFragment")
    public static class DialogHelperClass extends DialogFragment {

        public DialogHelperClass newInstance() {
            return new DialogHelperClass();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();

            builder.setView(inflater.inflate(R.layout.dialog_help, null))
                    .setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            DialogHelperClass.this.getDialog().cancel();
                        }
                    });
            return builder.create();
        }
    }

    /**
     * Back is ignored; leaving goes through the home button or the menu.
     */
    @Override
    public void onBackPressed() {
        // here to dont do anything
    }

    /**
     * Bluetooth is turned on again and the connectivity receiver is registered; onStop unregisters
     * it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }
        registerInternetCheckReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Ends the BLE session flag, closes any upload dialog and stops connectivity updates. The
     * static dialog is set to null so a later onPostExecuteFn or onBleCnxResponse skips it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        detailsActivityActive = false;
        if (progressDialogNewMes != null) {
            progressDialogNewMes.dismiss();
            progressDialogNewMes = null;
        }
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // which is ignored here.
        try {
            unregisterReceiver(internetBroadcastReceiver);
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Disposes all detection and connection subscriptions so their handlers no longer run for this
     * destroyed screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        bleSubscriptions.clear();
        if (connectionSubscription != null) connectionSubscription.dispose();
        try {
            // Registered only when discovery was started from onActivityResult.
            unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Turns the connectivity text into online or offline and shows a red top banner only on the
     * change to offline; coming back online just rearms it.
     */
    private void setSnackbarMessage(String status, boolean showBar) {
        String internetStatus = "";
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
    protected void onBluetoothStateChanged(boolean state) {

    }

    /**
     * startDiscovery returns false when discovery cannot start, for example with Bluetooth off;
     * either outcome is reported by snackbar.
     */
    @Override
    protected void discoverDevices() {
        // Start the remote device discovery process.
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
     * Each Wi-Fi or connectivity change re-reads the network state and updates the banner.
     */
    public BroadcastReceiver internetBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = getConnectivityStatusString(context);
            setSnackbarMessage(status, false);
        }
    };

    private void registerInternetCheckReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.wifi.STATE_CHANGE");
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(internetBroadcastReceiver, intentFilter);
    }

    /**
     * Set by broadcastReceiver when the saved device shows up in discovery; the SPP chooser
     * connects to the saved device only when it is true.
     */
    private boolean currentDeviceDetectedSPP = false;

    /**
     * Handles the Bluetooth enable and discoverability requests. After enabling, type "1"
     * registers the discovery receiver, starts discovery, makes this device discoverable and
     * starts a listening socket; type "0" only logs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case ENABLE_BT_REQUEST_CODE:

                if (resultCode == Activity.RESULT_OK) {
                    snackbar = Snackbar.make(coordinatorLayout, getString(R.string.Blue_is_enabled) + getString(R.string.Scanning), Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarBlack));
                    snackbar.show();

                    String deviceType = PreferencesHelper.get(getApplicationContext(), "deviceType");
                    if (deviceType != null && !deviceType.equals("")) {

                        if (deviceType.equals("1")) {
                            IntentFilter discoveryFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                            discoveryFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                            registerReceiver(broadcastReceiver, discoveryFilter);
                            discoverDevices();
                            makeDiscoverable();

                            ListeningThread listeningThread = new ListeningThread();
                            listeningThread.start();
                        } else if (deviceType.equals("0")){
                            Log.d(TAG, "BLE mode");
                        }
                    }

                } else {
                    snackbar = Snackbar.make(coordinatorLayout, R.string.Blue_not_enabled, Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarBlack));
                    snackbar.show();
                }
                break;
            case DISCOVERABLE_BT_REQUEST_CODE:

                if (resultCode == DISCOVERABLE_DURATION) {
                    snackbar = Snackbar.make(coordinatorLayout, R.string.Device_descov, Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarBlack));
                    snackbar.show();
                } else {
                    snackbar = Snackbar.make(coordinatorLayout, R.string.Fail_enable_dis, Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarBlack));
                    snackbar.show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDeviceConnected() { }

    @Override
    protected void onDeviceDisconnected() { }

    /**
     * The function that is called when the location state changes.
     *
     * @param locationState A boolean representing the state of the location service. If it is true
     *                      then the service is enabled, otherwise it is disabled.
     */
    @Override
    protected void onLocationStateChanged(boolean locationState) { }

    /**
     * The function that is called when a scan is completed.
     */
    @Override
    protected void onScanCompleted() { }

    /**
     * The function that is called when an error occurs during the scan.
     */
    @Override
    protected void onScanError() { }

    /**
     * Server side of the classic link: waits for one incoming connection, reports it, closes it
     * and stops listening.
     */
    private class ListeningThread extends Thread {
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
            BluetoothSocket socket;
            // Keep listening until exception occurs or a socket is returned.
            while (true) {
                // accept blocks until a client connects; closing the server socket makes it throw,
                // which ends the loop.
                try {
                    socket = bluetoothServerSocket.accept();
                } catch (IOException e) {
                    break;
                }
                // If a connection was accepted.
                if (socket != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            snackbar = Snackbar.make(coordinatorLayout, R.string.Connection_acc, Snackbar.LENGTH_LONG);
                            snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarBlack));
                            snackbar.show();
                        }
                    });
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Only one connection is accepted per thread; the server socket is closed
                    // right after.
                    break;
                }
            }
            cancel();
        }

        // Closes the connect socket and causes the thread to finish.
        public void cancel() {
            try {
                bluetoothServerSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Client side of the classic link. run connects, sends a request, reads the frame in chunks,
     * saves it and hands it to the callback, then starts the upload on the UI thread.
     */
    private class ConnectingThread extends Thread {
        private final BluetoothSocket bluetoothSocket;
        private final BluetoothDevice bluetoothDevice;
        private Handler handler;
        private OutputStream outputStream;
        private InputStream inputStream;
        /**
         * All chunks read so far; biodyMsg is their concatenation.
         */
        List<String> arrayList = new ArrayList<String>();
        String biodyMsg = "";
        BluetoothActionCallback callback = null;

        public ConnectingThread(BluetoothDevice device) {

            // The Handler binds to the looper of the thread that creates this object; every caller
            // here builds it on the UI thread, so posts from run land there.
            handler = new Handler();
            BluetoothSocket temp = null;
            bluetoothDevice = device;


            try {
                // The socket is only created here; run connects it later, away from the calling
                // thread.
                temp = bluetoothDevice.createRfcommSocketToServiceRecord(uuid);

            } catch (IOException e) {
                e.printStackTrace();
            }
            bluetoothSocket = temp;

        }

        public void setCallback(BluetoothActionCallback cb) {
            callback = cb;
        }

        public void run() {

            // Discovery is stopped first because an ongoing discovery slows a new connection.
            bluetoothAdapter.cancelDiscovery();
            byte[] buffer = new byte[128];
            int bytes = 0;
            try {
                // Connectionneign de l'appareil Bluetooth
                bluetoothSocket.connect();

                try {
                    // A one-second pause after connecting before the request is sent.
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }


                // Utiliser un gestionnaire (Handler) pour faire sauter le thread principal
                final Runnable r = new Runnable() {
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                };
                // start r
                new Thread(r).start();

                // Envoyer des données à l'appareil Bluetooth après appuiyer sur  "Synchroniser"
                outputStream = bluetoothSocket.getOutputStream();
                // The request is "P"; the loop below answers each non-empty chunk with "F".
                outputStream.write("P".getBytes());

                // Recevoir des données de l'appareil Bluetooth
                inputStream = bluetoothSocket.getInputStream();
                // When the stream ends, read returns -1 and the String constructor rejects the
                // negative length, so the catch ends the loop; a socket error ends it the same
                // way.
                while (bytes != -1) {
                    try {
                        bytes = inputStream.read(buffer);
                        String s = new String(buffer, 0, bytes);
                        arrayList.add(s);
                        // The whole text is rebuilt each time, so after chunks "ab" and "cd"
                        // biodyMsg is "abcd".
                        biodyMsg = TextUtils.join("", arrayList);
                        if (bytes > 0) {
                            outputStream.write("F".getBytes());
                        }
                    } catch (Exception e) {
                        Log.e("Read Error", e.toString());
                        break;
                    }
                }

                // Saved as biodydt, which SynchroTaskNewMesure reads as dataBX and onPostExecuteFn
                // cuts for type "1".
                PreferencesHelper.save(getApplicationContext(), "biodydt", biodyMsg);
                if (callback != null) {
                    callback.executeMeAfterMyAction(biodyMsg);
                }
                // Closing the socket ends the exchange once the frame is complete.
                cancel();
            } catch (Exception e) {
                e.printStackTrace();
                // If mal connecté ==> cancel()
                try {
                    if (bluetoothSocket != null) {
                        bluetoothSocket.close();

                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            try {
                // The waiting alert is closed whether or not the exchange worked; it is null if no
                // sync click happened.
                beforeSyncAlert.dismiss();
            } catch (NullPointerException e) {
                Log.e("Press Device Button: ", "No device detected");
            }

            // A helper thread posts the rest through the Handler so the upload task is started on
            // the UI thread, where AsyncTask.execute has to be called.
            final Runnable r = new Runnable() {
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (beforeSyncAlert != null) {
                                beforeSyncAlert.dismiss();
                            }
                            try {
                                // biodyString is null if no frame ever reached the callback on
                                // this screen, which lands in the catch and asks the user to press
                                // the device button; an empty string starts nothing.
                                if (!biodyString.isEmpty()) {
                                    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                    try {
                                        SynchroTaskNewMesure synchroNewMesure = new SynchroTaskNewMesure();
                                        synchroNewMesure.execute();
                                    } catch (Exception e) {
                                        e.getStackTrace();

                                    }

                                }
                            } catch (NullPointerException e) {
                                snackbar = Snackbar.make(coordinatorLayout, R.string.press_dv_btn, 4000);
                                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                                snackbar.show();
                            }

                        }
                    });
                }
            };
            new Thread(r).start();
        }

        /**
         * Closing the socket also ends a read that is blocked in run.
         */
        public void cancel() {
            try {
                if (bluetoothSocket != null) {
                    bluetoothSocket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Sends the text as UTF-8 and flushes; a failed write is only logged, not thrown.
         */
        public void write(String data) throws IOException {


            // Get the output stream, so we can write data back
            outputStream = bluetoothSocket.getOutputStream();

            Log.d("TAG", "...Data to send: " + data + "...");
            byte[] msgBuffer = data.getBytes("UTF-8");
            Log.d("TAG", "...Data to send bytes: " + msgBuffer + "...");
            try {
                outputStream.write(msgBuffer);
                outputStream.flush();
            } catch (IOException e) {
                Log.d("TAG", "...Error data send: " + e.getMessage() + "...");
            }
        }

    }

    // The BroadcastReceiver that listens for discovered devices and
    // for the end of the discovery
    private boolean detectionDone = false;

    /**
     * Found devices whose name starts with the fixed prefix are added once, as "name\naddress", to
     * both the adapter and listItems, and the saved device sets currentDeviceDetectedSPP. When
     * discovery finishes, detectionDone records whether anything was found.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

                Log.d(TAG, "broadcastReceiver- " + detailsSPPAdapter.getCount());
                Log.d(TAG, "broadcastReceiver-- " + listItems.size());
                Log.d(TAG, "broadcastReceiver--- " + detectionDone);

                // With nothing found, or with detection already done, the flag is reset, so a
                // second finish after a successful one sets detectionDone back to false.
                if (detailsSPPAdapter.getCount() == 0 || detectionDone) {
                    Log.d(TAG, "No device was found!");
                    detectionDone = false;
                } else {
                    detectionDone = true;
                    Log.d(TAG, "There was at least one device detected!");

                    String savedMacAddress = PreferencesHelper.get(getApplicationContext(), "macAddress");
                    String savedDeviceName = PreferencesHelper.get(getApplicationContext(), "deviceName");

                    // The saved device counts as detected only if it is in the found list.
                    if (adapterContainsDevice(detailsSPPAdapter, savedDeviceName, savedMacAddress, sameDevice))
                        currentDeviceDetectedSPP = true;

                }

            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // When discovery finds a device
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                final String[] oldMacAddress = new String[1];

                // Devices without a name are ignored.
                if (device.getName() != null) {
                    if (device.getName().startsWith("BIA")) {

                        String savedMacAddress = PreferencesHelper.get(getApplicationContext(), "macAddress");
                        String savedDeviceName = PreferencesHelper.get(getApplicationContext(), "deviceName");
                        // An empty adapter needs no duplicate check, so the device is added
                        // directly.
                        if (detailsSPPAdapter.getCount() != 0) {
                            if (!adapterContainsDevice(detailsSPPAdapter, device.getName(), device.getAddress(), sameDevice)) {
                                oldMacAddress[0] = device.getAddress();
                                detailsSPPAdapter.add(device.getName() + "\n" + device.getAddress());
                                listItems.add(device.getName() + "\n" + device.getAddress());
                            }
                        } else {
                            oldMacAddress[0] = device.getAddress();
                            detailsSPPAdapter.add(device.getName() + "\n" + device.getAddress());
                            listItems.add(device.getName() + "\n" + device.getAddress());
                        }

                        // The first time the saved device is in the list it raises both flags;
                        // later found events leave them unchanged.
                        if (adapterContainsDevice(detailsSPPAdapter, savedDeviceName, savedMacAddress, sameDevice)) {
                            if (!detectionDone) {
                                currentDeviceDetectedSPP = true;
                                detectionDone = true;
                            }
                        }
                    }
                }
            }
        }
    };


}
