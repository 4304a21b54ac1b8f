package com.veldefen.linglong.service;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.api.ContactsEngine;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.UserApi;
import com.veldefen.linglong.utils.PrefsStore;

/**
 * Reads the phone's contacts and uploads them (user/uploadPhone, "phone" = JSON array of
 * {name, phone}) so the server can find friends among them. The server's reply is kept in pref
 * "result" (ContactsFragment reads it) and the upload time in KEY_CONTACT_LAST_UPLOAD.
 */
public class ContactsSyncTask extends AsyncTask<Void, Void, String> {

    private static final String TAG = "ContactsSyncTask";

    @Override
    protected String doInBackground(Void... params) {
        try {
            return new Gson().toJson(ContactsEngine.getAllContacts(LinglongApplication.getInstance()));
        } catch (Exception e) {
            // No permission or no contacts provider: nothing is uploaded.
            Log.e(TAG, "contacts not readable", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String contacts) {
        if (contacts == null) {
            return;
        }
        UserApi.uploadPhone(contacts, new IResponseCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LinglongApplication app = LinglongApplication.getInstance();
                PrefsStore.putString(app, "result", result);
                PrefsStore.putLong(app, PrefsStore.KEY_CONTACT_LAST_UPLOAD, System.currentTimeMillis());
            }

            @Override
            public void onError(String errorMessage, int code) {
                Log.e(TAG, "upload failed: " + code + " " + errorMessage);
            }
        });
    }
}
