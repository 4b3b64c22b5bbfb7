/*
 * Shows the signed-in user's patient list and uploads data that was saved while offline. The list
 * comes from the web service with a bearer token, or from a per-user cache file when there is no
 * network. The user's email, read from preferences, prefixes every file name: "PatientsList.json"
 * is the cached list, and ".json", "rafale.json" and "newpatient.json" are the upload queues that
 * countMesure and the sync popup count. onCreate starts PatientListTask, which fills the
 * RecyclerView and refreshes the menu, whose search item and sync badge depend on those files. The
 * sync popup starts AsyncOfflines, which posts each queue and deletes a group's files once all of
 * that group's requests answered 200.
 */
package com.pelnoren.biodymanager;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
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
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidadvance.topsnackbar.TSnackbar;
import com.pelnoren.biodymanager.ble.ui.BleActivity;
import com.pelnoren.biodymanager.utils.PermissionsUtils;
import com.pelnoren.common.data.Measurement;
import com.pelnoren.common.data.Patient;
import com.pelnoren.common.helpers.FileHelper;
import com.pelnoren.common.helpers.JsonFileHelper;
import com.pelnoren.common.helpers.LanguageHelper;
import com.pelnoren.common.helpers.PreferencesHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mikepenz.actionitembadge.library.ActionItemBadge;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;

public class PatientListActivity extends BleActivity implements
        SearchView.OnQueryTextListener {

    private BluetoothActivity bluetoothActivity;
    public static ArrayAdapter patientListAdapter;
    String token, userName;
    private BluetoothAdapter bluetoothAdapter;
    private PermissionsUtils.PermissionRequest permissionRequest;
    String language ="en";

    private ProgressDialog searchDevices;
    private View dialogViewDevices;
    private ListView lvDevices;
    private int selectedDevice, selectedCxnMode;
    private Snackbar snackbar;
    private CoordinatorLayout coordinatorLayout;


    public static String patientName,weightPatient = "", macAddress;



    private ArrayList<Patient> dataPatient;
    private BleActivity bleActivity;
    private RecyclerView recyclerView;
    /**
     * dataPatient and adapter are assigned on PatientListTask's background thread and read on the
     * UI thread in its onPostExecute and in onQueryTextChange. adapter stays null until a list has
     * been loaded online or from the cache.
     */
    private CardAdapter adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This local shadows the language field. Only "el" is remapped, to "gr", the code that the
        // Greek menu item also passes to the locale helper and that the service URLs use. When
        // nothing is stored yet, the device language is saved for later reads, but this call still
        // uses the value it just read.
        String language= PreferencesHelper.get(this,"language");
        if(language.equals("")){
            PreferencesHelper.save(this, "language", Locale.getDefault().getLanguage());
        }
        if(language.equals("el")) {
            language = "gr";
        }
        restartInLocaleLastConf(LanguageHelper.changeLocal( this.getBaseContext(),language));
        // load layout
        setContentView(R.layout.activity_patient_list);
        coordinatorLayout = findViewById(R.id.coordinatorLayoutptlist);
        // add back arrow to toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.home);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        //RecyclerView
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);

        // The first load runs at creation. Offline, the task reads the cached list instead of
        // calling the service.
        new PatientListTask().execute();

        // Add Floating Button
        FloatingActionButton fab = findViewById(R.id.floatingActionButton2);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button reloads only when a network is up; offline it just shows the
                // no_refresh toast, since a reload would only reread the same cache.
                if (!isNetworkAvailable()) {
                    Toast toast= Toast.makeText(getApplicationContext(), R.string.no_refresh, Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    new PatientListTask().execute();
                }
            }
        });
        bluetoothActivity = new BluetoothActivity();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Initialize patient list adapter
        patientListAdapter = new ArrayAdapter<>(this, R.layout.row);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The cached list read here is written by PatientListTask, which calls
        // invalidateOptionsMenu when it finishes, so this method runs again with the fresh file.
        userName = PreferencesHelper.get(getApplicationContext(),"emailUser");
        String patientsListData = JsonFileHelper.getData(getApplicationContext(), userName + "PatientsList.json");

        // Load menu
        getMenuInflater().inflate(R.menu.search_toolbar, menu);

        final MenuItem searchItem = menu.findItem(R.id.action_search);

        try{
            if(patientsListData.equals("")||patientsListData.equals(null)){
                menu.findItem(R.id.action_search).setVisible(false);
            }else{
                menu.findItem(R.id.action_search).setVisible(true);
            }}catch (NullPointerException e){
            menu.findItem(R.id.action_search).setVisible(false);
        }

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(this);

        // search_src_text is the platform id of the SearchView's text field. Reflection then
        // writes 0, meaning no resource, into TextView's private mCursorDrawableRes field on that
        // view. Any failure, such as a missing field, is swallowed and the cursor keeps its
        // default look.
        AutoCompleteTextView searchTextView = searchView.findViewById(searchView.getContext().getResources()
                .getIdentifier("android:id/search_src_text", null, null));
        try {
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchTextView, 0); //This sets the cursor resource id to 0 (@null)
        } catch (Exception e) {
        }

          /* Sync Button */
        badgeCount = countMesure();
        if(badgeCount>0){
            ActionItemBadge.update(this, menu.findItem(R.id.action_sync_cloud), GoogleMaterial.Icon.gmd_menu, ActionItemBadge.BadgeStyles.RED, badgeCount);
        }else{
            ActionItemBadge.update(this, menu.findItem(R.id.action_sync_cloud), GoogleMaterial.Icon.gmd_menu, ActionItemBadge.BadgeStyles.GREY, Integer.MIN_VALUE);
        }
        invalidateOptionsMenu();
        return true;
    }


    /**
     * Counts queued uploads by the same rule as the sync popup: each entry of the two measurement
     * files and of the new-patient file counts once. Reading "a5" makes any entry without that key
     * throw. A failure in either measurement file zeroes the whole measurement count, while a
     * failure in the new-patient file zeroes only that count. Example: 3 entries in ".json", 2 in
     * "rafale.json" and 1 new patient give 6. If one rafale entry lacks "a5", the result is 0 + 1
     * = 1. A file read as null is skipped.
     */
    private int countMesure (){
        String userName = PreferencesHelper.get(getApplicationContext(), "emailUser");
        String offlineData = JsonFileHelper.getData(getApplicationContext(), userName + ".json");
        String rafaleData = JsonFileHelper.getData(getApplicationContext(), userName + "rafale.json");
        String newPatientData = JsonFileHelper.getData(getApplicationContext(), userName + "newpatient.json");

        int countMesure = 0;
        int countPatient = 0;
        try {
            if (offlineData != null) {
                final JSONArray fdataOff = new JSONArray(offlineData);
                for (int i = 0; i < fdataOff.length(); i++) {
                    final JSONObject p = fdataOff.getJSONObject(i);
                    p.getString("a5");
                    countMesure++;
                }
            }
            if (rafaleData != null) {
                final JSONArray fdataRaf = new JSONArray(rafaleData);
                for (int i = 0; i < fdataRaf.length(); i++) {
                    final JSONObject p = fdataRaf.getJSONObject(i);
                    p.getString("a5");
                    countMesure++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            countMesure = 0;
        } if(newPatientData!=null){
            try{
                JSONArray fNewPatient = new JSONArray(newPatientData);
                for (int i = 0; i < fNewPatient.length(); i++) {
                    final JSONObject p = fNewPatient.getJSONObject(i);
                    p.getString("a5");
                    countPatient++;
                }
            }catch (Exception e){
                e.printStackTrace();
                countPatient = 0;
            }
        }
        return countMesure+countPatient;
    }

    /**
     * Filled from countMesure in onCreateOptionsMenu and used there only to choose the badge style
     * and number.
     */
    int badgeCount = 0;
    /**
     * Uploads the three per-user queues in order: "<email>.json" measurements,
     * "<email>rafale.json" measurements, then "<email>newpatient.json" new patients. execute()
     * must get the bearer token as its first argument; without it each request throws before it is
     * sent. Each group keeps its first failure, or 200 when every request of it answered 200:
     * responsecode for both measurement files, responsecodenp for new patients.
     */
    public class AsyncOfflines extends AsyncTask<String, Void, Void> {

        /**
         * responseStr and responseStrnp keep the last response body of their group. token is
         * copied from the execute argument before each request, and language is resolved again in
         * doInBackground.
         */
        String responseStr,responseStrnp,token, language = "en", emailUser;
        /**
         * Both codes stay 0 when a queue is missing or empty, and are -1 once a request of their
         * group threw; onPostExecute treats both as "not 200".
         */
        int responsecode,responsecodenp;
        boolean status;
        ProgressDialog progressDialog;
        /**
         * The activity that started the sync. It provides the dialog theme, strings, preferences,
         * the queue files and the starts of LoginActivity.
         */
        private Context context;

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
            // Back presses and outside touches cannot close the dialog; only onPostExecute
            // dismisses it, after all three queues have been tried.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }

        @SuppressWarnings("deprecation")
        @Override
        protected Void doInBackground(String... response) {
            // This email must match the prefix used by countMesure and by the popup, because it
            // names the queue files read here and the files deleted in onPostExecute.
            emailUser = PreferencesHelper.get(context, "emailUser");

            // read offline json
            String offlineData = JsonFileHelper.getData(context, emailUser + ".json");
            language= PreferencesHelper.get(context,"language");
            if(language.equals("")){
                language = Locale.getDefault().getLanguage();
            } if(language.equals("el"))
                language = "gr";

            // A JSON error here, including a missing key in any entry, ends the whole file and the
            // remaining entries are not sent. A network or response failure of one request is
            // caught by the inner try, which marks the group failed and goes on to the next entry.
            try {
                if (offlineData != null) {
                    final JSONArray fdata = new JSONArray(offlineData);
                    for (int i = 0; i < fdata.length(); i++) {
                        final JSONObject p = fdata.getJSONObject(i);

                        String a_patientId = p.getString("idPatient");
                        String a_patientname =p.getString("namePatient");
                        String a_z5 = p.getString("z5");
                        String a_a5 = p.getString("a5");
                        String a_z20 = p.getString("z20");
                        String a_a20 = p.getString("a20");
                        String a_z50 = p.getString("z50");
                        String a_a50 = p.getString("a50");
                        String a_z100 = p.getString("z100");
                        String a_a100 = p.getString("a100");
                        String a_z200 = p.getString("z200");
                        String a_a200 = p.getString("a200");
                        String a_weightPatient = p.getString("weightPatient");
                        String databx = p.getString("databx");

                        if (a_patientId.equals(null) || a_patientname.equals(null)) {

                        } else {
                            // Sending request
                            HttpClient httpClient = new DefaultHttpClient();
                            String endPoint = String.format("https://service.example/%s/api/v1/newMeasurement",language);
                            HttpPost httpPost = new HttpPost(endPoint);
                            try {
                                List<NameValuePair> params = new ArrayList<NameValuePair>();
                                params.add(new BasicNameValuePair("patientId", a_patientId));
                                params.add(new BasicNameValuePair("patientName", a_patientname));
                                params.add(new BasicNameValuePair("z5", a_z5));
                                params.add(new BasicNameValuePair("a5", a_a5));
                                params.add(new BasicNameValuePair("z20", a_z20));
                                params.add(new BasicNameValuePair("a20", a_a20));
                                params.add(new BasicNameValuePair("z50", a_z50));
                                params.add(new BasicNameValuePair("a50", a_a50));
                                params.add(new BasicNameValuePair("z100", a_z100));
                                params.add(new BasicNameValuePair("a100", a_a100));
                                params.add(new BasicNameValuePair("z200", a_z200));
                                params.add(new BasicNameValuePair("a200", a_a200));
                                Calendar cal = Calendar.getInstance();
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                // deviceDate is the phone clock at the moment of upload, formatted
                                // yyyy-MM-dd HH:mm:ss in the default time zone. It is not a time
                                // stored with the queued entry, so a measurement synced days later
                                // carries the sync time.
                                String deviceDate = sdf.format(cal.getTime());
                                params.add(new BasicNameValuePair("deviceDate", deviceDate));
                                params.add(new BasicNameValuePair("weight", a_weightPatient));
                                params.add(new BasicNameValuePair("appName", "BiodyManagerAndroid"));
                                params.add(new BasicNameValuePair("appVersion", "2.1.2"));
                                // databx from the queue entry is sent under the different name
                                // dataReceived.
                                params.add(new BasicNameValuePair("dataReceived", databx));

                                httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

                                // OAuth
                                token = response[0];
                                httpPost.setHeader("Authorization", "Bearer " + token);
                                // BX-Application labels each request by the queue it came from:
                                // OfflineAsynch for ".json", RafaleMesure for "rafale.json" and
                                // NewPatient for "newpatient.json".
                                httpPost.setHeader("BX-Application", "OfflineAsynch");

                                HttpResponse httpResponse = httpClient.execute(httpPost);

                                int code = httpResponse.getStatusLine().getStatusCode();
                                // Worked example: answers 200, 500, 200 leave responsecode at 500,
                                // because once it holds a code other than 200 the guard stops
                                // later codes from replacing it. The rafale loop shares this
                                // field, so a failure in either measurement file keeps both files.
                                if (responsecode == 0 || responsecode == 200) responsecode = code;
                                responseStr = EntityUtils.toString(httpResponse.getEntity());

                                String jsonString = responseStr;
                                Gson gson = new Gson();
                                // An empty or unparsable body makes Gson or isStatus throw. The
                                // catch below then turns a 200 into -1, so the measurement group
                                // counts as failed even though the server answered 200.
                                Measurement measurement = gson.fromJson(jsonString, Measurement.class);
                                status = measurement.isStatus();

                            } catch (Exception e) {
                                e.printStackTrace();
                                if (responsecode == 0 || responsecode == 200) responsecode = -1;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // read rafale json
            String rafaleData = JsonFileHelper.getData(context, emailUser + "rafale.json");
            try {

                if (rafaleData != null) {
                    final JSONArray fdata = new JSONArray(rafaleData);
                    for (int i = 0; i < fdata.length(); i++) {
                        final JSONObject p = fdata.getJSONObject(i);

                        // idPatient is read but not sent: an entry without it throws and ends this
                        // file. The request identifies the patient by namePatient and groupName
                        // instead.
                        p.getString("idPatient");
                        String a_namePatient = p.getString("namePatient");
                        String a_groupName = p.getString("groupName");
                        String a_z5 = p.getString("z5");
                        String a_a5 = p.getString("a5");
                        String a_z20 = p.getString("z20");
                        String a_a20 = p.getString("a20");
                        String a_z50 = p.getString("z50");
                        String a_a50 = p.getString("a50");
                        String a_z100 = p.getString("z100");
                        String a_a100 = p.getString("a100");
                        String a_z200 = p.getString("z200");
                        String a_a200 = p.getString("a200");
                        String a_weightPatient = p.getString("weightPatient");
                        String dataReceived = p.getString("databx");

                        // Entries with an empty name are skipped without a request, so they count
                        // neither as success nor as failure. They stay in the file and are deleted
                        // with it if the group succeeds.
                        if (a_namePatient.equals(null) || a_namePatient.equals("")) {

                        } else {
                            // Sending request
                            HttpClient httpClient = new DefaultHttpClient();
                            String endPoint = String.format("https://service.example/%s/api/v1/newMeasurement",language);
                            HttpPost httpPost = new HttpPost(endPoint);
                            try {
                                List<NameValuePair> params = new ArrayList<NameValuePair>();
                                params.add(new BasicNameValuePair("patientName", a_namePatient));
                                params.add(new BasicNameValuePair("groupName", a_groupName));
                                params.add(new BasicNameValuePair("z5", a_z5));
                                params.add(new BasicNameValuePair("a5", a_a5));
                                params.add(new BasicNameValuePair("z20", a_z20));
                                params.add(new BasicNameValuePair("a20", a_a20));
                                params.add(new BasicNameValuePair("z50", a_z50));
                                params.add(new BasicNameValuePair("a50", a_a50));
                                params.add(new BasicNameValuePair("z100", a_z100));
                                params.add(new BasicNameValuePair("a100", a_a100));
                                params.add(new BasicNameValuePair("z200", a_z200));
                                params.add(new BasicNameValuePair("a200", a_a200));
                                Calendar cal = Calendar.getInstance();
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                String deviceDate = sdf.format(cal.getTime());
                                params.add(new BasicNameValuePair("deviceDate", deviceDate));
                                params.add(new BasicNameValuePair("weight", a_weightPatient));
                                params.add(new BasicNameValuePair("appName", "BiodyManagerAndroid"));
                                params.add(new BasicNameValuePair("appVersion", "2.1.2"));
                                params.add(new BasicNameValuePair("dataReceived", dataReceived));

                                httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

                                // OAuth
                                token = response[0];
                                httpPost.setHeader("Authorization", "Bearer " + token);
                                httpPost.setHeader("BX-Application", "RafaleMesure");

                                HttpResponse httpResponse = httpClient.execute(httpPost);

                                int code = httpResponse.getStatusLine().getStatusCode();
                                // Unlike the first file, the body is not parsed here, so only the
                                // status code decides success.
                                if (responsecode == 0 || responsecode == 200) responsecode = code;
                                responseStr = EntityUtils.toString(httpResponse.getEntity());

                            } catch (Exception e) {
                                e.printStackTrace();
                                if (responsecode == 0 || responsecode == 200) responsecode = -1;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Offline for new created patient
            emailUser = PreferencesHelper.get(context, "emailUser");

            String newPatientData = JsonFileHelper.getData(context, emailUser + "newpatient.json");
            language = PreferencesHelper.get(context,"language");
            if(language.equals("")){
                language = Locale.getDefault().getLanguage();
            } if(language.equals("el"))
                language = "gr";
            String endPointNewpatient = String.format( "https://service.example/%s/api/v1/newPatient",language);

            if(newPatientData!=null) {
                // One try wraps the whole loop, so the first failing new-patient request stops the
                // rest and marks the group failed, which keeps the file for the next sync.
                try {
                    final JSONArray fSyncNewPatien = new JSONArray(newPatientData);
                    for (int i = 0; i < fSyncNewPatien.length(); i++) {
                        final JSONObject p = fSyncNewPatien.getJSONObject(i);
                        // Each queued object is forwarded unchanged as the JSON body, so whatever
                        // keys it holds are exactly what newPatient receives.
                        String syncData = p.toString();
                        // Sending request
                        HttpClient httpClient = new DefaultHttpClient();
                        HttpPost httpPost = new HttpPost(endPointNewpatient);
                        StringEntity stringEntity = new StringEntity(syncData, "UTF-8");
                        httpPost.setEntity(stringEntity);

                        // OAuth
                        token = response[0];
                        httpPost.setHeader("Authorization", "Bearer " + token);
                        httpPost.setHeader("BX-Application", "NewPatient");
                        // The body is declared as JSON through this header; the StringEntity
                        // itself is built with only a charset.
                        httpPost.setHeader("Content-Type", "application/json");

                        HttpResponse httpResponse = httpClient.execute(httpPost);

                        int code = httpResponse.getStatusLine().getStatusCode();
                        // New patients have their own code, so their file can be deleted even when
                        // the measurement group failed, and the other way round.
                        if (responsecodenp == 0 || responsecodenp == 200) responsecodenp = code;
                        responseStrnp = EntityUtils.toString(httpResponse.getEntity());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (responsecodenp == 0 || responsecodenp == 200) responsecodenp = -1;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The dialog is closed before the result handling below, which may delete files, show
            // toasts or open LoginActivity.
            progressDialog.dismiss();
            invalidateOptionsMenu();

            // Files are deleted by group. Measurements all answered 200 delete both measurement
            // files, and new patients all answered 200 delete the new-patient file. A group with
            // any request not answered 200 keeps its files for the next sync, and the requests
            // that did succeed are sent again then.
            if(responsecode==200&&responsecodenp==200){
                Toast.makeText(context,context.getString(R.string.Sync_Success), Toast.LENGTH_LONG).show();
                emailUser = PreferencesHelper.get(context, "emailUser");

                FileHelper.deleteFile(context, emailUser + ".json");
                FileHelper.deleteFile(context, emailUser + "rafale.json");
                FileHelper.deleteFile(context, emailUser + "newpatient.json");
            }else if(responsecode ==200&&responsecodenp!=200){

                FileHelper.deleteFile(context, emailUser + ".json");
                FileHelper.deleteFile(context, emailUser + "rafale.json");

            }else if(responsecode !=200&&responsecodenp==200){
                FileHelper.deleteFile(context, emailUser + "newpatient.json");
            }
            // Success toasts are shown per group and once more by the first branch when both
            // groups succeed, so a full success shows the message three times.
            if(responsecode==200){
                Toast.makeText(context,context.getString(R.string.Sync_Success), Toast.LENGTH_LONG).show();
            }
            if(responsecodenp==200){
                Toast.makeText(context,context.getString(R.string.Sync_Success), Toast.LENGTH_LONG).show();
            }
            // A 401 or a 500 from either group opens LoginActivity, each with its own toast. A -1
            // from a request that threw matches neither check and shows no failure message.
            if(responsecode==401||responsecodenp==401){
                Intent login = new Intent(context,LoginActivity.class);
                context.startActivity(login);
                Toast.makeText(context,context.getString(R.string.Sync_failed)+" "+context.getString(R.string.connectplz), Toast.LENGTH_LONG).show();
            }
            if(responsecode ==500||responsecodenp==500){
                Intent login = new Intent(context,LoginActivity.class);
                context.startActivity(login);
                Toast.makeText(context,context.getString(R.string.internal_error), Toast.LENGTH_LONG).show();
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // This repeats countMesure with the same "a5" rule, so the number in the popup matches the
        // badge. The final copies below let the anonymous listener read the counts.
        if (id == R.id.action_sync_cloud) {
            // Count offline data waiting for sync and show the popup menu
            String userName = PreferencesHelper.get(getApplicationContext(), "emailUser");
            String offlineData = JsonFileHelper.getData(getApplicationContext(), userName + ".json");
            String rafaleData = JsonFileHelper.getData(getApplicationContext(), userName + "rafale.json");
            String newPatientData = JsonFileHelper.getData(getApplicationContext(), userName + "newpatient.json");

            int countMesure = 0;
            int countPatient = 0;
            try {
                if (offlineData != null) {
                    final JSONArray fdataOff = new JSONArray(offlineData);
                    for (int i = 0; i < fdataOff.length(); i++) {
                        final JSONObject p = fdataOff.getJSONObject(i);
                        p.getString("a5");
                        countMesure++;
                    }
                }
                if (rafaleData != null) {
                    final JSONArray fdataRaf = new JSONArray(rafaleData);
                    for (int i = 0; i < fdataRaf.length(); i++) {
                        final JSONObject p = fdataRaf.getJSONObject(i);
                        p.getString("a5");
                        countMesure++;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                countMesure = 0;
            } if(newPatientData!=null){
                try{
                    JSONArray fNewPatient = new JSONArray(newPatientData);
                    for (int i = 0; i < fNewPatient.length(); i++) {
                        final JSONObject p = fNewPatient.getJSONObject(i);
                        p.getString("a5");
                        countPatient++;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    countPatient = 0;
                }
            }


            final int numberToSync = countMesure+countPatient;
            final int finalCountMesure = countMesure;
            final int finalCountPatient = countPatient;
            // The popup is anchored to the view Android creates for the action item, which is
            // found by the menu item's id.
            View menuItemView = findViewById(R.id.action_sync_cloud); // SAME ID AS MENU ID
            PopupMenu popup = new PopupMenu(PatientListActivity.this, menuItemView);
            // The sync entry shows the pending count in brackets; for example, the six entries
            // from the countMesure example appear as "(6)".
            popup.getMenu().add(Menu.FIRST,R.id.action_Syncoffline,1,getString(R.string.action_Syncoffline)+" "+"("+numberToSync+")");
            popup.getMenu().add(Menu.FIRST,R.id.action_settings,2,R.string.settings);
            popup.getMenu().add(Menu.FIRST,R.id.action_help,3,R.string.Helpmenu);
            popup.getMenu().add(Menu.FIRST,R.id.action_contact,4,R.string.action_contact);
            popup.getMenu().add(Menu.FIRST,R.id.action_logout,5,R.string.action_logout);
            popup.show();


            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        // Sync needs a network, a non-empty stored token and at least one queued
                        // item, checked in that order. Each missing one shows its own red
                        // snackbar. The token is passed to execute because AsyncOfflines reads it
                        // as its first argument.
                        if (item.getItemId() == R.id.action_Syncoffline && isNetworkAvailable()) {

                            String token = PreferencesHelper.get(getApplicationContext(), "token");
                            if (!token.equals("") && token != null) {
                                if (finalCountMesure + finalCountPatient > 0) {
                                    new AsyncOfflines(PatientListActivity.this).execute(token);
                                } else {
                                    Snackbar snackbar = Snackbar.make(coordinatorLayout, R.string.no_mes_tosent, Snackbar.LENGTH_LONG);
                                    snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                                    snackbar.show();
                                }
                            } else {
                                Snackbar snackbar = Snackbar.make(coordinatorLayout, R.string.connectplz, Snackbar.LENGTH_LONG);
                                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                                snackbar.show();
                            }

                        } else if (item.getItemId() == R.id.action_Syncoffline && !isNetworkAvailable()) {
                            Snackbar snackbar = Snackbar.make(coordinatorLayout, R.string.Con_to_sync, Snackbar.LENGTH_LONG);
                            snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                            snackbar.show();
                        }

                    } catch (Exception e) {
                        // Any exception thrown while starting the sync is reported as a failed
                        // sync instead of being passed on.
                        e.printStackTrace();
                        Snackbar snackbar = Snackbar.make(coordinatorLayout, R.string.Sync_failed, Snackbar.LENGTH_LONG);
                        snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                        snackbar.show();
                    }
                    // Contact opens the vendor page in a browser only when online; offline, the
                    // offline snackbar is shown instead.
                    if (item.getItemId() == R.id.action_contact && isNetworkAvailable()) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/nous-contacter/"));
                        startActivity(intent);
                    } else if (item.getItemId() == R.id.action_contact && !isNetworkAvailable()) {
                        Snackbar snackbar = Snackbar.make(coordinatorLayout, R.string.Tsck_off, Snackbar.LENGTH_LONG);
                        snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                        snackbar.show();
                    }
                    // Logout clears the token, email and patient preferences but does not touch
                    // the per-user files. Those files are keyed by email, so a later session that
                    // stores the same email reads them again.
                    if (item.getItemId() == R.id.action_logout) {
                        // show dialog
                        new AlertDialog.Builder(PatientListActivity.this)
                                .setMessage(R.string.exit_application)
                                .setPositiveButton(R.string.exit_application_yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        PreferencesHelper.save(getApplicationContext(), "token", "");
                                        PreferencesHelper.save(getApplicationContext(), "emailUser", "");
                                        PreferencesHelper.save(getApplicationContext(), "weightPatient", "");
                                        PreferencesHelper.save(getApplicationContext(), "idPatient", "");
                                        PreferencesHelper.save(getApplicationContext(), "patientName", "");
                                        PreferencesHelper.save(getApplicationContext(), "isConnected", "");

                                        // Finishing this activity means back from the login screen
                                        // does not return to the patient list.
                                        PatientListActivity.this.finish();
                                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                        startActivity(intent);
                                    }
                                })
                                .setNegativeButton(R.string.exit_application_no, new DialogInterface.OnClickListener() {


                                    public void onClick(DialogInterface dialog, int which) {
                                        // do nothing
                                    }
                                })
                                .show();
                    }
                    if (item.getItemId() == R.id.action_settings) {
                        // settings
                        ActivityCompat.requestPermissions(PatientListActivity.this, new String[]{ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
                        String deviceType= PreferencesHelper.get(getApplicationContext(),"deviceType");
                        // select device type
                        selectDeviceType(deviceType);

                    }
                    if (item.getItemId() == R.id.action_help) {
                        DialogHelperClass dialog = new DialogHelperClass();
                        dialog.show(getSupportFragmentManager(), "HelpDialog");

                    }

                    popup.dismiss();
                    return true;
                }
            });
        }


        // Language selection
        if (item.getItemId() == R.id.action_langagefracti) {
            // Save user language
            PreferencesHelper.save(this, "language", "fr");
            // Change language
            restartInLocale(LanguageHelper.changeLocal(this.getBaseContext(), "fr"));

        }
        if (item.getItemId() == R.id.action_langageenacti) {
            // Save user language
            PreferencesHelper.save(this, "language", "en");
            // Change language
            restartInLocale(LanguageHelper.changeLocal(this.getBaseContext(), "en"));

        }
        if (id == R.id.action_langagees) {
            // Save user language
            PreferencesHelper.save(this, "language", "es");
            // Change language
            restartInLocale(LanguageHelper.changeLocal(this.getBaseContext(), "es"));
        }
        if (id == R.id.action_langagenl) {
            // Save user language
            PreferencesHelper.save(this, "language", "nl");
            // Change language
            restartInLocale(LanguageHelper.changeLocal(this.getBaseContext(), "nl"));
        }
        if (id == R.id.action_langagede) {
            // Save user language
            PreferencesHelper.save(this, "language", "de");
            // Change language
            restartInLocale(LanguageHelper.changeLocal(this.getBaseContext(), "de"));
        }
        if (id == R.id.action_langageel) {
            // Save user language
            PreferencesHelper.save(this, "language", "el");
            // Change language
            restartInLocale(LanguageHelper.changeLocal(this.getBaseContext(), "gr"));
        }
        if (item.getItemId() == R.id.action_langagestr) {
            // Save user language
            PreferencesHelper.save(this, "language", "tr");
            // Change language
            restartInLocale(LanguageHelper.changeLocal(this.getBaseContext(), "tr"));
        }
        if (item.getItemId() == R.id.action_langageit) {
            // Save user language
            PreferencesHelper.save(this, "language", "it");
            // Change language
            restartInLocale(LanguageHelper.changeLocal(this.getBaseContext(), "it"));
        }
        if (item.getItemId() == R.id.action_langagepl) {
            // Save user language
            PreferencesHelper.save(this, "language", "pl");
            // Change language
            restartInLocale(LanguageHelper.changeLocal(this.getBaseContext(), "pl"));
        }

        // The home icon, set to the home drawable in onCreate, opens ChoiceActivity without
        // finishing this activity.
        if(item.getItemId()==android.R.id.home){
            startActivity(new Intent(getApplicationContext(),ChoiceActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * A help dialog showing the dialog_help layout with a dismiss button. It is a static class
     * with a public empty constructor, as the fragment manager requires in order to recreate it
     * after a configuration change.
     */
    @SuppressLint("ValidFragment")
    public static class DialogHelperClass extends DialogFragment {

        public DialogHelperClass() {
            //Empty Constructor
        }

        public DialogHelperClass newInstance() {
            return new DialogHelperClass();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_help, null))
                    .setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            // getDialog() returns the dialog created by onCreateDialog, so
                            // cancelling it closes the help.
                            getDialog().cancel();
                        }
                    });
            return builder.create();
        }
    }


    /**
     * Loads patients in three steps. onPreExecute reads the token and email on the UI thread.
     * doInBackground either GETs patientList, caches the raw body on a 200 and parses it, or,
     * offline, parses the cache. onPostExecute attaches whatever adapter resulted. On a code other
     * than 200 nothing is cached or parsed, and adapter keeps its earlier value.
     */
    private class PatientListTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;
        /**
         * Stays 0 when offline or when the request throws, so onPostExecute navigates away only on
         * a real 401 or 500.
         */
        int responseCode;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            token = PreferencesHelper.get(getApplicationContext(), "token");
            userName =PreferencesHelper.get(getApplicationContext(),"emailUser");
            progressDialog = new ProgressDialog(PatientListActivity.this, R.style.AppTheme_Dark_Dialog);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.listimport));
            progressDialog.show();
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);


        }

        @Override
        protected Void doInBackground(Void... params) {
            try{
                if (isNetworkAvailable()) {

                    language = PreferencesHelper.get(PatientListActivity.this, "language");
                    if(language.equals("")){
                        language = Locale.getDefault().getLanguage();
                    } if(language.equals("el"))
                        language = "gr";

                    HttpClient httpClient = new DefaultHttpClient();
                    String endPoint = String.format( "https://service.example/%s/api/v1/patientList",language);

                    HttpGet httpGet = new HttpGet(endPoint);
                    httpGet.setHeader("Authorization", "Bearer " + token);
                    httpGet.setHeader("BX-Application", "patientList");

                    HttpResponse httpResponse = httpClient.execute(httpGet);
                    responseCode = httpResponse.getStatusLine().getStatusCode();
                    HttpEntity httpEntity = httpResponse.getEntity();
                    // The cache is written before parsing. A 200 body that Gson cannot turn into
                    // patients therefore still replaces the saved list, and the outer catch then
                    // only logs the error.
                    if (httpEntity != null && responseCode == 200) {
                        String jsonObjectPatientsList = EntityUtils.toString(httpEntity);
                        JsonFileHelper.saveData(getApplicationContext(), jsonObjectPatientsList, userName+"PatientsList.json");

                        Gson gson = new Gson();
                        // TypeToken keeps the generic type Collection<Patient>, which Gson needs
                        // to build Patient objects from a JSON array.
                        Type listType = new TypeToken<Collection<Patient>>() {}.getType();

                        Collection<Patient> patients = gson.fromJson(jsonObjectPatientsList, listType);

                        dataPatient = new ArrayList<>(patients);
                        adapter = new CardAdapter(dataPatient);
                    }
                }else if (!isNetworkAvailable()) {

                    try {
                        String patientsListData = JsonFileHelper.getData(getApplicationContext(), userName+"PatientsList.json");
                        Gson gson = new Gson();
                        Type listType = new TypeToken<Collection<Patient>>() {}.getType();

                        // When the cache is missing or empty, Gson returns null and the ArrayList
                        // copy throws. That reaches the catch below in the same way as a malformed
                        // file.
                        Collection<Patient> patients = gson.fromJson(patientsListData, listType);
                        dataPatient = new ArrayList<>(patients);
                        adapter = new CardAdapter(dataPatient);
                    } catch (Exception e) {
                        // doInBackground cannot touch views, so the snackbar is posted to the UI
                        // thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Snackbar snackbar = Snackbar.make(coordinatorLayout, R.string.no_patient_list, Snackbar.LENGTH_LONG);
                                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                                snackbar.show();
                            }
                        });

                    }
                }}catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Rebuilds the menu so that search visibility and the badge reflect the cache just
            // written.
            invalidateOptionsMenu();
            // Populate list view
            super.onPostExecute(aVoid);
            // The adapter may be the one from an earlier load, or null when no list has been
            // loaded yet, which leaves the RecyclerView empty.
            recyclerView.setAdapter(adapter);

            progressDialog.dismiss();
            if(responseCode ==401){
                Intent login = new Intent(getApplicationContext(),LoginActivity.class);
                startActivity(login);
                Toast.makeText(getApplicationContext(),getString(R.string.Sync_failed)+" "+getString(R.string.connectplz), Toast.LENGTH_LONG).show();
            }
            // A 500 here goes to ChoiceActivity, while the same code in AsyncOfflines opens
            // LoginActivity.
            if(responseCode ==500){
                Intent login = new Intent(getApplicationContext(),ChoiceActivity.class);
                startActivity(login);
                Toast.makeText(getApplicationContext(),R.string.internal_error, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Performs the same active-network check as the activity method of the same name, which
         * this one hides inside the task.
         */
        private boolean isNetworkAvailable() {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }
    }


    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        try {
            // Filtering goes through CardAdapter's own filter. Before any list has loaded, adapter
            // is null, and the resulting exception shows no_pt_found. Returning false leaves
            // SearchView's default handling in place.
            adapter.getFilter().filter(newText);
        } catch (Exception e) {
            Toast toast= Toast.makeText(this, R.string.no_pt_found, Toast.LENGTH_SHORT);
            toast.show();
        }

        return false;
    }


    /**
     * Device and scan callbacks required by BleActivity take no action on this screen.
     */
    @Override
    protected void onDeviceConnected() {

    }

    @Override
    protected void onDeviceDisconnected() {

    }

    @Override
    protected void onBluetoothStateChanged(boolean isOn) {

    }

    @Override
    protected void onLocationStateChanged(boolean isOn) {

    }

    @Override
    protected void onScanCompleted() {

    }

    @Override
    protected void onScanError() {

    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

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
        recreate();
    }

    /**
     * The back button is ignored here; the screen is left through the home icon, logout or the
     * language restart.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered on every resume and removed in onStop.
        registerInternetCheckReceiver();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that case is ignored.
        try {
            unregisterReceiver(internetBroadcastReceiver);
        } catch (IllegalArgumentException ignored) {
        }

    }

    /**
     * Maps the active network to the constants below. Any other network type, for example
     * ethernet, and having no network at all both give TYPE_NOT_CONNECTED.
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

    public static int TYPE_WIFI = 1;
    public static int TYPE_MOBILE = 2;
    public static int TYPE_NOT_CONNECTED = 0;
    /**
     * setSnackbarMessage compares these English strings literally, so changing any of them changes
     * which mode is detected. The string is null only when conn matches none of the three
     * constants.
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
    * Starts true, so the first offline broadcast shows the banner. It then stays false, and later
    * offline broadcasts show nothing until an online broadcast resets it.
    */
   private boolean internetConnected = true;

    private void registerInternetCheckReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.wifi.STATE_CHANGE");
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        registerReceiver(internetBroadcastReceiver, intentFilter);
    }

    /**
     * On each Wi-Fi or connectivity broadcast, the current status is turned into a string and
     * passed to setSnackbarMessage.
     */
    public BroadcastReceiver internetBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = getConnectivityStatusString(context);
            setSnackbarMessage(status, false);
        }
    };


    /**
     * Example: "Wifi enabled" gives Online mode and resets internetConnected to true. "Not
     * connected to Internet" gives Offline mode and shows the red top banner once, then sets
     * internetConnected to false. showBar does not affect the result.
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
                TextView textView = snackbarView.findViewById(R.id.snackbar_text);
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
}
