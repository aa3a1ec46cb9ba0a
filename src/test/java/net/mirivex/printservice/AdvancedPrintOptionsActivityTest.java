/*
 * Checks the advanced print options screen against printer caps kept in the default shared
 * preferences under printer-prefixed keys. Each test stores caps and chosen values first. It then
 * opens the activity with a job and printer info in its intent, as the print dialog would, and
 * inspects the preferences of the fragment in the content frame. The tests cover which entries the
 * caps bring up, the default profile, the PIN entries that follow the secure-print switch, the PIN
 * length check, the job options returned on back, and when the PIN stays in storage.
 */
package net.mirivex.printservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.print.PrintJobInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintService;
import android.text.InputType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdvancedPrintOptionsActivityTest {
	/**
	 * Local printer id; every per-printer preference key is this id followed by a key string, as
	 * key() builds it.
	 */
	private static final String PRINTER = "hr-secure";
	/** Caps as discovery stores them: two profiles, secure print that is enabled but not forced. */
	private static final String CAPS = "{\"securePrint\":{\"enable\":true,\"force\":false,\"pinMin\":4,\"pinMax\":6,\"pinStyle\":2},"
			+ "\"profiles\":[{\"id\":\"profile-office\",\"name\":\"Office\",\"isDefault\":true},"
			+ "{\"id\":\"profile-photo\",\"name\":\"Photo\",\"isDefault\":false}],"
			+ "\"papers\":[{\"id\":\"9\",\"name\":\"A4\",\"isDefault\":true,\"size\":{\"width\":2100,\"height\":2970}}]}";

	/**
	 * The same store the activity reads, so values put here before open() are what the screen
	 * finds when it is created.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Before
	public void storeCaps() {
		put(R.string.opts_printer_caps_key, CAPS);
	}

	/**
	 * Prefixes the resource string with the printer id, e.g. the caps key becomes "hr-secure"
	 * followed by the caps key string.
	 */
	private String key(int resId) {
		return PRINTER + RuntimeEnvironment.getApplication().getString(resId);
	}

	private void put(int resId, String value) {
		prefs.edit().putString(key(resId), value).commit();
	}

	/** Opens the screen as the print dialog does, for a job on the printer. */
	private ActivityController<AdvancedPrintOptionsActivity> open() {
		// The id's component is UPPrintService with PRINTER as local id, the same form as the ids
		// the service reports.
		PrinterId printerId = new PrinterId(new ComponentName(RuntimeEnvironment.getApplication(), UPPrintService.class), PRINTER);
		PrintJobInfo job = new PrintJobInfo();
		job.setPrinterId(printerId);
		Intent intent = new Intent()
				.putExtra(PrintService.EXTRA_PRINT_JOB_INFO, job)
				.putExtra(PrintService.EXTRA_PRINTER_INFO, new PrinterInfo.Builder(printerId, "HR Secure", PrinterInfo.STATUS_IDLE).build());
		// setup() runs create, start, post-create, resume and visible, so the preference fragment
		// exists by the time the controller is returned.
		return Robolectric.buildActivity(AdvancedPrintOptionsActivity.class, intent).setup();
	}

	private static PreferenceFragment fragment(Activity activity) {
		return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
	}

	@Test
	public void showsTheOptionsTheCapsAskForAndReturnsTheChosenOnesOnBack() {
		put(R.string.opts_profile_key, "profile-photo");
		prefs.edit().putBoolean(key(R.string.opts_secprn_enable_key), true).commit();
		put(R.string.opts_secprn_pin_key, "4321");
		AdvancedPrintOptionsActivity activity = open().get();
		PreferenceFragment fragment = fragment(activity);

		// Force paper size is on even though nothing was stored for it, and on back it comes out
		// as the int 1.
		assertTrue(((SwitchPreference) fragment.findPreference(key(R.string.opts_force_paper_size_key))).isChecked());
		ListPreference profiles = (ListPreference) fragment.findPreference(key(R.string.opts_profile_key));
		// getEntry gives the label of the stored value, so "profile-photo" shows as "Photo", the
		// name CAPS gives it.
		assertEquals("Photo", profiles.getEntry());
		assertNotNull(fragment.findPreference(key(R.string.opts_secprn_enable_key)));
		EditTextPreference pin = (EditTextPreference) fragment.findPreference(key(R.string.opts_secprn_pin_key));
		// The hint and the numeric input class come from pinMin 4 and pinMax 6 in the securePrint
		// block of CAPS.
		assertEquals("4 to 6 digits", pin.getEditText().getHint().toString());
		assertEquals(InputType.TYPE_CLASS_NUMBER, pin.getEditText().getInputType() & InputType.TYPE_MASK_CLASS);
		assertNotNull(fragment.findPreference(key(R.string.opts_secprn_remember_pin_key)));

		// Back returns RESULT_OK with the job info carrying the chosen values as advanced options,
		// keyed by the plain key strings without the printer prefix.
		activity.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		PrintJobInfo info = shadowOf(activity).getResultIntent().getParcelableExtra(PrintService.EXTRA_PRINT_JOB_INFO);
		assertEquals(1, info.getAdvancedIntOption(activity.getString(R.string.opts_force_paper_size_key)));
		assertEquals("profile-photo", info.getAdvancedStringOption(activity.getString(R.string.opts_profile_key)));
		assertEquals("4321", info.getAdvancedStringOption(activity.getString(R.string.opts_secprn_pin_key)));
	}

	@Test
	public void withoutAChoiceTheDefaultProfileIsSelected() {
		ListPreference profiles = (ListPreference) fragment(open().get()).findPreference(key(R.string.opts_profile_key));

		// No profile was stored, so the value is the profile marked isDefault in CAPS.
		assertEquals("profile-office", profiles.getValue());
	}

	@Test
	public void thePinEntriesFollowTheEnableSwitch() {
		PreferenceFragment fragment = fragment(open().get());
		SwitchPreference enable = (SwitchPreference) fragment.findPreference(key(R.string.opts_secprn_enable_key));
		// Secure print is enabled in CAPS, but the switch was not stored as on, so there is no PIN
		// entry at first.
		assertNull(fragment.findPreference(key(R.string.opts_secprn_pin_key)));

		// Calling the switch's listener directly, as a toggle does, adds the PIN entry for true
		// and removes it again for false.
		enable.getOnPreferenceChangeListener().onPreferenceChange(enable, true);
		assertNotNull(fragment.findPreference(key(R.string.opts_secprn_pin_key)));
		enable.getOnPreferenceChangeListener().onPreferenceChange(enable, false);
		assertNull(fragment.findPreference(key(R.string.opts_secprn_pin_key)));
	}

	@Test
	public void aPinShorterThanTheMinimumIsRefusedInAMessageBox() {
		prefs.edit().putBoolean(key(R.string.opts_secprn_enable_key), true).commit();
		EditTextPreference pin = (EditTextPreference) fragment(open().get()).findPreference(key(R.string.opts_secprn_pin_key));

		pin.getEditText().setText("123");
		// Three digits is below pinMin 4, so the listener returns false and the value is not kept;
		// the message box states the 4 to 6 bounds from CAPS.
		assertFalse(pin.getOnPreferenceChangeListener().onPreferenceChange(pin, "123"));
		AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The PIN must have 4 to 6 characters.", shadowOf(box).getMessage().toString());

		pin.getEditText().setText("1234");
		// Four digits meets the minimum and is accepted.
		assertTrue(pin.getOnPreferenceChangeListener().onPreferenceChange(pin, "1234"));
	}

	@Test
	public void anUnrememberedPinLivesOnlyInMemoryBetweenScreens() {
		put(R.string.opts_secprn_pin_key, "4321");
		ActivityController<AdvancedPrintOptionsActivity> controller = open();

		// Pausing takes a PIN that is not to be remembered out of storage, and resuming writes it
		// back, so between screens it lives only in the activity.
		controller.pause();
		assertFalse(prefs.contains(key(R.string.opts_secprn_pin_key)));
		controller.resume();
		assertEquals("4321", prefs.getString(key(R.string.opts_secprn_pin_key), ""));

		// Once remember PIN is stored as true, pausing leaves the PIN in storage.
		prefs.edit().putBoolean(key(R.string.opts_secprn_remember_pin_key), true).commit();
		controller.pause();
		assertEquals("4321", prefs.getString(key(R.string.opts_secprn_pin_key), ""));
	}
}
