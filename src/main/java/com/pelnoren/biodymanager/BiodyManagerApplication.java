/*
 * Sets up process-wide state when the app starts and routes device-type events to the Bluetooth
 * service. onCreate keeps the application context in a static field, builds the Dagger component,
 * injects this instance and, on API 18 and above, calls bleStartService. That method subscribes to
 * deviceTypeObservable: each later emitted type "0" starts BioManagerBleService, while "1" is only
 * logged. The static subjects and handlers act as shared channels between the service and the
 * activities.
 */
package com.pelnoren.biodymanager;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.pelnoren.biodymanager.ble.module.bioManager.BioManagerBleService;
import com.pelnoren.biodymanager.di.component.AppComponent;
import com.pelnoren.biodymanager.di.component.DaggerAppComponent;
import com.pelnoren.biodymanager.di.module.AppModule;
import com.pelnoren.common.helpers.PreferencesHelper;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

public class BiodyManagerApplication extends MultiDexApplication {

    private static String TAG = "BiodyManagerApplication";

    private AppComponent appComponent;

    // Observables who allow sharing information between bioManager service and activities
    public static Subject<String> deviceTypeObservable = PublishSubject.create();
    /**
     * PublishSubject delivers only values emitted after a subscriber attaches, so types emitted
     * before bleStartService subscribes are not seen.
     */
    public static Subject<Boolean> deviceDetectedObservable = PublishSubject.create();
    public static Subject<Boolean> currentDeviceDetectedObservable = PublishSubject.create();
    public static Subject<Boolean> deviceConnectedObservable = PublishSubject.create();
    /**
     * A Handler created with no arguments is bound to the Looper of the thread that first
     * initializes this class.
     */
    public static Handler weightHandler = new Handler();
    public static Handler patientFormHandler = new Handler();
    public static Handler detailsHandler = new Handler();
    public static Handler detailsNewPatientHandler = new Handler();
    public static Handler bluetoothActivityHandler = new Handler();

    /**
     * Activity references held on the application object; this class does not assign them itself.
     */
    public WeightActivity weightActivity;
    public PatientFormActivity patientFormActivity;
    public DetailsActivity detailsActivity;
    public DetailsNewPatient detailsNewPatient;
    public BluetoothActivity bluetoothActivity;

    private String deviceType;

    public static boolean scanNotDone;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first in onCreate; getAppContext returns null before this runs.
        applicationContext = getApplicationContext();
        // Initialize appComponent which allow performing injection in this class
        // Perform field injection
        appComponent = DaggerAppComponent.builder()
                .appModule(new AppModule(this))
                .build();
        // Field injection needs the built component, so the builder call must come first.
        appComponent.inject(this);

        deviceType= PreferencesHelper.get(getApplicationContext(), "deviceType");

        //  API inférieure à 18 ne supporte pas le BLE
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
            Log.d(TAG,"API Level > 18");
            // Start BLE service
            bleStartService();
        }
    }

    /**
     * Each call adds a new subscriber, so calling it twice would run the map step, and start the
     * service, twice per emitted type.
     */
    public void bleStartService() {
        // Observe the device type to pick the connection mode
        deviceTypeObservable.map(
            type -> {
                // Types other than "0" and "1" start nothing and are only logged by the subscriber
                // below.
                if(type != null && type != ""){
                    // si last bluetooth device utilisé est un bluetooth LE, on lance bioManager via BLE
                    if(type.equals("0")){
                        Log.d(TAG, "XXXX::BLE");
                        BioManagerBleService.startService(getApplicationContext());
                    } else if (type.equals("1")){
                        Log.d(TAG,"XXXX::SPP");
                    }
                }
            // map passes the type through unchanged, so the side effects above run before the
            // subscriber logs it.
            return type;
        }).subscribe(
               type ->Log.d(TAG,"BLEMODE: "+type )
        );
        }

    public static Context getAppContext() {
        return applicationContext;
    }

    public static Context applicationContext;

    /**
     * Exposes the component so other classes can run their own injection.
     */
    public AppComponent getAppComponent() { return appComponent; }

    /**
     * The cast throws ClassCastException if the application object is not a
     * BiodyManagerApplication; the Service overload below works the same way.
     */
    public static BiodyManagerApplication app(Activity activity) {
        return (BiodyManagerApplication) activity.getApplication();
    }

    public static BiodyManagerApplication app(Service service) {
        return (BiodyManagerApplication) service.getApplication();
    }


}
