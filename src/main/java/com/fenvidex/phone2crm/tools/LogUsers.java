/*
 * Sends one usage record for a user to a remote logging endpoint, off the main thread.
 * onPreExecute first swaps an empty CRM type for a localized placeholder, then doInBackground runs
 * saveUserDataIntoDb, and onPostExecute logs the outcome. saveUserDataIntoDb builds a form-encoded
 * request from the stored fields plus a current timestamp. It reports success only on HTTP 200.
 * Calling it directly skips the placeholder step.
 */
package com.fenvidex.phone2crm.tools;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.fenvidex.phone2crm.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogUsers extends AsyncTask<Void, Void, Boolean> {

    private final String TAG = "LogUsers";

    private final Context context;

    private final String email;
    private final String uniqueKey;
    private final String userKey;
    /**
     * Not final because onPreExecute may replace an empty value before the request is built.
     */
    private String typeCrm;
    private final String description;

    public LogUsers(Context context,
                    String email,
                    String uniqueKey,
                    String userKey,
                    String typeCrm,
                    String description) {
        this.context = context;
        this.email = email;
        this.uniqueKey = uniqueKey;
        this.userKey = userKey;
        this.typeCrm = typeCrm;
        this.description = description;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // TextUtils.isEmpty treats null and "" the same, so either gets the placeholder.
        if (TextUtils.isEmpty(typeCrm))
            typeCrm = context.getString(R.string.usr_dnt_select_crm);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // Runs on a background thread; the returned flag is handed to onPostExecute.
        return this.saveUserDataIntoDb();
    }

    @Override
    protected void onPostExecute(Boolean isSaved) {
        super.onPostExecute(isSaved);
        Log.d(TAG, "onPostExecute isSaved: " + isSaved);
    }

    public boolean saveUserDataIntoDb() {
        try {

            // Uses the device's default locale and time zone, so the sent timestamp is local time.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date = new Date();
            String userCurrentDate = sdf.format(date);

            RestClient client = new RestClient("https://crm-logging.example/corporate/ct/log_users.php");
            client.addHeader("Authorization", "key=YOUR_SERVER_KEY");
            client.addHeader("Content-Type", "application/x-www-form-urlencoded");
            client.addParam("email", this.email);
            client.addParam("uniqueKey", this.uniqueKey);
            client.addParam("userKey", this.userKey);
            client.addParam("typeCRM", this.typeCrm);
            client.addParam("userCurrentDate", userCurrentDate);
            client.addParam("description", this.description);
            client.execute(2);
            Log.d(TAG, "saveUserDataIntoDb response: " + client.getResponse() + " code: " + client.getResponseCode());

            // Any non-200 code counts as not saved, and so does an exception while building or
            // sending.
            return client.getResponseCode() == 200;

        } catch (Exception e) {
            // Exceptions are logged and swallowed, so the task never fails outright and only
            // reports false.
            Log.e(TAG, "saveUserDataIntoDb E: " + e.getMessage());
            return false;
        }
    }

}
