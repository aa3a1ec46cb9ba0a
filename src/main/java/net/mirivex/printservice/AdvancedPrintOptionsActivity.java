/*
 * Edits the per-printer advanced options for a print job and hands them back to the print
 * framework. The activity reads the job from the launching intent and shows
 * AdvancedPrintOptionsFragment, which writes the chosen values into default shared preferences.
 * Every preference key is the printer's local id followed by a resource key string, so each
 * printer keeps its own values. On back or up navigation the saved values are copied into the job
 * as advanced options and returned with RESULT_OK. While the screen is paused, a PIN the user has
 * not asked to remember is moved out of the preferences into TempSettings and put back on resume.
 */
package net.mirivex.printservice;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.print.PrintJobInfo;
import android.printservice.PrintService;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;

public class AdvancedPrintOptionsActivity extends AppCompatPreferenceActivity {
	public static final String LOG_TAG = "AdvPrintOptionsAct";
	public static final boolean LOCAL_LOGD = BuildConfig.DEBUG && false;

	private PrintJobInfo mPrintJobInfo;
	private Resources mResources;
	private SharedPreferences mPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set up the action bar.
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// Every later method reads the printer id through this field, so a launch without the
		// print-job extra fails as soon as any of them runs.
		mPrintJobInfo = getIntent().getParcelableExtra(
				PrintService.EXTRA_PRINT_JOB_INFO);

		mResources = getResources();
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		// A failure in the PIN restore or the fragment setup is only logged; the activity stays
		// open with no options shown.
		try {

			// Runs before the fragment is created so that a PIN moved aside by an earlier pause is
			// back in the preferences when the fragment reads them.
			restorePin();

			// Display the fragment as the main content.
			AdvancedPrintOptionsFragment fragment = new AdvancedPrintOptionsFragment();
			// The fragment reads the printer info extra from these arguments.
			fragment.setArguments(getIntent().getExtras());

			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, fragment).commit();
		} catch (Exception e) {
			Log.e(LOG_TAG, "onCreate(): " + e.getMessage());
		}
	}

	@Override
	protected void onPause() {
		// Called before super so the PIN is out of persistent storage before the activity is
		// paused.
		backupPin();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Restores the PIN before super, pairing with the backup made in onPause.
		restorePin();
		super.onResume();
	}

	@Override
	public void onBackPressed() {

		// The builder starts as a copy of the incoming job, so only the options put below are
		// added to it.
		PrintJobInfo.Builder printJobInfoBuilder = new PrintJobInfo.Builder(
				mPrintJobInfo);

		String printerId = mPrintJobInfo.getPrinterId().getLocalId();

		// True matches the default of the force-paper-size switch the fragment creates, so a
		// printer never configured still sends 1.
		boolean defaultAdvOptionValue = true;
		boolean advOptionValue = mPreferences.getBoolean(printerId
				+ mResources.getString(R.string.opts_force_paper_size_key),
				defaultAdvOptionValue);
		// The boolean is sent as an integer: 1 when set, 0 when cleared.
		printJobInfoBuilder.putAdvancedOption(
				mResources.getString(R.string.opts_force_paper_size_key),
				advOptionValue ? 1 : 0);

		// The profile option is added only when a profile id has been saved; an empty string means
		// none was chosen.
		String stringAdvOptionValue = mPreferences.getString(printerId
				+ mResources.getString(R.string.opts_profile_key), "");
		if ((stringAdvOptionValue != null) && !stringAdvOptionValue.isEmpty()) {
			printJobInfoBuilder.putAdvancedOption(
					mResources.getString(R.string.opts_profile_key),
					stringAdvOptionValue);
		}

		// The PIN is read from the preferences, where onResume has already restored it if it was
		// backed up.
		stringAdvOptionValue = mPreferences.getString(mPrintJobInfo
				.getPrinterId().getLocalId()
				+ mResources.getString(R.string.opts_secprn_pin_key), "");
		if ((stringAdvOptionValue != null) && !stringAdvOptionValue.isEmpty()) {
			printJobInfoBuilder.putAdvancedOption(
					mResources.getString(R.string.opts_secprn_pin_key),
					stringAdvOptionValue);
		}

		Intent data = new Intent();
		data.putExtra(PrintService.EXTRA_PRINT_JOB_INFO, printJobInfoBuilder.build());

		// RESULT_OK is set before super.onBackPressed finishes the activity, so the framework
		// receives the updated job.
		setResult(RESULT_OK, data);

		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action-bar up arrow takes the same path as the back key, so the options are returned
		// either way.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Moves the PIN into TempSettings and deletes it from the preferences, but only when a PIN is
	 * stored and the remember-PIN box for this printer is not checked. commit writes at once, so
	 * the PIN is gone from storage before the pause completes.
	 */
	private void backupPin() {

		String key = mPrintJobInfo.getPrinterId().getLocalId()
				+ mResources.getString(R.string.opts_secprn_pin_key);
		String pin = mPreferences.getString(key, "");

		if ((pin != null)
				&& !pin.isEmpty()
				&& !mPreferences.getBoolean(mPrintJobInfo.getPrinterId()
						.getLocalId()
						+ mResources
								.getString(R.string.opts_secprn_remember_pin_key),
						false)) {

			// Back up the PIN value

			TempSettings.getInstance().put(key, pin);

			// Remove the PIN value from the preferences
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.remove(key);
			editor.commit();
		}
	}

	/**
	 * Undoes backupPin: when remember-PIN is not checked, a PIN held in TempSettings under the
	 * same key is written back into the preferences. Nothing happens if TempSettings holds nothing
	 * or an empty string for the key.
	 */
	private void restorePin() {

		if (!mPreferences.getBoolean(
				mPrintJobInfo.getPrinterId().getLocalId()
						+ mResources
								.getString(R.string.opts_secprn_remember_pin_key),
				false)) {

			String key = mPrintJobInfo.getPrinterId().getLocalId()
					+ mResources.getString(R.string.opts_secprn_pin_key);

			String pin = TempSettings.getInstance().get(key);

			if ((pin != null) && !pin.isEmpty()) {
				// Restore the PIN value
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.putString(key, pin);
				editor.commit();
			}
		}
	}
}
