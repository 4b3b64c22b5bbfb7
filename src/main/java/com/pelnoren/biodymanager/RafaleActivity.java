/*
 * Lets the user name a group before the next step, and uploads measurements and new patients saved
 * on the device. GroupNameTask checks a typed name with the server, and an accepted name is stored
 * in preferences before RafalebActivity starts. The toolbar badge counts the entries in three
 * per-user JSON files. The sync entry of its popup runs AsyncOfflines, which posts each entry and
 * deletes the files whose requests all answered 200. Language items store a code in preferences
 * and recreate the activity, and a connectivity receiver registered in onResume and removed in
 * onStop shows a banner when the device goes offline.
 */
package com.pelnoren.biodymanager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.androidadvance.topsnackbar.TSnackbar;
import com.pelnoren.biodymanager.ui.BaseActivity;
import com.pelnoren.common.data.GroupName;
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

public class RafaleActivity extends BaseActivity {
    Button button;
    /**
     * Group name read on the UI thread in GroupNameTask.onPreExecute. Its background request sends
     * it, and onPostExecute saves it once the server accepts it.
     */
    String nomGroup;
    EditText nomGrouptRafale;
    /**
     * Bearer token copied from preferences in GroupNameTask.onPreExecute for the group-name
     * request. AsyncOfflines keeps its own token field, filled from its execute argument.
     */
    String token;
    /**
     * Overwritten by GroupNameTask.doInBackground with the resolved language code, which becomes a
     * segment of the request path.
     */
    String language = "en";
    /**
     * Codes returned by getConnectivityStatus. Zero also covers an active network that is neither
     * Wi-Fi nor mobile.
     */
    public static int TYPE_WIFI = 1;
    public static int TYPE_MOBILE = 2;
    public static int TYPE_NOT_CONNECTED = 0;
    /**
     * focusView and cancel are reset on every click of the next button. They record whether the
     * empty-name check failed and which field should take focus.
     */
    View focusView;
    boolean cancel;
    private CoordinatorLayout coordinatorLayout;
    private Snackbar snackbar;
    /**
     * Number shown on the sync badge, recomputed by countMesure each time the options menu is
     * built.
     */
    private int badgeCount = 0;
    /**
     * Starts true, so the first offline broadcast after the screen opens shows the offline banner.
     */
    private boolean internetConnected = true;
    String macAddress;

    /**
     * Looks only at the type of the active network and not at isConnected, unlike
     * isNetworkAvailable. With no active network, or one of another type such as Ethernet, it
     * returns TYPE_NOT_CONNECTED.
     */
    public static int getConnectivityStatus(Context context){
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
     * Turns the code into one of three fixed strings. setSnackbarMessage matches the two connected
     * strings by their text, so rewording them changes which banner appears.
     */
    public static String getConnectivityStatusString(Context context) {
        int conn = getConnectivityStatus(context);
        String status=null;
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
     * Fires for the Wi-Fi state and connectivity change actions registered in
     * registerInternetCheckReceiver. It passes the current status text on to setSnackbarMessage,
     * which decides whether to show anything.
     */
    public BroadcastReceiver internetBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String status = getConnectivityStatusString(context);
            setSnackbarMessage(status,false);

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty stored language is replaced in preferences by the device language. The stored
        // code "el" is passed on as "gr", the same mapping that the language menu and the request
        // paths use.
        String lang = PreferencesHelper.get(this, "language");
        if(lang.equals(""))
        {
            PreferencesHelper.save(this,"language",String.valueOf(Locale.getDefault().getLanguage()));
        }
        if(lang.equals("el"))
        {
            lang="gr";
        }
        Locale locale = LanguageHelper.changeLocal(getBaseContext(), lang);
        // Runs before setContentView, so any resource change it makes is in place when the layout
        // below is inflated.
        restartInLocaleLastConf(locale);



        setContentView(R.layout.activity_rafale);
        coordinatorLayout = findViewById(R.id.coordinatorLayoutacrafale);
        // getSupportActionBar is used without a null check, so this activity's theme must supply
        // an action bar.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The home indicator is replaced by a drawable. A press on it is handled in
        // onOptionsItemSelected by starting ChoiceActivity.
        actionBar.setHomeAsUpIndicator(R.drawable.home);
        actionBar.setDisplayShowHomeEnabled(true);
        nomGrouptRafale = findViewById(R.id.groupname);
        button = findViewById(R.id.nextmoderafale);
        nomGrouptRafale.setError(null);
        // Nothing is sent until the group name is non-empty. An empty field gets the
        // required-field error and takes focus. Otherwise the server check runs when a network is
        // present, and a red snackbar is shown when none is.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset on each click, so the result of an earlier failed attempt doesn't block
                // this one.
                cancel = false;
                focusView = null;
                if (TextUtils.isEmpty(nomGrouptRafale.getText().toString())) {
                    nomGrouptRafale.setError(getString(R.string.error_field_required));
                    focusView = nomGrouptRafale;
                    cancel = true;
                }
                if (cancel) {
                    focusView.requestFocus();

                }
                else {
                    // The name is only checked online. Without a network nothing is stored and the
                    // next screen doesn't open.
                    if(isNetworkAvailable())
                    {
                        new GroupNameTask()
                                .execute();
                    }
                    else
                    {

                        Snackbar snackbar = Snackbar.make(coordinatorLayout, R.string.chek_grpname_net, Snackbar.LENGTH_LONG);
                        View sbView = snackbar.getView();
                        sbView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                        snackbar.show();
                    }

                }
            }
        });


        // Touching the background area hides the soft keyboard from the focused window. Returning
        // true consumes the touch, so the background view handles it no further.
        View view = this.findViewById(R.id.rafale2);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                return true;
            }
        });

    }

    /**
     * The sync item shows a red badge with the number of unsent entries, or a grey badge passed
     * Integer.MIN_VALUE when there are none. Example: 3 entries in the measurement file, 2 in the
     * group file and 1 in the new-patient file give a red badge showing 6.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.my_toolbar, menu);

        badgeCount = countMesure();
        if(badgeCount>0)
        {
            ActionItemBadge.update(this, menu.findItem(R.id.action_sync_cloud), GoogleMaterial.Icon.gmd_menu,   ActionItemBadge.BadgeStyles.RED, badgeCount);
        }
        else
        {
            ActionItemBadge.update(this, menu.findItem(R.id.action_sync_cloud), GoogleMaterial.Icon.gmd_menu,   ActionItemBadge.BadgeStyles.GREY, Integer.MIN_VALUE );
        }
        invalidateOptionsMenu();

        return true;
    }

    /**
     * Counts entries in three files named after the stored emailUser: email + ".json", email +
     * "rafale.json" and email + "newpatient.json". Every entry must have an "a5" key, because
     * getString throws when a key is missing. Measurements and patients are counted in separate
     * try blocks, so a bad new-patient file zeroes only its own part. Example: 4 measurements, 2
     * group entries and a patient entry without "a5" give 6.
     */
    private int countMesure() {

        String emailUser = PreferencesHelper.get(getApplicationContext(), "emailUser");
        String responseStrhist = JsonFileHelper.getData(getApplicationContext(), emailUser + ".json");
        String responseStrhistr = JsonFileHelper.getData(getApplicationContext(), emailUser + "rafale.json");
        String responseStrhistnp = JsonFileHelper.getData(getApplicationContext(), emailUser + "newpatient.json");
        int countMesure = 0;
        try {
            // When getData gives null, that file adds nothing and no parsing is attempted.
            if (responseStrhist != null) {
                JSONArray rs = new JSONArray(responseStrhist);
                for (int i = 0; i < rs.length(); i++) {
                    JSONObject jsonObject = rs.getJSONObject(i);
                    jsonObject.getString("a5");

                    countMesure++;


                }

            }
            // This file shares the try above with the measurement file. Example: 5 good
            // measurements plus one group entry without "a5" count as 0, not 5.
            if (responseStrhistr != null) {
                JSONArray rsr = new JSONArray(responseStrhistr);
                for (int i = 0; i < rsr.length(); i++) {
                    JSONObject jsonObject = rsr.getJSONObject(i);
                    jsonObject.getString("a5");

                    countMesure++;


                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // a malformed file discards the whole count
            countMesure = 0;
        }
        // Counted apart from the measurements so that a parse error in one kind of file leaves the
        // other count intact.
        int countPatient = 0;
        try {
            if (responseStrhistnp != null) {
                JSONArray rs = new JSONArray(responseStrhistnp);
                for (int i = 0; i < rs.length(); i++) {
                    JSONObject jsonObject = rs.getJSONObject(i);
                    jsonObject.getString("a5");

                    countPatient++;
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            countPatient = 0;
        }
        return countMesure + countPatient;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.action_sync_cloud) {
            // Recounts the three files the same way as countMesure. The measurement and patient
            // totals are kept apart here so that the popup listener can test them.
            String emailUser = PreferencesHelper.get(getApplicationContext(), "emailUser");
            String responseStrhist = JsonFileHelper.getData(getApplicationContext(), emailUser + ".json");
            String responseStrhistr = JsonFileHelper.getData(getApplicationContext(), emailUser + "rafale.json");
            String responseStrhistnp = JsonFileHelper.getData(getApplicationContext(), emailUser + "newpatient.json");
            int countMesure = 0;
            try {
                if (responseStrhist != null) {
                    JSONArray rs = new JSONArray(responseStrhist);
                    for (int i = 0; i < rs.length(); i++) {
                        JSONObject jsonObject = rs.getJSONObject(i);
                        jsonObject.getString("a5");

                        countMesure++;


                    }

                }
                if (responseStrhistr != null) {
                    JSONArray rsr = new JSONArray(responseStrhistr);
                    for (int i = 0; i < rsr.length(); i++) {
                        JSONObject jsonObject = rsr.getJSONObject(i);
                        jsonObject.getString("a5");

                        countMesure++;


                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                // a malformed file discards the whole count
                countMesure = 0;
            }
            int countPatient = 0;
            try {
                if (responseStrhistnp != null) {
                    JSONArray rs = new JSONArray(responseStrhistnp);
                    for (int i = 0; i < rs.length(); i++) {
                        JSONObject jsonObject = rs.getJSONObject(i);
                        jsonObject.getString("a5");

                        countPatient++;
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
                countPatient = 0;
            }
            // Combined total shown in the label of the sync entry, for example "(6)" after the
            // label text when six entries wait.
            int count = countMesure + countPatient;

            View menuItemView = findViewById(R.id.action_sync_cloud);
            final int finalCountMesure = countMesure;
            final PopupMenu popup = new PopupMenu(RafaleActivity.this, menuItemView);

            // The five popup entries share group Menu.FIRST and are ordered 1 to 5 by their order
            // argument, so sync appears first and logout last.
            popup.getMenu().add(Menu.FIRST, R.id.action_Syncoffline, 1, getString(R.string.action_Syncoffline) + " (" + count + ")");
            popup.getMenu().add(Menu.FIRST, R.id.action_settings, 2, R.string.settings);
            popup.getMenu().add(Menu.FIRST, R.id.action_help, 3, R.string.Helpmenu);
            popup.getMenu().add(Menu.FIRST, R.id.action_contact, 4, R.string.action_contact);
            popup.getMenu().add(Menu.FIRST, R.id.action_logout, 5, R.string.action_logout);

            popup.show();
            // Copied into final locals because the anonymous listener may capture only effectively
            // final values. The listener therefore sees the counts from when the popup opened.
            final int finalCountPatient = countPatient;
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Sync needs, in order, a network, a non-empty stored token and at least one
                    // counted entry. Each missing condition gets its own red snackbar and sends
                    // nothing. The token becomes the only execute argument of AsyncOfflines, which
                    // reads it as token[0].
                    try {
                        if (item.getItemId() == R.id.action_Syncoffline) {
                            if (isNetworkAvailable()) {
                                String storedToken = PreferencesHelper.get(getApplicationContext(), "token");
                                if (!storedToken.equals("") && storedToken != null) {
                                    if (finalCountMesure + finalCountPatient > 0) {
                                        new AsyncOfflines(RafaleActivity.this).execute(storedToken);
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
                        // An exception raised while starting the sync becomes a sync-failed
                        // snackbar instead of escaping the menu callback.
                        e.printStackTrace();
                        Snackbar snackbar = Snackbar.make(coordinatorLayout, R.string.Sync_failed, Snackbar.LENGTH_LONG);
                        View sbView = snackbar.getView();
                        sbView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                        snackbar.show();
                    }


                    // The contact page opens in a browser only when online. Offline, the snackbar
                    // shows the same text as the offline banner.
                    if (item.getItemId() == R.id.action_contact && isNetworkAvailable()) {
                        String url = "http://www.vendor.example/nous-contacter/";
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse(url));
                        startActivity(browserIntent);
                    }
                    else if (item.getItemId() == R.id.action_contact && !isNetworkAvailable())
                    {
                        Snackbar snackbar = Snackbar.make(coordinatorLayout, R.string.Tsck_off, Snackbar.LENGTH_LONG);
                        View sbView = snackbar.getView();
                        sbView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                        snackbar.show();


                    }
                    // Logout asks for confirmation. On yes it blanks the token, user email,
                    // patient weight, id and name and the connection flag, finishes this screen
                    // and opens LoginActivity. On no the dialog just closes.
                    if (item.getItemId() == R.id.action_logout) {

                        new AlertDialog.Builder(RafaleActivity.this)
                                .setMessage(R.string.exit_application)
                                .setPositiveButton(R.string.exit_application_yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        PreferencesHelper.save(getApplicationContext(),"token","");
                                        PreferencesHelper.save(getApplicationContext(),"emailUser","");
                                        PreferencesHelper.save(getApplicationContext(),"weightPatient","");
                                        PreferencesHelper.save(getApplicationContext(),"idPatient","");
                                        PreferencesHelper.save(getApplicationContext(),"patientName","");
                                        PreferencesHelper.save(getApplicationContext(),"isConnected","");
                                        finish();
                                        Intent intent = new Intent(RafaleActivity.this, LoginActivity.class);
                                        startActivity(intent);
                                    }
                                })
                                .setNegativeButton(R.string.exit_application_no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .show();

                    }

                    // Requests coarse location permission, then opens the device-type choice for
                    // the stored deviceType. requestPermissions answers asynchronously, so
                    // selectDeviceType runs without waiting for the user's answer.
                    if (item.getItemId() == R.id.action_settings) {


                        ActivityCompat.requestPermissions(RafaleActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
                        String deviceType=PreferencesHelper.get(getApplicationContext(),"deviceType");
                        selectDeviceType(deviceType);

                    }

                    if(item.getItemId()==R.id.action_help)
                    {
                        // The help dialog is a static nested DialogFragment shown through the
                        // fragment manager under the tag "HelpDialog".
                        DialogFragment helpDialog= new DialogHelperClass();
                        helpDialog.show(getSupportFragmentManager(),"HelpDialog");
                    }
                    // Every popup click is reported as handled and the popup closes, whichever
                    // entry was chosen.
                    popup.dismiss();
                    return true;
                }
            });

        }
        // Each language item saves its code before calling restartInLocale. The recreated
        // activity's onCreate therefore reads the new code from preferences.
        if (item.getItemId() == R.id.action_langagefract) {

            PreferencesHelper.save(this,"language","fr");
            Locale locale = LanguageHelper.changeLocal(getBaseContext(), "fr");
            restartInLocale(locale);
        }

        if (item.getItemId() == R.id.action_langageenact) {

            PreferencesHelper.save(this,"language","en");
            Locale locale = LanguageHelper.changeLocal(getBaseContext(), "en");
            restartInLocale(locale);


        }

        if (id == R.id.action_langagees) {

            PreferencesHelper.save(this,"language","es");
            Locale locale = LanguageHelper.changeLocal(getBaseContext(), "es");
            restartInLocale(locale);
        }
        if (id == R.id.action_langagenl) {


            PreferencesHelper.save(this,"language","nl");
            Locale locale = LanguageHelper.changeLocal(getBaseContext(), "nl");
            restartInLocale(locale);
        }
        if (id == R.id.action_langagede) {


            PreferencesHelper.save(this,"language","de");
            Locale locale = LanguageHelper.changeLocal(getBaseContext(), "de");
            restartInLocale(locale);
        }
        // Greek is saved as "el" while the locale is built from "gr". onCreate and both tasks map
        // a stored "el" to "gr" in the same way.
        if (id == R.id.action_langageel) {

            PreferencesHelper.save(this,"language","el");
            Locale locale = LanguageHelper.changeLocal(getBaseContext(), "gr");
            restartInLocale(locale);
        }
        if (item.getItemId() == R.id.action_langagestr) {

            PreferencesHelper.save(this,"language","tr");
            Locale locale = LanguageHelper.changeLocal(getBaseContext(), "tr");
            restartInLocale(locale);

        }
        if (item.getItemId() == R.id.action_langageit) {

            PreferencesHelper.save(this,"language","it");
            Locale locale = LanguageHelper.changeLocal(getBaseContext(), "it");
            restartInLocale(locale);

        }

        if (item.getItemId() == R.id.action_langagepl) {

            PreferencesHelper.save(this,"language","pl");
            Locale locale = LanguageHelper.changeLocal(getBaseContext(), "pl");
            restartInLocale(locale);

        }
        // The toolbar home item opens ChoiceActivity. This activity isn't finished, and the back
        // button is disabled below.
        if (item.getItemId() == android.R.id.home) {
            Intent homeIntent = new Intent(getApplicationContext(), ChoiceActivity.class);
            startActivity(homeIntent);
        }

        // Every branch falls through to the base class, so BaseActivity still sees each item,
        // including those handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * True only when an active network exists and reports itself connected. Every server call and
     * the contact link are gated on this check.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(getApplicationContext().CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    /**
     * Checks the typed group name with the server off the UI thread. onPreExecute copies the name
     * and token into activity fields and shows a modal progress dialog. doInBackground posts them
     * and keeps the status code and the parsed flag, and onPostExecute picks the next screen from
     * them.
     */
    private class GroupNameTask extends AsyncTask<Void, Void, Void> {
        /**
         * Remains 0 when execute throws before any answer arrives.
         */
        int responseCode;
        String responseStr;

        ProgressDialog progressDialog;


        /**
         * Copied from the parsed answer's status flag; true means the server accepted the name.
         */
        public boolean testGroupName;

        /**
         * Runs on the UI thread before doInBackground, so the EditText and preferences are read
         * here rather than from the worker thread.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            nomGroup = nomGrouptRafale.getText().toString();
            token = PreferencesHelper.get(getApplicationContext(), "token");
            progressDialog = new ProgressDialog(RafaleActivity.this, R.style.AppTheme_Dark_Dialog);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.check_grp_name));
            progressDialog.show();
            // Neither back nor an outside touch closes the dialog, so it stays up until
            // onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);

        }

        protected Void doInBackground(Void... unused) {
            // The path carries a language code: the stored preference, else the device language,
            // with "el" sent as "gr". Example: an empty preference on a German device gives "de".
            language=PreferencesHelper.get(RafaleActivity.this,"language");

            if(language.equals(""))
            {
                language=String.valueOf(Locale.getDefault().getLanguage());
            }
            if(language.equals("el"))
            {
                language="gr";
            }
            HttpClient httpClient = new DefaultHttpClient();
            String url = String.format("https://service.example/"+language+"/api/v1/checkGroupName");
            HttpPost post = new HttpPost(url);
            HttpResponse response = null;
            try {
                // Sent as a UTF-8 form body with the group name and a locale field. The bearer
                // token goes in the Authorization header and the BX-Application header names this
                // request.
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("groupName", nomGroup));
                nameValuePairs.add(new BasicNameValuePair("locale", "fr"));
                post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                post.setHeader("Authorization", "Bearer " + token);
                post.setHeader("BX-Application", "RafaleGroupName");
                response = httpClient.execute(post);
                responseCode = response.getStatusLine().getStatusCode();
                responseStr = EntityUtils.toString(response.getEntity());
                Log.e("RafaleActivity", "responseStr: " + responseStr);
                Gson gson = new Gson();
                GroupName groupName = gson.fromJson(responseStr, GroupName.class);
                // Any exception leaves testGroupName false; before an answer it also leaves
                // responseCode 0, which onPostExecute reports as a network failure.
                testGroupName = groupName.isStatus();
            }  catch (Exception e) {
                e.printStackTrace();
            }


            return null;
        }

        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            progressDialog.dismiss();

            // 0 (no answer), 200, 401 and 500 are handled. Other codes just close the progress
            // dialog.
            if (responseCode == 0) {
                Snackbar snackbar = Snackbar.make(coordinatorLayout, R.string.chek_grpname_net, Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                snackbar.show();
            }
            // On 200, a rejected name clears the field and shows a red snackbar. An accepted name
            // is saved under "groupName", the field is cleared, and RafalebActivity opens with the
            // extra testsave set to "false".
            if (responseCode == 200 ) {
                if (testGroupName==false) {
                    nomGrouptRafale.setText("");
                    Snackbar snackbar = Snackbar.make(coordinatorLayout, R.string.gpr_name_false, Snackbar.LENGTH_LONG);
                    View sbView = snackbar.getView();
                    sbView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
                    snackbar.show();


                }
                if (testGroupName==true) {
                    PreferencesHelper.save(RafaleActivity.this,"groupName",nomGroup);
                    nomGrouptRafale.setText("");
                    Intent intent = new Intent(RafaleActivity.this, RafalebActivity.class);
                    intent.putExtra("testsave", "false");
                    startActivity(intent);
                }


            }
            // A 401 opens LoginActivity with a please-connect toast; a 500 opens ChoiceActivity
            // with an internal-error toast. Neither branch finishes this activity.
            if (responseCode == 401) {
                Intent intent = new Intent(RafaleActivity.this, LoginActivity.class);
                startActivity(intent);
                Toast.makeText(RafaleActivity.this, getString(R.string.connectplz), Toast.LENGTH_LONG).show();

            }
            if (responseCode == 500) {
                Intent intent = new Intent(RafaleActivity.this, ChoiceActivity.class);
                startActivity(intent);
                Toast.makeText(getApplicationContext(),R.string.internal_error, Toast.LENGTH_LONG).show();

            }
        }
    }
    /**
     * Uploads what was saved offline in three passes over per-user files: measurements with a
     * patient id, group measurements with a group name, and new patients as raw JSON. Measurement
     * results fold into responseCode and patient results into responseCodeNp. onPostExecute
     * deletes files and picks its messages from those two codes alone.
     */
    public class AsyncOfflines extends AsyncTask<String, Void, Void> {
        String responseStr;
        String responseStrnp;
        /**
         * Shared by both measurement passes. A value of -1 marks a failure with no usable answer.
         */
        int responseCode;
        /**
         * Tracks only the new-patient pass, folded the same way as responseCode.
         */
        int responseCodeNp;
        String token;
        ProgressDialog progressDialog;
        String emailUser;
        String language="en";
        boolean status;
        private Context context;
        /**
         * The context is the activity that started the sync. It serves preferences, file access,
         * the progress dialog and starting activities.
         */
        public AsyncOfflines(Context context){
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
        protected Void doInBackground(String... token) {

            // Each pass reads its own file. A null result skips that pass and leaves its code
            // unchanged.
            emailUser = PreferencesHelper.get(context, "emailUser");
            String responseStrhist = JsonFileHelper.getData(context, emailUser + ".json");
            // Same language resolution as GroupNameTask: stored preference, else device language,
            // with "el" sent as "gr".
            language=PreferencesHelper.get(context,"language");
            if(language.equals(""))
            {
                language=String.valueOf(Locale.getDefault().getLanguage());
            }
            if(language.equals("el"))
            {
                language="gr";
            }

            if (responseStrhist != null) {
                try {
                    // Every entry must contain all fourteen keys read below. getString throws on a
                    // missing key, and the outer catch then stops the rest of this file and marks
                    // it -1.
                    JSONArray rs = new JSONArray(responseStrhist);

                    for (int i = 0; i < rs.length(); i++) {
                        JSONObject jsonObject = rs.getJSONObject(i);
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
                        String weightPatient = jsonObject.getString("weightPatient");
                        String databx = jsonObject.getString("databx");


                        if(!idPatient.equals(null) && !namePatient.equals(null)) {
                            // A new client and post are built for each entry, so one request's
                            // state doesn't carry into the next.
                            HttpClient httpClient = new DefaultHttpClient();
                            String url = String.format("https://service.example/"+language+"/api/v1/newMeasurement");

                            HttpPost httpPost = new HttpPost(url);
                            // A failing request is caught here: that entry is skipped, the loop
                            // moves on, and the measurement files are kept.
                            try {
                                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();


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
                                // deviceDate is the moment of sending, formatted as yyyy-MM-dd
                                // HH:mm:ss, not a time stored with the entry.
                                Calendar cal = Calendar.getInstance();
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                String currentDateandTime = sdf.format(cal.getTime());
                                nameValuePairs.add(new BasicNameValuePair("deviceDate", currentDateandTime));
                                nameValuePairs.add(new BasicNameValuePair("weight", weightPatient));
                                nameValuePairs.add(new BasicNameValuePair("appName", "BiodyManagerAndroid"));
                                nameValuePairs.add(new BasicNameValuePair("appVersion", "2.1.2"));
                                // The stored databx value goes out as dataReceived, and
                                // weightPatient goes out as weight.
                                nameValuePairs.add(new BasicNameValuePair("dataReceived", databx));

                                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                                // The token passed to execute is sent as a bearer header. The
                                // BX-Application header differs between this pass, the group pass
                                // and the patient pass.
                                this.token = token[0];
                                httpPost.setHeader("Authorization", "Bearer " + this.token);
                                httpPost.setHeader("BX-Application", "OfflineAsynch");

                                HttpResponse response = null;

                                response = httpClient.execute(httpPost);
                                // responseCode keeps the first measurement answer other than 200 in
                                // both files, so it ends as 200 only when every request did. For
                                // three entries answering 200, 500, 200 it ends as 500. It stays 0
                                // when no measurement request was made.
                                int code = response.getStatusLine().getStatusCode();
                                if (responseCode == 0 || responseCode == 200) responseCode = code;
                                responseStr = EntityUtils.toString(response.getEntity());
                                Gson gson = new Gson();
                                // If the body can't be mapped, or parses to null so that isStatus
                                // throws, the catch turns an already recorded 200 into -1. The
                                // measurement files then stay.
                                Measurement result = gson.fromJson(responseStr, Measurement.class);
                                status = result.isStatus();

                            } catch (Exception e) {
                                e.printStackTrace();
                                // -1: not sent, so the measurement files stay.
                                if (responseCode == 0 || responseCode == 200) responseCode = -1;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (responseCode == 0 || responseCode == 200) responseCode = -1;
                }
            }

            // Group entries go to the same endpoint but carry groupName instead of a patient id.
            // idPatient is still read, so an entry without it throws and ends this pass.
            String responseStrhistr = JsonFileHelper.getData(context, emailUser+"rafale.json");


            if (responseStrhistr != null) {

                try {
                    JSONArray rs = new JSONArray(responseStrhistr);
                    for (int i = 0; i < rs.length(); i++) {
                        JSONObject jsonObject = rs.getJSONObject(i);
                        jsonObject.getString("idPatient");
                        String namePatient = jsonObject.getString("namePatient");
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
                        String weightPatient = jsonObject.getString("weightPatient");
                        String databx = jsonObject.getString("databx");


                        // Entries with an empty patient name make no request and leave
                        // responseCode as it was.
                        if(!namePatient.equals(null) && !namePatient.equals("")) {
                            HttpClient httpClient = new DefaultHttpClient();
                            String url = String.format("https://service.example/"+language+"/api/v1/newMeasurement");

                            HttpPost httpPost = new HttpPost(url);
                            try {
                                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();


                                nameValuePairs.add(new BasicNameValuePair("patientName", namePatient));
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
                                String currentDateandTime = sdf.format(cal.getTime());
                                nameValuePairs.add(new BasicNameValuePair("deviceDate", currentDateandTime));
                                nameValuePairs.add(new BasicNameValuePair("weight", weightPatient));
                                nameValuePairs.add(new BasicNameValuePair("appName", "BiodyManagerAndroid"));
                                nameValuePairs.add(new BasicNameValuePair("appVersion", "2.1.2"));
                                nameValuePairs.add(new BasicNameValuePair("dataReceived", databx));

                                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                                this.token = token[0];
                                httpPost.setHeader("Authorization", "Bearer " + this.token);
                                httpPost.setHeader("BX-Application", "RafaleMesure");

                                HttpResponse response = null;

                                response = httpClient.execute(httpPost);
                                // This pass reads the answer body but doesn't parse it, so only
                                // the status code counts.
                                int code = response.getStatusLine().getStatusCode();
                                if (responseCode == 0 || responseCode == 200) responseCode = code;
                                responseStr = EntityUtils.toString(response.getEntity());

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

            // The email and language are read again for the patient pass from the same preferences
            // as before.
            emailUser=PreferencesHelper.get(context,"emailUser");
            String responseStrhistnp = JsonFileHelper.getData(context, emailUser+"newpatient.json");
            language=PreferencesHelper.get(context,"language");
            if(language.equals(""))
            {
                language=String.valueOf(Locale.getDefault().getLanguage());
            }
            if(language.equals("el"))
            {
                language="gr";
            }
            // New patients go to their own endpoint, built once for the whole loop.
            String url = String.format("https://service.example/"+language+"/api/v1/newPatient");
            if (responseStrhistnp != null) {
                try {
                    JSONArray rs = new JSONArray(responseStrhistnp);
                    for (int i = 0; i < rs.length(); i++) {
                        JSONObject jsonObject = rs.getJSONObject(i);
                        // The whole stored entry is sent unchanged as the request body.
                        String idPatient = jsonObject.toString();

                        HttpClient client = new DefaultHttpClient();
                        HttpPost post = new HttpPost(url);
                        post.setEntity(new StringEntity(idPatient, "UTF-8"));
                        this.token = token[0];
                        post.setHeader("Authorization", "Bearer " + this.token);
                        post.setHeader("BX-Application", "NewPatient");
                        // Content-Type is set to JSON because the body is a raw string, not a
                        // form.
                        post.setHeader("Content-Type", "application/json");
                        HttpResponse response = null;
                        // This loop has no per-request try. A failed request leaves the remaining
                        // patient entries unsent and marks the patient file not sent (-1), so it
                        // stays; responseCodeNp keeps the first answer other than 200.
                        response = client.execute(post);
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

        /**
         * The files to delete are chosen from responseCode and responseCodeNp alone; each is 200
         * only when every request of its kind answered 200. If the measurements end on 200 and no
         * patient request was made (responseCodeNp still 0), only the two measurement files are
         * removed. With both at 200, all three go. With neither at 200, nothing is deleted and the
         * entries are counted again, and all sent again, on the next sync.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
            // Asks for the options menu to be rebuilt, so onCreateOptionsMenu recounts the badge
            // from the files that remain.
            invalidateOptionsMenu();
            if (responseCode==200 && responseCodeNp==200 ) {

                Toast.makeText(context,context.getString(R.string.Sync_Success), Toast.LENGTH_LONG).show();
                emailUser = PreferencesHelper.get(context, "emailUser");
                FileHelper.deleteFile(context, emailUser + ".json");
                FileHelper.deleteFile(context, emailUser + "rafale.json");
                FileHelper.deleteFile(context, emailUser + "newpatient.json");

            }
            else if(responseCode==200 && responseCodeNp!=200)
            {
                // Uses the emailUser field set in doInBackground, while the first branch reads it
                // again from preferences. Both come from the same stored value.
                FileHelper.deleteFile(context, emailUser + ".json");
                FileHelper.deleteFile(context, emailUser + "rafale.json");

            }
            else if(responseCode!=200 && responseCodeNp==200)
            {

                FileHelper.deleteFile(context, emailUser + "newpatient.json");

            }if(responseCode==200 && responseCodeNp!=200 ) {

                Toast.makeText(context,context.getString(R.string.Sync_Success), Toast.LENGTH_LONG).show();


            }  if(responseCodeNp==200 && responseCode!=200 ) {

                Toast.makeText(context,context.getString(R.string.Sync_Success), Toast.LENGTH_LONG).show();


            }
            // A 401 or a 500 from either pass opens LoginActivity with an error toast. With a 401
            // on one side and a 500 on the other, both blocks run.
            if (responseCode == 401 || responseCodeNp == 401) {
                Intent intent = new Intent(context, LoginActivity.class);


                context.startActivity(intent);
                Toast.makeText(context, context.getString(R.string.Sync_failed)+" "+context.getString(R.string.connectplz), Toast.LENGTH_LONG).show();

            } if (responseCode == 500 || responseCodeNp == 500) {
                Intent intent = new Intent(context, LoginActivity.class);


                context.startActivity(intent);
                Toast.makeText(context, context.getString(R.string.internal_error), Toast.LENGTH_LONG).show();

            }

        }
    }
    /**
     * Sets the default locale and the base resources' configuration. From API 17 it uses setLocale
     * and the layout direction; below that it sets the locale field and calls updateConfiguration.
     * recreate() then rebuilds the activity, and onCreate applies the stored language again.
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
        recreate();
    }
    /**
     * Empty, so back does nothing on this screen. The toolbar home item and the popup actions are
     * the ways to leave.
     */
    @Override
    public void onBackPressed() {

    }
    /**
     * Registers the connectivity receiver each time the screen comes to the front; it is removed
     * in onStop.
     */
    @Override
    protected void onResume() {
        super.onResume();

        registerInternetCheckReceiver();
    }
    @Override
    protected void onPause() {

        // The receiver stays registered while the screen is paused and is removed only in onStop.
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // unregisterReceiver throws IllegalArgumentException for a receiver that isn't registered.
        // The catch keeps a stop without a matching registration from crashing.
        try {
            unregisterReceiver(internetBroadcastReceiver);
        }
        catch (IllegalArgumentException e)
        {

        }

    }

    /**
     * Listens for both the Wi-Fi state change and the general connectivity change, so either kind
     * of switch reaches setSnackbarMessage.
     */
    private void registerInternetCheckReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.wifi.STATE_CHANGE");
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(internetBroadcastReceiver, intentFilter);

    }

    /**
     * Shows the red top banner once for each switch to offline. It appears only while
     * internetConnected is true, so repeated offline broadcasts add no banners, and going online
     * just resets the flag. Example: offline, offline, online, offline shows it twice.
     */
    private void setSnackbarMessage(String status,boolean showBar) {
        String internetStatus="";
        // Any status other than the two connected strings, including the not-connected text,
        // counts as offline.
        if(status.equalsIgnoreCase("Wifi enabled")||(status.equalsIgnoreCase("Mobile data enabled"))) {

            internetStatus = "Online mode";
        } else {

            internetStatus= "Offline mode" ;
        }
        if (internetStatus.equalsIgnoreCase("Offline mode")) {

            if(internetConnected) {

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
            if(!internetConnected) {
                internetConnected = true;
            }
        }
    }
    /**
     * Static nested, so the fragment manager can recreate it without an outer activity instance.
     * It shows the help layout with a single dismiss button.
     */
    @SuppressLint("ValidFragment")
    public static class DialogHelperClass extends DialogFragment {


        /**
         * Returns a fresh dialog with no arguments. The help menu item calls the constructor
         * directly.
         */
        public DialogHelperClass newInstance(){

            return new DialogHelperClass();

        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            LayoutInflater inflater = getActivity().getLayoutInflater();
            // Inflated without a parent because the builder places the view inside the dialog's
            // own content area.
            builder.setView(inflater.inflate(R.layout.dialog_help, null))
                    // Add action buttons
                    .setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Cancelling closes the dialog the same way a back press would.
                            DialogHelperClass.this.getDialog().cancel();
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }
}
