/*
 * Abstract activity base that binds to the BLE service and turns its streams into subclass
 * callbacks for Bluetooth state, connection state, scan errors and location permission. The bound
 * service is kept in a static BehaviorSubject that every instance and every static command shares.
 * Commands use take(1) to run once on the current or next service. Stream subscriptions flatMap
 * over that subject and go into a static CompositeSubscription. onCreate binds the service,
 * onResume registers the Bluetooth receiver and builds the subscriptions, and onPause clears the
 * composite and unregisters the receiver, so listeners live only between resume and pause.
 */
package com.pelnoren.biodymanager.ble.ui;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.webkit.PermissionRequest;

import com.pelnoren.biodymanager.BiodyManagerApplication;
import com.pelnoren.biodymanager.BluetoothActivity;
import com.pelnoren.biodymanager.R;
import com.pelnoren.biodymanager.ble.exception.BleScanOperationException;
import com.pelnoren.biodymanager.ble.model.BleScanResult;
import com.pelnoren.biodymanager.ble.model.characteristic.biomanager.DeviceCharacteristic;
import com.pelnoren.biodymanager.ble.module.base.BleService;
import com.pelnoren.biodymanager.ble.module.bioManager.BioManagerBleService;
import com.pelnoren.biodymanager.ble.module.callback.Func;
import com.pelnoren.biodymanager.ble.module.callback.ScanExceptionCallback;
import com.pelnoren.biodymanager.ble.module.callback.ScanResultCallback;
import com.pelnoren.biodymanager.di.component.ActivityComponent;
import com.pelnoren.biodymanager.di.component.DaggerActivityComponent;
import com.pelnoren.biodymanager.ui.BaseActivity;
import com.pelnoren.biodymanager.utils.PermissionsUtils;
import com.pelnoren.common.helpers.PreferencesHelper;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.exceptions.BleScanException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.inject.Inject;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.BehaviorSubject;
import rx.subscriptions.CompositeSubscription;

public abstract class BleActivity extends BaseActivity {
    public final String TAG = "BleActivity";
    /**
     * Static, so these values are shared by every BleActivity instance and outlive any single
     * activity.
     */
    public static String impedance5BLE;
    public static String impedance20BLE;
    public static String impedance50BLE;
    public static String impedance100BLE;
    public static String impedance200BLE;

    public static String phase5BLE;
    public static String phase20BLE;
    public static String phase50BLE;
    public static String phase100BLE;
    public static String phase200BLE;
    public static String levelBatteryBLE;
    /**
     * Static and shared by all instances; onPause of any BleActivity clears every subscription in
     * it, including ones added through the static subscribeTo methods.
     */
    private static CompositeSubscription serviceSubjectSubscriptions = new CompositeSubscription();
    /**
     * Holds the most recently bound service. A BehaviorSubject replays that latest value to each
     * new subscriber, which lets commands issued before binding run as soon as the service
     * arrives.
     */
    private static BehaviorSubject<BioManagerBleService> serviceBehaviorSubject = BehaviorSubject.create();

    /**
     * Filled by the injector in onCreate, then replaced in onResume by the default adapter.
     */
    @Inject
    public BluetoothAdapter bluetoothAdapter;

    /**
     * Request code checked in onRequestPermissionsResult and used when the location permission
     * request starts or restarts.
     */
    public static final int PERM_REQUEST_CODE = 42;
    /**
     * Request code for the app details settings screen opened from the denied-permission dialog.
     */
    public static final int APP_SETTINGS_REQUEST_CODE = 43;

    private PermissionRequest permRequest;
    /**
     * Kept so the rationale dialog can restart the same location request; only
     * requestAppPermissions sets it.
     */
    private PermissionsUtils.PermissionRequest permissionRequest;

    /**
     * Implementations can react to Bluetooth's enabled/disabled state. In case the state is disabled
     * ({@code enabled=false}) implementations can prompt the user to re-enable Bluetooth.
     *
     * @param enabled current state of the bluetooth adapter
     */
    protected abstract void onBluetoothStateChanged(boolean enabled);

    /**
     * Called when BLE device is connected.
     */
    protected abstract void onDeviceConnected();

    /**
     * Called when BLE device loses connection.
     */
    protected abstract void onDeviceDisconnected();

    /**
     * Called when scan completed.
     */
    protected abstract void onScanCompleted();

    /**
     * Called when scan is stopped while having error.
     */
    protected abstract void onScanError();

    /**
     * Implementations can react to location's enabled/disabled state. In case the state is disabled
     * ({@code enabled=false}) implementations can prompt the user to re-enable location.
     *
     * @param enabled current state of the location services
     */
    protected abstract void onLocationStateChanged(boolean enabled);

    /**
     * Assigned in the instance initializer near the end of the class, which runs before the
     * constructor body, so it is non-null by the time onCreate binds with it.
     */
    private ServiceConnection bleServiceConnection;
    /**
     * Per instance, unlike the service subject; created in an instance initializer and read by
     * setupDeviceSubscriptions.
     */
    private BehaviorSubject<BleScanResult> scanResultSubject;

    public final BroadcastReceiver bluetoothAdapterBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // Transitional states are folded into their target: TURNING_ON reports enabled and
                // TURNING_OFF reports disabled. ERROR, the default when the extra is missing, and
                // any other value match no case and report nothing.
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        onBluetoothStateChanged(true);
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        onBluetoothStateChanged(true);
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        onBluetoothStateChanged(false);
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        onBluetoothStateChanged(false);
                        break;
                }
            }
        }
    };

    public final BroadcastReceiver locationStateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(LocationManager.MODE_CHANGED_ACTION)) {
                // Reads the current setting rather than anything in the intent, so the callback
                // gets the mode as it is when the broadcast is delivered.
                onLocationStateChanged(isLocationEnabled());
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate");
        // Builds the activity component from the application's component; the cast requires the
        // application object to be a BiodyManagerApplication.
        ActivityComponent component = DaggerActivityComponent.builder()
                .appComponent(((BiodyManagerApplication) getApplication()).getAppComponent())
                .build();
        // An injection failure is only logged, which leaves bluetoothAdapter unset until onResume
        // assigns it.
        try {
            component.inject(this);
        } catch (Exception e) {
            Log.e(TAG, "Could not inject activityComponent: " + e.getMessage());
        }

        // Flags 0 leave out BIND_AUTO_CREATE, so this bind does not create the service;
        // onServiceConnected fires only once the service is running because it was started
        // elsewhere.
        bindService(BioManagerBleService.getIntent(getApplicationContext()), bleServiceConnection, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Scan result and scan exception callbacks are attached only when the stored device type
        // is "0"; the stored value must be non-null for this equals call.
        if (PreferencesHelper.get(getApplicationContext(), "deviceType").equals("0")) {
            subscribeToScanResult(BleActivity::handleScanResult);
            subscribeToScanException(this::handleScanException);
        }

        // Replaces the injected adapter with the platform default, then reports its current state
        // once so the subclass starts in step before any broadcast arrives.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        onBluetoothStateChanged(bluetoothAdapter.isEnabled());

        Method method;
        ParcelUuid[] uuids;
        // Looks up the hidden getUuids method by reflection. Each failure is only printed and
        // onResume carries on, and the result is kept only in the local uuids.
        try {
            method = BluetoothAdapter.class.getDeclaredMethod("getUuids", (Class<?>[]) null);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            method = null;
        }
        try {
            if (method != null)
                uuids = (ParcelUuid[]) method.invoke(bluetoothAdapter, (Object[]) null);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        // Registered here and unregistered in onPause, so this pair must stay in these two
        // callbacks for registration to balance.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothAdapterBroadcastReceiver, filter);

        // Rebuilt on every resume because onPause clears the shared composite.
        setupDeviceSubscriptions();
    }

    /**
     * Each subscription flatMaps over the service subject, so the streams of a newly bound service
     * are merged in alongside those of earlier ones. All three go into the static composite and
     * last until the next onPause.
     */
    public void setupDeviceSubscriptions() {
        Subscription scanExceptionSubscription = serviceBehaviorSubject
                .flatMap(BioManagerBleService::getScanExceptionObservable)
                .subscribe(exception -> {
                    // reason 3 means the scan needs location permissions
                    if (exception.getReason() == BleScanException.LOCATION_PERMISSION_MISSING) {
                        requestAppPermissions();
                    }
                }, e -> Log.e(TAG, "getScanExceptionObservable: ", e));

        Subscription connectionSubscription = serviceBehaviorSubject
                .flatMap(BioManagerBleService::getConnectionStateObservable)
                .subscribe(connectionState -> {
                    Log.d(TAG, String.valueOf(connectionState));
                    // Every state other than CONNECTED, such as CONNECTING, DISCONNECTING or
                    // DISCONNECTED, is reported as a disconnection.
                    if (connectionState == RxBleConnection.RxBleConnectionState.CONNECTED)
                        onDeviceConnected();
                    else
                        onDeviceDisconnected();

                });

        // Forwards whatever is pushed into this activity's own scanResultSubject to
        // handleScanResult.
        Subscription scanResultSubscription = scanResultSubject
                .subscribe(result -> {
                    handleScanResult(result);
                });

        serviceSubjectSubscriptions.addAll(scanExceptionSubscription, connectionSubscription, scanResultSubscription);
    }

    /**
     * Static, so any caller can attach a scan result callback. The subscription goes into the
     * shared composite and therefore ends at the next onPause of any BleActivity.
     */
    public static void subscribeToScanResult(ScanResultCallback scanResultCallback) {
        Subscription scanResultSubscription = serviceBehaviorSubject
                .flatMap(service -> service.getScanResultObservable())
                .subscribe(scanResult ->
                        scanResultCallback.call(scanResult), e -> Log.e("BleActivity", "subscribeToScanResult: ", e));
        serviceSubjectSubscriptions.add(scanResultSubscription);
    }

    /**
     * Same lifetime as subscribeToScanResult; errors from the stream are logged and do not reach
     * the callback.
     */
    public static void subscribeToScanException(ScanExceptionCallback exceptionCallback) {
        Subscription scanExceptionSubscription = serviceBehaviorSubject
                .flatMap(service -> service.getScanExceptionObservable())
                .subscribe(exception -> {
                    exceptionCallback.call(exception);
                }, e -> Log.e("BleActivity", "getScanExceptionObservable: ", e));
        serviceSubjectSubscriptions.add(scanExceptionSubscription);
    }

    /**
     * Asks for coarse and fine location together under PERM_REQUEST_CODE. A denial shows the
     * settings-or-exit dialog. A rationale prompt shows a dialog whose OK button restarts this
     * same request through the stored permissionRequest.
     */
    public void requestAppPermissions() {
        permissionRequest = PermissionsUtils.with(this)
                .request(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
                .onPermDenied(this::showPermDeniedDialog)
                .onRequestRationale(s -> showLocationPermissionRationaleDialog())
                .onAllPermGranted(() -> {

                })
                .startRequest(PERM_REQUEST_CODE);
    }

    private void permissionGaranted() {
        Log.d(TAG, "Permission Ganted");
    }

    /**
     * This subscription is not added to the composite, so onPause does not cancel it. take(1)
     * runs startScan once, on the bound service or the next one bound, as for the other commands.
     */
    public static void startScan() {
        Log.d("BleActivity", "Find my Device-3 " + serviceBehaviorSubject);
        serviceBehaviorSubject.take(1)
                .subscribe(service -> service.startScan(), e -> Log.e("BleActivity", "startScan Error: ", e));
    }

    /**
     * Runs scanForSpecificDevice once on the current or next bound service; the catch covers only
     * exceptions thrown while subscribing.
     */
    public static void scanForSpecificDevice(String mac) {
        Log.d("TAG", "scanForSpecificDevice " + mac);
        try {
            serviceBehaviorSubject.take(1)
                    .subscribe(service -> service.scanForSpecificDevice(mac));
        } catch (Exception e) {
            Log.e("TAG", e.getMessage());
        }
    }

    /**
     * Stops scanning on the service that is bound now, or on the next one if none is bound yet.
     */
    public static void stopScan() {
        Log.d("BleActivity", "stopScan!");
        serviceBehaviorSubject.take(1)
                .subscribe(service -> service.stopScanBleDevices(), e -> Log.e("BleActivity", "stopScan Error: ", e));
    }

    public static void handleScanResult(BleScanResult scanResult) {
        scanResult.getDevices().size();
        if (BluetoothActivity.macAddress != null) {
            BluetoothActivity.macAddress.equals("");
        }
    }

    /**
     * Passes func, which may be null, to the service's notify call on the current or next bound
     * service.
     */
    public static void readCharcterestic(@Nullable Func func) {
        serviceBehaviorSubject.take(1).subscribe(service -> {
            service.notifyBMDeviceCharacteristic(func);
        });
    }

    public static void stopReadCharacteristic() {
        serviceBehaviorSubject.take(1).subscribe(service -> {
            service.stopNotify();
        });
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Unlike unsubscribe, clear leaves the composite usable so onResume can add to it again.
        // Because the composite is static, this cancels subscriptions made by every instance.
        serviceSubjectSubscriptions.clear();

        unregisterReceiver(bluetoothAdapterBroadcastReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Matches the bind in onCreate.
        if (bleServiceConnection != null)
            unbindService(bleServiceConnection);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // While permRequest is null, every result, including one for PERM_REQUEST_CODE, goes to
        // the superclass branch.
        if (requestCode == PERM_REQUEST_CODE && permRequest != null) {
            if (permRequest != null)
                onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    protected final boolean isMarshmallowOrAbove() {
        // API 23 is the level where runtime permissions start.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    protected final boolean isLocationEnabled() {
        // Starts at 0, the value of LOCATION_MODE_OFF, so if the setting cannot be read the method
        // returns false.
        int mode = 0;
        try {
            mode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return mode != Settings.Secure.LOCATION_MODE_OFF;
    }

    private void showPermDeniedDialog() {
        // Not cancelable, so the user must choose. OK opens this app's details settings under
        // APP_SETTINGS_REQUEST_CODE, and the other button finishes the activity.
        new AlertDialog.Builder(this, R.style.DialogTheme)
                .setMessage(getResources().getString(R.string.permission_denied_alert))
                .setPositiveButton(getResources().getString(R.string.permission_denied_alert_ok), (dialog, which) -> {
                    final Intent i = new Intent();
                    i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    i.setData(Uri.fromParts("package", BleActivity.this.getPackageName(), null));
                    startActivityForResult(i, APP_SETTINGS_REQUEST_CODE);
                })
                .setNegativeButton(getResources().getString(R.string.permission_denied_alert_exit), (dialog, which) -> {
                    finish();
                })
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Relies on permissionRequest having been set by requestAppPermissions, since OK restarts that
     * stored request.
     */
    private void showLocationPermissionRationaleDialog() {

        new AlertDialog.Builder(this, R.style.DialogTheme)
                .setMessage(getResources().getString(R.string.permission_denied_alert))
                .setPositiveButton(getResources().getString(R.string.permission_denied_alert_ok), (dialog, which) -> {
                    permissionRequest.startRequest(PERM_REQUEST_CODE);
                })
                .setNegativeButton(R.string.Cancel, null)
                .setCancelable(false)
                .create()
                .show();
    }

    private void showLocationSettingsDialog() {

        // OK opens the system location source settings; Cancel only dismisses the dialog.
        new AlertDialog.Builder(this, R.style.DialogTheme)
                .setMessage("On Android Marshmallow and above, you should enable the location to scan for nearby devices")
                .setPositiveButton("Go to settings", (dialog, which) -> {
                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(myIntent);
                })
                .setNegativeButton(R.string.Cancel, null)
                .setCancelable(false)
                .create()
                .show();

    }


    /**
     * Runs once: at once if a service is bound, otherwise on the next bind. The subscription is
     * not tracked by the composite.
     */
    public static void connectToDevice(String macAddress) {
        try {
            serviceBehaviorSubject.take(1)
                    .subscribe(service -> service.connectToDevice(macAddress));
        } catch (Exception e) {
            Log.e("TAG", e.getMessage());
        }
    }

    public static void disconnectFromAll() {
        // Runs disconnectAllDevices once on the current or next bound service.
        Log.e("TAG", "disconnectFromAll");
        try {
            serviceBehaviorSubject.take(1)
                    .subscribe(service -> service.disconnectAllDevices());
        } catch (Exception e) {
            Log.e("TAG", e.getMessage());
        }
    }


    public void handleScanException(BleScanOperationException e) {
        // Every scan exception leads to onScanError; the exception itself is not passed on.
        onScanError();
    }

    /**
     * observeOn moves delivery to the main thread so the callback can touch views. The
     * subscription sits in the shared composite and ends at the next onPause.
     */
    protected final void subscribeToDeviceChar(CharacteristicCallback<DeviceCharacteristic> characteristicCallback) {
        Subscription deviceCharacteristicSubscription = serviceBehaviorSubject
                .flatMap(service -> service.getDeviceCharacteristicObservable())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(deviceCharacteristic -> {
                    characteristicCallback.call(deviceCharacteristic);
                }, e -> Log.e(TAG, "getDeviceCharacteristicObservable: ", e));
        serviceSubjectSubscriptions.add(deviceCharacteristicSubscription);
    }

    {
        bleServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Log.d(TAG, "BleService bonded");
                // The binder must be a BleServiceBinder whose service is a BioManagerBleService,
                // or these casts throw ClassCastException.
                BioManagerBleService bleService = (BioManagerBleService) ((BleService.BleServiceBinder) iBinder).getService();
                // Publishing into the static subject hands the service to every flatMap
                // subscription and runs any waiting take(1) commands.
                serviceBehaviorSubject.onNext(bleService);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // Completing the subject ends it for good. Later subscribers receive only the
                // completion, so take(1) commands issued afterwards never reach a service.
                serviceBehaviorSubject.onCompleted();
            }
        };
    }

    {
        scanResultSubject = BehaviorSubject.create();
    }

    /**
     * Exposes the static composite so subclasses can add subscriptions that end along with the
     * others at onPause.
     */
    public final CompositeSubscription getServiceSubjectSubscriptions() {
        return serviceSubjectSubscriptions;
    }
}
