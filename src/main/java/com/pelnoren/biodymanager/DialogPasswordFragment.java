/*
 * Runs the forgotten-password dialog. The user enters an email, and on send the fragment checks
 * connectivity and posts a reset request in the background. PasswordResetTask hides the buttons
 * and shows a spinner, sends the email and a locale as a form to a language-specific endpoint and
 * parses the JSON reply into ForgottenPassword. It then shows one of three toasts and dismisses
 * the dialog. The click handler and the task share emailFroget, responseCode and the static
 * testPassword, so emailFroget must be set before execute is called.
 */
package com.pelnoren.biodymanager;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnoren.common.data.ForgottenPassword;
import com.pelnoren.common.helpers.PreferencesHelper;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class DialogPasswordFragment extends DialogFragment {
    public static String TAG = "DialogPasswordFragment";

    ProgressBar progressBar;

    /**
     * Captured from the text field on each send click and read by the background request.
     */
    String emailFroget = "";
    /**
     * Static, so it outlives this dialog. It is read only when responseCode is 200, and that value
     * survives only after a successful parse in the same run.
     */
    public static boolean testPassword;

    TextView send, cancel;
    TextView emailFrogetView;


    String responseStr;
    /**
     * Only 200 leads to the sent or invalid-email toast; every other value, including 0 from the
     * catch, shows the internal error.
     */
    int responseCode;

    /**
     * Stores num in the argument bundle, so it survives fragment re-creation.
     */
    static DialogPasswordFragment newInstance(int num) {
        DialogPasswordFragment f = new DialogPasswordFragment();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);

        return f;
    }

    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The feature must be requested before the dialog's content is set, which DialogFragment
        // does later; requesting it afterwards throws.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_email_forgotten, container, false);

        emailFrogetView = (TextView) view.findViewById(R.id.passforgotten);
        progressBar = view.findViewById(R.id.progressPassword);

        send = (TextView) view.findViewById(R.id.resetPass);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailFroget = emailFrogetView.getText().toString();
                // Without an active connected network only a toast is shown, and the dialog stays
                // open.
                if(!isNetworkAvailable()){
                    Toast.makeText(getActivity(), R.string.no_int_rest_pass, Toast.LENGTH_LONG).show();
                } else {

                    // A new task per click, since an AsyncTask instance can execute only once.
                    PasswordResetTask passReset = new PasswordResetTask(getActivity());
                    passReset.execute();

                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(emailFrogetView.getWindowToken(), 0);
                }
            }
        });

        cancel = (TextView) view.findViewById(R.id.cancelPass);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the dialog without sending any request.
                getDialog().cancel();

            }
        });

        return view;
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // False when there is no active network, or when one exists but is not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }




    private class PasswordResetTask extends AsyncTask<Void, Void, Void> {

        Context context;
        ProgressDialog progressDialog;
        /**
         * Overwritten in doInBackground before use.
         */
        String language=("en");

        public PasswordResetTask(Context context) {
            this.context = context;

        }




        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // Buttons stay hidden while the request runs, so a second send cannot start;
            // onPostExecute dismisses the dialog rather than restoring them.
            progressBar.setVisibility(View.VISIBLE);
            send.setVisibility(View.GONE);
            cancel.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs off the main thread, so the blocking network call here does not freeze the UI.
            HttpClient httpClient = new DefaultHttpClient();
            //check language
            language = PreferencesHelper.get(context, "language");
            // An empty stored language falls back to the device locale's language code.
            if (language.equals("")) language = Locale.getDefault().getLanguage();
            // The code el is sent as gr, both in the URL path and in the locale field.
            if (language.equals("el")) language = "gr";


            // Example: language fr gives the path /fr/api/v1/requestResetPassword.
            String urlApi = String.format("https://service.example/%s/api/v1/requestResetPassword", language);
            HttpPost httpPost = new HttpPost(urlApi);

            try {
                List<NameValuePair> nameValuePairList = new ArrayList<>();
                nameValuePairList.add(new BasicNameValuePair("email", emailFroget));
                nameValuePairList.add(new BasicNameValuePair("locale", language));

                // Sent form-urlencoded in UTF-8, so non-ASCII characters in the address are
                // encoded.
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairList, HTTP.UTF_8));
                HttpResponse httpResponse = httpClient.execute(httpPost);

                // If execute throws, or the body cannot be parsed, responseCode is 0 and the internal
                // error message is shown.
                responseCode = httpResponse.getStatusLine().getStatusCode();
                responseStr = EntityUtils.toString(httpResponse.getEntity());


                Gson gson = new Gson();
                // Gson returns null for an empty body. The resulting exception is caught, and the
                // internal error message is shown.
                ForgottenPassword forgottenPassword = gson.fromJson(responseStr, ForgottenPassword.class);

                // true selects the email-sent toast and false the invalid-email toast.
                testPassword = forgottenPassword.isStatus();


            } catch (Exception ex) {
                ex.printStackTrace();
                responseCode = 0;
            }
            // Reached after success and after a caught exception alike, so the connection manager
            // is shut down in both cases.
            httpClient.getConnectionManager().shutdown();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Each branch dismisses with state loss allowed, so the dialog closes even if the
            // activity has already saved its state; the spinner and buttons are not restored.
            if (responseCode == 200) {
                if (testPassword) {
                    Toast.makeText(LoginActivity.getLoginContext(), context.getString(R.string.emailis_sent), Toast.LENGTH_LONG).show();
                    dismissAllowingStateLoss();

                } else {
                    Toast.makeText(LoginActivity.getLoginContext(), context.getString(R.string.ivalid_email_notexist), Toast.LENGTH_LONG).show();
                    dismissAllowingStateLoss();


                }


            } else {
                Toast.makeText(LoginActivity.getLoginContext(), context.getString(R.string.internal_error), Toast.LENGTH_LONG).show();
                dismissAllowingStateLoss();

            }
        }
    }
}
