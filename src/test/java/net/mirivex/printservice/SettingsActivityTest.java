/*
 * Opens SettingsActivity before each test and works its settings fragment, found by its tag,
 * through the dialogs a tap would open. It checks that up in the action bar closes the screen. It
 * checks that the server URL entry refuses blank text and completes a bare host into a full URL.
 * It checks that sign-in refuses blank and non-UPN names and stores the credentials encrypted. It
 * also checks the version summary, and the progress dialog and toasts around discovery.
 */
package net.mirivex.printservice;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static net.mirivex.printservice.PrintFramework.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	private SettingsActivity activity;
	private SharedPreferences prefs;

	@Before
	public void open() {
		activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
	}

	private Preference preference(int keyId) {
		SettingsFragment fragment = (SettingsFragment) activity.getFragmentManager().findFragmentByTag("TAG_SETTINGS_FRAGMENT");
		return fragment.findPreference(activity.getString(keyId));
	}

	/** Opens the preference's dialog as a tap on it does. */
	private AlertDialog openDialog(Preference preference) {
		// Preference.onClick is not public, so it is called by reflection; the dialog it opens is
		// then the latest dialog.
		ReflectionHelpers.callInstanceMethod(preference, "onClick");
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted to the main looper before the test looks at the result.
		idle();
	}

	@Test
	public void upInTheActionBarClosesTheScreen() {
		ActionBar actionBar = activity.getSupportActionBar();
		assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theServerUrlRefusesAnEmptyEntryAndStoresAHostWithTheAppPath() {
		UrlPreference url = (UrlPreference) preference(R.string.prefs_base_url_key);
		AlertDialog dialog = openDialog(url);

		// Whitespace alone counts as empty: the error is set on the field, the dialog stays open
		// and nothing is stored.
		url.getEditText().setText("  ");
		ok(dialog);
		assertEquals(activity.getString(R.string.prefs_error_empty_url), url.getEditText().getError());
		assertTrue(dialog.isShowing());
		assertFalse(prefs.contains(activity.getString(R.string.prefs_base_url_key)));

		url.getEditText().setText("printer.example");
		ok(dialog);
		assertFalse(dialog.isShowing());
		assertEquals("http://printer.example/upm", prefs.getString(activity.getString(R.string.prefs_base_url_key), ""));
		assertEquals("http://printer.example/upm", url.getSummary());
	}

	@Test
	public void signInRefusesEmptyAndNonUpnNamesAndStoresAValidOneEncrypted() {
		Preference auth = preference(R.string.prefs_auth_key);
		AlertDialog dialog = openDialog(auth);
		// Both fields come from the dialog's own layout. With no user, the first OK sets the
		// empty-name error, and "alice" without a domain then sets the invalid-name error.
		EditText user = dialog.findViewById(R.id.prefs_auth_username);
		((EditText) dialog.findViewById(R.id.prefs_auth_password)).setText("alice:secret");

		ok(dialog);
		assertEquals(activity.getString(R.string.prefs_error_empty_upn), user.getError());
		user.setText("alice");
		ok(dialog);
		assertEquals(activity.getString(R.string.prefs_error_invalid_upn), user.getError());
		assertTrue(dialog.isShowing());

		user.setText("alice@example.com");
		ok(dialog);
		assertFalse(dialog.isShowing());
		String stored = prefs.getString(activity.getString(R.string.prefs_auth_key), "");
		// The stored string must not hold the user name in plain text, yet AuthCredentials reads
		// both the user and the password back from it.
		assertFalse(stored.contains("alice"));
		AuthCredentials credentials = new AuthCredentials(stored);
		assertEquals("alice@example.com", credentials.getUsername());
		assertEquals("alice:secret", credentials.getPassword());
		assertEquals("alice@example.com", auth.getSummary());
	}

	@Test
	public void theVersionIsShown() {
		assertEquals("1.30", preference(R.string.prefs_info_ver_key).getSummary());
	}

	@Test
	public void discoveryShowsProgressThenTheResult() {
		// Calls the discovery callbacks directly: start shows a progress dialog, and end closes it
		// and shows a failure or success toast according to its flag.
		activity.onDiscoveryStart();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());

		activity.onDiscoveryEnd(false);
		assertFalse(progress.isShowing());
		assertEquals(activity.getString(R.string.server_disc_error), ShadowToast.getTextOfLatestToast());
		activity.onDiscoveryEnd(true);
		assertEquals(activity.getString(R.string.server_disc_success), ShadowToast.getTextOfLatestToast());
	}
}
