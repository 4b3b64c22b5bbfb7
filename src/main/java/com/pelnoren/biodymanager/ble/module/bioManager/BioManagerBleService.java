/*
 * Runs an Android service that scans for, connects to and reads one measuring device over
 * Bluetooth LE, using the RxAndroidBle-based BleService base class. Scan results, scan errors and
 * connection states are republished through subjects, which bound clients reach through the
 * Binder. notifyBMDeviceCharacteristic subscribes to notifications on one characteristic and
 * collects eleven 16-bit values into mesurementNt, using the shared static counter notifyTime. It
 * then decodes them into a DeviceCharacteristic and copies the results into static BleActivity
 * fields. After a full reading it calls the callback, tears down the GATT connection and toggles
 * the Bluetooth adapter off and on; a disconnect resets the counter and drops pending
 * notifications.
 */
package com.pelnoren.biodymanager.ble.module.bioManager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.pelnoren.biodymanager.BluetoothActivity;
import com.pelnoren.biodymanager.DetailsActivity;
import com.pelnoren.biodymanager.DetailsNewPatient;
import com.pelnoren.biodymanager.PatientFormActivity;
import com.pelnoren.biodymanager.RafalebActivity;
import com.pelnoren.biodymanager.WeightActivity;
import com.pelnoren.biodymanager.ble.exception.BleScanOperationException;
import com.pelnoren.biodymanager.ble.model.BleScanResult;
import com.pelnoren.biodymanager.ble.model.biodyManagerDevices.BioManagerDevice;
import com.pelnoren.biodymanager.ble.model.characteristic.biomanager.DeviceCharacteristic;
import com.pelnoren.biodymanager.ble.module.base.BleService;
import com.pelnoren.biodymanager.ble.module.callback.Func;
import com.pelnoren.biodymanager.ble.ui.BleActivity;
import com.pelnoren.biodymanager.ble.utils.BMConstants;
import com.pelnoren.biodymanager.ui.BaseActivity;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;

import java.lang.reflect.Method;

import rx.Observable;
import rx.Scheduler;
import rx.Subscription;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

public class BioManagerBleService extends BleService {
  BluetoothGatt bluetoothGatt;
  /**
   * Holds one 16-bit value per notification in slots 0 to 10. It is reused for every reading and
   * rearranged in place once all eleven values have arrived.
   */
  int[] mesurementNt=new int[11];
  private static final String TAG = "BioManagerBleService";
    /**
     * Gate for notifyBMDeviceCharacteristic: a call subscribes only when this is true, and it
     * clears the flag, so the flag has to be set to true again before the next subscription can
     * start.
     */
    public static boolean callNotifOnce;
    /**
     * Which slot the next notification fills, from 0 to 11. It is static, so the count carries
     * over between subscriptions until it is reset to 0 after the eleventh value or a disconnect.
     */
    public static int notifyTime;

    private BioManagerDevice bmDevice;

  private CompositeSubscription characteristicSubscription = new CompositeSubscription();

  private PublishSubject<BleScanResult> scanResultSubject = PublishSubject.create();
  private PublishSubject<BleScanOperationException> scanExceptionSubject = PublishSubject.create();

  /**
   * Starts at DISCONNECTED and, as a BehaviorSubject, hands each new subscriber the latest state
   * at once.
   */
  private BehaviorSubject<RxBleConnection.RxBleConnectionState> connectionStateSubject =
      BehaviorSubject.create(RxBleConnection.RxBleConnectionState.DISCONNECTED);

  private BehaviorSubject<DeviceCharacteristic> bioManagerDeviceSubject =
      BehaviorSubject.create();

  /**
   * On Android O and later the service is started as a foreground service, and on older versions
   * with startService. In both cases an IllegalStateException from the platform is logged and the
   * start is skipped.
   */
  public static void startService(Context context) {
    Log.d(TAG, "startService");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      try{
          context.startForegroundService(getIntent(context));
      }catch (IllegalStateException e){
          Log.e(TAG,"Cannot run this service Exception "+e.getMessage());
      }
    } else {
        try{
            context.startService(getIntent(context));
        }catch (IllegalStateException e){
            Log.e(TAG,"Cannot run this service Exception "+e.getMessage());
        }

    }
  }

  public static Intent getIntent(Context context) {
    return new Intent(context, BioManagerBleService.class);
  }

  /**
   * On Android O and later this only calls stopForeground(true), which drops the foreground state
   * and its notification without calling stopService. Older versions stop the service through the
   * context.
   */
  public void stopService(Context context) {
    Log.e(TAG,"STOP service");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      stopForeground(true);
    } else {
      context.stopService(getIntent(context));
    }
  }

  @Override public void onCreate() {
    super.onCreate();
      try {
          // If injection throws, the error is only logged and the service goes on without its
          // injected RxBleClient and BluetoothAdapter.
          serviceComponent.inject(this);
      } catch (Exception e) {
          Log.e(TAG, "Service component Exception: " + e.getMessage());
      }
  }

  @Override public void onDestroy() {
    super.onDestroy();
    Log.e(TAG,"onDestroy - "+TAG);
    stopService(getApplicationContext());
  }

  @NonNull @Override protected String getDeviceName() {
    // Requires an earlier onDeviceConnected call, since bmDevice starts as null and is assigned
    // only there.
    return bmDevice.getDevice().getName();
  }

  @NonNull @Override public Integer getRequiredDevicesNumber() {
    return 1;
  }

  @Override public void startScan() {
      // Scanning starts only while at least one of the listed activities reports itself active
      // through its static flag; otherwise the call does nothing. Each result and each scan error
      // is forwarded to its subject.
      if (BaseActivity.isBaseAct||DetailsActivity.isDetailsAct||BluetoothActivity.isBluetoothAct||WeightActivity.isWeightAct
              ||DetailsNewPatient.isDetailsNewPatieAct||PatientFormActivity.isPatientFormAct||RafalebActivity.isRafalebAct)
      startScanBleDevices(result -> scanResultSubject.onNext(result),
              e -> scanExceptionSubject.onNext(e));

  }

  @Override public void stopScan() {
    Log.d(TAG,"stopeScan");
    scanResultSubject.unsubscribeOn(new Scheduler() {
      @Override public Worker createWorker() {
        return null;
      }
    });

    connectionStateSubject.unsubscribeOn(new Scheduler() {
      @Override public Worker createWorker() {
        return null;
      }
    });

    bioManagerDeviceSubject.unsubscribeOn(new Scheduler() {
      @Override public Worker createWorker() {
        return null;
      }
    });
    stopScanBleDevices();
  }

  @Override protected void onDeviceConnectionStateChanged(RxBleDevice device,
      RxBleConnection.RxBleConnectionState state) {
    Log.e(TAG,"TTTTTTT - ConnectionStateChanged: " + state);
    // On a disconnect, pending notification subscriptions and the slot counter are cleared before
    // the new state is published, so subscribers that react to DISCONNECTED already see a reset
    // counter.
    if (state == RxBleConnection.RxBleConnectionState.DISCONNECTED) {

      onDeviceDisconnected();
    }
    connectionStateSubject.onNext(state);
  }

  @Override protected void onDeviceConnected(RxBleDevice device) {
    Log.d(TAG,"device: "+device);
      // A null device leaves the previous bmDevice in place. BioManagerDevice is created here as
      // an anonymous subclass.
      if(device!=null)
        bmDevice = new BioManagerDevice(device) {};
  }

  private void onDeviceDisconnected() {
    // clear() keeps the composite usable for later notify calls. A reading cut off by the
    // disconnect is dropped, so the next session starts again at slot 0.
    characteristicSubscription.clear();
    notifyTime = 0;
  }

  public void stopNotify(){
    // Drops active notification subscriptions but, unlike a disconnect, keeps notifyTime, so a
    // later subscription continues the reading at the slot where this one stopped.
    characteristicSubscription.clear();
  }
  public boolean isDeviceConnected() {
    Log.d(TAG,"***bmDEVICE*** "+ bmDevice);
    // True only when a device has connected at least once and its current state is CONNECTED.
    return bmDevice != null
        && bmDevice.getDevice().getConnectionState() == RxBleConnection.RxBleConnectionState.CONNECTED;
  }


  private Subscription sendMeasermentsubscription;

  public void notifyBMDeviceCharacteristic(@Nullable Func func) {
    // Both a live connection and the callNotifOnce gate are needed; otherwise nothing is
    // subscribed and func is not called for this invocation.
    if (isDeviceConnected() && callNotifOnce) {
      callNotifOnce = false;
      // flatMap unwraps the inner notification Observable that notifyCharacteristic emits, so each
      // element handled below is the byte array of one notification.
      sendMeasermentsubscription = notifyCharacteristic(bmDevice.getDevice(), BMConstants.DEVICE_UUID).flatMap(
              observable -> observable).map(bytes -> {
        DeviceCharacteristic deviceCharacteristic = bmDevice.getDeviceCharacteristic();

        Log.d("DeviceCharacteristic ", "bytes.length: " + bytes.length);
        Log.d("DeviceCharacteristic ", "notifyTimeX-0: " + bytes[0]);
        Log.d("DeviceCharacteristic ", "notifyTimeX-1: " + bytes[1]);
        Log.d("DeviceCharacteristic ", "mesurementNt: "
                + (((bytes[0] & 0xFF) << 8) + (bytes[1] & 0xFF)));
        // Store one 16-bit value per notification until all 11 slots are filled
        if(notifyTime==0){
          // Each value is read big-endian as an unsigned 16-bit number from the first two bytes,
          // in the range 0 to 65535. For bytes 0x13 and 0x94 it is 19*256 + 148 = 5012.
          mesurementNt[0] = ((bytes[0] & 0xFF) << 8) + (bytes[1] & 0xFF);
          // A first value from 0 to 3 stays in slot 0, and the next notification fills slot 1. Any
          // other first value is taken as slot 1 data: slot 0 is set to 2 and the count jumps to
          // 2. For example, a first value of 5012 gives slots 2 and 5012, and the next value goes
          // to slot 2.
          if(mesurementNt[0]==3||mesurementNt[0]==2||mesurementNt[0]==1||mesurementNt[0]==0){
            notifyTime=1;
          }else{
            mesurementNt[0] = 2;
            mesurementNt[1] = ((bytes[0] & 0xFF) << 8) + (bytes[1] & 0xFF);
            notifyTime=2;
          }
        }else if(notifyTime==1){
            mesurementNt[1] = ((bytes[0] & 0xFF) << 8) + (bytes[1] & 0xFF);
            notifyTime=2;
        }else if(notifyTime==2){
            mesurementNt[2] = ((bytes[0] & 0xFF) << 8) + (bytes[1] & 0xFF);
            notifyTime=3;
        }else if(notifyTime==3){
                mesurementNt[3] = ((bytes[0] & 0xFF) << 8) + (bytes[1] & 0xFF);
                notifyTime=4;
        }else if(notifyTime==4){
                    mesurementNt[4] = ((bytes[0] & 0xFF) << 8) + (bytes[1] & 0xFF);
                    notifyTime=5;
        }else if(notifyTime==5){
                        mesurementNt[5] = ((bytes[0] & 0xFF) << 8) + (bytes[1] & 0xFF);
                        notifyTime=6;
        }else if(notifyTime==6){
                            mesurementNt[6] = ((bytes[0] & 0xFF) << 8) + (bytes[1] & 0xFF);
                            notifyTime=7;
        }else if(notifyTime==7){
                                mesurementNt[7] = ((bytes[0] & 0xFF) << 8) + (bytes[1] & 0xFF);
                                notifyTime=8;
        }else if(notifyTime==8){
                                    mesurementNt[8] = ((bytes[0] & 0xFF) << 8) + (bytes[1] & 0xFF);
                                    notifyTime=9;
        }else if(notifyTime==9){
                                        mesurementNt[9] = ((bytes[0] & 0xFF) << 8) + (bytes[1] & 0xFF);
                                        notifyTime=10;
        }else if(notifyTime==10){
                                            mesurementNt[10] = ((bytes[0] & 0xFF) << 8) + (bytes[1] & 0xFF);
                                            notifyTime=11;
        }
        // Reached in the same call that stores the eleventh value, since that step sets notifyTime
        // to 11.
        if(notifyTime==11){
          // Each value is copied into the slot of its 5000-wide band, so for values up to 54999
          // the slot is value / 5000; 12345 lands in slot 2. The array is rewritten while it is
          // being read, and a later value in the same band overwrites an earlier one. Values of
          // 55000 and above match no band and are not copied.
          for (int i=0;i<mesurementNt.length;i++) {
            Log.d("DeviceCharacteristic ", "mesurementNt "+i+": " + mesurementNt[i]);
            if(mesurementNt[i]>= 0 &&mesurementNt[i]<= 4999)
            {
              mesurementNt[0] = mesurementNt[i];
            }
            if(mesurementNt[i]>= 5000 &&mesurementNt[i]<= 9999)
            {
              mesurementNt[1] = mesurementNt[i];
            }
            if(mesurementNt[i]>= 10000 &&mesurementNt[i]<= 14999)
            {
              mesurementNt[2] = mesurementNt[i];

            }
            if(mesurementNt[i]>= 15000 &&mesurementNt[i]<= 19999)
            {
              mesurementNt[3] = mesurementNt[i];
            }
            if(mesurementNt[i]>= 20000 &&mesurementNt[i]<= 24999)
            {
              mesurementNt[4] = mesurementNt[i];

            }
            if(mesurementNt[i]>= 25000 &&mesurementNt[i]<= 29999)
            {
              mesurementNt[5] = mesurementNt[i];

            }
            if(mesurementNt[i]>= 30000 &&mesurementNt[i]<= 34999)
            {
              mesurementNt[6] = mesurementNt[i];

            }
            if(mesurementNt[i]>= 35000 &&mesurementNt[i]<= 39999)
            {
              mesurementNt[7] = mesurementNt[i];
            }
            if(mesurementNt[i]>= 40000 &&mesurementNt[i]<= 44999)
            {
              mesurementNt[8] = mesurementNt[i];
            }
            if(mesurementNt[i]>= 45000 &&mesurementNt[i]<= 49999)
            {
              mesurementNt[9] = mesurementNt[i];

            }
            if(mesurementNt[i]>= 50000 &&mesurementNt[i]<= 54999)
            {
              mesurementNt[10] = mesurementNt[i];
            }
          }
          // The decoded values are published as strings in static BleActivity fields. These hold
          // the battery level, each impedance truncated to int and formatted with
          // BaseActivity.formatterZ, and each phase with 1000 added.
          deviceCharacteristic.readValue(mesurementNt, bmDevice);
          BleActivity.levelBatteryBLE = String.valueOf(deviceCharacteristic.getBattery_level());

          int z5VALUE=(int)deviceCharacteristic.getZ_5();
          BleActivity.impedance5BLE = BaseActivity.formatterZ.format(z5VALUE);
          BleActivity.phase5BLE = String.valueOf(deviceCharacteristic.getA_5()+1000);

          int z20VALUE=(int)deviceCharacteristic.getZ_20();
          BleActivity.impedance20BLE = BaseActivity.formatterZ.format(z20VALUE);
          BleActivity.phase20BLE= String.valueOf(deviceCharacteristic.getA_20()+1000);

          int z50VALUE=(int)deviceCharacteristic.getZ_50();
          BleActivity.impedance50BLE = BaseActivity.formatterZ.format(z50VALUE);
          BleActivity.phase50BLE = String.valueOf(deviceCharacteristic.getA_50()+1000);

          int z100VALUE=(int)deviceCharacteristic.getZ_100();
          BleActivity.impedance100BLE = BaseActivity.formatterZ.format(z100VALUE);
          BleActivity.phase100BLE = String.valueOf(deviceCharacteristic.getA_100()+1000);

          int z200VALUE=(int)deviceCharacteristic.getZ_200();
          BleActivity.impedance200BLE = BaseActivity.formatterZ.format(z200VALUE);
          BleActivity.phase200BLE= String.valueOf(deviceCharacteristic.getA_200()+1000);
        }
        // The same DeviceCharacteristic object is returned for every notification, including
        // partial readings where it has not been updated.
        return deviceCharacteristic;
      }).doOnNext(characteristic -> {

        // Runs once per completed reading. The callback is invoked before the counter is reset and
        // the GATT connection is refreshed, disconnected and closed.
        if (notifyTime == 11) {
          if (func != null) {
            func.call();
          }
          notifyTime=0;
          refreshGatt();
          disconnectAllDevices();
          closeGatt();
          // Restart the Bluetooth adapter once the measurement is complete
          new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
              // Each step waits 500 ms on the main looper. The adapter is turned off about 500 ms
              // after the reading and turned back on about 500 ms later, but only if it is still
              // off.
              if(BluetoothAdapter.getDefaultAdapter().isEnabled()){
                BluetoothAdapter.getDefaultAdapter().disable();
              }
              new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                  if(!BluetoothAdapter.getDefaultAdapter().isEnabled()){
                    BluetoothAdapter.getDefaultAdapter().enable();
                  }
                }
              }, 500);
            }
          }, 500);


        }
      }).subscribe(
              characteristic -> {
                // The subscriber only logs; results reach the app through the static BleActivity
                // fields and func.
                Log.e(TAG, "notifyDeviceCharacteristicS ");
              }, e -> {
                Log.e(TAG, "notifyDeviceCharacteristicE ", e);
              }, () -> Log.e(TAG, "notifyDeviceCharacteristicC "));

      // Kept in characteristicSubscription so that stopNotify and a disconnect can cancel it.
      characteristicSubscription.add(sendMeasermentsubscription);
    }
  }
  public void refreshGatt() {
    try {
      // refresh is looked up by reflection on the BluetoothGatt object. Any exception, including
      // one from a null GATT or a missing method, is logged and ignored.
      Method refreshMethod = getGatt().getClass().getMethod("refresh");
      if (refreshMethod != null) {
        Log.d(TAG,"bluetoothGatt.refresh");
        refreshMethod.invoke(getGatt(), new Object[0]);
      }
    }
    catch (Exception e)
    {
      Log.d(TAG,"bluetoothGatt.!refresh "+e.getMessage());
    }
  }
  public void closeGatt() {
    Log.d(TAG,"closeGatt: "+getGatt());
    // Does nothing when there is no GATT. Below API 18 the branch is skipped too, so the GATT is
    // neither closed nor cleared; otherwise the inherited gatt field is set to null after close.
    if(getGatt()==null){
      return;
    }else {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
        Log.d(TAG,"bluetoothGatt.disconnect");
        getGatt().disconnect();
        Log.d(TAG,"bluetoothGatt.close");
        getGatt().close();
        gatt=null;
      }
    }
  }

  /**
   * Each accessor exposes a subject as a plain Observable, so callers can subscribe but cannot
   * push values.
   */
  public Observable<BleScanResult> getScanResultObservable() {
    return scanResultSubject.asObservable();
  }

  public Observable<BleScanOperationException> getScanExceptionObservable() {
    return scanExceptionSubject.asObservable();
  }

  public Observable<RxBleConnection.RxBleConnectionState> getConnectionStateObservable() {
    return connectionStateSubject.asObservable();
  }

  public Observable<DeviceCharacteristic> getDeviceCharacteristicObservable() {
    return bioManagerDeviceSubject.asObservable();
  }

  @Override public BleServiceBinder getBinder() {
    return new Binder();
  }

  /**
   * Bound clients get the running service instance itself through getService.
   */
  public class Binder extends BleServiceBinder {

    @Override public BleService getService() {
      return BioManagerBleService.this;
    }
  }
}
