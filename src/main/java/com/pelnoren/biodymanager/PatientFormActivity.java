/*
 * Validates a new-patient form, takes one impedance reading from a measuring device and uploads
 * the patient and the reading together as one JSON record, adding it to a per-user offline queue
 * file when the upload cannot complete. The sync button reads the saved device from preferences.
 * With none saved, a partial record goes to a device picker. Kind "0" goes through a BLE scan and
 * the application's detection and connection observables, and kind "1" through an RFCOMM socket in
 * ConnectingThread. Both paths end in SynchroNewPatientTask and fetchSyncResponse, which pass
 * their outcome back through preferences to onPostExecuteFn. The menu re-sends queued files and
 * switches language.
 */
package com.pelnoren.biodymanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.androidadvance.topsnackbar.TSnackbar;
import com.pelnoren.biodymanager.ble.module.base.BleService;
import com.pelnoren.biodymanager.ble.module.bioManager.BioManagerBleService;
import com.pelnoren.biodymanager.ble.ui.BleActivity;
import com.pelnoren.common.callbacks.BluetoothActionCallback;
import com.pelnoren.common.data.Measurement;
import com.pelnoren.common.data.NewPatientMesurement;
import com.pelnoren.common.data.SpinnerAthlet;
import com.pelnoren.common.helpers.FileHelper;
import com.pelnoren.common.helpers.JsonFileHelper;
import com.pelnoren.common.helpers.LanguageHelper;
import com.pelnoren.common.helpers.PreferencesHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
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
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Scanning, connecting and reading a BLE characteristic (startScan, stopScan, connectToDevice,
 * readCharcterestic) come from BleActivity, as do listItems, baseAdapter, lvDevices and the static
 * reading fields. This class only drives them from the form and the sync button.
 */
public class PatientFormActivity extends BleActivity {
    private static final String TAG = "PatientFormActivity";
    EditText namePatient;
    EditText PatientFirstName;
    EditText patientWeight;
    EditText height;
    Spinner cupSize;
    /**
     * Bearer token read from preferences when the offline-sync menu item is chosen, then handed to
     * AsyncOfflines as its execute argument; SynchroNewPatientTask keeps its own copy.
     */
    String token;
    private CoordinatorLayout coordinatorLayout;
    ArrayList<String> dataCupSize;
    ArrayList<String> dataAthlet;
    ArrayList<String> dataNotAthlet;
    String gender;
    /**
     * Label chosen in the cup size spinner. It stays empty until the spinner reports a choice, and
     * the sync check requires it only when gender is "Female".
     */
    String cupsizePatient = "";
    /**
     * Language segment placed in every request URL. Both background tasks overwrite it from the
     * "language" preference, use the device language when none is saved and send "el" as "gr".
     */
    String language = "en";
    /**
     * birthDate, firstName and lastName are refilled from the form by
     * SynchroNewPatientTask.onPreExecute and by sendHalfObject just before each use, so no earlier
     * value reaches a request.
     */
    String birthDate;
    String firstName;
    String lastName;
    /**
     * Set by the athlete radio group and false until a choice is made; sent as the patient's
     * athletic flag.
     */
    boolean athletic;
    DatePicker birthDatePicker;
    /**
     * Position of the chosen sport spinner row as text, such as "3". It is null until the spinner
     * reports a selection, and the sync check rejects null, empty and "0".
     */
    String physicalActivityPatient;
    /**
     * Result of the latest sync click: cancel turns true when any check fails, and focusView is
     * then the last failing field, which receives focus.
     */
    boolean cancel;
    View focusView;
    ImageButton helpBtn;
    TextView cupSizeTxt;
    TextView spinnerSportTxt;
    Button synchMesureForm;
    RadioGroup radioGroup;
    RadioGroup radioGroupAthlete;
    RadioButton womenRadioBtn;
    RadioButton yesRadioBtn;
    /**
     * Activity entries parsed from the server; dataAthlet and dataNotAthlet are filled from them
     * in the same order.
     */
    ArrayList<SpinnerAthlet> data;
    Spinner spinnerSport;
    /**
     * Progress dialog of the running SynchroNewPatientTask. It is static so that onBleCnxResponse
     * and onPostExecuteFn can dismiss the dialog the task created.
     */
    public static ProgressDialog syncProgressDialog;
    /**
     * Return values of getConnectivityStatus: 1 for Wi-Fi, 2 for mobile data and 0 for no network
     * or a network of any other type.
     */
    public static int TYPE_WIFI = 1;
    public static int TYPE_MOBILE = 2;
    public static int TYPE_NOT_CONNECTED = 0;
    /**
     * Static flag raised when a BLE sync starts from the sync button, and lowered in onCreate, in
     * onStop and when onBleCnxResponse sees a finished task.
     */
    public static boolean patientFormActivityActive = false;
    int idMesure;
    int idNewPatient;
    /**
     * Rows of discovered classic-Bluetooth devices as name, newline, address, kept equal to
     * listItems. The field is static and is replaced by a fresh adapter at every onCreate.
     */
    private static ArrayAdapter patientFormSPPAdapter;
    /**
     * Limits each sync to at most one upload. onCreate and the BLE branch of the sync button set
     * it true, and the characteristic-read callback sets it false before uploading, so a repeated
     * callback does nothing.
     */
    private boolean saveNewPatient = false;
    /**
     * Last known online state. setSnackbarMessage shows the offline bar only when this changes
     * from true to false.
     */
    private boolean internetConnected = true;
    /**
     * Becomes true once classic-Bluetooth discovery has seen the saved device.
     * connectionThreadSPPMode connects to the saved address only while it holds.
     */
    private boolean currentDeviceDetectedSPP = false;
    /**
     * Set by sppConnectionScenario before it opens a socket, so the dialog handlers and the
     * receiver skip a second connection. The sync click resets it.
     */
    private boolean connectedSpp = false;
    /**
     * Makes the receiver act on the saved device once per discovery. It is set when an attempt
     * starts from ACTION_FOUND or ACTION_DISCOVERY_FINISHED, and cleared when discovery ends with
     * nothing found and at each sync click.
     */
    private boolean detectionDone = false;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Service UUID shared by the outgoing RFCOMM socket in ConnectingThread and the listening
     * socket in ListeningThread, so both sides must keep the same value.
     */
    private static final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Request codes matched in onActivityResult. DISCOVERABLE_DURATION is compared with the
     * discoverable result code, which Android sets to the granted duration in seconds.
     */
    private static final int DISCOVERABLE_BT_REQUEST_CODE = 2;
    private static final int DISCOVERABLE_DURATION = 300;
    private static final int ENABLE_BT_REQUEST_CODE = 1;
    /**
     * Dialog that asks whether to accept a newly detected BLE device; both of its buttons dismiss
     * it through this field.
     */
    private AlertDialog alert;
    /**
     * Non-cancelable waiting dialog shown when a sync with a saved device starts.
     * onBleCnxResponse, ConnectingThread, connectionScenario or the 30-second scan timeout
     * dismisses it.
     */
    private AlertDialog beforeSyncAlert;
    /**
     * Number of queued offline records shown on the sync menu badge, recomputed in
     * onCreateOptionsMenu.
     */
    private int badgeCount = 0;
    private Snackbar snackbar;
    /**
     * Reading received by the last RFCOMM exchange. The ConnectingThread callback sets it and a
     * failed exchange clears it to null. ConnectingThread's final UI step starts the upload only
     * when it is non-empty.
     */
    private String biodyString;
    /**
     * Saved device kind: "0" takes the BLE path and "1" the RFCOMM path, both in the sync button
     * and in SynchroNewPatientTask.
     */
    private String deviceType;
    /**
     * Static flags set when the sync button starts a sync with a saved device; onStop lowers
     * patientFormActSyncBtn.
     */
    public static boolean isPatientFormAct = false;
    public static boolean patientFormActSyncBtn = false;
    private ConnectingThread connectingThread;
    //the subscriptions of the last sync, disposed before the next sync and at destroy
    private final CompositeDisposable syncDisposables = new CompositeDisposable();
    /**
     * Saved device name, address and kind, read again from preferences at each valid sync click.
     * The BLE accept and decline handlers compare a chosen address with macAddress.
     */
    String deviceName;
    String[] value;
    String macAddress;
    /**
     * connectionDone blocks repeated BLE connection attempts, and the 30-second timeout, once a
     * device is handled. easyConnection marks a sync that reuses the open BLE link, so the
     * connected-observable handler does not start a second upload.
     */
    boolean connectionDone;
    boolean easyConnection;

    // The BroadcastReceiver that listens for discovered devices and starts the connection when discovery is finished
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        // Handles two discovery broadcasts. ACTION_FOUND lists each device whose name starts with
        // "BIA" and connects at once if it is the saved device. ACTION_DISCOVERY_FINISHED passes
        // the list to connectionThreadSPPMode when no attempt has started yet.
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.d(TAG, "broadcastReceiver " + patientFormSPPAdapter.getCount());
                Log.d(TAG, "broadcastReceiver " + detectionDone);
                // The first discovery end with at least one listed device marks detection done and
                // hands the rows over. An empty list clears the flag instead, so a later discovery
                // can try again.
                if (patientFormSPPAdapter.getCount() != 0 && !detectionDone) {
                    detectionDone = true;
                    Log.d(TAG, "There was at least one device detected!");
                    String macAddress = PreferencesHelper.get(getApplicationContext(), "macAddress");
                    String deviceName = PreferencesHelper.get(getApplicationContext(), "deviceName");
                    // Only when the saved device is among the rows may connectionThreadSPPMode
                    // connect to the saved address; otherwise it can only offer the list.
                    if (adapterContainsDevice(patientFormSPPAdapter, deviceName, macAddress, sameDevice)) {
                        currentDeviceDetectedSPP = true;
                    }
                    // The saved values are passed on even when empty; in that case
                    // connectionThreadSPPMode connects only if the flag above was set.
                    connectionThreadSPPMode(macAddress, deviceName);
                } else {
                    Log.d(TAG, "No device was found!");
                    detectionDone = false;
                }
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the device MAC address and the parcelable data
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                final String[] deviceAddress = new String[1];

                // Devices without a reported name are skipped before startsWith is called on the
                // name.
                if (device.getName() != null && device.getName().startsWith("BIA")) {
                    String savedMacAddress = PreferencesHelper.get(getApplicationContext(), "macAddress");
                    String savedDeviceName = PreferencesHelper.get(getApplicationContext(), "deviceName");
                    //Get deviceName & macAddress and add a new line between them
                    if (patientFormSPPAdapter.getCount() != 0) {
                        // Avoids duplicate rows: once rows exist, a device is added only if it is
                        // not already listed, and listItems receives the same row so both lists
                        // stay equal.
                        if (!adapterContainsDevice(patientFormSPPAdapter, device.getName(), device.getAddress(), sameDevice)) {
                            deviceAddress[0] = device.getAddress();
                            //Add item to adapter
                            patientFormSPPAdapter.add(device.getName() + "\n" + device.getAddress());
                            //Add items list to the ArrayList
                            listItems.add(device.getName() + "\n" + device.getAddress());
                        }
                    } else {
                        // The first device found goes into both lists without a duplicate check,
                        // since the adapter is still empty.
                        deviceAddress[0] = device.getAddress();
                        patientFormSPPAdapter.add(device.getName() + "\n" + device.getAddress());
                        listItems.add(device.getName() + "\n" + device.getAddress());
                    }
                    // If the saved device has just appeared, the connection starts now instead of
                    // when discovery finishes, and detectionDone makes the finish branch do
                    // nothing. For example, when the saved device is the second of three found, it
                    // connects after the second broadcast.
                    if (adapterContainsDevice(patientFormSPPAdapter, savedDeviceName, savedMacAddress, sameDevice) && !detectionDone) {
                        currentDeviceDetectedSPP = true;
                        detectionDone = true;
                        connectionThreadSPPMode(savedMacAddress, savedDeviceName);
                    }
                }
            }
        }
    };

    /**
     * Get the type of the active network connection
     *
     * @param context context.
     * @return TypeInt .
     **/
    public static int getConnectivityStatus(Context context) {
        // getActiveNetworkInfo returns null with no active network, and that case, like any type
        // other than Wi-Fi or mobile, ends as TYPE_NOT_CONNECTED.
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
     * Get the connection status as text
     *
     * @param context context.
     * @return String .
     **/
    public static String getConnectivityStatusString(Context context) {
        // setSnackbarMessage compares these exact texts, so changing them changes which states
        // count as online.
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
     * Accepts digits optionally followed by one comma or dot and more digits. "72", "72,5" and
     * "72." pass, while ".5", "-3", "1.2.3" and the empty string fail. The sync handler repeats
     * the same pattern inline.
     */
    public static final boolean isValidDecimal(String text) {
        Pattern pattern = Pattern.compile("^[0-9]+([,.][0-9]*)?$");
        Matcher matcher = pattern.matcher(text);
        return matcher.matches();
    }

    /**
     * Applies the saved language, binds the form widgets and their listeners, switches Bluetooth
     * on and starts loading the activity lists. The sync button's listener holds all validation
     * and the choice between the picker, BLE and RFCOMM paths.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String languageLocale = PreferencesHelper.get(PatientFormActivity.this, "language");
        // When no language is saved, the device language is stored for the next start, but this
        // run still passes the empty value read above to the locale change.
        if (languageLocale.equals("")) {
            String localeToShow = Locale.getDefault().getLanguage();
            PreferencesHelper.save(PatientFormActivity.this, "language", localeToShow);
        }
        // The saved code "el" becomes "gr" before the locale change, the same mapping the URL
        // builders use.
        if (languageLocale.equals("el")) {
            languageLocale = "gr";
        }
        restartInLocaleLastConf(LanguageHelper.changeLocal(getBaseContext(), languageLocale));
        setContentView(R.layout.activity_patient_form);
        // A freshly opened form may upload once; the BLE read callback lowers this after its
        // upload.
        saveNewPatient = true;
        patientFormActivityActive = false;
        ((BiodyManagerApplication) getApplication()).patientFormActivity = PatientFormActivity.this;
        // A fresh adapter for each creation; the static field then refers to this instance's list.
        patientFormSPPAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1);

        coordinatorLayout = findViewById(R.id.coordinatorLayoutptform);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.home);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        birthDatePicker = findViewById(R.id.datepicker);
        //Set default to January 1 1980
        birthDatePicker.updateDate(1980, 0, 1);
        //Set max to current calendar
        birthDatePicker.setMaxDate(System.currentTimeMillis() - 1000);

        helpBtn = findViewById(R.id.bthelpsport);
        cupSizeTxt = findViewById(R.id.cupsizetxt);
        spinnerSportTxt = findViewById(R.id.spinnersporttxt);
        namePatient = findViewById(R.id.patientnameform);
        PatientFirstName = findViewById(R.id.firstname);
        patientWeight = findViewById(R.id.weightnewpatient);
        height = findViewById(R.id.height);
        cupSize = findViewById(R.id.spinnercupsize);
        spinnerSport = findViewById(R.id.spinnersport);
        synchMesureForm = findViewById(R.id.syncmesureform);

        //Radio group and related
        radioGroup = findViewById(R.id.radiogrp);
        radioGroupAthlete = findViewById(R.id.radiogrp2);
        womenRadioBtn = findViewById(R.id.femme);
        yesRadioBtn = findViewById(R.id.yes);

        namePatient.setError(null);
        PatientFirstName.setError(null);
        patientWeight.setError(null);
        height.setError(null);

        //Get deviceType
        deviceType = PreferencesHelper.get(getApplicationContext(), "deviceType");

        //CHECK BT ADAPTER + ENABLE IT
        //Instantiate bluetoothAdapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        //Enable bluetooth
        if (!bluetoothAdapter.isEnabled()) {
            // Bluetooth is switched on directly, without a system dialog asking the user.
            bluetoothAdapter.enable();
        }

        // Opens the physical-activity help dialog.
        helpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment helpsport = new SportDialogHelper();
                helpsport.show(getSupportFragmentManager(), "HelpDialogsport");
            }
        });
        // Validates the form and, when every check passes, starts the path for the saved device:
        // the picker screen with no device, otherwise BLE or RFCOMM, after location is confirmed
        // on.
        synchMesureForm.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ResourceType")
            @Override
            public void onClick(View v) {
                // Reset at each click so errors from an earlier attempt do not cancel this one.
                cancel = false;
                focusView = null;
                String namePatientForm = namePatient.getText().toString();
                String PatientFirstNameForm = PatientFirstName.getText().toString();
                String patientWeightForm = patientWeight.getText().toString();
                String heightForm = height.getText().toString();
                // Both numbers stay 0 when the text is empty or not a decimal. The range checks
                // below run only for matching text, so a 0 from bad input never adds a range
                // error.
                float weightFloat = 0;
                float heightFloat = 0;
                if(!patientWeightForm.isEmpty()) {
                    if (patientWeightForm.matches("^[0-9]+([,.][0-9]*)?$")) {
                        // Float.valueOf needs a dot, so "72,5" becomes "72.5" and parses as 72.5.
                        patientWeightForm = patientWeightForm.replaceAll(",", ".");
                        weightFloat = Float.valueOf(patientWeightForm);
                    }
                }
                if(!heightForm.isEmpty()) {
                    if (heightForm.matches("^[0-9]+([,.][0-9]*)?$")) {
                        heightForm = heightForm.replaceAll(",", ".");
                        heightFloat = Float.valueOf(heightForm);
                    }
                }
                //VALIDATE DATA
                //Check for weight
                if (TextUtils.isEmpty(patientWeightForm)) {
                    patientWeight.setError(getString(R.string.error_field_required));
                    // Every failed check sets an error on its field and overwrites focusView, so
                    // the last failure in source order gets focus: with an empty weight and an
                    // empty last name, the last name field is focused.
                    focusView = patientWeight;
                    cancel = true;
                }
                //Check for height
                if (TextUtils.isEmpty(heightForm)) {
                    height.setError(getString(R.string.error_field_required));
                    focusView = height;
                    cancel = true;
                }
                //Check for validating decimal values on height input
                if (!heightForm.matches("^[0-9]+([,.][0-9]*)?$")) {
                    // An empty field fails this pattern too, so an empty height or weight ends
                    // with the generic error text instead of the required-field text set above.
                    height.setError(getString(R.string.error));
                    focusView = height;
                    cancel = true;
                }
                //Check for validating decimal values on weigth input
                if (!patientWeightForm.matches("^[0-9]+([,.][0-9]*)?$")) {
                    patientWeight.setError(getString(R.string.error));
                    focusView = patientWeight;
                    cancel = true;
                }
                //Check for height's range
                if ((heightFloat < 100.0f || heightFloat > 220.0f) && heightForm.matches("^[0-9]+([,.][0-9]*)?$")) {
                    // Height must lie between 100 and 220 and weight between 14 and 250, both
                    // inclusive. A height of "99.5" fails, "220" passes, and a weight of "250,0"
                    // passes.
                    height.setError(getString(R.string.height_alert));
                    focusView = height;
                    cancel = true;
                }
                //Check for weight's range
                if ((weightFloat < 14.0f || weightFloat > 250.0f) && patientWeightForm.matches("^[0-9]+([,.][0-9]*)?$")) {
                    patientWeight.setError(getString(R.string.weight_alert));
                    focusView = patientWeight;
                    cancel = true;
                }
                //Check for valid patient first name
                if (TextUtils.isEmpty(PatientFirstNameForm)) {
                    PatientFirstName.setError(getString(R.string.error_field_required));
                    focusView = PatientFirstName;
                    cancel = true;
                }
                //Check for valid last name
                if (TextUtils.isEmpty(namePatientForm)) {
                    namePatient.setError(getString(R.string.error_field_required));
                    focusView = namePatient;
                    cancel = true;
                }
                //Check to date (years old)
                int day = birthDatePicker.getDayOfMonth();
                int month = birthDatePicker.getMonth() + 1;
                int year = birthDatePicker.getYear();
                Calendar calendarDate = Calendar.getInstance();
                calendarDate.set(year, month, day);
                int patAge = getAge(year, month - 1, day);
                // Only ages 4 to 110 inclusive go on to the remaining checks and the connection.
                // Any other age shows the age snackbar, requests no focus and starts nothing,
                // though errors set above stay on their fields.
                if (!(patAge < 4 || patAge > 110)) {
                    //END VALIDATE DATA
                    if (radioGroupAthlete.getCheckedRadioButtonId() <= 0) {
                        // radioGroupAthlete holds the athlete yes/no buttons (R.id.yes and
                        // R.id.no). getCheckedRadioButtonId returns -1 when nothing is checked, so
                        // <= 0 means no answer. The activity choice is checked only once this
                        // answer exists.
                        yesRadioBtn.setError(getString(R.string.error_field_required));
                        focusView = yesRadioBtn;
                        cancel = true;
                    }else{
                        //Validate spinner item selected
                        if(physicalActivityPatient != null){
                            // "0" and empty count as no choice, the same as the null case below,
                            // which means the sport spinner never reported a selection.
                            if (physicalActivityPatient.equals("0") || TextUtils.isEmpty(physicalActivityPatient)) {
                                spinnerSportTxt.setError(getString(R.string.error_field_required));
                                focusView = spinnerSportTxt;
                                cancel = true;
                            }
                        }else{
                            spinnerSportTxt.setError(getString(R.string.error_field_required));
                            focusView = spinnerSportTxt;
                            cancel = true;
                        }
                    }
                    //Check for valid gender
                    if (radioGroup.getCheckedRadioButtonId() <= 0) {
                        // An unchecked gender group returns -1. Once a gender is checked, its
                        // listener has set gender, so the cup size test below can read it.
                        womenRadioBtn.setError(getString(R.string.error_field_required));
                        focusView = womenRadioBtn;
                        cancel = true;
                    } else {
                        // Cup size is required only for women; the gender listener stores "Male"
                        // or "Female", which is what this comparison expects.
                        if (TextUtils.isEmpty(cupsizePatient)) {
                            if (gender.equals("Female")) {
                                cupSizeTxt.setError(getString(R.string.error_field_required));
                                focusView = cupSizeTxt;
                                cancel = true;
                            }
                        }
                    }
                    // Each branch that sets cancel also sets focusView, so focusView is non-null
                    // whenever cancel is true.
                    if (cancel) {
                        focusView.requestFocus();
                    } else {
                        // The saved device is read again at each click, so a device chosen on
                        // another screen after the form opened is used.
                        macAddress = PreferencesHelper.get(getApplicationContext(), "macAddress");
                        deviceName = PreferencesHelper.get(getApplicationContext(), "deviceName");
                        deviceType = PreferencesHelper.get(getApplicationContext(), "deviceType");
                        // isGPSEnabled comes from BleActivity. When it reports false, the else
                        // branch below sends the user to location settings instead of connecting.
                        if (isGPSEnabled(getApplicationContext())) {
                            // With no saved device, the partial record goes to BluetoothActivity
                            // with a caller extra of "fromPatientFormActivity". sendHalfObject
                            // runs twice here, and both runs save the same birthday, name and
                            // weight preferences.
                            if (macAddress.equals("") || macAddress == null) {
                                //Save half of the object
                                sendHalfObject();
                                Intent i = new Intent(PatientFormActivity.this, BluetoothActivity.class);
                                i.putExtra("caller", "fromPatientFormActivity");
                                i.putExtra("jsonNewPatient", sendHalfObject());
                                startActivity(i);
                            }
                            if (!macAddress.equals("")) {
                                // With a saved device, the waiting dialog appears first and then
                                // the connection path for the device kind starts. The dialog stays
                                // until one of those paths dismisses it.
                                isPatientFormAct = true;
                                //instantiate a partial of AlertDialog
                                AlertDialog.Builder beforeSyncBuilder = new AlertDialog.Builder(PatientFormActivity.this, R.style.AppTheme_Dark_Dialog);
                                beforeSyncBuilder.setCancelable(false);
                                beforeSyncBuilder.setMessage(getResources().getString(R.string.sync_alert_text));
                                beforeSyncBuilder.create();
                                //Show alertdialog
                                beforeSyncAlert = beforeSyncBuilder.show();
                                //CONNECT TO DEVICE
                                try {
                                    //Instantiate bluetoothAdapter
                                    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                    //If bluetooth isnon supported
                                    if (bluetoothAdapter == null) {
                                        snackbar = Snackbar.make(coordinatorLayout, R.string.Blue_non_supported, Snackbar.LENGTH_LONG);
                                        View sbView = snackbar.getView();
                                        sbView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarBlack));
                                        snackbar.show();
                                    }
                                    //If bluetooth isn't enabled
                                    if (!bluetoothAdapter.isEnabled()) {
                                        bluetoothAdapter.enable();
                                    }
                                    // Cleared before each attempt so that the discovery receiver
                                    // and connectionThreadSPPMode can connect again after an
                                    // earlier sync.
                                    detectionDone = false;
                                    connectedSpp = false;
                                    // Below API 18 (JELLY_BEAN_MR2) the RFCOMM path runs whatever
                                    // kind is saved, since Android's BLE API starts at that level.
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                        //Get bluetooth connection
                                        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(macAddress);
                                        //Start connection
                                        ConnectingThread connectingThread = new ConnectingThread(bluetoothDevice);
                                        connectingThread.start();
                                        // The callback is set just after start(). The thread reads
                                        // it only after the socket has connected and the device
                                        // stream has ended.
                                        connectingThread.setCallback(new BluetoothActionCallback() {
                                            public boolean executeMeAfterMyAction(String msg) {
                                                biodyString = msg;
                                                return true;
                                            }
                                        });
                                        try {
                                            // Thread.sleep is static, so this pauses the calling
                                            // UI thread for 300 ms, not the connecting thread.
                                            connectingThread.sleep(300);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // The default adapter is fetched again after the thread
                                        // has started.
                                        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                    } else {
                                        if (deviceType != null && !deviceType.equals("")) {
                                            // BLE kind: the notification counter restarts at 0,
                                            // because SynchroNewPatientTask uploads only when it
                                            // reaches 11. The flags below then mark the sync as
                                            // started from this form and allow its single upload.
                                            if (deviceType.equals("0")) {
                                                //Reset notifyTime
                                                BioManagerBleService.notifyTime = 0;
                                                BioManagerBleService.callNotifOnce = true;
                                                patientFormActSyncBtn = true;
                                                patientFormActivityActive = true;
                                                saveNewPatient = true;
                                                // Scans, then connects through connectionScenario or
                                                // offers newly detected devices.
                                                connectionThreadBleMode(macAddress, deviceName);
                                            } else if (deviceType.equals("1")) {
                                                //Get bluetooth connection
                                                BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(macAddress);
                                                //Start connection
                                                ConnectingThread connectingThread = new ConnectingThread(bluetoothDevice);
                                                // Kind "1" on API 18 and later takes the same RFCOMM
                                                // path as older versions; any other kind connects
                                                // nothing.
                                                connectingThread.start();
                                                connectingThread.setCallback(new BluetoothActionCallback() {
                                                    public boolean executeMeAfterMyAction(String msg) {
                                                        biodyString = msg;
                                                        return true;
                                                    }
                                                });
                                                //Get biodyXpert datas
                                                try {
                                                    connectingThread.sleep(300);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // On Android 6 and later, Bluetooth scans need the location
                            // permission. The settings screen opens one second after the toast,
                            // and at that point the coarse location permission is requested with
                            // PERMISSION_REQUEST_COARSE_LOCATION, the same request code the
                            // settings menu uses.
                            Toast.makeText(PatientFormActivity.this, R.string.enable_location, Toast.LENGTH_LONG).show();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    PatientFormActivity.this.startActivity(intent);
                                    ActivityCompat.requestPermissions(PatientFormActivity.this,
                                            new String[] { android.Manifest.permission.ACCESS_COARSE_LOCATION }, PERMISSION_REQUEST_COARSE_LOCATION);
                                }
                            }, 1000);
                        }
                    }
                } else {
                    // Shown for ages outside 4 to 110; the form keeps what was entered.
                    snackbar = Snackbar.make(coordinatorLayout, R.string.age_alert, Snackbar.LENGTH_LONG);
                    View sbView = snackbar.getView();
                    sbView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                    snackbar.show();
                }
            }
        });

        //Cup sizes for women
        dataCupSize = new ArrayList<>();
        // Cup size labels. fetchSyncResponse sends "E+" as "E".
        dataCupSize.add("A");
        dataCupSize.add("B");
        dataCupSize.add("C");
        dataCupSize.add("D");
        dataCupSize.add("E+");
        //Radiogroup for the gender
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // find which radio button is selected
                if (checkedId == R.id.homme) {
                    // Choosing male installs the cup adapter with the male nothing-selected
                    // layout, then hides the cup row and clears its errors. Choosing female
                    // installs a fresh adapter with its own layout and shows the row. Either way
                    // the spinner gets a new adapter at each change.
                    ArrayAdapter cupSizeAdapter = new ArrayAdapter(PatientFormActivity.this, android.R.layout.simple_spinner_item, dataCupSize);
                    cupSizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    cupSize.setAdapter(new NothingSelectedSpinnerAdapter(cupSizeAdapter,
                            R.layout.spinner_nocup_man_nothing_selected,
                            PatientFormActivity.this));
                    cupSize = findViewById(R.id.spinnercupsize);
                    //IF MAN SELECTED !!!!!!!!! HE CANNOT HAVE THE CUP SIZE
                    cupSizeTxt.setVisibility(View.GONE);
                    cupSize.setVisibility(View.GONE);
                    // "Male" and "Female" are the gender values sent to the server and compared in
                    // validation and in fetchSyncResponse.
                    gender = "Male";
                    womenRadioBtn.setError(null);
                    cupSizeTxt.setError(null);

                } else if (checkedId == R.id.femme) {
                    ArrayAdapter cupSizeAdapter = new ArrayAdapter(PatientFormActivity.this, android.R.layout.simple_spinner_item, dataCupSize);
                    cupSizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    cupSize.setAdapter(new NothingSelectedSpinnerAdapter(cupSizeAdapter,
                            R.layout.spinner_cupsize_nothing_selected,
                            PatientFormActivity.this));
                    cupSizeTxt.setVisibility(View.VISIBLE);
                    cupSize.setVisibility(View.VISIBLE);
                    cupSize.setEnabled(true);
                    // Switching to female keeps any cup label chosen before, since cupsizePatient
                    // is not reset.
                    gender = "Female";
                    womenRadioBtn.setError(null);

                }
            }
        });

        //To set activities type
        SpinnerListTask jsonPreferenceTask = new SpinnerListTask();
        // Fills dataAthlet and dataNotAthlet in the background. The athlete listener below builds
        // the sport spinner from whichever lists those fields hold when the user answers.
        jsonPreferenceTask.execute();
        //Radiogroup for if patient is athlete
        radioGroupAthlete.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // find which radio button is selected
                if (checkedId == R.id.no) {
                    // Answering no shows the everyday activity names and answering yes the
                    // athletic names. Both lists come from SpinnerListTask in the same order, so a
                    // position means the same entry in either list.
                    yesRadioBtn.setError(null);
                    athletic = false;
                    ArrayAdapter sportAdapter = new ArrayAdapter(PatientFormActivity.this, android.R.layout.simple_spinner_item, dataNotAthlet);
                    sportAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinnerSport.setAdapter(new NothingSelectedSpinnerAdapter(sportAdapter,
                            R.layout.spinner_sportif_nothing_selected,
                            PatientFormActivity.this));

                } else if (checkedId == R.id.yes) {
                    yesRadioBtn.setError(null);
                    athletic = true;
                    ArrayAdapter sportAdapter = new ArrayAdapter(PatientFormActivity.this, android.R.layout.simple_spinner_item, dataAthlet);
                    sportAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinnerSport.setAdapter(new NothingSelectedSpinnerAdapter(sportAdapter,
                            R.layout.spinner_sportif_nothing_selected,
                            PatientFormActivity.this));
                }
            }
        });
        spinnerSport.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                int index = spinnerSport.getSelectedItemPosition();
                // Stores the chosen position as text, the same index the listener receives as i;
                // validation treats "0" as no choice.
                physicalActivityPatient = String.valueOf(index);
                spinnerSportTxt.setError(null);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        //To spinner option
        cupSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Keeps the label exactly as shown, "E+" included; only fetchSyncResponse shortens
                // it.
                cupsizePatient = (String) cupSize.getSelectedItem();
                cupSizeTxt.setError(null);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Asks for the Bluetooth permissions through BleActivity, then requests discoverability.
     */
    public void startSPPscan() {
        requestAppPermissionsSSP();
        makeDiscoverable();
    }

    //This method try to connect or not using the macAddress or list of devices found
    private void connectionThreadSPPMode(String macAddress, String deviceName) {
        // When the saved name and address are both non-empty, this may offer a chooser of the
        // other devices found. In every other case it connects to the saved address only if
        // discovery saw it and no socket is open yet.
        Log.d(TAG, "connectionThreadSPPMode - macAddress: " + macAddress);
        Log.d(TAG, "connectionThreadSPPMode - deviceName: " + deviceName);
        // sameDeviceCount counts how often the saved "name\naddress" row appears in listItems. The
        // chooser opens whenever the list holds another device: the saved row once with others,
        // the saved row absent with at least one row, or the saved row several times with more
        // rows than that. For example, [saved, X] gives count 1 and size 2, so X is offered.
        // [saved] alone gives count 1 and size 1, so the saved device is connected directly if
        // discovery saw it.
        final int[] sameDeviceCount = {0};
        final String[] title = new String[1];
        if (deviceName != null) {
            if (!deviceName.equals("")) {
                if (macAddress != null) {
                    if (!macAddress.equals("")) {
                        // Built in the same name, newline, address form as the discovery rows, so
                        // equals matches the saved device's row.
                        String currentDevice = deviceName + "\n" + macAddress;
                        Log.d(TAG, "connectionThreadSPPMode - currentDevice: " + currentDevice);
                        //Count how often the device stored in prefs appears in the list of available devices
                        for (String deviceString : listItems) {
                            if (deviceString.equals(currentDevice)) {
                                sameDeviceCount[0]++;
                            }
                        }
                        Log.d(TAG, "connectionThreadSPPMode - listItems.size " + listItems.size());
                        Log.d(TAG, "connectionThreadSPPMode - sameDevice[0] " + sameDeviceCount[0]);
                        if (((sameDeviceCount[0] == 1) && (listItems.size() > 1)) ||
                                (sameDeviceCount[0] == 0 && listItems.size() >= 1) ||
                                (sameDeviceCount[0] > 1 && listItems.size() > sameDeviceCount[0])) {
                            /*remove the current MacAddress of the detected devices if found
                             *to only have the list of the new available devices
                             *(listItems.size() > 1) in the first case is to manage the case when there are no new devices
                             *all devices are already connected
                             */
                            listItems.remove(currentDevice);
                        /*reset and fill out listAdapterConnectedDevices with the new devices available
                         *to display them in the ListView. Display them using a Dialog
                         */
                            patientFormSPPAdapter.clear();
                            // The chooser shows these items, and a click reads listItems by the
                            // clicked position, so the two must match while the dialog is open.
                            CharSequence[] listItemsString = listItems.toArray(new CharSequence[listItems.size()]);
                            patientFormSPPAdapter.addAll(listItemsString);
                            //Handle the display of the available devices found
                            dialogViewDevices = View.inflate(this, R.layout.alert_list_devices_names, null);
                            lvDevices = dialogViewDevices.findViewById(R.id.list_devices_names);
                            lvDevices.setAdapter(baseAdapter);
                            if (listItems.size() > 1) {
                                title[0] = (getResources().getString(R.string.found_many_new_devices));

                            } else {
                                title[0] = (getResources().getString(R.string.found_one_new_device));
                            }
                            //Show the list of available devices found
                            LayoutInflater inflater = getLayoutInflater();
                            View view = inflater.inflate(R.layout.custom_alert_title, null);

                            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                                    .setCustomTitle(view)
                                    .setCancelable(false)
                                    .setSingleChoiceItems(listItemsString, -1,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // A row splits at its newline: the text before it is
                                                    // the device name and the text after it is the
                                                    // address, each trimmed.
                                                    String itemCliked = listItems.get(which).toString();
                                                    String newMacAddress = itemCliked.substring(itemCliked.indexOf("\n") + 1).trim();
                                                    String newDeviceName = itemCliked.substring(0, itemCliked.indexOf("\n")).trim();
                                                    // macAddress is the saved address passed in. With
                                                    // none saved, the choice is only stored and no
                                                    // connection starts. A different choice goes to
                                                    // confirmChangeDevice with a callback that opens an
                                                    // RFCOMM socket unless one is open. Picking the
                                                    // saved device again only closes the dialog.
                                                    if (macAddress == null || macAddress.equals("")) {
                                                        PreferencesHelper.save(getApplicationContext(), "macAddress", newMacAddress);
                                                        PreferencesHelper.save(getApplicationContext(), "deviceName", newDeviceName);
                                                    } else {
                                                        Log.d(TAG, "connectionThreadSPPMode - newMacAddress " + newMacAddress);
                                                        if (!newMacAddress.equals(macAddress)) {
                                                            confirmChangeDevice(newMacAddress, newDeviceName, () -> {
                                                                if (!connectedSpp) sppConnectionScenario(newMacAddress);
                                                            },null);
                                                        }
                                                    }
                                                    dialog.dismiss();
                                                }
                                            })
                                    .setNegativeButton(getResources().getString(R.string.Cancel),
                                            new DialogInterface.OnClickListener() {
                                                // Cancel falls back to the saved device, connecting
                                                // only if discovery saw it and no socket is open.
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    Log.d(TAG, "connectionThreadSPPMode - currentDeviceDetectedSPP 0: " + currentDeviceDetectedSPP);
                                                    if (currentDeviceDetectedSPP && !connectedSpp)
                                                        sppConnectionScenario(macAddress);

                                                }
                                            }
                                    );
                            builder.create();
                            //Show the AlertDialog
                            builder.show();
                        } else {
                            Log.d(TAG, "connectionThreadSPPMode - currentDeviceDetectedSPP 1: " + currentDeviceDetectedSPP);
                            // No other device to offer, so the saved one is connected if discovery
                            // saw it.
                            if (currentDeviceDetectedSPP && !connectedSpp)
                                sppConnectionScenario(macAddress);
                        }
                    } else {
                        // The saved address is empty, null or unnamed here; the same flag test
                        // decides whether to connect.
                        Log.d(TAG, "connectionThreadSPPMode - macAddress else: " + macAddress);
                        Log.d(TAG, "connectionThreadSPPMode - currentDeviceDetectedSPP else: " + currentDeviceDetectedSPP);
                        if (currentDeviceDetectedSPP && !connectedSpp)
                            sppConnectionScenario(macAddress);
                    }
                } else {
                    Log.d(TAG, "connectionThreadSPPMode - macAddress else: " + macAddress);
                    Log.d(TAG, "connectionThreadSPPMode - currentDeviceDetectedSPP else: " + currentDeviceDetectedSPP);
                    if (currentDeviceDetectedSPP && !connectedSpp)
                        sppConnectionScenario(macAddress);
                }
            } else {
                Log.d(TAG, "connectionThreadSPPMode - macAddress else: " + macAddress);
                Log.d(TAG, "connectionThreadSPPMode - currentDeviceDetectedSPP else: " + currentDeviceDetectedSPP);
                if (currentDeviceDetectedSPP && !connectedSpp)
                    sppConnectionScenario(macAddress);
            }
        } else {
            Log.d(TAG, "connectionThreadSPPMode - macAddress else: " + macAddress);
            Log.d(TAG, "connectionThreadSPPMode - currentDeviceDetectedSPP else: " + currentDeviceDetectedSPP);
            if (currentDeviceDetectedSPP && !connectedSpp)
                sppConnectionScenario(macAddress);
        }
    }

    //SPP SCENARIO
    private void sppConnectionScenario(String macAddress) {
        // Marks the socket as opened before starting ConnectingThread, so later broadcasts and
        // dialog clicks skip a second one. The thread's callback stores the reading in biodyString
        // for the thread's final UI step.
        Log.d(TAG, "connectionThreadSPPMode - sppConnectionScenario - macAddress: " + macAddress);
        connectedSpp = true;
        //Get bluetooth connection
        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(macAddress);
        //Start connection
        ConnectingThread connectingThread = new ConnectingThread(bluetoothDevice);
        connectingThread.start();
        connectingThread.setCallback(new BluetoothActionCallback() {
            public boolean executeMeAfterMyAction(String msg) {
                //Get biodyXpert datas
                biodyString = msg;
                return true;
            }
        });
        try {
            // A 300 ms pause of the calling thread, since sleep is static.
            connectingThread.sleep(300);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //BLE SCENARIO
    private void connectionThreadBleMode(String macAddress, String deviceName) {
        // Starts a BLE scan and subscribes to two application observables. One reports that the
        // saved device was seen and connects to it. The other reports a new device and asks
        // whether to switch. A 30-second timer stops the scan if nothing was connected.
        Log.d(TAG, "saveNewPatient0: " + saveNewPatient);
        connectionDone = false;
        easyConnection = false;

        // Rows and subscriptions from an earlier sync are cleared first, so old handlers cannot
        // act on this one.
        listItems.clear();
        syncDisposables.clear();
        int[] sameDeviceCount = {0};
        BiodyManagerApplication.scanNotDone = false;
        //Start scan
        startScan();
        //If device detected
        syncDisposables.add(BiodyManagerApplication.currentDeviceDetectedObservable.map(value -> {
            if (value) {
                ActivityManager am = (ActivityManager) getBaseContext().getSystemService(ACTIVITY_SERVICE);
                // Only the task's top activity is compared, so detections while another screen is
                // in front are ignored.
                ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
                String activityName = cn.getClassName();
                Log.i("CURRENT Act:value:: ", activityName);
                if (activityName.equals("com.pelnoren.biodymanager.PatientFormActivity")) {
                    Log.d(TAG, "currentDeviceDetectedObservable:value:: " + value);
                    Log.d(TAG, "currentDeviceDetectedObservable:connectionDone:: " + connectionDone);
                    //Get current saved device data
                    String savedMacAddress = PreferencesHelper.get(getApplicationContext(), "macAddress");
                    //Before we proceed with connection, we verify if the prev phone's connected device exist or not
                    if ((savedMacAddress != null && !savedMacAddress.equals("")) && !connectionDone) {
                        // Connects only when a device is saved and no connection was started.
                        // connectionScenario then sets connectionDone, so later emissions do
                        // nothing.
                        connectionScenario(savedMacAddress);
                    }
                }
            }
            return value;
        }).observeOn(AndroidSchedulers.mainThread()).subscribe());

        //If device detected for the first time
        syncDisposables.add(BiodyManagerApplication.deviceDetectedObservable.map(value -> {
            // This handler builds dialogs, so unlike the one above it posts its work to the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (value) {
                        ActivityManager am = (ActivityManager) getBaseContext().getSystemService(ACTIVITY_SERVICE);
                        ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
                        String activityName = cn.getClassName();
                        Log.i("CURRENT Act:value:: ", activityName);
                        if (activityName.equals("com.pelnoren.biodymanager.PatientFormActivity")) {
                            Log.d(TAG, "deviceDetectedObservable:value:: " + String.valueOf(value));
                            Log.d(TAG, "deviceDetectedObservable:connectionDone:: " + connectionDone);
                            //Get current saved device data
                            String macAddress = PreferencesHelper.get(getApplicationContext(), "macAddress");
                            String deviceName = PreferencesHelper.get(getApplicationContext(), "deviceName");
                            //Before we proceed with connection, we verify if the prev phone's connected device exist or not
                            if (connectionDone != true) {
                                String currentDevice = deviceName + "\n" + macAddress;
                                Log.d(TAG, "deviceDetectedObservable:currentDevice1:: " + currentDevice);
                                // Set before the dialog opens, so further detections neither open
                                // a second dialog nor let the timeout stop the scan.
                                connectionDone = true;
                                // The saved device is removed so that the chooser lists only new
                                // ones.
                                if (listItems.contains(currentDevice)) {listItems.remove(currentDevice);}
                                baseAdapter.clear();
                                Log.d(TAG, "deviceDetectedObservable:listItems.size():: " + listItems.size());
                                AlertDialog.Builder builder = new AlertDialog.Builder(PatientFormActivity.this);
                                // Get the layout inflater
                                LayoutInflater inflater = getLayoutInflater();
                                // Inflate and set the layout for the dialog
                                // Pass null as the parent view because its going in the dialog layout
                                View view = inflater.inflate(R.layout.custom_alert, null);
                                builder.setView(view);
                                TextView doNotAcceptNewDevice = view.findViewById(R.id.do_not_accept_new_device);
                                TextView doAcceptNewDevice = view.findViewById(R.id.do_accept_new_device);
                                //DO ACCEPT NEW DEVICE
                                doAcceptNewDevice.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Accept shows the chooser. With no saved device the
                                        // choice is saved and connected. A different device is
                                        // saved, the scan stopped and the device connected.
                                        // Picking the saved device only closes the dialog.
                                        alert.dismiss();
                                        // The chooser items and baseAdapter are both filled from
                                        // listItems, and a click reads listItems by position.
                                        CharSequence[] listItemsString = listItems.toArray(new CharSequence[listItems.size()]);
                                        baseAdapter.addAll(listItems);
                                        //Handle the display of the available devices found
                                        dialogViewDevices = View.inflate(PatientFormActivity.this, R.layout.alert_list_devices_names, null);
                                        lvDevices = dialogViewDevices.findViewById(R.id.list_devices_names);
                                        lvDevices.setAdapter(baseAdapter);
                                        //Show the list of available devices found
                                        LayoutInflater inflater = getLayoutInflater();
                                        View view = inflater.inflate(R.layout.custom_alert_title, null);

                                        AlertDialog.Builder builder = new AlertDialog.Builder(PatientFormActivity.this)
                                                .setCustomTitle(view)
                                                .setCancelable(false)
                                                .setSingleChoiceItems(listItemsString, -1,
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                String itemCliked = listItems.get(which).toString();
                                                                String newMacAddress = itemCliked.substring(itemCliked.indexOf("\n") + 1).trim();
                                                                String newDeviceName = itemCliked.substring(0, itemCliked.indexOf("\n")).trim();
                                                                if (macAddress == null || macAddress.equals("")) {
                                                                    PreferencesHelper.save(getApplicationContext(), "macAddress", newMacAddress);
                                                                    PreferencesHelper.save(getApplicationContext(), "deviceName", newDeviceName);
                                                                    //Connect to device
                                                                    connectionScenario(newMacAddress);
                                                                } else {
                                                                    if (!newMacAddress.equals(macAddress)) {
                                                                        PreferencesHelper.save(getApplicationContext(), "macAddress", newMacAddress);
                                                                        PreferencesHelper.save(getApplicationContext(), "deviceName", newDeviceName);
                                                                        stopScan();
                                                                        //Connect to device
                                                                        connectionScenario(newMacAddress);
                                                                    }
                                                                }
                                                                dialog.dismiss();
                                                            }
                                                        });
                                        builder.create();
                                        builder.show();
                                    }
                                });
                                //DO NOT ACCEPT NEW DEVICE
                                doNotAcceptNewDevice.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Decline keeps the saved device and reopens detection.
                                        // With a BLE link already open and an upload pending, the
                                        // link is reused through easyConnectionScenario; otherwise
                                        // the saved address is connected again.
                                        alert.dismiss();
                                        connectionDone = false;
                                        //Reuse the existing connection while the new patient still has to be saved
                                        if (BleService.isConnected) {
                                            if (saveNewPatient) {
                                                easyConnectionScenario();
                                            } else {
                                                connectionScenario(macAddress);
                                            }
                                        } else {
                                            connectionScenario(macAddress);
                                        }
                                    }
                                });
                                builder.create();
                                //Show the AlertDialog
                                alert = builder.show();
                            }
                        }
                    }
                }
            });
            return value;
        }).observeOn(AndroidSchedulers.mainThread()).subscribe());

        //wait for 30 seconds to stop device scan
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "connectionDone AFTER 30000: " + connectionDone);
                // The handler was created on the UI thread, so this check runs there 30 seconds
                // after the scan started. If no connection was started, the scan stops and the
                // waiting dialog closes with a connection-lost toast.
                if (connectionDone != true) {
                    stopScan();
                    if (beforeSyncAlert != null) {
                        beforeSyncAlert.dismiss();
                        Toast.makeText(PatientFormActivity.this, R.string.cnx_lost, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }, 30000);
    }

    /**
     * Reuses an open BLE link. easyConnection keeps the connected-observable handler from starting
     * a second upload, and connectionDone keeps the timeout from acting before the upload starts
     * through onBleCnxResponse.
     */
    private void easyConnectionScenario() {
        stopScan();
        easyConnection = true;
        //Sync
        Log.d(TAG, "Runnable--easyConnectionScenario " + macAddress);
        connectionDone = true;
        onBleCnxResponse(beforeSyncAlert);
    }

    //STABLE CONNECTION
    private void connectionScenario(String macAddress) {
        // Connects to the address, marks the connection handled and subscribes to the connected
        // observable. Each call adds one more subscription, which is cleared at the next
        // connectionThreadBleMode or in onDestroy.
        Log.d(TAG, "Runnable--connectionScenario " + macAddress);
        stopScan();
        //Connect to device
        connectToDevice(macAddress);
        connectionDone = true;
        // If device connected
        syncDisposables.add(BiodyManagerApplication.deviceConnectedObservable.map(value -> {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (value) {
                        ActivityManager am = (ActivityManager) getBaseContext().getSystemService(ACTIVITY_SERVICE);
                        ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
                        String activityName = cn.getClassName();
                        Log.i("CURRENT Act:value:: ", activityName);
                        // Acts only while this form is in front and the sync is not reusing an
                        // open link, which has already started its upload.
                        if (activityName.equals("com.pelnoren.biodymanager.PatientFormActivity") && !easyConnection) {
                            Log.d(TAG, "connectionScenario:value:: " + String.valueOf(value));
                            Log.d(TAG, "connectionScenario:isConnected:: " + BleService.isConnected);
                            Log.d(TAG, "saveNewPatient-1 " + saveNewPatient);
                            // Once the link is connected and an upload is pending, the sync
                            // starts; otherwise the waiting dialog closes after 500 ms.
                            if (BleService.isConnected && saveNewPatient) {
                                onBleCnxResponse(beforeSyncAlert);
                            } else {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        beforeSyncAlert.dismiss();
                                        Log.d(TAG, "TEST::responseCode:://");
                                    }
                                }, 500);
                            }
                        }
                    }
                }
            });
            return value;
        }).observeOn(AndroidSchedulers.mainThread()).subscribe());
    }

    private void onBleCnxResponse(AlertDialog beforeSyncAlert) {
        try {
            // execute runs onPreExecute synchronously on this UI thread, so the progress dialog is
            // already showing when the waiting dialog is dismissed below.
            final SynchroNewPatientTask synchroTask = new SynchroNewPatientTask();
            synchroTask.execute();
            if (synchroTask.getStatus() == AsyncTask.Status.FINISHED) {
                //Reset notifyTime
                BioManagerBleService.notifyTime = 0;
                patientFormActivityActive = false;
                if (syncProgressDialog != null) {
                    syncProgressDialog.dismiss();
                }
            }
            try {
                // A null waiting dialog is logged instead of thrown.
                beforeSyncAlert.dismiss();
            } catch (NullPointerException e) {
                Log.e("Press Device Button: ","No device detected");
            }
        } catch (Exception e) {e.getStackTrace();}
    }

    /**
     * Runs one RFCOMM exchange with the device on its own thread: connect, send "P", read chunks
     * until the stream ends while answering each non-empty chunk with "F", store the joined text,
     * pass it to the callback and close the socket. Whatever the outcome, it then dismisses the
     * waiting dialog and, on the UI thread, starts the upload when biodyString holds a reading.
     */
    @SuppressLint("StaticFieldLeak")
    private class ConnectingThread extends Thread {
        private InputStream inputStream;
        private OutputStream outputStream;
        private final BluetoothSocket bluetoothSocket;
        private final BluetoothDevice bluetoothDevice;
        /**
         * Chunks read so far. biodyMsg is their concatenation, rebuilt after every read.
         */
        List<String> arrayList = new ArrayList<>();
        String biodyMsg = "";
        /**
         * Set by the caller right after start(); run calls it only on a completed exchange.
         */
        BluetoothActionCallback callback = null;
        /**
         * Bound to the looper of the thread that constructs this object. From the sync button, the
         * discovery receiver and the chooser dialogs that is the UI thread, where the final step
         * below must run.
         */
        private android.os.Handler handler = new android.os.Handler();
        public ConnectingThread(BluetoothDevice device) {
            //Use a temp object that is later assigned to socket
            //because the socket is final
            BluetoothSocket tmp = null;
            bluetoothDevice = device;
            //Getbluetooth socket to connect within the given device
            try {
                // If the socket cannot be created it stays null, and connect() in run then throws
                // into the failure branch.
                tmp = bluetoothDevice.createRfcommSocketToServiceRecord(uuid);
            } catch (IOException e) {
                e.printStackTrace();
            }
            bluetoothSocket = tmp;
        }
        public void setCallback(BluetoothActionCallback callback) {
            this.callback = callback;
        }
        public void run() {
            //cancel device discovery becaz it will slow down a connection
            bluetoothAdapter.cancelDiscovery();
            //Make a connection to the bluetooth socket
            try {
                //this is a blocking call and will only return on a
                //sucessful conection or exception
                bluetoothSocket.connect();
                try {
                    // Thread.sleep is static; inside run() it pauses this connecting thread for
                    // one second after connecting.
                    connectingThread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Exécute une action dans le Thread principal
                Runnable r = new Runnable() {
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                            }
                        });
                    }

                };
                new Thread(r).start();

                outputStream = bluetoothSocket.getOutputStream();
                // A single "P" is written to ask the device for its data; the reply is read below.
                String messageToSend = "P";
                outputStream.write(messageToSend.getBytes());

                //Read the measurement data sent by the device
                inputStream = bluetoothSocket.getInputStream();
                // Reads up to 128 bytes at a time and joins all chunks, so chunks "ab" and "cd"
                // give "abcd".
                byte[] buffer = new byte[128];
                //Get biodyMeasures notified in one string then ...
                int read = 0;
                // The loop ends through the catch: an IOException when the link closes, or, when
                // read returns -1, the negative length passed to new String throws first and the
                // catch breaks out.
                while (read != -1) {
                    try {
                        read = inputStream.read(buffer);
                        // Decoded with the platform default charset.
                        String message = new String(buffer, 0, read);
                        arrayList.add(message);
                        biodyMsg = TextUtils.join("", arrayList);
                        //Acknowledge each received chunk
                        if (read > 0) {
                            // One "F" per non-empty chunk; a read of 0 bytes sends nothing.
                            String acknowledgement = "F";
                            outputStream.write(acknowledgement.getBytes());
                        }
                    } catch (Exception e) {
                        Log.d("Read Error", e.toString());
                        break;
                    }
                }
                //Get biodyMeasures then dismiss dialog
                Log.d("BIODY MSG:  ", biodyMsg);
                //Save my measures
                PreferencesHelper.save(getApplicationContext(), "biodydatanewpatient", biodyMsg);
                //Hand the received data to the caller
                if (callback != null) {
                    // The reading was stored in preferences first, so
                    // SynchroNewPatientTask.onPreExecute reads the same text the callback
                    // receives.
                    callback.executeMeAfterMyAction(biodyMsg);
                }
                //the reading is over: close the socket
                cancel();
            } catch (Exception e) {
                // Every failure before the data is handed over ends here: connect refused, a null
                // socket, a write error. The socket is closed if it exists, the callback is not
                // called, and biodyString is cleared so that no earlier reading is sent.
                e.printStackTrace();
                // Failures before the hand-over clear the reading so the final step shows the
                // press-button snackbar.
                biodyString = null;
                try {
                    //Close the socket when connection failed
                    if (bluetoothSocket != null) {
                        bluetoothSocket.close();
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            try {
                // Dismissed here from the connecting thread and again below on the UI thread; a
                // null dialog is only logged.
                beforeSyncAlert.dismiss();
            } catch (NullPointerException e) {
                Log.e("Press Device Button: ","No device detected");
            }
            //Exécute une action dans le thread principal
            Runnable myRunnable = new Runnable() {
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The new thread only posts to handler, so this block runs on the
                                // handler's thread, where dialogs and snackbars may be touched and
                                // an AsyncTask may be started.
                                if (beforeSyncAlert != null) {
                                    beforeSyncAlert.dismiss();
                                }
                                // biodyString is null when no callback has run for this attempt,
                                // for example when the socket never connected. isEmpty then throws
                                // NullPointerException, and the catch turns that into the "press
                                // the device button" snackbar. A non-null empty reading skips the
                                // sync silently.
                                String bioDataMeasures = biodyString;
                                if (!bioDataMeasures.isEmpty()) {
                                    //After get biodymeasures we save them in this pref to be processed in DetailsNewPatient
                                    PreferencesHelper.save(getApplicationContext(), "biodyXpertdata", bioDataMeasures);
                                    //Execute new patient task !!!!!
                                    try {
                                        // Started from the UI thread; its onPreExecute reads the
                                        // stored reading and the form.
                                        final SynchroNewPatientTask synchroTask = new SynchroNewPatientTask();
                                        synchroTask.execute();
                                    } catch (Exception e) {
                                        e.getStackTrace();
                                    }
                                }
                            } catch (NullPointerException e) {
                                // Reached when biodyString is null: the snackbar asks the user to
                                // press the device button, shown for 4 seconds.
                                snackbar = Snackbar.make(coordinatorLayout, R.string.press_dv_btn, 4000);
                                View sbView = snackbar.getView();
                                sbView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                                snackbar.show();
                            }
                        }
                    });
                }
            };
            new Thread(myRunnable).start();
        }
        /**
         * Closes the socket if it was created; a close error is only logged.
         */
        public void cancel() {
            try {
                //Disconnect from device and closing the socket
                if (bluetoothSocket != null) {
                    bluetoothSocket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        /**
         * Sends the text as UTF-8 and flushes. A write failure is only logged, while a failure to
         * get the stream is thrown to the caller.
         */
        public void write(String string) throws IOException {
            outputStream = bluetoothSocket.getOutputStream();
            //send data
            Log.d("TAG", "...Data to send: " + string + "...");
            byte[] msgBuffer = string.getBytes("UTF-8");
            Log.d("TAG", "...Data to send bytes: " + msgBuffer + "...");
            try {
                outputStream.write(msgBuffer);
                outputStream.flush();
            } catch (IOException e) {
                Log.d("TAG", "...Error data send: " + e.getMessage() + "...");
            }
        }
    }

    //This method computes the age in years from a birth date
    private int getAge(int year, int month, int day) {
        // Subtracts the birth year from the current year, then one more if today's day of the year
        // comes before the birth date's. For example, birth on day 200 and today on day 100, 40
        // years later, gives 40 - 1 = 39.
        Calendar dateOfBirth = Calendar.getInstance();
        Calendar today = Calendar.getInstance();

        dateOfBirth.set(year, month, day);

        int age = today.get(Calendar.YEAR) - dateOfBirth.get(Calendar.YEAR);

        if (today.get(Calendar.DAY_OF_YEAR) < dateOfBirth.get(Calendar.DAY_OF_YEAR)) {
            age--;
        }
        return age;
    }

    //Sends the new patient and its measurement to the server, or stores them offline
    private void fetchSyncResponse(String birthDate,
                                   String firstName,
                                   String lastName,
                                   String gender,
                                   boolean athletic,
                                   String token,
                                   String emailUser,
                                   String levelBatteryBLE,
                                   String impedance5BLE,
                                   String phase5BLE,
                                   String impedance20BLE,
                                   String phase20BLE,
                                   String impedance50BLE,
                                   String phase50BLE,
                                   String impedance100BLE,
                                   String phase100BLE,
                                   String impedance200BLE,
                                   String phase200BLE,
                                   String biodymsg,
                                   String responseStr,
                                   int responseCode,
                                   Boolean status,
                                   String emailUserJson,
                                   int idMesure,
                                   String weight,
                                   String height) {
        // Posts one new-patient record with its reading as JSON to the newPatient endpoint, or
        // appends it to the per-user offline queue <emailUser>newpatient.json in the app files
        // directory. The record is queued in four cases: there is no network, no answer comes
        // (or a 200 whose body is not the expected JSON), the server answers with a code other
        // than 200, or it answers 200 with status false. The responseStr, responseCode, status
        // and emailUserJson arguments are overwritten before use. The results
        // leave only through the "statusNewPatient", "responsecodeNewPatient" and
        // "responseStrNewPatient" preferences, which onPostExecuteFn reads later on the UI thread.
        HttpClient httpClient;
        // Request objects are created per call, so two uploads never share a client.
        HttpPost httpPost;
        HttpResponse httpresponse;
        try {
            // A new client for each call, with no timeout set on this request.
            httpClient = new DefaultHttpClient();
            String url = "https://service.example/%s/api/v1/newPatient";
            // The language code, with "el" already mapped to "gr", fills the path segment.
            url = String.format(url, language);
            httpPost = new HttpPost(url);
            try {
                // Connectivity decides the branch: online posts first and queues only on failure,
                // offline queues at once in the else branch.
                if (isNetworkAvailable()) {
                    // Add data to post
                    /**< NEW PATIENT PRIMARY KEY >**/
                    JSONObject reqObject = new JSONObject();
                    /**< NEW PATIENT SAVE >**/
                    JSONObject newPatient = new JSONObject();
                    // Patient identity as entered; gender is "Male" or "Female" from the radio
                    // group.
                    newPatient.put("birthDate", birthDate);
                    newPatient.put("firstName", firstName);
                    newPatient.put("lastName", lastName);
                    newPatient.put("gender", gender);
                    newPatient.put("athletic", athletic);
                    reqObject.put("newPatient", newPatient);
                    reqObject.put("patientId", 0);
                    // org.json's put with a null value removes the key, so patientName and
                    // groupName are absent from the sent JSON rather than null.
                    reqObject.put("patientName", null);
                    reqObject.put("groupName", null);
                    // Each zN and aN pair holds the impedance and phase strings for index N (5,
                    // 20, 50, 100, 200), cut from the reading by SynchroNewPatientTask.
                    reqObject.put("z5", impedance5BLE);
                    reqObject.put("a5", phase5BLE);
                    reqObject.put("z20", impedance20BLE);
                    reqObject.put("a20", phase20BLE);
                    reqObject.put("z50", impedance50BLE);
                    reqObject.put("a50", phase50BLE);
                    reqObject.put("z100", impedance100BLE);
                    reqObject.put("a100", phase100BLE);
                    reqObject.put("z200", impedance200BLE);
                    reqObject.put("a200", phase200BLE);
                    Calendar calendar = Calendar.getInstance();
                    // deviceDate uses dashes for the server, while the "timeMesure" preference
                    // gets the same instant with slashes.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    /**< GET DATE INITIAL CONNECTION >**/
                    SimpleDateFormat formatterConx = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    String dateNewPatient = formatter.format(calendar.getTime());
                    String dateConnexionCloud = formatterConx.format(calendar.getTime());
                    reqObject.put("deviceDate", dateNewPatient);
                    PreferencesHelper.save(PatientFormActivity.this, "timeMesure", dateConnexionCloud);
                    reqObject.put("weight", weight);
                    reqObject.put("appName", "BiodyManagerAndroid");
                    reqObject.put("appVersion", "2.1.1");
                    // The whole received text travels as dataReceived next to the values cut from
                    // it.
                    reqObject.put("dataReceived", biodymsg);
                    reqObject.put("batteryLevel", levelBatteryBLE);
                    // physicalActivity comes from the field holding the spinner position, not from
                    // a parameter.
                    reqObject.put("physicalActivity", physicalActivityPatient);
                    /**< END NEW PATIENT SAVE >**/
                    /**< FOREIGN KEY MEASUREMENT >**/
                    JSONObject measurement = new JSONObject();
                    measurement.put("measurementId", 0);
                    measurement.put("patientId", 0);
                    // Height and weight are sent as typed, commas included. For women the cup
                    // label follows with "E+" sent as "E", so "C" stays "C"; everyone else sends
                    // an empty cup size.
                    measurement.put("height", height);
                    //Add cupSize for only women
                    if(gender.equals("Female")){
                        // SET E+ to E
                        if (cupsizePatient.equals("E+")) {measurement.put("cupSize", "E");
                        } else {measurement.put("cupSize", cupsizePatient);}
                    }else{measurement.put("cupSize", "");}
                    measurement.put("weight", weight);
                    reqObject.put("measurement", measurement);
                    String data = reqObject.toString();
                    // The full request body is kept under "datatoShow" before sending.
                    PreferencesHelper.save(PatientFormActivity.this,"datatoShow", data);
                    httpPost.setEntity(new StringEntity(data, "UTF-8"));
                    // The token travels as a bearer header; a 401 answer sends the user to login
                    // in onPostExecuteFn.
                    httpPost.setHeader("Authorization", "Bearer " + token);
                    httpPost.setHeader("BX-Application", "NewPatient");
                    httpPost.setHeader("Content-Type", "application/json");
                    //Execute HTTP Post Request
                    try {
                        httpresponse = httpClient.execute(httpPost);
                        responseCode = httpresponse.getStatusLine().getStatusCode();
                        HttpEntity entity = httpresponse.getEntity();
                        responseStr = EntityUtils.toString(entity);
                        // The body is parsed three times into NewPatientMesurement for the
                        // measurement id, patient id and status. A body that Gson cannot map, such
                        // as an error page, throws here into the catch below.
                        int responseIdMeasure = new Gson().fromJson(responseStr, NewPatientMesurement.class).getMeasurementId();
                        // Measurement and patient ids from the answer are saved for the details
                        // screen, before status is read.
                        PreferencesHelper.save(PatientFormActivity.this, "idMesureNewPatient", String.valueOf(responseIdMeasure));
                        idNewPatient = new Gson().fromJson(responseStr, NewPatientMesurement.class).getPatientId();
                        PreferencesHelper.save(PatientFormActivity.this, "idNewPatient", String.valueOf( idNewPatient));
                        status = new Gson().fromJson(responseStr, NewPatientMesurement.class).isStatus();
                        Log.d(TAG, "TEST::httpresponse:: " + httpresponse);
                        Log.d(TAG, "TEST::responseStr:: " + responseStr);
                        Log.d(TAG, "TEST::responseCode:: " + responseCode);
                        Log.d(TAG, "TEST::idMesure:: " + responseIdMeasure);
                    } catch (Exception e) {
                        // No answer (the network dropped) or an answer that is not the expected
                        // JSON: the record counts as not sent (never as a 200), so the response
                        // is saved and the record queued below.
                        e.printStackTrace();
                        if (responseCode == 200) responseCode = 0;
                        status = false;
                    }
                    //Save responsecode in shareprefs.
                    PreferencesHelper.save(getApplicationContext(), "statusNewPatient", String.valueOf(status));
                    PreferencesHelper.save(getApplicationContext(), "responseStrNewPatient", String.valueOf(responseStr));
                    PreferencesHelper.save(getApplicationContext(), "responsecodeNewPatient", String.valueOf(responseCode));

                    //Save new patient to the json file if the server refused it
                    if (responseCode == 200 && status != true) {
                        //Save measures in offline file in case the sync didn't succeded
                        emailUserJson = PreferencesHelper.get(getApplicationContext(), "emailUser");
                        //Add patient measurement to json and call saveTojson method
                        //Check of the offline  newpatientname .json file of [emailuser] is already created or not
                        String myDir = getApplicationContext().getFilesDir().getPath();
                        // Reached for a 200 whose status is false, so the refused record is
                        // queued. The file is the user's email followed by "newpatient.json" in
                        // the app files directory, the name AsyncOfflines and countMesure read.
                        File file = new File(myDir  + "/" + emailUserJson + "newpatient.json");
                        //If not we create it at first for this specific user otherwise we just fill it out
                        if (!file.exists()) {
                            // A missing file starts a one-element array; an existing one is read,
                            // the record appended and the whole array written back.
                            try {
                                /**< NEW PATIENT PRIMARY KEY >**/
                                JSONObject offlineObject = new JSONObject();
                                /**< NEW PATIENT SAVE >**/
                                JSONObject offlinePatient = new JSONObject();
                                offlinePatient.put("birthDate", birthDate);
                                offlinePatient.put("firstName", firstName);
                                offlinePatient.put("lastName", lastName);
                                offlinePatient.put("gender", gender);
                                offlinePatient.put("athletic", athletic);
                                offlineObject.put("newPatient", offlinePatient);
                                offlineObject.put("patientId", 0);
                                offlineObject.put("patientName", null);
                                offlineObject.put("groupName", null);
                                offlineObject.put("z5", impedance5BLE);
                                offlineObject.put("a5", phase5BLE);
                                offlineObject.put("z20", impedance20BLE);
                                offlineObject.put("a20", phase20BLE);
                                offlineObject.put("z50", impedance50BLE);
                                offlineObject.put("a50", phase50BLE);
                                offlineObject.put("z100", impedance100BLE);
                                offlineObject.put("a100", phase100BLE);
                                offlineObject.put("z200", impedance200BLE);
                                offlineObject.put("a200", phase200BLE);
                                Calendar offlineCalendar = Calendar.getInstance();
                                SimpleDateFormat offlineFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                // The queued copy gets the time of queuing as deviceDate, and
                                // AsyncOfflines later posts it unchanged.
                                String date = offlineFormatter.format(offlineCalendar.getTime());
                                offlineObject.put("deviceDate", date);
                                offlineObject.put("weight", weight);
                                offlineObject.put("appName", "BiodyManagerAndroid");
                                offlineObject.put("appVersion", "2.1.1");
                                offlineObject.put("dataReceived", biodymsg);
                                offlineObject.put("batteryLevel", levelBatteryBLE);
                                offlineObject.put("physicalActivity", physicalActivityPatient);
                                /**< END NEW PATIENT SAVE >**/
                                /**< FOREIGN KEY MEASUREMENT >**/
                                JSONObject offlineMeasurement = new JSONObject();
                                offlineMeasurement.put("measurementId", 0);
                                offlineMeasurement.put("patientId", 0);
                                offlineMeasurement.put("height", height);
                                //Add cupSize for only women
                                if(gender.equals("Female")){
                                    // SET E+ to E
                                    if (cupsizePatient.equals("E+")) {offlineMeasurement.put("cupSize", "E");
                                    } else {offlineMeasurement.put("cupSize", cupsizePatient);}
                                }else{offlineMeasurement.put("cupSize", "");}
                                offlineMeasurement.put("weight", weight);
                                offlineObject.put("measurement", offlineMeasurement);
                                JSONArray jsonArray = new JSONArray();
                                jsonArray.put(offlineObject);
                                JsonFileHelper.saveData(getApplicationContext(), jsonArray.toString(), emailUserJson + "newpatient.json");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            /**< NEW PATIENT PRIMARY KEY >**/
                            try {
                                emailUserJson = PreferencesHelper.get(getApplicationContext(), "emailUser");
                                String savedData = JsonFileHelper.getData(getApplicationContext(), emailUserJson + "newpatient.json");
                                // Content that does not parse as a JSON array throws here, and the
                                // catch drops this record without touching the file.
                                JSONArray jsonArray = new JSONArray(savedData);
                                //add the new object to the array
                                JSONObject offlineObject = new JSONObject();
                                /**< NEW PATIENT SAVE >**/
                                JSONObject offlinePatient = new JSONObject();
                                offlinePatient.put("birthDate", birthDate);
                                offlinePatient.put("firstName", firstName);
                                offlinePatient.put("lastName", lastName);
                                offlinePatient.put("gender", gender);
                                offlinePatient.put("athletic", athletic);
                                offlineObject.put("newPatient", offlinePatient);
                                offlineObject.put("patientId", 0);
                                offlineObject.put("patientName", null);
                                offlineObject.put("groupName", null);
                                offlineObject.put("z5", impedance5BLE);
                                offlineObject.put("a5", phase5BLE);
                                offlineObject.put("z20", impedance20BLE);
                                offlineObject.put("a20", phase20BLE);
                                offlineObject.put("z50", impedance50BLE);
                                offlineObject.put("a50", phase50BLE);
                                offlineObject.put("z100", impedance100BLE);
                                offlineObject.put("a100", phase100BLE);
                                offlineObject.put("z200", impedance200BLE);
                                offlineObject.put("a200", phase200BLE);
                                Calendar offlineCalendar = Calendar.getInstance();
                                SimpleDateFormat offlineFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                String date = offlineFormatter.format(offlineCalendar.getTime());
                                offlineObject.put("deviceDate", date);
                                offlineObject.put("weight", weight);
                                offlineObject.put("appName", "BiodyManagerAndroid");
                                offlineObject.put("appVersion", "2.1.1");
                                offlineObject.put("dataReceived", biodymsg);
                                offlineObject.put("batteryLevel", levelBatteryBLE);
                                offlineObject.put("physicalActivity", physicalActivityPatient);
                                /**< END NEW PATIENT SAVE >**/
                                /**< FOREIGN KEY MEASUREMENT >**/
                                JSONObject offlineMeasurement = new JSONObject();
                                offlineMeasurement.put("measurementId", 0);
                                offlineMeasurement.put("patientId", 0);
                                offlineMeasurement.put("height", height);
                                //Add cupSize for only women
                                if(gender.equals("Female")){
                                    // SET E+ to E
                                    if (cupsizePatient.equals("E+")) {offlineMeasurement.put("cupSize", "E");
                                    } else {offlineMeasurement.put("cupSize", cupsizePatient);}
                                }else{offlineMeasurement.put("cupSize", "");}
                                offlineMeasurement.put("weight", weight);
                                offlineObject.put("measurement", offlineMeasurement);
                                jsonArray.put(offlineObject);
                                JsonFileHelper.saveData(getApplicationContext(), jsonArray.toString(), emailUserJson + "newpatient.json");
                                //get data from file .json
                                String dataTest = JsonFileHelper.getData(getApplicationContext(), emailUserJson + "newpatient.json");
                                Log.i("SEE DATA JSON :", dataTest);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    //Save patient measurement to json if http response != 200
                    if (responseCode != 200) {
                        //Save measures in offline file in case the sync didn't succeded
                        emailUserJson = PreferencesHelper.get(getApplicationContext(), "emailUser");
                        //Add patient measurement to json and call saveTojson method
                        //Check of the offline  newpatientname .json file of [emailuser] is already created or not
                        String myDir = getApplicationContext().getFilesDir().getPath();
                        // Any code other than 200, including 0 when no usable answer came, queues
                        // the record the same way; the two conditions exclude each other, so a
                        // failed record is queued once.
                        File file = new File(myDir  + "/" + emailUserJson + "newpatient.json");
                        //If not we create it at first for this specific user otherwise we just fill it out
                        if (!file.exists()) {
                            try {
                                /**< NEW PATIENT PRIMARY KEY >**/
                                JSONObject offlineObject = new JSONObject();
                                /**< NEW PATIENT SAVE >**/
                                JSONObject offlinePatient = new JSONObject();
                                offlinePatient.put("birthDate", birthDate);
                                offlinePatient.put("firstName", firstName);
                                offlinePatient.put("lastName", lastName);
                                offlinePatient.put("gender", gender);
                                offlinePatient.put("athletic", athletic);
                                offlineObject.put("newPatient", offlinePatient);
                                offlineObject.put("patientId", 0);
                                offlineObject.put("patientName", null);
                                offlineObject.put("groupName", null);
                                offlineObject.put("z5", impedance5BLE);
                                offlineObject.put("a5", phase5BLE);
                                offlineObject.put("z20", impedance20BLE);
                                offlineObject.put("a20", phase20BLE);
                                offlineObject.put("z50", impedance50BLE);
                                offlineObject.put("a50", phase50BLE);
                                offlineObject.put("z100", impedance100BLE);
                                offlineObject.put("a100", phase100BLE);
                                offlineObject.put("z200", impedance200BLE);
                                offlineObject.put("a200", phase200BLE);
                                Calendar offlineCalendar = Calendar.getInstance();
                                SimpleDateFormat offlineFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                String date = offlineFormatter.format(offlineCalendar.getTime());
                                offlineObject.put("deviceDate", date);
                                offlineObject.put("weight", weight);
                                offlineObject.put("appName", "BiodyManagerAndroid");
                                offlineObject.put("appVersion", "2.1.1");
                                offlineObject.put("dataReceived", biodymsg);
                                offlineObject.put("batteryLevel", levelBatteryBLE);
                                offlineObject.put("physicalActivity", physicalActivityPatient);
                                /**< END NEW PATIENT SAVE >**/
                                /**< FOREIGN KEY MEASUREMENT >**/
                                JSONObject offlineMeasurement = new JSONObject();
                                offlineMeasurement.put("measurementId", 0);
                                offlineMeasurement.put("patientId", 0);
                                offlineMeasurement.put("height", height);
                                //Add cupSize for only women
                                if(gender.equals("Female")){
                                    // SET E+ to E
                                    if (cupsizePatient.equals("E+")) {offlineMeasurement.put("cupSize", "E");
                                    } else {offlineMeasurement.put("cupSize", cupsizePatient);}
                                }else{offlineMeasurement.put("cupSize", "");}
                                offlineMeasurement.put("weight", weight);
                                offlineObject.put("measurement", offlineMeasurement);
                                JSONArray jsonArray = new JSONArray();
                                jsonArray.put(offlineObject);
                                JsonFileHelper.saveData(getApplicationContext(), jsonArray.toString(), emailUserJson + "newpatient.json");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            /**< NEW PATIENT PRIMARY KEY >**/
                            try {
                                emailUserJson = PreferencesHelper.get(getApplicationContext(), "emailUser");
                                String savedData = JsonFileHelper.getData(getApplicationContext(), emailUserJson + "newpatient.json");
                                JSONArray jsonArray = new JSONArray(savedData);
                                //add the new object to the array
                                JSONObject offlineObject = new JSONObject();
                                /**< NEW PATIENT SAVE >**/
                                JSONObject offlinePatient = new JSONObject();
                                offlinePatient.put("birthDate", birthDate);
                                offlinePatient.put("firstName", firstName);
                                offlinePatient.put("lastName", lastName);
                                offlinePatient.put("gender", gender);
                                offlinePatient.put("athletic", athletic);
                                offlineObject.put("newPatient", offlinePatient);
                                offlineObject.put("patientId", 0);
                                offlineObject.put("patientName", null);
                                offlineObject.put("groupName", null);
                                offlineObject.put("z5", impedance5BLE);
                                offlineObject.put("a5", phase5BLE);
                                offlineObject.put("z20", impedance20BLE);
                                offlineObject.put("a20", phase20BLE);
                                offlineObject.put("z50", impedance50BLE);
                                offlineObject.put("a50", phase50BLE);
                                offlineObject.put("z100", impedance100BLE);
                                offlineObject.put("a100", phase100BLE);
                                offlineObject.put("z200", impedance200BLE);
                                offlineObject.put("a200", phase200BLE);
                                Calendar offlineCalendar = Calendar.getInstance();
                                SimpleDateFormat offlineFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                String date = offlineFormatter.format(offlineCalendar.getTime());
                                offlineObject.put("deviceDate", date);
                                offlineObject.put("weight", weight);
                                offlineObject.put("appName", "BiodyManagerAndroid");
                                offlineObject.put("appVersion", "2.1.1");
                                offlineObject.put("dataReceived", biodymsg);
                                offlineObject.put("batteryLevel", levelBatteryBLE);
                                offlineObject.put("physicalActivity", physicalActivityPatient);
                                /**< END NEW PATIENT SAVE >**/
                                /**< FOREIGN KEY MEASUREMENT >**/
                                JSONObject offlineMeasurement = new JSONObject();
                                offlineMeasurement.put("measurementId", 0);
                                offlineMeasurement.put("patientId", 0);
                                offlineMeasurement.put("height", height);
                                //Add cupSize for only women
                                if(gender.equals("Female")){
                                    // SET E+ to E
                                    if (cupsizePatient.equals("E+")) {offlineMeasurement.put("cupSize", "E");
                                    } else {offlineMeasurement.put("cupSize", cupsizePatient);}
                                }else{offlineMeasurement.put("cupSize", "");}
                                offlineMeasurement.put("weight", weight);
                                offlineObject.put("measurement", offlineMeasurement);
                                jsonArray.put(offlineObject);
                                JsonFileHelper.saveData(getApplicationContext(), jsonArray.toString(), emailUserJson + "newpatient.json");
                                //get data from file .json
                                String dataTest = JsonFileHelper.getData(getApplicationContext(), emailUserJson + "newpatient.json");
                                Log.i("SEE DATA JSON :", dataTest);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    // Offline: the measurement time is saved with slashes, and the record is
                    // queued without any request.
                    Calendar calendar = Calendar.getInstance();
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    //Stock actual date of the measure in pref
                    String formated_date = formatter.format(calendar.getTime());
                    PreferencesHelper.save(PatientFormActivity.this, "timeMesure", formated_date);
                    emailUserJson = PreferencesHelper.get(getApplicationContext(), "emailUser");
                    String myDir = getApplicationContext().getFilesDir().getPath();
                    File file = new File(myDir  + "/" + emailUserJson + "newpatient.json");
                    //If not we create it at first for this specific user otherwise we just fill it out
                    if (!file.exists()) {
                        try {
                            /**< NEW PATIENT PRIMARY KEY >**/
                            JSONObject reqObject = new JSONObject();
                            /**< NEW PATIENT SAVE >**/
                            JSONObject newPatient = new JSONObject();
                            newPatient.put("birthDate", birthDate);
                            newPatient.put("firstName", firstName);
                            newPatient.put("lastName", lastName);
                            newPatient.put("gender", gender);
                            newPatient.put("athletic", athletic);
                            reqObject.put("newPatient", newPatient);
                            reqObject.put("patientId", 0);
                            reqObject.put("patientName", null);
                            reqObject.put("groupName", null);
                            reqObject.put("z5", impedance5BLE);
                            reqObject.put("a5", phase5BLE);
                            reqObject.put("z20", impedance20BLE);
                            reqObject.put("a20", phase20BLE);
                            reqObject.put("z50", impedance50BLE);
                            reqObject.put("a50", phase50BLE);
                            reqObject.put("z100", impedance100BLE);
                            reqObject.put("a100", phase100BLE);
                            reqObject.put("z200", impedance200BLE);
                            reqObject.put("a200", phase200BLE);
                            Calendar offlineCalendar = Calendar.getInstance();
                            SimpleDateFormat offlineFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            /**< GET DATE INITIAL CONNECTION >**/
                            String dateNewPatient = offlineFormatter.format(offlineCalendar.getTime());
                            reqObject.put("deviceDate", dateNewPatient);
                            reqObject.put("weight", weight);
                            reqObject.put("appName", "BiodyManagerAndroid");
                            reqObject.put("appVersion", "2.1.1");
                            reqObject.put("dataReceived", biodymsg);
                            reqObject.put("batteryLevel", levelBatteryBLE);
                            reqObject.put("physicalActivity", physicalActivityPatient);
                            /**< END NEW PATIENT SAVE >**/
                            /**< FOREIGN KEY MEASUREMENT >**/
                            JSONObject measurement = new JSONObject();
                            measurement.put("measurementId", 0);
                            measurement.put("patientId", 0);
                            measurement.put("height", height);
                            //Add cupSize for only women
                            if(gender.equals("Female")){
                                // SET E+ to E
                                if (cupsizePatient.equals("E+")) {measurement.put("cupSize", "E");
                                } else {measurement.put("cupSize", cupsizePatient);}
                            }else{measurement.put("cupSize", "");}
                            measurement.put("weight", weight);
                            reqObject.put("measurement", measurement);
                            String data = reqObject.toString();
                            // "datatoShow" gets the queued record, as in the online branch.
                            PreferencesHelper.save(PatientFormActivity.this,"datatoShow", data);
                            JSONArray jsonArray = new JSONArray();
                            jsonArray.put(reqObject);
                            JsonFileHelper.saveData(getApplicationContext(), jsonArray.toString(), emailUserJson + "newpatient.json");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        /**< NEW PATIENT PRIMARY KEY >**/
                        try {
                            emailUserJson = PreferencesHelper.get(getApplicationContext(), "emailUser");
                            String data = JsonFileHelper.getData(getApplicationContext(), emailUserJson + "newpatient.json");
                            JSONArray jsonArray = new JSONArray(data);
                            //add the new reqObject object to the array
                            JSONObject reqObject = new JSONObject();
                            /**< NEW PATIENT SAVE >**/
                            JSONObject newPatient = new JSONObject();
                            newPatient.put("birthDate", birthDate);
                            newPatient.put("firstName", firstName);
                            newPatient.put("lastName", lastName);
                            newPatient.put("gender", gender);
                            newPatient.put("athletic", athletic);
                            reqObject.put("newPatient", newPatient);
                            reqObject.put("patientId", 0);
                            reqObject.put("patientName", null);
                            reqObject.put("groupName", null);
                            reqObject.put("z5", impedance5BLE);
                            reqObject.put("a5", phase5BLE);
                            reqObject.put("z20", impedance20BLE);
                            reqObject.put("a20", phase20BLE);
                            reqObject.put("z50", impedance50BLE);
                            reqObject.put("a50", phase50BLE);
                            reqObject.put("z100", impedance100BLE);
                            reqObject.put("a100", phase100BLE);
                            reqObject.put("z200", impedance200BLE);
                            reqObject.put("a200", phase200BLE);
                            Calendar offlineCalendar = Calendar.getInstance();
                            SimpleDateFormat offlineFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            /**< GET DATE INITIAL CONNECTION >**/
                            String dateNewPatient = offlineFormatter.format(offlineCalendar.getTime());
                            reqObject.put("deviceDate", dateNewPatient);
                            reqObject.put("weight", weight);
                            reqObject.put("appName", "BiodyManagerAndroid");
                            reqObject.put("appVersion", "2.1.1");
                            reqObject.put("dataReceived", biodymsg);
                            reqObject.put("batteryLevel", levelBatteryBLE);
                            reqObject.put("physicalActivity", physicalActivityPatient);
                            /**< END NEW PATIENT SAVE >**/
                            /**< FOREIGN KEY MEASUREMENT >**/
                            JSONObject measurement = new JSONObject();
                            measurement.put("measurementId", 0);
                            measurement.put("patientId", 0);
                            measurement.put("height", height);
                            //Add cupSize for only women
                            if(gender.equals("Female")){
                                // SET E+ to E
                                if (cupsizePatient.equals("E+")) {measurement.put("cupSize", "E");
                                } else {measurement.put("cupSize", cupsizePatient);}
                            }else{measurement.put("cupSize", "");}
                            measurement.put("weight", weight);
                            reqObject.put("measurement", measurement);
                            String recordJson = reqObject.toString();
                            PreferencesHelper.save(PatientFormActivity.this,"datatoShow", recordJson);
                            jsonArray.put(reqObject);
                            JsonFileHelper.saveData(getApplicationContext(), jsonArray.toString(), emailUserJson + "newpatient.json");
                            //get data from file .json
                            String dataTest = JsonFileHelper.getData(getApplicationContext(), emailUserJson + "newpatient.json");
                            Log.i("SEE DATA JSON :", dataTest);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs on the UI thread after an upload attempt. It dismisses the progress dialog, marks the
     * BLE link closed and picks the next screen from the preferences fetchSyncResponse wrote.
     */
    private void onPostExecuteFn(ProgressDialog dialog){
        //Dismiss progress bar
        dialog.dismiss();
        // Cleared so that a later declined-device choice does not reuse a link through
        // easyConnectionScenario.
        BleService.isConnected = false;
        // Connectivity is checked again here instead of reusing the state seen during the upload.
        if(isNetworkAvailable()) {
            //GET SAVED PREFS VALUES. WE USE THEY BECAZ DATA WILL BE SAVED ASYNCHRONOUSLY!
            Boolean status = Boolean.parseBoolean(PreferencesHelper.get(getApplicationContext(), "statusNewPatient"));
            // fetchSyncResponse saves the code at every attempt made online, 0 when no answer
            // came, so a number is stored here.
            int responsecode =  Integer.parseInt(PreferencesHelper.get(getApplicationContext(), "responsecodeNewPatient"));
            //if connexion succed
            if (responsecode == 200 && status) {
                //WHEN RESULT SUCCESFULLY LOAD, SHOW NEW INTENT
                //TOAST
                Toast.makeText(getApplicationContext(), R.string.Sync_Success, Toast.LENGTH_LONG).show();
                // 200 with status true: the details screen opens. A 200 with false shows that the
                // data was kept, 401 opens login and 500 returns to ChoiceActivity. Any other
                // code, such as 0 for no answer, shows nothing here although the record was
                // queued.
                Intent i = new Intent(getApplicationContext(), DetailsNewPatient.class);
                i.putExtra("caller", "fromtheformActivity");
                startActivity(i);
            }
            //When i have a connection but sync failed for a reason like patient already existe in db ==>data will still saved in cache file
            else if (responsecode == 200 && status != true) {
                snackbar = Snackbar.make(coordinatorLayout, getString(R.string.Sync_failed)+ " " + getString(R.string.data_saved), Snackbar.LENGTH_LONG);
                View sbView = snackbar.getView();
                sbView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                snackbar.show();
            }
            //if http connexion responsecode=401 => start login activity again
            if (responsecode == 401) {
                Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(i);
                Toast.makeText(getApplicationContext(), getString(R.string.Sync_failed)+" "+ getString(R.string.connectplz), Toast.LENGTH_LONG).show();
            }
            //IF SYNC GETS 500
            if (responsecode == 500) {
                //When it gets this state means that something went wrong in server side
                Intent i = new Intent(this, ChoiceActivity.class);
                startActivity(i);
                Toast.makeText(getApplicationContext(), R.string.internal_error, Toast.LENGTH_LONG).show();
            }
        }else{
            // Offline: the record was queued, and the details screen opens as it does after a
            // success.
            snackbar = Snackbar.make(coordinatorLayout, R.string.data_saved_conx, 5000);
            View sbView = snackbar.getView();
            sbView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarGreen));
            snackbar.show();
            Intent i = new Intent(getApplicationContext(), DetailsNewPatient.class);
            i.putExtra("caller", "fromtheformActivity");
            startActivity(i);
        }
    }

    /**
     * The Task for sync new patient data to server
     */
    class SynchroNewPatientTask extends AsyncTask<Void, Void, Void> {
        /**
         * Battery level and the five impedance and phase pairs of the reading, filled in
         * doInBackground either by slicing the RFCOMM text or from the BLE static fields.
         */
        String levelBatteryBLE;
        String impedance5BLE;
        String phase5BLE;
        String impedance20BLE;
        String phase20BLE;
        String impedance50BLE;
        String phase50BLE;
        String impedance100BLE;
        String phase100BLE;
        String impedance200BLE;
        String phase200BLE;
        /**
         * Token, account email and stored reading, loaded from preferences in onPreExecute.
         */
        String token;
        String userName;
        String dataBX;
        String emailUser;
        /**
         * Initial values handed to fetchSyncResponse, which overwrites its own copies.
         */
        String responseStr;
        boolean status;
        int responseCode;
        /**
         * Weight and height as typed, read from the form in onPreExecute.
         */
        String heightNewPatient = "";
        String weightNewPatient = "";

        private SynchroNewPatientTask() {
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work. It reads the stored reading, token
            // and account, copies the form fields, which views allow only on that thread, and
            // shows the progress dialog.
            super.onPreExecute();
            dataBX = PreferencesHelper.get(getApplicationContext(), "biodydatanewpatient");
            token = PreferencesHelper.get(getApplicationContext(), "token");
            userName = PreferencesHelper.get(getApplicationContext(), "emailUser");
            //Get bithday info
            final int day = birthDatePicker.getDayOfMonth();
            int month = birthDatePicker.getMonth();
            int year = birthDatePicker.getYear();
            Calendar calendar = Calendar.getInstance();
            // Calendar takes the picker's 0-based month directly, so month index 4 and day 9
            // format as "-05-09" in the birth date.
            calendar.set(year, month, day);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            birthDate = String.valueOf(formatter.format(calendar.getTime()));
            firstName = PatientFirstName.getText().toString();
            lastName = namePatient.getText().toString();
            weightNewPatient = patientWeight.getText().toString();
            // The typed weight is saved for the details screen.
            PreferencesHelper.save(getApplicationContext(), "weighttodetails", weightNewPatient);
            heightNewPatient = height.getText().toString();
            deviceType = PreferencesHelper.get(getApplicationContext(), "deviceType");
            // Stored in the static field so onPostExecuteFn can dismiss it, including from the BLE
            // read callback.
            syncProgressDialog = new ProgressDialog(PatientFormActivity.this, R.style.AppTheme_Dark_Dialog);
            syncProgressDialog.setIndeterminate(true);
            syncProgressDialog.setMessage(getString(R.string.Synchronizing));
            syncProgressDialog.show();
            syncProgressDialog.setCancelable(false);
            syncProgressDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected Void doInBackground(Void... unused) {
            try {
                // Same language rule as onCreate: the saved code, or else the device language,
                // with "el" sent as "gr".
                language = PreferencesHelper.get(PatientFormActivity.this, "language");
                if (language.equals("")) {
                    String localeToShow = Locale.getDefault().getLanguage();
                    language = localeToShow;
                }
                if (language.equals("el")) {
                    language = "gr";
                }
                if ((deviceType != null) && !deviceType.equals("")) {

                    if (deviceType.equals("1")) {
                        // The RFCOMM text is cut at fixed offsets: character 5 is the battery
                        // level, then ten 4-character fields from index 9 to 48 alternate
                        // impedance and phase. A reading shorter than 49 characters throws here,
                        // the catch logs it and no request is made.
                        levelBatteryBLE = dataBX.substring(5, 6);
                        impedance5BLE = dataBX.substring(9, 13);
                        phase5BLE = dataBX.substring(13, 17);
                        impedance20BLE = dataBX.substring(17, 21);
                        phase20BLE = dataBX.substring(21, 25);
                        impedance50BLE = dataBX.substring(25, 29);
                        phase50BLE = dataBX.substring(29, 33);
                        impedance100BLE = dataBX.substring(33, 37);
                        phase100BLE = dataBX.substring(37, 41);
                        impedance200BLE = dataBX.substring(41, 45);
                        phase200BLE = dataBX.substring(45, 49);
                        fetchSyncResponse(birthDate,
                                firstName,
                                lastName,
                                gender,
                                athletic,
                                token,
                                userName,
                                levelBatteryBLE,
                                impedance5BLE,
                                phase5BLE,
                                impedance20BLE,
                                phase20BLE,
                                impedance50BLE,
                                phase50BLE,
                                impedance100BLE,
                                phase100BLE,
                                impedance200BLE,
                                phase200BLE,
                                dataBX,
                                responseStr,
                                responseCode,
                                status,
                                emailUser,
                                idMesure,
                                weightNewPatient,
                                heightNewPatient);
                    } else if (deviceType.equals("0")) {
                        Log.d(TAG, "saveNewPatient1: " + saveNewPatient);
                        // The BLE read result arrives through this callback. saveNewPatient lets
                        // only its first run upload, and only when the notification counter is
                        // exactly 11.
                        PatientFormActivity.this.readCharcterestic(() -> {
                            Log.d(TAG, "saveNewPatient: " + saveNewPatient);
                            if (saveNewPatient) {
                                saveNewPatient = false;
                                if (BioManagerBleService.notifyTime == 11) {
                                    // Values read over BLE sit in static fields reached through
                                    // the class name and are copied into this task.
                                    levelBatteryBLE = PatientFormActivity.levelBatteryBLE;
                                    impedance5BLE = PatientFormActivity.impedance5BLE;
                                    phase5BLE = PatientFormActivity.phase5BLE;
                                    impedance20BLE = PatientFormActivity.impedance20BLE;
                                    phase20BLE = PatientFormActivity.phase20BLE;
                                    impedance50BLE = PatientFormActivity.impedance50BLE;
                                    phase50BLE = PatientFormActivity.phase50BLE;
                                    impedance100BLE = PatientFormActivity.impedance100BLE;
                                    phase100BLE = PatientFormActivity.phase100BLE;
                                    impedance200BLE = PatientFormActivity.impedance200BLE;
                                    phase200BLE = PatientFormActivity.phase200BLE;
                                    // The values are also joined into one text with a fixed prefix
                                    // and suffix and stored under the key the RFCOMM path fills,
                                    // next to one preference per value.
                                    dataBX = "/XPERT01" + PatientFormActivity.levelBatteryBLE + " 66" +
                                            PatientFormActivity.impedance5BLE + PatientFormActivity.phase5BLE +
                                            PatientFormActivity.impedance20BLE + PatientFormActivity.phase20BLE +
                                            PatientFormActivity.impedance50BLE + PatientFormActivity.phase50BLE +
                                            PatientFormActivity.impedance100BLE + PatientFormActivity.phase100BLE +
                                            PatientFormActivity.impedance200BLE + PatientFormActivity.phase200BLE + "R";
                                    //Save the values of biodata
                                    PreferencesHelper.save(getApplicationContext(), "biodydatanewpatient", dataBX);
                                    PreferencesHelper.save(getApplicationContext(), "levelBatteryBLE_NewP_Form", levelBatteryBLE);
                                    PreferencesHelper.save(getApplicationContext(), "impedance5BLE_NewP_Form", impedance5BLE);
                                    PreferencesHelper.save(getApplicationContext(), "phase5BLE_NewP_Form", phase5BLE);
                                    PreferencesHelper.save(getApplicationContext(), "impedance20BLE_NewP_Form", impedance20BLE);
                                    PreferencesHelper.save(getApplicationContext(), "phase20BLE_NewP_Form", phase20BLE);
                                    PreferencesHelper.save(getApplicationContext(), "impedance50BLE_NewP_Form", impedance50BLE);
                                    PreferencesHelper.save(getApplicationContext(), "phase50BLE_NewP_Form", phase50BLE);
                                    PreferencesHelper.save(getApplicationContext(), "impedance100BLE_NewP_Form", impedance100BLE);
                                    PreferencesHelper.save(getApplicationContext(), "phase100BLE_NewP_Form", phase100BLE);
                                    PreferencesHelper.save(getApplicationContext(), "impedance200BLE_NewP_Form", impedance200BLE);
                                    PreferencesHelper.save(getApplicationContext(), "phase200BLE_NewP_Form", phase200BLE);
                                    // Runs on the thread that called the callback, so the request
                                    // stays off the UI thread only if that thread is not the UI
                                    // thread.
                                    fetchSyncResponse(birthDate,
                                            firstName,
                                            lastName,
                                            gender,
                                            athletic,
                                            token,
                                            userName,
                                            levelBatteryBLE,
                                            impedance5BLE,
                                            phase5BLE,
                                            impedance20BLE,
                                            phase20BLE,
                                            impedance50BLE,
                                            phase50BLE,
                                            impedance100BLE,
                                            phase100BLE,
                                            impedance200BLE,
                                            phase200BLE,
                                            dataBX,
                                            responseStr,
                                            responseCode,
                                            status,
                                            emailUser,
                                            idMesure,
                                            weightNewPatient,
                                            heightNewPatient);

                                    //Run the post-sync handling on the UI thread once the task has finished
                                    PatientFormActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Posted to the UI thread, and runs only if the task
                                            // status is already FINISHED, because the BLE kind's
                                            // onPostExecute does nothing.
                                            if (SynchroNewPatientTask.this.getStatus() == AsyncTask.Status.FINISHED) {
                                                onPostExecuteFn(syncProgressDialog);
                                                BioManagerBleService.notifyTime = 0;
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            } catch (Exception e) {
                // Any failure, such as a short reading or a missing preference, is only logged.
                Log.i("Excption", e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            super.onPostExecute(args);
            // Only the RFCOMM kind finishes here; the BLE kind finishes from the read callback
            // above.
            if ((deviceType != null) && !deviceType.equals("")) {
                if (deviceType.equals("1")) {
                    onPostExecuteFn(syncProgressDialog);
                }
            }
        }

        //This method allows to check if the user has an internet connexion or not
        private boolean isNetworkAvailable() {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // True only when an active network exists and reports itself connected.
            return activeNetworkInfo != null ? activeNetworkInfo.isConnected() : false;
        }
    }

    /**
     * Builds the patient part of a new-patient record from the form, without battery level,
     * impedance, phase or received data. It returns the record as JSON text, or an empty string if
     * building fails. It also saves the birth date, full name and weight to preferences. Unlike
     * fetchSyncResponse, the cup size goes in exactly as chosen, "E+" included.
     */
    public String sendHalfObject() {
        String jsonText = "";
        try {
            final int day = birthDatePicker.getDayOfMonth();
            int month = birthDatePicker.getMonth();
            int year = birthDatePicker.getYear();
            Calendar calendar = Calendar.getInstance();
            // The picker's 0-based month goes straight into Calendar, as in SynchroNewPatientTask.
            calendar.set(year, month, day);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            birthDate = String.valueOf(formatter.format(calendar.getTime()));
            PreferencesHelper.save(getApplicationContext(), "birthdaytoBluetooth", birthDate);
            firstName = PatientFirstName.getText().toString();
            lastName = namePatient.getText().toString();
            PreferencesHelper.save(getApplicationContext(), "fullnametoBluetooth", firstName + " " + lastName);
            //Save the weight for the details screen
            String weightFloat = patientWeight.getText().toString();
            PreferencesHelper.save(getApplicationContext(), "weighttodetails", weightFloat);
            String heightFloat = height.getText().toString();

            JSONObject reqObject = new JSONObject();
            /**< NEW PATIENT PRIMARY KEY >**/
            //Patient
            JSONObject newPatient = new JSONObject();
            newPatient.put("birthDate", birthDate);
            newPatient.put("firstName", firstName);
            newPatient.put("lastName", lastName);
            newPatient.put("gender", gender);
            newPatient.put("athletic", athletic);
            reqObject.put("newPatient", newPatient);
            reqObject.put("patientId", 0);
            // A null value removes the key, as in fetchSyncResponse.
            reqObject.put("patientName", null);
            reqObject.put("groupName", null);
            /**< MEASURE SAVE >**/
            Calendar nowCalendar = Calendar.getInstance();
            SimpleDateFormat deviceDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String date = deviceDateFormatter.format(nowCalendar.getTime());
            // deviceDate is the time the partial record was built.
            reqObject.put("deviceDate", date);
            reqObject.put("weight", weightFloat);
            reqObject.put("appName", "BiodyManagerAndroid");
            reqObject.put("appVersion", "2.1.1");
            reqObject.put("physicalActivity", physicalActivityPatient);
            /**< FOREIGN KEY MEASUREMENT >**/
            JSONObject measurement = new JSONObject();
            measurement.put("measurementId", 0);
            measurement.put("patientId", 0);
            measurement.put("height", heightFloat);
            measurement.put("cupSize", cupsizePatient);
            measurement.put("weight", weightFloat);
            /**< END MEASURE SAVE >**/
            reqObject.put("measurement", measurement);
            jsonText = reqObject.toString();
        } catch (Exception e) {e.printStackTrace();}
        return jsonText;
    }

    //Handles the results of the bluetooth enable and discoverable requests
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A granted enable request with kind "1" saved registers the discovery receiver, starts
        // discovery, asks for discoverability and opens a listening socket; onDestroy unregisters
        // the receiver. A refused request only shows a snackbar.
        switch (requestCode) {
            case ENABLE_BT_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    snackbar = Snackbar.make(coordinatorLayout,
                            getString(R.string.Blue_is_enabled) + getString(R.string.Scanning), Snackbar.LENGTH_LONG);
                    View sbView = snackbar.getView();
                    sbView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarBlack));
                    snackbar.show();
                    /**START DISCOVER DEVICES FOR SPP*/
                    String deviceType = PreferencesHelper.get(getApplicationContext(), "deviceType");
                    if ((deviceType != null) && !deviceType.equals("")) {
                        if (deviceType.equals("1")) {
                            IntentFilter discoveryFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                            discoveryFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                            // Both found and finished broadcasts go to broadcastReceiver, which
                            // fills the device list and connects.
                            registerReceiver(broadcastReceiver, discoveryFilter);
                            discoverDevices();
                            makeDiscoverable();
                            //start listening so other devices can send messages to this one
                            ListeningThread listeningThread = new ListeningThread();
                            // Accepts one incoming connection and stops, see ListeningThread.
                            listeningThread.start();
                        }
                    }
                    //END DISCOVER

                } else {
                    snackbar = Snackbar.make(coordinatorLayout, R.string.Blue_not_enabled, Snackbar.LENGTH_LONG);
                    View sbView = snackbar.getView();
                    sbView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarBlack));
                    snackbar.show();
                }
                break;
            case DISCOVERABLE_BT_REQUEST_CODE:
                // For the discoverable request Android returns the granted duration as the result
                // code, so 300 means the request was granted as asked.
                if (resultCode == DISCOVERABLE_DURATION) {

                    snackbar = Snackbar.make(coordinatorLayout, R.string.Device_descov, Snackbar.LENGTH_LONG);
                    View sbView = snackbar.getView();
                    sbView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarBlack));
                    snackbar.show();
                } else {
                    snackbar = Snackbar.make(coordinatorLayout, R.string.Fail_enable_dis, Snackbar.LENGTH_LONG);
                    View sbView = snackbar.getView();
                    sbView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarBlack));
                    snackbar.show();
                }
                break;
        }
    }

    @Override
    protected void discoverDevices() {
        // startDiscovery returns false when discovery cannot start, for example while Bluetooth is
        // off.
        if (bluetoothAdapter.startDiscovery()) {
            snackbar = Snackbar.make(coordinatorLayout, R.string.Discovering, Snackbar.LENGTH_LONG);
            View sbView = snackbar.getView();
            sbView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarBlack));
            snackbar.show();
        } else {
            snackbar = Snackbar.make(coordinatorLayout, R.string.Discovery_failed, Snackbar.LENGTH_LONG);
            View sbView = snackbar.getView();
            sbView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarBlack));
            snackbar.show();
        }
    }

    //Thread to listen the incomming connections
    private class ListeningThread extends Thread {
        /**
         * Waits on the shared UUID for one incoming RFCOMM connection. On accepting one it shows a
         * snackbar, closes that socket and stops listening.
         */
        private final BluetoothServerSocket bluetoothServerSocket;

        public ListeningThread() {
            BluetoothServerSocket tmp = null;
            try {
                //uuid is the app's UUID string, also used by the client code
                tmp = bluetoothAdapter.listenUsingRfcommWithServiceRecord(getString(R.string.app_name), uuid);
            } catch (IOException e) {
                e.printStackTrace();
            }
            bluetoothServerSocket = tmp;
        }

        public void run() {
            BluetoothSocket bluetoothSocket = null;
            //Keep listening until exception occurs or a socket is returned
            while (true) {
                try {
                    // accept blocks until a device connects or the server socket is closed, which
                    // throws and ends the loop.
                    bluetoothSocket = bluetoothServerSocket.accept();
                } catch (IOException e) {
                    break;
                }
                //If a connection was accepted
                if (bluetoothSocket != null) {
                    //Notify the user that the connection was accepted
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            snackbar = Snackbar.make(coordinatorLayout, R.string.Connection_acc, Snackbar.LENGTH_LONG);
                            View sbView = snackbar.getView();
                            sbView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarBlack));
                            snackbar.show();
                        }
                    });
                    try {
                        // The accepted socket carries no data here; it is closed at once.
                        bluetoothSocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
            // The server socket is closed once a connection was handled or accept failed.
            cancel();
        }

        //Will cancel the listening socket and cause the thread to finish
        public void cancel() {
            try {
                bluetoothServerSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inflates the toolbar menu and sets the sync item's badge from the queue count.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Jazz up the ActionBar with the badge
        getMenuInflater().inflate(R.menu.my_toolbar, menu);
        // Red badge with the number of queued offline records, or the grey style when none are
        // queued.
        badgeCount = countMesure();
        if (badgeCount > 0) {
            ActionItemBadge.update(this, menu.findItem(R.id.action_sync_cloud), GoogleMaterial.Icon.gmd_menu, ActionItemBadge.BadgeStyles.RED, badgeCount);
        } else {
            ActionItemBadge.update(this, menu.findItem(R.id.action_sync_cloud), GoogleMaterial.Icon.gmd_menu, ActionItemBadge.BadgeStyles.GREY, Integer.MIN_VALUE);
        }
        //Update the associated menu to the current UI
        invalidateOptionsMenu();
        return true;

    }

    //This method counts the offline measures saved in the json files
    private int countMesure() {
        // Counts the entries of the user's three queue files: simple measurements, rafale
        // measurements and new patients. For example, 3, 2 and 1 entries give 6.
        int somme = 0;
        String emailUser;
        int mesureCount=0;
        int rafaleCount=0;
        int countPatient=0;
        emailUser = PreferencesHelper.get(getApplicationContext(), "emailUser");
        //FOR SIMPLE MESURES
        String data = JsonFileHelper.getData(getApplicationContext(), emailUser + ".json");
        //FOR RAFALE MESURES
        String dataRafale = JsonFileHelper.getData(getApplicationContext(), emailUser + "rafale.json");
        //FOR NEW PATIENT MESURES
        String dataNpatient = JsonFileHelper.getData(getApplicationContext(), emailUser + "newpatient.json");

        try {
            // A null file content counts as 0.
            if (data != null) {
                JSONArray jsonArray = new JSONArray(data);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // An entry without "a5" throws. In this first block that resets the total of
                    // both measurement files to 0, while the new-patient block below resets only
                    // its own count.
                    String a5 = jsonObject.getString("a5");
                    mesureCount++;
                }
                somme = mesureCount;
            }
            //FOR RAFALE MESURES
            if (dataRafale != null) {
                JSONArray jsonArray = new JSONArray(dataRafale);
                for (int j = 0; j < jsonArray.length(); j++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(j);
                    //getdata from file
                    String a5 = jsonObject.getString("a5");
                        rafaleCount ++;
                }
                somme +=rafaleCount;
            }
        } catch (Exception e) {
            e.printStackTrace();
            somme = 0;
        }
        if (dataNpatient != null) {
            try {
                JSONArray jsonArray = new JSONArray(dataNpatient);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String a5 = jsonObject.getString("a5");
                    countPatient++;
                }
            } catch (Exception e) {
                e.printStackTrace();
                countPatient = 0;
            }

        }
        // The new-patient count is added whether or not the measurement files parsed.
        somme += countPatient;
        return somme;
    }

    /**
     * The sync item opens a popup built in code whose first entry shows the queue count. Language
     * items save a code and recreate the activity, and home returns to ChoiceActivity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_sync_cloud) {
            String emailUser;
            int mesureCount=0;
            int rafaleCount=0;
            int countPatient=0;
            //Get saved mesures from json file
            emailUser = PreferencesHelper.get(getApplicationContext(), "emailUser");
            //FOR SIMPLE MESURES
            String data = JsonFileHelper.getData(getApplicationContext(), emailUser + ".json");
            //FOR RAFALE MESURES
            String dataRafale = JsonFileHelper.getData(getApplicationContext(), emailUser + "rafale.json");
            //FOR NEW PATIENT MESURES
            String dataNpatient = JsonFileHelper.getData(getApplicationContext(), emailUser + "newpatient.json");

            // Same counting as countMesure. A failure resets both measurement counts together, and
            // they stay separate from the new-patient count for the sync test.
            try {
                if(data!=null) {
                    JSONArray jsonArray = new JSONArray(data);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String a5 = jsonObject.getString("a5");
                        mesureCount++;
                    }
                }
                //FOR RAFALE MESURES
                if (dataRafale != null) {
                    JSONArray jsonArray = new JSONArray(dataRafale);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String a5 = jsonObject.getString("a5");
                        rafaleCount++;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                mesureCount = 0;
                rafaleCount = 0;
            }
            if (dataNpatient != null) {
                try {
                    JSONArray jsonArray = new JSONArray(dataNpatient);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String a5 = jsonObject.getString("a5");
                        countPatient++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    countPatient = 0;
                }

            }
            int countMesure = mesureCount+rafaleCount;
            int count=countMesure+countPatient;
            // Final copies so that the popup listener can read the counts.
            final int finalCountMesure = countMesure;
            final int finalCountPatient = countPatient;

            View menuItemView = findViewById(R.id.action_sync_cloud);
            PopupMenu popup = new PopupMenu(PatientFormActivity.this, menuItemView);
            //Add elements with Ids,groupdId and Itemnames
            popup.getMenu().add(1, R.id.action_Syncoffline, 1, getString(R.string.action_Syncoffline) + " (" + count + ")");
            // The queue entry above carries the count in its label, for example "(4)".
            popup.getMenu().add(1, R.id.action_settings, 2, R.string.settings);
            popup.getMenu().add(1, R.id.action_help, 3, R.string.Helpmenu);
            popup.getMenu().add(1, R.id.action_contact, 4, R.string.action_contact);
            popup.getMenu().add(1, R.id.action_logout, 5, R.string.action_logout);
            popup.show();
            // Popup clicks: offline sync needs a network, a saved token and at least one queued
            // record. Contact opens a browser page when online, logout asks first, settings
            // requests location permission and opens the device-kind choice, and help shows the
            // help dialog.
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.action_Syncoffline && isNetworkAvailable()) {
                            //Get the saved token
                            token = PreferencesHelper.get(getApplicationContext(), "token");
                            //Prevent connexion when value is empty string
                            if (!token.equals("") && (token != null)) {
                                //Sync only when offline measures exist
                                if((finalCountMesure +finalCountPatient)>0) {new AsyncOfflines(PatientFormActivity.this).execute(token);
                                }else{
                                    // No queued records, so nothing is sent.
                                    snackbar = Snackbar.make(coordinatorLayout, R.string.no_mes_tosent, Snackbar.LENGTH_LONG);
                                    View sbView = snackbar.getView();
                                    sbView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                                    snackbar.show();
                                }
                            } else {
                                snackbar = Snackbar.make(coordinatorLayout, R.string.connectplz, Snackbar.LENGTH_LONG);
                                View sbView = snackbar.getView();
                                sbView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                                snackbar.show();
                            }
                        } else if (item.getItemId() == R.id.action_Syncoffline && isNetworkAvailable() != true) {
                            // Offline: syncing is refused with a message.
                            snackbar = Snackbar.make(coordinatorLayout, R.string.Con_to_sync, Snackbar.LENGTH_LONG);
                            View sbView = snackbar.getView();
                            sbView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                            snackbar.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        snackbar = Snackbar.make(coordinatorLayout, R.string.Sync_failed, Snackbar.LENGTH_LONG);
                        View sbView = snackbar.getView();
                        sbView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                        snackbar.show();
                    }
                    //click on contact us link
                    if (item.getItemId() == R.id.action_contact && isNetworkAvailable()) {
                        // Opens the contact page in a browser.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.contact.example/nous-contacter/"));
                        startActivity(browserIntent);
                        //throw problems of no internet connexion
                    } else if (item.getItemId() == R.id.action_contact && !isNetworkAvailable()) {
                        snackbar = Snackbar.make(coordinatorLayout, R.string.Tsck_off, Snackbar.LENGTH_LONG);
                        View sbView = snackbar.getView();
                        sbView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                        snackbar.show();
                    }
                    /**LOGOUT******/
                    if (item.getItemId() == R.id.action_logout) {
                        //pop up alert dialog to ask user if he really want to exit app
                        new AlertDialog.Builder(PatientFormActivity.this)
                                .setMessage(R.string.exit_application)
                                .setPositiveButton(R.string.exit_application_yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //Clear the user session data
                                        PreferencesHelper.save(getApplicationContext(), "token", "");
                                        // Clearing the token and account email ends the session;
                                        // the activity then closes and the login screen opens.
                                        PreferencesHelper.save(getApplicationContext(), "emailUser", "");
                                        PreferencesHelper.save(getApplicationContext(), "weightPatient", "");
                                        PreferencesHelper.save(getApplicationContext(), "idPatient", "");
                                        PreferencesHelper.save(getApplicationContext(), "patientName", "");
                                        PreferencesHelper.save(getApplicationContext(), "isConnected", "");
                                        PatientFormActivity.this.finish();
                                        Intent intent = new Intent(PatientFormActivity.this, LoginActivity.class);
                                        startActivity(intent);

                                    }
                                }).setNegativeButton(R.string.exit_application_no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).show();
                    }
                    // selectDeviceType comes from BleActivity and receives the kind saved now.
                    if (item.getItemId() == R.id.action_settings) {
                        //Request the location permission, then let the user choose the device type
                        ActivityCompat.requestPermissions(PatientFormActivity.this,
                                new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
                        String deviceType = PreferencesHelper.get(getApplicationContext(), "deviceType");
                        selectDeviceType(deviceType);
                    }
                    if (item.getItemId() == R.id.action_help) {
                        DialogFragment help = new DialogHelperClass();
                        help.show(getSupportFragmentManager(), "HelpDialog");
                    }
                    popup.dismiss();
                    return true;
                }
            });
        }
        // Each language item saves its code and recreates the activity through restartInLocale,
        // and onCreate then applies the saved code. For French, English, Spanish and Dutch the
        // activity lists are also reloaded.
        if (item.getItemId() == R.id.action_langagefract) {
            PreferencesHelper.save(PatientFormActivity.this, "language", "fr");
            restartInLocale(LanguageHelper.changeLocal(getBaseContext(), "fr"));
            //Reload the spinner list in the new language
            SpinnerListTask jsonPreferenceTask = new SpinnerListTask();
            jsonPreferenceTask.execute();
        }
        if (item.getItemId() == R.id.action_langageenact) {
            PreferencesHelper.save(PatientFormActivity.this, "language", "en");
            restartInLocale(LanguageHelper.changeLocal(getBaseContext(), "en"));
            //Reload the spinner list in the new language
            SpinnerListTask jsonPreferenceTask = new SpinnerListTask();
            jsonPreferenceTask.execute();
        }
        if (id == R.id.action_langagees) {
            PreferencesHelper.save(PatientFormActivity.this, "language", "es");
            restartInLocale(LanguageHelper.changeLocal(getBaseContext(), "es"));
            //Reload the spinner list in the new language
            SpinnerListTask jsonPreferenceTask = new SpinnerListTask();
            jsonPreferenceTask.execute();
        }
        if (id == R.id.action_langagenl) {
            PreferencesHelper.save(PatientFormActivity.this, "language", "nl");
            restartInLocale(LanguageHelper.changeLocal(getBaseContext(), "nl"));
            //Reload the spinner list in the new language
            SpinnerListTask jsonPreferenceTask = new SpinnerListTask();
            jsonPreferenceTask.execute();
        }
        if (id == R.id.action_langagede) {
            PreferencesHelper.save(PatientFormActivity.this, "language", "de");
            restartInLocale(LanguageHelper.changeLocal(getBaseContext(), "de"));
        }
        if (id == R.id.action_langageel) {
            // "el" is stored while the locale gets "gr"; code that reads the preference maps "el"
            // to "gr" itself.
            PreferencesHelper.save(PatientFormActivity.this, "language", "el");
            restartInLocale(LanguageHelper.changeLocal(getBaseContext(), "gr"));
        }
        if (item.getItemId() == R.id.action_langagestr) {
            PreferencesHelper.save(PatientFormActivity.this, "language", "tr");
            restartInLocale(LanguageHelper.changeLocal(getBaseContext(), "tr"));

        }
        if (item.getItemId() == R.id.action_langageit) {
            PreferencesHelper.save(PatientFormActivity.this, "language", "it");
            restartInLocale(LanguageHelper.changeLocal(getBaseContext(), "it"));

        }
        if (item.getItemId() == R.id.action_langagepl) {
            PreferencesHelper.save(PatientFormActivity.this, "language", "pl");
            restartInLocale(LanguageHelper.changeLocal(getBaseContext(), "pl"));

        }
        // Home opens ChoiceActivity; super still receives every item.
        if (item.getItemId() == android.R.id.home) {
            startActivity(new Intent(getApplicationContext(), ChoiceActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    //This method allows to check if the user has an internet connexion or not
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null ? activeNetworkInfo.isConnected() : false;
    }

    private void restartInLocale(Locale locale) {
        // Sets the default locale and the resource configuration, then recreate() rebuilds the
        // activity so onCreate applies the saved language.
        Locale.setDefault(locale);
        Resources resources = getBaseContext().getResources();
        Configuration configuration = resources.getConfiguration();
        // API 17 and later set the locale and layout direction on the configuration; older
        // versions assign the locale field and update the resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale);
            configuration.setLayoutDirection(locale);
            getBaseContext().createConfigurationContext(configuration);
        } else {
            configuration.locale = locale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        this.recreate();
    }

    /**************INTERNET CHECK USING BROADCAST**************************/
    @Override
    protected void onResume() {
        super.onResume();
        // Registered at every resume. onStop unregisters it and catches the
        // IllegalArgumentException thrown when it is not registered.
        registerInternetCheckReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onStop() {
        super.onStop();
        //After syncBtn is clicked this param is initialised
        patientFormActSyncBtn = false;
        patientFormActivityActive = false;
        try {
            unregisterReceiver(internetBroadcastReceiver);
        } catch (IllegalArgumentException e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping the subscriptions keeps detection and connection emissions from reaching this
        // destroyed activity.
        syncDisposables.clear();
        try {
            // Registered only when discovery was started from onActivityResult.
            unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * BleActivity hooks; this screen takes no action on them.
     */
    @Override
    protected void onDeviceConnected() {
    }

    @Override
    protected void onDeviceDisconnected() {
    }

    @Override
    protected void onBluetoothStateChanged(boolean enabled) {
    }

    @Override
    protected void onLocationStateChanged(boolean enabled) {
    }

    @Override
    protected void onScanCompleted() {
    }

    @Override
    protected void onScanError() {
    }

    // A BroadcastReceiver that listens for wifi/internet connection changes
    public BroadcastReceiver internetBroadcastReceiver = new BroadcastReceiver() {
        // Called for Wi-Fi state and connectivity broadcasts; passes the status text on to
        // setSnackbarMessage.
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String status = getConnectivityStatusString(context);
            setSnackbarMessage(status, false);
        }
    };

    //REGISTER RECEIVER
    private void registerInternetCheckReceiver() {
        IntentFilter internetFilter = new IntentFilter();
        internetFilter.addAction("android.net.wifi.STATE_CHANGE");
        internetFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(internetBroadcastReceiver, internetFilter);
    }

    /**
     * Maps the status text to online or offline and shows the red offline bar only on a change
     * from online to offline. A second offline broadcast shows nothing, and going online only
     * rearms the bar.
     */
    private void setSnackbarMessage(String status, boolean showBar) {
        String internetStatus = "";
        if (status.equalsIgnoreCase("Wifi enabled") || status.equalsIgnoreCase("Mobile data enabled")) {
            internetStatus = "Online mode";
        } else {
            internetStatus = "Offline mode";
        }
        // Check for status and activity opened
        if (internetStatus.equalsIgnoreCase("Offline mode")) {
            if (this.internetConnected) {
                TSnackbar snackbar = TSnackbar.make(
                        coordinatorLayout,
                        R.string.Tsck_off,
                        Snackbar.LENGTH_LONG);
                snackbar.setActionTextColor(Color.WHITE);
                View snackbarView = snackbar.getView();
                snackbarView.setBackgroundColor(Color.parseColor("#ff5a5a"));
                TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);
                snackbar.show();
                this.internetConnected = false;
            }
        } else {
            if (!this.internetConnected) {
                this.internetConnected = true;
            }
        }
    }
    /**
     * *****************END INTERNET*********************
     */

    /**
     * Sync all modes of user offline mesures to server when he click on offlinebtn
     */
    public class AsyncOfflines extends AsyncTask<String, Void, Void> {
        /**
         * Uploads the user's three offline queues in order: simple and rafale measurements as form
         * posts to the measurement endpoint, then new-patient records as JSON posts. responsecode
         * summarises the two measurement phases and responsecodenp the new-patient phase, and
         * onPostExecute deletes only the files whose phase fully succeeded.
         */
        String language = "en";
        boolean status;
        int responsecode;
        int responsecodenp;
        String responseStr;
        String responseStrnp;
        ProgressDialog progressDialog;
        String emailUser;
        private Context context;
        String token;

        /**
         * context is the activity that started the task, used for dialogs, preferences, files and
         * new screens.
         */
        public AsyncOfflines(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The non-cancelable progress dialog stays until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(context, R.style.AppTheme_Dark_Dialog);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(context.getString(R.string.Synchronizing));
            progressDialog.show();
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected Void doInBackground(String... strings) {
            //ALL OFFLINE DATA
            emailUser = PreferencesHelper.get(context, "emailUser");
            //FOR SIMPLE MESURES
            String data = JsonFileHelper.getData(context, emailUser + ".json");

            HttpClient httpClient;
            HttpPost httpPost;

            // Same language rule as the other tasks: saved code, or else the device language, with
            // "el" sent as "gr".
            language = PreferencesHelper.get(context, "language");
            if (language.equals("")) {
                String localeToShow = Locale.getDefault().getLanguage();
                language = localeToShow;
            }
            if (language.equals("el")) {
                language = "gr";
            }
            if(data!=null) {
                try {
                    JSONArray jsonArray = new JSONArray(data);
                    // Each entry is posted in its own request with a new client; deviceDate is the
                    // time of this upload, not of the measurement.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        //getdata from file
                        String idMesureString = jsonObject.getString("idPatient");
                        // Each entry needs all these keys. A missing one throws, which ends the
                        // loop in the outer catch and keeps the files.
                        String patientName = jsonObject.getString("namePatient");
                        String impedance5 = jsonObject.getString("z5");
                        String phase5 = jsonObject.getString("a5");
                        String impedance20 = jsonObject.getString("z20");
                        String phase20 = jsonObject.getString("a20");
                        String impedance50 = jsonObject.getString("z50");
                        String phase50 = jsonObject.getString("a50");
                        String impedance100 = jsonObject.getString("z100");
                        String phase100 = jsonObject.getString("a100");
                        String impedance200 = jsonObject.getString("z200");
                        String phase200 = jsonObject.getString("a200");
                        String weightPatient = jsonObject.getString("weightPatient");
                        String databx = jsonObject.getString("databx");
                        //NOW get API from Jsonarray and post it on url
                        if (!idMesureString.equals(null) && !patientName.equals(null)) {

                            httpClient = new DefaultHttpClient();
                            String url = "https://service.example/%s/api/v1/newMeasurement";
                            url = String.format(url, language);
                            httpPost = new HttpPost(url);
                            try {
                                // Add data to post
                                List<NameValuePair> nameValuePairsApi = new ArrayList<NameValuePair>();
                                nameValuePairsApi.add(new BasicNameValuePair("patientId", idMesureString));
                                nameValuePairsApi.add(new BasicNameValuePair("patientName", patientName));
                                nameValuePairsApi.add(new BasicNameValuePair("z5", impedance5));
                                nameValuePairsApi.add(new BasicNameValuePair("a5", phase5));
                                nameValuePairsApi.add(new BasicNameValuePair("z20", impedance20));
                                nameValuePairsApi.add(new BasicNameValuePair("a20", phase20));
                                nameValuePairsApi.add(new BasicNameValuePair("z50", impedance50));
                                nameValuePairsApi.add(new BasicNameValuePair("a50", phase50));
                                nameValuePairsApi.add(new BasicNameValuePair("z100", impedance100));
                                nameValuePairsApi.add(new BasicNameValuePair("a100", phase100));
                                nameValuePairsApi.add(new BasicNameValuePair("z200", impedance200));
                                nameValuePairsApi.add(new BasicNameValuePair("a200", phase200));
                                Calendar calendar = Calendar.getInstance();
                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                String date = formatter.format(calendar.getTime());
                                nameValuePairsApi.add(new BasicNameValuePair("deviceDate", date));
                                nameValuePairsApi.add(new BasicNameValuePair("weight", weightPatient));
                                nameValuePairsApi.add(new BasicNameValuePair("appName", "BiodyManagerAndroid"));
                                nameValuePairsApi.add(new BasicNameValuePair("appVersion", "2.1.1"));
                                nameValuePairsApi.add(new BasicNameValuePair("dataReceived", databx));
                                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairsApi, "UTF-8"));
                                // Form posts wait up to 50 seconds for a connection; the
                                // new-patient posts below set no timeout.
                                HttpConnectionParams.setConnectionTimeout(httpPost.getParams(), 50000);
                                //Token passed to the task
                                token = strings[0];
                                httpPost.setHeader("Authorization", "Bearer " + token);
                                httpPost.setHeader("BX-Application", "OfflineAsynch");
                                //Execute HTTP Post Request
                                HttpResponse httpresponsemes = httpClient.execute(httpPost);
                                // responsecode is shared by every measurement post, simple and
                                // rafale alike. A later 200 does not overwrite an earlier failure,
                                // so it is 200 only if every post answered 200. status holds the
                                // last simple result.
                                int code = httpresponsemes.getStatusLine().getStatusCode();
                                if (responsecode == 0 || responsecode == 200) responsecode = code;
                                HttpEntity entity = httpresponsemes.getEntity();
                                responseStr = EntityUtils.toString(entity);
                                status = new Gson().fromJson(responseStr, Measurement.class).isStatus();
                            } catch (Exception e) {
                                e.printStackTrace();
                                // A post that threw keeps the files
                                if (responsecode == 0 || responsecode == 200) responsecode = -1;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // The loop stopped: the later entries stay in the files
                    if (responsecode == 0 || responsecode == 200) responsecode = -1;
                }
            }
            //FOR RAFALE MESURES
            String dataRafale = JsonFileHelper.getData(context, emailUser + "rafale.json");
            if(dataRafale!=null) {
                try {
                    JSONArray jsonArray = new JSONArray(dataRafale);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        //getdata from file
                        String idMesureString = jsonObject.getString("idPatient");
                        String patientName = jsonObject.getString("namePatient");
                        // Rafale entries carry a group name and are sent by patient name and
                        // group, without a patient id.
                        String groupName = jsonObject.getString("groupName");
                        String impedance5 = jsonObject.getString("z5");
                        String phase5 = jsonObject.getString("a5");
                        String impedance20 = jsonObject.getString("z20");
                        String phase20 = jsonObject.getString("a20");
                        String impedance50 = jsonObject.getString("z50");
                        String phase50 = jsonObject.getString("a50");
                        String impedance100 = jsonObject.getString("z100");
                        String phase100 = jsonObject.getString("a100");
                        String impedance200 = jsonObject.getString("z200");
                        String phase200 = jsonObject.getString("a200");
                        String weightPatient = jsonObject.getString("weightPatient");
                        String databx = jsonObject.getString("databx");
                        //NOW get API from Jsonarray and post it on url
                        if (!patientName.equals(null) && !patientName.equals("")) {
                            // Entries with an empty patient name are skipped without a request and
                            // leave the code unchanged.
                            httpClient = new DefaultHttpClient();
                            String url = "https://service.example/%s/api/v1/newMeasurement";
                            url = String.format(url, language);
                            httpPost = new HttpPost(url);
                            try {
                                // Add data to post
                                List<NameValuePair> nameValuePairsApi = new ArrayList<NameValuePair>();
                                nameValuePairsApi.add(new BasicNameValuePair("patientName", patientName));
                                nameValuePairsApi.add(new BasicNameValuePair("groupName", groupName));
                                nameValuePairsApi.add(new BasicNameValuePair("z5", impedance5));
                                nameValuePairsApi.add(new BasicNameValuePair("a5", phase5));
                                nameValuePairsApi.add(new BasicNameValuePair("z20", impedance20));
                                nameValuePairsApi.add(new BasicNameValuePair("a20", phase20));
                                nameValuePairsApi.add(new BasicNameValuePair("z50", impedance50));
                                nameValuePairsApi.add(new BasicNameValuePair("a50", phase50));
                                nameValuePairsApi.add(new BasicNameValuePair("z100", impedance100));
                                nameValuePairsApi.add(new BasicNameValuePair("a100", phase100));
                                nameValuePairsApi.add(new BasicNameValuePair("z200", impedance200));
                                nameValuePairsApi.add(new BasicNameValuePair("a200", phase200));
                                Calendar calendar = Calendar.getInstance();
                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                String date = formatter.format(calendar.getTime());
                                nameValuePairsApi.add(new BasicNameValuePair("deviceDate", date));
                                nameValuePairsApi.add(new BasicNameValuePair("weight", weightPatient));
                                nameValuePairsApi.add(new BasicNameValuePair("appName", "BiodyManagerAndroid"));
                                nameValuePairsApi.add(new BasicNameValuePair("appVersion", "2.1.1"));
                                nameValuePairsApi.add(new BasicNameValuePair("dataReceived", databx));
                                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairsApi, "UTF-8"));
                                HttpConnectionParams.setConnectionTimeout(httpPost.getParams(), 50000);
                                //Token passed to the task
                                token = strings[0];
                                httpPost.setHeader("Authorization", "Bearer " + token);
                                httpPost.setHeader("BX-Application", "RafaleMesure");
                                //Execute HTTP Post Request
                                HttpResponse httpresponsemes = httpClient.execute(httpPost);
                                int code = httpresponsemes.getStatusLine().getStatusCode();
                                if (responsecode == 0 || responsecode == 200) responsecode = code;
                                HttpEntity entity = httpresponsemes.getEntity();
                                responseStr = EntityUtils.toString(entity);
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

            /* !!!!!!!! --------SAVE NEW PATIENTS DATA--------------- !!!!!!!!*/
            emailUser = PreferencesHelper.get(context, "emailUser");
            // The account and language are read again for the new-patient phase.
            String dataNPatient = JsonFileHelper.getData(context, emailUser + "newpatient.json");

            language = PreferencesHelper.get(context, "language");
            if (language.equals("")) {
                String localeToShow = Locale.getDefault().getLanguage();
                language = localeToShow;
            }
            if (language.equals("el")) {
                language = "gr";
            }
            String url = "https://service.example/%s/api/v1/newPatient";
            url = String.format(url, language);
            if(dataNPatient!=null) {
                try {
                JSONArray jsonArray = new JSONArray(dataNPatient);
                // Stored records are posted unchanged, one request each. A later 200 does not
                // overwrite an earlier failure. An exception ends the loop, leaving later records
                // unsent, and marks the phase failed, so the file is kept.
                for (int i = 0; i < jsonArray.length(); i++) {
                    //To send the json object in the other side of the request, change it to a String
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    // The stored record is sent as queued, including its queuing time as
                    // deviceDate.
                    String jsonString = jsonObject.toString();
                    httpClient = new DefaultHttpClient();
                    httpPost = new HttpPost(url);
                    httpPost.setEntity(new StringEntity(jsonString, "UTF-8"));
                    //Token passed to the task
                    token = strings[0];
                    httpPost.setHeader("Authorization", "Bearer " + token);
                    // Same headers as the upload in fetchSyncResponse, so the server handles
                    // queued and direct records alike.
                    httpPost.setHeader("BX-Application", "NewPatient");
                    httpPost.setHeader("Content-Type", "application/json");
                    //Execute HTTP Post Request
                    HttpResponse httpresponse = httpClient.execute(httpPost);
                    int code = httpresponse.getStatusLine().getStatusCode();
                    if (responsecodenp == 0 || responsecodenp == 200) responsecodenp = code;
                    HttpEntity entity = httpresponse.getEntity();
                    responseStrnp = EntityUtils.toString(entity);

                }
            } catch (Exception e) {
                e.printStackTrace();
                if (responsecodenp == 0 || responsecodenp == 200) responsecodenp = -1;
            }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            super.onPostExecute(args);
            //Update the associated menu to the current UI
            progressDialog.dismiss();
            // Requests a menu rebuild so that the badge count is recomputed.
            invalidateOptionsMenu();
            // A file is deleted only when every post of its phase answered 200 (a failure, or -1
            // for a post that threw, is kept). Both codes start at 0 and stay 0 for a queue that
            // was absent or empty, so with no new patients queued, a 200 on measurements deletes
            // only the measurement files.
            if (responsecode == 200 && responsecodenp == 200) {
                // With both phases at 200, the success toast shows here and once more for each
                // phase below, three times in all.
                Toast.makeText(context, context.getString(R.string.Sync_Success), Toast.LENGTH_LONG).show();
                //Effacement files
                emailUser = PreferencesHelper.get(context, "emailUser");
                FileHelper.deleteFile(context, emailUser + ".json");
                FileHelper.deleteFile(context, emailUser + "rafale.json");
                FileHelper.deleteFile(context, emailUser + "newpatient.json");
            } else if (responsecode == 200 && responsecodenp != 200) {
                //Effacement file of mesures
                FileHelper.deleteFile(context, emailUser + ".json");
                // emailUser still holds the value read in doInBackground here.
                FileHelper.deleteFile(context, emailUser + "rafale.json");
            } else if (responsecode != 200 && responsecodenp == 200) {
                //Effacement file of Newpatient
                FileHelper.deleteFile(context, emailUser + "newpatient.json");
            }
            if (responsecode == 200) {
                Toast.makeText(context, context.getString(R.string.Sync_Success), Toast.LENGTH_LONG).show();
            }
            if (responsecodenp == 200) {
                Toast.makeText(context, context.getString(R.string.Sync_Success), Toast.LENGTH_LONG).show();
            }
            if (responsecode == 401 || responsecodenp == 401) {
                // An authorization failure in either phase opens the login screen; a server error
                // in either also opens it, with a different toast.
                Intent intent = new Intent(context, LoginActivity.class);
                context.startActivity(intent);
                Toast.makeText(context, context.getString(R.string.Sync_failed)+" "+ context.getString(R.string.connectplz), Toast.LENGTH_LONG).show();
            }
            if (responsecode == 500 || responsecodenp == 500) {
                Intent intent = new Intent(context, LoginActivity.class);
                context.startActivity(intent);
                Toast.makeText(context, context.getString(R.string.internal_error), Toast.LENGTH_LONG).show();

            }
        }

    }

    /**
     * Loads the physical activity lists of the sport spinner, from the server or from the cached file
     * **/
    private class SpinnerListTask extends AsyncTask<Void,Void,Void> {
        /**
         * Fills the two sport lists. Online it downloads the activity list, caches it as
         * spinner.json and parses it. Offline it parses the cache and, if that fails, uses five
         * built-in entries per list. An online request that throws leaves the lists without the
         * built-in entries.
         */
        String token;
        String userName;
        ProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            token = PreferencesHelper.get(getApplicationContext(), "token");
            userName = PreferencesHelper.get(getApplicationContext(), "emailUser");
            // New lists are made on every run, so adapters built earlier keep the old ones.
            dataAthlet = new ArrayList<>();
            dataNotAthlet = new ArrayList<>();
        }
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                if (isNetworkAvailable()) {
                    language = PreferencesHelper.get(PatientFormActivity.this, "language");
                    if (language.equals("")) {
                        String localeToShow = Locale.getDefault().getLanguage();
                        language = localeToShow;
                    }
                    if (language.equals("el")) {
                        language = "gr";
                    }
                    HttpClient httpClient = new DefaultHttpClient();
                    String url = "https://service.example/%s/api/v1/physicalActivities";
                    url = String.format(url, language);
                    // The token travels as a bearer header, and the language picks the translated
                    // list.
                    HttpGet httpGet = new HttpGet(url);
                    httpGet.setHeader("Authorization","Bearer " + token);
                    httpGet.setHeader("BX-Application", "spinnerList");
                    //Execute HTTP Get Request
                    HttpResponse httpresponse = httpClient.execute(httpGet);
                    //Get json spinner and save it to internal storage
                    HttpEntity sportentity = httpresponse.getEntity();
                    if(sportentity != null) {
                        String spinnerJson = EntityUtils.toString(sportentity);
                        //Save json locally in spinner.json file
                        JsonFileHelper.saveData(getApplicationContext(), spinnerJson, "spinner.json");

                        // Gson maps each server entry to a SpinnerAthlet, whose athleticName and
                        // name go to the same position in the two lists.
                        Collection<SpinnerAthlet> sportList = new Gson().fromJson(spinnerJson, new TypeToken<Collection<SpinnerAthlet>>(){}.getType());
                        data = new ArrayList<>(sportList);
                        for (int i = 0; i < data.size(); i++) {
                            dataAthlet.add(i, data.get(i).getAthleticName());
                            dataNotAthlet.add(i, data.get(i).getName());
                        }
                    }
                }else if (!isNetworkAvailable()) {
                    //IF OFFLINE GET CACHE SPINNER JSON FILE
                    try {
                        String data = JsonFileHelper.getData(getApplicationContext(),"spinner.json");
                        // The cache is the last downloaded answer; each entry needs "name" and
                        // "athleticName".
                        JSONArray jsonArray = new JSONArray(data);

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            String name = jsonObject.getString("name");
                            String athleticName = jsonObject.getString("athleticName");

                            dataAthlet.add(i, athleticName);
                            dataNotAthlet.add(i, name);
                        }
                    }catch(Exception e){
                        //Fall back to the built-in lists
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The built-in entries are added on the UI thread.
                                dataAthlet.add(0, getString(R.string.Very_weak));
                                dataAthlet.add(1, getString(R.string.weak));
                                dataAthlet.add(2, getString(R.string.avg));
                                dataAthlet.add(3, getString(R.string.Strong));
                                dataAthlet.add(4, getString(R.string.very_strong));
                                dataNotAthlet.add(0, getString(R.string.lg_tr));
                                dataNotAthlet.add(1, getString(R.string.avg2));
                                dataNotAthlet.add(2, getString(R.string.intens_v));
                                dataNotAthlet.add(3, getString(R.string.compt_ion));
                                dataNotAthlet.add(4, getString(R.string.high_lv_compt));
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void args) {
            super.onPostExecute(args);
        }
        //This method allows to check if the user has an internet connexion or not
        private boolean isNetworkAvailable() {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null ? activeNetworkInfo.isConnected() : false;
        }
    }

    /**
     * Back does nothing on this screen; leaving goes through the home button or the menu.
     */
    @Override
    public void onBackPressed() {
    }

    //Help dialog about the physical activity choice
    @SuppressLint("ValidFragment")
    public static class SportDialogHelper extends DialogFragment {
        public SportDialogHelper newInstance() {
            SportDialogHelper sportDialogHelper = new SportDialogHelper();
            return sportDialogHelper;
        }
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Shows the physical-activity help layout; the dismiss button closes the dialog with
            // no other action.
            builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_help_sport, null))
                    // Add action buttons
                    .setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Just dismiss
                        }
                    });
            return builder.create();
        }
    }

    //General help dialog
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
            // General help layout, opened from the menu's help item; dismiss closes it.
            builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_help, null))
                    // Add action buttons
                    .setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Just dismiss
                        }
                    });
            return builder.create();
        }
    }
}
