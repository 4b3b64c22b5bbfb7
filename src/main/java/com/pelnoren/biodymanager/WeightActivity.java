/*
 * Collects a patient's weight, reads one measurement string from a Bluetooth device over classic
 * RFCOMM or BLE, and uploads both to the newMeasurement service. When the upload fails or there is
 * no network, the measurement is queued in a per-user JSON file. The Next button checks the weight
 * and then either opens BluetoothActivity to pick a device or starts a device path chosen by the
 * saved deviceType and the API level. ConnectingThread reads the classic reply, while
 * connectionThreadBleMode and connectionScenario drive the BLE scan and connect through
 * application-wide observables. Both paths end in SynchroTask, whose results reach
 * weightSyncPostExecute through preferences rather than return values. The options menu counts
 * queued items and uploads them with AsyncOfflines, and it switches the app language by saving it
 * and recreating the activity.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidadvance.topsnackbar.TSnackbar;
import com.pelnoren.biodymanager.ble.module.base.BleService;
import com.pelnoren.biodymanager.ble.module.bioManager.BioManagerBleService;
import com.pelnoren.biodymanager.ble.ui.BleActivity;
import com.pelnoren.biodymanager.ui.BaseActivity;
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
 * Extends BleActivity and calls its scan, connect and read helpers (startScan, stopScan,
 * connectToDevice, readCharcterestic). The BleActivity hooks it overrides near the end do nothing
 * here. Connection progress is followed through the BiodyManagerApplication observables instead.
 */
public class WeightActivity extends BleActivity {

   /**
    * Set to true when a sync starts from the Next button with a saved device. It is public and
    * static, so it can be seen outside this activity.
    */
   public static boolean isWeightAct =false;

    /**
     * macAddress and deviceName are read again from preferences on each Next press. language is
     * overwritten by SynchroTask.doInBackground and then used in the upload URL, so its "en"
     * default applies only until the first sync runs.
     */
    String token, deviceName, macAddress, language = "en";
    String deviceType;
    Button button;
    /**
     * The weight field. SynchroTask sends its raw text, comma included, because the validation
     * converts only a local copy.
     */
    EditText weightpatienttxt;
    /**
     * cancel and focusView are reset at the start of every Next press. Each failing validation
     * rule sets both, so the last rule that fails decides which error stays shown.
     */
    boolean cancel;
    View focusView;
    ProgressDialog receiveProgressDialog;
    private CoordinatorLayout coordinatorLayout;

    /**
     * Allows one BLE upload. It is set true in onCreate and again when a BLE sync starts, and it
     * is cleared inside the SynchroTask callback just before the values are read. Together with
     * BleService.isConnected it decides whether a connect event starts an upload.
     */
    private boolean savePatientMes = false;
    private int badgeCount;

    /**
     * Non-cancelable wait dialog shown while the device is contacted. It is dismissed by the 30000
     * ms timeout, the connect handlers, onBleCnxResponse and ConnectingThread.
     */
    private AlertDialog beforeSyncAlert;
    public final String TAG = WeightActivity.class.getSimpleName();
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Request codes matched in onActivityResult. A discoverable request reports its granted
     * duration as the result code, which is why DISCOVERABLE_DURATION is compared there.
     */
    private static final int ENABLE_BT_REQUEST_CODE = 1;
    private static final int DISCOVERABLE_BT_REQUEST_CODE = 2;
    private static final int DISCOVERABLE_DURATION = 300;
    /**
     * Static list of "name\nMAC" strings from classic discovery. broadcastReceiver adds to it and
     * connectionThreadSPPMode rebuilds it. Because it is static it outlives one instance of the
     * activity, but onCreate replaces it each time.
     */
    private static ArrayAdapter weightSPPAdapter;
    private ConnectingThread connectingThread;

    /**
     * connectionDone marks that one BLE outcome (connect, chooser, or sync over an existing link)
     * has taken over, so the other detection handler and the 30000 ms timer stand down.
     * easyConnection marks the existing-link path, so the connected-event handler in
     * connectionScenario does not start a second upload.
     */
    boolean easyConnection, connectionDone;
    /**
     * weightActSyncBtn and weightActivityActive are raised when a BLE sync starts and cleared in
     * onStop. progressDialogSync is replaced by each SynchroTask and closed by
     * weightSyncPostExecute.
     */
    public static boolean weightActSyncBtn;
    public static boolean weightActivityActive;
    public static ProgressDialog progressDialogSync;
    /**
     * Last known connectivity. It starts as online, so the offline banner appears once for each
     * drop instead of on every broadcast.
     */
    private boolean internetConnected = true;

    /**
     * Classic-discovery state. currentDeviceDetectedSPP records that the saved device was seen.
     * connectedSpp records that a socket thread was already started for this sync. detectionDone
     * records that a discovery result was already acted on. The Next button resets the last two.
     */
    private boolean currentDeviceDetectedSPP = false;
    private boolean connectedSpp = false;
    private boolean detectionDone = false;

    /**
     * The accept/decline dialog of the BLE chooser, kept in a field so its own buttons can dismiss
     * it.
     */
    private AlertDialog alert;

    /**
     * Reply of the last classic read. The ConnectingThread callback sets it, and a failed connect
     * sets it to null. The posted check in ConnectingThread.run reads it.
     */
    private String biodyString;

    // Serial port profile UUID
    private static final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Maps the active network to TYPE_WIFI (1), TYPE_MOBILE (2) or TYPE_NOT_CONNECTED (0). Both
     * "no active network" and any other network type, for example ethernet, give 0.
     */
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (null != activeNetwork) {
            if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                return TYPE_WIFI;

            if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                return TYPE_MOBILE;
        }
        return TYPE_NOT_CONNECTED;
    }

    /**
     * Plain static codes that getConnectivityStatus returns and getConnectivityStatusString
     * compares against. The three values must stay distinct, or the string mapping picks the wrong
     * text.
     */
    public static int TYPE_WIFI = 1;
    public static int TYPE_MOBILE = 2;
    public static int TYPE_NOT_CONNECTED = 0;

    /**
     * Turns the code into the exact text that setSnackbarMessage compares. While the three codes
     * keep their values, one branch always matches and the result is not null. Changing these
     * texts means changing setSnackbarMessage as well.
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
     * Accepts any run of digits, commas and dots, including the empty string. "72,5", "1.2.3" and
     * "" match, and "7a" does not, so it is looser than the Next button's own pattern.
     */
    public static boolean isValidDecimal(String number) {
        Pattern pattern = Pattern.compile("^[0-9,.]*$");
        Matcher matcher = pattern.matcher(number);
        return matcher.matches();
    }
    /**
     * Applies the saved app language, builds the form, switches Bluetooth on and wires the Next
     * button. That button runs the whole validate-then-sync flow.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // get the language from the preferences
        String language = PreferencesHelper.get(this, "language");

        // When no language is stored, the device language is saved for later reads of the
        // preference.
        if (language.equals("")) {
            // Save the default device language to the app language
            PreferencesHelper.save(this, "language", Locale.getDefault().getLanguage());
        }

        // format the language for the gr annotation as it was el
        if (language.equals("el")) {
            // Greek is mapped from el to gr here, in SynchroTask and in AsyncOfflines, so the
            // locale and the server URL both use gr.
            language = "gr";
        }

        // Get the locale of the app language
        Locale locale = LanguageHelper.changeLocal(getBaseContext(), language);

        // restart in the locale configuration of the app language
        restartInLocaleLastConf(locale);

        setContentView(R.layout.activity_weight);
        // Starts true, so the first BLE connect made from this screen may upload.
        savePatientMes = true;
        // Stays false until a BLE sync is started from the Next button.
        weightActivityActive = false;
        // Keep a global reference to this activity
        ((BiodyManagerApplication) this.getApplication()).weightActivity = WeightActivity.this;
        coordinatorLayout = findViewById(R.id.coordinatorLayoutweight);
        // The home arrow is handled in onOptionsItemSelected, which opens ChoiceActivity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.home);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        weightpatienttxt = findViewById(R.id.weightlist);
        button = findViewById(R.id.nexttodetails);
        weightpatienttxt.setError(null);
        // Replaced on every onCreate, so discovery results held by the static adapter from an
        // earlier instance are dropped.
        weightSPPAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        deviceType = PreferencesHelper.get(getApplicationContext(), "deviceType");

        // Turn Bluetooth on
        if (!bluetoothAdapter.isEnabled()) {
            // enable() turns the radio on without asking the user and returns at once, so the
            // adapter may still be off for a short while after this call.
            bluetoothAdapter.enable();
        }
        // Touching the background hides the soft keyboard. Returning true consumes the touch.
        findViewById(R.id.relativeLayout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(WeightActivity.this.getCurrentFocus().getWindowToken(),
                        InputMethodManager.RESULT_UNCHANGED_SHOWN);
                return true;
            }
        });
        // Validation runs in the order empty, pattern, range. Each failing rule sets the field
        // error and cancel, so for an invalid entry only the last failing rule's message remains.
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancel = false;
                focusView = null;
                // The text is read once here; only this local copy gets its comma converted below.
                String weight = weightpatienttxt.getText().toString();
                // Check for a valid weight.

                if (TextUtils.isEmpty(weight)) {
                    weightpatienttxt.setError(getString(R.string.error_field_required));
                    focusView = weightpatienttxt;
                    cancel = true;
                }
                // The pattern needs at least one digit, optionally followed by a comma or dot and
                // more digits. "72", "72,5" and "72." pass, while ",5" and "7,5,1" fail.
                if (!weight.matches("^[0-9]+([,.][0-9]*)?$") && !weight.isEmpty()) {
                    weightpatienttxt.setError(getString(R.string.error));
                    focusView = weightpatienttxt;
                    cancel = true;
                }
                float weightOK = 0;
                // Only text that passed the pattern is parsed, so Float.valueOf never sees a
                // letter. "72,5" becomes "72.5" and then 72.5f, and "72." parses as 72.0.
                if (!weight.isEmpty() && (weight.matches("^[0-9]+([,.][0-9]*)?$"))) {
                    weight = weight.replaceAll("\\,", ".");
                    weightOK = Float.valueOf(weight);
                }
                // The range is 14 to 250 inclusive: 14 and 250 pass, while 13.9 and 250.1 fail. An
                // empty or malformed entry keeps weightOK at 0 but is excluded here, so it shows
                // its own message instead of weight_alert.
                if ((weightOK < 14 || weightOK > 250) && !TextUtils.isEmpty(weight) && (weight.matches("^[0-9]+([,.][0-9]*)?$")) ) {
                    weightpatienttxt.setError(getString(R.string.weight_alert));
                    focusView = weightpatienttxt;
                    cancel = true;
                }
                // if one of the conditions fails you get error
                if (cancel) {
                    // focusView is non-null whenever cancel is true, because every rule sets both.
                    focusView.requestFocus();
                } else {
                    // Read fresh on each press, so a device chosen in BluetoothActivity is used
                    // when the user comes back.
                    macAddress = PreferencesHelper.get(getApplicationContext(), "macAddress");
                    deviceName = PreferencesHelper.get(getApplicationContext(), "deviceName");

                    // Location must be on before any scan starts. Otherwise the user is sent to
                    // the location settings in the else branch.
                    if (isGPSEnabled(getApplicationContext())) {

                        // With no saved device, the weight is stored and BluetoothActivity opens
                        // to pick one. The caller extra tells that screen where the request came
                        // from.
                        if (macAddress.equals("") || macAddress == null) {
                            String weightPatient = weightpatienttxt.getText().toString();
                            PreferencesHelper.save(getApplicationContext(), "weightPatient", weightPatient);
                            Intent intent = new Intent(WeightActivity.this, BluetoothActivity.class);
                            intent.putExtra("caller", "fromListPatientActivity");
                            startActivity(intent);
                        }
                        // With a saved device the form is hidden and the wait dialog shown. The
                        // timeout, a failed connect and the finished upload make relativeLayout
                        // visible again.
                        if (!macAddress.equals("")) {
                            findViewById(R.id.relativeLayout).setVisibility(View.INVISIBLE);

                            isWeightAct = true;
                            // Reset so that this press can act on a fresh discovery and open a new
                            // socket.
                            detectionDone = false;
                            connectedSpp = false;

                            AlertDialog.Builder builder = new AlertDialog.Builder(WeightActivity.this, R.style.AppTheme_Dark_Dialog);
                            builder.setCancelable(false);
                            builder.setMessage(WeightActivity.this.getResources().getString(R.string.sync_alert_text));
                            builder.create();
                            beforeSyncAlert = builder.show();

                            String weightPatient = weightpatienttxt.getText().toString();
                            // The offline queue record takes weightPatient from this preference,
                            // not from the field.
                            PreferencesHelper.save(getApplicationContext(), "weightPatient", weightPatient);
                            // Get the Bluetooth adapter.
                            try {
                                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                // On a device without Bluetooth the message is shown, and the
                                // isEnabled call below then throws into the outer catch.
                                if (bluetoothAdapter == null) {
                                    Snackbar snackbar = Snackbar
                                            .make(coordinatorLayout, R.string.Blue_non_supported, Snackbar.LENGTH_LONG);
                                    View snackbarView = snackbar.getView();
                                    snackbarView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarBlack));
                                    snackbar.show();
                                }

                                if (!bluetoothAdapter.isEnabled()) {
                                    bluetoothAdapter.enable();
                                }
                                // Below API 18 (JELLY_BEAN_MR2) the platform offers no BLE API, so
                                // the classic RFCOMM path is used whatever deviceType says.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                    android.bluetooth.BluetoothDevice bluetoothDevice =
                                            bluetoothAdapter.getRemoteDevice(macAddress);
                                    // The thread itself connects, reads the reply and posts the
                                    // follow-up (upload or press-button message). The callback
                                    // only stores the reply in biodyString.
                                    ConnectingThread connectingThread = new ConnectingThread(bluetoothDevice);
                                    connectingThread.start();
                                    connectingThread.setCallback(new BluetoothActionCallback() {
                                        @Override
                                        public boolean executeMeAfterMyAction(String string) {
                                            biodyString = string;
                                            return true;
                                        }
                                    });
                                    // sleep is static on Thread, so this pauses the calling
                                    // thread, here the main thread, for 300 ms.
                                    try {
                                        ConnectingThread.sleep(300);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    deviceType = PreferencesHelper.get(getApplicationContext(), "deviceType");
                                    macAddress = PreferencesHelper.get(getApplicationContext(), "macAddress");
                                    // "0" selects the BLE path and "1" the classic path. An empty
                                    // type opens the device picker, and any other value starts
                                    // nothing while the wait dialog stays up.
                                    if ((deviceType != null && !deviceType.equals(""))) {
                                        if (deviceType.equals("0")) {
                                            // notifyTime restarts at 0 here. SynchroTask uploads
                                            // BLE data only when it reads 11 there.
                                            BioManagerBleService.notifyTime = 0;
                                            weightActSyncBtn = true;
                                            weightActivityActive  = true;
                                            BioManagerBleService.callNotifOnce = true;
                                            savePatientMes = true;
                                            // Scans and then hands over to connectionScenario, the
                                            // device chooser or the 30000 ms timeout.
                                            connectionThreadBleMode(macAddress, deviceName);
                                        } else if (deviceType.equals("1")) {
                                            android.bluetooth.BluetoothDevice bluetoothDevice =
                                                    bluetoothAdapter.getRemoteDevice(macAddress);
                                            // Same classic start as the pre-API 18 branch above.
                                            ConnectingThread connectingThread = new ConnectingThread(bluetoothDevice);
                                            connectingThread.start();
                                            connectingThread.setCallback(new BluetoothActionCallback() {
                                                @Override
                                                public boolean executeMeAfterMyAction(String string) {
                                                    biodyString = string;
                                                    return true;
                                                }
                                            });
                                            try {
                                                ConnectingThread.sleep(300);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } else {
                                        // Type unknown: the weight is stored and the device picker
                                        // opens, while the wait dialog is still shown.
                                        PreferencesHelper.save(getApplicationContext(), "weightPatient", weightPatient);
                                        Intent intent = new Intent(WeightActivity.this, BluetoothActivity.class);
                                        intent.putExtra("caller", "fromListPatientActivity");
                                        startActivity(intent);
                                    }
                                    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                }

                            } catch (Exception e) {
                                // An exception while starting the device path is only printed. The
                                // form stays hidden and the wait dialog stays up.
                                e.printStackTrace();
                            }
                        }
                    } else {
                        //Activate GPS
                        Toast.makeText(WeightActivity.this, R.string.enable_location, Toast.LENGTH_LONG).show();
                        // The Handler is bound to the main thread. After 1000 ms it opens the
                        // location settings and asks for coarse location with the inherited
                        // request code.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                // Open Location Source Settings
                                Intent viewIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                WeightActivity.this.startActivity(viewIntent);
                                ActivityCompat.requestPermissions(WeightActivity.this,
                                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);

                            }
                        }, 1000);
                    }
                }
            }
        });
    }

    /**
     * Runs the inherited permission request and then asks for the device to be made discoverable,
     * in that order.
     */
    private void startSPPscan() {
        // 1. Permission check
        requestAppPermissionsSSP();
        // 2. Make the device discoverable
        makeDiscoverable();
    }
    /**
     * True only when an active network exists and reports connected. Uploads, the result screen
     * and the menu actions all check it.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
            = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    /**
     * Sets the locale as the default and on the resources, then recreate() rebuilds the activity.
     * The new onCreate reads the language preference again, which is why every language menu item
     * saves the preference before calling this.
     */
    private void restartInLocale(Locale locale) {
        // Set the default locale
        Locale.setDefault(locale);
        Resources resources = getBaseContext().getResources();
        Configuration configuration = resources.getConfiguration();
        // Check if the build version is at least v17
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Set the locale of the configuration to the app language
            configuration.setLocale(locale);
            // Apply the layout direction based on the language
            configuration.setLayoutDirection(locale);
            getBaseContext().createConfigurationContext(configuration);
        } else {
            // Set the language configuration if the build version is less than v17
            configuration.locale = locale;
            // Update the configuration
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        // RECREATE:
        this.recreate();
    }
    /**
     * Registers the connectivity receiver each time the screen comes to the front. onStop removes
     * it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerInternetCheckReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Both static flags are cleared whenever the screen stops being visible. unregisterReceiver
     * throws IllegalArgumentException for a receiver that is not registered, and that case is
     * ignored.
     */
    @Override
    protected void onStop() {
        super.onStop();
        weightActSyncBtn = false;
        weightActivityActive = false;
        try {
            unregisterReceiver(internetBroadcastReceiver);

        } catch (IllegalArgumentException e) {

        }
    }

    /**
     * Drops both subscriptions to the application-wide observables so they no longer reach this
     * destroyed activity, then removes the discovery receiver if it was registered.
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
     * Method to register runtime broadcast receiver to show snackbar alert for internet connection..
     */
    private void registerInternetCheckReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(internetBroadcastReceiver, intentFilter);
    }

    /**
     * Turns each connectivity or Wi-Fi state broadcast into a status text. setSnackbarMessage then
     * decides whether the banner is shown.
     */
    public BroadcastReceiver internetBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String status = getConnectivityStatusString(context);
            setSnackbarMessage(status, false);

        }
    };

    // Handles the results of the classic Bluetooth discovery.
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // At the end of a discovery run, if at least one device was listed and nothing has
            // acted yet, the presence of the saved device is recorded and the chooser logic runs
            // once. An empty result clears detectionDone, so a later run may still act.
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.d(TAG, "broadcastReceiver " + weightSPPAdapter.getCount());
                Log.d(TAG, "broadcastReceiver " + detectionDone);
                if (weightSPPAdapter.getCount() != 0 && !detectionDone) {
                    detectionDone = true;
                    Log.d(TAG, "There was at least one device detected!");
                    // The saved device is read from preferences at the moment discovery ends, so a
                    // choice stored by the chooser dialog is seen here.
                    String savedMacAddress = PreferencesHelper.get(getApplicationContext(), "macAddress");
                    String savedDeviceName = PreferencesHelper.get(getApplicationContext(), "deviceName");
                    if (adapterContainsDevice(weightSPPAdapter, savedDeviceName, savedMacAddress, sameDevice)) {
                        currentDeviceDetectedSPP = true;
                    }
                    connectionThreadSPPMode(savedMacAddress, savedDeviceName);
                } else {
                    Log.d(TAG, "No device was found!");
                    detectionDone = false;
                }
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Only devices whose name starts with "BIA" are listed; unnamed devices are
                // skipped. Each new device goes into both weightSPPAdapter and
                // BaseActivity.listItems, unless adapterContainsDevice already reports it.
                if (device.getName() != null && device.getName().startsWith("BIA")) {
                    String savedMacAddress = PreferencesHelper.get(getApplicationContext(), "macAddress");
                    String savedDeviceName = PreferencesHelper.get(getApplicationContext(), "deviceName");
                    if (weightSPPAdapter.getCount() != 0) {
                        if (!adapterContainsDevice(weightSPPAdapter, device.getName(), device.getAddress(), sameDevice)) {
                            weightSPPAdapter.add(device.getName() + "\n" + device.getAddress());
                            BaseActivity.listItems.add(device.getName() + "\n" + device.getAddress());
                        }
                    } else {
                        weightSPPAdapter.add(device.getName() + "\n" + device.getAddress());
                        BaseActivity.listItems.add(device.getName() + "\n" + device.getAddress());
                    }
                    // The connection logic runs as soon as the saved device appears, without
                    // waiting for discovery to finish. detectionDone then keeps the finish event
                    // from running it a second time.
                    if (adapterContainsDevice(weightSPPAdapter, savedDeviceName, savedMacAddress, sameDevice) && !detectionDone) {
                        currentDeviceDetectedSPP = true;
                        detectionDone = true;
                        connectionThreadSPPMode(savedMacAddress, savedDeviceName);
                    }
                }
            }
        }
    };


    /**
     * Trace: going from online to offline shows the red top banner and sets internetConnected to
     * false. Further offline broadcasts show nothing. An online broadcast only sets the flag back
     * to true, so the next drop shows the banner again.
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
                TextView textView = snackbarView.findViewById(com.androidadvance.topsnackbar.R.id.snackbar_text);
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
    /**
     * Runs after classic discovery and decides whether to connect straight to the saved device or
     * first offer the other devices found. The arguments are the saved MAC and name. The chooser
     * reads from listItems, which this method also edits.
     */
    private void connectionThreadSPPMode(String macAddress, String deviceName) {

        String currentDevice = "";
        final int[] sameDeviceCount = {0};


        // Without a complete saved device there is nothing to compare. A connect is attempted only
        // if discovery saw the saved device and no socket thread was started yet.
        if ((deviceName == null || deviceName.equals("")) || (macAddress == null || macAddress.equals(""))) {
            if (currentDeviceDetectedSPP && !connectedSpp) {
                sppConnectionScenario(macAddress);
            }
        } else {
            // Entries are compared as "name\nMAC", the same format broadcastReceiver adds.
            currentDevice = deviceName + "\n" + macAddress;
            String title[] = new String[1];
            CharSequence sequence[];
            Log.d(TAG, "connectionThreadSPPMode - currentDevice: " + currentDevice);
            for (String s : listItems) {
                if (s.equals(currentDevice)) {
                    sameDeviceCount[0]++;
                }
            }
            // Decides whether to offer other devices. With current device C: [C, D] gives
            // sameDeviceCount 1 and size 2, so the chooser is shown. [D] gives sameDeviceCount 0
            // and size 1, so it is shown. [C, C, D] gives sameDeviceCount 2 and size 3, so it is
            // shown. [C] alone, [C, C] or an empty list shows nothing and falls through to the
            // direct connect below.
            if ((sameDeviceCount[0] == 1 && listItems.size() > 1) // Check if you have detected more than one devices.
                    || (sameDeviceCount[0] == 0 && listItems.size() >= 1) // There are other devices nearby and not the previously connected.
                    || (sameDeviceCount[0] > 1 && listItems.size() > sameDeviceCount[0]) // List items contain at least one of the current device that you have previously connected.
                    ) {

                // Remove the previous device name\address from the list.
                listItems.remove(currentDevice);

                // Clean and fill the list with updated data.
                weightSPPAdapter.clear();
                // List.remove(Object) drops only the first match, so [C, C, D] becomes [C, D] and
                // a second copy of the saved device can still be offered. sequence is built after
                // the removal, so a choice index points into the same list.
                sequence = listItems.toArray(new CharSequence[listItems.size()]);
                weightSPPAdapter.addAll(sequence);

                dialogViewDevices = View.inflate(WeightActivity.this, R.layout.alert_list_devices_names, null);
                lvDevices = dialogViewDevices.findViewById(R.id.list_devices_names);
                lvDevices.setAdapter(baseAdapter);
                if (listItems.size() > 1) {
                    // The title text depends on the list size: more than one entry gives
                    // found_many_new_devices, one entry gives found_one_new_device.
                    title[0] = getResources().getString(R.string.found_many_new_devices);
                } else {
                    title[0] = getResources().getString(R.string.found_one_new_device);
                }
                // Alert user and give him the options to select a device from the list.
                View titleView = getLayoutInflater().inflate(R.layout.custom_alert_title, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(WeightActivity.this)
                        .setCustomTitle(titleView)
                        .setCancelable(false)
                        .setSingleChoiceItems(sequence, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The entry is split at its first newline: "NAME\nMAC" gives deviceName
                        // "NAME" and newMacAddress "MAC", both trimmed.
                        String deviceAndMacAddress = listItems.get(whichButton).toString();
                        String newMacAddress = deviceAndMacAddress.substring(deviceAndMacAddress.indexOf("\n") + 1).trim();
                        String deviceName = deviceAndMacAddress.substring(0, deviceAndMacAddress.indexOf("\n")).trim();


                        // With a saved device, picking a different one goes through
                        // confirmChangeDevice, whose runnable opens the socket unless one is
                        // already open. Picking the saved device again only closes the dialog.
                        // Without a saved device the pick is stored, but no connection is started.
                        if (macAddress != null && !macAddress.equals("")) {

                            Log.d(TAG, "connectionThreadSPPMode - newMacAddress " + newMacAddress);

                            if (!newMacAddress.equals(macAddress)) {
                                confirmChangeDevice(newMacAddress, deviceName, () -> {
                                    if (!connectedSpp) {
                                        sppConnectionScenario(newMacAddress);
                                    }
                                }, null);
                            }
                        } else {
                            PreferencesHelper.save(getApplicationContext(), "macAddress", newMacAddress);
                            PreferencesHelper.save(getApplicationContext(), "deviceName", deviceName);
                        }
                        dialog.dismiss();

                    }
                })
                        .setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        Log.d(TAG, "connectionThreadSPPMode - currentDeviceDetectedSPP 0: " + currentDeviceDetectedSPP);

                        // Cancel falls back to the saved device, but only if discovery actually
                        // saw it and no socket thread was started.
                        if (currentDeviceDetectedSPP) {
                            if (!connectedSpp) {
                                sppConnectionScenario(macAddress);
                            }
                        }
                    }
                });
                builder.create();
                builder.show();
            } else {

                // Check if current device detected.
                Log.d(TAG, "connectionThreadSPPMode - currentDeviceDetectedSPP 1: " + currentDeviceDetectedSPP);
                // Direct case, e.g. listItems holds only the saved device: the socket opens at
                // once without a dialog, provided the device was detected.
                if (currentDeviceDetectedSPP) {
                    // If true then start the connection scenario.
                    if (!connectedSpp) {
                        sppConnectionScenario(macAddress);
                    }
                }
            }
        }
    }
    /**
     * Opens the classic connection to the given address. connectedSpp is set first, so later FOUND
     * or FINISHED events of this sync do not start a second socket thread.
     */
    private void sppConnectionScenario(String macAddress) {
        Log.d(TAG, "connectionThreadSPPMode - sppConnectionScenario - macAddress: " + macAddress);

        connectedSpp = true;

        // getRemoteDevice only builds a handle without contacting the device. It throws
        // IllegalArgumentException for a string that is not a valid MAC address.
        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(macAddress);

        ConnectingThread connectingThread = new ConnectingThread(bluetoothDevice);
        connectingThread.start();
        connectingThread.setCallback(new BluetoothActionCallback() {
            @Override
            public boolean executeMeAfterMyAction(String string) {
                biodyString = string;
                return true;
            }
        });
        try {
            // Same 300 ms pause of the calling thread as in the Next handler.
            ConnectingThread.sleep(300);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * The detection subscriptions of the last BLE sync and the connected-event subscription of
     * the last connect attempt. Each is disposed before it is made again, and all of them when the
     * screen is destroyed.
     */
    private final CompositeDisposable bleSubscriptions = new CompositeDisposable();
    private Disposable connectionSubscription;

    /**
     * Starts a BLE scan and reacts to three outcomes: the saved device is found (connect), another
     * device is found (offer a choice), or nothing is decided within 30000 ms (give up).
     * connectionDone marks that one outcome has taken over, and each handler checks it. Each call
     * replaces the previous call's subscriptions to the application-wide observables.
     */
    private void connectionThreadBleMode(String macAddress, String deviceName) {
        // Reset before the scan starts, together with the two flags below, so the detection
        // handlers and the timer may act for this sync.
        BiodyManagerApplication.scanNotDone = false;
        connectionDone = false;
        easyConnection = false;
        // Cleared before startScan, so the chooser lists only devices seen in this scan.
        listItems.clear();

        startScan();

        // Check if current device detected.
        bleSubscriptions.clear();
        // The map step runs on the emitting thread, because observeOn comes after it, so
        // connectionScenario is called from that thread. subscribe() starts the chain, and the
        // disposable goes into bleSubscriptions.
        bleSubscriptions.add(BiodyManagerApplication.currentDeviceDetectedObservable
                .map(detected -> {
                    if (detected) {
                        ActivityManager am = (ActivityManager) getBaseContext().getSystemService(ACTIVITY_SERVICE);
                        // getRunningTasks(1) returns the front task. The handler acts only while
                        // this screen is in front, so events that arrive after the user left are
                        // ignored.
                        String actName = am.getRunningTasks(1).get(0).topActivity.getClassName();
                        if (actName.equals(WeightActivity.class.getName())) {
                            String savedMacAddress = PreferencesHelper.get(getApplicationContext(), "macAddress");
                            // With no saved device, or once another outcome has taken over, the
                            // event is passed on unchanged.
                            if (savedMacAddress == null || savedMacAddress.equals("") || connectionDone) {
                                return detected;
                            }
                            // If true then start the connection scenario.
                            connectionScenario(savedMacAddress);
                        }
                    }
                    return detected;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe());


        // Another device was seen. On the main thread, and only while this screen is in front and
        // nothing has taken over, the saved device is removed from listItems and the
        // accept/decline dialog is offered.
        bleSubscriptions.add(BiodyManagerApplication.deviceDetectedObservable
                .map(value -> {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (value) {
                                ActivityManager am = (ActivityManager) getBaseContext().getSystemService(ACTIVITY_SERVICE);
                                String currentActivity = am.getRunningTasks(1).get(0).topActivity.getClassName();
                                Log.i("CURRENT Act:value:: ", currentActivity);
                                if (currentActivity.equals(WeightActivity.class.getName())) {
                                    // Current device
                                    String macAddress = PreferencesHelper.get(getApplicationContext(), "macAddress");
                                    String deviceName = PreferencesHelper.get(getApplicationContext(), "deviceName");

                                    if (!connectionDone) {
                                        String currentDevice = deviceName + "\n" + macAddress;
                                        Log.d(TAG, "deviceDetectedObservable:currentDevice1:: " + currentDevice);
                                        // Set before the dialog opens, so the timer and the
                                        // saved-device handler stand down while the user decides.
                                        connectionDone = true;

                                        // Removes one copy of the saved device; any further copies
                                        // stay in the list.
                                        if (listItems.contains(currentDevice)) {
                                            listItems.remove(currentDevice);
                                        }

                                        // baseAdapter is emptied now and refilled only if the user
                                        // accepts.
                                        baseAdapter.clear();
                                        Log.d(TAG, "deviceDetectedObservable:listItems.size():: " + listItems.size());
                                        AlertDialog.Builder builder = new AlertDialog.Builder(WeightActivity.this);
                                        LayoutInflater inflater = getLayoutInflater();
                                        View dialogLayout = inflater.inflate(R.layout.custom_alert, null);
                                        builder.setView(dialogLayout);
                                        TextView doNotAcceptNewDevice = dialogLayout.findViewById(R.id.do_not_accept_new_device);
                                        TextView doAcceptNewDevice = dialogLayout.findViewById(R.id.do_accept_new_device);
                                        // Accept lists the remaining devices. sequence and
                                        // baseAdapter are both filled from listItems, so a choice
                                        // index matches listItems.get.
                                        doAcceptNewDevice.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                alert.dismiss();
                                                CharSequence[] sequence = listItems.toArray(new CharSequence[listItems.size()]);
                                                baseAdapter.addAll(listItems);

                                                dialogViewDevices = View.inflate(WeightActivity.this, R.layout.alert_list_devices_names, null);
                                                lvDevices = dialogViewDevices.findViewById(R.id.list_devices_names);
                                                lvDevices.setAdapter(baseAdapter);

                                                // Alert user and give him the options to select a device from the list.
                                                View titleView = inflater.inflate(R.layout.custom_alert_title, null);
                                                AlertDialog.Builder builder = new AlertDialog.Builder(WeightActivity.this)
                                                        .setCustomTitle(titleView)
                                                        .setCancelable(false)
                                                        .setSingleChoiceItems(sequence, -1, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        String deviceAndMacAddress = listItems.get(whichButton).toString();
                                                        String newMacAddress = deviceAndMacAddress.substring(deviceAndMacAddress.indexOf("\n") + 1).trim();
                                                        String deviceName = deviceAndMacAddress.substring(0, deviceAndMacAddress.indexOf("\n")).trim();


                                                        // With a saved device, a different pick replaces the
                                                        // saved MAC and name, stops the scan and connects.
                                                        // Picking the saved one again only closes the
                                                        // dialog, and connectionDone stays true, so the
                                                        // timer shows no message. Without a saved device the
                                                        // pick is stored and connected.
                                                        if (macAddress != null && !macAddress.equals("")) {

                                                            if (!newMacAddress.equals(macAddress)) {

                                                                PreferencesHelper.save(getApplicationContext(), "macAddress", newMacAddress);
                                                                PreferencesHelper.save(getApplicationContext(), "deviceName", deviceName);

                                                                // Stop the previous scan
                                                                BleActivity.stopScan();

                                                                connectionScenario(newMacAddress);


                                                            }

                                                        } else {
                                                            PreferencesHelper.save(getApplicationContext(), "macAddress", newMacAddress);
                                                            PreferencesHelper.save(getApplicationContext(), "deviceName", deviceName);
                                                            connectionScenario(newMacAddress);
                                                        }
                                                        dialog.dismiss();

                                                    }
                                                });
                                                builder.create();
                                                builder.show();
                                            }
                                        });
                                        // Decline clears connectionDone, then either syncs over
                                        // the existing BLE link or connects to the saved device.
                                        // Both paths set connectionDone again.
                                        doNotAcceptNewDevice.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                alert.dismiss();
                                                connectionDone = false;
                                                // Check if already connected by BLE.
                                                if (BleService.isConnected && savePatientMes) {
                                                    easyConnectionScenario();
                                                } else {
                                                    connectionScenario(macAddress);
                                                }

                                            }
                                        });
                                        builder.create();
                                        // The shown dialog is kept in alert so that both of its
                                        // buttons can dismiss it.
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

        // Timeout: 30000 ms after this call, if no outcome has taken over, the scan stops, the
        // wait dialog closes, the form is shown again and cnx_lost appears. A timer from an
        // earlier call is not removed and reads the same connectionDone flag when it fires.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                Log.d(TAG, "connectionDone AFTER 30000: " + connectionDone);
                if (!connectionDone) {
                    // Stop the previous scan
                    BleActivity.stopScan();
                    if (beforeSyncAlert != null) {
                        beforeSyncAlert.dismiss();

                        runOnUiThread(new Runnable() {
                            public void run() {
                                findViewById(R.id.relativeLayout).setVisibility(View.VISIBLE);
                            }
                        });
                        Toast.makeText(WeightActivity.this, R.string.cnx_lost, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }, 30000);

    }

    /**
     * Used when the BLE link is already up: it stops the scan and starts the upload directly.
     * easyConnection makes the connected-event handler of connectionScenario skip, and
     * connectionDone makes the timer and the detection handlers stand down.
     */
    private void easyConnectionScenario() {
        stopScan();

        easyConnection = true;

        Log.d(TAG, "Runnable--easyConnectionScenario " + macAddress);

        connectionDone = true;

        onBleCnxResponse(beforeSyncAlert);

    }

    /**
     * Connects to the given BLE address and then waits for the application's connected event.
     * connectionDone is set before connecting, so the 30000 ms timer and the detection handlers
     * stop acting for this sync.
     */
    private void connectionScenario(String macAddress) {
        // Stop the previous scan
        stopScan();

        connectionDone = true;

        connectToDevice(macAddress);


        // The previous subscription is disposed first, so one connect attempt has only one
        // listener.
        if (connectionSubscription != null) connectionSubscription.dispose();
        connectionSubscription = BiodyManagerApplication.deviceConnectedObservable
                .map(value -> {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (value) {
                                ActivityManager am = (ActivityManager) getBaseContext().getSystemService(ACTIVITY_SERVICE);
                                String currentActivity = am.getRunningTasks(1).get(0).topActivity.getClassName();
                                Log.i("CURRENT Act:value:: ", currentActivity);
                                if (currentActivity.equals(WeightActivity.class.getName())) {

                                    // Trace: a connected event while savePatientMes is true and
                                    // BleService.isConnected is set starts the upload. Once
                                    // SynchroTask has cleared savePatientMes, a later connected
                                    // event only closes the wait dialog and shows the form, so no
                                    // second upload starts from here.
                                    if (!easyConnection) {
                                        // Check if already connected by BLE.
                                        if (BleService.isConnected && savePatientMes) {
                                            onBleCnxResponse(beforeSyncAlert);
                                        } else {
                                            beforeSyncAlert.dismiss();
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    findViewById(R.id.relativeLayout).setVisibility(View.VISIBLE);
                                                }
                                            });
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
     * Starts the upload and closes the wait dialog. execute returns at once, so the result screen
     * follows later from SynchroTask. A null dialog is tolerated by catching NullPointerException.
     */
    private void onBleCnxResponse(AlertDialog beforeSyncAlert) {

        try {

            // BLE
            SynchroTask synchroTask = new SynchroTask();
            synchroTask.execute();

            try {
                beforeSyncAlert.dismiss();
            } catch (NullPointerException e) {
                Log.e("Press Device Button: ", "No device detected");
            }
            if (synchroTask.getStatus() == AsyncTask.Status.FINISHED) {
                weightActivityActive = false;
                BioManagerBleService.notifyTime = 0;
                if (progressDialogSync != null) {
                    progressDialogSync.dismiss();
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

    }


    /**
     * Handles the answers to the enable-Bluetooth and discoverable requests. Only an accepted
     * enable request with deviceType "1" sets up classic discovery. The receiver is registered
     * before discovery starts so that no FOUND event arrives unheard, and a ListeningThread waits
     * for incoming connections.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ENABLE_BT_REQUEST_CODE) {

            if (resultCode == RESULT_OK) {
                Snackbar snackbar = Snackbar
                        .make(coordinatorLayout, getString(R.string.Blue_is_enabled)  + getString(R.string.Scanning), Snackbar.LENGTH_LONG);
                View snackbarView = snackbar.getView();
                snackbarView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarBlack));
                snackbar.show();

                String type = PreferencesHelper.get(getApplicationContext(), "deviceType");
                if (type != null && !type.equals("")) {
                    if (type.equals("1")) {
                        IntentFilter discoveryFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                        discoveryFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                        registerReceiver(broadcastReceiver, discoveryFilter);
                        discoverDevices();
                        makeDiscoverable();

                        // Start a thread to listen for incoming connections
                        ListeningThread listeningThread = new ListeningThread();
                        listeningThread.start();
                    } else if (type.equals("0")) {

                        // BLE mode needs nothing here; its scan starts from the Next button.
                        Log.d(TAG, "onActivityResult: BLE Mode");
                    }
                }
            } else {
                Snackbar snackbar = Snackbar
                        .make(coordinatorLayout, R.string.Blue_not_enabled, Snackbar.LENGTH_LONG);
                View snackbarView = snackbar.getView();
                snackbarView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarBlack));
                snackbar.show();
            }

        } else if (requestCode == DISCOVERABLE_BT_REQUEST_CODE) {

            // A discoverable request returns the granted duration as its result code, so success
            // is tested against DISCOVERABLE_DURATION rather than RESULT_OK.
            if (resultCode == DISCOVERABLE_DURATION) {
                Snackbar snackbar = Snackbar
                        .make(coordinatorLayout, R.string.Device_descov, Snackbar.LENGTH_LONG);
                View snackbarView = snackbar.getView();
                snackbarView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarBlack));
                snackbar.show();
            } else {
                Snackbar snackbar = Snackbar
                        .make(coordinatorLayout, R.string.Fail_enable_dis, Snackbar.LENGTH_LONG);
                View snackbarView = snackbar.getView();
                snackbarView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarBlack));
                snackbar.show();
            }
        }
    }

    /**
     * This thread runs while listening for incoming connections. It behaves
     * like a server-side client. It runs until a connection is accepted
     * (or until cancelled). THIS THREAD IS USING JUST FOR BLUETOOTH ACCEPT CONNECTION
     */

    // THREAD FOR LISTENING FOR INCOMING CONNECTION
    private class ListeningThread extends Thread {
        /**
         * Created once in the constructor under the app name and the serial-port UUID. It stays
         * null if creation throws.
         */
        private final BluetoothServerSocket bluetoothServerSocket;

        public ListeningThread() {
            BluetoothServerSocket tmp = null;

            try {
                tmp = bluetoothAdapter.listenUsingRfcommWithServiceRecord(getString(R.string.app_name), uuid);
            } catch (IOException e) {
                e.printStackTrace();
            }

            bluetoothServerSocket = tmp;

        }

        // Run the encapsulating thread
        public void run() {

            BluetoothSocket bluetoothSocket = null;

            // accept blocks until a peer connects or the socket is closed, and an IOException,
            // including one caused by cancel, ends the loop. The first accepted socket is
            // announced with a snackbar and closed at once, and the loop then ends because the
            // local is no longer null.
            while (bluetoothSocket == null) {

                try {
                    bluetoothSocket = bluetoothServerSocket.accept();
                } catch (IOException e) {
                    break;
                }

                // If bluetooth socket accept any incoming connection
                if (bluetoothSocket != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Snackbar snackbar = Snackbar
                                    .make(coordinatorLayout, R.string.Connection_acc, Snackbar.LENGTH_LONG);
                            View snackbarView = snackbar.getView();
                            snackbarView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarBlack));
                            snackbar.show();
                        }
                    });
                    try {
                        bluetoothSocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }
            // The server socket is closed after the loop ends, so each thread accepts at most one
            // connection.
            cancel();
        }

        // CANCEL A LISTENING SOCKET AND TERMINATE THE THREAD
        public void cancel() {
            try {
                bluetoothServerSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }
    /**
     * startDiscovery returns at once, and results arrive later as ACTION_FOUND and
     * ACTION_DISCOVERY_FINISHED broadcasts in broadcastReceiver. false means discovery could not
     * start.
     */
    @Override
    protected void discoverDevices() {

        boolean discovering = bluetoothAdapter.startDiscovery();

        if (discovering) {
            Snackbar snackbar = Snackbar
                    .make(coordinatorLayout, R.string.Discovering, Snackbar.LENGTH_LONG);
            View snackbarView = snackbar.getView();
            snackbarView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarBlack));
            snackbar.show();
        } else {
            Snackbar snackbar = Snackbar
                    .make(coordinatorLayout, R.string.Discovery_failed, Snackbar.LENGTH_LONG);
            View snackbarView = snackbar.getView();
            snackbarView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarBlack));
            snackbar.show();
        }
    }


    /**
     * Posts one measurement to the newMeasurement endpoint. When the measurement is not accepted,
     * or there is no network, it is appended to the per-user file "<emailUser>.json" for
     * AsyncOfflines to upload later. Java passes arguments by value, so the assignments below to
     * responseStr, responseCode, status, emailUser and idMesure never reach the caller. The
     * results travel only through the preferences "statusfromweight", "responseStrfromweight",
     * "responsecodefromweight" and "idMesurefromweight", which weightSyncPostExecute reads
     * back. The URL uses the outer field language, which SynchroTask.doInBackground sets just
     * before calling this.
     */
    private void fetchWeightSyncResponse(String tokenResponse, String idPatientResponse, String patientfullname, String weightResponse,
                                        String z5Response, String a5Response, String z20Response, String a20Response,
                                        String z50Response, String a50Response, String z100Response, String a100Response,
                                        String z200Response, String a200Response, String biodyDataResponse, String responseStr, int responseCode, boolean status, String emailUser, int idMesure) {

        // The client and the post are built before the network check but used only when it passes.
        HttpClient httpclient = new DefaultHttpClient();
        String url = String.format("https://service.example/%s/api/v1/newMeasurement", language);
        HttpPost httppost = new HttpPost(url);
        // With no network the measurement goes straight to the queue in the else branch, and the
        // result preferences keep their earlier values.
        if (isNetworkAvailable()){
            try {
                List<NameValuePair> namevalpair = new ArrayList<>();
                namevalpair.add(new BasicNameValuePair("patientId", idPatientResponse));
                namevalpair.add(new BasicNameValuePair("patientName", patientfullname));
                namevalpair.add(new BasicNameValuePair("z5", z5Response));
                namevalpair.add(new BasicNameValuePair("a5", a5Response));
                namevalpair.add(new BasicNameValuePair("z20", z20Response));
                namevalpair.add(new BasicNameValuePair("a20", a20Response));
                namevalpair.add(new BasicNameValuePair("z50", z50Response));
                namevalpair.add(new BasicNameValuePair("a50", a50Response));
                namevalpair.add(new BasicNameValuePair("z100", z100Response));
                namevalpair.add(new BasicNameValuePair("a100", a100Response));
                namevalpair.add(new BasicNameValuePair("z200", z200Response));
                namevalpair.add(new BasicNameValuePair("a200", a200Response));
                // Two formats of the same moment: deviceDate with dashes is sent, and timeMesure
                // with slashes is saved in preferences.
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                SimpleDateFormat sdfd = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                String deviceDate = sdf.format(calendar.getTime());
                String timemesure = sdfd.format(calendar.getTime());
                PreferencesHelper.save(WeightActivity.this, "timeMesure", timemesure);
                namevalpair.add(new BasicNameValuePair("deviceDate", deviceDate));
                namevalpair.add(new BasicNameValuePair("weight", weightResponse));
                namevalpair.add(new BasicNameValuePair("appName", "BiodyManagerAndroid"));
                namevalpair.add(new BasicNameValuePair("appVersion", "2.1.2"));
                namevalpair.add(new BasicNameValuePair("dataReceived", biodyDataResponse));



                // Form-encoded as UTF-8, so patient names with accented letters are sent as typed.
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(namevalpair, "UTF-8");
                httppost.setEntity(entity);
                Log.d(TAG, "TEST::namevalpair:: " + namevalpair);
                Log.d(TAG, "TEST::entity:: " + entity);
                Log.d(TAG, "TEST::httppost:: " + httppost);

                // Only the connection timeout (50000 ms) is set on this post; no read timeout is
                // set here.
                HttpConnectionParams.setConnectionTimeout(httppost.getParams(), 50000);
                httppost.setHeader("Authorization", "Bearer " + tokenResponse);
                httppost.setHeader("BX-Application", "DetailsMesure");
                // A post that throws (timeout, no answer) or a body that is not a measurement
                // leaves the code at 0 or at the error code; the results below are still saved and
                // the measurement is queued.
                try {
                    HttpResponse httpresponse = httpclient.execute(httppost);

                    // The status code is read before the body is parsed, so a body that fails to
                    // parse still leaves the real code for the checks below.
                    responseCode = httpresponse.getStatusLine().getStatusCode();
                    String responseBody = EntityUtils.toString(httpresponse.getEntity());
                    // The measurement id is saved under both "idMesurePatientfromweight" and
                    // "idMesurefromweight"; weightSyncPostExecute reads the second.
                    Measurement data = new Gson().fromJson(responseBody, Measurement.class);
                    idMesure = data.getMeasurementId();
                    PreferencesHelper.save(getApplicationContext(), "idMesurePatientfromweight", String.valueOf(idMesure));
                    // status comes from the parsed body, separately from the HTTP code; both
                    // decide below whether the measurement is queued.
                    status = data.isStatus();

                    Log.d(TAG, "TEST::httpresponse:: " + httpresponse);
                    responseStr = responseBody;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "TEST::responseStr:: " + responseStr);
                Log.d(TAG, "TEST::responseCode:: " + responseCode);
                Log.d(TAG, "TEST::idMesure:: " + idMesure);


                // Saved even after a failed post: a code of 0 and a null responseStr are stored as
                // "0" and "null", which weightSyncPostExecute parses.
                PreferencesHelper.save(getApplicationContext(), "statusfromweight", String.valueOf(status));
                PreferencesHelper.save(getApplicationContext(), "responseStrfromweight", String.valueOf(responseStr));
                PreferencesHelper.save(getApplicationContext(), "responsecodefromweight", String.valueOf(responseCode));
                PreferencesHelper.save(getApplicationContext(), "idMesurefromweight", String.valueOf(idMesure));


                // Queueing rule: 200 with status true stores nothing, and 200 with status false
                // appends. Any other code appends too, including 0 after an exception. The two
                // conditions never both hold, so a measurement is appended at most once.
                if (responseCode == 200 && !status) {
                    /*
                     *TO SAVE DATA IN THE LOCAL CLIENT DATA BASE
                     *FOR THE SPESIFIC USER ONLY TO BE ABLE TO SYNDH OFFLINE
                     */

                    emailUser = PreferencesHelper.get(getApplicationContext(), "emailUser");
                    // The existence test looks in getFilesDir(). A missing file starts a new
                    // one-element array, and an existing one is read, extended and written back
                    // whole.
                    String path = getApplicationContext().getFilesDir().getPath() + "/" + emailUser + ".json";
                    File file = new File(path);
                    if (!file.exists()) {
                        try {
                            // The record takes idPatient and weightPatient from preferences and
                            // the name from the argument. "databx" keeps the raw device string,
                            // which AsyncOfflines sends back as dataReceived.
                            String idPatient = PreferencesHelper.get(getApplicationContext(), "idPatient");
                            String namePatient = patientfullname;
                            String weightPatient = PreferencesHelper.get(getApplicationContext(), "weightPatient");
                            JSONObject measureJsonObject = new JSONObject();
                            measureJsonObject.put("idPatient", idPatient);
                            measureJsonObject.put("namePatient", namePatient);
                            measureJsonObject.put("z5", z5Response);
                            measureJsonObject.put("a5", a5Response);
                            measureJsonObject.put("z20", z20Response);
                            measureJsonObject.put("a20", a20Response);
                            measureJsonObject.put("z50", z50Response);
                            measureJsonObject.put("a50", a50Response);
                            measureJsonObject.put("z100", z100Response);
                            measureJsonObject.put("a100", a100Response);
                            measureJsonObject.put("z200", z200Response);
                            measureJsonObject.put("a200", a200Response);
                            measureJsonObject.put("weightPatient", weightPatient);
                            measureJsonObject.put("databx", biodyDataResponse);
                            JSONArray jsonArrayNew = new JSONArray();
                            jsonArrayNew.put(measureJsonObject);
                            JsonFileHelper.saveData(getApplicationContext(), jsonArrayNew.toString(), emailUser + ".json");

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        try {
                            emailUser = PreferencesHelper.get(getApplicationContext(), "emailUser");
                            // Read, append, write: if the file does not parse as a JSON array, the
                            // exception lands in the catch and this record is not written.
                            String jsonMesure = JsonFileHelper.getData(getApplicationContext(), emailUser + ".json");
                            JSONArray jsonArray = new JSONArray(jsonMesure);
                            JSONObject measureJsonObject = new JSONObject();
                            String idPatient = PreferencesHelper.get(getApplicationContext(), "idPatient");
                            String namePatient = patientfullname;
                            String weightPatient = PreferencesHelper.get(getApplicationContext(), "weightPatient");
                            measureJsonObject.put("idPatient", idPatient);
                            measureJsonObject.put("namePatient", namePatient);
                            measureJsonObject.put("z5", z5Response);
                            measureJsonObject.put("a5", a5Response);
                            measureJsonObject.put("z20", z20Response);
                            measureJsonObject.put("a20", a20Response);
                            measureJsonObject.put("z50", z50Response);
                            measureJsonObject.put("a50", a50Response);
                            measureJsonObject.put("z100", z100Response);
                            measureJsonObject.put("a100", a100Response);
                            measureJsonObject.put("z200", z200Response);
                            measureJsonObject.put("a200", a200Response);
                            measureJsonObject.put("weightPatient", weightPatient);
                            measureJsonObject.put("databx", biodyDataResponse);
                            jsonArray.put(measureJsonObject);
                            JsonFileHelper.saveData(getApplicationContext(), jsonArray.toString(), emailUser + ".json");
                            String savedJsonMesure = JsonFileHelper.getData(getApplicationContext(), emailUser + ".json");
                            Log.i("SEE DATA JSON :", savedJsonMesure);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Same append as above, here for every code other than 200.
                if (responseCode != 200) {
                    emailUser = PreferencesHelper.get(getApplicationContext(), "emailUser");
                    String path = getApplicationContext().getFilesDir().getPath() + "/" + emailUser + ".json";
                    File file = new File(path);
                    if (!file.exists()) {
                        try {
                            String idPatient = PreferencesHelper.get(getApplicationContext(), "idPatient");
                            String namePatient = patientfullname;
                            String weightPatient = PreferencesHelper.get(getApplicationContext(), "weightPatient");
                            JSONObject measureJsonObject = new JSONObject();
                            measureJsonObject.put("idPatient", idPatient);
                            measureJsonObject.put("namePatient", namePatient);
                            measureJsonObject.put("z5", z5Response);
                            measureJsonObject.put("a5", a5Response);
                            measureJsonObject.put("z20", z20Response);
                            measureJsonObject.put("a20", a20Response);
                            measureJsonObject.put("z50", z50Response);
                            measureJsonObject.put("a50", a50Response);
                            measureJsonObject.put("z100", z100Response);
                            measureJsonObject.put("a100", a100Response);
                            measureJsonObject.put("z200", z200Response);
                            measureJsonObject.put("a200", a200Response);
                            measureJsonObject.put("weightPatient", weightPatient);
                            measureJsonObject.put("databx", biodyDataResponse);
                            JSONArray jsonArrayNew = new JSONArray();
                            jsonArrayNew.put(measureJsonObject);
                            JsonFileHelper.saveData(getApplicationContext(), jsonArrayNew.toString(), emailUser + ".json");

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        try {
                            String idPatient = PreferencesHelper.get(getApplicationContext(), "idPatient");
                            String namePatient = patientfullname;
                            String weightPatient = PreferencesHelper.get(getApplicationContext(), "weightPatient");
                            emailUser = PreferencesHelper.get(getApplicationContext(), "emailUser");
                            String jsonMesure = JsonFileHelper.getData(getApplicationContext(), emailUser + ".json");
                            JSONArray jsonArray = new JSONArray(jsonMesure);
                            JSONObject measureJsonObject = new JSONObject();
                            measureJsonObject.put("idPatient", idPatient);
                            measureJsonObject.put("namePatient", namePatient);
                            measureJsonObject.put("z5", z5Response);
                            measureJsonObject.put("a5", a5Response);
                            measureJsonObject.put("z20", z20Response);
                            measureJsonObject.put("a20", a20Response);
                            measureJsonObject.put("z50", z50Response);
                            measureJsonObject.put("a50", a50Response);
                            measureJsonObject.put("z100", z100Response);
                            measureJsonObject.put("a100", a100Response);
                            measureJsonObject.put("z200", z200Response);
                            measureJsonObject.put("a200", a200Response);
                            measureJsonObject.put("weightPatient", weightPatient);
                            measureJsonObject.put("databx", biodyDataResponse);
                            jsonArray.put(measureJsonObject);
                            JsonFileHelper.saveData(getApplicationContext(), jsonArray.toString(), emailUser + ".json");
                            String savedJsonMesure = JsonFileHelper.getData(getApplicationContext(), emailUser + ".json");
                            Log.i("SEE DATA JSON :", savedJsonMesure);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "TEST::Exception " + e.getMessage());
            }
        }else {
            Log.d(TAG, "TEST::No Internet");
            // No network: timeMesure is still saved, and the measurement goes to the queue without
            // any post.
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat sdfd = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            String timemesure = sdfd.format(calendar.getTime());
            PreferencesHelper.save(WeightActivity.this, "timeMesure", timemesure);
            /*
             *TO SAVE DATA IN THE LOCAL CLIENT DATA BASE
             *FOR THE SPESIFIC USER ONLY TO BE ABLE TO SYNDH OFFLINE
             */

            emailUser = PreferencesHelper.get(getApplicationContext(), "emailUser");
            String path = getApplicationContext().getFilesDir().getPath() + "/" + emailUser + ".json";
            File file = new File(path);
            if (!file.exists()) {
                try {
                    String idPatient = PreferencesHelper.get(getApplicationContext(), "idPatient");
                    String namePatient = patientfullname;
                    String weightPatient = PreferencesHelper.get(getApplicationContext(), "weightPatient");
                    JSONObject measureJsonObject = new JSONObject();
                    measureJsonObject.put("idPatient", idPatient);
                    measureJsonObject.put("namePatient", namePatient);
                    measureJsonObject.put("z5", z5Response);
                    measureJsonObject.put("a5", a5Response);
                    measureJsonObject.put("z20", z20Response);
                    measureJsonObject.put("a20", a20Response);
                    measureJsonObject.put("z50", z50Response);
                    measureJsonObject.put("a50", a50Response);
                    measureJsonObject.put("z100", z100Response);
                    measureJsonObject.put("a100", a100Response);
                    measureJsonObject.put("z200", z200Response);
                    measureJsonObject.put("a200", a200Response);
                    measureJsonObject.put("weightPatient", weightPatient);
                    measureJsonObject.put("databx", biodyDataResponse);
                    JSONArray jsonArrayNew = new JSONArray();
                    jsonArrayNew.put(measureJsonObject);
                    JsonFileHelper.saveData(getApplicationContext(), jsonArrayNew.toString(), emailUser + ".json");

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                try {
                    String idPatient = PreferencesHelper.get(getApplicationContext(), "idPatient");
                    String namePatient = patientfullname;
                    String weightPatient = PreferencesHelper.get(getApplicationContext(), "weightPatient");
                    emailUser = PreferencesHelper.get(getApplicationContext(), "emailUser");
                    String jsonMesure = JsonFileHelper.getData(getApplicationContext(), emailUser + ".json");
                    JSONArray jsonArray = new JSONArray(jsonMesure);
                    JSONObject measureJsonObject = new JSONObject();
                    measureJsonObject.put("idPatient", idPatient);
                    measureJsonObject.put("namePatient", namePatient);
                    measureJsonObject.put("z5", z5Response);
                    measureJsonObject.put("a5", a5Response);
                    measureJsonObject.put("z20", z20Response);
                    measureJsonObject.put("a20", a20Response);
                    measureJsonObject.put("z50", z50Response);
                    measureJsonObject.put("a50", a50Response);
                    measureJsonObject.put("z100", z100Response);
                    measureJsonObject.put("a100", a100Response);
                    measureJsonObject.put("z200", z200Response);
                    measureJsonObject.put("a200", a200Response);
                    measureJsonObject.put("weightPatient", weightPatient);
                    measureJsonObject.put("databx", biodyDataResponse);
                    jsonArray.put(measureJsonObject);
                    JsonFileHelper.saveData(getApplicationContext(), jsonArray.toString(), emailUser + ".json");
                    String savedJsonMesure = JsonFileHelper.getData(getApplicationContext(), emailUser + ".json");
                    Log.i("SEE DATA JSON :", savedJsonMesure);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends the received measurement to the server.
     */
    private class SynchroTask extends AsyncTask<Void, Void, Void> {
        /**
         * responseStr, responseCode, status, emailUser and idMesure keep their defaults (null, 0,
         * false, null, 0) and are passed by value. fetchWeightSyncResponse therefore always starts
         * from those, and its results come back only through preferences.
         */
        String token;
        String emailUser;
        String idPatient;
        String responseStr;
        int responseCode;
        boolean status;
        String weightPatient;
        String patientFullName;
        String levelBattery;
        String impedance5;
        String phase5;
        String impedance20;
        String phase20;
        String impedance50;
        String phase50;
        String impedance100;
        String phase100;
        String impedance200;
        String phase200;
        String dataBX;
        int idMesure;


        /**
         * Runs on the main thread before the background work. It reads the inputs from preferences
         * and the weight field, so later edits of the field do not change this upload, and it
         * shows the non-cancelable spinner.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, "TEST::onPreExecute ");

            deviceType = PreferencesHelper.get(getApplicationContext(), "deviceType");
            token = PreferencesHelper.get(getApplicationContext(), "token");
            idPatient = PreferencesHelper.get(getApplicationContext(), "idPatient");
            // Taken as typed, so "72,5" is sent with its comma.
            weightPatient = weightpatienttxt.getText().toString();
            patientFullName = PreferencesHelper.get(getApplicationContext(), "patientName");
            // On the classic path this is the reply that ConnectingThread saved before the task
            // started. The BLE path replaces it inside its callback.
            dataBX = PreferencesHelper.get(getApplicationContext(), "biodyfromweight");
            // Kept in a static field so onBleCnxResponse and weightSyncPostExecute can reach
            // it; each run replaces it.
            progressDialogSync = new ProgressDialog(WeightActivity.this, R.style.AppTheme_Dark_Dialog);
            progressDialogSync.setIndeterminate(true);
            progressDialogSync.setMessage(getString(R.string.Synchronizing));
            progressDialogSync.show();
            progressDialogSync.setCancelable(false);
            progressDialogSync.setCanceledOnTouchOutside(false);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // get the device language
            language = PreferencesHelper.get(WeightActivity.this, "language");

            if (language.equals("")) {
                // fall back to the device language
                language = Locale.getDefault().getLanguage();
            }

            // format the language for the gr annotation as it was el
            if (language.equals("el")) {
                language = "gr";
            }

            /********* SEND http request POST BIODY DATA  ***/
            if (idPatient != null) {
                {
                    Log.d(TAG, "TEST::deviceType: " + deviceType);
                    if (deviceType != null && !deviceType.equals("")) {
                        if (deviceType.equals("1")) {

                            // Fixed positions in the classic reply: one character at index 5, then
                            // ten 4-character fields from index 9 to index 48, in the order of the
                            // variables below. The reply must be at least 49 characters long for
                            // every substring to succeed.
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
                            fetchWeightSyncResponse(token, idPatient, patientFullName, weightPatient,
                                    impedance5, phase5, impedance20, phase20, impedance50, phase50, impedance100, phase100, impedance200, phase200, dataBX, responseStr, responseCode, status, emailUser,idMesure);

                        } else if (deviceType.equals("0")) {//***BLE DEVICE Sync***
                            // On the BLE path the upload happens inside this callback.
                            // onPostExecute does nothing for type "0", so the callback itself
                            // leads to the result screen.
                            readCharcterestic(() -> {

                                Log.d(TAG, "saveNewPatient: " + savePatientMes);

                                // savePatientMes is cleared before the notifyTime check. A
                                // callback that arrives while notifyTime is not 11 therefore uses
                                // up the one permitted upload without sending anything.
                                if (savePatientMes) {
                                    savePatientMes = false;

                                    if (BioManagerBleService.notifyTime == 11) {
                                        levelBattery = BleActivity.levelBatteryBLE;
                                        impedance5 = BleActivity.impedance5BLE;
                                        phase5 = BleActivity.phase5BLE;
                                        impedance20 = BleActivity.impedance20BLE;
                                        phase20 = BleActivity.phase20BLE;
                                        impedance50 = BleActivity.impedance50BLE;
                                        phase50 = BleActivity.phase50BLE;
                                        impedance100 = BleActivity.impedance100BLE;
                                        phase100 = BleActivity.phase100BLE;
                                        impedance200 = BleActivity.impedance200BLE;
                                        phase200 = BleActivity.phase200BLE;

                                        String deviceName = PreferencesHelper.get(getApplicationContext(), "deviceName");
                                        Log.d(TAG, "***BiodyName*** " + deviceName);
                                        if (deviceName != null && !deviceName.equals("")) {
                                            // Both branches build the same string from the BLE
                                            // values. It is saved as biodyfromweight and sent as
                                            // dataReceived.
                                            dataBX = "/XPERT01" + BleActivity.levelBatteryBLE + " 66" + BleActivity.impedance5BLE + BleActivity.phase5BLE + BleActivity.impedance20BLE + BleActivity.phase20BLE + BleActivity.impedance50BLE + BleActivity.phase50BLE + BleActivity.impedance100BLE + BleActivity.phase100BLE + BleActivity.impedance200BLE + BleActivity.phase200BLE + "R";

                                        } else {
                                            dataBX = "/XPERT01" + BleActivity.levelBatteryBLE + " 66" + BleActivity.impedance5BLE + BleActivity.phase5BLE + BleActivity.impedance20BLE + BleActivity.phase20BLE + BleActivity.impedance50BLE + BleActivity.phase50BLE + BleActivity.impedance100BLE + BleActivity.phase100BLE + BleActivity.impedance200BLE + BleActivity.phase200BLE + "R";

                                        }
                                        PreferencesHelper.save(getApplicationContext(), "biodyfromweight", dataBX);

                                        // Save the raw BLE values
                                        PreferencesHelper.save(getApplicationContext(), "levelBatteryBLE_OLDP_W", levelBattery);
                                        PreferencesHelper.save(getApplicationContext(), "impedance5BLE_OLDP_W", BleActivity.impedance5BLE);
                                        PreferencesHelper.save(getApplicationContext(), "phase5BLE_OLDP_W", BleActivity.phase5BLE);
                                        PreferencesHelper.save(getApplicationContext(), "impedance20BLE_OLDP_W", BleActivity.impedance20BLE);
                                        PreferencesHelper.save(getApplicationContext(), "phase20BLE_OLDP_W", BleActivity.phase20BLE);
                                        PreferencesHelper.save(getApplicationContext(), "impedance50BLE_OLDP_W", BleActivity.impedance50BLE);
                                        PreferencesHelper.save(getApplicationContext(), "phase50BLE_OLDP_W", BleActivity.phase50BLE);
                                        PreferencesHelper.save(getApplicationContext(), "impedance100BLE_OLDP_W", BleActivity.impedance100BLE);
                                        PreferencesHelper.save(getApplicationContext(), "phase100BLE_OLDP_W", BleActivity.phase100BLE);
                                        PreferencesHelper.save(getApplicationContext(), "impedance200BLE_OLDP_W", BleActivity.impedance200BLE);
                                        PreferencesHelper.save(getApplicationContext(), "phase200BLE_OLDP_W", BleActivity.phase200BLE);

                                        fetchWeightSyncResponse(token, idPatient, patientFullName, weightPatient,
                                                impedance5, phase5, impedance20, phase20, impedance50, phase50, impedance100, phase100, impedance200, phase200, dataBX, responseStr, responseCode, status, emailUser, idMesure);
                                        // Inside the lambda, this is the SynchroTask.
                                        // weightSyncPostExecute runs only if the task status is
                                        // FINISHED when the posted runnable executes, and only
                                        // then is notifyTime reset.
                                        SynchroTask synchroTask = this;
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (synchroTask.getStatus() == AsyncTask.Status.FINISHED) {
                                                    weightSyncPostExecute(progressDialogSync);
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
            }

            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Log.d(TAG, "SynchroTask-onPostExecute");

            // Only the classic path finishes here; the BLE path calls weightSyncPostExecute
            // from its callback.
            if (deviceType.equals("1")) {
                // deviceType is the value onPreExecute read from preferences for this run.
                weightSyncPostExecute(progressDialogSync);
            }
        }
    }

    /**
     * Ends a sync: it shows the form again, closes the spinner and marks the BLE link as not
     * connected. It then picks the next screen from the results that fetchWeightSyncResponse saved
     * in preferences.
     */
    private void weightSyncPostExecute(ProgressDialog progressDialog) {

        runOnUiThread(new Runnable() {
            public void run() {
                findViewById(R.id.relativeLayout).setVisibility(View.VISIBLE);
            }
        });

        // Dismiss the progress dialog
        progressDialog.dismiss();
        BleService.isConnected = false;

        if ((isNetworkAvailable())) {
            // get the responsestr from the fetchweight() httpresponse
            String status = PreferencesHelper.get(getApplicationContext(), "statusfromweight");
            boolean statusfromweight = Boolean.getBoolean(status);
            String responsestrfromweight = PreferencesHelper.get(getApplicationContext(), "responseStrfromweight");
            String idMesure = PreferencesHelper.get(getApplicationContext(), "idMesurefromweight");
            String responsecode = PreferencesHelper.get(getApplicationContext(), "responsecodefromweight");
            String biodyfromweight = PreferencesHelper.get(getApplicationContext(), "biodyfromweight");


            boolean blnStatus = false;
            //check the status of the httpresponse at its fixed index
            if (responsestrfromweight.startsWith("false", 10)) {
                blnStatus = false;
            } else {
                blnStatus = true;
            }

            // Both values are stored as decimal strings ("0" after a failed post), so parseInt
            // succeeds on anything fetchWeightSyncResponse wrote.
            int responseCode = Integer.parseInt(responsecode);
            int idMesureResponseParam = Integer.parseInt(idMesure);

            // check if status equals "true", then go to next detailsactivity
            if (responseCode == 200 && blnStatus) {
                Toast.makeText(getApplicationContext(), R.string.Sync_Success, Toast.LENGTH_LONG).show();
                Intent intent = new Intent(WeightActivity.this, DetailsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("caller", "fromweightActivity");
                intent.putExtra("idMesurefromweightActivity", idMesureResponseParam);
                startActivity(intent);

            }
            //check if returnstatus equals "false", then go to choiceactivity
            else if (responseCode == 200 && !blnStatus) {
                Intent intent = new Intent(WeightActivity.this, ChoiceActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("caller", "fromweightActivity");
                startActivity(intent);
                Toast.makeText(getApplicationContext(), R.string.Sync_failed, Toast.LENGTH_LONG).show();
            }
            //check if responsecode equals 401, then go to loginactivity
            if (responseCode == 401) {
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(intent);
                Toast.makeText(getApplicationContext(), getString(R.string.Sync_failed) + " " + getString(R.string.connectplz), Toast.LENGTH_LONG).show();

            }

            //check if responsecode equals 500, then go to choiceactivity
            if (responseCode == 500) {
                Intent intent = new Intent(WeightActivity.this, ChoiceActivity.class);
                startActivity(intent);
                Toast.makeText(getApplicationContext(), R.string.internal_error, Toast.LENGTH_LONG).show();

            }

        } else {
            // Offline: the measurement was queued, so DetailsActivity opens without an id.
            Toast.makeText(getApplicationContext(), R.string.data_saved_conx, Toast.LENGTH_LONG).show();
            Intent intent = new Intent(WeightActivity.this, DetailsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("caller", "fromweightActivity");
            startActivity(intent);
        }
    }


    /**
     * Back does nothing on this screen; the home arrow in the action bar opens ChoiceActivity
     * instead.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * These BleActivity hooks are left empty; connection events reach this screen through the
     * application observables.
     */
    @Override
    protected void onDeviceDisconnected() {
    }

    @Override
    protected void onDeviceConnected() {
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

    /**
     * The sync-cloud item gets a red badge with the number of queued items. With an empty queue it
     * gets a grey badge that is passed Integer.MIN_VALUE instead of a count.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.my_toolbar, menu);
        {
            /** Checking measurements storage to sync if it exists otherwise not. */

            badgeCount = countMesure();

            if (badgeCount > 0) {
                ActionItemBadge.update(this, menu.findItem(R.id.action_sync_cloud), GoogleMaterial.Icon.gmd_menu, ActionItemBadge.BadgeStyles.RED, badgeCount);
            } else {
                ActionItemBadge.update(this, menu.findItem(R.id.action_sync_cloud), GoogleMaterial.Icon.gmd_menu, ActionItemBadge.BadgeStyles.GREY, Integer.MIN_VALUE);
            }
            invalidateOptionsMenu();
            /** Checking measurements storage to sync if it exists otherwise not - END. */
        }
        return true;
    }

    /**
     * Counts the queued entries for the current user: measurements in <email>.json and
     * <email>rafale.json, plus new patients in <email>newpatient.json. Each entry must contain an
     * "a5" key, because getString throws on a missing key. A missing file gives null and is
     * skipped.
     */
    private int countMesure() {
        int countMesure = 0;
        int countPatient = 0;
        /** Checking measurements storage to sync if it exists otherwise not. */
        String email;
        email = PreferencesHelper.get(getApplicationContext(), "emailUser");
        String jsonMesure = JsonFileHelper.getData(getApplicationContext(), email + ".json");
        String jsonRafale = JsonFileHelper.getData(getApplicationContext(), email + "rafale.json");
        String jsonNewPatient = JsonFileHelper.getData(getApplicationContext(), email + "newpatient.json");
        // The two measurement files share one try, so a failure zeroes both. For example, three
        // good entries followed by one without "a5" give 0 rather than 3, and the rafale file is
        // then not counted at all.
        try {
            if (jsonMesure != null) {
                JSONArray jsonArray = new JSONArray(jsonMesure);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String a5 = jsonObject.getString("a5");
                    countMesure++;

                }

            }
            if (jsonRafale != null) {
                JSONArray jsonArray = new JSONArray(jsonRafale);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String a5 = jsonObject.getString("a5");
                    countMesure++;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            countMesure = 0;
        }
        // Patients are counted in their own try, so a broken patient file zeroes only the patient
        // count.
        if (jsonNewPatient != null) {
            try {
                JSONArray jsonArrayPatient = new JSONArray(jsonNewPatient);
                for (int i = 0; i < jsonArrayPatient.length(); i++) {
                    JSONObject jsonObjectPatient = jsonArrayPatient.getJSONObject(i);
                    String a5Np = jsonObjectPatient.getString("a5");
                    countPatient++;
                }

            } catch (Exception e) {
                e.printStackTrace();
                countPatient = 0;
            }
        }
        int count = countMesure + countPatient;
        return count;
        /** Checking measurements storage to sync if it exists otherwise not - END. */
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Repeats the countMesure counting for the popup label; three measurements and one patient
        // show "(4)".
        if (id == R.id.action_sync_cloud) {

            String email;
            int countMesure = 0;
            int countPatient = 0;
            /** Checking measurements storage to sync if it exists or not. */

            email = PreferencesHelper.get(getApplicationContext(), "emailUser");
            String jsonMesure = JsonFileHelper.getData(getApplicationContext(), email + ".json");
            String jsonRafale = JsonFileHelper.getData(getApplicationContext(), email + "rafale.json");
            String jsonNewPatient = JsonFileHelper.getData(getApplicationContext(), email + "newpatient.json");
            try {
                if (jsonMesure != null) {
                    JSONArray jsonArray = new JSONArray(jsonMesure);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String a5 = jsonObject.getString("a5");
                        countMesure++;
                    }
                }
                if (jsonRafale != null) {
                    JSONArray jsonArray = new JSONArray(jsonRafale);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String a5 = jsonObject.getString("a5");
                        countMesure++;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                countMesure = 0;
            }
            if (jsonNewPatient != null) {
                try {
                    JSONArray jsonArrayPatient = new JSONArray(jsonNewPatient);
                    for (int i = 0; i < jsonArrayPatient.length(); i++) {
                        JSONObject jsonObjectPatient = jsonArrayPatient.getJSONObject(i);
                        String a5Np = jsonObjectPatient.getString("a5");
                        countPatient++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    countPatient = 0;
                }
            }
            final int count = countMesure + countPatient;


            View menuItemView = findViewById(R.id.action_sync_cloud);
            PopupMenu popupMenu = new PopupMenu(this, menuItemView);
            /** Get which key from the menu is pressed and show the proper list. */
            Menu myMenu = popupMenu.getMenu();
            myMenu.add(1, R.id.action_Syncoffline, 1, getString(R.string.action_Syncoffline) + " (" + count + ")");
            myMenu.add(1, R.id.action_settings, 2, R.string.settings);
            myMenu.add(1, R.id.action_help, 3, R.string.Helpmenu);
            myMenu.add(1, R.id.action_contact, 4, R.string.action_contact);
            myMenu.add(1, R.id.action_logout, 5, R.string.action_logout);

            // Show the popup menu
            popupMenu.show();


            // Several separate if blocks run in turn, but each one matches only its own item id.
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        /** Sync offline measurements.*/
                        if (item.getItemId() == R.id.action_Syncoffline && isNetworkAvailable()) {
                            String storedToken = PreferencesHelper.get(getApplicationContext(), "token");
                            if (!storedToken.equals("") && storedToken != null) {
                                if (count > 0) {
                                    AsyncOfflines offlines = new AsyncOfflines(WeightActivity.this);
                                    offlines.execute(storedToken);
                                } else {
                                    Snackbar snackbar = Snackbar
                                            .make(coordinatorLayout, R.string.no_mes_tosent, Snackbar.LENGTH_LONG);
                                    View snackbarView = snackbar.getView();
                                    snackbarView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                                    snackbar.show();
                                }
                            } else {

                                Snackbar snackbar = Snackbar
                                        .make(coordinatorLayout, R.string.connectplz, Snackbar.LENGTH_LONG);
                                View snackbarView = snackbar.getView();
                                snackbarView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                                snackbar.show();
                            }
                        } else if (item.getItemId() == R.id.action_Syncoffline && !isNetworkAvailable()) {
                            Snackbar snackbar = Snackbar
                                    .make(coordinatorLayout, R.string.Con_to_sync, Snackbar.LENGTH_LONG);
                            View snackbarView = snackbar.getView();
                            snackbarView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                            snackbar.show();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Snackbar snackbar = Snackbar
                                .make(coordinatorLayout, R.string.Sync_failed, Snackbar.LENGTH_LONG);
                        View snackbarView = snackbar.getView();
                        snackbarView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                        snackbar.show();
                    }
                    /** Contact us */
                    if (item.getItemId() == R.id.action_contact && isNetworkAvailable()) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.company.example/nous-contacter/"));
                        startActivity(intent);
                    } else if (item.getItemId() == R.id.action_contact && !isNetworkAvailable()) {
                        Snackbar snackbar = Snackbar
                                .make(coordinatorLayout, R.string.Tsck_off, Snackbar.LENGTH_LONG);
                        View snackbarView = snackbar.getView();
                        snackbarView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                        snackbar.show();
                    }

                    // Logout empties the login and patient preferences, closes this screen and
                    // opens LoginActivity. The queued files stay on disk under the user's email.
                    if (item.getItemId() == R.id.action_logout) {
                        new android.support.v7.app.AlertDialog.Builder(WeightActivity.this)
                                .setMessage(R.string.exit_application)
                                .setPositiveButton(R.string.exit_application_yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        PreferencesHelper.save(getApplicationContext(), "token", "");
                                        PreferencesHelper.save(getApplicationContext(), "emailUser", "");
                                        PreferencesHelper.save(getApplicationContext(), "weightPatient", "");
                                        PreferencesHelper.save(getApplicationContext(), "idPatient", "");
                                        PreferencesHelper.save(getApplicationContext(), "patientName", "");
                                        PreferencesHelper.save(getApplicationContext(), "isConnected", "");
                                        finish();
                                        Intent intent = new Intent(WeightActivity.this, LoginActivity.class);
                                        startActivity(intent);
                                    }
                                })
                                .setNegativeButton(R.string.exit_application_no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }
                    // Settings asks for coarse location again and reopens the device type choice
                    // with the current type.
                    if (item.getItemId() == R.id.action_settings) {
                        ActivityCompat.requestPermissions(WeightActivity.this,
                                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
                        String deviceType = PreferencesHelper.get(getApplicationContext(), "deviceType");
                        selectDeviceType(deviceType);
                    }

                    if (item.getItemId() == R.id.action_help) {
                        new DetailsActivity.DialogHelperClass().show(getSupportFragmentManager(), "HelpDialog");

                    }
                    popupMenu.dismiss();
                    return true;
                }
            });
        }

        /**
         * Manage change of language.
         */
        if (item.getItemId() == R.id.action_langagefract) {
            // Save the app language to the new fr
            PreferencesHelper.save(this, "language", "fr");
            // get the new locale from changeLocal
            Locale locale = LanguageHelper.changeLocal(getBaseContext(), "fr");
            // restart in the locale configuration of the app language
            restartInLocale(locale);
        }
        if (item.getItemId() == R.id.action_langageenact) {
            // Save the app language to the new en
            PreferencesHelper.save(this, "language", "en");
            // get the new locale from changeLocal
            Locale locale = LanguageHelper.changeLocal(getBaseContext(), "en");
            // restart in the locale configuration of the app language
            restartInLocale(locale);
        }

        if (id == R.id.action_langagees) {
            // Save the app language to the new es
            PreferencesHelper.save(this, "language", "es");
            // get the new locale from changeLocal
            Locale locale = LanguageHelper.changeLocal(getBaseContext(), "es");
            // restart in the locale configuration of the app language
            restartInLocale(locale);
        }
        if (id == R.id.action_langagenl) {
            // Save the app language to the new nl
            PreferencesHelper.save(this, "language", "nl");
            // get the new locale from changeLocal
            Locale locale = LanguageHelper.changeLocal(getBaseContext(), "nl");
            // restart in the locale configuration of the app language
            restartInLocale(locale);
        }
        if (id == R.id.action_langagede) {
            // Save the app language to the new de
            PreferencesHelper.save(this, "language", "de");
            // get the new locale from changeLocal
            Locale locale = LanguageHelper.changeLocal(getBaseContext(), "de");
            // restart in the locale configuration of the app language
            restartInLocale(locale);
        }
        // Greek is saved as "el" but the locale is built from "gr", the same mapping that onCreate
        // applies when it reads "el" back.
        if (id == R.id.action_langageel) {
            // Save the app language to the new el
            PreferencesHelper.save(this, "language", "el");
            // get the new locale from changeLocal
            Locale locale = LanguageHelper.changeLocal(getBaseContext(), "gr");
            // restart in the locale configuration of the app language
            restartInLocale(locale);
        }
        if (item.getItemId() == R.id.action_langagestr) {
            // Save the app language to the new tr
            PreferencesHelper.save(this, "language", "tr");
            // get the new locale from changeLocal
            Locale locale = LanguageHelper.changeLocal(getBaseContext(), "tr");
            // restart in the locale configuration of the app language
            restartInLocale(locale);
        }
        if (item.getItemId() == R.id.action_langageit) {
            // Save the app language to the new it
            PreferencesHelper.save(this, "language", "it");
            // get the new locale from changeLocal
            Locale locale = LanguageHelper.changeLocal(getBaseContext(), "it");
            // restart in the locale configuration of the app language
            restartInLocale(locale);
        }
        if (item.getItemId() == R.id.action_langagepl) {
            // Save the app language to the new pl
            PreferencesHelper.save(this, "language", "pl");
            // get the new locale from changeLocal
            Locale locale = LanguageHelper.changeLocal(getBaseContext(), "pl");
            // restart in the locale configuration of the app language
            restartInLocale(locale);
        }
        if (id == R.id.new_mesure) {
            startActivity(new Intent(getApplicationContext(), PatientListActivity.class));
        }
        // The home arrow opens ChoiceActivity, and the call still falls through to the superclass
        // below.
        if (item.getItemId() == android.R.id.home) {
            startActivity(new Intent(getApplicationContext(), ChoiceActivity.class));
        }

        /**
         * in the default case
         */
        return super.onOptionsItemSelected(item);
    }

    /**
     * Uploads everything queued for the current user, in this order: measurements from
     * "<email>.json", measurements from "<email>rafale.json", then new patients from
     * "<email>newpatient.json". execute expects the bearer token as its only argument. Files are
     * deleted in onPostExecute when every request of their group answered 200.
     */
    public class AsyncOfflines extends AsyncTask<String, Void, Void> {

        /**
         * The context given to the constructor, used for preferences, files, the spinner, toasts
         * and starting LoginActivity.
         */
        private Context context;
        String emailUser;
        /**
         * responseCode and responseCodeNp start at 0, meaning no request of that kind was made.
         * doInBackground keeps the first failure in each of them.
         */
        int responseCode;
        int responseCodeNp;
        String token;
        String responseStr;
        String responseStrnp;
        boolean status;
        String language = "en";
        ProgressDialog progressDialog;

        public AsyncOfflines(Context c) {
            this.context = c;
        }

        /**
         * Non-cancelable spinner for the whole upload; onPostExecute closes it.
         */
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
        protected Void doInBackground(String... params) {
            //check first to offlines measurements data
            emailUser = PreferencesHelper.get(context, "emailUser");
            String jsonMesure = JsonFileHelper.getData(context, emailUser + ".json");

            // Same language handling as SynchroTask: an empty preference falls back to the device
            // language, and el becomes gr.
            language = PreferencesHelper.get(context, "language");
            if (language.equals("")) {
                language = Locale.getDefault().getLanguage();
            }
            if (language.equals("el")) {
                language = "gr";
            }
            if (jsonMesure != null) {
                try {
                    JSONArray incomingJSONArray = new JSONArray(jsonMesure);

                    for (int i = 0; i < incomingJSONArray.length(); i++) {
                        // Each entry has its own try. A missing key throws JSONException, and
                        // break ends the loop, so the remaining entries of this file are not sent
                        // in this run.
                        try {
                            JSONObject jsonObject = incomingJSONArray.getJSONObject(i);
                            String idPatient = jsonObject.getString("idPatient");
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
                            String weight = jsonObject.getString("weightPatient");
                            String biodyfromweight = jsonObject.getString("databx");

                            // getString never returns null, and equals(null) is false for any
                            // string, so every entry that parsed is posted.
                            if (!idPatient.equals(null) && !namePatient.equals(null)) {
                                HttpClient httpclient = new DefaultHttpClient();
                                String url = String.format("https://service.example/%s/api/v1/newMeasurement", language);
                                HttpPost httppost = new HttpPost(url);
                                try {
                                    List<NameValuePair> namevalpair = new ArrayList<>();
                                    namevalpair.add(new BasicNameValuePair("patientId", idPatient));
                                    namevalpair.add(new BasicNameValuePair("patientName", namePatient));
                                    namevalpair.add(new BasicNameValuePair("z5", z5));
                                    namevalpair.add(new BasicNameValuePair("a5", a5));
                                    namevalpair.add(new BasicNameValuePair("z20", z20));
                                    namevalpair.add(new BasicNameValuePair("a20", a20));
                                    namevalpair.add(new BasicNameValuePair("z50", z50));
                                    namevalpair.add(new BasicNameValuePair("a50", a50));
                                    namevalpair.add(new BasicNameValuePair("z100", z100));
                                    namevalpair.add(new BasicNameValuePair("a100", a100));
                                    namevalpair.add(new BasicNameValuePair("z200", z200));
                                    namevalpair.add(new BasicNameValuePair("a200", a200));
                                    Calendar calendar = Calendar.getInstance();
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    String deviceDate = sdf.format(calendar.getTime());
                                    namevalpair.add(new BasicNameValuePair("deviceDate", deviceDate));
                                    namevalpair.add(new BasicNameValuePair("weight", weight));
                                    namevalpair.add(new BasicNameValuePair("appName", "BiodyManagerAndroid"));
                                    namevalpair.add(new BasicNameValuePair("appVersion", "2.1.2"));
                                    namevalpair.add(new BasicNameValuePair("dataReceived", biodyfromweight));

                                    HttpEntity entity = new UrlEncodedFormEntity(namevalpair, "UTF-8");
                                    httppost.setEntity(entity);
                                    HttpConnectionParams.setConnectionTimeout(httppost.getParams(), 50000);
                                    // The token is the single argument that was passed to execute.
                                    token = params[0];
                                    httppost.setHeader("Authorization", "Bearer " + token);
                                    httppost.setHeader("BX-Application", "OfflineAsynch");

                                    HttpResponse httpresponse = httpclient.execute(httppost);
                                    // After the loops responseCode holds the first status other
                                    // than 200 of both measurement files (-1 when a request
                                    // threw), or 200 when all were sent. It stays 0 when no
                                    // request was made.
                                    int code = httpresponse.getStatusLine().getStatusCode();
                                    if (responseCode == 0 || responseCode == 200) responseCode = code;
                                    responseStr = EntityUtils.toString(httpresponse.getEntity());
                                    Measurement data = new Gson().fromJson(responseStr, Measurement.class);
                                    status = data.isStatus();

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    if (responseCode == 0 || responseCode == 200) responseCode = -1;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            String jsonRafale = JsonFileHelper.getData(context, emailUser + "rafale.json");
            // Rafale entries go to the same endpoint with patientName and groupName but no
            // patientId. An entry with an empty name is skipped.
            if (jsonRafale != null) {
                try {
                    JSONArray jsonArray = new JSONArray(jsonRafale);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            String patientId = jsonObject.getString("idPatient");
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
                            String weight = jsonObject.getString("weightPatient");
                            String biodyfromweight = jsonObject.getString("databx");

                            if (!patientName.equals(null) && !patientName.equals("")) {
                                HttpClient httpclient = new DefaultHttpClient();
                                String url = String.format("https://service.example/%s/api/v1/newMeasurement", language);
                                HttpPost httppost = new HttpPost(url);
                                try {
                                    List<NameValuePair> namevalpair = new ArrayList<>();
                                    namevalpair.add(new BasicNameValuePair("patientName", patientName));
                                    namevalpair.add(new BasicNameValuePair("groupName", groupName));
                                    namevalpair.add(new BasicNameValuePair("z5", z5));
                                    namevalpair.add(new BasicNameValuePair("a5", a5));
                                    namevalpair.add(new BasicNameValuePair("z20", z20));
                                    namevalpair.add(new BasicNameValuePair("a20", a20));
                                    namevalpair.add(new BasicNameValuePair("z50", z50));
                                    namevalpair.add(new BasicNameValuePair("a50", a50));
                                    namevalpair.add(new BasicNameValuePair("z100", z100));
                                    namevalpair.add(new BasicNameValuePair("a100", a100));
                                    namevalpair.add(new BasicNameValuePair("z200", z200));
                                    namevalpair.add(new BasicNameValuePair("a200", a200));
                                    Calendar c = Calendar.getInstance();
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    String formattedDate = sdf.format(c.getTime());
                                    namevalpair.add(new BasicNameValuePair("deviceDate", formattedDate));
                                    namevalpair.add(new BasicNameValuePair("weight", weight));
                                    namevalpair.add(new BasicNameValuePair("appName", "BiodyManagerAndroid"));
                                    namevalpair.add(new BasicNameValuePair("appVersion", "2.1.2"));
                                    namevalpair.add(new BasicNameValuePair("dataReceived", biodyfromweight));

                                    HttpEntity entity = new UrlEncodedFormEntity(namevalpair, "UTF-8");
                                    httppost.setEntity(entity);
                                    HttpParams httpParameters = httppost.getParams();
                                    HttpConnectionParams.setConnectionTimeout(httpParameters, 50000);
                                    token = params[0];
                                    httppost.setHeader("Authorization", "Bearer " + token);
                                    httppost.setHeader("BX-Application", "RafaleMesure");
                                    HttpResponse httpresponse = httpclient.execute(httppost);
                                    int code = httpresponse.getStatusLine().getStatusCode();
                                    if (responseCode == 0 || responseCode == 200) responseCode = code;
                                    responseStr = EntityUtils.toString(httpresponse.getEntity());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    if (responseCode == 0 || responseCode == 200) responseCode = -1;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // emailUser and language are read again before the patient uploads.
            emailUser = PreferencesHelper.get(context, "emailUser");
            String jsonNewPatient = JsonFileHelper.getData(context, emailUser + "newpatient.json");

            // get the language
            language = PreferencesHelper.get(context, "language");

            if (language.equals("")) {
                // fall back to the device language
                language = Locale.getDefault().getLanguage();
            }

            // format the language for the gr annotation as it was el
            if (language.equals("el")) {
                language = "gr";
            }
            String url = String.format("https://service.example/%s/api/v1/newPatient", language);
            // The try encloses the whole loop, so the first failing patient post stops the
            // remaining ones and keeps the file. Each patient object is sent as its own JSON body.
            if (jsonNewPatient != null) {
                try {
                    JSONArray jsonArrayPatient = new JSONArray(jsonNewPatient);
                    for (int i = 0; i < jsonArrayPatient.length(); i++) {
                        JSONObject jsonObjectPatient = jsonArrayPatient.getJSONObject(i);
                        String userJsonStr = jsonObjectPatient.toString();
                        HttpClient client = new DefaultHttpClient();
                        HttpPost post = new HttpPost(url);
                        StringEntity se = new StringEntity(userJsonStr, "UTF-8");
                        post.setEntity(se);
                        token = params[0];
                        post.setHeader("Authorization", "Bearer " + token);
                        post.setHeader("BX-Application", "NewPatient");
                        post.setHeader("Content-Type", "application/json");
                        HttpResponse response = client.execute(post);
                        // Like responseCode, this keeps the first failure of the patient requests,
                        // and it stays 0 when the patient file gives nothing to send.
                        int code = response.getStatusLine().getStatusCode();
                        if (responseCodeNp == 0 || responseCodeNp == 200) responseCodeNp = code;
                        responseStrnp = EntityUtils.toString(response.getEntity());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (responseCodeNp == 0 || responseCodeNp == 200) responseCodeNp = -1;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            progressDialog.dismiss();
            invalidateOptionsMenu();
            // Deletions follow the kept codes. Both at 200 removes all three files.
            // Measurements at 200 with no patient request (code 0) removes both measurement files.
            // Measurements at 0 with patients at 200 removes only the patient file. A 401 or 500
            // from either side keeps the files and opens LoginActivity.
            if (responseCode == 200 && responseCodeNp == 200) {

                Toast.makeText(context, context.getString(R.string.Sync_Success), Toast.LENGTH_LONG).show();
                emailUser = PreferencesHelper.get(context, "emailUser");
                FileHelper.deleteFile(context, emailUser + ".json");
                FileHelper.deleteFile(context, emailUser + "rafale.json");
                FileHelper.deleteFile(context, emailUser + "newpatient.json");

            } else if (responseCode == 200 && responseCodeNp != 200) {

                FileHelper.deleteFile(context, emailUser + ".json");
                FileHelper.deleteFile(context, emailUser + "rafale.json");

            } else if (responseCode != 200 && responseCodeNp == 200) {

                FileHelper.deleteFile(context, emailUser + "newpatient.json");

            }

            if (responseCode == 200) {
                Toast.makeText(context, context.getString(R.string.Sync_Success), Toast.LENGTH_LONG).show();
            }
            if (responseCodeNp == 200) {
                Toast.makeText(context, context.getString(R.string.Sync_Success), Toast.LENGTH_LONG).show();
            }
            // A 401 or 500 from either group opens LoginActivity, each with its own message.
            if (responseCode == 401 || responseCodeNp == 401) {
                Intent intent = new Intent(context, LoginActivity.class);
                context.startActivity(intent);
                Toast.makeText(context, context.getString(R.string.Sync_failed) + " " + context.getString(R.string.connectplz), Toast.LENGTH_LONG).show();
            }
            if (responseCode == 500 || responseCodeNp == 500) {
                Intent intent = new Intent(context, LoginActivity.class);
                context.startActivity(intent);
                Toast.makeText(context, context.getString(R.string.internal_error), Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * THIS THREAD IS USING JUST FOR BLUETOOTH CONNECT
     */

    // THREAD FOR CONNECTING WITH DEVICE
    private class ConnectingThread extends Thread {
        /**
         * Created once in the constructor for the serial-port UUID; it is null if creation threw.
         */
        private final BluetoothSocket bluetoothSocket;
        private final BluetoothDevice bluetoothDevice;
        private InputStream inputStream;
        private OutputStream outputStream;
        private ProgressDialog progressDialog;
        /**
         * arrayList collects the raw chunks of the reply, and biodyMsg is their concatenation.
         */
        List<String> arrayList = new ArrayList<>();
        String biodyMsg = "";
        /**
         * Set after start(), so it is null until setCallback has run.
         */
        BluetoothActionCallback callback = null;
        /**
         * Bound to the looper of the thread that constructs this object, and used to post the UI
         * work at the end of run.
         */
        private Handler mHandler = new Handler();

        public ConnectingThread(BluetoothDevice bDevice) {

            BluetoothSocket tmp = null;
            bluetoothDevice = bDevice;

            try {
                tmp = bluetoothDevice.createRfcommSocketToServiceRecord(uuid);
            } catch (IOException e) {
                e.printStackTrace();
            }

            bluetoothSocket = tmp;
        }

        // Set callback for getting results
        public void setCallback(BluetoothActionCallback callback) {
            this.callback = callback;
        }

        /**
         * Connects, sends "P", collects the reply while answering each non-empty chunk with "F",
         * then saves the reply and passes it to the callback. Finally it posts the choice between
         * starting SynchroTask and showing the press-button message.
         */
        public void run() {

            // Cancel discovery because it will slow down the connection
            bluetoothAdapter.cancelDiscovery();

            try {
                // connect blocks until the link is up or throws IOException, which falls into the
                // outer catch.
                bluetoothSocket.connect();

                try {
                    // sleep is static on Thread, so this pauses the running ConnectingThread for
                    // 1000 ms before the first command.
                    connectingThread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                Runnable progressRunnable = new Runnable() {

                    @Override
                    public void run() {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });

                    }
                };
                Thread cntThread = new Thread(progressRunnable);
                cntThread.start();
                // sending command P to bia device ...

                outputStream = bluetoothSocket.getOutputStream();
                outputStream.write("P".getBytes());
                inputStream = bluetoothSocket.getInputStream();
                // Chunks of up to 128 bytes are kept in arrival order. biodyMsg is rebuilt from
                // all of them after each read, so it always holds the whole reply so far.
                byte[] buffer = new byte[128];
                String str = null;
                int bytes = 0;
                // The loop ends when read throws, for instance when the link closes. At end of
                // stream read returns -1, and building a String of length -1 throws too, which
                // lands in the same catch and breaks.
                while (bytes != -1) {
                    try {
                        bytes = inputStream.read(buffer);
                        str = new String(buffer, 0, bytes);
                        arrayList.add(str);
                        biodyMsg = TextUtils.join("", arrayList);
                        // sending command F to bia device ...
                        if (bytes > 0) {
                            outputStream.write("F".getBytes());
                        }
                    } catch (Exception e) {
                        Log.d("Read Error", e.toString());
                        break;
                    }
                }
                Log.d("BIODY MSG:  ", biodyMsg);
                /**
                 * Save incoming dataBx
                 */
                PreferencesHelper.save(getApplicationContext(), "biodyfromweight", biodyMsg);

                // The callback sets biodyString. The socket is closed right after, so each thread
                // serves one reading.
                if (callback != null) {
                    callback.executeMeAfterMyAction(biodyMsg);
                }
                cancel();

            } catch (Exception e) {
                // A failed connect, or a failure getting the streams or sending "P", closes the
                // socket here and drops the reply of an earlier sync. The code after the try still
                // runs, so the wait alert is closed and the press-button message is shown.
                e.printStackTrace();
                biodyString = null;
                try {
                    if (bluetoothSocket != null)
                        bluetoothSocket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            // Reached after both a successful read and a failed connect.
            try {
                beforeSyncAlert.dismiss();
            } catch (NullPointerException e) {
                Log.e("Press Device Button: ", "No device detected");
            }

            // A separate thread only posts to mHandler; the posted runnable does the UI work.
            Runnable progressRunnable = new Runnable() {

                @Override
                public void run() {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            if (beforeSyncAlert != null) {
                                beforeSyncAlert.dismiss();
                            }

                            try {
                                // biodyString is set only by the callback, which runs only after
                                // connect and the read loop finish without an escaping exception.
                                // While no callback has set it, or a connect failed, it is null. The
                                // NullPointerException branch is then taken: the form returns and
                                // the user is asked to press the device button. An empty reply
                                // starts no upload and shows no message.
                                if (!biodyString.isEmpty()) {
                                    BluetoothAdapter.getDefaultAdapter();
                                    try {
                                        SynchroTask synchroTask = new SynchroTask();
                                        synchroTask.execute();
                                    } catch (Exception e) {
                                        e.getStackTrace();
                                    }
                                }
                            } catch (NullPointerException e) {

                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        findViewById(R.id.relativeLayout).setVisibility(View.VISIBLE);
                                    }
                                });
                                Snackbar snackbar = Snackbar
                                        .make(coordinatorLayout, R.string.press_dv_btn, 4000);
                                View snackbarView = snackbar.getView();
                                snackbarView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                                snackbar.show();

                            }
                        }
                    });

                }
            };

            Thread cntThread = new Thread(progressRunnable);
            cntThread.start();
        }


        // Cancel an active connection.
        public void cancel() {
            // Closing the socket also aborts a connect or read that is blocked on it in another
            // thread.
            try {
                if (bluetoothSocket != null)
                    bluetoothSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Sends a UTF-8 string and flushes it. A failure while writing is logged, while a failure
         * getting the stream is thrown to the caller.
         */
        public void write(String input) throws IOException {

            outputStream = bluetoothSocket.getOutputStream();

            Log.d("TAG", "...Data to send: " + input + "...");
            byte[] msgBuffer = input.getBytes("UTF-8");           //converts entered String into bytes
            Log.d("TAG", "...Data to send bytes: " + msgBuffer + "...");
            try {
                outputStream.write(msgBuffer);                //write bytes over BT connection via outstream
                outputStream.flush();
            } catch (IOException e) {
                Log.d("TAG", "...Error data send: " + e.getMessage() + "...");
            }
        }

    }

    /**
     * Help dialog with the dialog_help layout and one dismiss button, which cancels the fragment's
     * dialog.
     */
    @SuppressLint("ValidFragment")
    public static class DialogHelperClass extends DialogFragment {

        public DialogHelperClass() {
            super();
        }

        /**
         * Returns a new fragment without arguments; it is an instance method, so an existing
         * fragment is needed to call it.
         */
        public DialogHelperClass newInstance() {
            DialogHelperClass fragment = new DialogHelperClass();
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Get the layout inflater
            LayoutInflater inflater = getActivity().getLayoutInflater();

            builder.setView(inflater.inflate(R.layout.dialog_help, null))
                    // Add action buttons
                    .setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            DialogHelperClass.this.getDialog().cancel();
                        }
                    });
            return builder.create();
        }
    }
}
