/*
 * Lets the user find a measuring device, pull one reading from it, and then send that reading to a
 * web service or queue it on the phone. With the saved device type "1", or below API 18, it runs
 * classic Bluetooth discovery through broadcastReceiver and reads a text frame over an RFCOMM
 * socket in ConnectingThread; with type "0" it scans and connects through the BleActivity base and
 * rebuilds the frame from the values readCharcterestic delivers. The "caller" extra then picks one
 * of three endings: SynchroTask posts a measurement for a known patient, SynchroNewPatientTask
 * posts it inside a new-patient body, and the group path appends it to a per-user file. Results
 * pass between tasks and screens mostly through PreferencesHelper keys and static fields, and
 * requests that fail or find no network are appended to per-user JSON files that AsyncOfflines,
 * started from the menu, sends later and deletes according to the outcome.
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
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.pelnoren.biodymanager.ble.exception.BleScanOperationException;
import com.pelnoren.biodymanager.ble.module.base.BleService;
import com.pelnoren.biodymanager.ble.module.bioManager.BioManagerBleService;
import com.pelnoren.biodymanager.ble.ui.BleActivity;
import com.pelnoren.biodymanager.utils.PermissionsUtils;
import com.pelnoren.common.callbacks.BluetoothActionCallback;
import com.pelnoren.common.data.ConfigurationApi;
import com.pelnoren.common.data.Measurement;
import com.pelnoren.common.data.NewPatientMesurement;
import com.pelnoren.common.helpers.FileHelper;
import com.pelnoren.common.helpers.JsonFileHelper;
import com.pelnoren.common.helpers.LanguageHelper;
import com.pelnoren.common.helpers.PreferencesHelper;
import com.google.gson.Gson;
import com.mikepenz.actionitembadge.library.ActionItemBadge;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.polidea.rxandroidble.exceptions.BleScanException;

import io.reactivex.android.schedulers.AndroidSchedulers;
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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class BluetoothActivity extends BleActivity {
    private final String TAG = "BluetoothActivity";
    /**
     * Thread.sleep is static, so ConnectingThread.run calling sleep through this field pauses the
     * thread that runs it, whatever the field holds; the connecting threads started from the list
     * are held in local variables, not here.
     */
    private ConnectingThread connectingThread;
    /**
     * Set to false when a BLE pick starts and to true once the connection observable reports a
     * link or easyConnectionScenario runs; the 30-second timer in connectionThreadBleMode reads it
     * to decide whether to give up and close the waiting notice.
     */
    boolean connectionDone;
    /**
     * Holds the subscription made in connectionScenario to the application's
     * deviceConnectedObservable; it is disposed before a new subscription replaces it and again in
     * onDestroy, so a destroyed screen stops reacting to connection events.
     */
    private Disposable connectionDisposable;
    /**
     * Cleared at the start of each BLE pick and set by easyConnectionScenario, which reaches
     * onBleCnxResponse without waiting for a connection event.
     */
    boolean easyConnection;

    /**
     * Request code matched in onActivityResult for the enable-Bluetooth result; on RESULT_OK with
     * device type "1" it starts discovery, calls makeDiscoverable and starts ListeningThread.
     */
    private static final int ENABLE_BT_REQUEST_CODE = 1;
    /**
     * Request code for the discoverable request; onActivityResult compares its result code with
     * DISCOVERABLE_DURATION rather than with RESULT_OK, since that request reports the granted
     * duration in seconds as its result code.
     */
    private static final int DISCOVERABLE_BT_REQUEST_CODE = 2;
    /**
     * 300 seconds; a discoverable result equal to it shows the success snackbar, any other result
     * the failure one.
     */
    private static final int DISCOVERABLE_DURATION = 300;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Addresses seen in classic discovery, one per one-element array at index 0. Being static it
     * outlives a recreated activity, while the adapter below is rebuilt in onCreate, which is why
     * found devices are checked against both.
     */
    public static List<String[]> detectedDevicesSSP = new ArrayList<>();
    /**
     * Rows shown in listView, each "name\naddress"; the item click handler relies on that layout,
     * taking the last 17 characters of a row as the address.
     */
    public static ArrayAdapter adapter;
    private ListView listView;
    /**
     * Taken from BluetoothAdapter.getDefaultAdapter in onCreate before any click listener can
     * fire; null means the phone has no Bluetooth, and the search button then stops with a
     * snackbar.
     */
    private BluetoothAdapter bluetoothAdapter;
    Button nextDetails;
    /**
     * Static flag raised when a BLE device is picked and cleared in onStop, so other classes can
     * read whether a BLE pick is active.
     */
    public static boolean bluetoothActSynBtn;
    String deviceType;
    private String caller;
    /**
     * Spinner for the device search, created anew on each search press; it is closed by the first
     * ACTION_FOUND, by the end of discovery, or by the 7-second timer on the BLE path.
     */
    public static ProgressDialog progressDialog;
    /**
     * Sync spinner built once in onCreate; SynchroTask and SynchroNewPatientTask show it in
     * onPreExecute and the two post-execute methods dismiss it.
     */
    public static ProgressDialog synProgressDialog;
    ProgressDialog receiveProgressDialog;
    /**
     * Static flag set when the search button is pressed; nothing in this class clears it.
     */
    public static boolean isBluetoothAct;
    String language = "en";
    /**
     * Reset to false in onCreate and onStop and set to true when a BLE device is picked; it is
     * static so other classes can read it.
     */
    public static boolean bluetoothActivityActive = false;
    /**
     * Fixed service UUID used both for the client socket in ConnectingThread and for the server
     * socket in ListeningThread, so both ends of a classic connection rely on the same value.
     */
    private static final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * idNewPatient receives the patient id returned by the new-patient request; weightPatient is
     * filled by SynchroTask.onPreExecute from preferences and sent as the weight field by
     * fetchResponseSync.
     */
    private String idNewPatient, weightPatient;
    /**
     * biodyString carries the classic frame delivered by ConnectingThread's callback, or the frame
     * rebuilt from BLE values in SynchroNewPatientTask.
     */
    private String biodyString, biodyStringBLE;
    /**
     * Non-cancelable notice shown when a device row is clicked; it has no buttons, so code must
     * dismiss it: onBleCnxResponse, the connection observer, the 30-second timer or
     * ConnectingThread's result handler.
     */
    private AlertDialog beforeSyncAlert;
    /**
     * Kept so the rationale dialog's positive button can start the same request again with
     * PERM_REQUEST_CODE.
     */
    private PermissionsUtils.PermissionRequest permissionRequest;
    /**
     * Number of queued items shown on the sync menu badge, computed by countMesure each time the
     * options menu is created.
     */
    private int badgeCount;
    private boolean savePatientMes = false; //to prevent to call syncro more than one time

    /**
     * Starting counts passed to containsAddress and adapterContainsDevice; ints go by value, so the calls never
     * change these fields.
     */
    int sameDevice = 0;
    int sameAdapterDevice = 0;

    /**
     * Address of the device picked on the BLE path, stored statically before
     * connectionThreadBleMode runs so that other classes can read it.
     */
    public static String macAddress;

    // BroadcastReceiver for ACTION_FOUND and DISCOVERY_FINISHED
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        // Handles classic discovery broadcasts; onResume registers it below API 18 or when the
        // device type is "1", and onStop unregisters it under the same tests.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //Finding devices
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                //Get the bluetooth device from the intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Holds the address in a one-element array, the row format that detectedDevicesSSP
                // and containsAddress expect.
                String[] address = new String[1];
                // Devices that report no name are not listed, but the code after this block still
                // closes the search spinner for them.
                if(device.getName() != null) {
                    // BluetoothDevice.getType exists from API 18, hence the version guard around
                    // the log call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        Log.d(TAG, "DEVICE TYPE: "+device.getType());
                    }
                    // Only names starting with the BIA prefix become rows; any other named device
                    // is ignored apart from closing the spinner.
                    if (device.getName().startsWith("BIA")) {
                        //We continue with the normal procedure of SSP

                        /** Implementing Custom Scenario to prevent duplicate device **/

                        Log.d(TAG, "SPP scan 0: "+detectedDevicesSSP.size());
                        Log.d(TAG, "SPP scan 1: "+containsAddress(detectedDevicesSSP,device.getAddress(),sameDevice));
                        // The first device is added without checks; later ones are checked by
                        // address against detectedDevicesSSP and by name and address against the
                        // adapter through adapterContainsDevice.
                        if(detectedDevicesSSP.size() != 0){
                            if(!containsAddress(detectedDevicesSSP,device.getAddress(),sameDevice)){
                                address[0] = device.getAddress();
                                if (detectedDevicesSSP != null){
                                    detectedDevicesSSP.add(address);
                                }
                            }

                            if (adapter != null) {
                                // The adapter check is separate from the address list because the
                                // adapter is rebuilt on each onCreate while the static list keeps
                                // earlier addresses; a device already in the list but not in the
                                // new adapter still gets a row here.
                                if(!adapterContainsDevice(adapter,device.getName(),device.getAddress(),sameAdapterDevice)){
                                    adapter.add(device.getName() + "\n" + device.getAddress());
                                }
                            }
                        }
                        else {
                            // The list is empty, so the first matching device goes into both the
                            // list and the adapter with no duplicate checks.
                            address[0] = device.getAddress();
                            if (detectedDevicesSSP != null){
                                detectedDevicesSSP.add(address);
                            }
                            if (adapter != null) {
                                adapter.add(device.getName() + "\n" + device.getAddress());
                            }
                        }
                    }
                }
                // Runs for every ACTION_FOUND, so the first device found, listed or not, closes
                // the search spinner while discovery goes on.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // When discovery ends with no rows the spinner is closed and the user is told to
                // try again; with rows it is only closed.
                if (adapter.getCount() != 0) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                } else {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(BluetoothActivity.this, R.string.try_again, Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    /**
     * Counts matching addresses on top of the starting value passed in and reports whether the
     * total is above zero. With [[A], [B]], address A and start 0 the count is 1, so true; a start
     * above zero gives true for any address.
     */
    @Override
    public boolean containsAddress(List<String[]> list, String address, int sameDevice){
        for (String[] item : list) {
            Log.d(TAG, "item: "+item[0]);
            Log.d(TAG, "name: "+address);
            if (item[0].equals(address))
                sameDevice++;
        }
        return (sameDevice > 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Setting Laguage from Saved preferences
        String lang =   PreferencesHelper.get(BluetoothActivity.this, "language");
        // On first launch only the device default is stored; lang itself stays empty for this
        // call, so the locale change below uses an empty code until the next start. For example a
        // device default of el is saved as el now and read back as gr next time.
        if(lang.equals(""))
        {
            PreferencesHelper.save(this, "language", Locale.getDefault().getLanguage());
        }
        // Greek is kept as gr rather than the el code Locale reports; the same mapping appears
        // before the request URLs are built in the sync tasks.
        if(lang.equals("el"))
        {
            lang = "gr";
        }
        Log.e("BLEActivity","onCreate - language: "+lang);
        // Applies the locale before setContentView, so the layout inflated below uses the chosen
        // language; restartInLocaleLastConf comes from the base class.
        Locale locale = LanguageHelper.changeLocal(BluetoothActivity.this, lang);
        restartInLocaleLastConf(locale);
        setContentView(R.layout.activity_bluetooth);

        // Each new instance starts with no BLE sync marked active and with savePatientMes armed,
        // so the first complete reading after this point is handled.
        bluetoothActivityActive = false;
        savePatientMes = true;


        ((BiodyManagerApplication) getApplication()).bluetoothActivity = this;

        // The sync spinner is prepared here but shown only by the sync tasks; onBleCnxResponse and
        // the post-execute methods dismiss it.
        synProgressDialog = null;
        synProgressDialog = new ProgressDialog(this, R.style.AppTheme_Dark_Dialog);
        synProgressDialog.setIndeterminate(true);
        synProgressDialog.setMessage(getString(R.string.Synchronizing));

        listView = findViewById(R.id.listView);
        coordinatorLayout = findViewById(R.id.coordinatorLayoutble);

        // The home arrow is handled in onOptionsItemSelected, which opens ChoiceActivity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.home);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        nextDetails = findViewById(R.id.nextdetails);
        // Decides how a reading is used: fromPatientFormActivity, fromListPatientActivity or
        // fromRafaleActivity. A missing extra leaves it null; onBleCnxResponse then ends inside
        // its catch and ConnectingThread's result handler shows its error snackbar.
        caller = getIntent().getStringExtra("caller");



        // The search button checks location, then Bluetooth, then the saved device type, and
        // starts either a BLE scan or classic discovery; found devices appear in listView.
        nextDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isBluetoothAct = true;
                // Do something in response to button
                Log.d(TAG,"Find my Device-0");
                // Read on each press, so a type changed from the settings menu applies to the next
                // search.
                deviceType =  PreferencesHelper.get(getApplicationContext(), "deviceType");

                //Ask GPS
                if(isGPSEnabled(getApplicationContext())){
                    //Request permission here
                    ActivityCompat.requestPermissions(BluetoothActivity.this,
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            PERMISSION_REQUEST_COARSE_LOCATION);
                    Log.d(TAG, "Find my Device-1");
                    // A new spinner replaces the static reference on each press; the receiver and
                    // the timer dismiss whichever one is current.
                    progressDialog = new ProgressDialog(BluetoothActivity.this, R.style.AppTheme_Dark_Dialog);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setMessage(getString(R.string.search));

                    // Is the device compatible with Bluetooth?
                    if (bluetoothAdapter == null) {
                        Snackbar snackbar = Snackbar
                                .make(coordinatorLayout, R.string.Blue_non_supported, Snackbar.LENGTH_LONG);
                        snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarBlack));
                        snackbar.show();
                        return;
                    }

                    //Enable Bluetooth Programmatically
                    if (!bluetoothAdapter.isEnabled()) {
                        // enable returns before the adapter has finished turning on; the search
                        // continues straight away.
                        bluetoothAdapter.enable();
                    }
                    // Below API 18 there is no BLE scanning, so the classic path runs whatever
                    // device type is saved.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        requestAppPermissionsSSP();//Request location permissions
                        makeDiscoverable();
                        progressDialog.show();
                        progressDialog.setCancelable(false);
                        progressDialog.setCanceledOnTouchOutside(false);

                    } else {
                        if (deviceType != null && !deviceType.equals("")) {
                            if (deviceType.equals("0")) {
                                Log.d(TAG, "Find my Device-2");
                                progressDialog.show();
                                progressDialog.setCancelable(false);
                                progressDialog.setCanceledOnTouchOutside(false);
                                // Clears scanNotDone on the application class before startScan
                                // from the base class runs.
                                BiodyManagerApplication.scanNotDone = false;
                                startScan();
                                // Whatever the scan found, the spinner is closed after 7 seconds;
                                // the timer does not stop the scan, and the two sizes are only
                                // logged.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                        }

                                        Log.d(TAG, "ADAPTER - SIZE 0: " + adapter.getCount());
                                        Log.d(TAG, "ADAPTER - SIZE 1: " + listItems.size());
                                    }
                                }, 7000);

                            } else if (deviceType.equals("1")) {

                                // The classic path asks for location permissions, whose grant runs
                                // discoverDevices, calls makeDiscoverable and shows the spinner
                                // until broadcastReceiver closes it.
                                requestAppPermissionsSSP();//Request location permissions
                                makeDiscoverable();
                                progressDialog.show();
                                progressDialog.setCancelable(false);
                                progressDialog.setCanceledOnTouchOutside(false);
                            }
                        } else {
                            // With no saved device type nothing is searched and the spinner built
                            // above is not shown.
                            Toast.makeText(BluetoothActivity.this, R.string.dv_type_not_chosen, Toast.LENGTH_LONG).show();
                        }
                    }

                }else{
                    Toast.makeText(BluetoothActivity.this, R.string.enable_location, Toast.LENGTH_LONG).show();
                    // With location off the user gets a toast, and one second later the location
                    // settings screen opens and the permission request follows.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                            //Request coarse location permission
                            ActivityCompat.requestPermissions(BluetoothActivity.this,
                                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                    PERMISSION_REQUEST_COARSE_LOCATION);
                        }
                    }, 1000);
                }


            }
        });

        // Create an ArrayAdapter for ListView
        adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is new on each onCreate, so a recreated screen starts with no rows while the
        // static detectedDevicesSSP keeps its addresses.
        listView.setAdapter(adapter);
        // A row click saves the address and name, shows the waiting notice, and starts the
        // connection for the current device type.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String text = (String) listView.getItemAtPosition(position);
                // Rows are "name\naddress" and a Bluetooth address has 17 characters, so the
                // address is the tail and the name is everything before the newline. For
                // "BIA01\nAA:BB:CC:DD:EE:FF" (23 characters) the address starts at index 6 and the
                // name is substring(0, 5), "BIA01".
                String mac = text.substring(text.length() - 17);
                String deviceName = text.substring(0, text.length() - 18);


                // Saved so the BLE branch below and later screens read the same pick; deviceName
                // is read back a few lines down.
                PreferencesHelper.save(getApplicationContext(), "macAddress", mac);
                PreferencesHelper.save(getApplicationContext(), "deviceName", deviceName);


                //Alert shown before the sync
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BluetoothActivity.this, R.style.AppTheme_Dark_Dialog);

                // Setting Dialog Message

                alertDialogBuilder.setCancelable(false);
                Log.e("BluetoothActivity", "SYNC ALERT MESSAGE: " + getResources().getString(R.string.sync_alert_text));
                alertDialogBuilder.setMessage(getResources().getString(R.string.sync_alert_text));


                // The notice has no buttons and the user cannot cancel it; it stays up until code
                // dismisses the dialog kept in beforeSyncAlert.
                alertDialogBuilder.create();
                // Showing Alert Message
                beforeSyncAlert = alertDialogBuilder.show();

                // Below API 18 the classic socket path runs for any device type, as in the search
                // button.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    BluetoothDevice remoteDevice = bluetoothAdapter.getRemoteDevice(mac);
                    // The constructor creates the RFCOMM socket, and its handler is bound to this
                    // UI thread, which later lets the thread's result code touch views.
                    final ConnectingThread connectingThread = new ConnectingThread(remoteDevice);
                    connectingThread.start();
                    // The callback stores the received frame in biodyString for
                    // SynchroNewPatientTask; SynchroTask reads the same frame from the
                    // Bxlocalasynch preference instead.
                    connectingThread.setCallback(new BluetoothActionCallback() {
                        @Override
                        public boolean executeMeAfterMyAction(String biodyStringBle) {

                            biodyString = biodyStringBle;
                            Log.d(TAG, "biodyString: " + biodyString);
                            return true;
                        }
                    });
                    try {
                        // sleep is static, so this pauses the UI thread for one second, not the
                        // connecting thread.
                        ConnectingThread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Read afresh, so a type saved after the last search decides the connection
                    // method.
                    final String type = PreferencesHelper.get(getApplicationContext(), "deviceType");


                    if (type != null && !type.equals("")) {
                        if (type.equals("1")) {
                            BluetoothDevice remoteDevice = bluetoothAdapter.getRemoteDevice(mac);

                            final ConnectingThread connectingThread = new ConnectingThread(remoteDevice);
                            connectingThread.start();
                            connectingThread.setCallback(new BluetoothActionCallback() {
                                @Override
                                public boolean executeMeAfterMyAction(String biodyStringBle) {
                                    biodyString = biodyStringBle;
                                    Log.d(TAG, "biodyString: " + biodyString);
                                    return true;
                                }
                            });
                            try {
                                ConnectingThread.sleep(1000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (type.equals("0")) {
                            String savedDeviceName =   PreferencesHelper.get(getApplicationContext(), "deviceName");

                            // Before connecting, the notifyTime counter is set to 0 so the read
                            // callbacks' checks for 11 start from a fresh count, and
                            // savePatientMes is armed so the task callback handles this reading.
                            macAddress = mac;
                            BioManagerBleService.notifyTime = 0;
                            BioManagerBleService.callNotifOnce = true;
                            bluetoothActSynBtn = true;
                            bluetoothActivityActive = true;
                            savePatientMes = true;

                            connectionThreadBleMode(macAddress, savedDeviceName);
                        }
                    }
                }


            }
        });
    }

    /**
     * The grant callback runs discoverDevices, so classic discovery starts only once both location
     * permissions are held; a denial shows showPermDeniedDialog, and a rationale request shows a
     * dialog that can start the same request again.
     */
    @Override
    public void requestAppPermissionsSSP() {
        //Request location permissions
        permissionRequest = PermissionsUtils.with(this)
                .request(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
                .onPermDenied(this::showPermDeniedDialog)
                .onRequestRationale(permissions -> showLocationPermissionRationaleDialog())
                .onAllPermGranted(this::discoverDevices)
                .startRequest(PERM_REQUEST_CODE);
    }

    /**
     * The positive button opens this app's system settings page with APP_SETTINGS_REQUEST_CODE;
     * the negative one closes the screen.
     */
    private void showPermDeniedDialog() {
        new AlertDialog.Builder(this, R.style.DialogTheme)
                .setMessage(getResources().getString(R.string.permission_denied_alert))
                .setPositiveButton(getResources().getString(R.string.permission_denied_alert_ok), (dialog, which) -> {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivityForResult(intent, APP_SETTINGS_REQUEST_CODE);
                })
                .setNegativeButton(getResources().getString(R.string.permission_denied_alert_exit), (dialog, which) -> finish())
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Cancel just closes the dialog; the positive button repeats the stored permissionRequest,
     * which is why requestAppPermissionsSSP keeps it in a field.
     */
    private void showLocationPermissionRationaleDialog() {

        new AlertDialog.Builder(this, R.style.DialogTheme)
                .setMessage(getResources().getString(R.string.permission_denied_alert))
                .setPositiveButton(getResources().getString(R.string.permission_denied_alert_ok), (dialog, which) -> permissionRequest.startRequest(PERM_REQUEST_CODE))
                .setNegativeButton(R.string.Cancel, null)
                .setCancelable(false)
                .create()
                .show();


    }

    /**
     * Starts a BLE connection to the picked address and arms a 30-second watchdog; deviceName is
     * not used here.
     */
    private void connectionThreadBleMode(String mac, String deviceName) {

        BiodyManagerApplication.scanNotDone = false;
        connectionDone = false;
        easyConnection = false;
        listItems.clear();
        connectionScenario(mac);

        //canceling connection after 30s if it was not done
        new Handler().postDelayed(new Runnable() {
            // Each pick posts its own timer and none is removed, so a timer from an earlier pick
            // reads the connectionDone of whatever pick is current when it fires.
            @Override
            public void run() {

                Log.d(TAG, "connectionDone AFTER 30000: " + connectionDone);
                if (!connectionDone || connectionDone == false) {
                    // On timeout repeatScan is set to 3 and scanning stops; the notice is closed
                    // with a connection-lost toast only if one was shown.
                    BleService.repeatScan = 3;
                    stopScan();
                    if (beforeSyncAlert != null) {
                        beforeSyncAlert.dismiss();
                        Toast.makeText(BluetoothActivity.this, R.string.cnx_lost, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }, 1000 * 30);

    }


    /**
     * Marks the connection as made and goes straight to onBleCnxResponse with the current notice,
     * skipping the wait for deviceConnectedObservable.
     */
    private void easyConnectionScenario() {
        easyConnection = true;
        Log.d(TAG, "Runnable--easyConnectionScenario " + macAddress);
        connectionDone = true;

        onBleCnxResponse(beforeSyncAlert);

    }

    private void connectionScenario(String macAddress) {
        // Scanning stops before connectToDevice runs.
        stopScan();
        Log.d(TAG, "Runnable--connectionScenario " + macAddress);
        connectToDevice(macAddress);
        // Only this pick's subscription is kept; the previous one is disposed.
        if (connectionDisposable != null) {
            connectionDisposable.dispose();
        }
        // The work is done inside map and reaches the UI thread through runOnUiThread; observeOn
        // comes after map, so it moves only the subscriber, which has no consumer.
        connectionDisposable = (BiodyManagerApplication.deviceConnectedObservable.map(value -> {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A false value changes nothing here; the 30-second timer handles the case
                    // where no true value arrives.
                    if (value) {
                        // The link is up, so the 30 s watchdog leaves the alert alone.
                        connectionDone = true;
                        ActivityManager am = (ActivityManager) getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);
                        // getRunningTasks(1) returns the front task; the sync starts only if this
                        // screen is on top, so a connection event arriving after the user left
                        // does not start one.
                        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
                        Log.i("CURRENT Act:value:: ", taskInfo.get(0).topActivity.getClassName());

                        // Compared by full class name as a string, so moving or renaming the class
                        // would make this test fail with no error.
                        if (taskInfo.get(0).topActivity.getClassName().equals("com.pelnoren.biodymanager.BluetoothActivity")) {
                            Log.d(TAG, "connectionScenario:value:: " + String.valueOf(value));
                            Log.d(TAG, "connectionScenario:isConnected:: " + BleService.isConnected);
                            // savePatientMes is cleared once a reading has been handled, and the
                            // post-execute methods clear isConnected, so a later true value for
                            // the same pick only closes the notice after 500 ms instead of
                            // starting a second sync.
                            if (BleService.isConnected && savePatientMes) {
                                onBleCnxResponse(beforeSyncAlert);
                            } else {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        beforeSyncAlert.dismiss();
                                    }
                                }, 500);
                            }
                        }
                    }
                }
            });
            return value;
        }).observeOn(AndroidSchedulers.mainThread())).subscribe();
    }


    /**
     * Starts the ending chosen by caller: SynchroNewPatientTask for a new patient, SynchroTask for
     * a listed patient, responseFromRafale for a group. The tests are separate ifs, but caller
     * holds one value, so at most one branch runs.
     */
    private void onBleCnxResponse(AlertDialog beforeSyncAlert) {
        try {



            // caller.equals throws when caller is null, which the outer catch absorbs, so the
            // notice below is not dismissed either.
            if (caller.equals("fromPatientFormActivity")) {

                SynchroNewPatientTask synchroNewPatientTask = new SynchroNewPatientTask();
                synchroNewPatientTask.execute();
                if (synchroNewPatientTask.getStatus() == AsyncTask.Status.FINISHED) {
                    BioManagerBleService.notifyTime = 0;
                    bluetoothActivityActive = false;
                    if (synProgressDialog != null) {
                        synProgressDialog.dismiss();
                    }
                }
            }
            if (caller.equals("fromListPatientActivity")) {
                SynchroTask synchroTask = new SynchroTask();
                synchroTask.execute();
                if (synchroTask.getStatus() == AsyncTask.Status.FINISHED) {
                    BioManagerBleService.notifyTime = 0;
                    bluetoothActivityActive = false;
                    if (synProgressDialog != null) {
                        synProgressDialog.dismiss();
                    }
                }
            }
            if (caller.equals("fromRafaleActivity")) {//save in file rafataliste
                responseFromRafale();
            }
            try {
                // For the two task endings, execute has already run onPreExecute on this thread,
                // so the sync spinner is showing when the notice closes; a null notice, as from
                // easyConnectionScenario before any pick, lands in the catch.
                beforeSyncAlert.dismiss();
            } catch (NullPointerException e) {
                //TODO: handle this null pointer exception
                Log.e("Press Device Button: ", "No device detected");
            }


        } catch (Exception e) {
            // getStackTrace only returns the trace, so an exception here ends the method with
            // nothing logged or shown.
            e.getStackTrace();
        }
    }

    /**
     * Registers a characteristic-read callback that turns a complete BLE reading into a group
     * entry and returns to the group screen.
     */
    private void responseFromRafale() {
        // One-element arrays let the lambda below write values, since locals captured by a lambda
        // must be effectively final.
        final String[] biodydata = new String[1];
        final String[] levelBatteryRafaleBLE = new String[1];
        final String[] impedance5RafaleBLE = new String[1];
        final String[] phase5RafaleBLE = new String[1];
        final String[] impedance20RafaleBLE = new String[1];
        final String[] phase20RafaleBLE = new String[1];
        final String[] impedance50RafaleBLE = new String[1];
        final String[] phase50RafaleBLE = new String[1];
        final String[] impedance100RafaleBLE = new String[1];
        final String[] phase100RafaleBLE = new String[1];
        final String[] impedance200RafaleBLE = new String[1];
        final String[] phase200RafaleBLE = new String[1];


        readCharcterestic(() -> {

            Log.d(TAG, "readCharcterestic1-fromRafaleActivity");

            // The callback acts only when notifyTime equals 11; putting it back to 0 first means a
            // further call with the count unchanged does nothing, so one reading is saved once.
            if (BioManagerBleService.notifyTime == 11) {
                BioManagerBleService.notifyTime = 0;
                Log.d(TAG, "readCharcterestic6");

                // The copies are what appendRafaleEntry receives; the frame below is built from
                // the BLE fields directly, which hold the same values at this point.
                levelBatteryRafaleBLE[0] = levelBatteryBLE;

                impedance5RafaleBLE[0] = impedance5BLE;

                phase5RafaleBLE[0] = phase5BLE;

                impedance20RafaleBLE[0] = impedance20BLE;

                phase20RafaleBLE[0] = phase20BLE;

                impedance50RafaleBLE[0] = impedance50BLE;

                phase50RafaleBLE[0] = phase50BLE;

                impedance100RafaleBLE[0] = impedance100BLE;

                phase100RafaleBLE[0] = phase100BLE;

                impedance200RafaleBLE[0] = impedance200BLE;

                phase200RafaleBLE[0] = phase200BLE;

                // Stored under biodydatafromBluetooth and kept as the entry's databx; with a
                // one-character battery and 4-character fields the frame is 8 + 1 + 3 + 40 + 1 = 53 characters.
                biodydata[0] = "/XPERT01" + levelBatteryBLE + " 66" + impedance5BLE + phase5BLE + impedance20BLE + phase20BLE + impedance50BLE + phase50BLE + impedance100BLE + phase100BLE + impedance200BLE + phase200BLE + "R";

                //Save biodydata in shared preferences
                PreferencesHelper.save(getApplicationContext(), "biodydatafromBluetooth", biodydata[0]);
                // This callback runs on the Bluetooth thread; the file and the screen change go to the UI thread.
                runOnUiThread(() -> {
                    // appendRafaleEntry writes the file before backToRafale finishes this screen,
                    // so the entry is saved before the group screen opens.
                    appendRafaleEntry(biodydata[0], impedance5RafaleBLE[0], phase5RafaleBLE[0], impedance20RafaleBLE[0], phase20RafaleBLE[0], impedance50RafaleBLE[0],
                            phase50RafaleBLE[0], impedance100RafaleBLE[0], phase100RafaleBLE[0], impedance200RafaleBLE[0], phase200RafaleBLE[0]);
                    backToRafale();
                });
            }

        });

    }

    /**
     * Appends one group reading to "<emailUser>rafale.json" with the name and weight that
     * RafalebActivity saved; the SPP frame and the frame rebuilt from BLE both end here.
     */
    private void appendRafaleEntry(String biodyString, String impedance5, String phase5, String impedance20, String phase20, String impedance50,
                                   String phase50, String impedance100, String phase100, String impedance200, String phase200) {
        // The patient name is read from the idPatientName key; name and weight come from
        // preferences, not from the device.
        String namepatient = PreferencesHelper.get(getApplicationContext(), "idPatientName");
        String weight = PreferencesHelper.get(getApplicationContext(), "weightpatientsave");
        /**
         * Save data to a json file
         */


        String emailUser =   PreferencesHelper.get(getApplicationContext(), "emailUser");


        // The existence test builds the path under getFilesDir, while reading and writing go
        // through JsonFileHelper with the bare name; the two must name the same file for the
        // append branch to be taken.
        File file = new File(getApplicationContext().getFilesDir().getPath() + "/" + "" + emailUser + "rafale.json");
        String groupName =   PreferencesHelper.get(getApplicationContext(), "groupName");
        // A missing file starts a new one-entry array; an existing one is read, parsed, extended
        // by one entry and written back whole.
        if (!file.exists()) {

            try {
                JSONObject jsonBody = new JSONObject();
                // Group entries carry an empty idPatient; AsyncOfflines sends them by patient and
                // group name and skips those whose name is empty.
                jsonBody.put("idPatient", "");
                jsonBody.put("namePatient", namepatient);
                jsonBody.put("groupName", groupName);
                jsonBody.put("z5", impedance5);
                jsonBody.put("a5", phase5);
                jsonBody.put("z20", impedance20);
                jsonBody.put("a20", phase20);
                jsonBody.put("z50", impedance50);
                jsonBody.put("a50", phase50);
                jsonBody.put("z100", impedance100);
                jsonBody.put("a100", phase100);
                jsonBody.put("z200", impedance200);
                jsonBody.put("a200", phase200);
                jsonBody.put("weightPatient", weight);
                jsonBody.put("databx", biodyString);


                JSONArray jsonArray = new JSONArray();
                jsonArray.put(jsonBody);


                JsonFileHelper.saveData(getApplicationContext(), jsonArray.toString(), "" + emailUser + "rafale.json");


            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            try {

                String content = JsonFileHelper.getData(getApplicationContext(), "" + emailUser + "rafale.json");
                // If the stored content is not a JSON array, the exception is only printed and
                // this reading is not added to the file.
                JSONArray jsonArray = new JSONArray(content);
                JSONObject jsonBody = null;

                jsonBody = new JSONObject();
                jsonBody.put("idPatient", "");
                jsonBody.put("namePatient", namepatient);
                jsonBody.put("groupName", groupName);
                jsonBody.put("z5", impedance5);
                jsonBody.put("a5", phase5);
                jsonBody.put("z20", impedance20);
                jsonBody.put("a20", phase20);
                jsonBody.put("z50", impedance50);
                jsonBody.put("a50", phase50);
                jsonBody.put("z100", impedance100);
                jsonBody.put("a100", phase100);
                jsonBody.put("z200", impedance200);
                jsonBody.put("a200", phase200);
                jsonBody.put("weightPatient", weight);
                jsonBody.put("databx", biodyString);
                jsonArray.put(jsonBody);

                JsonFileHelper.saveData(getApplicationContext(), jsonArray.toString(), "" + emailUser + "rafale.json");
                //update valeur stocker
                content = JsonFileHelper.getData(getApplicationContext(), "" + emailUser + "rafale.json");
                // The file is read back only so its content can be logged.
                if (content != null) {
                    Log.i("SEE DATA JSON :", content);

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /** Tells that the reading was kept and returns to the group screen, testsave set to the string true. */
    private void backToRafale() {
        Toast.makeText(getApplicationContext(), getString(R.string.Data_recv) + " " + getString(R.string.data_saved), Toast.LENGTH_LONG).show();
        Intent intent = new Intent(BluetoothActivity.this, RafalebActivity.class);
        // CLEAR_TOP reuses the group screen already in the back stack and removes what lies above
        // it; finish then closes this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("testsave", "true");
        startActivity(intent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {


        if (requestCode == ENABLE_BT_REQUEST_CODE) {
            // Check which request we're responding to

            if (resultCode == RESULT_OK) {
                Snackbar snackbar = Snackbar
                        .make(coordinatorLayout, getString(R.string.Blue_is_enabled) + getString(R.string.Scanning), Snackbar.LENGTH_LONG);

                snackbar.show();

                String type =   PreferencesHelper.get(getApplicationContext(), "deviceType");


                if (type != null && !type.equals("")) {
                    // For type "1" discovery starts at once, and ListeningThread opens a server
                    // socket that accepts one incoming connection.
                    if (type.equals("1")) {

                        discoverDevices();
                        makeDiscoverable();
                        ListeningThread listeningThread = new ListeningThread();
                        listeningThread.start();
                    } else if (type.equals("0")) {
                        // For BLE nothing starts here; scanning is started from the search button.
                        Log.d(TAG, "BLE mode");
                    }
                }
            } else {
                // The user did not enable Bluetooth or an error occurred
                Snackbar snackbar = Snackbar
                        .make(coordinatorLayout, R.string.Blue_not_enabled, Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarBlack));
            }
        } else if (requestCode == DISCOVERABLE_BT_REQUEST_CODE) {
            if (resultCode == DISCOVERABLE_DURATION) {
                Snackbar snackbar = Snackbar
                        .make(coordinatorLayout, R.string.Device_descov, Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarBlack));
                snackbar.show();
            } else {
                Snackbar snackbar = Snackbar
                        .make(coordinatorLayout, R.string.Fail_enable_dis, Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarBlack));
                snackbar.show();
            }

        }
    }

    /**
     * startDiscovery only begins the search; found devices and its end arrive as broadcasts to
     * broadcastReceiver, which onResume registered.
     */
    @Override
    protected void discoverDevices()  {
        if (bluetoothAdapter.startDiscovery()) {
            Snackbar snackbar = Snackbar
                    .make(coordinatorLayout, R.string.Discovering, Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarBlack));
            snackbar.show();
        } else {
            Snackbar snackbar = Snackbar
                    .make(coordinatorLayout, R.string.Discovery_failed, Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarBlack));
            snackbar.show();
        }
    }



    @Override
    protected void onResume() {
        super.onResume();
        // Read on each resume, so the saved type decides what gets registered; with API 18 or
        // later an empty type registers nothing.
        String type = PreferencesHelper.get(getApplicationContext(), "deviceType");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Register the BroadcastReceiver
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND); // Unregistered in onStop
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            registerReceiver(broadcastReceiver, filter);
        } else {
            if (type.equals("0")) {
                // For BLE, scan results go to the base class's static handler and scan errors to
                // handleScanException below.
                subscribeToScanResult(BleActivity::handleScanResult);

                subscribeToScanException(this::handleScanException);
            } else if (type.equals("1")) {
                // Register the BroadcastReceiver
                IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND); // Unregistered in onStop
                filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                registerReceiver(broadcastReceiver, filter);
            }
        }
    }

    @Override
    public void handleScanException(BleScanOperationException exception) {
        // BLUETOOTH_DISABLED goes to the Bluetooth notice, which does nothing here;
        // LOCATION_SERVICES_DISABLED opens location settings; other reasons are ignored.
        if (exception.getReason() == BleScanException.BLUETOOTH_DISABLED) {
            showBluetoothDisabledNotification();
        } else if (exception.getReason() == BleScanException.LOCATION_SERVICES_DISABLED) {
            showLocationDisabledNotification();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        bluetoothActSynBtn = false;
        bluetoothActivityActive = false;
        // Checked again with the same tests as onResume so the receiver is unregistered only where
        // it was registered.
        String type =   PreferencesHelper.get(getApplicationContext(), "deviceType");


        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            unregisterReceiver(broadcastReceiver);
        } else {
            if (type.equals("0")) {

            } else if (type.equals("1")) {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered, which happens when the type became "1" after onResume registered
                // nothing; the exception is ignored.
                try {
                    unregisterReceiver(broadcastReceiver);
                } catch (IllegalArgumentException e) {
                }
            }
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Stops reacting to deviceConnectedObservable once the screen is gone.
        if (connectionDisposable != null) {
            connectionDisposable.dispose();
        }
    }

    @Override
    protected void onDeviceConnected() {
        Log.d(TAG,"onDeviceConnected");
    }

    @Override
    protected void onDeviceDisconnected() {
        Log.d(TAG,"onDeviceDisconnected");
    }

    @Override
    protected void onScanCompleted() {
    }

    @Override
    protected void onBluetoothStateChanged(boolean enabled) {
        // Both Bluetooth notification helpers are empty, so this override has no visible effect.
        if (enabled) {
            hideBluetoothDisabledNotification();
        } else {
            showBluetoothDisabledNotification();
        }

    }

    @Override
    protected void onLocationStateChanged(boolean enabled) {
        // Location turning off opens the settings screen and requests permission again through
        // showLocationDisabledNotification; turning on calls an empty method.
        if (enabled) {
            hideLocationDisabledNotification();
        } else {
            showLocationDisabledNotification();
        }
    }

    @Override
    protected void onScanError() {
    }

    private void showBluetoothDisabledNotification() {
    }

    /**
     * Opens location settings and requests coarse location with PERMISSION_REQUEST_COARSE_LOCATION,
     * the same code the search button uses.
     */
    private void showLocationDisabledNotification() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
        //Request coarse location permission
        ActivityCompat.requestPermissions(BluetoothActivity.this,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                PERMISSION_REQUEST_COARSE_LOCATION);
    }

    private void hideBluetoothDisabledNotification() {
    }

    private void hideLocationDisabledNotification() {
    }

    /***
     * OPTION MENU
     **/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.my_toolbar, menu);

        // countMesure counts the entries in the three queue files; the badge turns red with that
        // number when it is above 0 and grey with 0 otherwise.
        badgeCount = countMesure();
        if (badgeCount > 0) {
            ActionItemBadge.update(this, menu.findItem(R.id.action_sync_cloud), GoogleMaterial.Icon.gmd_menu, ActionItemBadge.BadgeStyles.RED, badgeCount);
        } else {
            ActionItemBadge.update(this, menu.findItem(R.id.action_sync_cloud), GoogleMaterial.Icon.gmd_menu, ActionItemBadge.BadgeStyles.GREY, 0);
        }
        invalidateOptionsMenu();

        return true;


    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // The sync item opens a popup whose first entry shows the queued count, worked out again
        // here by the same rules as countMesure.
        if (id == R.id.action_sync_cloud) {

            String emailUser =  PreferencesHelper.get(getApplicationContext(), "emailUser");
            String content = JsonFileHelper.getData(getApplicationContext(), emailUser + ".json");
            String contentrafale = JsonFileHelper.getData(getApplicationContext(), emailUser + "rafale.json");
            String contentnewpatient = JsonFileHelper.getData(getApplicationContext(), emailUser + "newpatient.json");


            // Measurements and rafale measurements are counted together; any error resets the count
            int countMesure = 0;
            try {
                JSONArray jsonArray;
                if (content != null) {
                    jsonArray = new JSONArray(content);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // getString throws when an entry has no a5 key, which ends counting and,
                        // through the catch, resets the combined count to 0, so one such entry in
                        // either file hides both totals.
                        String a5 = jsonObject.getString("a5");
                        countMesure++;
                    }
                }
                if (contentrafale != null) {
                    jsonArray = new JSONArray(contentrafale);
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

            // countPatient is set only after the whole loop succeeds, so a bad new-patient file
            // adds nothing. With 2 measurement entries, 3 group entries and 1 new patient the
            // popup shows 6.
            int countPatient = 0;
            if (contentnewpatient != null) {
                try {
                    JSONArray jsonArray = new JSONArray(contentnewpatient);
                    int countNP = 0;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String a5 = jsonObject.getString("a5");
                        countNP++;
                    }
                    countPatient = countNP;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            int count = 0;
            count = countMesure + countPatient;


            // count is assigned twice, so it is not effectively final; the anonymous
            // listener needs this final copy. The count is the one taken when the popup opened.
            final int finalCount = count;

            // The popup is anchored on the toolbar view that carries the menu item's id.
            View menuItemView = findViewById(R.id.action_sync_cloud); // SAME ID AS MENU ID
            PopupMenu popupMenu = new PopupMenu(this, menuItemView);

            // The count in the label is fixed when the popup opens; the listener below tests
            // finalCount, so items queued after opening do not change whether sending starts.
            popupMenu.getMenu().add(1, R.id.action_Syncoffline, 1, getString(R.string.action_Syncoffline) + " (" + finalCount + ")");

            //setting
            popupMenu.getMenu().add(1, R.id.action_settings, 2, R.string.settings);
            //help
            popupMenu.getMenu().add(1, R.id.action_help, 3, R.string.Helpmenu);
            //Contact us
            popupMenu.getMenu().add(1, R.id.action_contact, 4, R.string.action_contact);
            //logout
            popupMenu.getMenu().add(1, R.id.action_logout, 5, R.string.action_logout);
            popupMenu.show();

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    try {
                        // Syncing needs a network and a non-empty token; with both and at least
                        // one queued item AsyncOfflines sends the files, otherwise a snackbar
                        // names the missing condition.
                        if (menuItem.getItemId() == R.id.action_Syncoffline && isNetworkAvailable()) {
                            String token =  PreferencesHelper.get(getApplicationContext(), "token");

                            // A null token throws on equals and ends in the catch below, which
                            // shows the sync-failed snackbar; an empty one asks the user to log
                            // in.
                            if (!token.equals("") && token != null) {
                                if (finalCount > 0) {
                                    new AsyncOfflines(BluetoothActivity.this).execute(token);
                                } else {
                                    Snackbar snackbar = Snackbar
                                            .make(coordinatorLayout, R.string.no_mes_tosent, Snackbar.LENGTH_LONG);
                                    snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                                    snackbar.show();
                                }
                            } else {
                                Snackbar snackbar = Snackbar
                                        .make(coordinatorLayout, R.string.connectplz, Snackbar.LENGTH_LONG);
                                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                                snackbar.show();
                            }
                        } else if (menuItem.getItemId() == R.id.action_Syncoffline && !isNetworkAvailable()) {
                            Snackbar snackbar = Snackbar
                                    .make(coordinatorLayout, R.string.Con_to_sync, Snackbar.LENGTH_LONG);
                            snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                            snackbar.show();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Snackbar snackbar = Snackbar
                                .make(coordinatorLayout, R.string.Sync_failed, Snackbar.LENGTH_LONG);
                        snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                        snackbar.show();
                    }
                    // The contact entry opens the contact web page in a browser when online and
                    // shows a snackbar when not.
                    if (menuItem.getItemId() == R.id.action_contact && isNetworkAvailable()) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.company.example/nous-contacter/"));
                        startActivity(intent);

                    } else if (menuItem.getItemId() == R.id.action_contact && !isNetworkAvailable()) {
                        Snackbar snackbar = Snackbar
                                .make(coordinatorLayout, R.string.Tsck_off, Snackbar.LENGTH_LONG);
                        snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                        snackbar.show();
                    }


                    //Logout button------------------------
                    if (menuItem.getItemId() == R.id.action_logout) {
                        AlertDialog.Builder logoutDialogBuilder = new AlertDialog.Builder(BluetoothActivity.this);
                        // The logout dialog uses the default theme and asks for confirmation; only
                        // the positive button changes anything.
                        logoutDialogBuilder.setMessage(R.string.exit_application);
                        //positive button
                        logoutDialogBuilder.setPositiveButton(R.string.exit_application_yes,
                                new DialogInterface.OnClickListener() {
                                    // Logging out blanks the session keys, closes this screen and
                                    // opens the login screen; queued files stay on the phone,
                                    // named by the email that was in use.
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Clear the session data and go back to login

                                        PreferencesHelper.save(getApplicationContext(), "token", "");
                                        PreferencesHelper.save(getApplicationContext(), "emailUser", "");
                                        PreferencesHelper.save(getApplicationContext(), "weightPatient", "");
                                        PreferencesHelper.save(getApplicationContext(), "idPatient", "");
                                        PreferencesHelper.save(getApplicationContext(), "patientName", "");


                                        PreferencesHelper.save(getApplicationContext(), "isConnected", "");
                                        // finish comes before the login screen starts, so this
                                        // screen is not kept in the back stack behind it.
                                        finish();


                                        Intent intent = new Intent(BluetoothActivity.this, LoginActivity.class);
                                        startActivity(intent);
                                    }

                                }
                        );

                        logoutDialogBuilder.setNegativeButton(R.string.exit_application_no,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Do nothing
                                    }
                                }
                        );

                        AlertDialog logoutDialog = logoutDialogBuilder.create();
                        logoutDialog.show();

                    }

                    //Setting button------------------------
                    if (menuItem.getItemId() == R.id.action_settings) {

                        //Request coarse location permission
                        ActivityCompat.requestPermissions(BluetoothActivity.this,
                                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                PERMISSION_REQUEST_COARSE_LOCATION);

                        // After requesting location permission, selectDeviceType from the base
                        // class handles the type choice, starting from the saved value.
                        String type =  PreferencesHelper.get(getApplicationContext(), "deviceType");
                        selectDeviceType(type);
                    }


                    //Help button------------------------- -----------------------------------------------------
                    if (menuItem.getItemId() == R.id.action_help) {
                        // Uses the static nested DialogHelperClass, which shows the help layout
                        // with a dismiss button.
                        DialogHelperClass helpDialog = new DialogHelperClass();
                        helpDialog.show(getSupportFragmentManager(), "HelpDialog");

                    }


                    popupMenu.dismiss();


                    return true;
                }
            });

        }


        // Each language item saves its code, changes the locale and recreates the screen; onCreate
        // then reads the saved code again.
        if (item.getItemId() == R.id.action_langagefract) {
            PreferencesHelper.save(this, "language", "fr");
            Locale locale = LanguageHelper.changeLocal(getBaseContext(), "fr");

            restartInLocale(locale);

        }
        if (item.getItemId() == R.id.action_langageenact) {
            PreferencesHelper.save(this, "language", "en");
            Locale locale = LanguageHelper.changeLocal(getBaseContext(), "en");

            restartInLocale(locale);

        }

        if (id == R.id.action_langagees) {
            PreferencesHelper.save(this, "language", "es");
            Locale locale = LanguageHelper.changeLocal(getBaseContext(), "es");

            restartInLocale(locale);

        }

        if (id == R.id.action_langagenl) {
            PreferencesHelper.save(this, "language", "nl");
            Locale locale = LanguageHelper.changeLocal(getBaseContext(), "nl");

            restartInLocale(locale);

        }

        if (id == R.id.action_langagede) {
            PreferencesHelper.save(this, "language", "de");
            Locale locale = LanguageHelper.changeLocal(getBaseContext(), "de");

            restartInLocale(locale);

        }


        if (item.getItemId() == R.id.action_langagestr) {
            PreferencesHelper.save(this, "language", "tr");
            Locale locale = LanguageHelper.changeLocal(getBaseContext(), "tr");

            restartInLocale(locale);

        }


        if (item.getItemId() == R.id.action_langageel) {
            // Greek is saved directly as gr, the code the rest of the class uses, so the el
            // mapping in onCreate plays no part for this entry.
            PreferencesHelper.save(this, "language", "gr");
            Locale locale = LanguageHelper.changeLocal(getBaseContext(), "gr");

            restartInLocale(locale);

        }

        if (item.getItemId() == R.id.action_langageit) {
            PreferencesHelper.save(this, "language", "it");
            Locale locale = LanguageHelper.changeLocal(getBaseContext(), "it");

            restartInLocale(locale);

        }
        if (item.getItemId() == R.id.action_langagepl) {
            PreferencesHelper.save(this, "language", "pl");
            Locale locale = LanguageHelper.changeLocal(getBaseContext(), "pl");

            restartInLocale(locale);

        }


        // The home arrow opens ChoiceActivity without finishing this screen.
        if (item.getItemId() == android.R.id.home) {
            startActivity(new Intent(getApplicationContext(), ChoiceActivity.class));
        }

        // super handles items not matched above and returns its own result.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Counts queued items for the badge: entries in the measurement and group files together, plus
     * entries in the new-patient file. With files of 2, 3 and 1 entries it returns 6; if the group
     * file has an entry without a5 the first two add up to 0 and it returns 1.
     */
    private int countMesure() {
        String emailUser =   PreferencesHelper.get(getApplicationContext(), "emailUser");
        String content = JsonFileHelper.getData(getApplicationContext(), emailUser + ".json");
        String contentrafale = JsonFileHelper.getData(getApplicationContext(), emailUser + "rafale.json");
        String contentnewpatient = JsonFileHelper.getData(getApplicationContext(), emailUser + "newpatient.json");

        // Measurements and rafale measurements are counted together; any error resets the count
        int countMesure = 0;
        try {
            JSONArray jsonArray;
            if (content != null) {
                jsonArray = new JSONArray(content);

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String a5 = jsonObject.getString("a5");
                    countMesure++;
                }
            }
            if (contentrafale != null) {
                jsonArray = new JSONArray(contentrafale);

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


        int countPatient = 0;
        if (contentnewpatient != null) {
            try {
                JSONArray jsonArray = new JSONArray(contentnewpatient);
                int countNP = 0;

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String a5 = jsonObject.getString("a5");
                    countNP++;
                }
                countPatient = countNP;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        int count = countMesure + countPatient;

        return count;

    }

    /**
     * Static so the fragment manager can re-create it without a reference to the activity;
     * newInstance is an instance method, and the help menu creates the fragment with new instead.
     */
    @SuppressLint("ValidFragment")
    public static class DialogHelperClass extends DialogFragment {


        public DialogHelperClass newInstance() {
            DialogHelperClass frag = new DialogHelperClass();

            return frag;
        }


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The dialog is built from the dialog_help layout; the dismiss button cancels the
            // fragment's dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Get the layout inflater
            LayoutInflater inflater = getActivity().getLayoutInflater();

            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            builder.setView(inflater.inflate(R.layout.dialog_help, null))
                    // Add action buttons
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
     * Sends the three queue files in order: measurements as form posts tagged OfflineAsynch, group
     * readings as form posts tagged RafaleMesure, and new patients as their stored JSON tagged
     * NewPatient. The first two groups share responsecode and the third uses responsecodenp;
     * onPostExecute deletes files from those two results.
     */
    public class AsyncOfflines extends AsyncTask<String, Void, Void> {
        String token;
        String emailUser;
        int responsecode, responsecodenp;
        String responseStr, responseStrnp;
        boolean status;
        ProgressDialog progressDialog;
        private Context context;

        String language = "en";

        /**
         * The context is the activity passed in by the menu handler, used for dialogs, preferences
         * and files.
         */
        public AsyncOfflines(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner belongs to the task, separate from the activity's static dialogs, and
            // onPostExecute closes it.
            progressDialog = new ProgressDialog(context, R.style.AppTheme_Dark_Dialog);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(context.getString(R.string.Synchronizing));
            progressDialog.show();
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);

        }

        @Override
        protected Void doInBackground(String... strings) {

            emailUser =   PreferencesHelper.get(context, "emailUser");
            String content = JsonFileHelper.getData(context, emailUser + ".json");

            language = PreferencesHelper.get(context, "language");


            // Same language rules as the activity: the phone's language when none is saved, and gr
            // for el; the code becomes the first path segment of each request URL.
            if (language.equals("")) {
                language = Locale.getDefault().getLanguage();

            }

            if (language.equals("el")) {
                language = "gr";
            }
            // With no measurement file this group sends nothing and responsecode stays 0.
            if (content != null) {
                try {

                    JSONArray jsonArray = new JSONArray(content);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // getString throws when a key is missing, which stops this loop for the
                        // rest of the file; entries already sent keep their recorded codes.
                        String idPatient = jsonObject.getString("idPatient");
                        String patientfullName = jsonObject.getString("namePatient");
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
                        String dataBX = jsonObject.getString("databx");
                        if ((!idPatient.equals(null)) && (!patientfullName.equals(null))) {
                            HttpClient httpClient = new DefaultHttpClient();
                            String url = String.format("https://service.example/%s/api/v1/newMeasurement", language);
                            HttpPost httpPost = new HttpPost(url);
                            try {
                                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                                nameValuePairs.add(new BasicNameValuePair("patientId", idPatient));
                                nameValuePairs.add(new BasicNameValuePair("patientName", patientfullName));
                                nameValuePairs.add(new BasicNameValuePair("z5", impedance5));
                                nameValuePairs.add(new BasicNameValuePair("a5", phase5));
                                nameValuePairs.add(new BasicNameValuePair("z20", impedance20));
                                nameValuePairs.add(new BasicNameValuePair("a20", phase20));
                                nameValuePairs.add(new BasicNameValuePair("z50", impedance50));
                                nameValuePairs.add(new BasicNameValuePair("a50", phase50));
                                nameValuePairs.add(new BasicNameValuePair("z100", impedance100));
                                nameValuePairs.add(new BasicNameValuePair("a100", phase100));
                                nameValuePairs.add(new BasicNameValuePair("z200", impedance200));
                                nameValuePairs.add(new BasicNameValuePair("a200", phase200));
                                // deviceDate is the time of this upload, not of the reading, and
                                // timeMesure is overwritten for each entry sent.
                                Calendar c = Calendar.getInstance();
                                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                SimpleDateFormat timeMesureFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

                                String formattedDate = df.format(c.getTime());
                                String timeMesure = timeMesureFormat.format(c.getTime());
                                PreferencesHelper.save(BluetoothActivity.this, "timeMesure", timeMesure);

                                nameValuePairs.add(new BasicNameValuePair("deviceDate", formattedDate));
                                nameValuePairs.add(new BasicNameValuePair("weight", weightPatient));
                                nameValuePairs.add(new BasicNameValuePair("appName", "BiodyManagerAndroid"));
                                nameValuePairs.add(new BasicNameValuePair("appVersion", "2.1.2"));
                                nameValuePairs.add(new BasicNameValuePair("dataReceived", dataBX));


                                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
                                HttpParams httpParameters = httpPost.getParams();
                                // Only the connection timeout is set, to 50 000 ms.
                                int socketTimeout = 50000;
                                HttpConnectionParams.setConnectionTimeout(httpParameters, socketTimeout);
                                // The token is the one passed to execute from the menu handler.
                                token = strings[0];
                                httpPost.setHeader("Authorization", "Bearer " + token);

                                // Each kind of request sets its own BX-Application value:
                                // OfflineAsynch here, RafaleMesure for group readings, NewPatient
                                // for patients and DetailsMesure for live measurements.
                                httpPost.setHeader("BX-Application", "OfflineAsynch");

                                // Each entry builds a new DefaultHttpClient and posts on this
                                // background thread, one after another.
                                HttpResponse httpResponse = httpClient.execute(httpPost);
                                // An earlier failure is kept, so the file goes only when every
                                // entry was posted with 200.
                                int code = httpResponse.getStatusLine().getStatusCode();
                                if (responsecode == 0 || responsecode == 200) responsecode = code;
                                HttpEntity httpEntity = httpResponse.getEntity();
                                responseStr = EntityUtils.toString(httpEntity);
                                // A 200 reply whose body Gson cannot turn into a Measurement (an
                                // empty body gives null and then a NullPointerException) reaches
                                // the catch, which turns the recorded 200 into -1, so the file is
                                // kept.
                                Measurement measurement = new Gson().fromJson(responseStr, Measurement.class);
                                status = measurement.isStatus();
                            } catch (Exception e) {
                                e.printStackTrace();
                                // no answer: the file is kept for the next sync
                                if (responsecode == 0 || responsecode == 200) responsecode = -1;
                            }
                        }


                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            String contentrafale = JsonFileHelper.getData(context, emailUser + "rafale.json");

            if (contentrafale != null) {
                try {

                    // A group file that does not parse skips this whole group, leaving
                    // responsecode as the measurement group left it.
                    JSONArray jsonArray = new JSONArray(contentrafale);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String idPatient = jsonObject.getString("idPatient");
                        String patientfullName = jsonObject.getString("namePatient");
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
                        String dataBX = jsonObject.getString("databx");
                        // Group entries need a non-empty name, since they carry no patient id.
                        if ((!patientfullName.equals(null)) && (!patientfullName.equals(""))) {
                            HttpClient httpClient = new DefaultHttpClient();
                            String url = String.format("https://service.example/%s/api/v1/newMeasurement", language);
                            HttpPost httpPost = new HttpPost(url);
                            try {
                                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                                nameValuePairs.add(new BasicNameValuePair("patientName", patientfullName));
                                nameValuePairs.add(new BasicNameValuePair("groupName", groupName));
                                nameValuePairs.add(new BasicNameValuePair("z5", impedance5));
                                nameValuePairs.add(new BasicNameValuePair("a5", phase5));
                                nameValuePairs.add(new BasicNameValuePair("z20", impedance20));
                                nameValuePairs.add(new BasicNameValuePair("a20", phase20));
                                nameValuePairs.add(new BasicNameValuePair("z50", impedance50));
                                nameValuePairs.add(new BasicNameValuePair("a50", phase50));
                                nameValuePairs.add(new BasicNameValuePair("z100", impedance100));
                                nameValuePairs.add(new BasicNameValuePair("a100", phase100));
                                nameValuePairs.add(new BasicNameValuePair("z200", impedance200));
                                nameValuePairs.add(new BasicNameValuePair("a200", phase200));
                                Calendar c = Calendar.getInstance();
                                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                SimpleDateFormat timeMesureFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

                                String formattedDate = df.format(c.getTime());
                                String timeMesure = timeMesureFormat.format(c.getTime());
                                PreferencesHelper.save(BluetoothActivity.this, "timeMesure", timeMesure);

                                nameValuePairs.add(new BasicNameValuePair("deviceDate", formattedDate));
                                nameValuePairs.add(new BasicNameValuePair("weight", weightPatient));
                                nameValuePairs.add(new BasicNameValuePair("appName", "BiodyManagerAndroid"));
                                nameValuePairs.add(new BasicNameValuePair("appVersion", "2.1.2"));
                                nameValuePairs.add(new BasicNameValuePair("dataReceived", dataBX));


                                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
                                HttpParams httpParameters = httpPost.getParams();
                                int socketTimeout = 50000;
                                HttpConnectionParams.setConnectionTimeout(httpParameters, socketTimeout);
                                token = strings[0];
                                httpPost.setHeader("Authorization", "Bearer " + token);

                                httpPost.setHeader("BX-Application", "RafaleMesure");

                                HttpResponse httpResponse = httpClient.execute(httpPost);
                                // An earlier failure is kept, so the file goes only when every
                                // entry was posted with 200.
                                int code = httpResponse.getStatusLine().getStatusCode();
                                if (responsecode == 0 || responsecode == 200) responsecode = code;
                                HttpEntity httpEntity = httpResponse.getEntity();
                                responseStr = EntityUtils.toString(httpEntity);
                                Measurement measurement = new Gson().fromJson(responseStr, Measurement.class);
                                status = measurement.isStatus();
                            } catch (Exception e) {
                                e.printStackTrace();
                                // no answer: the file is kept for the next sync
                                if (responsecode == 0 || responsecode == 200) responsecode = -1;
                            }
                        }


                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            emailUser =   PreferencesHelper.get(context, "emailUser");
            String contentnewpatient = JsonFileHelper.getData(context, emailUser + "newpatient.json");
            language = PreferencesHelper.get(context, "language");

            if (language.equals("")) {
                language = Locale.getDefault().getLanguage();

            }
            if (language.equals("el")) {
                language = "gr";
            }

            String url = String.format("https://service.example/%s/api/v1/newPatient", language);
            HttpResponse httpResponsenp;
            HttpClient clientnp;
            String bodyJson;

            HttpPost httpnp;

            if (contentnewpatient != null) {
                try {

                    JSONArray jsonArray = new JSONArray(contentnewpatient);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObj = jsonArray.getJSONObject(i);

                        // Each entry is posted as stored: the new-patient body with the readings
                        // that fetchResponseSyncNewPatient added.
                        bodyJson = jsonObj.toString();

                        clientnp = new DefaultHttpClient();
                        httpnp = new HttpPost(url);
                        // The stored entry is sent as a UTF-8 JSON body, unlike the form posts of
                        // the two groups above.
                        httpnp.setEntity(new StringEntity(bodyJson, "UTF-8"));
                        token = strings[0];
                        httpnp.setHeader("Authorization", "Bearer " + token);
                        httpnp.setHeader("BX-Application", "NewPatient");
                        httpnp.setHeader("Content-Type", "application/json");

                        // Unlike the groups above, an exception here ends the whole loop, so
                        // entries after a failure are not tried in this run.
                        httpResponsenp = clientnp.execute(httpnp);
                        int code = httpResponsenp.getStatusLine().getStatusCode();
                        // Same keep-first-failure rule as the other groups: once a code other than
                        // 200 is held it is not replaced.
                        if (responsecodenp == 0 || responsecodenp == 200) responsecodenp = code;

                        HttpEntity entity = httpResponsenp.getEntity();
                        responseStrnp = EntityUtils.toString(entity);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // the loop stopped here, so newpatient.json is kept
                    if (responsecodenp == 0 || responsecodenp == 200) responsecodenp = -1;
                }
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // invalidateOptionsMenu asks for the menu to be rebuilt, which runs countMesure again
            // for the badge.
            progressDialog.dismiss();
            invalidateOptionsMenu();
            // responsecode and responsecodenp hold the first failed status in each group (-1 when a
            // request got no answer), else 200, and stay 0 when a group sent nothing. Files are
            // deleted only for groups whose every request answered 200: for example (200, 0) with
            // no new-patient file removes the measurement and rafale files and keeps
            // newpatient.json.
            if (responsecode == 200 && responsecodenp == 200) {
                // With both groups at 200 all three files are deleted, using the email read again
                // from preferences.
                Toast.makeText(context, context.getString(R.string.Sync_Success), Toast.LENGTH_LONG).show();

                emailUser =   PreferencesHelper.get(context, "emailUser");


                // The names match the ones the writers use: <email>.json, <email>rafale.json and
                // <email>newpatient.json.
                FileHelper.deleteFile(context, emailUser + ".json");

                FileHelper.deleteFile(context, "" + emailUser + "rafale.json");

                FileHelper.deleteFile(context, "" + emailUser + "newpatient.json");

            } else if (responsecode == 200 && responsecodenp != 200) {
                // Measurements and group readings went through but patients did not, so only the
                // first two files are deleted; this branch uses the emailUser field set in
                // doInBackground.
                FileHelper.deleteFile(context, emailUser + ".json");
                FileHelper.deleteFile(context, "" + emailUser + "rafale.json");
            } else if (responsecode != 200 && responsecodenp == 200) {

                // Only the new-patient file is deleted when patients went through but the other
                // groups did not.
                FileHelper.deleteFile(context, "" + emailUser + "newpatient.json");
            }

            // These toasts come on top of the one above, so a full success shows the success
            // message three times and a partial one once.
            if (responsecode == 200) {
                Toast.makeText(context, context.getString(R.string.Sync_Success), Toast.LENGTH_LONG).show();
            }
            if (responsecodenp == 200) {
                Toast.makeText(context, context.getString(R.string.Sync_Success), Toast.LENGTH_LONG).show();
            }
            // A 401 in either group opens the login screen with a failure toast; the files for
            // that group stay.
            if (responsecode == 401 || responsecodenp == 401) {

                Intent intent = new Intent(context, LoginActivity.class);
                context.startActivity(intent);
                Toast.makeText(context, context.getString(R.string.Sync_failed) + " " + context.getString(R.string.connectplz), Toast.LENGTH_LONG).show();
            }
            // A 500 also opens the login screen, here with the internal-error toast.
            if (responsecode == 500 || responsecodenp == 500) {

                Intent intent = new Intent(context, LoginActivity.class);
                context.startActivity(intent);
                Toast.makeText(context, context.getString(R.string.internal_error), Toast.LENGTH_LONG).show();
            }
        }

    }


    /**
     * Hands the code to ConfigurationApi; the request URLs in this class use the language field
     * instead.
     */
    private void setLocal(String lang)
    {
        ConfigurationApi.setLanguage(lang);
    }
    /**
     * True only when an active network reports itself connected; no request is tried to confirm
     * it.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Applies the locale to the default and to the base context's configuration, then recreate
     * makes onCreate run again, which applies the saved code once more.
     */
    private void restartInLocale(Locale locale) {

        Locale.setDefault(locale);

        Resources resources = getBaseContext().getResources();
        Configuration configuration = resources.getConfiguration();

        // On API 17 and later the locale and layout direction are set on the configuration; older
        // versions replace the locale field and update the resources directly.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            configuration.setLocale(locale);
            configuration.setLayoutDirection(locale);
            // The context returned by createConfigurationContext is not kept.
            getBaseContext().createConfigurationContext(configuration);
        }
        else
        {
            configuration.locale = locale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        recreate();
    }



    /**
     * Connects to one classic device as a client, sends P, reads until the link ends while
     * answering each chunk with F, saves the joined text and hands it to the callback, then closes
     * the socket and posts the result handling to the UI thread.
     */
    private class ConnectingThread extends Thread {
        private final BluetoothDevice bluetoothDevice;
        private final BluetoothSocket bluetoothSocket;
        List<String> arrayList = new ArrayList<>();
        String biodyMsg = "";
        private InputStream inputStream;
        ProgressDialog progressDialog;
        private OutputStream outputStream;
        BluetoothActionCallback callback = null;
        /**
         * Created while the constructor runs on the UI thread, so work posted to it runs there;
         * that is how the result handler in run can dismiss dialogs and start tasks.
         */
        private Handler handler = new Handler();


        public ConnectingThread(BluetoothDevice device) {
            BluetoothSocket bluetoothSocketConnection = null;
            bluetoothDevice = device;
            try {
                // If creating the socket fails, bluetoothSocket stays null and connect in run
                // throws into its catch.
                bluetoothSocketConnection = bluetoothDevice.createRfcommSocketToServiceRecord(uuid);
            } catch (IOException e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }
            bluetoothSocket = bluetoothSocketConnection;
        }

        public void setCallback(BluetoothActionCallback callback) {
            this.callback = callback;
        }

        public void run() {
            // Discovery is cancelled first because an ongoing discovery slows down a connection
            // attempt.
            bluetoothAdapter.cancelDiscovery();
            try {

                // connect blocks this thread until the link is made or fails; failure jumps to the
                // outer catch, which closes the socket, and the result handler still runs after
                // it.
                bluetoothSocket.connect(); //Connect to the remote device
                try {
                    // Waits 1.2 s after connecting before sending the first command.
                    connectingThread.sleep(1200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });

                    }
                };

                Thread mythread = new Thread(myRunnable);
                mythread.start();

                //Send the P command to the device
                outputStream = bluetoothSocket.getOutputStream();
                // P is the first command the device gets after the 1.2 s wait; the loop below
                // sends F after each chunk it receives.
                String msg = ("P");

                byte[] msgBuffer = msg.getBytes();

                outputStream.write(msgBuffer);


                //Get the received data string
                inputStream = bluetoothSocket.getInputStream();
                // Reads come in chunks of up to 128 bytes and are joined, so a frame split across
                // reads is put back together; a 53-character frame read as 40 and then 13 bytes
                // gives the same biodyMsg.
                byte[] buffer = new byte[128];
                int bytes = 0;

                // When read returns -1, building a String with length -1 throws, and the catch
                // below ends the loop; a read that throws because the link dropped ends it the
                // same way.
                while (bytes != -1) { //inputStream.read() returns -1 when the Bluetooth connection is dropped

                    try {
                        //Get the data into the buffer
                        bytes = inputStream.read(buffer);
                        //Convert the bytes into a string
                        String readMessage = new String(buffer, 0, bytes);
                        arrayList.add(readMessage);
                        // biodyMsg is rebuilt from all chunks so far after each read, so after the
                        // loop it holds the whole text received.
                        biodyMsg = TextUtils.join("", arrayList);

                        // A non-empty chunk is answered with F.
                        if (bytes > 0)  //If there's some data in the buffer
                        {
                            msg = "F";
                            msgBuffer = msg.getBytes();
                            outputStream.write(msgBuffer);
                        }
                    } catch (Exception e) {
                        Log.d("Read Error", e.toString());
                        break;
                    }
                }
                Log.d(TAG, "SSP BIODYMSG: " + biodyMsg);


                // SynchroTask reads this key as its dataBX, so the frame reaches it even without
                // the callback.
                PreferencesHelper.save(getApplicationContext(), "Bxlocalasynch", biodyMsg);


                // Called on this thread after reading ends; the activity's callback copies the
                // text into biodyString, which the result handler reads.
                if (callback != null) {
                    callback.executeMeAfterMyAction(biodyMsg);
                }


                try {
                    progressDialog.dismiss();
                } catch (NullPointerException e) {
                    //TODO: handle this null pointer exception
                    Log.e("Press Device Button: ", "No device detected");
                }
                // Closed right after the callback, so the link to the device lasts for this one
                // reading.
                bluetoothSocket.close();

            } catch (Exception connectException) {
                connectException.printStackTrace();
                // Unable to connect; close the socket and get out
                try {

                    if (bluetoothSocket != null) {
                        bluetoothSocket.close();
                    }

                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }
            }

            // The result work runs on a new thread that only posts to handler, so the real work
            // happens on the UI thread after the socket has been closed.
            Runnable resultRunnable = new Runnable() {
                @Override
                public void run() {

                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            // The notice is closed whether or not a frame arrived.
                            if (beforeSyncAlert != null) {
                                beforeSyncAlert.dismiss();
                            }

                            try {

                                // If no frame was delivered, biodyString is null and isEmpty
                                // throws; the catch below turns that into the error snackbar.
                                if (!biodyString.isEmpty() && biodyString != null) {

                                    if (caller.equals("fromPatientFormActivity")) {

                                        // SynchroNewPatientTask takes its data from biodyString,
                                        // while BXdatafromBluetooth is what bleNewSyncPostExecute
                                        // reads later.
                                        PreferencesHelper.save(getApplicationContext(), "BXdatafromBluetooth", biodyString);
                                        new SynchroNewPatientTask().execute();

                                    }
                                    // SynchroTask takes its frame from the Bxlocalasynch key saved
                                    // in run.
                                    if (caller.equals("fromListPatientActivity")) {
                                        //If not null we send synro sync
                                        new SynchroTask().execute();

                                    }
                                    // For a group reading the frame is saved, sliced, appended to
                                    // the group file, and the screen returns to the group list.
                                    if (caller.equals("fromRafaleActivity")) {//save in file rafatalist and execute task


                                        PreferencesHelper.save(getApplicationContext(), "biodydatafromBluetooth", biodyString);

                                        try {


                                            // Read back from the key just written, so the slices
                                            // below use the stored text.
                                            biodyString =   PreferencesHelper.get(getApplicationContext(), "biodydatafromBluetooth");


                                            // The reading is cut into fixed four-character fields
                                            // from index 9 to 49 and the battery from index 5; a
                                            // frame shorter than 49 characters throws, the entry
                                            // is not written, and the screen still returns to the
                                            // group list.
                                            String levelBattery = biodyString.substring(5, 6);
                                            String impedance5 = biodyString.substring(9, 13);
                                            String phase5 = biodyString.substring(13, 17);
                                            String impedance20 = biodyString.substring(17, 21);
                                            String phase20 = biodyString.substring(21, 25);
                                            String impedance50 = biodyString.substring(25, 29);
                                            String phase50 = biodyString.substring(29, 33);
                                            String impedance100 = biodyString.substring(33, 37);
                                            String phase100 = biodyString.substring(37, 41);
                                            String impedance200 = biodyString.substring(41, 45);
                                            String phase200 = biodyString.substring(45, 49);

                                            // Same append as the BLE path, with the full received
                                            // text kept as databx.
                                            appendRafaleEntry(biodyString, impedance5, phase5, impedance20, phase20, impedance50, phase50, impedance100, phase100, impedance200, phase200);


                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        // Closes the socket before leaving; CLEAR_TOP brings back an existing
                                        // RafalebActivity.
                                        cancel();
                                        backToRafale();
                                    }
                                }
                            } catch (NullPointerException e) {

                                Snackbar snackbar = Snackbar
                                        .make(coordinatorLayout, "error syncro", Snackbar.LENGTH_LONG);
                                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                                snackbar.show();


                            }


                        }
                    });

                }
            };

            Thread resultThread = new Thread(resultRunnable);
            resultThread.start();


        }


        // Close the socket to cancel an existing connection
        public void cancel() {
            // Closing the socket makes a blocked read in run throw, which ends the read loop.
            try {
                if (bluetoothSocket != null) {
                    bluetoothSocket.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        /**
         * Writes a UTF-8 command and flushes it; a write error is only logged, while
         * getOutputStream can throw to the caller.
         */
        public void write(String message) throws IOException {
            outputStream = bluetoothSocket.getOutputStream();
            byte[] msgBuffer = message.getBytes("UTF-8");           //converts entered String into bytes
            try {
                outputStream.write(msgBuffer);                //write bytes over BT connection via outputstream
                outputStream.flush();
            } catch (IOException e) {
                Log.d("TAG", "...Error data send: " + e.getMessage() + "...");

            }
        }

    }

    /**
     * Server side for classic connections, registered under the app name and the shared uuid;
     * started from onActivityResult for device type "1".
     */
    private class ListeningThread extends Thread {
        private final BluetoothServerSocket bluetoothServerSocket;

        public ListeningThread() {
            BluetoothServerSocket temp = null;
            try {
                // If listening cannot start, the server socket stays null.
                temp = bluetoothAdapter.listenUsingRfcommWithServiceRecord(getString(R.string.app_name), uuid);
            } catch (IOException e) {
                e.printStackTrace();
            }
            bluetoothServerSocket = temp;
        }

        public void run() {
            BluetoothSocket bluetoothSocket = null;


            // Keep listening until exception occurs or a socket is returned
            while (true) {
                try {
                    // accept blocks until a device connects or the server socket closes, which
                    // throws and ends the loop.
                    bluetoothSocket = bluetoothServerSocket.accept();
                } catch (IOException e) {
                    break;
                }
                // If a connection was accepted
                if (bluetoothSocket != null) {
                    // Notify the user that the connection was accepted
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Snackbar snackbar = Snackbar
                                    .make(coordinatorLayout, R.string.Connection_acc, Snackbar.LENGTH_LONG);
                            snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarBlack));
                            snackbar.show();
                        }
                    });
                    // The accepted socket is only reported and then closed; no data is exchanged,
                    // and the loop ends after the first connection.
                    try {
                        bluetoothSocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
            // After the first connection or a failed accept the server socket is closed, so one
            // incoming connection is taken per start.
            cancel();
        }

        /** Will cancel the listening socket, and cause the thread to finish */
        public void cancel() {
            try {
                bluetoothServerSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends a reading together with the new-patient body from the jsonNewPatient extra. For type
     * "1" the classic frame in biodyString is sliced and posted in doInBackground and
     * onPostExecute shows the result; for type "0" doInBackground only registers a read callback
     * and returns, and that callback posts the reading and then shows the result on the UI thread.
     */
    private class SynchroNewPatientTask extends AsyncTask<Void, Void, Void> {

        /**
         * These fields are passed by value to fetchResponseSyncNewPatient, so its assignments
         * never come back; responsecode, status and idMesure here stay at their defaults and
         * results travel through preferences.
         */
        private int responsecode, idMesure;
        private String token, responseStr,levelBattery,impedance5,phase5,impedance20,phase20,impedance50,phase50,impedance100,phase100,impedance200,phase200,dataBX;
        private boolean status;
        private String  deviceType;
        String emailUser;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Read on the UI thread before the background work starts, together with the token for
            // the Authorization header.
            deviceType =   PreferencesHelper.get(getApplicationContext(), "deviceType");
            token =   PreferencesHelper.get(getApplicationContext(), "token");

            // execute calls onPreExecute on the calling thread, so the sync spinner is showing by
            // the time execute returns.
            synProgressDialog.show();
            synProgressDialog.setCancelable(false);
            synProgressDialog.setCanceledOnTouchOutside(false);

        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Writes the activity's language field, which fetchResponseSyncNewPatient reads to
                // build its URL, so it must be set before the post.
                language = PreferencesHelper.get(BluetoothActivity.this, "language");


                if (language.equals("")) {
                    language = Locale.getDefault().getLanguage();
                }
                if (language.equals("el")) {
                    language = "gr";
                }
                if (deviceType != null && !deviceType.equals("")) {
                    if (deviceType.equals("1")) {
                        // Battery at index 5 and ten four-character fields from index 9 to 49; a
                        // null or short biodyString throws into the catch below and nothing is
                        // posted.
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
                        fetchResponseSyncNewPatient(token, levelBattery ,impedance5,phase5,impedance20,phase20,impedance50,phase50,impedance100,phase100,impedance200,phase200, responseStr, responsecode, status, emailUser, idMesure, biodyString);

                    } else if (deviceType.equals("0")) {

                        // The callback runs later, outside this method's try, so doInBackground
                        // returns at once and onPostExecute does nothing for type "0".
                        readCharcterestic(() -> {

                            Log.d(TAG, "saveNewPatient: "+savePatientMes);
                            // savePatientMes is cleared by the callback that carries the data,
                            // so later callbacks for the same connection do nothing; onCreate and
                            // a new BLE pick set it again.
                            if (savePatientMes) {

                                if (BioManagerBleService.notifyTime == 11) {
                                    // Cleared before the post, so a further callback that checks
                                    // it after this point finds it false and does nothing.
                                    savePatientMes = false;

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

                                    // The two prefix strings join into the same prefix as the
                                    // group path; with a one-character battery and four-character
                                    // values the frame is 53 characters, saved as
                                    // BXdatafromBluetooth for bleNewSyncPostExecute.
                                    biodyString = "/XPERT0" + "1" + levelBatteryBLE + " 66" + impedance5BLE + phase5BLE + impedance20BLE + phase20BLE + impedance50BLE + phase50BLE + impedance100BLE + phase100BLE + impedance200BLE + phase200BLE + "R";


                                    PreferencesHelper.save(getApplicationContext(), "BXdatafromBluetooth", biodyString);
                                    // The _NEWP keys keep this reading apart from the _OLDP keys
                                    // that SynchroTask writes.
                                    PreferencesHelper.save(getApplicationContext(), "levelBatteryBLE_NEWP", levelBatteryBLE);
                                    PreferencesHelper.save(getApplicationContext(), "impedance5BLE_NEWP", impedance5BLE);
                                    PreferencesHelper.save(getApplicationContext(), "phase5BLE_NEWP", phase5BLE);
                                    PreferencesHelper.save(getApplicationContext(), "impedance20BLE_NEWP", impedance20BLE);
                                    PreferencesHelper.save(getApplicationContext(), "phase20BLE_NEWP", phase20BLE);
                                    PreferencesHelper.save(getApplicationContext(), "impedance50BLE_NEWP", impedance50BLE);
                                    PreferencesHelper.save(getApplicationContext(), "phase50BLE_NEWP", phase50BLE);
                                    PreferencesHelper.save(getApplicationContext(), "impedance100BLE_NEWP", impedance100BLE);
                                    PreferencesHelper.save(getApplicationContext(), "phase100BLE_NEWP", phase100BLE);
                                    PreferencesHelper.save(getApplicationContext(), "impedance200BLE_NEWP", impedance200BLE);
                                    PreferencesHelper.save(getApplicationContext(), "phase200BLE_NEWP", phase200BLE);


                                    // The post runs on whichever thread calls the callback, not on
                                    // the task's background thread.
                                    fetchResponseSyncNewPatient(token, levelBattery, impedance5,phase5,impedance20,phase20,impedance50,phase50,impedance100,phase100,impedance200,phase200, responseStr, responsecode, status, emailUser, idMesure, biodyString
                                    );

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            // The UI step runs only if the task has reached
                                            // FINISHED by the time the reading arrives; it then
                                            // shows the result and resets the notification
                                            // counter.
                                            if (SynchroNewPatientTask.this.getStatus() == AsyncTask.Status.FINISHED) {

                                                bleNewSyncPostExecute(synProgressDialog);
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
                Log.i("Excption", e.toString());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Type "1" shows its result here, after the synchronous post; type "0" does so from
            // the read callback.
            if (deviceType != null && !deviceType.equals("")) {
                if (deviceType.equals("1")) {
                    bleNewSyncPostExecute(synProgressDialog);
                }
            }
        }

        private boolean isNetworkAvailable() {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }
    }

    /**
     * Posts the new-patient JSON from the launching intent with the readings added, saves the
     * outcome under the NewPatientfromble keys for bleNewSyncPostExecute, and queues the same body
     * in newpatient.json when the post fails, is refused or there is no network. The response
     * parameters are local copies; assigning them changes nothing for the caller.
     */
    private void fetchResponseSyncNewPatient(String token, String levelBattery, String impedance5,String phase5,String impedance20,String phase20,String impedance50, String phase50, String impedance100, String phase100, String impedance200, String phase200, String responseStr, int responsecode, boolean status, String emailUser, int idMesure, String biodyString) {
        HttpClient httpClient;
        HttpPost httpPost;
        String bodyJson;
        // Built from the activity's language field, which the calling task set just before.
        String url = String.format("https://service.example/%s/api/v1/newPatient", language);
        httpClient = new DefaultHttpClient();

        httpPost = new HttpPost(url);
         // This read sits outside the try, so missing extras throw to the caller; a missing
         // jsonNewPatient value makes new JSONObject throw inside the try instead, and nothing is
         // posted or queued.
         bodyJson = getIntent().getExtras().getString("jsonNewPatient");

        try {
            if (isNetworkAvailable()) {

                Calendar c = Calendar.getInstance();
                SimpleDateFormat timeMesureFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                // Saved as the local time of this attempt, formatted with slashes.
                String timeMesure = timeMesureFormat.format(c.getTime());
                PreferencesHelper.save(BluetoothActivity.this, "timeMesure", timeMesure);



                JSONObject jsonObject = new JSONObject(bodyJson);

                jsonObject.put("z5", impedance5);
                jsonObject.put("a5", phase5);
                jsonObject.put("z20", impedance20);
                jsonObject.put("a20", phase20);
                jsonObject.put("z50", impedance50);
                jsonObject.put("a50", phase50);
                jsonObject.put("z100", impedance100);
                jsonObject.put("a100", phase100);
                jsonObject.put("z200", impedance200);
                jsonObject.put("a200", phase200);
                jsonObject.put("dataReceived",biodyString);
                // batteryLevel and dataReceived sit beside the ten z and a values in the same
                // body.
                jsonObject.put("batteryLevel", levelBattery);


                String newJson = jsonObject.toString();



                // The body is sent as UTF-8 JSON with Content-Type application/json, while
                // fetchResponseSync sends a URL-encoded form.
                StringEntity input = new StringEntity(newJson ,HTTP.UTF_8);

                httpPost.setEntity(input);
                httpPost.setHeader("Authorization", "Bearer " + token);


                httpPost.setHeader("BX-Application", "NewPatient");

                httpPost.setHeader("Content-Type", "application/json");
               Log.d(TAG, "TEST::newJson:: "+newJson);
               Log.d(TAG, "TEST::entity:: "+input);
               Log.d(TAG, "TEST::httppost:: "+httpPost);
                HttpResponse httpResponse = null;
                // A request that throws, or a reply that does not parse, is only logged here: the
                // code stays 0 without a reply, the id 0 and the status false, so the results
                // below are saved and the body is queued.
                try {
                    // Runs on the calling thread: the task's background thread for type "1", the
                    // read callback's thread for type "0".
                    httpResponse = httpClient.execute(httpPost);
                    responsecode = httpResponse.getStatusLine().getStatusCode();
                    HttpEntity httpEntity = httpResponse.getEntity();
                    responseStr = EntityUtils.toString(httpEntity);
                    NewPatientMesurement measurement = new Gson().fromJson(responseStr, NewPatientMesurement.class);
                    // The ids come from the NewPatientMesurement parsed from the reply; a reply
                    // that parses to null throws here and lands in the catch.
                    idMesure = measurement.getMeasurementId();
                    PreferencesHelper.save(this, "idMesureNewPatientfromble", String.valueOf(idMesure));
                    idNewPatient = String.valueOf(measurement.getPatientId());
                    PreferencesHelper.save(this, "idNewPatientfromble", idNewPatient);
                    // DetailsNewPatient reads idNewPatient once its caller is no longer this screen's.
                    PreferencesHelper.save(this, "idNewPatient", idNewPatient);

                    status = measurement.isStatus();
                } catch (Exception e) {
                    e.printStackTrace();
                    PreferencesHelper.save(this, "idMesureNewPatientfromble", String.valueOf(idMesure));
                }
               Log.d(TAG, "TEST::httpresponse:: "+httpResponse);
               Log.d(TAG, "TEST::responseStr:: "+responseStr);
               Log.d(TAG, "TEST::responseCode:: "+responsecode);
               Log.d(TAG, "TEST::idMesure:: "+idMesure);

                // String.valueOf on a null reply gives the text null, so with no answer the saved
                // code is 0 and the text null; bleNewSyncPostExecute then matches none of its
                // branches and only closes the spinner.
                PreferencesHelper.save(getApplicationContext(), "statusNewPatientfromble", String.valueOf(status));
                PreferencesHelper.save(getApplicationContext(), "responseStrNewPatientfromble", String.valueOf(responseStr));
                PreferencesHelper.save(getApplicationContext(), "responsecodeNewPatientfromble", String.valueOf(responsecode));

                // A 200 with status false is queued; a 200 with status true is not; any other
                // code, including 0, is queued by the next block.
                if ((responsecode == 200) && (!status)) {
                    String storedEmailUser = PreferencesHelper.get(getApplicationContext(), "emailUser");

                    File file = new File(getApplicationContext().getFilesDir().getPath() + "/" + storedEmailUser + "newpatient.json");

                    // A missing file starts a new array; an existing one gets the entry appended
                    // and is written back whole. The entry is the full intent body plus the
                    // readings, which AsyncOfflines later posts unchanged.
                    if (!file.exists()) {
                        try {
                            JSONObject jsonBody = new JSONObject(bodyJson);
                            jsonBody.put("z5", impedance5);
                            jsonBody.put("a5", phase5);
                            jsonBody.put("z20", impedance20);
                            jsonBody.put("a20", phase20);
                            jsonBody.put("z50", impedance50);
                            jsonBody.put("a50", phase50);
                            jsonBody.put("z100", impedance100);
                            jsonBody.put("a100", phase100);
                            jsonBody.put("z200", impedance200);
                            jsonBody.put("a200", phase200);
                            jsonBody.put("dataReceived",biodyString);
                            jsonBody.put("batteryLevel", levelBattery);

                            JSONArray jsonArray = new JSONArray();
                            jsonArray.put(jsonBody);

                            JsonFileHelper.saveData(getApplicationContext(), jsonArray.toString(), storedEmailUser + "newpatient.json");

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {

                            String content = JsonFileHelper.getData(getApplicationContext(), storedEmailUser + "newpatient.json");
                            JSONArray jsonArray = new JSONArray(content);

                            JSONObject jsonBody = new JSONObject(bodyJson);
                            jsonBody.put("z5", impedance5);
                            jsonBody.put("a5", phase5);
                            jsonBody.put("z20", impedance20);
                            jsonBody.put("a20", phase20);
                            jsonBody.put("z50", impedance50);
                            jsonBody.put("a50", phase50);
                            jsonBody.put("z100", impedance100);
                            jsonBody.put("a100", phase100);
                            jsonBody.put("z200", impedance200);
                            jsonBody.put("a200", phase200);
                            jsonBody.put("dataReceived",biodyString);
                            jsonBody.put("batteryLevel", levelBattery);

                            jsonArray.put(jsonBody);

                            JsonFileHelper.saveData(getApplicationContext(), jsonArray.toString(), storedEmailUser + "newpatient.json");
                            //update valeur stocker

                            content = JsonFileHelper.getData(getApplicationContext(), storedEmailUser + "newpatient.json");

                            if (content != null) {
                                Log.i("SEE DATA JSON :", content);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Codes other than 200, including 0 from a request that got no reply, append the
                // entry the same way as a refused reading.
                if (responsecode != 200) {
                    String storedEmailUser = PreferencesHelper.get(getApplicationContext(), "emailUser");

                    File file = new File(getApplicationContext().getFilesDir().getPath() + "/" + storedEmailUser + "newpatient.json");

                    if (!file.exists()) {
                        try {
                            JSONObject jsonBody = new JSONObject(bodyJson);
                            jsonBody.put("z5", impedance5);
                            jsonBody.put("a5", phase5);
                            jsonBody.put("z20", impedance20);
                            jsonBody.put("a20", phase20);
                            jsonBody.put("z50", impedance50);
                            jsonBody.put("a50", phase50);
                            jsonBody.put("z100", impedance100);
                            jsonBody.put("a100", phase100);
                            jsonBody.put("z200", impedance200);
                            jsonBody.put("a200", phase200);
                            jsonBody.put("dataReceived",biodyString);
                            jsonBody.put("batteryLevel", levelBattery);

                            JSONArray jsonArray = new JSONArray();
                            jsonArray.put(jsonBody);

                            JsonFileHelper.saveData(getApplicationContext(), jsonArray.toString(), storedEmailUser + "newpatient.json");

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {

                            String content = JsonFileHelper.getData(getApplicationContext(), storedEmailUser + "newpatient.json");
                            JSONArray jsonArray = new JSONArray(content);

                            JSONObject jsonBody = new JSONObject(bodyJson);
                            jsonBody.put("z5", impedance5);
                            jsonBody.put("a5", phase5);
                            jsonBody.put("z20", impedance20);
                            jsonBody.put("a20", phase20);
                            jsonBody.put("z50", impedance50);
                            jsonBody.put("a50", phase50);
                            jsonBody.put("z100", impedance100);
                            jsonBody.put("a100", phase100);
                            jsonBody.put("z200", impedance200);
                            jsonBody.put("a200", phase200);
                            jsonBody.put("dataReceived",biodyString);
                            jsonBody.put("batteryLevel", levelBattery);

                            jsonArray.put(jsonBody);

                            JsonFileHelper.saveData(getApplicationContext(), jsonArray.toString(), storedEmailUser + "newpatient.json");
                            JsonFileHelper.getData(getApplicationContext(), storedEmailUser + "newpatient.json");

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }


            } else {

                // if no internet
                Calendar c = Calendar.getInstance();
                // Without a network nothing is sent and no result keys are saved; the entry goes
                // straight to newpatient.json, and bleNewSyncPostExecute shows the saved-offline
                // message when it also finds no network.
                SimpleDateFormat timeMesureFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                String timeMesure = timeMesureFormat.format(c.getTime());
                PreferencesHelper.save(BluetoothActivity.this, "timeMesure", timeMesure);
                emailUser = PreferencesHelper.get(getApplicationContext(), "emailUser");

                File file = new File(getApplicationContext().getFilesDir().getPath() + "/" + emailUser + "newpatient.json");

                if (!file.exists()) {
                    try {
                    JSONObject jsonBody = new JSONObject(bodyJson);
                        jsonBody.put("z5", impedance5);
                        jsonBody.put("a5", phase5);
                        jsonBody.put("z20", impedance20);
                        jsonBody.put("a20", phase20);
                        jsonBody.put("z50", impedance50);
                        jsonBody.put("a50", phase50);
                        jsonBody.put("z100", impedance100);
                        jsonBody.put("a100", phase100);
                        jsonBody.put("z200", impedance200);
                        jsonBody.put("a200", phase200);
                        jsonBody.put("dataReceived",biodyString);
                        jsonBody.put("batteryLevel", levelBattery);


                        JSONArray jsonArray = new JSONArray();
                        jsonArray.put(jsonBody);

                        JsonFileHelper.saveData(getApplicationContext(), jsonArray.toString(), emailUser + "newpatient.json");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {




                        String content = JsonFileHelper.getData(getApplicationContext(), emailUser + "newpatient.json");
                        JSONArray jsonArray = new JSONArray(content);



                        JSONObject jsonBody = new JSONObject(bodyJson);
                        jsonBody.put("z5", impedance5);
                        jsonBody.put("a5", phase5);
                        jsonBody.put("z20", impedance20);
                        jsonBody.put("a20", phase20);
                        jsonBody.put("z50", impedance50);
                        jsonBody.put("a50", phase50);
                        jsonBody.put("z100", impedance100);
                        jsonBody.put("a100", phase100);
                        jsonBody.put("z200", impedance200);
                        jsonBody.put("a200", phase200);
                        jsonBody.put("dataReceived",biodyString);
                        jsonBody.put("batteryLevel", levelBattery);

                        jsonArray.put(jsonBody);

                        JsonFileHelper.saveData(getApplicationContext(), jsonArray.toString(), emailUser + "newpatient.json");
                        //update valeur stocker

                        content = JsonFileHelper.getData(getApplicationContext(), emailUser + "newpatient.json");

                        if (content != null) {
                            Log.i("SEE DATA JSON :", content);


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


    /**
     * Sends a reading for a patient chosen elsewhere, whose id, name and weight come from
     * preferences. For type "1" it slices the frame saved by ConnectingThread and posts in
     * doInBackground; for type "0" it registers a read callback that rebuilds the frame from BLE
     * values, posts it and then shows the result on the UI thread.
     */
    private class SynchroTask extends AsyncTask<Void, Void, Void> {

        /**
         * As in SynchroNewPatientTask, these are handed to fetchResponseSync by value, so its
         * writes stay inside it and results travel through preferences.
         */
        private int responsecode, idMesure;
        private String patientfullName, token, responseStr,levelBattery,impedance5,phase5,impedance20,phase20,impedance50,phase50,impedance100,phase100,impedance200,phase200,dataBX;
        private String emailUser, deviceType, idPatient;

        private boolean status;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Log.d(TAG, "SynchroTask-onPreExecute");

            // Read on the UI thread before the post: the token, the chosen patient's id, name and
            // weight, the device type and the saved classic frame.
            token =   PreferencesHelper.get(getApplicationContext(), "token");
            idPatient =   PreferencesHelper.get(getApplicationContext(), "idPatient");
            // Writes the activity field that fetchResponseSync sends as the weight.
            weightPatient =   PreferencesHelper.get(getApplicationContext(), "weightPatient");
            patientfullName =   PreferencesHelper.get(getApplicationContext(), "patientName");
            deviceType =   PreferencesHelper.get(getApplicationContext(), "deviceType");
            // The classic frame that ConnectingThread saved; type "0" replaces it with the rebuilt
            // BLE frame below.
            dataBX =   PreferencesHelper.get(getApplicationContext(), "Bxlocalasynch");
            synProgressDialog.show();
            synProgressDialog.setCancelable(false);
            synProgressDialog.setCanceledOnTouchOutside(false);


        }

        @Override
        @SuppressLint("DefaultLocale")
        protected Void doInBackground(Void... voids) {
            // Sets the activity's language field, which fetchResponseSync reads for its URL.
            language = PreferencesHelper.get(BluetoothActivity.this, "language");


            if (language.equals("")) {
                language = Locale.getDefault().getLanguage();
            }
            if (language.equals("el")) {
                language = "gr";
            }

            if (idPatient != null) {

                if (deviceType != null && !deviceType.equals("")) {
                    if (deviceType.equals("1")) {
                        // Same fixed-width slicing as the new-patient task: battery at index 5,
                        // ten four-character values from index 9 to 49.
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
                        // Posts on the task's background thread; onPostExecute then shows the
                        // outcome from the keys this call saved.
                        fetchResponseSync(token, idPatient, patientfullName,levelBattery, impedance5, phase5, impedance20, phase20, impedance50,
                                phase50, impedance100, phase100, impedance200, phase200, dataBX, responseStr, responsecode, status, emailUser, idMesure);


                    } else if (deviceType.equals("0")) {

                        // The callback runs after doInBackground has returned, so onPostExecute
                        // finds type "0" and does nothing; the result is shown from the callback
                        // instead.
                        readCharcterestic(() -> {

                            if (savePatientMes) {
                                Log.d(TAG, "readCharcterestic1");

                                // notifyTime equal to 11 is the condition for a reading here; the
                                // first callback to see it clears savePatientMes so the reading is
                                // posted once.
                                if (BioManagerBleService.notifyTime == 11) {
                                    savePatientMes = false;
                                    Log.d(TAG, "readCharcterestic6");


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

                                    // Saved under Bxlocalasynch, the key bleSyncPostExecute passes
                                    // on as biodydatable.
                                    dataBX = "/XPERT0" + "1" + levelBatteryBLE + " 66" + impedance5BLE + phase5BLE + impedance20BLE + phase20BLE + impedance50BLE + phase50BLE + impedance100BLE + phase100BLE + impedance200BLE + phase200BLE + "R";


                                    PreferencesHelper.save(getApplicationContext(), "Bxlocalasynch", dataBX);
                                    // The _OLDP keys keep this reading apart from the new-patient
                                    // task's _NEWP keys.
                                    PreferencesHelper.save(getApplicationContext(), "levelBatteryBLE_OLDP", levelBatteryBLE);
                                    PreferencesHelper.save(getApplicationContext(), "impedance5BLE_OLDP", impedance5BLE);
                                    PreferencesHelper.save(getApplicationContext(), "phase5BLE_OLDP", phase5BLE);
                                    PreferencesHelper.save(getApplicationContext(), "impedance20BLE_OLDP", impedance20BLE);
                                    PreferencesHelper.save(getApplicationContext(), "phase20BLE_OLDP", phase20BLE);
                                    PreferencesHelper.save(getApplicationContext(), "impedance50BLE_OLDP", impedance50BLE);
                                    PreferencesHelper.save(getApplicationContext(), "phase50BLE_OLDP", phase50BLE);
                                    PreferencesHelper.save(getApplicationContext(), "impedance100BLE_OLDP", impedance100BLE);
                                    PreferencesHelper.save(getApplicationContext(), "phase100BLE_OLDP", phase100BLE);
                                    PreferencesHelper.save(getApplicationContext(), "impedance200BLE_OLDP", impedance200BLE);
                                    PreferencesHelper.save(getApplicationContext(), "phase200BLE_OLDP", phase200BLE);


                                    // Runs on the callback's thread; the result is then shown on
                                    // the UI thread only if the task has FINISHED.
                                    fetchResponseSync(token, idPatient, patientfullName, levelBattery, impedance5, phase5, impedance20, phase20, impedance50,
                                            phase50, impedance100, phase100, impedance200, phase200, dataBX, responseStr, responsecode, status, emailUser, idMesure);




                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            if (SynchroTask.this.getStatus() == AsyncTask.Status.FINISHED) {

                                                bleSyncPostExecute(synProgressDialog);
                                                // Disconnects the BLE device once the result has
                                                // been shown; the new-patient path does not call
                                                // this.
                                                disconnectFromAll();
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

        @Override
        protected void onPostExecute(Void aVoid) {
            Log.d(TAG, "SynchroTask-onPostExecute");
            super.onPostExecute(aVoid);
            // deviceType was read in onPreExecute; type "1" shows the result here after its
            // synchronous post.
            if (deviceType.equals("1")) {
                bleSyncPostExecute(synProgressDialog);
            }
        }
    }

    /**
     * Closes the spinner and marks the BLE link as down, then, when online, reads the outcome
     * fetchResponseSync saved and picks the next screen: details with the frame and measurement id
     * on 200 and success, ChoiceActivity with a failure toast on 200 and a false status, login on
     * 401, ChoiceActivity on 500. Offline it reports the reading as saved and returns to
     * ChoiceActivity.
     */
    public void bleSyncPostExecute(ProgressDialog progressDialog) {
        progressDialog.dismiss();
        // Resets the static flag that connectionScenario checks, so a later true event for this
        // pick only closes the notice.
        BleService.isConnected = false;

        if (isNetworkAvailable()) {
            String successed =   PreferencesHelper.get(getApplicationContext(), "status");
            String responseDATA =   PreferencesHelper.get(getApplicationContext(), "responseStr");
            String savedResponseCode =   PreferencesHelper.get(getApplicationContext(), "responsecode");
            // idMesure is parsed before the code is looked at, so the key must hold a number;
            // fetchResponseSync saves 0 when the reply gave none.
            int idMesure_id = Integer.parseInt(PreferencesHelper.get(getApplicationContext(), "idMesure"));
            String biodyData =   PreferencesHelper.get(getApplicationContext(), "Bxlocalasynch");
            Boolean status;
            // The success flag is read from the raw reply text, not from the saved status:
            // characters 10 to 14 must spell false. For a body starting {"status":false the brace,
            // quotes and key fill indexes 0 to 9, so substring(10, 15) is "false". Any other text
            // there counts as success; a body shorter than 10 characters reads as empty.
            String success = responseDATA.substring(Math.min(10, responseDATA.length()), Math.min(15, responseDATA.length()));
            if (success.equals("false")) {
                status = false;
            } else {
                status = true;
            }

            // A saved code of 0, from a request that got no reply, matches no branch, so only the
            // spinner is closed.
            if ((Integer.parseInt(savedResponseCode) == 200) && (status)) {
                Toast.makeText(getApplicationContext(), R.string.Sync_Success, Toast.LENGTH_LONG).show();

                Intent intent = new Intent(BluetoothActivity.this, DetailsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//FLAG_CLEAR_TOP
                // biodydatable carries the frame from Bxlocalasynch: the classic text for type
                // "1", the rebuilt one for type "0".
                intent.putExtra("biodydatable", biodyData);
                intent.putExtra("caller", "fromBluetoothtoform");
                intent.putExtra("idMesurefromBluetooth", idMesure_id);
                startActivity(intent);


            }
            if ((Integer.parseInt(savedResponseCode) == 200) && (!status)) {
                Intent intent = new Intent(BluetoothActivity.this, ChoiceActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//FLAG_CLEAR_TOP
                intent.putExtra("caller", "fromBluetoothtoform");
                startActivity(intent);
                Toast.makeText(getApplicationContext(), R.string.Sync_failed, Toast.LENGTH_LONG).show();
            }

            // The login screen opens without CLEAR_TOP; the reading is already in <email>.json
            // because fetchResponseSync queues non-200 codes.
            if (Integer.parseInt(savedResponseCode) == 401) {
                startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                Toast.makeText(getApplicationContext(), getString(R.string.Sync_failed) + " " + getString(R.string.connectplz), Toast.LENGTH_LONG).show();
            }
            if (Integer.parseInt(savedResponseCode) == 500) {
                Intent intent = new Intent(BluetoothActivity.this, ChoiceActivity.class);
                startActivity(intent);
                Toast.makeText(getApplicationContext(), R.string.internal_error, Toast.LENGTH_LONG).show();
            }

        } else {
            // Offline, fetchResponseSync has already queued the reading, so this only reports it
            // and returns to ChoiceActivity.
            Toast.makeText(getApplicationContext(), R.string.data_saved_conx, Toast.LENGTH_LONG).show();
            Intent intent = new Intent(BluetoothActivity.this, ChoiceActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//FLAG_CLEAR_TOP
            startActivity(intent);
        }

    }

    /**
     * Same decisions as bleSyncPostExecute, on the new-patient keys, except that success opens
     * DetailsNewPatient and a refused reading returns to PatientFormActivity.
     */
    public void bleNewSyncPostExecute(ProgressDialog progressDialog) {
        progressDialog.dismiss();
        BleService.isConnected = false;

        if (isNetworkAvailable()) {
            String successed =   PreferencesHelper.get(getApplicationContext(), "statusNewPatientfromble");
            String responseDATA =   PreferencesHelper.get(getApplicationContext(), "responseStrNewPatientfromble");
            String savedResponseCode =   PreferencesHelper.get(getApplicationContext(), "responsecodeNewPatientfromble");
            // Parsed before the code is checked; fetchResponseSyncNewPatient saves this key both
            // on success and in its catch, so it holds a number once a post was tried.
            int idMesure_id = Integer.parseInt(PreferencesHelper.get(getApplicationContext(), "idMesureNewPatientfromble"));
            String biodyData =   PreferencesHelper.get(getApplicationContext(), "BXdatafromBluetooth");
            Boolean status;
            // Same text check as in bleSyncPostExecute: indexes 10 to 14 of the stored reply must
            // read false for the measurement to count as rejected; a reply under 10 characters
            // reads as empty.
            String success = responseDATA.substring(Math.min(10, responseDATA.length()), Math.min(15, responseDATA.length()));
            if (success.equals("false")) {
                status = false;
            } else {
                status = true;
            }

            if ((Integer.parseInt(savedResponseCode) == 200) && (status)) {
                Toast.makeText(getApplicationContext(), R.string.Sync_Success, Toast.LENGTH_LONG).show();

                Intent intent = new Intent(BluetoothActivity.this, DetailsNewPatient.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//FLAG_CLEAR_TOP
                intent.putExtra("caller", "fromBluetoothtoform");
                intent.putExtra("idMesurefromBluetooth", idMesure_id);
                startActivity(intent);

            }
            if ((Integer.parseInt(savedResponseCode) == 200) && (!status)) {
                Intent intent = new Intent(BluetoothActivity.this, PatientFormActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//FLAG_CLEAR_TOP
                intent.putExtra("caller", "fromBluetoothtoform");
                startActivity(intent);
                Toast.makeText(getApplicationContext(), R.string.Sync_failed, Toast.LENGTH_LONG).show();
            }

            if (Integer.parseInt(savedResponseCode) == 401) {
                startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                Toast.makeText(getApplicationContext(), getString(R.string.Sync_failed) + " " + getString(R.string.connectplz), Toast.LENGTH_LONG).show();
            }
            if (Integer.parseInt(savedResponseCode) == 500) {
                Intent intent = new Intent(BluetoothActivity.this, ChoiceActivity.class);
                startActivity(intent);
                Toast.makeText(getApplicationContext(), R.string.internal_error, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(getApplicationContext(), R.string.data_saved_conx, Toast.LENGTH_LONG).show();
            Intent intent = new Intent(BluetoothActivity.this, ChoiceActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//FLAG_CLEAR_TOP
            startActivity(intent);
        }

    }


    /**
     * Posts one measurement for a known patient as a form to the newMeasurement endpoint, saves
     * the outcome under status, responseStr, responsecode and idMesure for bleSyncPostExecute, and
     * appends the reading to <email>.json when the post fails or is refused or there is no
     * network. The last five parameters are local copies, so assigning them does not reach the
     * caller.
     */
    public void fetchResponseSync(String token, String idPatient, String patientfullName,String levelBattery, String impedance5, String phase5, String impedance20, String phase20, String impedance50,
                                   String phase50, String impedance100, String phase100, String impedance200, String phase200, String dataBX, String responseStr, int responsecode, boolean status, String emailUser, int idMesure) {
        HttpClient httpClient;
        HttpPost httpPost;

        httpClient = new DefaultHttpClient();
        // Built from the language field that SynchroTask set just before.
        String url = String.format("https://service.example/%s/api/v1/newMeasurement", language);

        httpPost = new HttpPost(url);
        try {
            if (isNetworkAvailable()) {

                List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("patientId", idPatient));
                nameValuePairs.add(new BasicNameValuePair("patientName", patientfullName));
                nameValuePairs.add(new BasicNameValuePair("z5", impedance5));
                nameValuePairs.add(new BasicNameValuePair("a5", phase5));
                nameValuePairs.add(new BasicNameValuePair("z20", impedance20));
                nameValuePairs.add(new BasicNameValuePair("a20", phase20));
                nameValuePairs.add(new BasicNameValuePair("z50", impedance50));
                nameValuePairs.add(new BasicNameValuePair("a50", phase50));
                nameValuePairs.add(new BasicNameValuePair("z100", impedance100));
                nameValuePairs.add(new BasicNameValuePair("a100", phase100));
                nameValuePairs.add(new BasicNameValuePair("z200", impedance200));
                nameValuePairs.add(new BasicNameValuePair("a200", phase200));

                Calendar c = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                SimpleDateFormat timeMesureFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

                String formattedDate = df.format(c.getTime());
                // timeMesure is saved in slash format in case the reading is queued; deviceDate in
                // the body uses dashes for the same moment.
                String timeMesure = timeMesureFormat.format(c.getTime());

                //save senddate in case we need to save in json file to sync later
                nameValuePairs.add(new BasicNameValuePair("deviceDate", formattedDate));
                PreferencesHelper.save(this, "timeMesure", timeMesure);
                // weightPatient is the activity field set in SynchroTask.onPreExecute.
                nameValuePairs.add(new BasicNameValuePair("weight", weightPatient));
                nameValuePairs.add(new BasicNameValuePair("appName", "BiodyManagerAndroid"));
                nameValuePairs.add(new BasicNameValuePair("appVersion", "2.1.2"));
                nameValuePairs.add(new BasicNameValuePair("dataReceived", dataBX));

                // The form is URL-encoded in UTF-8.
                UrlEncodedFormEntity input = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);

                httpPost.setEntity(input);
                Log.d(TAG, "TEST::newJson:: "+nameValuePairs);
               Log.d(TAG, "TEST::entity:: "+input);
               Log.d(TAG, "TEST::httppost:: "+httpPost);
                HttpParams httpParameters = httpPost.getParams();
                int socketTimeout = 50000;
                HttpConnectionParams.setConnectionTimeout(httpParameters, socketTimeout);
                // The token comes from preferences read in SynchroTask.onPreExecute.
                httpPost.setHeader("Authorization", "Bearer "+token);
                httpPost.setHeader("BX-Application", "DetailsMesure");

                HttpResponse httpResponse = null;
                // A request that throws, or a reply that does not parse, is only logged here: the
                // code stays 0 without a reply, the id 0 and the status false, so the results
                // below are saved and the entry is queued.
                try {
                    httpResponse = httpClient.execute(httpPost);
                    responsecode = httpResponse.getStatusLine().getStatusCode();
                    HttpEntity httpEntity = httpResponse.getEntity();
                    responseStr = EntityUtils.toString(httpEntity);

                    // A reply that Gson turns into null throws on getMeasurementId; the catch only
                    // prints it, so status stays false and idMesure keeps the 0 passed in.
                    Measurement measurement = new Gson().fromJson(responseStr, Measurement.class);
                    idMesure = measurement.getMeasurementId();
                    PreferencesHelper.save(this, "idMesurePatientfromble", String.valueOf(idMesure));
                    status = measurement.isStatus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
               Log.d(TAG, "TEST::httpresponse:: "+httpResponse);
               Log.d(TAG, "TEST::responseStr:: "+responseStr);
               Log.d(TAG, "TEST::responseCode:: "+responsecode);
               Log.d(TAG, "TEST::idMesure:: "+idMesure);
                /**
                 * Save the response in preferences for bleSyncPostExecute
                 */


                PreferencesHelper.save(getApplicationContext(), "status", String.valueOf(status));
                // String.valueOf on a null reply gives the text null, which bleSyncPostExecute
                // reads as shorter than 10 characters, an empty slice and so a success flag; the
                // code saved as 0 then matches no branch.
                PreferencesHelper.save(getApplicationContext(), "responseStr", String.valueOf(responseStr));
                PreferencesHelper.save(getApplicationContext(), "responsecode", String.valueOf(responsecode));
                PreferencesHelper.save(getApplicationContext(), "idMesure", String.valueOf(idMesure));


                // A 200 with status false and any code other than 200, 0 included, both append the
                // entry; 200 with status true writes nothing to the file.
                if ((responsecode == 200) && (!status)) {
                    String storedEmailUser =   PreferencesHelper.get(getApplicationContext(), "emailUser");


                    // The queue file for known patients is <email>.json under getFilesDir, the
                    // file AsyncOfflines sends first.
                    File file = new File(getApplicationContext().getFilesDir().getPath() + "/" + storedEmailUser + ".json");

                    if (!file.exists()) {

                        try {

                            // The queued entry re-reads idPatient and weightPatient from
                            // preferences and uses the field names AsyncOfflines reads back:
                            // idPatient, namePatient, the z and a values, weightPatient and
                            // databx.
                            idPatient =   PreferencesHelper.get(getApplicationContext(), "idPatient");
                            weightPatient =   PreferencesHelper.get(getApplicationContext(), "weightPatient");

                            JSONObject jsonBody = new JSONObject();
                            jsonBody.put("idPatient", idPatient);
                            jsonBody.put("namePatient", patientfullName);
                            jsonBody.put("z5", impedance5);
                            jsonBody.put("a5", phase5);
                            jsonBody.put("z20", impedance20);
                            jsonBody.put("a20", phase20);
                            jsonBody.put("z50", impedance50);
                            jsonBody.put("a50", phase50);
                            jsonBody.put("z100", impedance100);
                            jsonBody.put("a100", phase100);
                            jsonBody.put("z200", impedance200);
                            jsonBody.put("a200", phase200);
                            jsonBody.put("weightPatient", weightPatient);
                            jsonBody.put("databx", dataBX);

                            JSONArray jsonArray = new JSONArray();
                            jsonArray.put(jsonBody);

                            JsonFileHelper.saveData(getApplicationContext(), jsonArray.toString(), storedEmailUser + ".json");

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            idPatient =   PreferencesHelper.get(getApplicationContext(), "idPatient");
                            weightPatient =   PreferencesHelper.get(getApplicationContext(), "weightPatient");




                            String content = JsonFileHelper.getData(getApplicationContext(), storedEmailUser + ".json");
                            JSONArray jsonArray = new JSONArray(content);

                            JSONObject jsonBody = new JSONObject();
                            jsonBody.put("idPatient", idPatient);
                            jsonBody.put("namePatient", patientfullName);
                            jsonBody.put("z5", impedance5);
                            jsonBody.put("a5", phase5);
                            jsonBody.put("z20", impedance20);
                            jsonBody.put("a20", phase20);
                            jsonBody.put("z50", impedance50);
                            jsonBody.put("a50", phase50);
                            jsonBody.put("z100", impedance100);
                            jsonBody.put("a100", phase100);
                            jsonBody.put("z200", impedance200);
                            jsonBody.put("a200", phase200);
                            jsonBody.put("weightPatient", weightPatient);
                            jsonBody.put("databx", dataBX);

                            jsonArray.put(jsonBody);

                            JsonFileHelper.saveData(getApplicationContext(), jsonArray.toString(), storedEmailUser + ".json");
                            //update valeur stocker

                            content = JsonFileHelper.getData(getApplicationContext(), storedEmailUser + ".json");

                            if (content != null) {
                                Log.i("SEE DATA JSON :", content);


                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }


                }
                if ((responsecode != 200)) {
                    String storedEmailUser =   PreferencesHelper.get(getApplicationContext(), "emailUser");


                    File file = new File(getApplicationContext().getFilesDir().getPath() + "/" + storedEmailUser + ".json");

                    if (!file.exists()) {

                        try {

                            idPatient =   PreferencesHelper.get(getApplicationContext(), "idPatient");
                            weightPatient =   PreferencesHelper.get(getApplicationContext(), "weightPatient");

                            JSONObject jsonBody = new JSONObject();
                            jsonBody.put("idPatient", idPatient);
                            jsonBody.put("namePatient", patientfullName);
                            jsonBody.put("z5", impedance5);
                            jsonBody.put("a5", phase5);
                            jsonBody.put("z20", impedance20);
                            jsonBody.put("a20", phase20);
                            jsonBody.put("z50", impedance50);
                            jsonBody.put("a50", phase50);
                            jsonBody.put("z100", impedance100);
                            jsonBody.put("a100", phase100);
                            jsonBody.put("z200", impedance200);
                            jsonBody.put("a200", phase200);
                            jsonBody.put("weightPatient", weightPatient);
                            jsonBody.put("databx", dataBX);

                            JSONArray jsonArray = new JSONArray();
                            jsonArray.put(jsonBody);

                            JsonFileHelper.saveData(getApplicationContext(), jsonArray.toString(), storedEmailUser + ".json");

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            idPatient =   PreferencesHelper.get(getApplicationContext(), "idPatient");
                            weightPatient =   PreferencesHelper.get(getApplicationContext(), "weightPatient");




                            String content = JsonFileHelper.getData(getApplicationContext(), storedEmailUser + ".json");
                            JSONArray jsonArray = new JSONArray(content);

                            JSONObject jsonBody = new JSONObject();
                            jsonBody.put("idPatient", idPatient);
                            jsonBody.put("namePatient", patientfullName);
                            jsonBody.put("z5", impedance5);
                            jsonBody.put("a5", phase5);
                            jsonBody.put("z20", impedance20);
                            jsonBody.put("a20", phase20);
                            jsonBody.put("z50", impedance50);
                            jsonBody.put("a50", phase50);
                            jsonBody.put("z100", impedance100);
                            jsonBody.put("a100", phase100);
                            jsonBody.put("z200", impedance200);
                            jsonBody.put("a200", phase200);
                            jsonBody.put("weightPatient", weightPatient);
                            jsonBody.put("databx", dataBX);

                            jsonArray.put(jsonBody);

                            JsonFileHelper.saveData(getApplicationContext(), jsonArray.toString(), storedEmailUser + ".json");
                            //update valeur stocker

                            content = JsonFileHelper.getData(getApplicationContext(), storedEmailUser + ".json");

                            if (content != null) {
                                Log.i("SEE DATA JSON :", content);

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }


                }


            } else {

                // if no internet
                Calendar c = Calendar.getInstance();
                // Offline, nothing is posted and no result keys are written; bleSyncPostExecute
                // checks the network again and shows the saved-offline message in that case.
                SimpleDateFormat timeMesureFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                String timeMesure = timeMesureFormat.format(c.getTime());
                PreferencesHelper.save(BluetoothActivity.this, "timeMesure", timeMesure);

                // The emailUser parameter is overwritten with the stored email before the file is
                // named.
                emailUser =   PreferencesHelper.get(getApplicationContext(), "emailUser");


                File file = new File(getApplicationContext().getFilesDir().getPath() + "/" + emailUser + ".json");

                if (!file.exists()) {

                    try {
                        idPatient =   PreferencesHelper.get(getApplicationContext(), "idPatient");
                        weightPatient =   PreferencesHelper.get(getApplicationContext(), "weightPatient");

                        JSONObject jsonBody = new JSONObject();
                        jsonBody.put("idPatient", idPatient);
                        jsonBody.put("namePatient", patientfullName);
                        jsonBody.put("z5", impedance5);
                        jsonBody.put("a5", phase5);
                        jsonBody.put("z20", impedance20);
                        jsonBody.put("a20", phase20);
                        jsonBody.put("z50", impedance50);
                        jsonBody.put("a50", phase50);
                        jsonBody.put("z100", impedance100);
                        jsonBody.put("a100", phase100);
                        jsonBody.put("z200", impedance200);
                        jsonBody.put("a200", phase200);
                        jsonBody.put("weightPatient", weightPatient);
                        jsonBody.put("databx", dataBX);

                        JSONArray jsonArray = new JSONArray();
                        jsonArray.put(jsonBody);

                        JsonFileHelper.saveData(getApplicationContext(), jsonArray.toString(), emailUser + ".json");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        idPatient =   PreferencesHelper.get(getApplicationContext(), "idPatient");
                        weightPatient =   PreferencesHelper.get(getApplicationContext(), "weightPatient");




                        String content = JsonFileHelper.getData(getApplicationContext(), emailUser + ".json");
                        JSONArray jsonArray = new JSONArray(content);

                        JSONObject jsonBody = new JSONObject();
                        jsonBody.put("idPatient", idPatient);
                        jsonBody.put("namePatient", patientfullName);
                        jsonBody.put("z5", impedance5);
                        jsonBody.put("a5", phase5);
                        jsonBody.put("z20", impedance20);
                        jsonBody.put("a20", phase20);
                        jsonBody.put("z50", impedance50);
                        jsonBody.put("a50", phase50);
                        jsonBody.put("z100", impedance100);
                        jsonBody.put("a100", phase100);
                        jsonBody.put("z200", impedance200);
                        jsonBody.put("a200", phase200);
                        jsonBody.put("weightPatient", weightPatient);
                        jsonBody.put("databx", dataBX);

                        jsonArray.put(jsonBody);

                        JsonFileHelper.saveData(getApplicationContext(), jsonArray.toString(), emailUser + ".json");
                        //update valeur stocker

                        content = JsonFileHelper.getData(getApplicationContext(), emailUser + ".json");

                        if (content != null) {
                            Log.i("SEE DATA JSON :", content);


                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }


        } catch (Exception e) {
            // Errors outside the inner try, such as a failure while building the form, are only
            // printed; nothing is saved or queued.
            e.printStackTrace();
        }
    }
}
