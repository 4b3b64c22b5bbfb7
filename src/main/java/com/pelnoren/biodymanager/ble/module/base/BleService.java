/*
 * Runs an Android service that scans for BLE devices through RxAndroidBle, keeps one shared
 * connection per device, and gives subclasses read, write, notify and indicate calls over that
 * connection. A scan started by startScanBleDevices lasts 25 seconds, keeps the strongest RSSI per
 * device in scanResultMap, and pushes "name\nMAC" entries into static lists and adapters owned by
 * several activities. connectToDevice builds a retrying, shared connection observable and stores
 * it, its disconnect trigger and its state subscription in three maps keyed by device. The
 * characteristic helpers look the connection up in deviceConnectionMap and fail with
 * DeviceDisconnectedException when it is absent. Static flags on the activities and on this class
 * (isConnected, serviceRunning, gatt) carry state between the service and the screens.
 */
package com.pelnoren.biodymanager.ble.module.base;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.pelnoren.biodymanager.BiodyManagerApplication;
import com.pelnoren.biodymanager.BluetoothActivity;
import com.pelnoren.biodymanager.ChoiceActivity;
import com.pelnoren.biodymanager.DetailsActivity;
import com.pelnoren.biodymanager.DetailsNewPatient;
import com.pelnoren.biodymanager.PatientFormActivity;
import com.pelnoren.biodymanager.PatientListActivity;
import com.pelnoren.biodymanager.R;
import com.pelnoren.biodymanager.RafalebActivity;
import com.pelnoren.biodymanager.WeightActivity;
import com.pelnoren.biodymanager.ble.exception.BleScanOperationException;
import com.pelnoren.biodymanager.ble.exception.DeviceDisconnectedException;
import com.pelnoren.biodymanager.ble.model.BleScanResult;
import com.pelnoren.biodymanager.ble.module.callback.ScanExceptionCallback;
import com.pelnoren.biodymanager.ble.module.callback.ScanResultCallback;
import com.pelnoren.biodymanager.di.component.DaggerServiceComponent;
import com.pelnoren.biodymanager.di.component.ServiceComponent;
import com.pelnoren.biodymanager.ui.BaseActivity;
import com.pelnoren.common.helpers.PreferencesHelper;
import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleCustomOperation;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.RxBleRadioOperationCustom;
import com.polidea.rxandroidble.RxBleScanResult;
import com.polidea.rxandroidble.exceptions.BleDisconnectedException;
import com.polidea.rxandroidble.exceptions.BleGattCallbackTimeoutException;
import com.polidea.rxandroidble.exceptions.BleGattException;
import com.polidea.rxandroidble.exceptions.BleScanException;
import com.polidea.rxandroidble.internal.connection.RxBleGattCallback;
import com.polidea.rxandroidble.utils.ConnectionSharingAdapter;

import io.reactivex.exceptions.OnErrorNotImplementedException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import rx.Observable;
import rx.Scheduler;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

/**
 * The base class for implementing a Ble Service.
 * This service uses internally binding for interacting with its components.
 * <p>
 * This class implements 3 BluetoothAdapter configurations:
 * <ul>
 * <li>Ble scanning.</li>
 * <li>Service start and stop.</li>
 * <li>Device connection, disconnection and read/write/notify/indicate.</li>
 * </ul>
 * <p>
 * Note: The Service implementation for prepared ble operations is using RxAndroidBle library so a deep understanding
 * of reactive programing specially the topic of RxJava seems necessary here to properly use the class.
 */
public abstract class BleService extends Service {
    /**
     * Used by prepareBleScanResultObservable, scanForSpecificDevice and connectToDevice(String) to
     * scan and to turn a MAC address into a device object; destroyClient sets it to null.
     */
    @Inject
    RxBleClient rxBleClient;
    @Inject
    BluetoothAdapter bluetoothAdapter;
    /**
     * Only this status value makes prepareConnectionObservable rescan for the device before
     * reconnecting; other BleGattException statuses either wait a fixed delay or end the
     * connection stream with the error.
     */
    private static final int GATT_ERROR = 133;
    // objects used for connection to the RxAndroidBle observable
    protected ServiceComponent serviceComponent;
    /**
     * Non-null only while a scan stream is live. It is set by startScanBleDevices and cleared by
     * the scan's error and completion handlers, by doOnUnsubscribe and by stopScanBleDevices;
     * isScanRunning reads it.
     */
    private Subscription scanBleDevicesSubscription;

    /**
     * Reset to 0 at every call to startScanBleDevices; repeatScan() compares it with 3.
     */
    public static int repeatScan;
    /**
     * Holds the BluetoothGatt most recently captured by GetGattOperation inside
     * notifyCharacteristic. It stays null until a notification has been set up on a connection,
     * and being static it is shared by every instance and by getGatt.
     */
    public static BluetoothGatt gatt;
    public static int afterConnectedTime = 10000;
    /**
     * Each entry is a one-element array holding a MAC address. It records which devices the scan
     * handler has already pushed into the UI lists, and startScanBleDevices clears it before each
     * new scan.
     */
    private List<String[]> detectedDevices = new ArrayList<>();

    /**
     * Set by onStartCommand and cleared by onCreate and onDestroy, so it tracks started state; a
     * service that is only bound keeps it false.
     */
    public static boolean serviceRunning;

    /**
     * Set true by the connection state observer on CONNECTED, and false on any other state and by
     * disconnectAllDevices; connectToDevice does nothing while it is true.
     */
    public static boolean isConnected;

    public static final String TAG = "BleService";

    /**
     * Accepts a device only when its name begins with one of the three listed prefixes; a null
     * device or a null name returns false. The prefix check is case-sensitive. In the scan handler
     * this result only decides whether a log line is written.
     */
    public static boolean isSupportedDevice(RxBleDevice device) {
        if (device == null) {
            return false;
        } else if (device.getName() != null) {
            if (!device.getName().startsWith("BIA") &&
                    !device.getName().startsWith("XPERT") &&
                    !device.getName().startsWith("BIODY")) {
                Log.e(TAG, "DEVICE IS NOT SUPPORTED BECAUSE NAME IS : " + device.getName());
                return false;
            } else {
                Log.e(TAG, "DEVICE IS SUPPORTED BECAUSE NAME IS : " + device.getName());
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the static gatt, which stays null until notifyCharacteristic's GetGattOperation has
     * run on a connection.
     */
    public static BluetoothGatt getGatt() {
        return gatt;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // initialize dependency injection
        serviceComponent = DaggerServiceComponent.builder()
                .appComponent(((BiodyManagerApplication) getApplication()).getAppComponent())
                .build();

        // serviceRunning is cleared on creation; onStartCommand sets it once the service is
        // started rather than only bound.
        serviceRunning = false;
        // From API 26 a notification channel is created and the service is promoted to the
        // foreground with notification id 1; on older versions the service runs without any
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "my_channel_biody_manager";
            String channelName = "Channel human readable title";

            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    channelName, NotificationManager.IMPORTANCE_MIN);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // A null NotificationManager makes this call throw; the exception is caught and
            // logged, so the startForeground call below is still reached.
            try {
                manager.createNotificationChannel(chan);
            } catch (NullPointerException e) {
                Log.e(TAG, "Cannot create notification");
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = getMyActivityNotification("", NOTIFICATION_CHANNEL_ID);
                // updateNotification then posts a notification under the same id 1, which replaces
                // the foreground notification instead of adding a second one.
                startForeground(1, notification);
                updateNotification(NOTIFICATION_CHANNEL_ID);
            }

        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private Notification getMyActivityNotification(String text, String NOTIFICATION_CHANNEL_ID) {
        // The PendingIntent to launch our activity if the user selects
        // this notification

        CharSequence title = getText(R.string.ble_notification_title);
        // Tapping the notification opens ChoiceActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(getApplicationContext(), ChoiceActivity.class), 0);
        Notification.Builder notification = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(R.drawable.logo)
                    .setContentIntent(contentIntent);
        }
        // The builder is only created on API 26 and above; both callers carry @RequiresApi for
        // that level, so by the time this line runs the builder has been set.
        assert notification != null;
        // getNotification is the older name of Notification.Builder.build() and returns the built
        // Notification.
        return notification.getNotification();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void updateNotification(String NOTIFICATION_CHANNEL_ID) {

        // Builds a fresh notification with empty text and reposts it under id 1; a null
        // NotificationManager is silently ignored.
        Notification notification = getMyActivityNotification("", NOTIFICATION_CHANNEL_ID);

        NotificationManager mNotificationManager =
                (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        try {
            mNotificationManager.notify(1, notification);
        } catch (NullPointerException ignored) {
        }
    }

    /**
     * Returns the adequate implementation of the inner IBinder interface
     */
    public abstract BleServiceBinder getBinder();

    @Override
    public void onDestroy() {
        // stopScanBleDevices also resets the activities' scan flags, and disconnectAllDevices
        // calls onDeviceConnectionStateChanged with DISCONNECTED for each device still held in
        // deviceConnectionMap.
        super.onDestroy();
        serviceRunning = false;

        stopScanBleDevices();
        disconnectAllDevices();
    }

    // The Object specified for the scanning process in this service
    // It holds & let access to all shared data by the bleService
    private Map<RxBleDevice, Integer> scanResultMap = new HashMap<>();
    /**
     * The three maps below are filled together by connectToDevice and emptied together by
     * disconnectDevice. An entry in deviceConnectionMap is what makes connectToDevice skip a
     * device and what the read, write, notify and indicate helpers require.
     */
    private Map<RxBleDevice, Observable<RxBleConnection>> deviceConnectionMap = new HashMap<>();
    /**
     * Holds the observeConnectionStateChanges subscription per device; disconnectDevice
     * unsubscribes it first, so connectToDevice's state callback stops running for that device.
     */
    private Map<RxBleDevice, Subscription> deviceConnectionStateSubscriptionMap = new HashMap<>();
    /**
     * Emitting on a device's subject ends the takeUntil in prepareConnectionObservable, which
     * releases the shared connection.
     */
    private Map<RxBleDevice, PublishSubject<Void>> deviceDisconnectionTriggerMap = new HashMap<>();
    /**
     * This initializer runs inside BleService's constructor, before a subclass's own field
     * initializers and constructor body, so a subclass's getBinder must not depend on its own
     * fields. onBind returns this one object to every client.
     */
    private BleServiceBinder binder = getBinder();

    // --> region Abstract Methods to Implement <--


    /**
     * Method called when the connection state of a device changes.
     *
     * @param bleDevice      the BleDevice currently interacted with.
     * @param connectedState the BleDevice ConnectionState.
     */
    protected abstract void onDeviceConnectionStateChanged(RxBleDevice bleDevice, RxBleConnection.RxBleConnectionState connectedState);

    /**
     * Method called after device connection is successful.
     *
     * @param bleDevice the connected BleDevice.
     */
    protected abstract void onDeviceConnected(RxBleDevice bleDevice);

    /**
     * Callback used for binder implementations to indicate that service start is requested.
     */
    public abstract void startScan();

    /**
     * Callback used for binder implementations to indicate that service stop is requested
     */
    public abstract void stopScan();

    /**
     * @return the target device Name for the current Service.
     */
    @NonNull
    protected abstract String getDeviceName();

    /**
     * @return the required number of devices for the current Service to run.
     */
    @NonNull
    protected abstract Integer getRequiredDevicesNumber();


    // -->> Region for BluetoothAdapter start and stop <<--


    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Every bind receives the same binder object, created during construction.
        return binder;
    }


    /**
     * Marks the service as running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start intents are still pending.
        if (!serviceRunning) {
            serviceRunning = true;
        }
        return START_NOT_STICKY;
    }

    /**
     * Starts a 25-second scan only when none is running and the deviceType preference is exactly
     * "0"; a null, empty or other value starts nothing. Connections are dropped and repeatScan
     * reset even when no scan starts, since those steps run before the isScanRunning check.
     * Results, errors and completion go to the three lambdas passed to subscribe, and either
     * callback may be null.
     */
    protected final void startScanBleDevices(@Nullable ScanResultCallback scanResultCallback,
                                             @Nullable ScanExceptionCallback scanExceptionCallback) {
        repeatScan = 0;
        disconnectAllDevices();
        if (!isScanRunning()) {
            // Clearing scanResultMap, detectedDevices and every shared UI list makes each scan's
            // results and the duplicate checks below start from empty.
            scanResultMap.clear();
            detectedDevices.clear();
            if (BaseActivity.listItems != null) {
                BaseActivity.listItems.clear();
            }
            if (BluetoothActivity.adapter != null) {
                BluetoothActivity.adapter.clear();
            }

            if (BaseActivity.baseAdapter != null) {
                BaseActivity.baseAdapter.clear();
            }

            if (PatientListActivity.patientListAdapter != null) {
                PatientListActivity.patientListAdapter.clear();
            }

            if (BluetoothActivity.detectedDevicesSSP != null) {
                BluetoothActivity.detectedDevicesSSP.clear();
            }

            String deviceType = PreferencesHelper.get(getApplicationContext(), "deviceType");
            if (deviceType != null) {
                if (!deviceType.equals("")) {
                    if (deviceType.equals("0")) {
                        // The Subscription is stored so isScanRunning and stopScanBleDevices can
                        // see and end this scan.
                        scanBleDevicesSubscription = prepareBleScanResultObservable()
                                .subscribe(
                                        rxBleScanResult -> {
                                            RxBleDevice currentDevice = rxBleScanResult.getBleDevice();
                                            int currentRssi = rxBleScanResult.getRssi();
                                            // A result is processed only when the device is new in
                                            // this scan or reports a stronger signal than its
                                            // stored RSSI. For example, readings of -70, -80 and
                                            // -60 for one device store -70, skip -80, then store
                                            // -60; a weaker repeat never reaches the UI code.
                                            if (!scanResultMap.containsKey(currentDevice)
                                                    || scanResultMap.get(currentDevice) < currentRssi) {

                                                // The first processed result closes
                                                // BluetoothActivity's progress dialog.
                                                if (BluetoothActivity.progressDialog != null) {
                                                    BluetoothActivity.progressDialog.dismiss();
                                                }

                                                scanResultMap.put(
                                                        rxBleScanResult.getBleDevice(),
                                                        currentRssi
                                                );

                                                if (currentDevice.getMacAddress() != null) {
                                                    // Two branches add the same "name\nMAC" entry to
                                                    // every non-null shared list: this one runs once
                                                    // detectedDevices has entries and skips MACs it
                                                    // already holds; the else branch handles the first
                                                    // device of a scan and also requires a non-null
                                                    // name.
                                                    if (detectedDevices.size() != 0) {
                                                        if (!containsAddress(detectedDevices, currentDevice.getMacAddress(), 0)) {
                                                            // The one-element array holds the MAC; the same
                                                            // array object goes into
                                                            // BluetoothActivity.detectedDevicesSSP and into
                                                            // detectedDevices.
                                                            String[] arr = new String[1];
                                                            arr[0] = currentDevice.getMacAddress();

                                                            // BaseActivity.listItems and
                                                            // BluetoothActivity.adapter may already hold the
                                                            // entry, because the filter in
                                                            // prepareBleScanResultObservable adds to them before
                                                            // this handler runs, so each list gets its own
                                                            // duplicate check.
                                                            if (BaseActivity.listItems != null) {
                                                                if (!listContainsDevice(BaseActivity.listItems, currentDevice.getName(), currentDevice.getMacAddress(), 0)) {
                                                                    BaseActivity.listItems.add(currentDevice.getName() + "\n" + currentDevice.getMacAddress());
                                                                }
                                                            }

                                                            if (BluetoothActivity.detectedDevicesSSP != null) {
                                                                if (!containsAddress(BluetoothActivity.detectedDevicesSSP, currentDevice.getMacAddress(), 0)) {
                                                                    BluetoothActivity.detectedDevicesSSP.add(arr);
                                                                }

                                                            }

                                                            if (BaseActivity.baseAdapter != null) {
                                                                if (!adapterContainsDevice(BaseActivity.baseAdapter, currentDevice.getName(), currentDevice.getMacAddress(), 0)) {
                                                                    BaseActivity.baseAdapter.add(currentDevice.getName() + "\n" + currentDevice.getMacAddress());
                                                                }
                                                            }

                                                            if (PatientListActivity.patientListAdapter != null) {
                                                                if (!adapterContainsDevice(PatientListActivity.patientListAdapter, currentDevice.getName(), currentDevice.getMacAddress(), 0)) {
                                                                    PatientListActivity.patientListAdapter.add(currentDevice.getName() + "\n" + currentDevice.getMacAddress());
                                                                }
                                                            }

                                                            if (BluetoothActivity.adapter != null) {
                                                                if (!adapterContainsDevice(BluetoothActivity.adapter, currentDevice.getName(), currentDevice.getMacAddress(), 0)) {
                                                                    BluetoothActivity.adapter.add(currentDevice.getName() + "\n" + currentDevice.getMacAddress());
                                                                }
                                                            }

                                                            // Recording the MAC last makes the containsAddress
                                                            // check above skip this device when it later reports
                                                            // a stronger signal.
                                                            detectedDevices.add(arr);
                                                            Log.d(TAG, "currentDevice MAC@:detectedDevicesSSP " + detectedDevices.size());
                                                        } else {
                                                            Log.d(TAG, "currentDevice MAC@:1 - DEVICE ALREADY SAVED!");
                                                        }
                                                    } else {
                                                        // Only the first device of a scan needs a non-null
                                                        // name here; later devices pass with the MAC check
                                                        // alone, so a null name is stored as the text
                                                        // "null".
                                                        if (currentDevice.getName() != null && currentDevice.getMacAddress() != null) {
                                                            String[] arr = new String[1];
                                                            arr[0] = currentDevice.getMacAddress();

                                                            if (BaseActivity.listItems != null) {
                                                                if (!listContainsDevice(BaseActivity.listItems, currentDevice.getName(), currentDevice.getMacAddress(), 0)) {
                                                                    BaseActivity.listItems.add(currentDevice.getName() + "\n" + currentDevice.getMacAddress());
                                                                }
                                                            }

                                                            if (BluetoothActivity.detectedDevicesSSP != null) {
                                                                if (!containsAddress(BluetoothActivity.detectedDevicesSSP, currentDevice.getMacAddress(), 0)) {
                                                                    BluetoothActivity.detectedDevicesSSP.add(arr);
                                                                }

                                                            }

                                                            if (BaseActivity.baseAdapter != null) {
                                                                if (!adapterContainsDevice(BaseActivity.baseAdapter, currentDevice.getName(), currentDevice.getMacAddress(), 0)) {
                                                                    BaseActivity.baseAdapter.add(currentDevice.getName() + "\n" + currentDevice.getMacAddress());
                                                                }
                                                            }

                                                            if (PatientListActivity.patientListAdapter != null) {
                                                                if (!adapterContainsDevice(PatientListActivity.patientListAdapter, currentDevice.getName(), currentDevice.getMacAddress(), 0)) {
                                                                    PatientListActivity.patientListAdapter.add(currentDevice.getName() + "\n" + currentDevice.getMacAddress());
                                                                }
                                                            }

                                                            if (BluetoothActivity.adapter != null) {
                                                                if (!adapterContainsDevice(BluetoothActivity.adapter, currentDevice.getName(), currentDevice.getMacAddress(), 0)) {
                                                                    BluetoothActivity.adapter.add(currentDevice.getName() + "\n" + currentDevice.getMacAddress());
                                                                }
                                                            }

                                                            detectedDevices.add(arr);
                                                        }
                                                    }

                                                    // isSupportedDevice only decides whether this log
                                                    // line is written; it filters nothing.
                                                    if (isSupportedDevice(currentDevice)) {
                                                        Log.e(TAG, "FOUND A DEVICE WITH SIGNAL : " + " AND DEVICE :" + currentDevice);
                                                    }
                                                }
                                            }

                                        },
                                        throwable -> {
                                            // After an error the scan stream has ended, so the
                                            // reference is cleared to let isScanRunning report
                                            // false and a new scan start.
                                            scanBleDevicesSubscription = null;

                                            // Only BleScanException reaches the callback, wrapped
                                            // in a BleScanOperationException that keeps its reason
                                            // and cause and is marked SCAN_OPERATION; any other
                                            // error is only printed.
                                            if (throwable instanceof BleScanException) {
                                                if (scanExceptionCallback != null) {
                                                    BleScanException original = (BleScanException) throwable;
                                                    scanExceptionCallback
                                                            .call(new BleScanOperationException(original.getReason(),
                                                                    BleScanOperationException.SCAN_OPERATION, original.getCause()));
                                                }
                                            } else {
                                                throwable.printStackTrace();
                                            }
                                        },
                                        () -> {
                                            // Completion comes from take(25, SECONDS) in
                                            // prepareBleScanResultObservable, so this runs once
                                            // for each scan that was neither stopped nor failed;
                                            // unsubscribing does not reach it.
                                            scanBleDevicesSubscription = null;

                                            Log.d(TAG, "startScanBleDevices detectedDevicesSIZE: " + detectedDevices.size());

                                            // Reset the scan flags of all activities
                                            BaseActivity.isBaseAct = false;
                                            DetailsActivity.isDetailsAct = false;
                                            WeightActivity.isWeightAct = false;
                                            BluetoothActivity.isBluetoothAct = false;
                                            DetailsNewPatient.isDetailsNewPatieAct = false;
                                            RafalebActivity.isRafalebAct = false;
                                            PatientFormActivity.isPatientFormAct = false;

                                            BiodyManagerApplication.scanNotDone = true;


                                            if (BluetoothActivity.progressDialog != null) {
                                                BluetoothActivity.progressDialog.dismiss();
                                            }

                                            // The callback fires only when enough distinct devices
                                            // were seen. With getRequiredDevicesNumber() returning
                                            // 1 and no results, nothing is reported, and the
                                            // caller gets no signal that the scan ended empty.
                                            if (scanResultCallback != null && scanResultMap.size() >= getRequiredDevicesNumber()) {
                                                scanResultCallback.call(new BleScanResult(scanResultMap));
                                            }

                                        }
                                );
                    } else {
                        // Any other non-empty deviceType only logs the scan state; no scan is
                        // started.
                        Log.d(TAG, "isScanRunning " + isScanRunning());
                        isScanRunning();
                    }
                }
            }
        }
    }

    /**
     * The count starts from sameDevice, so callers pass 0; the result is true when at least one
     * entry matches. The MAC address is compared against the first element of each array.
     */
    private boolean containsAddress(List<String[]> detectedDevices, String macAddress, int sameDevice) {
        for (String[] arr : detectedDevices) {
            // arr[0] is dereferenced directly, so every entry needs a non-null first element;
            // entries built by the scan handler come from non-null MACs.
            if (arr[0].equals(macAddress)) {
                sameDevice++;
            }
        }
        return sameDevice > 0;
    }

    /**
     * Builds the same "name\nMAC" string the scan handler inserts and counts exact matches; a null
     * name becomes the text "null", as in the stored entries. Callers pass 0 as sameDevice, so the
     * result is true when any item matches.
     */
    public boolean listContainsDevice(List<String> listItems, String name, String macAddress, int sameDevice) {
        String encoded_name_macAddress = name + "\n" + macAddress;
        for (String item : listItems) {
            if (item.equals(encoded_name_macAddress)) {
                sameDevice++;
            }
        }
        return sameDevice > 0;
    }

    /**
     * Same check as listContainsDevice, walking the ArrayAdapter by index through getCount and
     * getItem.
     */
    public boolean adapterContainsDevice(ArrayAdapter arrayAdapter, String name, String macAddress, int sameDevice) {
        String encoded_name_macAddress = name + "\n" + macAddress;
        for (int i = 0; i < arrayAdapter.getCount(); i++) {
            if (arrayAdapter.getItem(i).equals(encoded_name_macAddress)) {
                sameDevice++;
            }
        }
        return sameDevice > 0;
    }

    private Observable<RxBleScanResult> prepareBleScanResultObservable() {
        // The saved MAC is read once, when the observable is built, so a value saved during the
        // scan does not affect this scan's filter.
        String currentDeviceAddress = PreferencesHelper.get(getApplicationContext(), "macAddress");

        // defer starts a fresh library scan for every subscription. The filter and the subscriber
        // both run on the main thread, where the UI lists are updated. take(25 s) completes the
        // stream, which calls the completion handler in startScanBleDevices.
        return Observable
                .defer(
                        () -> rxBleClient.scanBleDevices()
                )
                .observeOn(AndroidSchedulers.mainThread())
                .filter(rxBleScanResult -> {
                    String name = rxBleScanResult.getBleDevice().getName();
                    String address = rxBleScanResult.getBleDevice().getMacAddress();
                    Log.e(TAG, "name " + name);
                    // Only names starting with the one prefix tested here pass the filter. For
                    // those, when a saved MAC exists, the filter also pushes other devices into
                    // the shared lists and signals the saved device separately.
                    if (!TextUtils.isEmpty(name) && name.startsWith("XPERT")) {
                        if (currentDeviceAddress != null && !currentDeviceAddress.equals("")) {
                            Log.d(TAG, "Your device was detected!!" + " " + "currentDeviceAddress " + currentDeviceAddress);
                            Log.d(TAG, "Your device was detected!!" + " " + "address: " + address);

                            // A different address is added to BluetoothActivity.adapter and
                            // BaseActivity.listItems and announced on deviceDetectedObservable;
                            // the listItems check limits this to once per entry.
                            if (!currentDeviceAddress.equals(address)) {
                                if (!BaseActivity.listItems.contains(name + "\n" + address)) {
                                    Log.d(TAG, "Your device was detected!!" + " " + name + "\n" + address);
                                    if (BluetoothActivity.adapter != null) {
                                        BluetoothActivity.adapter.add(name + "\n" + address);
                                    }

                                    BaseActivity.listItems.add(name + "\n" + address);
                                    BiodyManagerApplication.deviceDetectedObservable.onNext(true);
                                }
                            } else {
                                // the saved device was found
                                Handler h = new Handler(Looper.getMainLooper());
                                // The saved device is announced on the main looper after 500 ms,
                                // once per matching advertisement, so repeated readings post
                                // repeated true values.
                                h.postDelayed(
                                        new Runnable() {
                                            public void run() {
                                                BiodyManagerApplication.currentDeviceDetectedObservable.onNext(true);
                                            }
                                        }, 500);
                            }
                        }
                    }
                    // The return value ignores the saved MAC: every device whose name has the
                    // prefix passes, whether or not a MAC is stored.
                    if (TextUtils.isEmpty(name) || !name.startsWith("XPERT")) {
                        return false;
                    } else {
                        return true;
                    }
                })
                .doOnUnsubscribe(() -> {
                    // Runs when take ends the stream or a subscriber unsubscribes, so
                    // scanBleDevicesSubscription does not keep pointing at a finished scan.
                    scanBleDevicesSubscription = null;
                })
                .take(25, TimeUnit.SECONDS);
    }

    /**
     * Returns true when the counter has reached 3 or when enough devices were found, and false
     * only while the counter is below 3 and scanResultMap holds fewer devices than
     * getRequiredDevicesNumber(). For example, counter 0, one required device and an empty map
     * give false; the same with one device found gives true.
     */
    private boolean repeatScan() {
        boolean shouldRepeatScan;
        if (repeatScan < 3) {
            if (scanResultMap.size() < getRequiredDevicesNumber()) {
                shouldRepeatScan = false;
            } else {
                shouldRepeatScan = true;
            }

        } else {
            shouldRepeatScan = true;
        }
        return shouldRepeatScan;
    }

    public boolean isScanRunning() {
        // A stored subscription that is already unsubscribed counts as not running.
        return scanBleDevicesSubscription != null && !scanBleDevicesSubscription.isUnsubscribed();
    }


    public void stopScanBleDevices() {

        // The activities' scan flags are reset even when no scan is running. Unsubscribing does
        // not call the completion handler, so scanResultCallback is not invoked for a stopped
        // scan.
        BaseActivity.isBaseAct = false;
        DetailsActivity.isDetailsAct = false;
        WeightActivity.isWeightAct = false;
        BluetoothActivity.isBluetoothAct = false;
        DetailsNewPatient.isDetailsNewPatieAct = false;
        RafalebActivity.isRafalebAct = false;
        PatientFormActivity.isPatientFormAct = false;

        if (scanBleDevicesSubscription != null) {
            scanBleDevicesSubscription.unsubscribe();
            scanBleDevicesSubscription = null;
        }
    }

    // ==================================> <== =============================================================

    /**
     * Connects to the device with the given mac address.
     *
     * @param macAddress the macAddress for device to connect to.
     */

    public void connectToDevice(String macAddress) {
        Log.e(TAG, "TTTTTTT - connectToDevice-1: " + macAddress);
        // Null or empty addresses are ignored; otherwise the library's device object for that MAC
        // is passed on and the overload below decides whether to connect.
        if (TextUtils.isEmpty(macAddress)) {
            return;
        }
        connectToDevice(rxBleClient.getBleDevice(macAddress));
    }

    /**
     * Connects to the given device if it is not already connected and a sync was requested.
     *
     * @param rxBleDevice the RxBleDevice to connect to.
     */

    public void connectToDevice(RxBleDevice rxBleDevice) {

        if (rxBleDevice == null) {
            return;
        }
        // Retrieve the device connection observable.
        Observable<RxBleConnection> deviceConnectionObservable = deviceConnectionMap.get(rxBleDevice);
        // An existing entry means a connection is already set up or pending for this device, so a
        // repeated call never opens a second one.
        if (deviceConnectionObservable != null) {
            return;
        }
        Log.d(TAG, "TTTTTTT - connectToDevice-2 - detailsActSyncBtn: " + DetailsActivity.detailsActSyncBtn);
        Log.d(TAG, "TTTTTTT - connectToDevice-2 - weightActSyncBtn: " + WeightActivity.weightActSyncBtn);
        Log.d(TAG, "TTTTTTT - connectToDevice-2 - bluetoothActSynBtn: " + BluetoothActivity.bluetoothActSynBtn);
        Log.d(TAG, "TTTTTTT - connectToDevice-2 - detailsNewPatieActSyncBtn: " + DetailsNewPatient.detailsNewPatieActSyncBtn);
        Log.d(TAG, "TTTTTTT - connectToDevice-2 - rafalebActSyncBtn: " + RafalebActivity.rafalebActSyncBtn);
        Log.d(TAG, "TTTTTTT - connectToDevice-2 - patientFormActSyncBtn" + PatientFormActivity.patientFormActSyncBtn);
        // A connection starts only when nothing is connected and at least one screen has set its
        // sync flag; otherwise the call returns without touching the maps.
        if (!BleService.isConnected) {
            if ((DetailsActivity.detailsActSyncBtn == true) ||
                    (WeightActivity.weightActSyncBtn == true) ||
                    (BluetoothActivity.bluetoothActSynBtn == true) ||
                    (DetailsNewPatient.detailsNewPatieActSyncBtn == true) ||
                    (RafalebActivity.rafalebActSyncBtn == true) ||
                    (PatientFormActivity.patientFormActSyncBtn == true)) {
                Log.e(TAG, "TTTTTTT - connectToDevice-2 - isConnected: " + isConnected);
                // Prepare a disconnection trigger to use it in order to disconnect from a device.
                PublishSubject<Void> disconnectTrigger = PublishSubject.create();

                // Prepare the deviceConnection Observable using the prepareConnectionObservable.
                deviceConnectionObservable = prepareConnectionObservable(rxBleDevice, disconnectTrigger);

                // Subscribed before the connection itself, so the state changes of this connection
                // attempt reach the callback.
                Subscription deviceConnectionStateSubscription = rxBleDevice
                        .observeConnectionStateChanges()
                        // Set the callback for the Connection changes through this alias.
                        .subscribe(rxBleConnectionState -> {
                            Log.e(TAG, "TTTTTTT - connectToDevice-3: " + rxBleConnectionState);
                            // Trigger the callback.
                            onDeviceConnectionStateChanged(rxBleDevice, rxBleConnectionState);

                            // The state is matched by its enum name. CONNECTED clears every
                            // screen's sync flag, so another connectToDevice call connects again
                            // only after a screen sets its flag once more.
                            if (rxBleConnectionState.name().equals("CONNECTED")) {
                                BleService.isConnected = true;
                                DetailsActivity.detailsActSyncBtn = false;
                                WeightActivity.weightActSyncBtn = false;
                                BluetoothActivity.bluetoothActSynBtn = false;
                                DetailsNewPatient.detailsNewPatieActSyncBtn = false;
                                RafalebActivity.rafalebActSyncBtn = false;
                                PatientFormActivity.patientFormActSyncBtn = false;

                                // The device is stored before the screens are told, since a screen
                                // may start reading at once.
                                onDeviceConnected(rxBleDevice);
                                BiodyManagerApplication.deviceConnectedObservable.onNext(true);

                                String deviceType = PreferencesHelper.get(getApplicationContext(), "deviceType");
                                Log.e(TAG, "TTTTTTT - connectToDevice - deviceType: " + deviceType);
                                if (deviceType != null) {
                                    if (!deviceType.equals("")) {
                                        // With deviceType "1" the device is disconnected right
                                        // after onDeviceConnected and the connected signal have
                                        // run; disconnectAllDevices also unsubscribes this very
                                        // state observer.
                                        if (deviceType.equals("1")) {
                                            disconnectAllDevices();
                                        }
                                    }
                                }
                            } else {
                                // Every state other than CONNECTED, including CONNECTING, clears
                                // isConnected and emits false.
                                BleService.isConnected = false;
                                BiodyManagerApplication.deviceConnectedObservable.onNext(false);
                            }

                            if (rxBleConnectionState.name().equals("DISCONNECTED")) {
                                Handler mainHandler = new Handler(Looper.getMainLooper());

                                // Only the first non-null dialog in this chain is dismissed, and
                                // the dismissal is posted to the main looper so it runs on the UI
                                // thread whatever thread delivered the state.
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (BluetoothActivity.synProgressDialog != null) {
                                            BluetoothActivity.synProgressDialog.dismiss();
                                        } else if (WeightActivity.progressDialogSync != null) {
                                            WeightActivity.progressDialogSync.dismiss();
                                        } else if (DetailsActivity.progressDialogNewMes != null) {
                                            DetailsActivity.progressDialogNewMes.dismiss();
                                        } else if (DetailsNewPatient.syncProgressDialogNewPat != null) {
                                            DetailsNewPatient.syncProgressDialogNewPat.dismiss();
                                        } else if (PatientFormActivity.syncProgressDialog != null) {
                                            PatientFormActivity.syncProgressDialog.dismiss();
                                        }
                                    }
                                });
                            }
                        });

                // Store every device observable and its disconnection trigger in reference to that device.
                deviceConnectionMap.put(rxBleDevice, deviceConnectionObservable);
                // All three entries are stored before the connection observable is subscribed
                // below, so when CONNECTED arrives and onDeviceConnected asks for reads or
                // notifications, deviceConnectionMap already holds this device's connection.
                deviceDisconnectionTriggerMap.put(rxBleDevice, disconnectTrigger);
                deviceConnectionStateSubscriptionMap.put(rxBleDevice, deviceConnectionStateSubscription);

                // This subscription is not stored; it ends only through the disconnect trigger's
                // takeUntil, or when the retry logic passes an error on, which drops the device's
                // entries.
                deviceConnectionObservable
                        .subscribe(
                                rxBleConnection -> {
                                    // Refresh the Gatt cache right after the connection is established
                                    rxBleConnection.queue(new CustomRefreshOperation())
                                            .subscribe(
                                                    ref -> Log.e(TAG, "done Refreshing "),
                                                    error ->
                                                            Log.e(TAG, "error while Refreshing" + error.toString()));
                                },
                                throwable -> {
                                    // Errors arrive here only when prepareConnectionObservable's
                                    // retry handler passes them on instead of scheduling another
                                    // attempt.
                                    Log.e(TAG, "connectToDevice: error", throwable);
                                    // Drop the entries, so a later connectToDevice can try again.
                                    disconnectDevice(rxBleDevice);

                                    if (throwable instanceof NoSuchElementException) { //When the device disconnect while establishing connection.
                                    }
                                });
            }
        }
    }

    /**
     * Prepares a shared connection observable that retries on known connection errors.
     *
     * @param disconnectTrigger PublishSubject used to trigger disconnection.
     */

    private Observable<RxBleConnection> prepareConnectionObservable(RxBleDevice device, PublishSubject<Void> disconnectTrigger) {
        // establishConnection(false) connects directly instead of waiting for the device to come
        // into range. takeUntil ends the stream when disconnectDevice fires the trigger, and
        // ConnectionSharingAdapter lets the read, write and notify helpers share this one
        // connection instead of each opening its own.
        return device.establishConnection(false)
                .retryWhen(observable ->
                        observable.flatMap(throwable -> {
                            Log.e(TAG, "prepareConnectionObservable -> retryWhen ", throwable);
                            // Each error is mapped to something that resubscribes when it emits,
                            // or to an error that ends the chain. Disconnections and GATT callback
                            // timeouts retry after 5 s, without any attempt limit.
                            if (throwable instanceof BleDisconnectedException ||
                                    throwable instanceof BleGattCallbackTimeoutException) {
                                return Observable.timer(5, TimeUnit.SECONDS);
                            }
                            if (throwable instanceof BleGattException) {
                                BleGattException exception = (BleGattException) throwable;
                                // Status 133 waits until scanForSpecificDevice sees this device's
                                // MAC, then reconnects; statuses 8 and 62 wait 10 s instead.
                                if (exception.getStatus() == GATT_ERROR) {
                                    return scanForSpecificDevice(device.getMacAddress())
                                            .doOnNext(scanResult -> {
                                                Log.d(TAG, "prepareConnectionObservable");
                                            });
                                } else if ((exception.getStatus() == 8) || (exception.getStatus() == 62)) {
                                    return Observable.timer(10, TimeUnit.SECONDS);
                                }
                            }
                            // Any other error, including other GATT statuses, ends the connection
                            // stream and reaches connectToDevice's error handler.
                            return Observable.error(throwable);
                        })
                )
                .takeUntil(disconnectTrigger)
                .compose(new ConnectionSharingAdapter());
    }

    /**
     * Custom scan operation for a specific Ble Device based on the device macAddress.
     *
     * @param macAddress the macAddress for the target device.
     * @return Observable of RxBleScanResult
     */
    public Observable<RxBleScanResult> scanForSpecificDevice(@NonNull String macAddress) {
        // An empty MAC fails at once with a NullPointerException inside the observable instead of
        // starting a scan.
        if (TextUtils.isEmpty(macAddress)) {
            return Observable.error(new NullPointerException("The specified mac address is empty"));
        }
        // Scan results for other devices are dropped; first() emits the first result whose MAC
        // equals the given one and then unsubscribes, which stops this scan.
        return Observable
                .defer(() -> rxBleClient.scanBleDevices())
                .retryWhen(observable ->
                        observable.flatMap(throwable -> {
                            // Scan errors other than LOCATION_PERMISSION_MISSING restart the scan
                            // after 5 s, with no attempt limit. That reason and non-scan errors are
                            // passed on.
                            if (throwable instanceof BleScanException) {
                                BleScanException scanException = (BleScanException) throwable;
                                if (scanException.getReason() != BleScanException.LOCATION_PERMISSION_MISSING) {
                                    Log.e(TAG, "scanForSpecificDevice: ", scanException);
                                    return Observable.timer(5, TimeUnit.SECONDS); // Timer restarts the check after 5 seconds
                                }
                            }
                            return Observable.error(throwable);
                        })
                )
                .filter(rxBleScanResult -> {
                    RxBleDevice bleDevice = rxBleScanResult.getBleDevice();
                    String resultMacAddress = bleDevice.getMacAddress();
                    Log.e(TAG, "resultMacAddress: " + resultMacAddress);
                    return macAddress.equals(resultMacAddress);
                })
                .first();
    }

    /**
     * Disconnects a specific device through the device disconnection trigger.
     *
     * @param macAddress the macAddress for device to disconnect from.
     */
    public void disconnectDevice(String macAddress) {
        // Null or empty addresses are ignored; otherwise the library's device object for that MAC
        // is disconnected.
        if (TextUtils.isEmpty(macAddress)) {
            return;
        }
        disconnectDevice(rxBleClient.getBleDevice(macAddress));
    }

    /**
     * Disconnects a specific device through the device disconnection trigger.
     *
     * @param rxBleDevice the RxBleDevice to disconnect from.
     */

    public void disconnectDevice(RxBleDevice rxBleDevice) {
        if (rxBleDevice == null) {
            return;
        }
        // Dispose the observable subscription for rxBleDevice
        Subscription deviceSubscription = deviceConnectionStateSubscriptionMap.remove(rxBleDevice);
        if (deviceSubscription != null) {

            deviceSubscription.unsubscribe();
        }
        // Get the disconnection trigger and send an callback
        PublishSubject<Void> disconnectTriggerSubject = deviceDisconnectionTriggerMap.remove(rxBleDevice);
        if (disconnectTriggerSubject != null) {
            // onNext(null) makes takeUntil in prepareConnectionObservable complete the connection
            // stream, releasing the connection for every helper sharing it.
            disconnectTriggerSubject.onNext(null);
        }

        // Removing the entry lets connectToDevice set this device up again and makes the
        // characteristic helpers fail with DeviceDisconnectedException.
        deviceConnectionMap.remove(rxBleDevice);

        // Trigger the callback.
        onDeviceConnectionStateChanged(rxBleDevice, RxBleConnection.RxBleConnectionState.DISCONNECTED);
    }

    /**
     * Disconnects all connected devices.
     * This method triggers disconnection for all connected devices by iterating over a Set of
     * {@link RxBleDevice} that were cloned from the existing {@link RxBleDevice} applied for connection.
     */
    public void disconnectAllDevices() {
        // isConnected is cleared even when no device is held.
        isConnected = false;

        // The keys are copied because disconnectDevice removes entries from deviceConnectionMap,
        // and removing while iterating the live key set would throw
        // ConcurrentModificationException.
        Set<RxBleDevice> connectedDevices = new HashSet<>(deviceConnectionMap.keySet());

        if (!connectedDevices.isEmpty()) {
            for (RxBleDevice bleDevice : connectedDevices) {
                disconnectDevice(bleDevice);
            }
        }
    }

    // Clears all device maps and releases the client

    public void destroyClient() {
        // Connected devices are disconnected before the maps are cleared, and the client is nulled.
        // Scanning or connecting by MAC address needs a client, so those calls must not follow
        // this one.
        disconnectAllDevices();
        // disconnectAllDevices has already removed every device found in deviceConnectionMap;
        // these clears also drop scan results and any entries in the other maps that had no
        // connection entry.
        scanResultMap.clear();
        deviceConnectionMap.clear();
        deviceConnectionStateSubscriptionMap.clear();
        deviceDisconnectionTriggerMap.clear();
        rxBleClient = null;
    }

    // ==================================> <== =============================================================
    /**
     * Indicates a characteristic specified by its characteristicUUID.
     *
     * @param rxBleDevice        the RxBleDevice to indicate.
     * @param characteristicUUID the characteristic UUID to use.
     * @return Observable of Byte[]
     */

    protected final Observable<Observable<byte[]>> indicateCharacteristic(RxBleDevice rxBleDevice,
                                                                          UUID characteristicUUID)
    {
        // Get the device observable
        Observable<RxBleConnection> deviceObservable = deviceConnectionMap.get(rxBleDevice);
        // Each emission of the shared connection sets up the indication and emits the inner
        // observable that carries the characteristic's values; with no stored connection the
        // result fails with DeviceDisconnectedException.
        if (deviceObservable != null) {

            return deviceObservable
                    // Initiate the Indication
                    .flatMap(rxBleConnection -> rxBleConnection.setupIndication(characteristicUUID));
        } else {
            DeviceDisconnectedException exception = new DeviceDisconnectedException("The device " + rxBleDevice.getMacAddress()
                    + " is not connected");

            return Observable.error(exception);
        }
    }


    /**
     * Custom operation to get a new gatt connection
     */
    public class GetGattOperation implements RxBleCustomOperation<BluetoothGatt> {
        private BluetoothGatt gatt;

        @NonNull
        @Override
        public Observable<BluetoothGatt> asObservable(BluetoothGatt bluetoothGatt, RxBleGattCallback rxBleGattCallback, Scheduler scheduler) throws Throwable {
            // The library hands the operation its BluetoothGatt when the queued operation runs; it
            // is kept in the field and emitted once so the caller can store it too.
            this.gatt = bluetoothGatt;
            return Observable.just(bluetoothGatt);
        }

        /**
         * Null until asObservable has run.
         */
        public BluetoothGatt getGatt() {
            return gatt;
        }
    }

    /**
     * Custom operation to do Reload/Refresh
     */
    public static class CustomRefreshOperation implements RxBleCustomOperation<Void> {
        @NonNull
        @Override
        public Observable<Void> asObservable(BluetoothGatt bluetoothGatt, RxBleGattCallback rxBleGattCallback, Scheduler scheduler) throws Throwable {
            // The refresh runs on the library's scheduler when the operation is subscribed; the
            // 500 ms delay on the computation scheduler pushes the emission, and with it the end
            // of this operation, to half a second after the refresh call.
            return Observable.fromCallable(() -> refreshDeviceCache(bluetoothGatt))
                    .delay(500, TimeUnit.MILLISECONDS, Schedulers.computation())
                    .subscribeOn(scheduler);
        }

        /**
         * Looks up a public no-argument method named refresh on the BluetoothGatt instance by
         * reflection and invokes it; any exception, such as the method not being found, is logged
         * and swallowed, and null is returned as the Void result.
         */
        private Void refreshDeviceCache(BluetoothGatt bluetoothGatt) {
            try {
                final Method refresh = bluetoothGatt.getClass().getMethod("refresh");
                if (refresh != null) {
                    final boolean success = (Boolean) refresh.invoke(bluetoothGatt);
                    Log.i(TAG, "Gatt cache refresh successful: [%b]" + success);
                }
            } catch (Exception e) {
                Log.e(TAG, "An exception occured while refreshing device");
            }
            return null;
        }
    }

    /**
     * Notifies a characteristic specified by its characteristicUUID.
     *
     * @param rxBleDevice        the RxBleDevice to notify.
     * @param characteristicUUID the characteristic UUID to use.
     * @return Observable of Byte[]
     */
    protected final Observable<Observable<byte[]>> notifyCharacteristic(RxBleDevice rxBleDevice,
                                                                        UUID characteristicUUID)
    {
        Observable<RxBleConnection> deviceObservable = deviceConnectionMap.get(rxBleDevice);

        if (deviceObservable != null) {
            return deviceObservable
                    .flatMap(connection -> {
                        try {
                            // For each emission of the shared connection, a GetGattOperation is
                            // queued and its result stored in the static gatt field, while the
                            // notification setup below is returned without waiting for it.
                            Observable<BluetoothGatt> queue = connection.queue(new GetGattOperation());
                            queue.subscribe(bluetoothGatt -> gatt = bluetoothGatt,
                                    e -> Log.e(TAG, "GetGattOperation: error", e));
                        } catch (OnErrorNotImplementedException e) {
                        }
                        // The inner observable emitted for the notification carries the
                        // characteristic's values.
                        return connection.setupNotification(characteristicUUID);
                    });
        } else {
            DeviceDisconnectedException exception = new DeviceDisconnectedException("The device " + rxBleDevice.getMacAddress()
                    + " is not connected");
            return Observable.error(exception);
        }
    }

    /**
     * Provides data exchange for a bleServiceBinder that sends back a binder with the current BleService
     */
    public class BleServiceBinder extends Binder {

        /**
         * @return custom BleService
         */
        public BleService getService() {
            // Subclasses return their own binder from getBinder with getService overridden; this
            // base version always throws IllegalStateException.
            throw new IllegalStateException("You should use the Binder of an implementation of this class");
        }
    }

    // --> regions are Private RxBle Operations <--
    // -->> regionService characteristic Read & Write << --

    // Read a characteristic observable

    protected final Observable<byte[]> readCharacteristic(RxBleDevice rxBleDevice, UUID characteristicUUID) {
        //Get the device observable
        Observable<RxBleConnection> deviceObservable = deviceConnectionMap.get(rxBleDevice);
        // Each subscription reads once per emitted connection; without a stored connection the
        // observable fails with DeviceDisconnectedException.
        if (deviceObservable != null) {
            return deviceObservable
                    .flatMap(connection -> connection.readCharacteristic(characteristicUUID));
        } else {

            DeviceDisconnectedException exception = new DeviceDisconnectedException("The device " + rxBleDevice.getMacAddress()
                    + " is not connected");
            return Observable.error(exception);
        }
    }

    // Write a Characteristic configured through a characteristic and byte array value combination

    protected final Observable<byte[]> writeCharacteristic(RxBleDevice rxBleDevice,
                                                           UUID characteristicUUID,
                                                           byte[] value)
    {
        // Get the device observable
        Observable<RxBleConnection> deviceObservable = deviceConnectionMap.get(rxBleDevice);

        if (deviceObservable != null) {
            // The library writes value through the shared connection and emits the bytes written;
            // a missing connection gives DeviceDisconnectedException instead.
            return deviceObservable
                    .flatMap(connection -> connection.writeCharacteristic(characteristicUUID, value));
        } else {

            DeviceDisconnectedException exception = new DeviceDisconnectedException("The device " + rxBleDevice.getMacAddress()
                    + " is not connected");

            return Observable.error(exception);
        }
    }

    // Custom operation class to write a value to a characteristic of a given service

    private static class CustomWriteOperation implements RxBleRadioOperationCustom<Boolean> {

        private UUID serviceUuid;
        private UUID characteristicUuid;
        private byte[] value;

        /**
         * The array reference is stored as given, so changes the caller makes to it before the
         * operation runs show up in the write.
         */
        CustomWriteOperation(UUID serviceUuid, UUID characteristicUuid, byte[] value) {
            this.serviceUuid = serviceUuid;
            this.characteristicUuid = characteristicUuid;
            this.value = value;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        @NonNull
        @Override
        public Observable<Boolean> asObservable(BluetoothGatt bluetoothGatt, RxBleGattCallback rxBleGattCallback, Scheduler scheduler) throws Throwable {
            // The lookups run when the queued operation is subscribed. A missing service or
            // characteristic fails the observable with NullPointerException; otherwise the value
            // is set on the characteristic and the emitted Boolean is writeCharacteristic's
            // return, which reports whether the write was started, not whether the device
            // confirmed it.
            return Observable.fromCallable(() -> {
                BluetoothGattService service = bluetoothGatt.getService(serviceUuid);
                if (service == null) {
                    throw new NullPointerException("No service with this DEVICE_UUID");
                }

                BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
                if (characteristic == null) {
                    throw new NullPointerException("No characteristic with this DEVICE_UUID");
                }
                characteristic.setValue(value);
                return bluetoothGatt.writeCharacteristic(characteristic);
            });
        }
    }

    // Write a Characteristic configured through a service, characteristic and byte array value combination

    protected final Observable<Boolean> writeCharacteristic(RxBleDevice rxBleDevice,
                                                            UUID serviceUUID,
                                                            UUID characteristicUUID,
                                                            byte[] value)
    {
        // Get the device observable
        Observable<RxBleConnection> deviceObservable = deviceConnectionMap.get(rxBleDevice);

        // One CustomWriteOperation is built per call and queued on each emission of the shared
        // connection, reusing the same service, characteristic and value.
        if (deviceObservable != null) {
            // call custom operation
            CustomWriteOperation customWriteOperation = new CustomWriteOperation(serviceUUID, characteristicUUID, value);

            return deviceObservable
                    .flatMap(rxBleConnection -> rxBleConnection.queue(customWriteOperation));
        } else {
            // Trigger a DeviceDisconnectedException in case the device is disconnected.
            DeviceDisconnectedException exception = new DeviceDisconnectedException("The device " + rxBleDevice.getMacAddress()
                    + " is not connected");
            return Observable.error(exception);
        }
    }
    // ---------------------------------------------------------------------------------------------

    /**
     * A model class representing the contents available on a Ble device.
     */
    public static class ScanRecord {
        public int txPower;
        public String name;

        /**
         * Walks the record as length-prefixed fields: each length byte counts the type byte plus
         * the data, so data gets length - 1 bytes. For example, bytes 3, 0x09, 'A', 'B' give
         * length 3, type 0x09, data "AB", and index moves from 1 to 4. A zero length ends the
         * walk.
         */
        public static ScanRecord parse(byte[] scanRecord) {
            final ScanRecord record = new ScanRecord();
            for (int i = 0; i < scanRecord.length; i++) {
                Log.d(TAG, "SCANRECORD[" + i + "]: " + scanRecord[i]);
            }
            int index = 0;
            while (index < scanRecord.length) {
                int length = scanRecord[index++];
                //Zero value indicates that we are done with the record now
                if (length == 0) break;

                int type = scanRecord[index];

                byte[] data = Arrays.copyOfRange(scanRecord, index + 1, index + length);

                // Type 0x09 fills name from the data bytes in the platform default charset; type
                // 0x0A stores the first data byte, signed, as txPower.
                if (type == 0x09) {
                    record.name = new String(data);
                } else if (type == 0x0A) {
                    record.txPower = data[0];
                } else if (type == (byte) 0xFF) {
                    if (data.length < 10) break;
                    int bi = (data[9] & 0xFF);
                }
                index += length;
            }
            return record;

        }

        @Override
        public String toString() {
            // An unset name prints as "null" and an unset txPower as 0.
            return name + "[txPower:" + txPower + "]";
        }
    }
}
