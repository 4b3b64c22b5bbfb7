/*
 * Base activity that gets Bluetooth and location ready and offers dialogs for choosing a
 * connection mode and a measuring device. onCreate asks for coarse location, builds the dependency
 * component, switches Bluetooth on, creates the shared device adapter and republishes any saved
 * device type. For the SPP mode, the bonded devices named "BIA…" are listed first, and a scan can
 * also be run: a BroadcastReceiver gathers found devices into static lists, and when discovery
 * ends a pick list opens with the strongest signal preselected. The picked name and address go to
 * the "macAddress" and "deviceName" preferences, or through confirmChangeDevice when another
 * device is already saved. The receiver must be registered before discovery starts and
 * unregistered on each way the scan can end. AsyncOfflines uploads offline JSON files and deletes
 * each file once its upload succeeds.
 */
package com.pelnoren.biodymanager.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.pelnoren.biodymanager.BiodyManagerApplication;
import com.pelnoren.biodymanager.BluetoothActivity;
import com.pelnoren.biodymanager.CustomdeviceAdapter;
import com.pelnoren.biodymanager.LoginActivity;
import com.pelnoren.biodymanager.R;
import com.pelnoren.biodymanager.ble.module.bioManager.BioManagerBleService;
import com.pelnoren.biodymanager.ble.module.callback.Func;
import com.pelnoren.biodymanager.ble.ui.BleActivity;
import com.pelnoren.biodymanager.di.component.ActivityComponent;
import com.pelnoren.biodymanager.di.component.DaggerActivityComponent;
import com.pelnoren.biodymanager.utils.PermissionsUtils;
import com.pelnoren.common.data.Measurement;
import com.pelnoren.common.helpers.FileHelper;
import com.pelnoren.common.helpers.JsonFileHelper;
import com.pelnoren.common.helpers.PreferencesHelper;
import com.google.gson.Gson;
import com.mikepenz.actionitembadge.library.ActionItemBadge;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;

import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity {

    /**
     * Static, so it outlives any one activity instance. Only the bleLayout handler in
     * selectDeviceType sets it (to true), and nothing in this class resets it.
     */
    public static boolean isBaseAct = false;
    /**
     * Request codes passed to ActivityCompat.requestPermissions. They are distinct, so a
     * permission result can be told apart by code.
     */
    public final int PERMISSION_REQUEST_COARSE_LOCATION = 10;
    public final int PERMISSION_REQUEST_FINE_LOCATION = 21;
    public final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 32;
    /**
     * Entries have the form "name\nMAC" and are filled by broadcastReceiver during a scan. The
     * list is static, so every instance shares it. Its indexes line up one to one with
     * devicesSignal, and the pick dialog maps a tapped row back to its entry by the same index.
     */
    public static List<String> listItems = new ArrayList<>();
    /**
     * Pads whole numbers to at least four digits, so 42 formats as "0042".
     */
    public static DecimalFormat formatterZ = new DecimalFormat("0000");
    public static DecimalFormat formatterA = new DecimalFormat("1000");

    /**
     * searchAlert is the spinner shown while classic discovery runs. It is dismissed in
     * connectionThreadSPPMode, or by the receiver when discovery finishes with nothing found.
     */
    private ProgressDialog searchAlert, progressDialog, searchDevices;

    /**
     * Each element is a one-element array holding a MAC address. containsAddress checks it so that
     * a device reported twice is added to baseAdapter only once. showPairedDevices does not clear
     * it between scans.
     */
    public static List<String[]> baseDetectedDevicesSSP = new ArrayList<>();
    /**
     * In seconds, so the discoverable request asks for five minutes.
     */
    public static final int DISCOVERABLE_DURATION = 300;
    /**
     * Static and replaced by each onCreate, so it always belongs to the most recently created
     * instance. Every dialog that lists devices clears it and refills it before use.
     */
    public static CustomdeviceAdapter baseAdapter;
    /**
     * Both are inflated again and reassigned each time a device list dialog is built.
     */
    public View dialogViewDevices;
    public ListView lvDevices;

    /**
     * Null until onCreate has run, so subclasses should read it through getActivityComponent only
     * after super.onCreate.
     */
    public ActivityComponent activityComponent;
    private BluetoothActivity bluetoothActivity;
    private int badgeCount;
    private BluetoothAdapter bluetoothAdapter;
    private PermissionsUtils.PermissionRequest permissionRequest;

    /**
     * Index into listItems and devicesSignal of the entry with the smallest RSSI magnitude. It is
     * set when discovery finishes and is used as the initially checked row of the pick list.
     */
    private int closetDeviceIndex;
    public static final int DISCOVERABLE_BT_REQUEST_CODE = 2;

    /**
     * Unpairs every bonded device by calling the hidden removeBond method through reflection. It
     * is static and uses the default adapter, so it does not need an activity instance.
     */
    public static void removePairedDevices() {
        Log.d("removePairedDevices", "removePairedDevices-1");
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
                .getBondedDevices();
        Log.d("removePairedDevices", "removePairedDevices-pairedDevices.size() " + pairedDevices.size());
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                Log.d("removePairedDevices", "removePairedDevices-1-device " + device.getAddress());
                try {
                    // getMethod with null parameter types finds the no-argument removeBond, and
                    // invoke with null arguments calls it on this device.
                    Method m = device.getClass()
                            .getMethod("removeBond", (Class[]) null);
                    m.invoke(device, (Object[]) null);
                } catch (Exception e) {
                    // A failure for one device is only logged, and the loop goes on to the
                    // remaining bonded devices.
                    Log.e("removePairedDevices", e.getMessage());
                }
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When coarse location is already granted, neither branch does anything, whether GPS is on
        // or off.
        if (!isGPSEnabled(getApplicationContext())) {
            Log.d("BaseActivity", "checkForNecessaryPermissionsAndLaunchWhenReady 001");
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.d("BaseActivity", "checkForNecessaryPermissionsAndLaunchWhenReady 002");
                // With GPS off, the location settings screen is opened and the permission request
                // is issued right after it. startActivity does not wait for the user to come back.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
            }
        } else {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.d("BaseActivity", "checkForNecessaryPermissionsAndLaunchWhenReady 003");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
            }
        }

        // Built from the application's component. Subclasses that inject through
        // getActivityComponent depend on this having run during super.onCreate.
        activityComponent = DaggerActivityComponent.builder()
                .appComponent(((BiodyManagerApplication) getApplication()).getAppComponent())
                .build();

        bluetoothActivity = new BluetoothActivity();
        // enable() turns Bluetooth on without asking the user and returns before the adapter is
        // actually on, so isEnabled can still be false just afterwards.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled())
            bluetoothAdapter.enable();

        // Replaces the static adapter with one bound to this activity.
        baseAdapter = new CustomdeviceAdapter(BaseActivity.this, R.layout.row);

        // Republishes the saved mode on deviceTypeObservable each time an activity is created, so
        // observers learn the current mode. A null or empty value means no mode has been saved
        // yet, and nothing is emitted.
        String deviceType = PreferencesHelper.get(getApplicationContext(), "deviceType");
        if (deviceType != null && !deviceType.equals("")) {
            BiodyManagerApplication.deviceTypeObservable.onNext(deviceType);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The check is on the runtime class's simple name, so only the subclass named
        // DetailsActivity gets the battery icon. The saved level "0" to "3" picks one of four
        // drawables. Any other string leaves the icon unchanged.
        if (this.getClass().getSimpleName().equals("DetailsActivity")) {
            String levelBattery = "";
            levelBattery = PreferencesHelper.get(getApplicationContext(), "levelBattery");

            MenuItem item = menu.findItem(R.id.action_levelbatterystat);
            switch (levelBattery) {
                case "0":
                    item.setIcon(getResources().getDrawable(R.drawable.battery0));
                    break;
                case "1":
                    item.setIcon(getResources().getDrawable(R.drawable.battery1));
                    break;
                case "2":
                    item.setIcon(getResources().getDrawable(R.drawable.battery2));
                    break;
                case "3":
                    item.setIcon(getResources().getDrawable(R.drawable.battery3));
                    break;
                default:
                    break;
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only defers to the superclass. Subclasses override it to handle their own menu items.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);

    }

    public ActivityComponent getActivityComponent() {
        return activityComponent;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.my_toolbar, menu);
        // badgeCount is set to 0 just before the test, so the RED branch is never taken and the
        // sync item always gets the grey style.
        badgeCount = 0;

        if (badgeCount > 0) {
            ActionItemBadge.update(this, menu.findItem(R.id.action_sync_cloud), GoogleMaterial.Icon.gmd_menu, ActionItemBadge.BadgeStyles.RED, badgeCount);
        } else {
            ActionItemBadge.update(this, menu.findItem(R.id.action_sync_cloud), GoogleMaterial.Icon.gmd_menu, ActionItemBadge.BadgeStyles.GREY, Integer.MIN_VALUE);
        }
        invalidateOptionsMenu();
        return true;
    }

    /**
     * A single set reused across calls. getPairedDevices clears it and returns the same object, so
     * a caller holding an earlier result sees that result change on the next call.
     */
    Set<BluetoothDevice> alreadyPairedDevices = new HashSet<>();

    /**
     * Returns the bonded devices whose name starts with "BIA". Devices that report a null name are
     * left out.
     */
    public Set<BluetoothDevice> getPairedDevices() {
        alreadyPairedDevices.clear();
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
                .getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                if (device.getName() != null &&
                        device.getName().startsWith("BIA")) {
                    alreadyPairedDevices.add(device);
                }
            }
        }
        return alreadyPairedDevices;
    }

    /**
     * Maps the saved type into selectedCxnMode: "0" gives 0, "1" gives 1, and null, empty or
     * anything else gives -1. It then shows a dialog that cannot be cancelled, so the user has to
     * tap one of the two layouts.
     */
    public void selectDeviceType(@Nullable String deviceType) {
        int[] sameDeviceCount = {0};
        if (deviceType != null && !deviceType.equals("")) {
            if (deviceType.equals("0")) {
                selectedCxnMode = 0;
            } else if (deviceType.equals("1")) {
                selectedCxnMode = 1;
            } else {
                selectedCxnMode = -1;
            }
        } else {
            selectedCxnMode = -1;
        }
        final Dialog dialog = new Dialog(BaseActivity.this, R.style.Dialog);

        dialog.setTitle(getResources().getString(R.string.choose_mode));
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.device_types_dialog);

        View ble_layout = dialog.findViewById(R.id.bleLayout);
        View spp_layout = dialog.findViewById(R.id.sppLayout);

        ble_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chooser is dismissed first, so the confirmation dialog that follows is the
                // only one on screen.
                dialog.dismiss();

                String mMode = PreferencesHelper.get(getApplicationContext(), "deviceType");

                if (mMode != null && !mMode.equals("")) {
                    if (mMode.equals("1") && "0".equals("0")) {
                        BioManagerBleService.startService(getApplicationContext());
                    } else if (mMode.equals("0") && "0".equals("1")) {
                    }
                }

                // BioManagerBleService is started before the user confirms. Answering the
                // confirmation negatively leaves the service running and the "deviceType"
                // preference unchanged.
                isBaseAct = true;
                BioManagerBleService.startService(getApplicationContext());
                confirmDeviceType("0");
            }
        });

        spp_layout.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              // As in the other handler, the chooser closes before
                                              // confirmDeviceType opens its own dialog.
                                              dialog.dismiss();

                                              String mMode = PreferencesHelper.get(getApplicationContext(), "deviceType");

                                              if (mMode != null && !mMode.equals("")) {
                                                  if (mMode.equals("1") && "1".equals("0")) {
                                                      BioManagerBleService.startService(getApplicationContext());
                                                  } else if (mMode.equals("0") && "1".equals("1")) {
                                                  }
                                              }

                                              // The SPP choice is published at once, while the
                                              // "deviceType" preference is written only when
                                              // confirmDeviceType is confirmed.
                                              BiodyManagerApplication.deviceTypeObservable.onNext("1");
                                              confirmDeviceType("1");
                                          }
                                      }
        );

        dialog.show();
    }

    /**
     * The permission request and the discoverable prompt are issued one after the other.
     * discoverDevices runs only from the permission callback, once both location permissions are
     * granted, while the discoverable intent is launched at once regardless.
     */
    private void startSPPscan() {
        requestAppPermissionsSSP();
        makeDiscoverable();
    }

    /**
     * Lists the bonded "BIA" devices for the user to pick from. Its negative button starts a fresh
     * scan instead. Each row is built as name, a space, a newline and the MAC. The click handler
     * splits a row at the newline and trims both halves, so "BIA-7 \n<mac>" yields the name
     * "BIA-7" and the MAC.
     */
    private void showPairedDevices() {
        final String[] title = new String[1];

        final List<String> deviceDetails = new ArrayList<String>();
        String macAddress = null;
        macAddress = PreferencesHelper.get(getApplicationContext(), "macAddress");
        PreferencesHelper.get(getApplicationContext(), "deviceName");

        Set<BluetoothDevice> pairedDevices = getPairedDevices();
        for (BluetoothDevice deviceFound : pairedDevices) {
            deviceDetails.add(deviceFound.getName() + " \n" + deviceFound.getAddress());
        }

        baseAdapter.clear();
        // cs and deviceDetails come from the same list in the same order, so the row index j
        // passed to the click handler indexes deviceDetails directly.
        CharSequence[] cs = deviceDetails.toArray(new CharSequence[deviceDetails.size()]);
        baseAdapter.addAll(deviceDetails);

        dialogViewDevices = View.inflate(BaseActivity.this, R.layout.alert_list_devices_names, null);
        lvDevices = (ListView) dialogViewDevices.findViewById(R.id.list_devices_names);
        lvDevices.setAdapter(baseAdapter);

        // Zero devices falls into the single-device title, the same as exactly one.
        if (pairedDevices.size() > 1) {
            title[0] = getResources().getString(R.string.found_many_new_devices);
        } else {
            title[0] = getResources().getString(R.string.found_one_new_device);
        }

        LayoutInflater flater = getLayoutInflater();
        View headerView = flater.inflate(R.layout.custom_alert_title, null);

        // Copied into a final local so that the anonymous click listener can capture it.
        final String finalMacAddress = macAddress;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(BaseActivity.this)
                .setCustomTitle(headerView).setCancelable(false)
                .setSingleChoiceItems(cs, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int j) {
                        String selectedItem = deviceDetails.get(j).toString();
                        String macAddress = selectedItem.substring(selectedItem.indexOf("\n") + 1).trim();
                        String nameDevice = selectedItem.substring(0, selectedItem.indexOf("\n")).trim();

                        // If a device is already saved and a different one is picked, the change
                        // goes through confirmChangeDevice. Picking the saved device again changes
                        // nothing. With no saved device, the pick is written straight to
                        // preferences without asking.
                        if (finalMacAddress != null && !finalMacAddress.equals("")) {
                            Log.d("BaseActivity", "connectionThreadSPPMode - newMacAddress " + macAddress);
                            if (!macAddress.equals(finalMacAddress)) {
                                confirmChangeDevice(macAddress, nameDevice, () -> {

                                }, null);
                            }
                        } else {
                            PreferencesHelper.save(getApplicationContext(), "macAddress", macAddress);
                            PreferencesHelper.save(getApplicationContext(), "deviceName", nameDevice);
                        }
                        dialogInterface.dismiss();
                    }
                }).setNegativeButton(getResources().getString(R.string.spp_scan), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // The spinner cannot be cancelled. It is dismissed when the receiver
                        // handles ACTION_DISCOVERY_FINISHED, either by showing the pick list or on
                        // the no-device path.
                        searchAlert = new ProgressDialog(BaseActivity.this, R.style.AppTheme_Dark_Dialog);
                        searchAlert.setIndeterminate(true);
                        searchAlert.setCancelable(false);
                        searchAlert.setMessage(getString(R.string.search));
                        searchAlert.show();

                        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                        // The receiver is registered before discovery starts so that neither
                        // ACTION_FOUND nor ACTION_DISCOVERY_FINISHED is missed. It is unregistered
                        // when no device is found, or by the pick or the cancel of
                        // connectionThreadSPPMode.
                        registerReceiver(broadcastReceiver, filter);

                        // Both parallel lists are cleared together, so their indexes stay aligned
                        // for the new scan.
                        listItems.clear();
                        devicesSignal.clear();
                        startSPPscan();
                    }
                });

        alertDialog.create();
        alertDialog.show();
    }

    /**
     * Called by the receiver when discovery ends with at least one device found. It shows the scan
     * results with the closest device preselected, and its two buttons are where the receiver
     * registered for the scan gets unregistered.
     */
    private void connectionThreadSPPMode(String macAddress, String deviceName, int[] sameDeviceCount, String[] title, int closetDeviceIndex) {
        if (searchAlert != null) {
            searchAlert.dismiss();
        }

        Log.d("BaseActivity", "connectionThreadSPPMode - macAddress: " + macAddress);
        Log.d("BaseActivity", "connectionThreadSPPMode - deviceName: " + deviceName);

        Log.d("BaseActivity", "connectionThreadSPPMode - listItems.size " + listItems.size());
        Log.d("BaseActivity", "connectionThreadSPPMode - closetDeviceIndex " + closetDeviceIndex);

        baseAdapter.clear();
        // Rows here have no space before the newline ("name\nMAC"). Tapping row j reads
        // listItems.get(j), which works because cs was built from listItems in the same order.
        CharSequence[] cs = listItems.toArray(new CharSequence[listItems.size()]);
        baseAdapter.addAll(listItems);

        dialogViewDevices = View.inflate(BaseActivity.this, R.layout.alert_list_devices_names, null);
        lvDevices = (ListView) dialogViewDevices.findViewById(R.id.list_devices_names);
        lvDevices.setAdapter(baseAdapter);

        if (listItems.size() > 1) {
            title[0] = getResources().getString(R.string.found_many_new_devices);
        } else {
            title[0] = getResources().getString(R.string.found_one_new_device);
        }

        LayoutInflater flater = getLayoutInflater();
        View headerView = flater.inflate(R.layout.custom_alert_title, null);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(BaseActivity.this)
                .setCustomTitle(headerView).setCancelable(false)
                .setSingleChoiceItems(cs, closetDeviceIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int j) {

                        String selectedItem = listItems.get(j).toString();
                        String newMacAddress = selectedItem.substring(selectedItem.indexOf("\n") + 1).trim();
                        String nameDevice = selectedItem.substring(0, selectedItem.indexOf("\n")).trim();

                        // Same rule as in showPairedDevices: a different device asks for
                        // confirmation, the same one changes nothing, and with no saved device the
                        // pick is saved directly.
                        if (macAddress != null && !macAddress.equals("")) {
                            Log.d("BaseActivity", "connectionThreadSPPMode - newMacAddress " + newMacAddress);
                            if (!newMacAddress.equals(macAddress)) {
                                confirmChangeDevice(newMacAddress, nameDevice, () -> {

                                }, null);
                            }
                        } else {
                            PreferencesHelper.save(getApplicationContext(), "macAddress", newMacAddress);
                            PreferencesHelper.save(getApplicationContext(), "deviceName", nameDevice);
                        }

                        // Picking a device ends the scan session, so the receiver is released
                        // here, as the cancel button below also does.
                        unregisterReceiver(broadcastReceiver);
                        dialogInterface.dismiss();
                    }
                }).setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        unregisterReceiver(broadcastReceiver);
                        dialogInterface.dismiss();
                    }
                });

        alertDialog.create();
        alertDialog.show();
    }

    /**
     * The chosen type is written to "deviceType" only on the positive button. For "1", the list of
     * bonded devices follows. The negative button saves nothing, but it does not undo a service
     * start or an observable emission that came before this dialog.
     */
    private void confirmDeviceType(String type) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(BaseActivity.this)
                .setTitle(getResources().getString(R.string.confirm_choice))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.confirm_choice), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        PreferencesHelper.save(getApplicationContext(), "deviceType", type);
                        dialogInterface.dismiss();
                        if (type.equals("1")) {
                            showPairedDevices();
                        }
                    }
                })
                .setNegativeButton(getResources().getString(R.string.confirm_msg1_close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).setMessage(getResources().getString(R.string.confirm_msg2));


        alertDialog.create();
        alertDialog.show();
    }

    BluetoothGatt bluetoothGatt;


    /**
     * Forces the GATT services cache to be reloaded through the hidden 'refresh' method.
     */
    public void refreshDeviceCache(BluetoothGatt gatt) {
        // getMethod throws NoSuchMethodException when there is no public "refresh" method. That
        // exception and any failure from invoke are caught and logged, not rethrown.
        try {
            Method refreshMethod = gatt.getClass().getMethod("refresh");
            if (refreshMethod != null) {
                refreshMethod.invoke(gatt);
            }
        } catch (Exception e) {
            Log.e("BaseActivity", "Exception refreshing BT cache: " + e.toString());
        }
    }

    /**
     * Unlike confirmChangeDevice, this writes no preferences. On "yes", the saved mode "1" leads
     * to a dialog asking the user to pair in the system settings, and any other non-empty mode
     * disconnects all devices through BleActivity. With no saved mode, "yes" does nothing.
     */
    public void showChangeDevice(String macAddress, String deviceName) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.change_dv_alrt_title)
                .setMessage(R.string.change_dv_alrt_text)
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String mMode = PreferencesHelper.get(getApplicationContext(), "deviceType");
                        if (mMode != null && !mMode.equals("")) {
                            if (mMode.equals("1")) {
                                // The click already arrives on the main thread, so runOnUiThread
                                // runs the block at once rather than posting it.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialog.Builder pairDialog = new AlertDialog.Builder(BaseActivity.this)
                                                .setCancelable(false)
                                                .setTitle("Pair your device")
                                                .setMessage("You need to pair your device in order to continue")
                                                .setPositiveButton(getResources().getString(R.string.pair_your_device), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        dialogInterface.dismiss();
                                                        // Bluetooth is switched off before the settings
                                                        // screen opens and switched on again as soon as
                                                        // startActivity returns, which does not wait for the
                                                        // user to leave that screen.
                                                        if (bluetoothAdapter.isEnabled()) {
                                                            bluetoothAdapter.disable();
                                                        }
                                                        Intent bluetoothSettingsIntent = new Intent();
                                                        bluetoothSettingsIntent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                                                        startActivity(bluetoothSettingsIntent);

                                                        if (!bluetoothAdapter.isEnabled()) {
                                                            bluetoothAdapter.enable();
                                                        }
                                                    }
                                                })
                                                .setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        dialogInterface.dismiss();
                                                    }
                                                });

                                        pairDialog.create();
                                        pairDialog.show();
                                    }
                                });

                            } else {
                                BleActivity.disconnectFromAll();
                            }
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // Display the alert dialog on app interface
        alertDialog.create();
        alertDialog.show();
    }

    /**
     * On "yes", the new MAC and name are saved, the BLE scan is stopped, and callback runs if it
     * is not null. On "no", callbackNo runs if it is not null. Both callers in this class pass an
     * empty callback and a null callbackNo.
     */
    public void confirmChangeDevice(String newMacAddress, String deviceName, @Nullable Func callback, @Nullable Func callbackNo) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.change_dv_alrt_title)
                .setMessage(R.string.change_dv_alrt_text)
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        PreferencesHelper.save(getApplicationContext(), "macAddress", newMacAddress);
                        PreferencesHelper.save(getApplicationContext(), "deviceName", deviceName);

                        BleActivity.stopScan();
                        if (callback != null) {
                            callback.call();
                        }


                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (callbackNo != null)
                            callbackNo.call();
                    }
                });
        // Display the alert dialog on app interface
        alertDialog.create();
        alertDialog.show();
    }

    /**
     * Requests app permissions.
     */
    public void requestAppPermissionsSSP() {
        // The request is kept in permissionRequest so the rationale dialog can start it again.
        // When both location permissions are granted, discoverDevices runs. A denial shows
        // showPermDeniedDialog. Code 42 is used both here and on the retry.
        permissionRequest =
                PermissionsUtils.with(this)
                        .request(
                                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
                        .onPermDenied(this::showPermDeniedDialog)
                        .onRequestRationale(request -> showLocationPermissionRationaleDialog())
                        .onAllPermGranted(
                                this::discoverDevices
                        )
                        .startRequest(42);
    }

    /**
     * The dialog cannot be cancelled, so the user has to choose. OK opens this app's details page
     * in system settings with request code 43, so the permission can be granted there. Exit
     * finishes this activity.
     */
    private void showPermDeniedDialog() {
        android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(this, R.style.DialogTheme);

        alertDialog.setMessage(getResources().getString(R.string.permission_denied_alert));
        alertDialog.setPositiveButton(getResources().getString(R.string.permission_denied_alert_ok), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dlg, int which) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                Uri uri = Uri.fromParts("package", BaseActivity.this.getPackageName(), null);

                intent.setData(uri);

                BaseActivity.this.startActivityForResult(intent, 43);
            }
        });

        alertDialog.setNegativeButton(getResources().getString(R.string.permission_denied_alert_exit), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dlg, int which) {
                finish();
            }
        });

        alertDialog.setCancelable(false);

        alertDialog.create().show();
    }

    /**
     * OK restarts the stored permission request. Cancel only closes the dialog, so in that case
     * discovery is never started.
     */
    private void showLocationPermissionRationaleDialog() {
        android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(this, R.style.DialogTheme);

        alertDialog.setMessage(getResources().getString(R.string.permission_denied_alert));
        alertDialog.setPositiveButton(getResources().getString(R.string.permission_denied_alert_ok), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dlg, int which) {
                PermissionsUtils.PermissionRequest requester = permissionRequest;
                if (requester != null) {
                    requester.startRequest(42);
                }
            }
        });

        alertDialog.setNegativeButton(R.string.Cancel, null);
        alertDialog.setCancelable(false);

        alertDialog.create().show();
    }

    /**
     * Only the GPS provider is checked. With network location on but GPS off, this still returns
     * false.
     */
    public boolean isGPSEnabled(Context mContext) {
        LocationManager locationManager = (LocationManager)
                mContext.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * The chain runs only when GPS is off; with GPS on, no permission is checked here. Each step
     * asks for its own permission, or, if that one is already granted, moves on to the next:
     * coarse, then fine, then storage. Once a request is issued the chain stops, because nothing
     * here continues it after the user answers.
     */
    public void checkForNecessaryPermissionsAndLaunchWhenReady() {
        Log.d("BaseActivity", "checkForNecessaryPermissionsAndLaunchWhenReady 0");
        if (!isGPSEnabled(getApplicationContext())) {
            Log.d("BaseActivity", "checkForNecessaryPermissionsAndLaunchWhenReady 01");
            checkCoarseLocationPermission();
        }
    }

    public void checkCoarseLocationPermission() {
        Log.d("BaseActivity", "checkForNecessaryPermissionsAndLaunchWhenReady 11");
        // The location settings screen is opened and the coarse permission is requested in the
        // same step, as onCreate does.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.d("BaseActivity", "checkForNecessaryPermissionsAndLaunchWhenReady 12");
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
        } else {
            Log.d("BaseActivity", "checkForNecessaryPermissionsAndLaunchWhenReady 13");
            checkFineLocationPermission();
        }
    }

    public void checkFineLocationPermission() {
        Log.d("BaseActivity", "checkForNecessaryPermissionsAndLaunchWhenReady 21");
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.d("BaseActivity", "checkForNecessaryPermissionsAndLaunchWhenReady 22");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_FINE_LOCATION);
        } else {
            Log.d("BaseActivity", "checkForNecessaryPermissionsAndLaunchWhenReady 23");
            checkWriteExternalStoragePermission();
        }
    }

    public void checkWriteExternalStoragePermission() {
        Log.d("BaseActivity", "checkForNecessaryPermissionsAndLaunchWhenReady 31");
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.d("BaseActivity", "checkForNecessaryPermissionsAndLaunchWhenReady 32");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
        } else {
            Log.d("BaseActivity", "checkForNecessaryPermissionsAndLaunchWhenReady 33");
        }
    }

    private int selectedDevice;
    /**
     * Holds 0, 1 or -1 as set by selectDeviceType.
     */
    private int selectedCxnMode;

    /**
     * Unlike selectDeviceType, this saves deviceType as soon as a mode is tapped. showDeviceTypeSaved
     * then offers only a close button.
     */
    public void showModeChoiceAlert() {
        final Dialog dialog = new Dialog(BaseActivity.this, R.style.Dialog);

        dialog.setTitle(getResources().getString(R.string.choose_mode));
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.device_types_dialog);

        final View ble_layout = dialog.findViewById(R.id.bleLayout);
        final View spp_layout = dialog.findViewById(R.id.sppLayout);
        ble_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The BLE choice is saved and the service is started. Only the SPP handler below
                // also emits on deviceTypeObservable.
                PreferencesHelper.save(getApplicationContext(), "deviceType", "0");
                BioManagerBleService.startService(getApplicationContext());
                showDeviceTypeSaved();
            }
        });

        spp_layout.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              dialog.dismiss();
                                              PreferencesHelper.save(getApplicationContext(), "deviceType", "1");
                                              BiodyManagerApplication.deviceTypeObservable.onNext("1");
                                              showDeviceTypeSaved();
                                          }
                                      }
        );

        dialog.show();
    }

    /**
     * Only a close button is offered, because the mode has already been saved by the time this
     * appears.
     */
    public void showDeviceTypeSaved() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(BaseActivity.this)
                .setTitle(getResources().getString(R.string.confirm_choice))
                .setCancelable(false)
                .setNegativeButton(getResources().getString(R.string.confirm_msg1_close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).setMessage(getResources().getString(R.string.confirm_msg1));

        alertDialog.create();
        alertDialog.show();
    }

    /**
     * Discover Bluetooth devices.
     */
    protected void discoverDevices() {
        Log.d("BaseActivity", "discoverDevices CALLED");
        // startDiscovery returns immediately. Found devices arrive at broadcastReceiver as
        // ACTION_FOUND intents, followed by one ACTION_DISCOVERY_FINISHED. A false result only
        // shows the failure snackbar.
        boolean success = bluetoothAdapter.startDiscovery();
        if (success) {
            // The snackbar is anchored to the window's root content view, so it works in any
            // subclass layout.
            Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), R.string.Discovering, Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarBlack));
            snackbar.show();
        } else {
            Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), R.string.Discovery_failed, Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarBlack));
            snackbar.show();
        }
    }

    /**
     * Makes the device discoverable.
     */
    protected void makeDiscoverable() {
        // Make discoverable
        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        // The system shows its own prompt. The intent is started with startActivity rather than
        // startActivityForResult, so the user's answer is not seen here.
        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, DISCOVERABLE_DURATION);
        startActivity(discoverableIntent);
    }

    /**
     * Holds RSSI magnitudes at the same indexes as the matching entries in listItems.
     */
    private List<Integer> devicesSignal = new ArrayList<>();
    /**
     * Passed by value into containsAddress and listContainsDevice, so the counting done there
     * never changes this field, which stays 0.
     */
    public int sameDevice = 0;
    /**
     * Lives for the activity's lifetime and is registered anew before each scan. title and
     * sameDeviceCount belong to the receiver and are handed on to connectionThreadSPPMode.
     */
    public final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        final String[] title = new String[1];
        int[] sameDeviceCount = {0};

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // If any device was found, the pick list opens and the receiver stays registered until
            // one of that dialog's buttons is pressed. If none was found, the spinner closes and
            // the receiver is unregistered right away.
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

                if (devicesSignal.size() != 0) {
                    Log.d(TAG, "There was at least one device detected! ");
                    String macAddress = PreferencesHelper.get(getApplicationContext(), "macAddress");
                    String deviceName = PreferencesHelper.get(getApplicationContext(), "deviceName");

                    // The smallest absolute RSSI marks the closest device
                    closetDeviceIndex = devicesSignal.indexOf(Collections.min(devicesSignal));
                    Log.e(TAG, "closetDeviceIndex: " + String.valueOf(closetDeviceIndex));
                    // For example, devicesSignal [70, 55, 81] gives the minimum 55 at index 1, so
                    // the second row is preselected. If values tie, indexOf returns the first of
                    // them.
                    connectionThreadSPPMode(macAddress, deviceName, sameDeviceCount, title, closetDeviceIndex);
                } else {
                    if (searchAlert != null) {
                        searchAlert.dismiss();
                    }
                    unregisterReceiver(this);
                    Log.d(TAG, "No device was found!");
                }
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Discovery has found a device. Get the BluetoothDevice
                // object and its info from the Intent.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                String[] details = new String[1];


                // Devices that report no name, or a name not starting with "BIA", are ignored.
                if (device.getName() != null && device.getName().startsWith("BIA")) {

                    // When the intent carries no RSSI, Short.MIN_VALUE is used. Math.abs widens it
                    // to an int and gives 32768, so such a device ranks as the farthest.
                    final short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);

                    Log.e(TAG, "RSSI: " + rssi);

                    // When baseDetectedDevicesSSP is empty, the device goes into all three lists
                    // without any duplicate check. Otherwise two separate checks apply.
                    if (baseDetectedDevicesSSP.size() != 0) {

                        // The address check gates only baseDetectedDevicesSSP and baseAdapter. The
                        // name-plus-address check below gates listItems and devicesSignal, so a
                        // device reported several times in one scan is added once to each.
                        if (!containsAddress(baseDetectedDevicesSSP, device.getAddress(), sameDevice)) {
                            details[0] = device.getAddress();
                            baseDetectedDevicesSSP.add(details);
                            baseAdapter.add(device.getName() + "\n" + device.getAddress());
                        }

                        if (!listContainsDevice(listItems, device.getName(), device.getAddress(), sameDevice)) {
                            listItems.add(device.getName() + "\n" + device.getAddress());
                            // The value is inserted at the index listItems just gave the new
                            // entry, so devicesSignal stays parallel to listItems. listContainsDevice has
                            // ruled out a duplicate, so indexOf finds the entry just appended. The
                            // RSSI is stored as a positive magnitude: -62 becomes 62.
                            devicesSignal.add(listItems.indexOf(device.getName() + "\n" + device.getAddress()), Math.abs(rssi));
                        }

                    } else {
                        details[0] = device.getAddress();
                        baseDetectedDevicesSSP.add(details);
                        baseAdapter.add(device.getName() + "\n" + device.getAddress());

                        listItems.add(device.getName() + "\n" + device.getAddress());
                        // Appended at the index listItems gave the new entry, which keeps the two
                        // lists parallel, as in the branch above.
                        devicesSignal.add(listItems.indexOf(device.getName() + "\n" + device.getAddress()), Math.abs(rssi));
                    }
                }
            }
        }
    };

    /**
     * Only logs the address and name of each LE scan result. Nothing is stored.
     */
    public BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        @SuppressLint("NewApi")
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Log.e("mLeScanCallback", device.getAddress() + " : " + device.getName());
        }
    };

    private final String TAG = "BaseActivity";

    /**
     * Compares element 0 of each stored array with the address and counts the matches on the local
     * copy of sameDevice. For example, a call with 0 and one matching entry returns true. A call
     * with a positive sameDevice returns true even when nothing matches.
     */
    public boolean containsAddress(List<String[]> baseDetectedDevicesSSP, String address, int sameDevice) {
        Log.d(TAG, "sameDevice--contains " + sameDevice);

        for (String[] deviceDetails : baseDetectedDevicesSSP) {
            if (deviceDetails[0].equals(address)) {
                sameDevice++;
            }
        }

        return sameDevice > 0;
    }

    /**
     * Matches on the exact string "name\naddress", so the same MAC with a different reported name
     * counts as a different entry.
     */
    public boolean listContainsDevice(List<String> listItems, String name, String address, int sameDevice) {
        Log.d(TAG, "sameDevice--contains2 " + sameDevice);

        String title = name + "\n" + address;
        for (String deviceDetails : listItems) {
            if (deviceDetails.equals(title)) {
                sameDevice++;
            }
        }
        return sameDevice > 0;
    }

    /**
     * Same matching rule as listContainsDevice, applied to the items of an adapter.
     */
    public boolean adapterContainsDevice(ArrayAdapter adapter, String name, String address, int sameDevice) {
        // Each adapter item is compared with the title through equals, and one match is enough for
        // true.
        String title = name + "\n" + address;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).equals(title)) {
                sameDevice++;
            }
        }
        return sameDevice > 0;
    }

    /**
     * Returns true only when there is an active network and it reports itself connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Sends offline data in three phases. The two measurement files (emailUser + ".json" and
     * emailUser + "rafale.json") are posted record by record. Then each new patient from emailUser
     * + "newpatient.json" is posted as JSON. It must be executed with the bearer token as the
     * first argument. onPostExecute deletes the files for each phase that ended with 200.
     */
    public class AsyncOfflines extends AsyncTask<String, Void, Void> {
        String language = "en";
        /**
         * responseCode covers both measurement phases and responseCodenp covers the patient phase.
         * 0 means no request of that kind was made.
         */
        int responseCode, responseCodenp;
        String responseStr, responseStrnp;
        boolean status;
        ProgressDialog progressDialog;
        String token;
        private Context context;
        String emailUser;

        public AsyncOfflines(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(context,
                    R.style.AppTheme_Dark_Dialog);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(context.getString(R.string.Synchronizing));
            progressDialog.show();
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected Void doInBackground(String... params) {
            emailUser = PreferencesHelper.get(context, "emailUser");
            String jsonString = JsonFileHelper.getData(context, emailUser + ".json");
            String idPatient, namePatient, weightPatient, dataReceived, deviceDate;

            // An empty saved language falls back to the device locale. "el" is then replaced by
            // "gr" before it is inserted into the request path.
            language = PreferencesHelper.get(context, "language");
            if (language.equals(""))
                language = Locale.getDefault().getLanguage();

            if (language.equals("el")) {
                language = "gr";
            }

            // A missing file skips this phase, and responseCode stays 0.
            if (jsonString != null) {
                try {

                    JSONArray jsonArray = new JSONArray(jsonString);

                    // Each record is posted on its own. A failed request or body is caught per
                    // record and the loop goes on. responseCode keeps the first failure (a code
                    // other than 200, or -1 for a request that threw), so a later 200 cannot hide it.
                    for (int i = 0; i < (jsonArray.length()); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        // These reads come before the per-record try. A record missing any key
                        // throws JSONException into the outer catch, which ends the loop for the
                        // rest of this file without changing responseCode.
                        idPatient = jsonObject.getString("idPatient");
                        namePatient = jsonObject.getString("namePatient");
                        final String z5, a5, z20, a20, z50, a50, z100, a100, z200, a200;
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
                        weightPatient = jsonObject.getString("weightPatient");
                        dataReceived = jsonObject.getString("databx");
                        if (!idPatient.equals(null) && !namePatient.equals(null)) {

                            HttpClient client = new DefaultHttpClient();
                            String url = String.format("https://service.example/%s/api/v1/newMeasurement", language);
                            HttpPost post = new HttpPost(url);

                            try {
                                List<NameValuePair> nameValuePairs = new ArrayList<>();

                                nameValuePairs.add(new BasicNameValuePair("patientId", idPatient));
                                nameValuePairs.add(new BasicNameValuePair("patientName", namePatient));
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
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                // The date sent is the current clock time at upload, in the
                                // default time zone, not a time stored with the record.
                                deviceDate = simpleDateFormat.format(calendar.getTime());
                                nameValuePairs.add(new BasicNameValuePair("deviceDate", deviceDate));
                                nameValuePairs.add(new BasicNameValuePair("weight", weightPatient));
                                nameValuePairs.add(new BasicNameValuePair("appName", "BiodyManagerAndroid"));
                                nameValuePairs.add(new BasicNameValuePair("appVersion", "2.1.2"));
                                nameValuePairs.add(new BasicNameValuePair("dataReceived", dataReceived));

                                HttpEntity requestEntity = new UrlEncodedFormEntity(
                                        nameValuePairs, HTTP.UTF_8);
                                post.setEntity(requestEntity);

                                // Every request carries the token from the first execute argument
                                // as a Bearer authorization.
                                token = params[0];
                                post.setHeader("Authorization", "Bearer "
                                        + token);
                                // Each phase sends its own value in this header: "OfflineAsynch",
                                // "RafaleMesure" or "NewPatient".
                                post.setHeader("BX-Application", "OfflineAsynch");


                                HttpResponse response = client.execute(post);

                                int code = response.getStatusLine().getStatusCode();
                                // For example, codes 200, 500 and 200 in that order leave
                                // responseCode at 500. The second code replaces 200, and after
                                // that the test is false, so the third code is ignored.
                                if (responseCode == 0 || responseCode == 200) responseCode = code;

                                HttpEntity httpEntity = response.getEntity();
                                // Reads the whole response body into a string, which also consumes
                                // the entity.
                                responseStr = EntityUtils.toString(httpEntity);

                                // The status code has already been recorded at this point. A body
                                // that Gson cannot map to Measurement throws into the per-record
                                // catch, which counts the record as not sent.
                                Measurement measurement = new Gson().fromJson(responseStr, Measurement.class);
                                status = measurement.isStatus();

                            } catch (Exception e) {
                                e.printStackTrace();
                                if (responseCode == 0 || responseCode == 200) responseCode = -1;
                            }
                        }
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // This loop writes the same responseCode and responseStr fields. After both files are
            // processed, responseCode is 200 only when every measurement request sent from either
            // file answered 200.
            String fileContentRafale = JsonFileHelper.getData(context, emailUser + "rafale.json");
            if (fileContentRafale != null) {
                try {
                    JSONArray jsonArray = new JSONArray(fileContentRafale);

                    for (int i = 0; i < (jsonArray.length()); i++) {
                        JSONObject json_data = jsonArray.getJSONObject(i);
                        // The value is discarded, but getString still requires every rafale record
                        // to have an "idPatient" key.
                        json_data.getString("idPatient");
                        namePatient = json_data.getString("namePatient");
                        final String groupName = json_data.getString("groupName");
                        final String z5 = json_data.getString("z5");
                        final String a5 = json_data.getString("a5");
                        final String z20 = json_data.getString("z20");
                        final String a20 = json_data.getString("a20");
                        final String z50 = json_data.getString("z50");
                        final String a50 = json_data.getString("a50");
                        final String z100 = json_data.getString("z100");
                        final String a100 = json_data.getString("a100");
                        final String z200 = json_data.getString("z200");
                        final String a200 = json_data.getString("a200");
                        weightPatient = json_data.getString("weightPatient");
                        dataReceived = json_data.getString("databx");

                        // A record with an empty patient name is skipped without sending and
                        // without affecting responseCode.
                        if (!namePatient.equals(null) && !namePatient.equals("")) {

                            HttpClient client = new DefaultHttpClient();
                            String url = String.format("https://service.example/%s/api/v1/newMeasurement", language);
                            HttpPost post = new HttpPost(url);
                            try {
                                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                                nameValuePairs.add(new BasicNameValuePair("patientName", namePatient));
                                // Rafale records send groupName and no patientId.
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
                                Calendar calendar = Calendar.getInstance();
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                deviceDate = simpleDateFormat.format(calendar.getTime());
                                nameValuePairs.add(new BasicNameValuePair("deviceDate", deviceDate));
                                nameValuePairs.add(new BasicNameValuePair("weight", weightPatient));
                                nameValuePairs.add(new BasicNameValuePair("appName", "BiodyManagerAndroid"));
                                nameValuePairs.add(new BasicNameValuePair("appVersion", "2.1.2"));
                                nameValuePairs.add(new BasicNameValuePair("dataReceived", dataReceived));


                                HttpEntity requestEntity = new UrlEncodedFormEntity(
                                        nameValuePairs, HTTP.UTF_8);
                                post.setEntity(requestEntity);

                                token = params[0];
                                post.setHeader("Authorization", "Bearer "
                                        + token);

                                post.setHeader("BX-Application",
                                        "RafaleMesure");


                                HttpResponse response = client.execute(post);

                                int code = response.getStatusLine().getStatusCode();
                                if (responseCode == 0 || responseCode == 200) responseCode = code;

                                HttpEntity httpEntity = response.getEntity();
                                responseStr = EntityUtils.toString(httpEntity);

                            } catch (Exception e) {
                                e.printStackTrace();
                                if (responseCode == 0 || responseCode == 200) responseCode = -1;
                            }
                        }

                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // The email and language are read again with the same fallback and "el" mapping as at
            // the start.
            emailUser = PreferencesHelper.get(context, "emailUser");
            jsonString = JsonFileHelper.getData(context, emailUser + "newpatient.json");

            language = PreferencesHelper.get(context, "language");
            if (language.equals(""))
                language = Locale.getDefault().getLanguage();

            if (language.equals("el")) {
                language = "gr";
            }

            // The URL is built once and used for every patient in the file.
            String url = String.format("https://service.example/%s/api/v1/newPatient", language);

            if (jsonString != null) {

                try {
                    JSONArray jsonArray = new JSONArray(jsonString);

                    // This loop has no per-record try. Any failure, network errors included, stops
                    // the remaining patients from being sent and marks the phase failed (-1).
                    // responseCodenp keeps the first code other than 200.
                    for (int i = 0; i < (jsonArray.length()); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // Each patient object is sent unchanged as the JSON body, with
                        // Content-Type set to match.
                        String jsonStringPatient = jsonObject.toString();

                        HttpClient client = new DefaultHttpClient();

                        HttpPost post = new HttpPost(url);

                        HttpEntity se = new StringEntity(jsonStringPatient, HTTP.UTF_8);

                        post.setEntity(se);

                        token = params[0];
                        post.setHeader("Authorization", "Bearer "
                                + token);
                        post.setHeader("BX-Application", "NewPatient");
                        post.setHeader("Content-Type", "application/json");

                        HttpResponse response = client.execute(post);

                        int code = response.getStatusLine().getStatusCode();
                        if (responseCodenp == 0 || responseCodenp == 200) responseCodenp = code;

                        HttpEntity httpEntity = response.getEntity();
                        responseStrnp = EntityUtils.toString(httpEntity);

                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (responseCodenp == 0 || responseCodenp == 200) responseCodenp = -1;
                }

            }
            // Results reach onPostExecute through the task's fields, not through this return
            // value.
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            // invalidateOptionsMenu here is the enclosing BaseActivity's, since AsyncOfflines is
            // an inner class.
            progressDialog.dismiss();
            invalidateOptionsMenu();

            // A file is deleted only when its phase ended with 200. A phase with no file keeps
            // code 0, not 200. So if the measurement files exist and all answer 200 but there is
            // no newpatient file, the second branch runs: the two measurement files are deleted
            // and the success toast shows. When neither code is 200, nothing is deleted and the
            // files stay for the next sync.
            if (responseCode == 200 && responseCodenp == 200) {

                Toast.makeText(context, context.getString(R.string.Sync_Success), Toast.LENGTH_LONG).show();
                emailUser = PreferencesHelper.get(context, "emailUser");
                FileHelper.deleteFile(context, emailUser + ".json");
                FileHelper.deleteFile(context, emailUser + "rafale.json");
                FileHelper.deleteFile(context, emailUser + "newpatient.json");

            } else if (responseCode == 200 && responseCodenp != 200) {

                FileHelper.deleteFile(context, emailUser + ".json");
                FileHelper.deleteFile(context, emailUser + "rafale.json");

            } else if (responseCode != 200 && responseCodenp == 200) {

                FileHelper.deleteFile(context, emailUser + "newpatient.json");

            }
            if (responseCode == 200 && responseCodenp != 200) {
                Toast.makeText(context, context.getString(R.string.Sync_Success), Toast.LENGTH_LONG).show();
            }
            if (responseCodenp == 200 && responseCode != 200) {
                Toast.makeText(context, context.getString(R.string.Sync_Success), Toast.LENGTH_LONG).show();
            }
            // 401 and 500 are checked separately, so both can fire. Each one opens LoginActivity
            // and shows its own toast.
            if (responseCode == 401 || responseCodenp == 401) {
                Intent intent = new Intent(context, LoginActivity.class);
                context.startActivity(intent);
                Toast.makeText(context, context.getString(R.string.Sync_failed) + " " + context.getString(R.string.connectplz), Toast.LENGTH_LONG).show();

            }
            if (responseCode == 500 || responseCodenp == 500) {
                Intent intent = new Intent(context, LoginActivity.class);
                context.startActivity(intent);
                Toast.makeText(context, context.getString(R.string.internal_error), Toast.LENGTH_LONG).show();

            }
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        PreferencesHelper.get(getApplicationContext(), "deviceType");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Sets the default locale and updates the base context's resource configuration. From API 17
     * on, it also sets the layout direction for the locale. The activity is not recreated here, so
     * views already inflated keep their current text until they are built again.
     */
    public void restartInLocaleLastConf(Locale locale) {
        Locale.setDefault(locale);
        Resources resources = getBaseContext().getResources();
        Configuration configuration = resources.getConfiguration();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale);
            configuration.setLayoutDirection(locale);
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        } else {
            configuration.locale = locale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
    }
}
