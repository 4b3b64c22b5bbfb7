/*
 * This is the home screen shown after login. It applies the saved language and turns Bluetooth on.
 * Its three buttons open the patient list, the new-patient form and the rafale screen. It counts
 * entries still stored offline in three JSON files per user, named after the stored email, to set
 * the toolbar badge and the label of the sync item in the popup. Choosing sync runs AsyncOfflines,
 * which posts each stored entry and deletes only the files of the phases that ended with HTTP 200.
 * A connectivity receiver, registered in onResume and removed in onPause, shows a banner when the
 * device goes offline.
 */
package com.pelnoren.biodymanager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.androidadvance.topsnackbar.TSnackbar;
import com.pelnoren.biodymanager.ble.ui.BleActivity;
import com.pelnoren.common.data.Measurement;
import com.pelnoren.common.helpers.FileHelper;
import com.pelnoren.common.helpers.JsonFileHelper;
import com.pelnoren.common.helpers.LanguageHelper;
import com.pelnoren.common.helpers.PreferencesHelper;
import com.google.gson.Gson;
import com.mikepenz.actionitembadge.library.ActionItemBadge;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The BLE callbacks inherited from BleActivity are overridden with empty bodies, so Bluetooth
 * events cause nothing on this screen.
 */
public class ChoiceActivity extends BleActivity {

    /**
     * Set once in onCreate and used only there to switch the radio on.
     */
    private BluetoothAdapter     bluetoothAdapter;
    private Button               patientListButton,newPatientButton,rafaleButton;
    private CoordinatorLayout    coordinatorLayout;
    /**
     * Starts true, so the first broadcast that reports no connection shows the offline banner.
     * setSnackbarMessage updates it on each broadcast.
     */
    private boolean              internetConnected = true;
    /**
     * Written only by onCreateOptionsMenu. It holds the count shown on the sync badge.
     */
    private int                  badgeCount;
    /**
     * These three values are the return codes of getConnectivityStatus and are compared against it
     * in getConnectivityStatusString.
     */
    public static int            TYPE_WIFI = 1;
    public static int            TYPE_MOBILE = 2;
    /**
     * Returned when there is no active network and also for any network type other than Wi-Fi or
     * mobile.
     */
    public static int            TYPE_NOT_CONNECTED = 0;


    /**
     * Maps the active network to one of the three codes. It looks only at the type and does not
     * check isConnected, unlike isNetworkAvailable. For example, an active Ethernet network gives
     * TYPE_NOT_CONNECTED.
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
     * setSnackbarMessage matches these exact texts, ignoring case, to choose between online and
     * offline mode. Rewording one of them here changes that decision unless the comparison there
     * is changed to match.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // LANGUAGE
        String lang = PreferencesHelper.get(this,"language");
        // On a first run the device language is stored for later launches, but lang is not
        // reassigned, so this launch goes on with the value that was read.
        if (lang.equals("")) {
            PreferencesHelper.save(this, "language", Locale.getDefault().getLanguage());
        }
        // Greek is stored as "el" but handed to LanguageHelper and the server as "gr". The Greek
        // menu item and AsyncOfflines apply the same mapping.
        if (lang.equals("el")) {
            lang = "gr";
        }
        Log.e("ChoiceActivity", "onCreate - language: " + lang);
        // The locale is applied before setContentView, so the layout and its strings are resolved
        // in the chosen language.
        Locale locale = LanguageHelper.changeLocal(this, lang);
        restartInLocaleLastConf(locale);

        setContentView(R.layout.activity_choice);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // enable() starts switching the radio on without asking the user and returns before the
        // adapter is actually on.
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }

        // Every Snackbar on this screen and the offline TSnackbar are anchored to this layout.
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayoutchoice);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The home button shows an exit icon. Pressing it reaches the android.R.id.home branch of
        // onOptionsItemSelected, which opens LoginActivity with EXIT set.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.exit);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        //Add Buttons to activity
        patientListButton = (Button)findViewById(R.id.patient_existant);
        newPatientButton = (Button)findViewById(R.id.nouveau_patient);
        rafaleButton = (Button)findViewById(R.id.mesure_rafale);

        //Go to specific activities
        patientListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(),PatientListActivity.class);
                startActivity(intent);
            }
        });
        newPatientButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), PatientFormActivity.class);
                // PatientFormActivity receives caller = "fromChoice", so it can tell that it was
                // opened from this screen.
                intent.putExtra("caller", "fromChoice");
                startActivity(intent);
            }
        });
        rafaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), RafaleActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        //Retrieve intent
        //Show Snackbar
        if (isNetworkAvailable()) {
            // When online, the user name passed in the launching intent is preferred. If the
            // intent has no name, the one stored in preferences is used. Either way a green
            // welcome Snackbar appears each time the screen starts.
            try {
                String userName = getIntent().getStringExtra("userName");
                if (userName!=null) {
                    Snackbar snackbar = Snackbar
                            .make(coordinatorLayout, getString(R.string.help_welcome)+ " " +userName, Snackbar.LENGTH_LONG);
                    View sbView = snackbar.getView();
                    sbView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarGreen));
                    snackbar.show();
                }
                else{
                    userName = PreferencesHelper.get(getApplicationContext(),"userName");
                    Snackbar snackbar = Snackbar
                            .make(coordinatorLayout, getString(R.string.help_welcome)+ " " +userName, Snackbar.LENGTH_LONG);
                    View sbView = snackbar.getView();
                    sbView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarGreen));
                    snackbar.show();
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        else if (!isNetworkAvailable()) {
            // When offline, the intent extra is ignored and the stored user name is always used.
            try {
                String userName = PreferencesHelper.get(getApplicationContext(),"userName");
                Snackbar snackbar = Snackbar
                        .make(coordinatorLayout, getString(R.string.help_welcome)+ " " +userName, Snackbar.LENGTH_LONG);
                View sbView = snackbar.getView();
                sbView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarGreen));
                snackbar.show();
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * All six BLE callbacks below are left empty on this screen.
     */
    @Override
    protected void onBluetoothStateChanged(boolean enabled) {

    }

    @Override
    protected void onScanCompleted() {

    }

    @Override
    protected void onScanError() {

    }

    @Override
    protected void onDeviceConnected() {

    }

    @Override
    protected void onDeviceDisconnected() {

    }

    @Override
    protected void onLocationStateChanged(boolean locationEnabled) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.my_toolbar, menu);

        // Counts unsynced entries across the three offline files. For example, 2 measurements, 1
        // rafale measurement and 1 new patient give a red badge showing 4.
        badgeCount = countMesure();
        //set "normal" state
        if (badgeCount > 0) {
            ActionItemBadge.update(this, menu.findItem(R.id.action_sync_cloud), GoogleMaterial.Icon.gmd_menu, ActionItemBadge.BadgeStyles.RED, badgeCount);
        } else {
            // With nothing to sync, the badge is drawn grey and Integer.MIN_VALUE is passed in
            // place of a count.
            ActionItemBadge.update(this, menu.findItem(R.id.action_sync_cloud), GoogleMaterial.Icon.gmd_menu, ActionItemBadge.BadgeStyles.GREY, Integer.MIN_VALUE);
        }
        // Asks for the options menu to be rebuilt, which calls this method again and recounts the
        // badge.
        invalidateOptionsMenu();

        return true;
    }

    /**
     * The sync item opens a popup built fresh on each tap. Every other item is checked below by
     * its own if, and since the ids differ at most one branch runs for a tap. super handles the
     * item in all cases.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // Handle item selection
        int id = item.getItemId();

        //Sync Cloud
        if (id == R.id.action_sync_cloud) {
            //Retrieve JsonArray offline
            String emailUser = PreferencesHelper.get(getApplicationContext(),"emailUser");
            // The offline stores are keyed by the stored email. Measurements go in <email>.json,
            // rafale measurements in <email>rafale.json and new patients in
            // <email>newpatient.json. countMesure repeats this counting rule for the badge, so a
            // change to it must be made in both places.
            String json = JsonFileHelper.getData(getApplicationContext(), emailUser+".json");
            String jsonRafale = JsonFileHelper.getData(getApplicationContext(), emailUser+"rafale.json");
            String jsonNewPatient = JsonFileHelper.getData(getApplicationContext(), emailUser+"newpatient.json");

            //intialize count
            int countMesure = 0;
            // Kept apart from countMesure so that a bad patient file does not wipe out the
            // measurement total.
            int countPatient = 0;

            //Count the number of measure not synced
            try {
                //Get Number of measure in json
                if (json != null) {
                    JSONArray lstConfMsr = new JSONArray(json);
                    // getString("a5") is called only so that an entry without "a5" throws. The
                    // result is unused. One try covers both measurement files, so a single bad
                    // entry in either sets countMesure to 0. For example, 3 entries in .json and 2
                    // in rafale.json give 5, but if any of them lacks "a5" the count is 0.
                    for (int i = 0; i < lstConfMsr.length(); i++) {
                        JSONObject oneConfMsr = lstConfMsr.getJSONObject(i);
                        String a5 = oneConfMsr.getString("a5");
                        countMesure++;
                    }
                }
                //Get Number of measure in jsonRFALE
                if (jsonRafale != null) {
                    JSONArray lstConfMsrrafale = new JSONArray(jsonRafale);
                    for (int i = 0; i < lstConfMsrrafale.length(); i++) {
                        JSONObject oneConfMsrrafale = lstConfMsrrafale.getJSONObject(i);
                        String a5 = oneConfMsrrafale.getString("a5");
                        countMesure++;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                countMesure = 0;
            }

            //Get Number of newpatient in jsonnewpatient
            if (jsonNewPatient != null) {
                // New patients are counted in their own try, so a bad patient file zeroes only
                // countPatient. The measurement count is kept. For example, 5 measurements plus a
                // broken patient file give 5.
                try {
                    // An entry counts only if it has an "a5" key, so a patient object without it
                    // makes getString throw and countPatient falls back to 0.
                    JSONArray lstConfPat = new JSONArray(jsonNewPatient);
                    for (int i = 0; i < lstConfPat.length(); i++) {
                        JSONObject oneConfPat = lstConfPat.getJSONObject(i);
                        String a5 = oneConfPat.getString("a5");
                        countPatient++;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    countPatient = 0;
                }
            }


            //Count the total number of measure
            int count = countMesure + countPatient;
            // The popup is anchored to the toolbar view of the sync item. Its five entries get
            // orders 1 to 5, which fix their top-to-bottom order. The sync label carries the
            // total, for example "(9)" for 5 measurements and 4 patients.
            View menuItemView = findViewById(R.id.action_sync_cloud);
            PopupMenu popupMenu = new PopupMenu(ChoiceActivity.this, menuItemView);
            popupMenu.getMenu().add(Menu.FIRST, R.id.action_Syncoffline, 1, (getString(R.string.action_Syncoffline)+ " ("+count+")"));
            popupMenu.getMenu().add(Menu.FIRST, R.id.action_settings, 2, R.string.settings);
            popupMenu.getMenu().add(Menu.FIRST, R.id.action_help, 3, R.string.Helpmenu);
            popupMenu.getMenu().add(Menu.FIRST, R.id.action_contact, 4, R.string.action_contact);
            popupMenu.getMenu().add(Menu.FIRST, R.id.action_logout, 5, R.string.action_logout);
            popupMenu.show();

            //Click action
            final int finalCountMesure = countMesure;
            // Final copies are needed so the anonymous listener can capture them. A later click
            // uses the counts taken when the popup was opened, not a fresh read of the files.
            final int finalCountPatient = countPatient;
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    //Click synchOffline
                    try {
                        // Syncing needs a live connection and a stored token. Logout saves an
                        // empty token, so a logged-out user reaches the connectplz message
                        // instead.
                        if (item.getItemId() == R.id.action_Syncoffline && isNetworkAvailable()) {
                            String token = PreferencesHelper.get(getApplicationContext(), "token");
                            if (!token.equals("") && token != null) {
                                //Count if it has to be synch
                                int countMes = finalCountMesure + finalCountPatient;
                                // The task is started only when at least one entry is waiting.
                                // Otherwise a red no_mes_tosent Snackbar is shown.
                                if (countMes > 0){
                                    // The activity itself is passed as context because the task
                                    // shows a ProgressDialog, which needs an activity window.
                                    AsyncOfflines offlines = new AsyncOfflines(ChoiceActivity.this);
                                    // The token becomes params[0] in doInBackground and is sent as
                                    // the Bearer credential on every post.
                                    offlines.execute(token);
                                }
                                else{
                                    Snackbar snackbar = Snackbar
                                            .make(coordinatorLayout, R.string.no_mes_tosent, Snackbar.LENGTH_LONG);
                                    View sbView = snackbar.getView();
                                    sbView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                                    snackbar.show();
                                }

                            } else {
                                Snackbar snackbar = Snackbar
                                        .make(coordinatorLayout, R.string.connectplz, Snackbar.LENGTH_LONG);
                                View sbView = snackbar.getView();
                                sbView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                                snackbar.show();
                            }
                        } else if (item.getItemId() == R.id.action_Syncoffline && !isNetworkAvailable()) {
                            Snackbar snackbar = Snackbar
                                    .make(coordinatorLayout, R.string.Con_to_sync, Snackbar.LENGTH_LONG);
                            View sbView = snackbar.getView();
                            sbView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                            snackbar.show();
                        }
                    }catch (Exception e){
                        // Only errors raised while choosing or starting the sync land here.
                        // AsyncOfflines catches its own failures in the background and reports
                        // them through its response codes.
                        e.printStackTrace();
                        Snackbar snackbar = Snackbar
                                .make(coordinatorLayout, R.string.Sync_failed, Snackbar.LENGTH_LONG);
                        View sbView = snackbar.getView();
                        sbView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                        snackbar.show();
                    }

                    //Click action contact us
                    if (item.getItemId() == R.id.action_contact && isNetworkAvailable()) {
                        // Opens the contact page in the browser, and only when online. Offline,
                        // the Tsck_off message is shown.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.company.example/nous-contacter/"));
                        startActivity(browserIntent);
                    } else if (item.getItemId() == R.id.action_contact && !isNetworkAvailable()) {
                        Snackbar snackbar = Snackbar
                                .make(coordinatorLayout, R.string.Tsck_off, Snackbar.LENGTH_LONG);
                        View sbView = snackbar.getView();
                        sbView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                        snackbar.show();
                    }

                    //Click LogOut
                    if (item.getItemId() == R.id.action_logout) {
                        // Logout asks for confirmation first. Yes clears the token, email, patient
                        // and connection preferences, then finishes this screen and opens
                        // LoginActivity. The user name, language and device type stay stored, and
                        // the offline JSON files are not removed.
                        new AlertDialog.Builder(ChoiceActivity.this)
                                .setMessage(R.string.exit_application)
                                .setPositiveButton(R.string.exit_application_yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        PreferencesHelper.save(getApplicationContext(), "token", "");
                                        PreferencesHelper.save(getApplicationContext(), "emailUser", "");
                                        PreferencesHelper.save(getApplicationContext(), "weightPatient", "");
                                        PreferencesHelper.save(getApplicationContext(), "idPatient", "");
                                        PreferencesHelper.save(getApplicationContext(), "patientName", "");
                                        PreferencesHelper.save(getApplicationContext(), "isConnected", "");

                                        finish();
                                        Intent intent = new Intent(ChoiceActivity.this, LoginActivity.class);
                                        startActivity(intent);
                                    }
                                })
                                .setNegativeButton(R.string.exit_application_no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }
                                }).show();
                    }

                    //Click Settings
                    if (item.getItemId() == R.id.action_settings) {
                        // The permission request returns at once, so selectDeviceType runs with
                        // the stored device type before the user answers. The answer arrives later
                        // in onRequestPermissionsResult and starts the fine-location, then
                        // storage, chain.
                        ActivityCompat.requestPermissions(ChoiceActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
                        String typeDevice = PreferencesHelper.get(getApplicationContext(), "deviceType");
                        selectDeviceType(typeDevice);
                    }

                    //Click Help
                    if (item.getItemId() == R.id.action_help) {
                        // Shows the static help fragment under the tag "HelpDialog".
                        DialogHelperClass dialog = new DialogHelperClass();
                        dialog.show(getSupportFragmentManager(), "HelpDialog");

                    }
                    popupMenu.dismiss();
                    // Returning true marks the popup click as handled.
                    return true;
                }
            });
        }

        //Select the language Needed
        if (item.getItemId() == R.id.action_langagefract) {
            // Each language item saves its code, applies the locale and recreates the activity, so
            // onCreate reads the new preference again.
            PreferencesHelper.save(this, "language", "fr");
            Locale locale = LanguageHelper.changeLocal(this, "fr");
            restartInLocale(locale);
        }
        if (item.getItemId() == R.id.action_langageenact) {
            PreferencesHelper.save(this, "language", "en");
            Locale locale = LanguageHelper.changeLocal(this, "en");
            restartInLocale(locale);
        }
        if (id == R.id.action_langagees) {
            PreferencesHelper.save(this, "language", "es");
            Locale locale = LanguageHelper.changeLocal(this, "es");
            restartInLocale(locale);
        }
        if (id == R.id.action_langagenl) {
            PreferencesHelper.save(this, "language", "nl");
            Locale locale = LanguageHelper.changeLocal(this, "nl");
            restartInLocale(locale);
        }
        if (id == R.id.action_langagede) {
            PreferencesHelper.save(this, "language", "de");
            Locale locale = LanguageHelper.changeLocal(this, "de");
            restartInLocale(locale);
        }
        if (id == R.id.action_langageel) {
            PreferencesHelper.save(this, "language", "el");
            // Greek is saved as "el" but applied as "gr", matching the mapping in onCreate.
            Locale locale = LanguageHelper.changeLocal(this, "gr");
            restartInLocale(locale);
        }
        if (item.getItemId() == R.id.action_langagestr) {
            PreferencesHelper.save(this, "language", "tr");
            Locale locale = LanguageHelper.changeLocal(this, "tr");
            restartInLocale(locale);
        }
        if (item.getItemId() == R.id.action_langageit) {
            PreferencesHelper.save(this, "language", "it");
            Locale locale = LanguageHelper.changeLocal(this, "it");
            restartInLocale(locale);
        }
        if (item.getItemId() == R.id.action_langagepl) {
            PreferencesHelper.save(this, "language", "pl");
            Locale locale = LanguageHelper.changeLocal(this, "pl");
            restartInLocale(locale);
        }

        //Go back ActionBar
        if (item.getItemId() == android.R.id.home) {

            // FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing LoginActivity in
            // the task and delivers the intent to it. LoginActivity receives EXIT = true.
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intent.putExtra("EXIT", true);
            startActivity(intent); /*code for exit*/
        }

        return super.onOptionsItemSelected(item);
    }

    //Alert when asking for permission
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The three permissions are granted in a chain: coarse location, then fine location, then
        // storage, then showModeChoiceAlert. A denial at any step shows a toast and finishes this
        // activity. An empty grantResults, which is what a cancelled request gives, counts as a
        // denial.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_COARSE_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Granting coarse location moves on to the fine-location check.
                checkFineLocationPermission();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.fine_location_permission_required), Toast.LENGTH_SHORT).show();
                finish();
            }
        }
        if (requestCode == PERMISSION_REQUEST_FINE_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Granting fine location moves on to the storage check.
                checkWriteExternalStoragePermission();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.fine_location_permission_required), Toast.LENGTH_SHORT).show();
                finish();
            }
        }
        if (requestCode == PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The mode dialog opens only after all three permissions are granted.
                showModeChoiceAlert();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.storage_permission_required), Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    //Go back ActionBar Prevented
    @Override
    public void onBackPressed() {
    }

    //Verify if Internet connection is available
    private boolean isNetworkAvailable() {
        // Counts as online only if a network is active and connected. This is stricter than
        // getConnectivityStatus, which checks the type alone.
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    //Set the new language
    private void restartInLocale(Locale locale) {
        // The default Locale is changed as well, so formatting that relies on the default also
        // follows the chosen language.
        Locale.setDefault(locale);
        Configuration config = getApplicationContext().getResources().getConfiguration();
        Resources resources = getApplicationContext().getResources();
        // From API 17 the layout direction is set too, so a right-to-left locale mirrors the
        // layouts. Older versions can only set the locale field.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
            config.setLayoutDirection(locale);
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
        else{
            config.locale = locale;
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
        // recreate() rebuilds the activity with the updated resources. Its onCreate then applies
        // the saved language again.
        recreate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so the receiver is active only while the
        // screen is in front. The two calls must stay paired, because unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        registerInternetCheckReceiver();
    }


    @Override
    protected void onPause() {
        super.onPause();
        this.unregisterReceiver(internetBroadcastReceiver);
    }

    //Set the Internet connection Responses
    private void registerInternetCheckReceiver() {
        // Both Wi-Fi state changes and general connectivity changes lead to the same status check.
        IntentFilter internetFilter = new IntentFilter();
        internetFilter.addAction("android.net.wifi.STATE_CHANGE");
        internetFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        this.registerReceiver(internetBroadcastReceiver, internetFilter);
    }
    /**
     * On every broadcast it recomputes the status text from the current network and hands it to
     * setSnackbarMessage.
     */
    public BroadcastReceiver internetBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = getConnectivityStatusString(context);
            setSnackbarMessage(status,false);
        }
    };

    //Internet Connection Snackbar messages
    private void  setSnackbarMessage(String status,boolean showBar) {
        // Turns the status text back into online or offline mode. Any other text, including "Not
        // connected to Internet", counts as offline.
        String internetStatus="";
        if(status.equalsIgnoreCase("Wifi enabled")||status.equalsIgnoreCase("Mobile data enabled")){
            internetStatus = "Online mode";

        } else {
            internetStatus = "Offline mode";
        }
        if(internetStatus.equalsIgnoreCase("Offline mode")){
            // The red top banner appears only on a switch from online to offline. For example,
            // online then offline shows it, a second offline broadcast shows nothing, and online
            // then offline again shows it once more. Going online only resets the flag and shows
            // no banner.
            if(internetConnected){
                TSnackbar snackbar = TSnackbar.make(coordinatorLayout, R.string.Tsck_off, TSnackbar.LENGTH_LONG);
                snackbar.setActionTextColor(Color.WHITE);
                View snackbarView = snackbar.getView();
                snackbarView.setBackgroundColor(Color.parseColor("#ff5a5a"));
                TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);
                snackbar.show();
            }
            internetConnected= false;
        }
        else{
            if(!internetConnected){
                internetConnected= true;
            }
        }
    }

    //Count the Not Synced measure
    private int countMesure(){
        //Retrieve the offline data Json
        String emailUser = PreferencesHelper.get(getApplicationContext(),"emailUser");
        // Reads the same three per-user files as the sync popup and counts them by the same rule,
        // for the toolbar badge.
        String json = JsonFileHelper.getData(getApplicationContext(), emailUser+".json");
        String jsonRafale = JsonFileHelper.getData(getApplicationContext(), emailUser+"rafale.json");
        String jsonNewPatient = JsonFileHelper.getData(getApplicationContext(), emailUser+"newpatient.json");

        // An absent file is skipped and adds 0, so a user with no stored entries gets 0 and a grey
        // badge.
        int countMesure = 0;
        int countPatient = 0;
        // One try covers both measurement files, so an unreadable entry in either one sets the
        // measurement part to 0.
        try {
            //Get Number of Measure in json
            if (json != null) {
                JSONArray lstConfMsr = new JSONArray(json);
                for (int i = 0; i < lstConfMsr.length(); i++) {
                    JSONObject oneConfMsr = lstConfMsr.getJSONObject(i);
                    String a5 = oneConfMsr.getString("a5");
                    countMesure++;
                }
            }

            //Get Number of Measure in jsonRafale
            if (jsonRafale != null) {
                JSONArray lstConfMsrrafale = new JSONArray(jsonRafale);
                for (int i = 0; i < lstConfMsrrafale.length(); i++) {
                    JSONObject oneConfMsrrafale = lstConfMsrrafale.getJSONObject(i);
                    String a5 = oneConfMsrrafale.getString("a5");
                    countMesure++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            countMesure = 0;
        }

        //Get Number of NewPatient in jsonnewpatient
        if (jsonNewPatient != null) {
            // New patients are counted in a separate try, so a broken patient file drops only its
            // own part of the total.
            try {
                JSONArray lstConfPat = new JSONArray(jsonNewPatient);
                for (int i = 0; i < lstConfPat.length(); i++) {
                    JSONObject oneConfPat= lstConfPat.getJSONObject(i);
                    String a5 = oneConfPat.getString("a5");
                    countPatient++;
                }
            }catch (Exception e){
                e.printStackTrace();
                countPatient = 0;
            }
        }

        // The sum covers measurements, rafale measurements and new patients. For example, 3 + 1 +
        // 2 gives 6.
        return countMesure + countPatient;
    }

    //Help Dialog
    @SuppressLint("ValidFragment")
    public static class DialogHelperClass extends DialogFragment {

        /**
         * Returns a new fragment with no arguments. The class is static and keeps the public
         * no-argument constructor, which FragmentManager needs to rebuild the dialog after a
         * configuration change.
         */
        public DialogHelperClass newInstance() {
            DialogHelperClass frag = new DialogHelperClass();
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // Get the layout inflater
            LayoutInflater inflater = getActivity().getLayoutInflater();

            // The help layout is inflated with no parent, because the AlertDialog supplies the
            // container. The dialog's only button cancels it.
            builder.setView(inflater.inflate(R.layout.dialog_help, null))
                    .setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            DialogHelperClass.this.getDialog().cancel();
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    //Sync offline Data
    public class AsyncOfflines extends AsyncTask<String, Void, Void> {
        /**
         * Created in onPreExecute and dismissed in onPostExecute. It is not cancelable and ignores
         * outside touches, so the screen is blocked for the whole sync.
         */
        ProgressDialog progressDialog;
        /**
         * responseStr and responseStrnp keep the body of the most recent response in each phase.
         * language starts as "en", but doInBackground always sets it again from preferences.
         */
        String responseStr, token, emailUser, language = "en", responseStrnp;
        /**
         * responseCode is shared by the measurement and rafale phases. It takes each post's code
         * until one is other than 200 (or a post throws, -1), and then keeps that failure.
         * responseCodenp is the same for new patients. Both start at 0 and stay 0 if nothing was
         * posted.
         */
        int responseCode,responseCodenp;
        /**
         * Holds isStatus() from the most recent measurement response that Gson could parse.
         */
        boolean status;

        private Context context;

        /**
         * AsyncTask calls onPreExecute on the UI thread, then doInBackground on a worker thread to
         * post all three phases, then onPostExecute on the UI thread to delete files and report.
         * The context is used for the dialog, preferences, files, toasts and the login intent.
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

        @Override
        protected Void doInBackground(String... params) {
            //Retrieve the offline data Json
            emailUser = PreferencesHelper.get(context,"emailUser");
            // The background thread reads the email and language again rather than taking them
            // from the activity.
            String json = JsonFileHelper.getData(context, emailUser+".json");
            language = PreferencesHelper.get(context,"language");
            // Unlike onCreate, an empty language preference falls back to the device language
            // here, so the URL always has a language segment.
            if (language.equals("")) {
                language =Locale.getDefault().getLanguage();
            }
            if (language.equals("el")) {
                language = "gr";
            }
            //Post Measure Data with the new API
            try {
                // One try wraps the whole loop. A getString on a missing key throws JSONException
                // and stops the rest of this file. A network or parse error inside the inner tries
                // skips the current entry and marks the phase failed, so the file is kept.
                if (json != null) {
                    JSONArray lstConfMsr = new JSONArray(json);
                    for(int i=0; i<lstConfMsr.length(); i++){
                        JSONObject oneConfMsr = lstConfMsr.getJSONObject(i);

                        // Each measurement entry must have all fourteen keys. Counting checked
                        // only "a5", so an entry can count toward the badge and still stop this
                        // loop.
                        String id_patient = oneConfMsr.getString("idPatient");
                        String name_patient = oneConfMsr.getString("namePatient");
                        String z5 = oneConfMsr.getString("z5");
                        String a5 = oneConfMsr.getString("a5");
                        String z20 = oneConfMsr.getString("z20");
                        String a20 = oneConfMsr.getString("a20");
                        String z50 = oneConfMsr.getString("z50");
                        String a50 = oneConfMsr.getString("a50");
                        String z100 = oneConfMsr.getString("z100");
                        String a100 = oneConfMsr.getString("a100");
                        String z200 = oneConfMsr.getString("z200");
                        String a200 = oneConfMsr.getString("a200");
                        String weight = oneConfMsr.getString("weightPatient");
                        String databx = oneConfMsr.getString("databx");

                        try {
                            // Each entry is posted in its own request, with a new client and a new
                            // connection.
                            if (!id_patient.equals(null) && !name_patient.equals(null)) {
                                HttpClient client = new DefaultHttpClient();
                                // The language code becomes the first path segment of the
                                // endpoint. For example, the Greek setting gives "gr".
                                String url = String.format("https://service.example/%s/api/v1/newMeasurement",language);
                                HttpPost post = new HttpPost(url);
                                try{
                                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                                    nameValuePairs.add(new BasicNameValuePair("patientId", id_patient));
                                    nameValuePairs.add(new BasicNameValuePair("patientName", name_patient));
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

                                    Calendar cal = Calendar.getInstance();
                                    // deviceDate is the moment of sending, not of measuring. It is
                                    // formatted in the device's time zone as year-month-day
                                    // hour:minute:second on a 24-hour clock.
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    String deviceDate = sdf.format(cal.getTime());
                                    nameValuePairs.add(new BasicNameValuePair("deviceDate", deviceDate));
                                    nameValuePairs.add(new BasicNameValuePair("weight", weight));
                                    nameValuePairs.add(new BasicNameValuePair("appName", "BiodyManagerAndroid"));
                                    nameValuePairs.add(new BasicNameValuePair("appVersion", "2.1.2"));
                                    nameValuePairs.add(new BasicNameValuePair("dataReceived", databx));

                                    // The fields are sent as a UTF-8 form-encoded body.
                                    post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                                    token = params[0];
                                    post.setHeader("Authorization", "Bearer " + token);
                                    // BX-Application tells the server the source of the post:
                                    // OfflineAsynch here, RafaleMesure for rafale entries and
                                    // NewPatient for patients.
                                    post.setHeader("BX-Application", "OfflineAsynch");

                                    HttpResponse response = client.execute(post);
                                    int code = response.getStatusLine().getStatusCode();
                                    // Only a 0 or 200 can be replaced, so the first failure stays.
                                    // For example, codes 200, 422 and 200 leave responseCode at
                                    // 422.
                                    if (responseCode == 0 || responseCode == 200) responseCode = code;
                                    responseStr = EntityUtils.toString(response.getEntity());
                                    // The body is read before shutdown, because closing the
                                    // connection manager releases the stream that holds it.
                                    client.getConnectionManager().shutdown();

                                    Gson gson = new Gson();
                                    // Gson returns null for an empty body, and isStatus() then
                                    // throws. So a 200 with an unreadable body still sets the
                                    // phase to -1 through the catch below.
                                    Measurement resPost = gson.fromJson(responseStr, Measurement.class);
                                    status = resPost.isStatus();
                                } catch (Exception e2){
                                    e2.printStackTrace();
                                    // A failed post marks the phase failed, so onPostExecute keeps
                                    // the measurement files and these entries are sent again on
                                    // the next sync.
                                    if (responseCode == 0 || responseCode == 200) responseCode = -1;
                                }
                            }
                        } catch (Exception e2){
                            e2.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            //Send All mesure done with RAFALE FEATURE
            String jsonRafale = JsonFileHelper.getData(context, emailUser+"rafale.json");
            // The rafale phase shares responseCode with the measurement phase, so a failure in
            // either keeps both measurement files.
            if (jsonRafale != null) {
                // As with the measurement file, a missing key ends the rest of rafale.json. A
                // failed post skips that entry and keeps the files. Rafale entries send groupName
                // instead of patientId, and entries with an empty patientName are not sent.
                try {
                    JSONArray lstConfMsrrafale = new JSONArray(jsonRafale);
                    for (int i = 0; i < lstConfMsrrafale.length(); i++) {
                        JSONObject oneConfMsrrafale = lstConfMsrrafale.getJSONObject(i);
                        // "idPatient" must be present, since getString throws when it is missing,
                        // even though the rafale post does not send it.
                        String id_patient = oneConfMsrrafale.getString("idPatient");

                        String name_patient = oneConfMsrrafale.getString("namePatient");
                        String groupName = oneConfMsrrafale.getString("groupName");
                        String z5 = oneConfMsrrafale.getString("z5");
                        String a5 = oneConfMsrrafale.getString("a5");
                        String z20 = oneConfMsrrafale.getString("z20");
                        String a20 = oneConfMsrrafale.getString("a20");
                        String z50 = oneConfMsrrafale.getString("z50");
                        String a50 = oneConfMsrrafale.getString("a50");
                        String z100 = oneConfMsrrafale.getString("z100");
                        String a100 = oneConfMsrrafale.getString("a100");
                        String z200 = oneConfMsrrafale.getString("z200");
                        String a200 = oneConfMsrrafale.getString("a200");
                        String weight = oneConfMsrrafale.getString("weightPatient");
                        String databx = oneConfMsrrafale.getString("databx");
                        if (!name_patient.equals(null) && !name_patient.equals("")) {

                            HttpClient client = new DefaultHttpClient();
                            String url = String.format("https://service.example/%s/api/v1/newMeasurement",language);
                            HttpPost post = new HttpPost(url);
                            try {
                                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                                nameValuePairs.add(new BasicNameValuePair("patientName", name_patient));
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

                                Calendar cal = Calendar.getInstance();
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                String deviceDate = sdf.format(cal.getTime());
                                nameValuePairs.add(new BasicNameValuePair("deviceDate", deviceDate));

                                nameValuePairs.add(new BasicNameValuePair("weight", weight));
                                nameValuePairs.add(new BasicNameValuePair("appName", "BiodyManagerAndroid"));
                                nameValuePairs.add(new BasicNameValuePair("appVersion", "2.1.2"));
                                nameValuePairs.add(new BasicNameValuePair("dataReceived", databx));

                                post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                                token = params[0];
                                post.setHeader("Authorization", "Bearer " + token);
                                // Unlike the measurement phase, the rafale response is not parsed,
                                // so status keeps its earlier value.
                                post.setHeader("BX-Application", "RafaleMesure");
                                HttpResponse response = client.execute(post);

                                int code = response.getStatusLine().getStatusCode();
                                if (responseCode == 0 || responseCode == 200) responseCode = code;
                                responseStr = EntityUtils.toString(response.getEntity());
                                client.getConnectionManager().shutdown();
                            }catch (Exception e2){
                                e2.printStackTrace();
                                // A network error skips this entry only, and the loop goes on to
                                // the next one.
                                if (responseCode == 0 || responseCode == 200) responseCode = -1;
                            }
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            //Send All New Patient Data with the new API
            emailUser = PreferencesHelper.get(context, "emailUser");
            // The email and language are read again for the patient phase, with the same empty and
            // "el" rules as above.
            String jsonNewPatient = JsonFileHelper.getData(context, emailUser + "newpatient.json");
            language = PreferencesHelper.get(context, "language");
            if (language.equals("")) {
                language = Locale.getDefault().getLanguage();
            }
            if (language.equals("el")) {
                language = "gr";
            }

            // The patient endpoint URL is built once and reused for every patient.
            String url = String.format("https://service.example/%s/api/v1/newPatient", language);
            if (jsonNewPatient != null) {
                // Each patient object is posted unchanged as a JSON body. Any exception, network
                // ones included, stops the patients that follow, because only this outer try
                // catches them, and marks the phase failed (-1) so the file is kept.
                try {
                    JSONArray lstConfMsrnp = new JSONArray(jsonNewPatient);
                    for (int i = 0; i < lstConfMsrnp.length(); i++) {

                        JSONObject oneConfMsrnp = lstConfMsrnp.getJSONObject(i);
                        // The stored patient object is sent exactly as saved, with whatever keys
                        // it holds.
                        String jsonPost = oneConfMsrnp.toString();

                        // instantiates httpclient to make request
                        DefaultHttpClient httpclient = new DefaultHttpClient();

                        // url with the post data
                        HttpPost httpPost = new HttpPost(url);

                        // StringEntity with UTF-8 keeps non-ASCII names intact. Content-Type is
                        // set explicitly to JSON below.
                        StringEntity se = new StringEntity(jsonPost, "UTF-8");

                        // sets the post request as the resulting string
                        httpPost.setEntity(se);

                        token = params[0];
                        httpPost.setHeader("Authorization", "Bearer " + token);
                        httpPost.setHeader("BX-Application", "NewPatient");
                        httpPost.setHeader("Content-Type", "application/json");
                        // execute blocks this worker thread until the server answers. It is fine
                        // here because doInBackground is off the UI thread.
                        HttpResponse response = httpclient.execute(httpPost);

                        // The first code other than 200 is kept, so a later 200 cannot hide it.
                        int code = response.getStatusLine().getStatusCode();
                        if (responseCodenp == 0 || responseCodenp == 200) responseCodenp = code;
                        responseStrnp = EntityUtils.toString(response.getEntity());
                        // The body is read before shutdown, for the same reason as in the
                        // measurement phase.
                        httpclient.getConnectionManager().shutdown();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    // Reached on a JSON error or a network error. Either one ends the patient
                    // phase and keeps newpatient.json.
                    if (responseCodenp == 0 || responseCodenp == 200) responseCodenp = -1;
                }
            }
            // The results are passed through the fields, so nothing is returned.
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            //Show Alert message regarding the status of the request
            progressDialog.dismiss();
            // Rebuilding the menu runs countMesure again, so the badge reflects the files that
            // remain.
            invalidateOptionsMenu();

            // Files are deleted per phase. Both codes 200 delete all three files. A
            // measurement-side 200 alone deletes the two measurement files, and a patient-side 200
            // alone deletes only newpatient.json. For example, with only patients stored,
            // responseCode stays 0 and a patient 200 deletes newpatient.json alone.
            if (responseCode == 200 && responseCodenp == 200) {
                Toast.makeText(context, context.getString(R.string.Sync_Success), Toast.LENGTH_LONG).show();
                emailUser = PreferencesHelper.get(context,"emailUser");
                FileHelper.deleteFile(context,emailUser+".json");
                FileHelper.deleteFile(context,emailUser+"rafale.json");
                FileHelper.deleteFile(context,emailUser+"newpatient.json");
            }else if (responseCode ==200 && responseCodenp != 200){
                FileHelper.deleteFile(context,emailUser+".json");
                FileHelper.deleteFile(context,emailUser+"rafale.json");
            }else if (responseCode !=200 && responseCodenp == 200){
                // Any other pair, such as -1 or 404 on both sides, deletes nothing and shows no
                // success toast.
                FileHelper.deleteFile(context,emailUser+"newpatient.json");
            }

            // A phase that succeeded alone shows its own toast; both together showed one above.
            if (responseCode == 200 && responseCodenp != 200) {
              Toast.makeText(context, context.getString(R.string.Sync_Success), Toast.LENGTH_LONG).show();
            }

            if (responseCodenp == 200 && responseCode != 200) {
                Toast.makeText(context, context.getString(R.string.Sync_Success), Toast.LENGTH_LONG).show();
            }

            // A 401 in either phase sends the user to LoginActivity with a failure toast, even if
            // the other phase succeeded and its files were already deleted.
            if (responseCode == 401 || responseCodenp ==401) {
                Intent intent = new Intent(context, LoginActivity.class);
                context.startActivity(intent);
                Toast.makeText(context, context.getString(R.string.Sync_failed) + " " + context.getString(R.string.connectplz), Toast.LENGTH_LONG).show();
            }

            // A 500 in either phase also opens LoginActivity, this time with the internal_error
            // toast.
            if (responseCode == 500 || responseCodenp ==500) {
                Intent intent = new Intent(context, LoginActivity.class);
                context.startActivity(intent);
                Toast.makeText(context, context.getString(R.string.internal_error), Toast.LENGTH_LONG).show();
            }
        }
    }
}
