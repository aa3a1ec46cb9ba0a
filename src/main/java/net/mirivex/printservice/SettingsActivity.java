/*
 * Hosts the settings screen and shows a progress dialog while the fragment runs print server
 * discovery. The activity implements the fragment's callback: onDiscoveryStart shows an
 * indeterminate dialog, and onDiscoveryEnd dismisses it and shows a toast for success or failure.
 * The fragment is retained and found again by tag, so a configuration change reuses it. The dialog
 * itself is not kept across recreation; a boolean in the saved state tells the new activity to
 * show a fresh one.
 */
package net.mirivex.printservice;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

public class SettingsActivity extends AppCompatPreferenceActivity implements SettingsFragment.PrintServerDiscoveryCallback {
    private static boolean LOCAL_LOGD = BuildConfig.DEBUG & true;
    private static String LOG_TAG = "SettingsActivity";

    private static String SETTINGS_FRAGMENT_TAG = "TAG_SETTINGS_FRAGMENT";

    private ProgressDialog mProgressDialog;
    private static String PROGRESS_DIALOG_KEY = "KEY_PROGRESS_DIALOG";

    private SettingsFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (LOCAL_LOGD) Log.d(LOG_TAG, "onCreate()");

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        try {
            FragmentManager fm = getFragmentManager();
            // SettingsFragment calls setRetainInstance(true), so after a rotation the same
            // instance is still attached under this tag. Adding a new one then would stack two
            // fragments.
            mFragment = (SettingsFragment) fm.findFragmentByTag(SETTINGS_FRAGMENT_TAG);
            if (LOCAL_LOGD) {
                if (mFragment != null) {
                    Log.d(LOG_TAG, "++++++ Fragment has been retained");
                } else {
                    Log.d(LOG_TAG, "------ Fragment has not been retained");
                }
            }
            if (mFragment == null) {
                mFragment = new SettingsFragment();
                // The fragment fills android.R.id.content, the activity's root view, so no layout
                // resource is needed.
                fm.beginTransaction().replace(android.R.id.content, mFragment, SETTINGS_FRAGMENT_TAG).commit();
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "onCreate(): " + ex.getMessage());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // getBoolean returns false when the key is absent, which is the case whenever no dialog
        // was showing at save time.
        boolean hasProgressDialog = savedInstanceState.getBoolean(PROGRESS_DIALOG_KEY);
        if (hasProgressDialog) {
            // Showing the dialog through onDiscoveryStart assigns mProgressDialog again. This lets
            // the retained fragment's later onDiscoveryEnd dismiss it.
            onDiscoveryStart();
            if (LOCAL_LOGD) Log.d(LOG_TAG, ">>>>>> Progress dialog has been recreated");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // mProgressDialog is non-null only between onDiscoveryStart and onDiscoveryEnd or
        // onDestroy, so its presence marks discovery as in progress.
        if (mProgressDialog != null) {
            outState.putBoolean(PROGRESS_DIALOG_KEY, true);
            if (LOCAL_LOGD) Log.d(LOG_TAG, "<<<<<< Progress dialog has been saved");
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog from outliving its window. onSaveInstanceState has
        // already recorded the flag before this point.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow simply finishes the activity instead of navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDiscoveryStart() {
        Resources res = getResources();
        mProgressDialog = ProgressDialog.show(SettingsActivity.this
                , res.getString(R.string.auto_disc_prog_title)
                , res.getString(R.string.auto_disc_prg_message)
                , true);
    }

    @Override
    public void onDiscoveryEnd(boolean ok) {
        // The null check covers an end callback that arrives after onDestroy has already cleared
        // the dialog.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        Resources res = getResources();
        int message = ok ? R.string.server_disc_success : R.string.server_disc_error;
        // The application context keeps the toast independent of this activity's lifetime.
        Toast.makeText(getApplicationContext()
                , res.getString(message), Toast.LENGTH_LONG).show();
    }
}
