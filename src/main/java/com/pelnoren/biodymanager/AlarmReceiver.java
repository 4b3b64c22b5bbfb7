/*
 * Builds a status notification from locally stored measurement files when an alarm broadcast
 * arrives. onReceive reads the user's email from preferences, loads two JSON array files named
 * after it, counts their entries and posts notification 0 with the total, which opens
 * LoginActivity when tapped. A JSON failure is caught before anything is posted. When neither file
 * exists, notification 0 is posted and then cancelled.
 */
package com.pelnoren.biodymanager;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.pelnoren.common.helpers.JsonFileHelper;
import com.pelnoren.common.helpers.PreferencesHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Entry total over both files; the notification text shows it.
     */
    int idCount=0;
    String a5="";
    String emailUser;

    @Override
    public void onReceive(Context con, Intent intent) {
        try {
            NotificationManager nm = (NotificationManager)con.getSystemService(Context.NOTIFICATION_SERVICE);
            // File names derive from this value: for a stored value u the files are u.json and
            // urafale.json.
            emailUser = PreferencesHelper.get(con, "emailUser");
            String myJson = JsonFileHelper.getData(con, emailUser + ".json");
            String myJsonRafale = JsonFileHelper.getData(con, emailUser + "rafale.json");
            try {
                if (myJson != null) {
                    JSONArray jsonResponse = new JSONArray(myJson);


                    for (int i = 0; i < jsonResponse.length(); i++) {
                        JSONObject o = jsonResponse.getJSONObject(i);
                        // Each entry must have an a5 string; a missing key throws JSONException,
                        // which lands in the catch below and skips the notification.
                        a5 = o.getString("a5");
                        idCount++;
                    }
                }
                // Counted independently of the first file, so either file alone can produce a
                // notification.
                if (myJsonRafale != null) {
                    JSONArray jsonResponseRafale;
                    jsonResponseRafale = new JSONArray(myJsonRafale);
                    for (int i = 0; i < jsonResponseRafale.length(); i++) {
                        JSONObject o = jsonResponseRafale.getJSONObject(i);
                        a5 = o.getString("a5");
                        idCount++;
                    }
                }
                // Example: 3 entries in the .json file and 2 in the rafale file give idCount 5,
                // shown between the notiffirsttext and notifsecondtext strings. This also runs
                // when both files are absent, with a count of 0.
                nm.notify(0, new NotificationCompat.Builder(con)
                        .setContentTitle(con.getString(R.string.notiftitle))
                        .setContentText(con.getString(R.string.notiffirsttext) + idCount
                                + con.getString(R.string.notifsecondtext))
                        .setSmallIcon(R.drawable.logo)
                        .setContentIntent(PendingIntent.getActivity(con, 0,
                                new Intent(con, LoginActivity.class), 0))
                        .build());

            } catch (Exception e) {
                e.printStackTrace();
                idCount=0;
            }

            // Both files absent: the count notification above has already been posted, so posting
            // the no-measurements one under the same id 0 and then cancelling id 0 leaves nothing
            // shown.
            if ((myJson == null) && (myJsonRafale == null)){
                nm = (NotificationManager)con.getSystemService(Context.NOTIFICATION_SERVICE);
                nm.notify(0, new NotificationCompat.Builder(con)
                        .setContentTitle(con.getString(R.string.notiftitle))
                        .setContentText(con.getString(R.string.nomeasurements))
                        .setSmallIcon(R.drawable.logo)
                        .build());
                nm.cancel(0);
            }
        }catch (Exception e)
        {
            // Catches failures from the preference and file reads too, so they are logged instead
            // of propagating out of onReceive.
            e.printStackTrace();
        }
    }
}
