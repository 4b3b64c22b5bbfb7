/*
 * Runs the staff sign-in: it applies the saved or device language, checks that both fields are
 * filled and that the device is online, then posts the credentials on a background LoginTask. A
 * 200 reply with a non-empty token saves the session preferences and replaces this screen with
 * ChoiceActivity. A 401 marks the password field, and any other result, including a thrown
 * exception, shows a red snackbar. The static loginContext points at the live screen and is
 * cleared in onDestroy only while it still points at that same instance.
 */
package com.pelnoren.biodymanager;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnoren.common.data.ConfigurationApi;
import com.pelnoren.common.helpers.LanguageHelper;
import com.pelnoren.common.helpers.PreferencesHelper;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Staff log-in screen. Posts email and password to the login API; on success saves the session
 * (token, emailUser, userName, isConnected) and opens ChoiceActivity.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * The running login screen; DialogPasswordFragment shows its toasts on it.
     */
    private static LoginActivity loginContext;

    /**
     * Anchor for every snackbar from showError, so it has to be found in onCreate before the
     * no-network check at the end of onCreate can call showError.
     */
    private CoordinatorLayout coordinatorLayout;
    private EditText emailView;
    private EditText passwordView;
    /**
     * LoginTask disables this button while a request runs and enables it again in onPostExecute.
     */
    private Button signInButton;

    /**
     * Returns null before any screen passes the EXIT check in onCreate, and again once that screen
     * is destroyed.
     */
    public static Context getLoginContext() {
        return loginContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ChoiceActivity's exit item opens this screen with EXIT=true only to close it.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
            return;
        }
        // Assigned after the EXIT check, so a screen opened only to close itself never becomes
        // loginContext.
        loginContext = this;

        // LANGUAGE, resolved as in SplashScreen: "" means the device language, Greek is "gr".
        String language = PreferencesHelper.get(this, "language");
        // PreferencesHelper.get gives "" for a key that was never saved, so on first run the
        // device language is stored and later runs reuse it. For example, a Greek device gives
        // "el", which is saved and then turned into "gr" below; LanguageHelper maps "gr" back to
        // "el".
        if (language.equals("")) {
            language = Locale.getDefault().getLanguage();
            PreferencesHelper.save(this, "language", language);
        }
        if (language.equals("el")) language = "gr";
        LanguageHelper.changeLocal(this, language);

        // The layout is inflated after changeLocal so that its strings load in the chosen
        // language.
        setContentView(R.layout.activity_login);
        setTitle(R.string.title_activity_login);

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.login_coordinator);
        emailView = (EditText) findViewById(R.id.email);
        passwordView = (EditText) findViewById(R.id.password);
        signInButton = (Button) findViewById(R.id.email_sign_in_button);
        TextView forgotPassword = (TextView) findViewById(R.id.forgot_password);

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogPasswordFragment.newInstance(1).show(getSupportFragmentManager(), DialogPasswordFragment.TAG);
            }
        });

        // SplashScreen sends tokenTest "false" when it found no network: say so at once.
        if ("false".equals(getIntent().getStringExtra("tokenTest")) && !isNetworkAvailable()) {
            showError(R.string.Tsck_off);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer LoginActivity may already have replaced loginContext, and that newer reference
        // is left in place.
        if (loginContext == this) {
            loginContext = null;
        }
    }

    //Check if device has connection (WiFi or mobile network)
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, so the null check
        // comes first.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private void showError(int message) {
        Snackbar snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG);
        View sbView = snackbar.getView();
        sbView.setBackgroundColor(getResources().getColor(R.color.colorSnackbarRed));
        snackbar.show();
    }

    // Empty fields get an error and nothing is posted.
    private void attemptLogin() {
        // Errors from an earlier attempt are cleared, so only the current problems show.
        emailView.setError(null);
        passwordView.setError(null);
        // Only the email is trimmed; spaces in the password are sent as typed.
        String email = emailView.getText().toString().trim();
        String password = passwordView.getText().toString();

        View focusView = null;
        if (password.isEmpty()) {
            passwordView.setError(getString(R.string.error_field_required));
            focusView = passwordView;
        }
        // Email is checked after the password, so when both are empty the focus lands on the email
        // field.
        if (email.isEmpty()) {
            emailView.setError(getString(R.string.error_field_required));
            focusView = emailView;
        }
        if (focusView != null) {
            focusView.requestFocus();
            return;
        }
        if (!isNetworkAvailable()) {
            showError(R.string.Tsck_off);
            return;
        }
        // A fresh task is created for each attempt because an AsyncTask instance can be executed
        // only once.
        new LoginTask(email, password).execute();
    }

    //Async task posting the credentials to the login API
    private class LoginTask extends AsyncTask<Void, Void, Void> {
        private final String email;
        private final String password;
        /**
         * Set to 0 when the request throws; token and name are filled only on a 200 reply.
         */
        int responseCode;
        String token;
        String name;

        LoginTask(String email, String password) {
            this.email = email;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // No second request while this one runs.
            signInButton.setEnabled(false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(ConfigurationApi.SERVICE_LOGIN);
                List<NameValuePair> nameValuePairList = new ArrayList<>();
                nameValuePairList.add(new BasicNameValuePair("email", email));
                nameValuePairList.add(new BasicNameValuePair("password", password));
                // The body is a UTF-8 form with the two fields email and password.
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairList, HTTP.UTF_8));

                HttpResponse httpResponse = httpClient.execute(httpPost);
                responseCode = httpResponse.getStatusLine().getStatusCode();
                // A reply with no entity gives "". On a 200 reply, a body that is not JSON makes
                // JSONObject throw, and the catch turns that into code 0.
                String responseStr = httpResponse.getEntity() == null ? "" : EntityUtils.toString(httpResponse.getEntity());
                if (responseCode == 200) {
                    JSONObject reply = new JSONObject(responseStr);
                    // The "" default means a reply without a token is later treated as a failure
                    // rather than a login.
                    token = reply.optString("token", "");
                    name = reply.optString("name", "");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // Network failure or an unreadable reply counts as a server error.
                responseCode = 0;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Re-enabled on every outcome, so a failed attempt can be retried.
            signInButton.setEnabled(true);
            // A 200 reply whose token is null or empty falls through to the internal_error
            // snackbar.
            if (responseCode == 200 && token != null && !token.equals("")) {
                // emailUser is the prefix of the offline queue files; userName is ChoiceActivity's
                // welcome; isConnected lets SplashScreen skip this screen while the token is valid.
                PreferencesHelper.save(getApplicationContext(), "token", token);
                PreferencesHelper.save(getApplicationContext(), "emailUser", email);
                PreferencesHelper.save(getApplicationContext(), "userName", name);
                PreferencesHelper.save(getApplicationContext(), "isConnected", "true");

                Intent intent = new Intent(LoginActivity.this, ChoiceActivity.class);
                // The name is also passed as an extra, besides the userName preference saved
                // above.
                intent.putExtra("userName", name);
                startActivity(intent);
                // finish takes this screen off the back stack, so Back from ChoiceActivity does
                // not return to it.
                finish();
            } else if (responseCode == 401) {
                passwordView.setError(getString(R.string.error_incorrect_password));
                passwordView.requestFocus();
            } else {
                // Every other outcome ends here, for example 500, or 0 after a network failure.
                showError(R.string.internal_error);
            }
        }
    }
}
