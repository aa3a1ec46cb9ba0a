/*
 * Builds the preference screen from an XML resource and shows current values as summaries. The
 * server URL and authentication preferences share one static change listener. It shows the URL
 * after UpmBaseUrl.verify and shows only the user name from the stored credentials. The installed
 * package's version name is written into an info entry. The fragment is retained across
 * configuration changes and declares the discovery callback that its hosting activity implements.
 */
package net.mirivex.printservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

public class SettingsFragment extends PreferenceFragment {
    private static boolean LOCAL_LOGD = BuildConfig.DEBUG & true;
    private static String LOG_TAG = "PreferenceFragment";
    private Preference mBaseUrl;
    private Preference mAuthentication;

    interface PrintServerDiscoveryCallback {
        void onDiscoveryStart();
        void onDiscoveryEnd(boolean ok);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retention lets SettingsActivity find this same instance by tag after a rotation instead
        // of creating another one.
        setRetainInstance(true);

        try {
            addPreferencesFromResource(R.xml.fragment_settings);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            Resources res = getResources();
            PreferenceScreen screen = getPreferenceScreen();
            mBaseUrl = screen.findPreference(res.getString(R.string.prefs_base_url_key));
            bindPreferenceSummaryToValue(mBaseUrl);

            mAuthentication = screen.findPreference(res.getString(R.string.prefs_auth_key));
            bindPreferenceSummaryToValue(mAuthentication);

            // Print Service Version
            Context ctx = getActivity().getApplicationContext();
            String packageName = ctx.getPackageName();
            // Any failure in this block, such as a missing preference or a package lookup error,
            // is only logged. The screen is then left partly set up.
            PackageInfo pinfo = getActivity().getPackageManager().getPackageInfo(packageName, 0);
            Preference versionPreference = findPreference(getResources().getString(R.string.prefs_info_ver_key));
            versionPreference.setSummary(pinfo.versionName);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "onCreate(): " + ex.getMessage());
        }
    }

    /**
     * The listener holds no state, so one static instance serves every bound preference.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            // Returning false rejects an empty value, so it is not stored and the summary stays
            // unchanged.
            if (stringValue.isEmpty()) {
                return false;
            }

            if (preference instanceof UrlPreference) {
                String verifiedUrl = UpmBaseUrl.verify(stringValue);
                preference.setSummary(verifiedUrl);
            } else if (preference instanceof AuthPreference) {
                // AuthCredentials parses the stored string, and the summary shows only its user
                // name.
                AuthCredentials credentials = new AuthCredentials(stringValue);
                preference.setSummary(credentials.getUsername());
            } else {
                preference.setSummary(stringValue);
            }

            return true;
        }
    };

    private static void bindPreferenceSummaryToValue(Preference preference) {
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        // Every bound preference gets the listener, but only URL and auth preferences get an
        // initial summary here. Others update only after their first change.
        if (!(preference instanceof UrlPreference || preference instanceof AuthPreference)) {
            return;
        }
        // Fed the stored string, or "" when nothing is saved. An empty value returns false before
        // any summary is set, so the resource summary remains.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }
}
