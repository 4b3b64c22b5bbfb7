package com.pelnoren.biodymanager;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnoren.common.helpers.LanguageHelper;
import com.pelnoren.common.helpers.PreferencesHelper;

import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Launch screen that applies the app language, then opens ChoiceActivity or LoginActivity based on
 * connectivity and a token check against the API.
 */
public class SplashScreen extends AppCompatActivity {

    private ProgressBar progressBar;
    private TextView version;
    private String language = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Check if application language is set , if not get the system language
        language = PreferencesHelper.get(this,"language");

        // An empty stored value means no language has been chosen yet. The system language is
        // saved, so later launches reuse it even if the device language changes.
        if(language.equals("")) {
            language  = Locale.getDefault().getLanguage();
            PreferencesHelper.save(this,"language",language);
        }

        //Greek uses the "gr" prefix
        if(language.equals("el")) language ="gr";

        //Set application language
        restartInLocaleLastConf(LanguageHelper.changeLocal(getBaseContext(),language));

        setContentView(R.layout.activity_splash_screen);

        //Grab Progressbar and bring it in front
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        progressBar.bringToFront();

        //Grab version text and bring it on front
        version = (TextView) findViewById(R.id.textView3);
        version.bringToFront();
        // The localized label gets the version appended, e.g. "<label> 2.1.2".
        version.setText(getString(R.string.application_version) + " 2.1.2");
        //Check if network exists
        if(isNetworkAvailable()){
            //Start PatientListTask async task
            new PatientListTask().execute();
        }else{
            // Offline path: LoginActivity opens after 2000 ms with tokenTest "false". finish()
            // keeps the splash out of the back stack.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    Intent intent = new Intent(SplashScreen.this, LoginActivity.class);
                    intent.putExtra("tokenTest", "false");
                    startActivity(intent);
                    finish();
                }
            }, 2000);
        }
    }

    //Check if device has connection (WiFi or mobile network)
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, and null counts as offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    // restart App in Locale
    private void restartInLocaleLastConf(Locale locale){
        // Sets the JVM default locale and the resources configuration. API 17+ also sets the
        // layout direction, so right-to-left languages mirror; older APIs assign the legacy locale
        // field.
        Locale.setDefault(locale);
        android.content.res.Configuration config = getBaseContext().getResources().getConfiguration();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
            config.setLayoutDirection(locale);
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        } else {
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }
    }

    //Async task to check if token of user is still valid
    private class PatientListTask extends AsyncTask<Void, Void, Void> {
        //Initialize variables
        String token;
        String isConnected;
        String tokenTest;
        int responseCode;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //Get user's token and "isConnected" device status from preferences
            token = PreferencesHelper.get(getApplicationContext(),"token");
            // Both preferences are read on the UI thread before the background request runs.
            isConnected = PreferencesHelper.get(getApplicationContext(),"isConnected");
        }

        @Override
        //Start token check task in the background
        protected Void doInBackground(Void... params) {
            //Check for network/internet availability
            if(isNetworkAvailable()){
                //Try to connect to API to check token
                try{
                    HttpClient httpClient = new DefaultHttpClient();
                    //Set API's url
                    String url = String.format("https://api.example/%s/api/v1/patientList",language);
                    HttpGet httpGet  = new HttpGet(url);
                    //Set Authorization header with user's token
                    httpGet.setHeader("Authorization", "Bearer " + token);
                    //And other info
                    httpGet.setHeader("BX-Application", "patientList");
                    //Execute GET to API
                    HttpResponse response = httpClient.execute(httpGet);
                    // 200 sets tokenTest to "true", and 401 or 500 set it to "false". Any other
                    // code leaves it null, which onPostExecute treats like "false".
                    responseCode = response.getStatusLine().getStatusCode();
                    response.getEntity();
                    httpClient.getConnectionManager().shutdown();

                    //tokenTest is "true" if responseCode == 200, "false" if responseCode == 401 or 500, else it is null
                    if (responseCode == 200) {
                        tokenTest = "true";
                    }
                    if (responseCode == 401) {
                        tokenTest = "false";
                    }
                    if(responseCode == 500){
                        tokenTest = "false";
                    }

                }catch(Exception ex){
                    ex.printStackTrace();
                    // Any request failure counts as an invalid token, so the user lands on login.
                    tokenTest = "false";
                }
            }else{
                // The network can drop between the check in onCreate and this point.
                tokenTest = "false";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            //If device is connected and user's token is true open ChoiceActivity
            if(isConnected.equals("true")&&"true".equals(tokenTest)){
                Intent intent = new Intent(SplashScreen.this, ChoiceActivity.class);
                startActivity(intent);
                finish();
                //else open LoginActivity
            }else{
                Intent intent = new Intent(SplashScreen.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }
}
