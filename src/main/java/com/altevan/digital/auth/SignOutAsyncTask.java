/*
 * Signs the user out off the UI thread behind a progress dialog: onPreExecute shows the dialog,
 * doInBackground asks the shared AuthManager to log out, and onPostExecute dismisses the dialog.
 * The context must be an AppCompatActivity, since both later steps cast it to one.
 */
package com.altevan.digital.auth;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;

import com.altevan.digital.R;

public class SignOutAsyncTask extends AsyncTask<Void, Void, Boolean> {
    private final Context mContext;
    private ProgressDialog mProgressDialog;

    private final AuthManager mAuthManager;

    public SignOutAsyncTask(Context context) {
        mContext = context;
        mAuthManager = AuthManager.Companion.getInstance();
    }

    @Override
    protected void onPreExecute() {
        mProgressDialog = ProgressDialog.show(mContext, null,
                mContext.getString(R.string.progress_dialog_default_text));
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        mAuthManager.logOut((AppCompatActivity) mContext);
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        AppCompatActivity activity = (AppCompatActivity) mContext;
        // Dismissal is skipped once the activity is finishing or destroyed, as its window may
        // already be gone.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            mProgressDialog.dismiss();
        }
    }
}
