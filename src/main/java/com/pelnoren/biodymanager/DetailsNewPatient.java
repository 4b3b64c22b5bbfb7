/*
 * Shows a new patient's impedance readings (ohm) and phase readings (degrees), lets the user take
 * a new reading from a device, and uploads it. A reading can come from three places: a stored text
 * frame sliced at fixed offsets, the JSON saved by the patient form, or per-field preferences for
 * BLE devices. On a sync press, device type "0" goes through the application's BLE scan and
 * connection observables into connectionScenario and onBleCnxResponse. Type "1", and any device
 * below API 18, uses a classic RFCOMM ConnectingThread instead. Both paths end in SynchroTask:
 * fetchSyncResponse posts the reading, or appends it to a per-user JSON queue file when offline or
 * refused, and postExecuted redraws the screen from preferences and reports the saved outcome.
 * Most state passes through instance fields, static flags and PreferencesHelper keys rather than
 * return values, and AsyncOfflines resends the queued files from the menu.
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
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Function;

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
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Built on BleActivity: scanning, connectToDevice, readCharcterestic, listItems, baseAdapter,
 * adapterContainsDevice and the BLE reading fields used below are inherited from it. Each step of
 * a sync reads what an earlier step stored in fields or preferences, so the order in which the
 * connection methods run matters more than their arguments.
 */
public class DetailsNewPatient extends BleActivity {

    /**
     * Request codes compared in onActivityResult. Only the enable-Bluetooth result sets up classic
     * discovery, and only for device type "1".
     */
    private static final int ENABLE_BT_REQUEST_CODE = 1;
    private static final int DISCOVERABLE_BT_REQUEST_CODE = 2;
    /**
     * Compared with the result code of the discoverable request. A granted request returns the
     * discoverable duration in seconds as its result code, so success is reported only when
     * exactly 300 was granted.
     */
    private static final int DISCOVERABLE_DURATION = 300;

    //Presentation elements
    private CoordinatorLayout coordinatorLayout;
    /**
     * The sync button starts a new reading from the device; the results button opens the patient
     * dashboard in a browser. Both are hidden in onCreate when no network is active, and
     * postExecuted shows or hides the results button again after each sync.
     */
    Button sychronizeBtn, resultsBtn;
    /**
     * Filled in onCreate, SynchroTask and postExecuted: one header line with name, birth date and
     * measurement time, five impedance values with an " ohm" suffix, and the 50 phase in degrees.
     */
    TextView patientNamedt, z200value, z100value, z20value, z50value, z5value, phValue;
    /**
     * The last reply handed to ConnectingThread's callback. It is null until a reply arrives, and
     * postExecuted resets it to empty. ConnectingThread's post-read step starts SynchroTask only
     * when it is non-empty, and shows the press-the-button snackbar when it is still null.
     */
    private String biodyString;
    /**
     * The reading on screen, one string per field. From a type "1" frame each impedance and phase
     * is a 4-character slice; for other types the values are taken as stored. phase50mode and
     * phaseValue derive the shown phase. levelBattery, a single character, picks the battery icon
     * in onPrepareOptionsMenu.
     */
    private String phase100, impedance200, phase200, impedance20, impedance50, impedance100,
            impedance5, phase5, phase20, phase50, phase50mode, phaseValue, patientFullName, patientBirthDate,
            levelBattery;
    /**
     * dataBX holds the source of the shown reading (the stored frame, or the JSON from the form).
     * dataNewBX holds the frame of the latest sync as read in SynchroTask. weightpatient is the
     * weight sent with the upload.
     */
    String timeMesure, dataBX, dataNewBX, weightpatient;
    /**
     * Number of queued offline entries, shown as a badge on the cloud menu item and recomputed by
     * countMesure each time the menu is created.
     */
    private int badgeCount = 0;
    private ImageView image;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * alert is the BLE prompt asking whether to pick a newly found device; either of its two
     * buttons dismisses it. beforeSyncAlert is the non-cancellable dialog shown on each sync
     * press; the BLE connection paths, the 30 s timeout and ConnectingThread close it.
     */
    private AlertDialog alert, beforeSyncAlert;
    private AlertDialog sppDeviceCnxErrorAlert;//alert shown when connection failed
    private Snackbar snackbar;
    /**
     * Mostly loaded from preferences on demand. caller is the intent extra read in onCreate: it
     * selects where the reading is loaded from and which preference holds the patient id.
     * postExecuted blanks it, so later syncs and results clicks use the "idNewPatient" key.
     */
    String deviceName, macAddress, deviceType, caller, idMesureFromForm,
            idMesurefromBluetooth, idPatient, token, emailUser, responseStr, patientName;
    /**
     * These fields are passed into fetchSyncResponse by value, so the assignments made there do
     * not come back here. The outcome of a post reaches postExecuted through the
     * ...DetailsNewPatient preferences instead.
     */
    int responseCode;
    /**
     * One-shot guard for saving a BLE reading: set true in onCreate and on a type "0" sync press,
     * then cleared in SynchroTask's read callback before the reading is used. A second callback
     * for the same press therefore uploads nothing. It also decides between easyConnectionScenario
     * and connectionScenario.
     */
    private boolean savePatientMes = false;
    boolean status;
    /**
     * The last connectivity state seen by setSnackbarMessage. It starts true, so the first offline
     * broadcast shows the offline banner; when the network returns it is set back to true without
     * any message.
     */
    private boolean internetConnected = true;
    /**
     * Static flags readable outside this instance. isDetailsNewPatieAct is set on a sync press
     * that has a saved MAC. The other two are set on a type "0" sync press and cleared again in
     * onStop.
     */
    public static boolean isDetailsNewPatieAct, detailsNewPatieActSyncBtn, detailsNewPatientActive;
    /**
     * Progress dialog of the running SynchroTask. It is static so onBleCnxResponse and
     * postExecuted reach the same dialog; each onPreExecute replaces it with a new one.
     */
    public static ProgressDialog syncProgressDialogNewPat;
    /**
     * Language code used as the first path segment of the upload URL. SynchroTask sets it from the
     * "language" preference, falling back to the device language when that is empty and sending
     * "gr" for "el".
     */
    String language = "en";
    /**
     * Set once a BLE connection attempt has begun or the device prompt has been shown. It stops
     * the detection observers from starting a second attempt, and stops the 30 s timer in
     * connectionThreadBleMode from cancelling the scan.
     */
    boolean connectionDone;
    /**
     * classicCnx lets only one deviceConnectedObservable emission per connectionScenario call act.
     */
    boolean classicCnx;
    /**
     * Set by easyConnectionScenario, which already started the sync, so the connected observer in
     * connectionScenario does not start it a second time.
     */
    boolean easyConnection;

    //For Spp connection
    private boolean currentDeviceDetectedSPP = false; //keep true if the current device was detected and false otherwise
    private boolean connectedSpp = false;//connection SPP status
    /**
     * Switches between the two discovery events. When ACTION_FOUND has already connected to the
     * saved device, it is true; the following ACTION_DISCOVERY_FINISHED then resets it to false
     * without opening the device chooser.
     */
    private boolean detectionDone = false;//keep true when all devices detected and false when not.
    /**
     * Static list of found classic devices, each stored as its name and MAC joined by a newline.
     * Each onCreate replaces it with a new adapter, and the discovery receiver checks it to skip
     * duplicates.
     */
    private static ArrayAdapter detailsNewPSPPAdapter;
    private ConnectingThread connectingThread;
    //the subscriptions of the last sync, disposed before the next sync and at destroy
    private final CompositeDisposable syncDisposables = new CompositeDisposable();

   /**
    * Handles classic discovery for device type "1". It is registered in onActivityResult after
    * Bluetooth is enabled and unregistered in onDestroy. ACTION_FOUND collects matching devices
    * and connects as soon as the saved device shows up; if that did not happen,
    * ACTION_DISCOVERY_FINISHED hands the list to connectionThreadSPPMode.
    */
   private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){

                Log.d("BleActivity", "broadcastReceiver " + detailsNewPSPPAdapter.getCount());
                Log.d("BleActivity", "broadcastReceiver " + detectionDone);
                // Either no device was found, or ACTION_FOUND already started the connection, so
                // there is nothing to choose. detectionDone is reset so the next discovery round
                // starts fresh.
                if(detailsNewPSPPAdapter.getCount() == 0 || detectionDone){
                    Log.d("BleActivity", "No device was found!");
                    detectionDone = false;
                    return;
                }
                // Marks this round as handled before the chooser logic runs, so a repeated finish
                // event for the same round falls into the branch above.
                detectionDone = true;
                Log.d("BleActivity", "There was at least one device detected!");
                // The saved device comes from the "macAddress" and "deviceName" preferences, which
                // the chooser in connectionThreadSPPMode also writes.
                String macAddress = PreferencesHelper.get(getApplicationContext(), "macAddress");
                String deviceName = PreferencesHelper.get(getApplicationContext(), "deviceName");

                // Records whether the saved device was among the results. connectionThreadSPPMode
                // and its Cancel button connect to it only when this flag is set.
                boolean currentDeviceFound = adapterContainsDevice(detailsNewPSPPAdapter, deviceName, macAddress, sameDevice);
                if(currentDeviceFound) currentDeviceDetectedSPP = true;

                //the show list alert will be displayed if there are more than one device detected or less than one
                connectionThreadSPPMode(macAddress, deviceName);

            }else if(BluetoothDevice.ACTION_FOUND.equals(action)){
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String deviceDetected;
                String[] deviceAddress = new String[1];

                // Only devices whose name starts with the checked prefix are listed; a device with
                // no name is skipped. A kept device goes into both the adapter and listItems as
                // its name and MAC joined by a newline, the form the chooser later splits back
                // apart.
                if(device.getName() != null && device.getName().startsWith("BIA")){

                    String savedMacAddress = PreferencesHelper.get(getApplicationContext(), "macAddress");
                    String savedDeviceName = PreferencesHelper.get(getApplicationContext(), "deviceName");
                    //Name is unicity of device
                    if(detailsNewPSPPAdapter.getCount() != 0){//data mot empty
                        // Duplicates are checked against the adapter through
                        // adapterContainsDevice, so a device reported twice in one discovery is
                        // added only once.
                        boolean deviceAlreadyFound = adapterContainsDevice(detailsNewPSPPAdapter, device.getName(), device.getAddress(), sameDevice);
                        if(!deviceAlreadyFound){//adding if it is not already added
                            deviceAddress[0] = device.getAddress();
                            deviceDetected = device.getName() + "\n" + device.getAddress();
                            detailsNewPSPPAdapter.add(deviceDetected);
                            listItems.add(device.getName() + "\n" + device.getAddress());
                        }
                    }else{//data empty
                        deviceAddress[0] = device.getAddress();
                        deviceDetected = device.getName() + "\n" + device.getAddress();
                        detailsNewPSPPAdapter.add(deviceDetected);
                        listItems.add(device.getName() + "\n" + device.getAddress());
                    }
                    //connect to stored mac address if available and if not already connected
                    boolean currentDeviceFound = adapterContainsDevice(detailsNewPSPPAdapter, savedDeviceName, savedMacAddress, sameDevice);
                    // Connects at the first sighting of the saved device. detectionDone blocks a
                    // second connection from later ACTION_FOUND events and makes the finishing
                    // event skip the chooser.
                    if(currentDeviceFound && !detectionDone) {
                        detectionDone = true;
                        currentDeviceDetectedSPP = true;
                        connectionThreadSPPMode(savedMacAddress, savedDeviceName);
                    }
                }
            }
        }
    };

    //to follow the connection
    private static final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");


    /**
     * Codes returned by getConnectivityStatus. An active network that is neither Wi-Fi nor mobile
     * also maps to TYPE_NOT_CONNECTED.
     */
    public static int TYPE_WIFI = 1;
    public static int TYPE_MOBILE = 2;
    public static int TYPE_NOT_CONNECTED = 0;


    /**
     * Calls the parent's requestAppPermissionsSSP and then makeDiscoverable, in that order.
     */
    public void startSPPscan(){
        requestAppPermissionsSSP();
        makeDiscoverable();
    }

    /**
     * Decides, after classic discovery, whether to connect to the saved device at once or first
     * let the user choose. It counts how often the saved entry occurs in listItems. Example: if
     * listItems holds the saved device and one other, the count is 1 and the size 2, so the
     * chooser opens with only the other device. If it holds just the saved device, the count and
     * size are both 1, so it connects directly when currentDeviceDetectedSPP is set.
     */
    private void connectionThreadSPPMode(String macAddress, String deviceName){
        Log.d("BleActivity", "connectionThreadSPPMode - macAddress: "+macAddress);
        Log.d("BleActivity", "connectionThreadSPPMode - deviceName: "+ deviceName);
        //the alert will be displayed if there are more than one device detected or less than one
        final int[] sameDeviceCount = {0};
        String currentDevice;

        final String[] title = new String[1];

        // Without a saved name and MAC there is no entry to compare, so only the direct connection
        // is tried, and only when the saved device was marked detected and no classic connection
        // is running.
        if(deviceName == null || deviceName.equals("")
                || macAddress == null || macAddress.equals("")){
            Log.d("BleActivity", "connectionThreadSPPMode - macAddress else: "+macAddress);
            Log.d("BleActivity", "connectionThreadSPPMode - currentDeviceDetectedSPP else: "+currentDeviceDetectedSPP);
            if(currentDeviceDetectedSPP && !connectedSpp ){
                sppConnectionScenario(macAddress);
            }
            return;
        }
        currentDevice = deviceName+"\n"+macAddress;
        Log.d("BleActivity", "connectionThreadSPPMode - currentDevice: "+currentDevice);
            //count the same device in the device list
            for (String listItem : listItems) {
                if (listItem.equals(currentDevice)) {
                    sameDeviceCount[0]++;
                }
            }
            Log.d("BleActivity", "connectionThreadSPPMode - listItems.size " + listItems.size());
            Log.d("BleActivity", "connectionThreadSPPMode - sameDevice[0] " + sameDeviceCount[0]);
            // The three cases: the saved device once plus others; the saved device absent with at
            // least one device found; the saved device several times plus others. In each case at
            // least one device other than the saved one exists.
            if((sameDeviceCount[0] == 1 && listItems.size() > 1)
                    || (sameDeviceCount[0] == 0 && listItems.size() >= 1)
                    || (sameDeviceCount[0] > 1 && listItems.size() > sameDeviceCount[0]) ){
                  // The saved entry is taken out so the chooser lists only other devices, and the
                  // adapter is rebuilt from the remaining entries.
                  listItems.remove(currentDevice);
                  detailsNewPSPPAdapter.clear();
                  //update device for the same data change different devices
                  CharSequence[] listItemsSplit = listItems.toArray(new CharSequence[listItems.size()]);
                  detailsNewPSPPAdapter.addAll(listItemsSplit);

                  // The list view of the inflated layout gets the parent's baseAdapter; the dialog
                  // itself lists listItemsSplit through setSingleChoiceItems.
                  dialogViewDevices = View.inflate(this, R.layout.alert_list_devices_names, null);

                  //We have to choose from the list of devices to which to connect
                  lvDevices = dialogViewDevices.findViewById(R.id.list_devices_names);
                  //Listview items title
                  lvDevices.setAdapter(baseAdapter);

                  if (listItems.size() > 1) {
                      title[0] = getResources().getString(R.string.found_many_new_devices);

                  } else {
                      title[0] = getResources().getString(R.string.found_one_new_device);
                  }

                  //Set alert custom title
                  View viewTitle = getLayoutInflater().inflate(R.layout.custom_alert_title, null);
                  //set items to select
                  AlertDialog.Builder listDevices = new AlertDialog.Builder(this).setCustomTitle(viewTitle)
                          .setCancelable(false)
                          .setSingleChoiceItems(listItemsSplit, -1, new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                  // The picked row is split at the newline: the part after it is
                                  // the MAC and the part before it the name. Example: "Dev",
                                  // newline, "00:11:22:33:44:55" gives name "Dev" and MAC
                                  // "00:11:22:33:44:55". The index matches listItems because the
                                  // dialog items were copied from it.
                                  String deviceClicked = listItems.get(which).toString();
                                  String newMacAddress = deviceClicked.substring(deviceClicked.indexOf("\n") + 1).trim();
                                  String deviceName = deviceClicked.substring(0, deviceClicked.indexOf("\n")).trim();
                                  // With no saved device, the pick is only stored for the next
                                  // sync and no connection starts here. A device other than the
                                  // saved one goes through confirmChangeDevice, whose callback
                                  // connects unless a classic connection is already running.
                                  // Picking the saved one only closes the dialog.
                                  if (macAddress == null || macAddress.equals("")) {
                                      PreferencesHelper.save(getApplicationContext(), "macAddress", newMacAddress);
                                      PreferencesHelper.save(getApplicationContext(), "deviceName", deviceName);
                                  } else {
                                      Log.d("BleActivity", "connectionThreadSPPMode - newMacAddress " + newMacAddress);
                                      if(!newMacAddress.equals(macAddress)){
                                          //confirm change
                                          confirmChangeDevice(newMacAddress, deviceName, () -> {
                                              if(!connectedSpp) sppConnectionScenario(newMacAddress);
                                          }, null);
                                      }
                                  }
                                  dialog.dismiss();
                              }
                          }).setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                  // Cancel falls back to the saved device, with the same
                                  // detected-and-not-connected check as the direct path.
                                  dialog.dismiss();
                                  Log.d("BleActivity", "connectionThreadSPPMode - currentDeviceDetectedSPP 0: " + currentDeviceDetectedSPP);
                                  if (currentDeviceDetectedSPP && !connectedSpp) {
                                      sppConnectionScenario(macAddress);
                                  }
                              }
                          });

                  listDevices.create();
                  listDevices.show();
            }else{
                Log.d("BleActivity", "connectionThreadSPPMode - currentDeviceDetectedSPP 1: " + currentDeviceDetectedSPP);
                // No other device to choose from, so connect to the saved one if it was seen in
                // this discovery.
                if (currentDeviceDetectedSPP && !connectedSpp) {
                    sppConnectionScenario(macAddress);
                }
            }
    }

    /**
     * Starts the classic connection to one MAC on a ConnectingThread, and the callback stores the
     * thread's reply in biodyString. connectedSpp is set first so the discovery receiver and the
     * chooser do not start a second thread for the same sync; the sync press resets it. The
     * calling thread then pauses 300 ms.
     */
    private void sppConnectionScenario(String macAddress){
        Log.d("BleActivity", "connectionThreadSPPMode - sppConnectionScenario - macAddress: "+macAddress);
        connectedSpp = true;
        BluetoothDevice deviceToConnect = bluetoothAdapter.getRemoteDevice(macAddress);
        ConnectingThread connectingThread = new ConnectingThread(deviceToConnect);
        connectingThread.start();
        connectingThread.setCallback(new BluetoothActionCallback() {
            @Override
            public boolean executeMeAfterMyAction(String dataReceived) {
                biodyString = dataReceived;
                return true;
            }
        });
        try { Thread.sleep(300); } catch (Exception e) { e.printStackTrace();}
    }

    /**
     * BLE path of a sync for device type "0". It resets the per-sync flags, drops the previous
     * sync's subscriptions, empties listItems and starts a scan. It then listens to two
     * application-wide observables: currentDeviceDetectedObservable connects straight to the saved
     * device, and deviceDetectedObservable asks whether to pick another found device. A 30 s timer
     * stops the scan if neither led to a connection attempt.
     */
    private void connectionThreadBleMode(String macAddress, String deviceName){
        //the alert will be displayed if there are more than one device detected or less than one
        BiodyManagerApplication.scanNotDone = false;
        connectionDone = false;
        easyConnection = false;
        int[] sameDeviceCount = {0};

        //clear list before scan
        listItems.clear();
        // Clearing disposes the last sync's subscriptions, so events from an earlier scan cannot
        // start a second connection during this one.
        syncDisposables.clear();

        //start scan
        startScan();

                // observeOn comes after map, so the map body runs on whatever thread emits.
                // subscribe() with no consumer is there only to run these side effects.
                syncDisposables.add(BiodyManagerApplication.currentDeviceDetectedObservable
                        .map(new Function<Boolean, Boolean>() {
                            @Override
                            public Boolean apply(@NonNull Boolean currentDeviceDetected) throws Exception {
                                if (currentDeviceDetected) {
                                    String nameActivity;
                                    ActivityManager am = (ActivityManager) getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);
                                    List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
                                    // Acts only while this activity is at the front of the task,
                                    // compared with a literal class name string; renaming or
                                    // moving the class needs that string changed too.
                                    nameActivity = taskInfo.get(0).topActivity.getClassName();
                                    Log.i("CURRENT Act:value:: ", nameActivity);
                                    if (nameActivity.equals("com.pelnoren.biodymanager.DetailsNewPatient")) {
                                        Log.d("BleActivity", "currentDeviceDetectedObservable:value:: " + String.valueOf(currentDeviceDetected));
                                        Log.d("BleActivity", "currentDeviceDetectedObservable:connectionDone:: " + connectionDone);
                                        String macAddress = PreferencesHelper.get(getApplicationContext(), "macAddress");
                                        // Connects only when a saved MAC exists and no attempt has
                                        // begun. connectionScenario sets connectionDone, so later
                                        // true values are ignored.
                                        if (macAddress != null && !macAddress.equals("") && !connectionDone) {
                                            connectionScenario(macAddress);
                                        }
                                    }
                                }
                                return currentDeviceDetected;
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe());

                syncDisposables.add(BiodyManagerApplication.deviceDetectedObservable
                        .map(new Function<Boolean, Boolean>() {
                            @Override
                            public Boolean apply(@NonNull Boolean value) throws Exception {
                                // Unlike the other observer, this one posts its work to the UI
                                // thread, because it builds and shows dialogs.
                                DetailsNewPatient.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (value) {
                                            String nameActivity;
                                            ActivityManager am = (ActivityManager) getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);
                                            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
                                            nameActivity = taskInfo.get(0).topActivity.getClassName();
                                            Log.i("CURRENT Act:value:: ", nameActivity);
                                            if (nameActivity.equals("com.pelnoren.biodymanager.DetailsNewPatient")) {
                                                Log.d("BleActivity", "deviceDetectedObservable:value:: " + String.valueOf(value));

                                                Log.d("BleActivity", "deviceDetectedObservable:connectionDone:: " + connectionDone);
                                                String currentDevice;
                                                String currentMacAddress = PreferencesHelper.get(getApplicationContext(), "macAddress");
                                                String currentDeviceName = PreferencesHelper.get(getApplicationContext(), "deviceName");

                                                // The first detection of this sync sets
                                                // connectionDone and shows the prompt. Later
                                                // detections are ignored until a decline clears the
                                                // flag again.
                                                if (!connectionDone) {
                                                    currentDevice = currentDeviceName + "\n" + currentMacAddress;
                                                    Log.d("BleActivity", "deviceDetectedObservable:currentDevice1:: " + currentDevice);

                                                    connectionDone = true;

                                                    // The saved device is removed so the optional
                                                    // chooser offers only other devices.
                                                    if (listItems.contains(currentDevice)) {
                                                        listItems.remove(currentDevice);
                                                    }
                                                    baseAdapter.clear();

                                                    String[] newMacAddress = new String[1];
                                                    final String[] newDeviceName = new String[1];

                                                    Log.d("BleActivity", "deviceDetectedObservable:listItems.size():: " + listItems.size());

                                                    //the show list alert will be displayed if there are more than one device detected or less than one
                                                    final AlertDialog.Builder adb = new AlertDialog.Builder(DetailsNewPatient.this);
                                                    final LayoutInflater layoutInflater = DetailsNewPatient.this.getLayoutInflater();
                                                    final View view = layoutInflater.inflate(R.layout.custom_alert, null);
                                                    adb.setView(view);

                                                    TextView doNotAcceptNewDevice = view.findViewById(R.id.do_not_accept_new_device);
                                                    TextView doAcceptNewDevice = view.findViewById(R.id.do_accept_new_device);
                                                    // Accepting opens a chooser of the other devices
                                                    // found so far; the choice becomes the saved device
                                                    // and is connected. Choosing the device whose MAC is
                                                    // already saved just closes the chooser.
                                                    doAcceptNewDevice.setOnClickListener(new View.OnClickListener() {
                                                        public void onClick(View acceptView) {
                                                            alert.dismiss();
                                                            //update device for the same data change different devices
                                                            CharSequence[] listItemsSplit = listItems.toArray(new CharSequence[listItems.size()]);
                                                            // baseAdapter receives all remaining entries, while
                                                            // the dialog lists listItemsSplit; both are copies
                                                            // of the same listItems.
                                                            baseAdapter.addAll(listItems);
                                                            dialogViewDevices = View.inflate(DetailsNewPatient.this, R.layout.alert_list_devices_names, null);

                                                            //We have to choose from the list of devices to which to connect
                                                            lvDevices = dialogViewDevices.findViewById(R.id.list_devices_names);
                                                            //Listview items title
                                                            lvDevices.setAdapter(baseAdapter);

                                                            //Set alert custom title
                                                            View viewTitle = layoutInflater.inflate(R.layout.custom_alert_title, null);
                                                            //set items to select
                                                            AlertDialog.Builder listDevices = new AlertDialog.Builder(DetailsNewPatient.this).setCustomTitle(viewTitle)
                                                                    .setCancelable(false)
                                                                    .setSingleChoiceItems(listItemsSplit, -1, new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                            String deviceClicked = listItems.get(which).toString();
                                                                            newMacAddress[0] = deviceClicked.substring(deviceClicked.indexOf("\n") + 1).trim();
                                                                            newDeviceName[0] = deviceClicked.substring(0, deviceClicked.indexOf("\n")).trim();
                                                                            // With no saved device, the choice is stored and
                                                                            // connected. With a different saved device, the scan
                                                                            // is also stopped before storing and connecting. The
                                                                            // same MAC as the saved one falls through to the
                                                                            // dismiss only.
                                                                            if(currentMacAddress == null || currentMacAddress.equals("")){
                                                                                PreferencesHelper.save(getApplicationContext(), "macAddress", newMacAddress[0]);
                                                                                PreferencesHelper.save(getApplicationContext(), "deviceName", newDeviceName[0]);
                                                                                connectionScenario(newMacAddress[0]);

                                                                            }else if(!newMacAddress[0].equals(currentMacAddress)){
                                                                                PreferencesHelper.save(getApplicationContext(), "macAddress", newMacAddress[0]);
                                                                                PreferencesHelper.save(getApplicationContext(), "deviceName", newDeviceName[0]);
                                                                                stopScan();
                                                                                connectionScenario(newMacAddress[0]);
                                                                            }

                                                                            dialog.dismiss();
                                                                        }
                                                                    });

                                                            listDevices.create();
                                                            listDevices.show();
                                                        }
                                                    });
                                                    // Declining keeps the saved device and clears
                                                    // connectionDone. If a BLE link is already up and a
                                                    // reading is still to be saved, the sync starts at
                                                    // once through easyConnectionScenario; otherwise the
                                                    // saved MAC is connected.
                                                    doNotAcceptNewDevice.setOnClickListener(new View.OnClickListener() {
                                                        public void onClick(View deniedView) {
                                                            alert.dismiss();
                                                            connectionDone = false;
                                                            if(BleService.isConnected && savePatientMes) {
                                                                easyConnectionScenario();
                                                            }else {
                                                                connectionScenario(currentMacAddress);
                                                            }
                                                        }
                                                    });

                                                    adb.create();
                                                    alert = adb.show();
                                                }
                                            }
                                        }
                                    }
                                });
                                return value;
                            }
                        })
                .observeOn(AndroidSchedulers.mainThread())
                    .subscribe());



        Handler handler = new Handler();
        // Runs 30 000 ms after the scan starts. If no attempt began by then, the scan is stopped
        // and the sync dialog is replaced by a lost-connection toast. The timer keeps running
        // after a connection starts; it then finds connectionDone set and does nothing.
        handler.postDelayed(new Runnable() {
            public void run() {
                //if the connection was not done for more than 30 seconds, scan is stopped and we inform the user
                Log.d("BleActivity", "connectionDone AFTER 30000: " + connectionDone);
                if(!connectionDone){
                    BleService.repeatScan = 3;
                    stopScan();
                    if(beforeSyncAlert != null){
                        beforeSyncAlert.dismiss();
                        Toast.makeText(DetailsNewPatient.this, R.string.cnx_lost, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }, 30000);
    }

    /**
     * Used when the BLE link is already up. It stops the scan, marks the attempt as done and the
     * sync as started by this path, and runs onBleCnxResponse directly with the sync dialog.
     * easyConnection makes connectionScenario's connected observer skip its own call.
     */
    private void easyConnectionScenario(){
        stopScan();
        easyConnection = true;
        Log.d("BleActivity", "Runnable--easyConnectionScenario "+macAddress);
        connectionDone = true;

        onBleCnxResponse(beforeSyncAlert);
    }

    /**
     * Connects to the given MAC through the parent's connectToDevice and waits for
     * deviceConnectedObservable. On the first true value while this screen is in front, it starts
     * the sync if the link is up and a reading is still to be saved; otherwise it closes the sync
     * dialog after 500 ms. Each call adds one more subscription, and classicCnx, reset here and
     * set by whichever subscription acts first, keeps the others from acting.
     */
    private void connectionScenario(String macAddress){
        Log.d("BleActivity", "Runnable--connectionScenario "+macAddress);
        stopScan();
        classicCnx = false;
        connectionDone = true;
        connectToDevice(macAddress);

        syncDisposables.add(BiodyManagerApplication.deviceConnectedObservable
                .map(new Function<Boolean, Boolean>() {
                    @Override
                    public Boolean apply(@NonNull Boolean value) throws Exception {
                        DetailsNewPatient.this.runOnUiThread(new Runnable() {
                            public void run() {
                                Log.d("BleActivity", "connectionScenario:value:: "+String.valueOf(value));
                                Log.d("BleActivity", "connectionScenario:isConnected:: "+ BleService.isConnected);
                                if (value) {
                                    String nameActivity;
                                    ActivityManager am = (ActivityManager) getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);
                                    List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
                                    nameActivity = taskInfo.get(0).topActivity.getClassName();
                                    Log.i("CURRENT Act:value:: ", nameActivity);
                                    if (nameActivity.equals("com.pelnoren.biodymanager.DetailsNewPatient") && !classicCnx) {
                                        classicCnx = true;
                                        // Skipped when easyConnectionScenario already started the
                                        // sync for this press.
                                        if(!easyConnection) {
                                            if (BleService.isConnected && savePatientMes) {
                                                onBleCnxResponse(beforeSyncAlert);
                                            } else {// otherwise the alert is only dismissed after a short delay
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
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe());
    }

    /**
     * Starts SynchroTask and closes the given dialog. The notify counter, active flag and progress
     * dialog are reset here only if the task already reports FINISHED right after execute;
     * otherwise SynchroTask's own completion does it. A null dialog is logged rather than thrown,
     * and other exceptions are swallowed.
     */
    private void onBleCnxResponse(AlertDialog alert){
        try {
            SynchroTask synchroTask = new SynchroTask();
            synchroTask.execute();
            if(synchroTask.getStatus() == AsyncTask.Status.FINISHED){
                BioManagerBleService.notifyTime = 0;
                detailsNewPatientActive = false;

                if (syncProgressDialogNewPat != null) syncProgressDialogNewPat.dismiss();
            }
            try {
                alert.dismiss();
            } catch (NullPointerException e) {
                Log.e("Press Device Button: ", "No device detected");
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }


    /**
     * Applies the saved language, builds the views and loads the reading to display, chosen by the
     * "caller" extra. Every launcher must pass that extra, because it is read from getExtras() and
     * then compared with equals.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String lang = PreferencesHelper.get(this, "language");

        // An empty preference is filled with the device language for later runs, but lang itself
        // is not updated, so this run passes the value as read. "el" is applied as "gr", the same
        // mapping used for the upload URL and the Greek menu item.
        if (lang.equals("")) {
            PreferencesHelper.save(this, "language", Locale.getDefault().getLanguage());
        }

        if (lang.equals("el")) {
            lang = "gr";
        }

        restartInLocaleLastConf(LanguageHelper.changeLocal(getBaseContext(), lang));
        setContentView(R.layout.activity_details_new_patient);
        savePatientMes = true;

        detailsNewPatientActive = false;

        //For applying accessing options at a global level
        ((BiodyManagerApplication)getApplication()).detailsNewPatient = this;

        // A new adapter per creation replaces the static one, so devices found for an earlier
        // instance are not carried over.
        detailsNewPSPPAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1);


        coordinatorLayout = findViewById(R.id.coordinatorLayoutdetailspatient);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.home);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // "fromBluetoothtoform" loads the reading from stored device data, and
        // "fromtheformActivity" from the JSON saved by the form; any other value leaves the
        // reading fields unset here.
        caller = getIntent().getExtras().getString("caller");
        deviceType = PreferencesHelper.get(getApplicationContext(), "deviceType");
        resultsBtn = findViewById(R.id.button_result_pt);
        sychronizeBtn = findViewById(R.id.button_sync_pt);
        patientNamedt = findViewById(R.id.user_amedt_pt);
        z200value = findViewById(R.id.z200_value_pt);
        z100value = findViewById(R.id.z100_value_pt);
        z20value = findViewById(R.id.z20_value_pt);
        z50value = findViewById(R.id.z50_value_pt);
        z5value = findViewById(R.id.z5_value_pt);
        phValue = findViewById(R.id.ph_value_pt);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without a network both buttons are hidden and a toast is shown. The sync button stays
        // hidden for this instance, while postExecuted can show the results button again.
        if (!isNetworkAvailable()){
            sychronizeBtn.setVisibility(View.INVISIBLE);
            resultsBtn.setVisibility(View.INVISIBLE);
            Toast.makeText(getApplicationContext(), R.string.new_p , Toast.LENGTH_LONG).show();

        }



        // Bluetooth is switched on directly through enable() rather than through the system
        // request dialog, so onActivityResult's enable branch does not run for this call.
        if(!bluetoothAdapter.isEnabled()) bluetoothAdapter.enable();

        if (!isNetworkAvailable()){
            resultsBtn.setVisibility(View.INVISIBLE);
        }

        // Device type "1" keeps a raw frame under "BXdatafromBluetooth", read by fixed offsets:
        // one battery character at index 5, then ten 4-character fields from index 9 (impedance,
        // then phase, for 5, 20, 50, 100 and 200), ending at index 49. The frame needs at least 49
        // characters or substring throws. Other types read the per-field preferences with the
        // _NEWP suffix.
        if (caller.equals("fromBluetoothtoform")) {
            deviceType = PreferencesHelper.get(getApplicationContext(), "deviceType");
            //the received (from device) biodata
            dataBX = PreferencesHelper.get(getApplicationContext(), "BXdatafromBluetooth");

            if (deviceType != null && !deviceType.equals("")){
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
                    //end impedance values (new)
                }else{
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

            }
            //ph
            float ph50 = Float.parseFloat(phase50.substring(1)) / 10;
            // The first character of phase50 is dropped and the rest divided by 10. Example:
            // "0065" gives "065", then 65 / 10 = 6.5, shown as "6.5°".
            phaseValue = String.valueOf(ph50) + "\u00B0";
            // Name and birth date come from the preferences that the form branch below also
            // writes, so both branches and postExecuted build the same header.
            patientFullName = PreferencesHelper.get(getApplicationContext(), "fullnametoBluetooth");
            patientBirthDate = PreferencesHelper.get(getApplicationContext(), "birthdaytoBluetooth");
            //from bluetoothActivity or historic patient activity
            timeMesure = PreferencesHelper.get(getApplicationContext(), "timeMesure");
            Log.d("BleActivity", "Details:: patientFullName " + patientFullName);
            Log.d("BleActivity", "Details:: patientBirthDate " + patientBirthDate);
            Log.d("BleActivity", "Details:: timeMesure " + timeMesure);
            try {
                Date date;
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                // The birth date is reformatted from yyyy-MM-dd to dd/MM/yyyy. A missing or
                // differently formatted date makes parse throw; the header then stays unchanged
                // and the rest of onCreate continues.
                date = simpleDateFormat.parse(patientBirthDate);
                simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
                patientNamedt.setText(patientFullName + " " + simpleDateFormat.format(date) + "\n" + timeMesure);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("BleActivity", "Details:: Exception " + e.getMessage());
            }
            // replaceFirst with the pattern 0* strips leading zeros, so "0450" becomes "450 ohm".
            // An all-zero field becomes an empty number, shown as " ohm".
            z200value.setText(impedance200.replaceFirst("0*", "") + " ohm");
            z100value.setText(impedance100.replaceFirst("0*", "") + " ohm");
            z20value.setText(impedance20.replaceFirst("0*", "") + " ohm");
            z50value.setText(impedance50.replaceFirst("0*", "") + " ohm");
            z5value.setText(impedance5.replaceFirst("0*", "") + " ohm");
            phValue.setText(phaseValue);
        } else if (caller.equals("fromtheformActivity")) {
            // The form branch reads a JSON object with batteryLevel, z5/a5 through z200/a200, and
            // a nested newPatient holding firstName, lastName and birthDate. A parse error is
            // printed, and the fields after the failing key stay unset.
            idMesureFromForm = PreferencesHelper.get(getApplicationContext(), "idMesureNewPatient");
            dataBX = PreferencesHelper.get(getApplicationContext(), "datatoShow");

            try {
                JSONObject jsonObject = new JSONObject(dataBX);
                levelBattery = jsonObject.getString("batteryLevel");

                impedance5 = jsonObject.getString("z5");
                phase5 = jsonObject.getString("a5");
                impedance20 = jsonObject.getString("z20");
                phase20 = jsonObject.getString("a20");
                impedance50 = jsonObject.getString("z50");
                phase50 = jsonObject.getString("a50");
                impedance100 = jsonObject.getString("z100");
                phase100 = jsonObject.getString("a100");
                impedance200 = jsonObject.getString("z200");
                phase200 = jsonObject.getString("a200");

                //ph
                float ph50 = Float.parseFloat(phase50.substring(1)) / 10;
                phaseValue = String.valueOf(ph50) + "\u00B0";

                patientFullName = jsonObject.getJSONObject("newPatient").getString("firstName") + " "
                        + jsonObject.getJSONObject("newPatient").getString("lastName");
                // Saving the name and birth date under the Bluetooth branch's keys lets
                // postExecuted rebuild the header after a sync.
                PreferencesHelper.save(getApplicationContext(), "fullnametoBluetooth", patientFullName);

                patientBirthDate = jsonObject.getJSONObject("newPatient").getString("birthDate");
                PreferencesHelper.save(getApplicationContext(), "birthdaytoBluetooth", patientBirthDate);
                Date date;
                timeMesure = PreferencesHelper.get(getApplicationContext(), "timeMesure");
                try {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    date = simpleDateFormat.parse(patientBirthDate);
                    simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
                    patientNamedt.setText(patientFullName + " " + simpleDateFormat.format(date) + "\n" + timeMesure);
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            } catch (Exception exr) {
                exr.printStackTrace();
            }
            z200value.setText(impedance200.replaceFirst("0*", "") + " ohm");
            z100value.setText(impedance100.replaceFirst("0*", "") + " ohm");
            z20value.setText(impedance20.replaceFirst("0*", "") + " ohm");
            z50value.setText(impedance50.replaceFirst("0*", "") + " ohm");
            z5value.setText(impedance5.replaceFirst("0*", "") + " ohm");
            phValue.setText(phaseValue);

        }
        // Each press shows the blocking sync dialog, rereads the saved MAC, name and type, and
        // then requires location to be on; otherwise the user is sent to the location settings.
        sychronizeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder adb = new AlertDialog.Builder(DetailsNewPatient.this, R.style.AppTheme_Dark_Dialog);
                adb.setCancelable(false);
                adb.setMessage(getResources().getString(R.string.sync_alert_text));
                adb.create();
                beforeSyncAlert = adb.show();
                macAddress = PreferencesHelper.get(getApplicationContext(), "macAddress");
                deviceName = PreferencesHelper.get(getApplicationContext(), "deviceName");
                deviceType = PreferencesHelper.get(getApplicationContext(), "deviceType");
                if (isGPSEnabled(getApplicationContext())) {
                    // An empty saved MAC sends the user to BluetoothActivity, with the caller
                    // marked, to pick a device, and finishes this screen.
                    if (macAddress.equals("") || macAddress == null) {
                        Intent intent = new Intent(DetailsNewPatient.this, BluetoothActivity.class);
                        intent.putExtra("caller", "fromDetailsNewPatient");
                        startActivity(intent);
                        finish();
                    }
                    if (!macAddress.equals("")) {
                        isDetailsNewPatieAct = true;
                        try {
                            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                            if (bluetoothAdapter == null) {
                                snackbar = Snackbar.make(coordinatorLayout, R.string.Blue_non_supported, Snackbar.LENGTH_LONG);
                                View sbView = snackbar.getView();
                                sbView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarBlack));
                                snackbar.show();
                            }
                            if (!bluetoothAdapter.isEnabled()) {
                                bluetoothAdapter.enable();
                            }

                            // Clears the classic-discovery flags so this press can detect and
                            // connect again.
                            detectionDone = false;
                            connectedSpp = false;

                            // Below API 18, where the framework has no BLE support, every device
                            // is reached by an RFCOMM thread to the saved MAC, whatever the device
                            // type.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                BluetoothDevice deviceToConnect = bluetoothAdapter.getRemoteDevice(macAddress);
                                ConnectingThread connectingThread = new ConnectingThread(deviceToConnect);
                                connectingThread.start();
                                connectingThread.setCallback(new BluetoothActionCallback() {
                                    @Override
                                    public boolean executeMeAfterMyAction(String dataReceived) {
                                        biodyString = dataReceived;
                                        return true;
                                    }
                                });

                                try {
                                    Thread.sleep(300);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                // From API 18 the device type decides: "0" resets the notify
                                // counter and the one-shot flags and runs the BLE scan, "1"
                                // connects straight to the saved MAC over RFCOMM, and an empty
                                // type only shows a toast. Any other non-empty value starts
                                // nothing.
                                if (deviceType != null && !deviceType.equals("")) {
                                    if (deviceType.equals("0")) {
                                        BioManagerBleService.notifyTime = 0;
                                        BioManagerBleService.callNotifOnce = true;
                                        detailsNewPatieActSyncBtn = true;


                                        detailsNewPatientActive = true;
                                        savePatientMes = true;

                                        connectionThreadBleMode(macAddress, deviceName);
                                    } else if (deviceType.equals("1")) {
                                        BluetoothDevice deviceToConnect = bluetoothAdapter.getRemoteDevice(macAddress);
                                        ConnectingThread connectingThread = new ConnectingThread(deviceToConnect);
                                        connectingThread.start();
                                        connectingThread.setCallback(new BluetoothActionCallback() {
                                            @Override
                                            public boolean executeMeAfterMyAction(String dataReceived) {
                                                biodyString = dataReceived;
                                                return true;
                                            }
                                        });

                                        try {
                                            Thread.sleep(300);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    Toast.makeText(DetailsNewPatient.this, R.string.dv_type_not_chosen, Toast.LENGTH_LONG).show();
                                }

                                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }else{
                    // Location is off: a toast appears, then one second later the location
                    // settings open and coarse location permission is requested.
                    Toast.makeText(DetailsNewPatient.this, R.string.enable_location, Toast.LENGTH_LONG).show();
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                            public void run() {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                            ActivityCompat.requestPermissions(DetailsNewPatient.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
                        }
                    }, 1000);
                }
            }
        });
        this.token = PreferencesHelper.get(getApplicationContext(), "token");
        // Opens the patient's web dashboard in a browser, with an address built from the patient
        // id and the stored token. The id's preference key depends on caller; any caller other
        // than the Bluetooth one uses "idNewPatient".
        resultsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (caller.equals("fromBluetoothtoform")) {
                    idPatient = PreferencesHelper.get(getApplicationContext(), "idNewPatientfromble");
                } else {
                    if (caller.equals("fromtheformActivity")) {
                        idPatient = PreferencesHelper.get(getApplicationContext(), "idNewPatient");
                    } else {
                        idPatient = PreferencesHelper.get(getApplicationContext(), "idNewPatient");
                    }
                }
                String url = "https://service.example/#/app/patient-manager/patients/dashboard/" + idPatient + "?token=" + token;
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(url));
                startActivity(browserIntent);
            }
        });



        }

    /**
     * Back is blocked; the home item in onOptionsItemSelected is the way out, to ChoiceActivity.
     */
    @Override
    public void onBackPressed() {
        //blocked
    }

    /**
     * BleActivity's connection and scan hooks are left empty; this screen follows the connection
     * through the application observables subscribed in connectionThreadBleMode and
     * connectionScenario.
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
    protected void onScanError() {

    }

    @Override
    protected void onScanCompleted() {

    }


    /**
     * Classic RFCOMM exchange with a type "1" device. It connects, sends "P", collects the reply
     * chunks while acknowledging each one with "F", stores the joined reply under
     * "biodydataPatient" and passes it to the callback. After success or failure it closes the
     * sync dialog and, on the handler's thread, starts SynchroTask when biodyString holds a reply.
     * The handler belongs to the thread that builds this object, the UI thread for every caller
     * here.
     */
    private class ConnectingThread extends Thread {
        ConnectingThread ctThread;
        /**
         * Every chunk read so far; biodyMsg is rebuilt from the whole list after each read.
         */
        List<String> arrayList = new ArrayList<>();
        private final BluetoothSocket bluetoothSocket;
        private final BluetoothDevice bluetoothDevice;
        private InputStream inputStream;
        private OutputStream outputStream;
        String biodyMsg = "";
        BluetoothActionCallback callback = null;
        private Handler handler = new Handler();

        /**
         * If creating the socket fails, the field stays null; connect() in run then throws, and
         * the error dialog path runs.
         */
        public ConnectingThread(BluetoothDevice device) {

            BluetoothSocket bluetoothSocketTmp = null;
            bluetoothDevice = device;

            try {
                bluetoothSocketTmp = bluetoothDevice.createRfcommSocketToServiceRecord(uuid);
            } catch (IOException e) {
                e.printStackTrace();
            }
            bluetoothSocket = bluetoothSocketTmp;

        }

        public void setCallback(BluetoothActionCallback callback) {
            this.callback = callback;
        }

        /**
         * Runs the whole exchange on this thread; UI work goes through handler.
         */
        public void run() {
            // Discovery is cancelled first, because an ongoing discovery slows an RFCOMM connect.
            bluetoothAdapter.cancelDiscovery();
            try {
                bluetoothSocket.connect();
                try {
                    // sleep is static, so this pauses the current thread for one second whatever
                    // ctThread holds.
                    ctThread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                Runnable runnable = new Runnable() {
                    public void run() {
                        handler.post(new Runnable() {
                            public void run() {
                            }
                        });

                    }
                };

                new Thread(runnable).start();

                outputStream = bluetoothSocket.getOutputStream();
                // "P" is the first byte sent after connecting; the reply is then read in chunks.
                outputStream.write("P".getBytes());
                inputStream = bluetoothSocket.getInputStream();
                int bytes = 0;
                // Reads at most 128 bytes per call, so a longer reply arrives over several reads
                // and is joined in order. Each chunk is turned into text on its own, with the
                // platform default charset.
                byte[] buffer = new byte[128];
                //The data received from the peripheral are stored in the bytebuffer in many chunks.
                while (bytes!=-1) {
                    try {
                        bytes = inputStream.read(buffer);

                        String string = new String(buffer, 0, bytes);
                        arrayList.add(string);
                        biodyMsg = TextUtils.join("", arrayList);
                        // Each non-empty chunk is answered with "F" before the next read.
                        if (bytes > 0) {
                            String acknowledgement = "F";
                            byte[] letterByte = acknowledgement.getBytes();

                            outputStream.write(letterByte);

                        }

                    } catch (Exception e) {
                        // Any read error ends the loop, including the one from new String when
                        // read returns -1. Whatever was collected so far is kept and saved below.
                        Log.e("Read Error", e.toString());
                        break;
                    }

                }
                //Saving the peripheral response.
                PreferencesHelper.save(getApplicationContext(), "biodydataPatient", biodyMsg);
                // The callback set by the caller puts the reply into biodyString, which the
                // runnable below checks.
                if(callback != null) callback.executeMeAfterMyAction(biodyMsg);
                //the reading is over: close the socket
                cancel();
            } catch (Exception e) {
                //the error dialog is shown on the UI thread, through the handler made there
                handler.post(new Runnable() {
                    public void run() {
                        AlertDialog.Builder adb = new AlertDialog.Builder(DetailsNewPatient.this, R.style.AppTheme_Dark_Dialog);
                        adb.setCancelable(false);
                        adb.setMessage(getResources().getString(R.string.sync_alert_text));
                        adb.create();
                        sppDeviceCnxErrorAlert = adb.show();
                    }
                });
                e.printStackTrace();
                //if there is an error during connecting to the device
                //close socket and dismiss the error dialog
                try {
                    if (bluetoothSocket != null) {
                        bluetoothSocket.close();
                    }
                    // The error dialog queued above is closed one second later on the handler's
                    // thread.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (sppDeviceCnxErrorAlert != null) sppDeviceCnxErrorAlert.dismiss();
                        }
                    }, 1000);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }


            }

            // The sync dialog is closed after both outcomes.
            try {
                beforeSyncAlert.dismiss();
            } catch (NullPointerException e) {
                Log.e("Press Device Button: ", "No device detected");
            }
            // A helper thread posts to handler, so SynchroTask is started on the handler's thread,
            // which is where AsyncTask.execute has to be called.
            Runnable runnable = new Runnable() {
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            if (beforeSyncAlert != null) {
                                beforeSyncAlert.dismiss();
                            }
                            try {
                                // A reply starts the upload. If biodyString is still null because
                                // no reply reached the callback, isEmpty throws and the catch asks
                                // the user to press the device button. An empty string, as
                                // postExecuted leaves it, starts nothing.
                                if (!biodyString.isEmpty()) {
                                    try {
                                        SynchroTask synchroTask = new SynchroTask();
                                        synchroTask.execute();

                                    } catch (Exception e) {
                                        e.getStackTrace();
                                    }

                                }
                            } catch (NullPointerException e) {
                                snackbar = Snackbar.make(coordinatorLayout, R.string.press_dv_btn, 4000);
                                View sbView = snackbar.getView();
                                sbView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                                snackbar.show();
                            }


                        }
                    });
                }
            };
            new Thread(runnable).start();
        }

        /**
         * Closes the socket, which also ends a read blocked in run with an exception.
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
         * Sends a UTF-8 message and flushes it. A write error is only logged, while a
         * getOutputStream error is thrown to the caller.
         */
        public void write(String message) throws IOException {
            outputStream = bluetoothSocket.getOutputStream();
            Log.d("TAG", "...Data to send: " + message + "...");
            byte[] send = message.getBytes("UTF-8");
            Log.d("TAG", "...Data to send bytes: " + send + "...");
            try {
                outputStream.write(send);
                outputStream.flush();
            } catch (IOException e) {
                Log.d("TAG", "...Error data send: " + e.getMessage() + "...");
            }
        }

    }

    /**
     * Listens for one incoming RFCOMM connection on the same service UUID, announces it in a
     * snackbar, closes it at once and stops listening. It is started in onActivityResult after
     * classic discovery begins.
     */
    private class ListeningThread extends Thread {
        private final BluetoothServerSocket bluetoothServerSocket;

        public ListeningThread() {
            BluetoothServerSocket tmp = null;
            try {

                tmp = bluetoothAdapter.
                        listenUsingRfcommWithServiceRecord(getString(R.string.app_name), uuid);
            } catch (IOException e) {
                e.printStackTrace();
            }
            bluetoothServerSocket = tmp;
        }

        public void run() {
            BluetoothSocket acceptedConnection;

            while (true) {
                try {
                    // accept blocks until a device connects or the server socket is closed; an
                    // IOException, such as the one caused by cancel, ends the loop.
                    acceptedConnection = bluetoothServerSocket.accept();

                } catch (IOException e) {
                    break;
                }

                // The accepted socket carries no data here: it is closed right after the snackbar
                // is queued.
                if (acceptedConnection != null) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            snackbar = Snackbar.make(coordinatorLayout, R.string.Connection_acc, Snackbar.LENGTH_LONG);
                            View sbView = snackbar.getView();
                            sbView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarBlack));
                            snackbar.show();
                        }
                    });
                    try {
                        acceptedConnection.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    break;
                }
            }
            cancel();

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
     * Uploads the latest reading. onPreExecute, on the UI thread, reloads ids, the token and the
     * stored frame, shows a type "1" frame at once and opens the progress dialog. doInBackground
     * sends a type "1" reading straight away; for type "0" it asks the BLE layer for the readings
     * and uploads from the read callback. postExecuted ends the sync: from onPostExecute for type
     * "1", from the read callback for type "0".
     */
    private class SynchroTask extends AsyncTask<Void, Void, Void> {
        String newImpedance5, newImpedance20, newImpedance50, newImpedance100, newImpedance200, deviceType,
                newPhase5, newPhase20, newPhase50, newPhase100, newPhase200, newPhaseValue;
        /**
         * Stays 0 in this class; it is passed into fetchSyncResponse by value, and the server's id
         * is kept in preferences instead.
         */
        int idMesure;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            token = PreferencesHelper.get(getApplicationContext(), "token");
            // Reloaded on each start, because postExecuted may have blanked caller since the last
            // sync.
            if (caller.equals("fromBluetoothtoform")) {
                idPatient = PreferencesHelper.get(getApplicationContext(), "idNewPatientfromble");
            } else {
                if (caller.equals("fromtheformActivity")) {
                    idPatient = PreferencesHelper.get(getApplicationContext(), "idNewPatient");
                } else {
                    idPatient = PreferencesHelper.get(getApplicationContext(), "idNewPatient");
                }
            }
            deviceType = PreferencesHelper.get(getApplicationContext(), "deviceType");
            // The frame saved by ConnectingThread, or by the BLE branch of an earlier sync; for
            // type "0" a new frame is built later in doInBackground.
            dataNewBX = PreferencesHelper.get(getApplicationContext(), "biodydataPatient");
            weightpatient = PreferencesHelper.get(getApplicationContext(), "weighttodetails");
            if (deviceType != null && !deviceType.equals("")) {
                // Same offsets as in onCreate; the frame must hold at least 49 characters.
                if (deviceType.equals("1")) {
                    levelBattery = dataNewBX.substring(5, 6);
                    newImpedance5 = dataNewBX.substring(9, 13);
                    newPhase5 = dataNewBX.substring(13, 17);
                    newImpedance20 = dataNewBX.substring(17, 21);
                    newPhase20 = dataNewBX.substring(21, 25);
                    newImpedance50 = dataNewBX.substring(25, 29);
                    newPhase50 = dataNewBX.substring(29, 33);
                    newImpedance100 = dataNewBX.substring(33, 37);
                    newPhase100 = dataNewBX.substring(37, 41);
                    newImpedance200 = dataNewBX.substring(41, 45);
                    newPhase200 = dataNewBX.substring(45, 49);

                    z200value.setText(newImpedance200.replaceFirst("0*", "") + " ohm");
                    z100value.setText(newImpedance100.replaceFirst("0*", "") + " ohm");
                    z20value.setText(newImpedance20.replaceFirst("0*", "") + " ohm");
                    z50value.setText(newImpedance50.replaceFirst("0*", "") + " ohm");
                    z5value.setText(newImpedance5.replaceFirst("0*", "") + " ohm");

                    //ph
                    float ph50 = Float.parseFloat(newPhase50.substring(1)) / 10;
                    newPhaseValue = String.valueOf(ph50) + "\u00B0";
                    phValue.setText(newPhaseValue);
                }
            }

            // Stored in the static field so onBleCnxResponse and postExecuted close the same
            // dialog; the user cannot cancel it.
            syncProgressDialogNewPat = new ProgressDialog(DetailsNewPatient.this, R.style.AppTheme_Dark_Dialog);
            syncProgressDialogNewPat.setIndeterminate(true);
            syncProgressDialogNewPat.setMessage(getString(R.string.Synchronizing));
            syncProgressDialogNewPat.show();
            syncProgressDialogNewPat.setCancelable(false);
            syncProgressDialogNewPat.setCanceledOnTouchOutside(false);


        }

        @Override
        protected Void doInBackground(Void... params) {
            // Nothing is uploaded when no patient id was found.
            if (idPatient != null) {
                language = PreferencesHelper.get(DetailsNewPatient.this, "language");
                if (language.equals("")) {
                    language = Locale.getDefault().getLanguage();
                }

                // The server path uses "gr" for the language code "el".
                if (language.equals("el")) {
                    language = "gr";
                }
                if (deviceType.equals("1")) {
                    fetchSyncResponse(token, patientFullName, idPatient, levelBattery, newImpedance5, newPhase5, newImpedance20, newPhase20,
                            newImpedance50, newPhase50, newImpedance100, newPhase100, newImpedance200, newPhase200,
                            dataNewBX, responseStr, responseCode, status, emailUser, idMesure, weightpatient);
                }else if(deviceType.equals("0")){
                    // The callback checks the task's status before ending the sync, so it copes
                    // with being called after doInBackground has returned.
                    readCharcterestic(() -> {
                        Log.d("BleActivity", "saveNewPatient: " + savePatientMes);
                        // savePatientMes is cleared before any work, so repeated callbacks for the
                        // same press upload once.
                        if (savePatientMes) {
                            savePatientMes = false;
                            // Readings are taken only when BioManagerBleService.notifyTime equals
                            // 11. With any other value this press uploads nothing, and
                            // savePatientMes is already cleared.
                            if (BioManagerBleService.notifyTime == 11) {
                                levelBattery = levelBatteryBLE;

                                newImpedance5 = impedance5BLE;
                                newPhase5 = phase5BLE;
                                newImpedance20 = impedance20BLE;
                                newPhase20 = phase20BLE;
                                newImpedance50 = impedance50BLE;
                                newPhase50 = phase50BLE;
                                newImpedance100 = impedance100BLE;
                                newPhase100 = phase100BLE;
                                newImpedance200 = impedance200BLE;
                                newPhase200 = phase200BLE;

                                // Views may only be changed on the UI thread, so the new values
                                // are shown through runOnUiThread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        z200value.setText(newImpedance200.replaceFirst("0*", "") + " ohm");
                                        z100value.setText(newImpedance100.replaceFirst("0*", "") + " ohm");
                                        z20value.setText(newImpedance20.replaceFirst("0*", "") + " ohm");
                                        z50value.setText(newImpedance50.replaceFirst("0*", "") + " ohm");
                                        z5value.setText(newImpedance5.replaceFirst("0*", "") + " ohm");

                                        //ph
                                        float ph50 = Float.parseFloat(newPhase50.substring(1)) / 10;
                                        newPhaseValue = String.valueOf(ph50) + "\u00B0";
                                        phValue.setText(newPhaseValue);
                                    }
                                });


                                // A frame is assembled from the BLE fields in the order battery,
                                // then impedance and phase for 5, 20, 50, 100 and 200. It is saved
                                // under the key the type "1" path uses and uploaded as
                                // dataReceived.
                                dataNewBX = "/XPERT01" + levelBatteryBLE + " 66" + impedance5BLE + phase5BLE + impedance20BLE + phase20BLE +
                                        impedance50BLE + phase50BLE + impedance100BLE + phase100BLE + impedance200BLE + phase200BLE + "R";

                                PreferencesHelper.save(getApplicationContext(), "biodydataPatient", dataNewBX);
                                // The _DTL_NP keys are what postExecuted reads back for devices
                                // other than type "1".
                                PreferencesHelper.save(getApplicationContext(), "levelBatteryBLE_DTL_NP", levelBatteryBLE);
                                PreferencesHelper.save(getApplicationContext(), "impedance5BLE_DTL_NP", impedance5BLE);
                                PreferencesHelper.save(getApplicationContext(), "phase5BLE_DTL_NP", phase5BLE);
                                PreferencesHelper.save(getApplicationContext(), "impedance20BLE_DTL_NP", impedance20BLE);
                                PreferencesHelper.save(getApplicationContext(), "phase20BLE_DTL_NP", phase20BLE);
                                PreferencesHelper.save(getApplicationContext(), "impedance50BLE_DTL_NP", impedance50BLE);
                                PreferencesHelper.save(getApplicationContext(), "phase50BLE_DTL_NP", phase50BLE);
                                PreferencesHelper.save(getApplicationContext(), "impedance100BLE_DTL_NP", impedance100BLE);
                                PreferencesHelper.save(getApplicationContext(), "phase100BLE_DTL_NP", phase100BLE);
                                PreferencesHelper.save(getApplicationContext(), "impedance200BLE_DTL_NP", impedance200BLE);
                                PreferencesHelper.save(getApplicationContext(), "phase200BLE_DTL_NP", phase200BLE);


                                fetchSyncResponse(token, patientFullName, idPatient, levelBattery, newImpedance5, newPhase5, newImpedance20, newPhase20,
                                        newImpedance50, newPhase50, newImpedance100, newPhase100, newImpedance200, newPhase200,
                                        dataNewBX, responseStr, responseCode, status, emailUser, idMesure, weightpatient);

                                DetailsNewPatient.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        // The sync is ended here only if the task has already
                                        // finished, so the dialog and the notify counter are reset
                                        // after the upload above has returned.
                                        if (SynchroTask.this.getStatus() == AsyncTask.Status.FINISHED) {
                                            postExecuted(syncProgressDialogNewPat);
                                            BioManagerBleService.notifyTime = 0;
                                        }
                                    }
                                });
                            }
                        }
                    });

                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if(deviceType != null && !deviceType.equals("")){
                // Only type "1" ends the sync here; a type "0" sync ends in the read callback of
                // doInBackground.
                if(deviceType.equals("1")) postExecuted(syncProgressDialogNewPat);
            }
        }
    }


    /**
     * Uploads one measurement as a form POST, or queues it in the per-user file <emailUser>.json.
     * It queues when there is no network, when the server answers 200 with status false, and when
     * it answers any other code. The outcome is saved in preferences for postExecuted.
     * responseStr, responseCode, status and idMesure are only starting values; changes to them
     * stay inside this call.
     */
    private void fetchSyncResponse(String token, String patientName, String idPatient, String levelBattery, String impedance5, String phase5, String impedance20, String phase20,
                                   String impedance50, String phase50, String impedance100, String phase100, String impedance200, String phase200, String dataB,
                                   String responseStr, int responseCode, Boolean status, String emailUser, int idMesure, String weightpatient) {

        HttpClient client = new DefaultHttpClient();

        // The language code is the first path segment of the endpoint, taken from the language
        // field that SynchroTask sets.
        String post_url = String.format("https://service.example/%s/api/v1/newMeasurement", language);
        HttpPost httpPost = new HttpPost(post_url);
        try {
            boolean connection = isNetworkAvailable();
            if (!connection) {
                // Offline, the timeMesure preference shown in the header still gets the current
                // time. The queued entry carries no date, and AsyncOfflines sends the time of the
                // resend as deviceDate.
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String curDate = simpleDate.format(calendar.getTime());
                PreferencesHelper.save(this, "timeMesure", curDate);
                String emailoffline = PreferencesHelper.get(getApplicationContext(), "emailUser");
                String filee = getApplicationContext().getFilesDir().getPath() + "/" + emailoffline + ".json";
                boolean fileExist = new File(filee).exists();
                // The queue file is a JSON array of entries keyed idPatient, namePatient, z5 to
                // a200, weightPatient and databx; these are the keys AsyncOfflines and countMesure
                // read. A missing file starts a one-entry array, and an existing one is read,
                // appended to and written back whole. idPatient comes from "idNewPatient" and the
                // weight from "weighttodetails", not from the arguments.
                if (!fileExist) {
                    try {
                        String idNewPatient = PreferencesHelper.get(getApplicationContext(), "idNewPatient");
                        String weight = PreferencesHelper.get(getApplicationContext(), "weighttodetails");
                        JSONObject offObj = new JSONObject();

                        offObj.put("idPatient", idNewPatient);
                        offObj.put("namePatient", patientName);
                        offObj.put("z5", impedance5);
                        offObj.put("a5", phase5);
                        offObj.put("z20", impedance20);
                        offObj.put("a20", phase20);
                        offObj.put("z50", impedance50);
                        offObj.put("a50", phase50);
                        offObj.put("z100", impedance100);
                        offObj.put("a100", phase100);
                        offObj.put("z200", impedance200);
                        offObj.put("a200", phase200);
                        offObj.put("weightPatient", weight);
                        offObj.put("databx", dataB);
                        JSONArray jsonArr = new JSONArray();
                        jsonArr.put(offObj);

                        String emsv = jsonArr.toString();
                        JsonFileHelper.saveData(getApplicationContext(), emsv, emailoffline + ".json");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    try {
                        String idNewPatient = PreferencesHelper.get(getApplicationContext(), "idNewPatient");
                        String weights = PreferencesHelper.get(getApplicationContext(), "weighttodetails");
                        String emailoff = PreferencesHelper.get(getApplicationContext(), "emailUser");
                        // If the stored text is not a valid JSON array, the exception is printed
                        // and the new entry is not queued.
                        String bdata = JsonFileHelper.getData(getApplicationContext(), emailoff + ".json");
                        JSONArray array = new JSONArray(bdata);
                        JSONObject jsonObj = new JSONObject();
                        jsonObj.put("idPatient", idNewPatient);
                        jsonObj.put("namePatient", patientName);
                        jsonObj.put("z5", impedance5);
                        jsonObj.put("a5", phase5);
                        jsonObj.put("z20", impedance20);
                        jsonObj.put("a20", phase20);
                        jsonObj.put("z50", impedance50);
                        jsonObj.put("a50", phase50);
                        jsonObj.put("z100", impedance100);
                        jsonObj.put("a100", phase100);
                        jsonObj.put("z200", impedance200);
                        jsonObj.put("a200", phase200);
                        jsonObj.put("weightPatient", weights);
                        jsonObj.put("databx", dataB);

                        array.put(jsonObj);
                        String emsv = array.toString();
                        JsonFileHelper.saveData(getApplicationContext(), emsv, emailoff + ".json");
                        String readSv = JsonFileHelper.getData(getApplicationContext(), emailoff + ".json");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            } else {
                // Form fields of the online upload: the ids, the ten readings, the device date,
                // the weight, the app name and version, and the raw frame as dataReceived.
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("patientId", idPatient));
                params.add(new BasicNameValuePair("patientName", patientName));
                params.add(new BasicNameValuePair("z5", impedance5));
                params.add(new BasicNameValuePair("a5", phase5));
                params.add(new BasicNameValuePair("z20", impedance20));
                params.add(new BasicNameValuePair("a20", phase20));
                params.add(new BasicNameValuePair("z50", impedance50));
                params.add(new BasicNameValuePair("a50", phase50));
                params.add(new BasicNameValuePair("z100", impedance100));
                params.add(new BasicNameValuePair("a100", phase100));
                params.add(new BasicNameValuePair("z200", impedance200));
                params.add(new BasicNameValuePair("a200", phase200));
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String curDate = simpleDate.format(calendar.getTime());
                // The same timestamp is both sent as deviceDate and stored as timeMesure for the
                // header.
                PreferencesHelper.save(this, "timeMesure", curDate);
                params.add(new BasicNameValuePair("deviceDate", curDate));
                params.add(new BasicNameValuePair("weight", weightpatient));
                params.add(new BasicNameValuePair("appName", "BiodyManagerAndroid"));
                params.add(new BasicNameValuePair("appVersion", "2.1.2"));
                params.add(new BasicNameValuePair("dataReceived", dataB));
                httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                // 50 000 ms limits only the connection set-up, not the wait for the answer.
                HttpConnectionParams.setConnectionTimeout(httpPost.getParams(), 50000);
                // Bearer token from the login. BX-Application takes a different value on each
                // upload path in this file.
                httpPost.setHeader("Authorization", "Bearer " + token);
                httpPost.setHeader("BX-Application", "DetailsMesure");

                try {
                    HttpResponse httpresponse = client.execute(httpPost);
                    responseCode = httpresponse.getStatusLine().getStatusCode();
                    responseStr = EntityUtils.toString(httpresponse.getEntity());
                    // Gson maps the answer onto Measurement, which supplies the server's
                    // measurement id and status flag.
                    Measurement measurement = new Gson().fromJson(responseStr, Measurement.class);
                    idMesure = measurement.getMeasurementId();
                    status = measurement.isStatus();
                    Log.d("BleActivity", "TEST::httpresponse:: "+httpresponse);
                    Log.d("BleActivity", "TEST::responseStr:: "+responseStr);
                    Log.d("BleActivity", "TEST::responseCode:: "+responseCode);
                    Log.d("BleActivity", "TEST::idMesure:: "+idMesure);
                } catch (Exception e) {
                    //no answer (the network dropped) or an answer that is not the expected JSON: the
                    //measurement counts as not sent (never as a 200), so it is saved offline below
                    e.printStackTrace();
                    if (responseCode == 200) responseCode = 0;
                    status = false;
                }

                // The four results are stored as strings; postExecuted parses the code and id back
                // with Integer.parseInt and reads the body.
                PreferencesHelper.save(getApplicationContext(), "idMesureDetailsNewPatient", String.valueOf(idMesure));
                PreferencesHelper.save(getApplicationContext(), "statusDetailsNewPatient", String.valueOf(status));
                PreferencesHelper.save(getApplicationContext(), "responseStrDetailsNewPatient", String.valueOf(responseStr));
                PreferencesHelper.save(getApplicationContext(), "responsecodeDetailsNewPatient", String.valueOf(responseCode));
                // Accepted by the server but flagged with status false, so the measurement is
                // queued offline as well.
                if (responseCode == 200 && !status) {
                    String emailoffline = PreferencesHelper.get(getApplicationContext(), "emailUser");
                    String filee = getApplicationContext().getFilesDir().getPath() + "/" + emailoffline + ".json";
                    boolean fileExist = new File(filee).exists();
                    if (!fileExist) {

                        try {
                            String idNewPatient = PreferencesHelper.get(getApplicationContext(), "idNewPatient");
                            String weight = PreferencesHelper.get(getApplicationContext(), "weighttodetails");
                            JSONObject offObj = new JSONObject();
                            offObj.put("idPatient", idNewPatient);
                            offObj.put("namePatient", patientName);
                            offObj.put("z5", impedance5);
                            offObj.put("a5", phase5);
                            offObj.put("z20", impedance20);
                            offObj.put("a20", phase20);
                            offObj.put("z50", impedance50);
                            offObj.put("a50", phase50);
                            offObj.put("z100", impedance100);
                            offObj.put("a100", phase100);
                            offObj.put("z200", impedance200);
                            offObj.put("a200", phase200);
                            offObj.put("weightPatient", weight);
                            offObj.put("databx", dataB);
                            JSONArray jsonArr = new JSONArray();
                            jsonArr.put(offObj);
                            String emsv = jsonArr.toString();
                            JsonFileHelper.saveData(getApplicationContext(), emsv, emailoffline + ".json");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    } else {
                        try {
                            String idNewPatient = PreferencesHelper.get(getApplicationContext(), "idNewPatient");
                            String weights = PreferencesHelper.get(getApplicationContext(), "weighttodetails");
                            String emailoff = PreferencesHelper.get(getApplicationContext(), "emailUser");
                            String bdata = JsonFileHelper.getData(getApplicationContext(), emailoff + ".json");
                            JSONArray array = new JSONArray(bdata);
                            JSONObject jsonObj = new JSONObject();
                            jsonObj.put("idPatient", idNewPatient);
                            jsonObj.put("namePatient", patientName);
                            jsonObj.put("z5", impedance5);
                            jsonObj.put("a5", phase5);
                            jsonObj.put("z20", impedance20);
                            jsonObj.put("a20", phase20);
                            jsonObj.put("z50", impedance50);
                            jsonObj.put("a50", phase50);
                            jsonObj.put("z100", impedance100);
                            jsonObj.put("a100", phase100);
                            jsonObj.put("z200", impedance200);
                            jsonObj.put("a200", phase200);
                            jsonObj.put("weightPatient", weights);
                            jsonObj.put("databx", dataB);
                            array.put(jsonObj);
                            String emsv = array.toString();
                            JsonFileHelper.saveData(getApplicationContext(), emsv, emailoff + ".json");
                            String reads = JsonFileHelper.getData(getApplicationContext(), emailoff + ".json");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
                // Any other code, including a 0 left by a failed call, queues the measurement
                // offline.
                if (responseCode != 200) {
                    String emailoffline = PreferencesHelper.get(getApplicationContext(), "emailUser");
                    String filee = getApplicationContext().getFilesDir().getPath() + "/" + emailoffline + ".json";
                    boolean fileExist = new File(filee).exists();
                    if (!fileExist) {
                        try {
                            String idNewPatient = PreferencesHelper.get(getApplicationContext(), "idNewPatient");
                            String weight = PreferencesHelper.get(getApplicationContext(), "weighttodetails");
                            JSONObject offObj = new JSONObject();
                            offObj.put("idPatient", idNewPatient);
                            offObj.put("namePatient", patientName);
                            offObj.put("z5", impedance5);
                            offObj.put("a5", phase5);
                            offObj.put("z20", impedance20);
                            offObj.put("a20", phase20);
                            offObj.put("z50", impedance50);
                            offObj.put("a50", phase50);
                            offObj.put("z100", impedance100);
                            offObj.put("a100", phase100);
                            offObj.put("z200", impedance200);
                            offObj.put("a200", phase200);
                            offObj.put("weightPatient", weight);
                            offObj.put("databx", dataB);
                            JSONArray jsonArr = new JSONArray();
                            jsonArr.put(offObj);
                            String emsv = jsonArr.toString();
                            JsonFileHelper.saveData(getApplicationContext(), emsv, emailoffline + ".json");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    } else {
                        try {
                            String idNewPatient = PreferencesHelper.get(getApplicationContext(), "idNewPatient");
                            String weights = PreferencesHelper.get(getApplicationContext(), "weighttodetails");
                            String emailoff = PreferencesHelper.get(getApplicationContext(), "emailUser");
                            String bdata = JsonFileHelper.getData(getApplicationContext(), emailoff + ".json");
                            JSONArray array = new JSONArray(bdata);
                            JSONObject jsonObj = new JSONObject();
                            jsonObj.put("idPatient", idNewPatient);
                            jsonObj.put("namePatient", patientName);
                            jsonObj.put("z5", impedance5);
                            jsonObj.put("a5", phase5);
                            jsonObj.put("z20", impedance20);
                            jsonObj.put("a20", phase20);
                            jsonObj.put("z50", impedance50);
                            jsonObj.put("a50", phase50);
                            jsonObj.put("z100", impedance100);
                            jsonObj.put("a100", phase100);
                            jsonObj.put("z200", impedance200);
                            jsonObj.put("a200", phase200);
                            jsonObj.put("weightPatient", weights);
                            jsonObj.put("databx", dataB);
                            array.put(jsonObj);
                            String emsv = array.toString();
                            JsonFileHelper.saveData(getApplicationContext(), emsv, emailoff + ".json");
                            String reads = JsonFileHelper.getData(getApplicationContext(), emailoff + ".json");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

    }


    /**
     * Post Execute: to notify the user about the avelaibility of the results.
     */
    private void postExecuted(ProgressDialog progressDialog) {
        // Ends a sync: closes the progress dialog, marks the BLE link as down and refreshes the
        // menu so the battery icon is redrawn. It then reloads the shown reading from preferences
        // and reports the outcome stored by fetchSyncResponse.
        progressDialog.dismiss();
        BleService.isConnected = false;
        invalidateOptionsMenu();
        // With caller blank, later syncs and results clicks read the patient id from
        // "idNewPatient". An empty biodyString keeps ConnectingThread's post-read step from
        // starting another upload until a new reply arrives.
        caller = "";
        biodyString = "";
        //the received (from device) biodata
        dataBX = PreferencesHelper.get(getApplicationContext(), "biodydataPatient");
        weightpatient = PreferencesHelper.get(getApplicationContext(), "weightPatient");
        // Nothing is redrawn or reported when the device type preference is empty.
        if (deviceType != null && !deviceType.equals("")){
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
            }else{
                levelBattery = PreferencesHelper.get(getApplicationContext(), "levelBatteryBLE_DTL_NP");
                impedance5 = PreferencesHelper.get(getApplicationContext(), "impedance5BLE_DTL_NP");
                phase5 = PreferencesHelper.get(getApplicationContext(), "phase5BLE_DTL_NP");
                impedance20 = PreferencesHelper.get(getApplicationContext(), "impedance20BLE_DTL_NP");
                phase20 = PreferencesHelper.get(getApplicationContext(), "phase20BLE_DTL_NP");
                impedance50 = PreferencesHelper.get(getApplicationContext(), "impedance50BLE_DTL_NP");
                phase50 = PreferencesHelper.get(getApplicationContext(), "phase50BLE_DTL_NP");
                impedance100 = PreferencesHelper.get(getApplicationContext(), "impedance100BLE_DTL_NP");
                phase100 = PreferencesHelper.get(getApplicationContext(), "phase100BLE_DTL_NP");
                impedance200 = PreferencesHelper.get(getApplicationContext(), "impedance200BLE_DTL_NP");
                phase200 = PreferencesHelper.get(getApplicationContext(), "phase200BLE_DTL_NP");
            }

            //ph
            phase50mode = phase50.substring(1);
            // Same phase derivation as in onCreate: "0065" becomes "6.5°".
            float ph50 = Float.parseFloat(phase50mode) / 10;
            phaseValue = String.valueOf(ph50) + "\u00B0";
            patientFullName = PreferencesHelper.get(getApplicationContext(), "fullnametoBluetooth");
            patientBirthDate = PreferencesHelper.get(getApplicationContext(), "birthdaytoBluetooth");
            timeMesure = PreferencesHelper.get(getApplicationContext(), "timeMesure");
            try {
                Date date;
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                date = simpleDateFormat.parse(patientBirthDate);
                simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
                patientNamedt.setText(patientFullName + " " + simpleDateFormat.format(date) + "\n" + timeMesure);
            } catch (Exception e) {
                e.printStackTrace();
            }
            z200value.setText(impedance200.replaceFirst("0*","") + " ohm");
            z100value.setText(impedance100.replaceFirst("0*","") + " ohm");
            z20value.setText(impedance20.replaceFirst("0*","") + " ohm");
            z50value.setText(impedance50.replaceFirst("0*","") + " ohm");
            z5value.setText(impedance5.replaceFirst("0*","") + " ohm");
            phValue.setText(phaseValue);

            // The report relies on the four ...DetailsNewPatient preferences written by the online
            // branch of fetchSyncResponse; Integer.parseInt throws if they were never written.
            if (isNetworkAvailable()) {
                Boolean status = Boolean.getBoolean(PreferencesHelper.get(getApplicationContext(), "statusDetailsNewPatient"));
                String response = PreferencesHelper.get(getApplicationContext(), "responseStrDetailsNewPatient");
                int savedResponseCode = Integer.parseInt(PreferencesHelper.get(getApplicationContext(), "responsecodeDetailsNewPatient"));
                int idm = Integer.parseInt(PreferencesHelper.get(getApplicationContext(), "idMesureDetailsNewPatient"));
                String resultat = PreferencesHelper.get(getApplicationContext(), "biodydataPatient");
                Boolean synchfull = false;
                // the response starts with {"status":<value>
                if (response.startsWith("false", 10)) {
                    synchfull = false;
                } else {
                    synchfull = true;
                }
                resultsBtn.setVisibility(View.VISIBLE);
                // A 200 with a full status is a success. A 200 with status false was also queued
                // offline by fetchSyncResponse, hence the saved-offline toast.
                if (savedResponseCode == 200 && synchfull) {
                    snackbar = Snackbar.make(coordinatorLayout, R.string.Sync_Success, Snackbar.LENGTH_LONG);
                    View sbView = snackbar.getView();
                    sbView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarGreen));
                    snackbar.show();
                    resultsBtn.setVisibility(View.VISIBLE);
                } else if (savedResponseCode == 200 && !synchfull) {
                    snackbar = Snackbar.make(coordinatorLayout, R.string.Sync_failed, Snackbar.LENGTH_LONG);
                    View sbView = snackbar.getView();
                    sbView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                    snackbar.show();
                    Toast.makeText(getApplicationContext(), R.string.data_saved_conx, Toast.LENGTH_LONG).show();
                }
                // A 401 sends the user to log in again, and a 500 back to ChoiceActivity; in both
                // cases the measurement was queued offline.
                if (savedResponseCode == 401) {
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(intent);
                    Toast.makeText(getApplicationContext(), (getString(R.string.Sync_failed)) + " " + (getString(R.string.connectplz)), Toast.LENGTH_LONG).show();
                    Toast.makeText(getApplicationContext(), R.string.data_saved_conx, Toast.LENGTH_LONG).show();

                }
                if (savedResponseCode == 500) {
                    Intent intent = new Intent(this, ChoiceActivity.class);
                    startActivity(intent);
                    Toast.makeText(getApplicationContext(), R.string.internal_error, Toast.LENGTH_LONG).show();
                    Toast.makeText(getApplicationContext(), R.string.data_saved_conx, Toast.LENGTH_LONG).show();

                }
            } else {
                // Offline, the measurement was queued, so the results button stays hidden until a
                // later sync reports online.
                resultsBtn.setVisibility(View.INVISIBLE);
                snackbar = Snackbar.make(coordinatorLayout, R.string.data_saved_conx, Snackbar.LENGTH_LONG);
                View sbView = snackbar.getView();
                sbView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                snackbar.show();
            }
        }

    }

    /**
     * True only when an active network exists and reports connected; it does not check whether the
     * server can be reached.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Builds the toolbar menu with the queued-entry count as a badge on the cloud item: red with
     * the count when anything is queued, grey with no count otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.details_toolbar, menu);
        badgeCount = countMesure();

        if (badgeCount > 0) {
            ActionItemBadge.update(
                    this,
                    menu.findItem(R.id.action_sync_cloud),
                    GoogleMaterial.Icon.gmd_menu,
                    ActionItemBadge.BadgeStyles.RED,
                    badgeCount
            );
        } else {
            ActionItemBadge.update(
                    this,
                    menu.findItem(R.id.action_sync_cloud),
                    GoogleMaterial.Icon.gmd_menu,
                    ActionItemBadge.BadgeStyles.GREY,
                    Integer.MIN_VALUE
            );
        }

        invalidateOptionsMenu();
        return true;
    }

    /**
     * Counts queued entries across <emailUser>.json, <emailUser>rafale.json and
     * <emailUser>newpatient.json, and each entry must carry "a5". A missing key in either of the
     * first two files zeroes the measurement count for both; in the patient file, the patients
     * counted before it are kept. Example: 3 measurements, 2 rafale entries and 1 patient give 6;
     * if one rafale entry lacks "a5", the result is 1.
     */
    private int countMesure() {
        String emailoffline = PreferencesHelper.get(getApplicationContext(), "emailUser");
        String sv = JsonFileHelper.getData(getApplicationContext(), emailoffline + ".json");
        String svRafale = JsonFileHelper.getData(getApplicationContext(), emailoffline + "rafale" + ".json");
        String patientOffline = JsonFileHelper.getData(getApplicationContext(), emailoffline + "" + "newpatient" + ".json");
        int countMesure = 0;
        try {
            // A file that getData returns as null is skipped.
            if (sv != null) {
                JSONArray array = new JSONArray(sv);
                countMesure = 0;
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    String a5 = jsonObject.getString("a5");
                    countMesure++;

                }
            }
            if (svRafale != null) {
                JSONArray array = new JSONArray(svRafale);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    String a5 = jsonObject.getString("a5");
                    countMesure++;

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            countMesure = 0;
        }
        int countPatient = 0;
        if (patientOffline != null) {
            try {
                JSONArray array = new JSONArray(patientOffline);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    String a5 = jsonObject.getString("a5");
                    countPatient++;

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return countMesure + countPatient;
    }

    /**
     * Picks the battery icon from levelBattery: "0" to "3" map to the four drawables, and any
     * other value keeps the current icon.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem stat = menu.findItem(R.id.action_levelbatterystat);
        switch (levelBattery) {
            case "0":
                if (stat != null)
                    stat.setIcon(getResources().getDrawable(R.drawable.battery0));
                break;
            case "1":
                if (stat != null)
                    stat.setIcon(getResources().getDrawable(R.drawable.battery1));
                break;
            case "2":
                if (stat != null)
                    stat.setIcon(getResources().getDrawable(R.drawable.battery2));
                break;
            case "3":
                if (stat != null) stat.setIcon(getResources().getDrawable(R.drawable.battery3));
                break;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The cloud item opens a popup with offline sync and its count, settings, help, contact and
     * logout. Each language item stores a language code and recreates the screen in that locale.
     * new_mesure opens the patient form, and home goes to ChoiceActivity. Every branch then falls
     * through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_sync_cloud) {
            String emailoffline = PreferencesHelper.get(getApplicationContext(), "emailUser");
            String sv = JsonFileHelper.getData(getApplicationContext(), emailoffline + ".json");
            String svrafale = JsonFileHelper.getData(getApplicationContext(), emailoffline + "rafale" + ".json");
            String patientOffline = JsonFileHelper.getData(getApplicationContext(), emailoffline + "" + "newpatient" + ".json");
            // Same count as countMesure, recomputed when the item is tapped so the popup shows the
            // current queue.
            int countMesure = 0;
            try {
                if (sv != null) {
                    JSONArray array = new JSONArray(sv);
                    countMesure = 0;
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject = array.getJSONObject(i);
                        String a5 = jsonObject.getString("a5");

                        countMesure++;

                    }
                }
                if (svrafale != null) {
                    JSONArray array = new JSONArray(svrafale);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject = array.getJSONObject(i);
                        String a5 = jsonObject.getString("a5");
                        countMesure++;

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                countMesure = 0;
            }
            int countPatient = 0;
            if (patientOffline != null) {
                try {
                    JSONArray array = new JSONArray(patientOffline);
                    for (int i = 0; i < array.length(); i++) {

                        JSONObject jsonObject = array.getJSONObject(i);
                        String a5 = jsonObject.getString("a5");
                        countPatient++;


                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            int count = countMesure + countPatient;
            final View menuItemView = findViewById(R.id.action_sync_cloud);
            final PopupMenu popup = new PopupMenu(DetailsNewPatient.this, menuItemView);

            popup.getMenu().add(1, R.id.action_Syncoffline, 1, getString(R.string.action_Syncoffline) + " (" + count + ")");
            popup.getMenu().add(1, R.id.action_settings, 2, R.string.settings);
            popup.getMenu().add(1, R.id.action_help, 3, R.string.Helpmenu);
            popup.getMenu().add(1, R.id.action_contact, 4, R.string.action_contact);

            popup.getMenu().add(1, R.id.action_logout, 5, R.string.action_logout);


            popup.show();
            // The counts are frozen when the popup opens; the offline sync checks these values,
            // not a fresh count.
            final int finalCountMesure = countMesure;
            final int finalCountPatient = countPatient;
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(final MenuItem item) {
                    try {
                        // Offline sync needs a network, a non-empty token and at least one queued
                        // entry; each missing condition has its own red snackbar.
                        if (item.getItemId() == R.id.action_Syncoffline) {
                            if (isNetworkAvailable()) {
                                String token = PreferencesHelper.get(getApplicationContext(), "token");
                                if (!token.equals("") && token != null) {
                                    int offlineLine = finalCountMesure + finalCountPatient;
                                    if (offlineLine > 0) {
                                        AsyncOfflines asyncOfflines = new AsyncOfflines(DetailsNewPatient.this);
                                        // The token is handed to AsyncOfflines as its only
                                        // parameter.
                                        asyncOfflines.execute(token);
                                        invalidateOptionsMenu();

                                    } else {
                                        Snackbar snackbar = Snackbar.make(coordinatorLayout, R.string.no_mes_tosent, Snackbar.LENGTH_LONG);
                                        View sbView = snackbar.getView();
                                        sbView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                                        snackbar.show();
                                    }
                                } else {
                                    Snackbar snackbar = Snackbar.make(coordinatorLayout, R.string.connectplz, Snackbar.LENGTH_LONG);
                                    View sbView = snackbar.getView();
                                    sbView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                                    snackbar.show();
                                }
                            } else if (!isNetworkAvailable()) {
                                Snackbar snackbar = Snackbar.make(coordinatorLayout, R.string.Con_to_sync, Snackbar.LENGTH_LONG);
                                View sbView = snackbar.getView();
                                sbView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                                snackbar.show();
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Snackbar snackbar = Snackbar.make(coordinatorLayout, R.string.Sync_failed, Snackbar.LENGTH_LONG);
                        View sbView = snackbar.getView();
                        sbView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                        snackbar.show();
                    }


                    if (item.getItemId() == R.id.action_contact) {
                        if (isNetworkAvailable()) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.company.example/nous-contacter/"));
                            startActivity(browserIntent);

                        } else if (!isNetworkAvailable()) {
                            Snackbar snackbar = Snackbar.make(coordinatorLayout, R.string.Tsck_off, Snackbar.LENGTH_LONG);
                            View sbView = snackbar.getView();
                            sbView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                            snackbar.show();
                        }

                    }
                    // Logout clears the session preferences, finishes this screen and opens
                    // LoginActivity. Queued offline files are left in place.
                    if (item.getItemId() == R.id.action_logout) {

                        new AlertDialog.Builder(DetailsNewPatient.this)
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

                                        finish();

                                        // Start LoginActivity

                                        Intent intent = new Intent(DetailsNewPatient.this, LoginActivity.class);
                                        startActivity(intent);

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
                    // Settings requests coarse location, then opens the parent's device-type
                    // chooser with the current type.
                    if (item.getItemId() == R.id.action_settings) {
                        //get location permission
                        ActivityCompat.requestPermissions(DetailsNewPatient.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);

                        String deviceType = PreferencesHelper.get(getApplicationContext(), "deviceType");
                        selectDeviceType(deviceType);
                    }

                    if (item.getItemId() == R.id.action_help) {
                        DialogFragment dialog = new DialogHelperClass();
                        dialog.show(getSupportFragmentManager(), "HelpDialog");
                    }
                    popup.dismiss();
                    return true;
                }


            });
        }
        if (item.getItemId() == R.id.action_langagefractiv) {
            PreferencesHelper.save(DetailsNewPatient.this, "language", "fr");
            restartInLocale(LanguageHelper.changeLocal(getBaseContext(), "fr"));
        }
        if (item.getItemId() == R.id.action_langageenactiv) {
            PreferencesHelper.save(DetailsNewPatient.this, "language", "en");

            restartInLocale(LanguageHelper.changeLocal(getBaseContext(), "en"));
        }
        if (item.getItemId() == R.id.action_langagees) {
            PreferencesHelper.save(DetailsNewPatient.this, "language", "es");

            restartInLocale(LanguageHelper.changeLocal(getBaseContext(), "es"));
        }
        if (item.getItemId() == R.id.action_langagenl) {
            PreferencesHelper.save(DetailsNewPatient.this, "language", "nl");

            restartInLocale(LanguageHelper.changeLocal(getBaseContext(), "nl"));
        }
        if (item.getItemId() == R.id.action_langagede) {
            PreferencesHelper.save(DetailsNewPatient.this, "language", "de");

            restartInLocale(LanguageHelper.changeLocal(getBaseContext(), "de"));
        }
        // Greek is stored as "el" but applied as "gr", matching the mapping in onCreate and the
        // upload URL.
        if (item.getItemId() == R.id.action_langageel) {
            PreferencesHelper.save(DetailsNewPatient.this, "language", "el");
            restartInLocale(LanguageHelper.changeLocal(getBaseContext(), "gr"));
        }
        if (item.getItemId() == R.id.action_langagestr) {
            PreferencesHelper.save(DetailsNewPatient.this, "language", "tr");
            restartInLocale(LanguageHelper.changeLocal(getBaseContext(), "tr"));
        }
        if (item.getItemId() == R.id.action_langageit) {
            PreferencesHelper.save(DetailsNewPatient.this, "language", "it");
            restartInLocale(LanguageHelper.changeLocal(getBaseContext(), "it"));
        }
        if (item.getItemId() == R.id.action_langagepl) {
            PreferencesHelper.save(DetailsNewPatient.this, "language", "pl");
            restartInLocale(LanguageHelper.changeLocal(getBaseContext(), "pl"));
        }

        // Opens the patient form for a new measurement; this screen stays on the back stack.
        if (item.getItemId() == R.id.new_mesure) {
            Intent formIntent = new Intent(getApplicationContext(), PatientFormActivity.class);
            startActivity(formIntent);
        }
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(getApplicationContext(), ChoiceActivity.class);
            startActivity(intent);

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Help dialog with the dialog_help layout and a dismiss button. It is a static nested class,
     * so the framework can recreate the fragment without an enclosing activity instance.
     */
    @SuppressLint("ValidFragment")
    public static class DialogHelperClass
            extends android.support.v4.app.DialogFragment {
        /**
         * An instance method, so an existing DialogHelperClass is needed to call it; the help menu
         * item uses the constructor directly.
         */
        public DialogHelperClass newInstance() {
            return new DialogHelperClass();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(getActivity().getLayoutInflater()
                    .inflate(R.layout.dialog_help, null))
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
     * Resends everything queued offline with the token passed to execute. Entries of
     * <emailUser>.json and <emailUser>rafale.json go out as measurement form posts, then entries
     * of <emailUser>newpatient.json as JSON patient posts. responseCode and responseCodenp record
     * the outcome of each group, and onPostExecute deletes a group's files only when its code is
     * 200.
     */
    public class AsyncOfflines extends AsyncTask<String, Void, Void> {
        /**
         * 0 means no post ran in the group, and -1 that a post or the file parsing threw.
         * Otherwise the code is the first non-200 answer, or 200 when all answered 200. Example:
         * answers 200, 500, 200 leave 500.
         */
        int responseCode;
        String responseStr;
        int responseCodenp;
        String responseStrnp;
        String emailUser;
        String language = "en";
        boolean status;
        String token;
        ProgressDialog progressDialog;

        private Context context;

        /**
         * The context is the activity that owns the task; it serves the dialog, preferences, files
         * and activity starts.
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

        /**
         * Runs off the UI thread. Files are only read here; deleting them waits for onPostExecute.
         */
        @Override
        protected Void doInBackground(String... params) {
            emailUser = PreferencesHelper.get(context, "emailUser");
            String sv = JsonFileHelper.getData(context, emailUser + ".json");
            language = PreferencesHelper.get(context, "language");
            if (language.equals("")) {
                language = Locale.getDefault().getLanguage();
            }

            if (language.equals("el")) {
                language = "gr";
            }

            if (sv != null) {
                try {
                    JSONArray array = new JSONArray(sv);
                    // An entry missing any of the read keys throws out of the loop, so later
                    // entries are not posted in this run.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject = array.getJSONObject(i);
                        String idPatient = jsonObject.getString("idPatient");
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
                        String weight = jsonObject.getString("weightPatient");
                        String dataBx = jsonObject.getString("databx");
                        if (idPatient.equals(null) || patientName.equals(null)) {

                        } else {
                            // A new client per entry; the 50 000 ms connection timeout applies to
                            // each post separately.
                            HttpClient client = new DefaultHttpClient();
                            String post_url = String.format("https://service.example/%s/api/v1/newMeasurement", language);
                            HttpPost httpPost = new HttpPost(post_url);
                            try {
                                List<NameValuePair> nameValuePairs = new ArrayList<>();
                                nameValuePairs.add(new BasicNameValuePair("patientId", idPatient));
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
                                Calendar calendar = Calendar.getInstance();
                                SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                String curDate = simpleDate.format(calendar.getTime());
                                nameValuePairs.add(new BasicNameValuePair("deviceDate", curDate));
                                nameValuePairs.add(new BasicNameValuePair("weight", weight));
                                nameValuePairs.add(new BasicNameValuePair("appName", "BiodyManagerAndroid"));
                                nameValuePairs.add(new BasicNameValuePair("appVersion", "2.1.2"));
                                nameValuePairs.add(new BasicNameValuePair("dataReceived", dataBx));
                                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                                HttpConnectionParams.setConnectionTimeout(httpPost.getParams(), 50000);
                                // The token is the first execute parameter, read again for each
                                // post.
                                token = params[0];
                                httpPost.setHeader("Authorization", "Bearer " + token);
                                httpPost.setHeader("BX-Application", "OfflineAsynch");

                                HttpResponse httpresponse = client.execute(httpPost);
                                //a failure of an earlier post is kept: the file goes only if every post answered 200
                                int code = httpresponse.getStatusLine().getStatusCode();
                                if (responseCode == 0 || responseCode == 200) responseCode = code;
                                responseStr = EntityUtils.toString(httpresponse.getEntity());
                                Measurement measurement = new Gson().fromJson(responseStr, Measurement.class);
                                // status is parsed from the answer, but the file deletion in
                                // onPostExecute depends only on the response codes.
                                status = measurement.isStatus();
                            } catch (Exception e) {
                                e.printStackTrace();
                                if (responseCode == 0 || responseCode == 200) responseCode = -1;
                            }
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    //the loop stopped: the later entries stay in the files
                    if (responseCode == 0 || responseCode == 200) responseCode = -1;
                }
            }
            ///////RAFALE///
              String svrafale = JsonFileHelper.getData(context, emailUser + "rafale" + ".json");
            // Rafale entries send groupName and no patientId; entries with an empty name are
            // skipped and leave responseCode unchanged.
            if (svrafale != null) {
                try {

                    JSONArray array = new JSONArray(svrafale);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject = array.getJSONObject(i);
                        String idPatientRafale = jsonObject.getString("idPatient");
                        String patientNamerafale = jsonObject.getString("namePatient");
                        String groupName = jsonObject.getString("groupName");
                        String z5r = jsonObject.getString("z5");
                        String a5r = jsonObject.getString("a5");
                        String z20r = jsonObject.getString("z20");
                        String a20r = jsonObject.getString("a20");
                        String z50r = jsonObject.getString("z50");
                        String a50r = jsonObject.getString("a50");
                        String z100r = jsonObject.getString("z100");
                        String a100r = jsonObject.getString("a100");
                        String z200r = jsonObject.getString("z200");
                        String a200r = jsonObject.getString("a200");
                        String weightrafale = jsonObject.getString("weightPatient");
                        String dataBxrafale = jsonObject.getString("databx");
                        if (patientNamerafale.equals(null) || patientNamerafale.equals("")) {
                        } else {
                            HttpClient clientrafale = new DefaultHttpClient();
                            String post_urlrafale = String.format("https://service.example/%s/api/v1/newMeasurement", language);
                            HttpPost httpPostrafale = new HttpPost(post_urlrafale);
                            try {
                                List<NameValuePair> nameValuePairsrafale = new ArrayList<>();
                                nameValuePairsrafale.add(new BasicNameValuePair("patientName", patientNamerafale));
                                nameValuePairsrafale.add(new BasicNameValuePair("groupName", groupName));
                                nameValuePairsrafale.add(new BasicNameValuePair("z5", z5r));
                                nameValuePairsrafale.add(new BasicNameValuePair("a5", a5r));
                                nameValuePairsrafale.add(new BasicNameValuePair("z20", z20r));
                                nameValuePairsrafale.add(new BasicNameValuePair("a20", a20r));
                                nameValuePairsrafale.add(new BasicNameValuePair("z50", z50r));
                                nameValuePairsrafale.add(new BasicNameValuePair("a50", a50r));
                                nameValuePairsrafale.add(new BasicNameValuePair("z100", z100r));
                                nameValuePairsrafale.add(new BasicNameValuePair("a100", a100r));
                                nameValuePairsrafale.add(new BasicNameValuePair("z200", z200r));
                                nameValuePairsrafale.add(new BasicNameValuePair("a200", a200r));
                                Calendar calendarR = Calendar.getInstance();
                                SimpleDateFormat simpleDateR = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                String curDateR = simpleDateR.format(calendarR.getTime());
                                nameValuePairsrafale.add(new BasicNameValuePair("deviceDate", curDateR));
                                nameValuePairsrafale.add(new BasicNameValuePair("weight", weightrafale));
                                nameValuePairsrafale.add(new BasicNameValuePair("appName", "BiodyManagerAndroid"));
                                nameValuePairsrafale.add(new BasicNameValuePair("appVersion", "2.1.2"));
                                nameValuePairsrafale.add(new BasicNameValuePair("dataReceived", dataBxrafale));
                                httpPostrafale.setEntity(new UrlEncodedFormEntity(nameValuePairsrafale, "UTF-8"));
                                HttpConnectionParams.setConnectionTimeout(httpPostrafale.getParams(), 50000);
                                token = params[0];
                                httpPostrafale.setHeader("Authorization", "Bearer " + token);
                                httpPostrafale.setHeader("BX-Application", "RafaleMesure");

                                HttpResponse httpresponserafale = clientrafale.execute(httpPostrafale);
                                 int code = httpresponserafale.getStatusLine().getStatusCode();
                                 if (responseCode == 0 || responseCode == 200) responseCode = code;
                                 responseStr = EntityUtils.toString(httpresponserafale.getEntity());
                            } catch (Exception e) {
                                e.printStackTrace();
                                if (responseCode == 0 || responseCode == 200) responseCode = -1;

                            }
                        }

                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    if (responseCode == 0 || responseCode == 200) responseCode = -1;
                }
            }

            // The email and language are read again before the patient posts, with the same
            // empty-to-device-language and "el" to "gr" rules.
            emailUser = PreferencesHelper.get(context, "emailUser");
            String svPatient = JsonFileHelper.getData(context, emailUser + "newpatient" + ".json");
            language = PreferencesHelper.get(context, "language");
            if (language.equals("")) {
                language = Locale.getDefault().getLanguage();
            }

            if (language.equals("el")) {
                language = "gr";
            }

            String urlPatient = String.format("https://service.example/%s/api/v1/newPatient", language);

            if (svPatient != null) {
                try {
                    JSONArray array = new JSONArray(svPatient);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject = array.getJSONObject(i);


                        // Each stored patient object is sent unchanged as the JSON body of one
                        // POST.
                        JSONObject data = new JSONObject(jsonObject.toString());
                        DefaultHttpClient httpClient = new DefaultHttpClient();
                        HttpPost httpPostr = new HttpPost(urlPatient);
                        httpPostr.setEntity(new StringEntity(data.toString(), "UTF-8"));
                        token = params[0];
                        httpPostr.setHeader("Authorization", "Bearer " + token);
                        httpPostr.setHeader("BX-Application", "NewPatient");
                        httpPostr.setHeader("Content-Type", "application/json");
                        HttpResponse resp = httpClient.execute(httpPostr);
                        int code = resp.getStatusLine().getStatusCode();
                        // Patient posts keep their own code with the same first-failure rule, so
                        // one group's failure does not block deleting the other group's files.
                        if (responseCodenp == 0 || responseCodenp == 200) responseCodenp = code;
                        responseStrnp = EntityUtils.toString(resp.getEntity());
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    //a post that threw leaves the file, with the entries not sent yet
                    if (responseCodenp == 0 || responseCodenp == 200) responseCodenp = -1;

                }
            }

            return null;
        }

        /**
         * Runs on the UI thread after all posts. If both codes are 200, all three files are
         * deleted. If only the measurement code is 200, its two files go; if only the patient code
         * is 200, the patient file goes; otherwise every file is kept for the next try. Example:
         * two measurement posts answering 200 and no patient file leave responseCodenp at 0, so
         * only the measurement files are deleted.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
            invalidateOptionsMenu();
            if (responseCode == 200 && responseCodenp == 200) {
                Toast.makeText(context, context.getString(R.string.Sync_Success), Toast.LENGTH_LONG).show();
                String emailOffline = PreferencesHelper.get(context, "emailUser");
                FileHelper.deleteFile(context, emailOffline + ".json");
                FileHelper.deleteFile(context, emailOffline+"rafale"+".json");
                FileHelper.deleteFile(context, emailOffline + "newpatient" + ".json");

            } else if (responseCode == 200 && responseCodenp != 200) {
                FileHelper.deleteFile(context, emailUser + ".json");
                FileHelper.deleteFile(context, emailUser+"rafale"+".json");
            } else if (responseCode != 200 && responseCodenp == 200) {
                FileHelper.deleteFile(context, emailUser + "newpatient" + ".json");
            }
            // The success toast can appear up to three times: once in the first branch and once
            // for each group at 200.
            if (responseCode == 200) {
                Toast.makeText(context, context.getString(R.string.Sync_Success), Toast.LENGTH_LONG).show();
            }
            if (responseCodenp == 200) {
                Toast.makeText(context, context.getString(R.string.Sync_Success), Toast.LENGTH_LONG).show();
            }
            // A 401 or a 500 in either group sends the user to LoginActivity.
            if (responseCode == 401 || responseCodenp == 401) {
                Intent intent = new Intent(context, LoginActivity.class);
                context.startActivity(intent);
                Toast.makeText(context, (context.getString(R.string.Sync_failed)) + " " + (context.getString(R.string.connectplz)), Toast.LENGTH_LONG).show();
            }

            if (responseCode == 500 || responseCodenp == 500) {
                Intent intent = new Intent(context, LoginActivity.class);
                context.startActivity(intent);
                Toast.makeText(context, context.getString(R.string.internal_error), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Applies the locale to the default locale and the base resources, then recreates the activity
     * so every string loads again in the new language. From API 17, setLocale also sets the layout
     * direction; older versions update the configuration in place.
     */
    private void restartInLocale(Locale locale) {
        Locale.setDefault(locale);
        Resources resources = getBaseContext().getResources();
        Configuration configuration = resources.getConfiguration();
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

    /**
     * Turns Bluetooth back on if it was switched off while away, and registers the connectivity
     * receiver that onPause unregisters.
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
        // The receiver may not be registered, for example if onResume did not complete, so the
        // exception for that case is ignored.
        try{
            unregisterReceiver(internetBroadcastReceiver);
        }catch(IllegalArgumentException iae){
            //java.lang.IllegalArgumentException: Receiver not registered: android.content.BroadcastReceiver
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposes the sync subscriptions so the observers stop reaching this screen once it is
        // gone.
        syncDisposables.clear();
        try {
            // Registered only when discovery was started from onActivityResult.
            unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException ignored) {
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clears the static flags set by a type "0" sync press once the screen is no longer
        // visible.
        detailsNewPatieActSyncBtn = false;
        detailsNewPatientActive = false;
    }


    /**
     * Both Wi-Fi state changes and connectivity changes lead to setSnackbarMessage.
     */
    private void registerInternetCheckReceiver() {
        IntentFilter internetFilter = new IntentFilter();
        internetFilter.addAction("android.net.wifi.STATE_CHANGE");
        internetFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(internetBroadcastReceiver, internetFilter);
    }
    /*
     * Runtime receiver to check internet connectivity
     */
    public BroadcastReceiver internetBroadcastReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Turns the active network into a status text and reports it.
            String status = getConnectivityStatusString(context);
            setSnackbarMessage(status,false);
        }
    };

    /**
     * Maps the active network to TYPE_WIFI or TYPE_MOBILE; no active network, or any other type,
     * gives TYPE_NOT_CONNECTED.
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
     * setSnackbarMessage compares against these exact texts, so the two must change together; a
     * code outside the three would give null.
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
     * Shows the red top banner only on a change from online to offline. internetConnected is
     * cleared when the banner shows and set again once a Wi-Fi or mobile status arrives, so
     * repeated offline broadcasts show nothing.
     */
    private void setSnackbarMessage(String status,boolean showBar) {
        String internetStatus=" ";
        if(status.equalsIgnoreCase("Wifi enabled")||status.equalsIgnoreCase("Mobile data enabled"))
            internetStatus="Online mode";
        else
            internetStatus="Offline mode";
        if(internetStatus.equalsIgnoreCase("Offline mode")){
            if (internetConnected) {
                TSnackbar snackbar = TSnackbar
                        .make(coordinatorLayout, R.string.Tsck_off, TSnackbar.LENGTH_LONG);
                snackbar.setActionTextColor(Color.WHITE);
                View snackbarView = snackbar.getView();
                snackbarView.setBackgroundColor(Color.parseColor("#ff5a5a"));
                TextView textView = snackbarView.findViewById(com.androidadvance.topsnackbar.R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);
                snackbar.show();
                internetConnected = false;
            }
        }else {
            if (!internetConnected) {
                internetConnected = true;}
        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Handles the two Bluetooth system requests made through the parent.
        if (requestCode == ENABLE_BT_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                snackbar = Snackbar.make(coordinatorLayout, getString(R.string.Blue_is_enabled) + getString(R.string.Scanning), Snackbar.LENGTH_LONG);
                View sbView = snackbar.getView();
                sbView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarBlack));
                snackbar.show();

                String deviceType = PreferencesHelper.get(getApplicationContext(), "deviceType");

                // Only a type "1" device starts classic discovery. The discovery receiver is
                // registered first so no ACTION_FOUND is missed; then discovery, discoverability
                // and the listening thread start.
                if (deviceType != null && !deviceType.equals("")) {
                    if (deviceType.equals("1")) {
                        IntentFilter discoveryFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                        discoveryFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                        registerReceiver(broadcastReceiver, discoveryFilter);
                        discoverDevices();
                        makeDiscoverable();
                        ListeningThread listeningThread = new ListeningThread();
                        listeningThread.start();

                    }
                }
            } else {
                snackbar = Snackbar.make(coordinatorLayout, R.string.Blue_not_enabled, Snackbar.LENGTH_LONG);
                View sbView = snackbar.getView();
                sbView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarBlack));
                snackbar.show();
            }
        } else if (requestCode == DISCOVERABLE_BT_REQUEST_CODE) {
            // A granted request returns the discoverable duration as the result code, so any other
            // value, including a cancel, is reported as failure.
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

        }
    }


    /**
     * startDiscovery returns false when discovery cannot start, for example with Bluetooth off.
     * Found devices arrive through broadcastReceiver, which must already be registered.
     */
    @Override
    protected void discoverDevices() {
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


}
