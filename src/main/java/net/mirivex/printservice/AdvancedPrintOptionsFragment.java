/*
 * Builds the advanced options screen for one printer from its capabilities, which are cached as
 * JSON in default shared preferences. The general category from the XML resource always gets a
 * force-paper-size switch. It gets a profile list only when the capabilities name at least one
 * profile. A secure-print category with PIN and remember-PIN entries is added only when the
 * printer enables secure printing. Before building, saved values that the current capabilities no
 * longer support are removed. Every preference key is the printer's local id followed by a
 * resource key string, and the activity reads the values back under the same keys.
 */
package net.mirivex.printservice;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.print.PrinterInfo;
import android.printservice.PrintService;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;

import java.text.ParseException;
import java.util.List;

import org.json.JSONException;

@SuppressWarnings("deprecation")
public class AdvancedPrintOptionsFragment extends PreferenceFragment {
	private static String LOG_TAG = "AdvPrintOptinsFrgmnt";
	private static boolean LOCAL_LOGD = BuildConfig.DEBUG && false;

	/**
	 * These three are fields, not locals, so the enable switch's change listener can add and
	 * remove the PIN and remember-PIN entries after onCreate has returned.
	 */
	private PreferenceCategory mSecPrintCategory;
	private CheckBoxPreference mSecPrintRememberPinPref;
	private TrimmedEditTextPreference mSecPrintPinPref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Taken from the arguments the activity copied from its intent; a missing extra makes the
		// first use below throw, and the catch block logs it.
		PrinterInfo printer = getArguments().getParcelable(
				PrintService.EXTRA_PRINTER_INFO);

		// Any failure in this block is only logged, which can leave the screen partly built, for
		// example with the general entries but no secure-print section.
		try {

			Activity activity = getActivity();
			Resources resources = getResources();

			addPreferencesFromResource(R.xml.fragment_advanced_print_options);

			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(activity);

			String printerId = printer.getId().getLocalId();

			// An empty string means no capabilities were cached for this printer, and the screen
			// is not built.
			String printerCapsJson = preferences.getString(printerId
					+ resources.getString(R.string.opts_printer_caps_key), "");
			if (printerCapsJson.isEmpty())
				throw new IllegalArgumentException(
						"Printer's caps not found in preferences");

			PrinterCaps printerCaps;
			try {
				printerCaps = new PrinterCaps(printerCapsJson);
			} catch (JSONException e) {
				// Both parse failures become IllegalArgumentException so the single catch block
				// below logs them with a message naming the cause.
				throw new IllegalArgumentException(
						"Invalid format of printer caps in prefernces: "
								+ e.getMessage());
			} catch (ParseException e) {
				throw new IllegalArgumentException(
						"Failed to parse preferences printer caps: "
								+ e.getMessage());
			}

			SharedPreferences.Editor editor = preferences.edit();

			List<PrinterCaps.Profile> profiles = printerCaps.profiles;

			// With no profiles in the capabilities, a saved profile id would be stale and would
			// still be sent by the activity, so it is deleted.
			if (profiles == null)
				editor.remove(printerId
						+ resources.getString(R.string.opts_profile_key));

			PrinterCaps.SecurePrint securePrint = printerCaps.securePrint;

			// When secure printing is missing or disabled, the stored PIN and remember-PIN flag
			// are deleted so the activity does not send a PIN.
			if ((securePrint == null) || !securePrint.enable) {
				editor.remove(printerId
						+ resources.getString(R.string.opts_secprn_pin_key));
				editor.remove(printerId
						+ resources
								.getString(R.string.opts_secprn_remember_pin_key));
			}
			// apply writes in the background; the getString and getBoolean calls later in this
			// method read the same in-memory values, so they already see the removals.
			editor.apply();

			PreferenceCategory category = (PreferenceCategory) findPreference(resources
					.getString(R.string.opts_gen_category_key));

			SwitchPreference forcePaperSizePref = new SwitchPreference(activity);
			forcePaperSizePref.setKey(printerId
					+ resources.getString(R.string.opts_force_paper_size_key));
			forcePaperSizePref.setTitle(resources
					.getString(R.string.opts_force_paper_size_title));
			forcePaperSizePref.setSummary(resources
					.getString(R.string.opts_force_paper_size_summary));
			// True matches the default the activity uses when reading this key.
			forcePaperSizePref.setDefaultValue(true);
			category.addPreference(forcePaperSizePref);

			// An empty profile list shows no list; a null list also had its saved value removed
			// above.
			if ((profiles != null) && (profiles.size() > 0)) {

				String selectedProfile = preferences.getString(printerId
						+ resources.getString(R.string.opts_profile_key), "");

				ListPreference profilesPref = new ListPreference(activity);
				profilesPref.setKey(printerId
						+ resources.getString(R.string.opts_profile_key));
				profilesPref.setTitle(resources
						.getString(R.string.opts_profile_title));
				profilesPref.setDialogTitle(resources
						.getString(R.string.opts_profile_dlg_title));
				category.addPreference(profilesPref);

				// Selection rule: a saved profile id picks the entry whose id matches it, ignoring
				// case; with no saved id, the last profile marked default is picked; otherwise
				// entry 0. For example, with ids A, B (default) and C, a saved "c" selects index
				// 2, and no saved id selects index 1. A saved id that matches no profile leaves
				// index 0.
				int selectedIndex = 0;
				int index = 0;
				String[] names = new String[profiles.size()];
				String[] ids = new String[profiles.size()];

				for (PrinterCaps.Profile profile : printerCaps.profiles) {

					names[index] = profile.name;
					ids[index] = profile.id;

					if ((selectedProfile != null)
							&& !selectedProfile.isEmpty()) {
						if (selectedProfile.equalsIgnoreCase(profile.id))
							selectedIndex = index;
					} else if (profile.isDefault)
						selectedIndex = index;

					index++;
				}

				profilesPref.setEntries(names);
				// The entry values are profile ids, so the activity sends an id, not a display
				// name.
				profilesPref.setEntryValues(ids);
				profilesPref.setValueIndex(selectedIndex);
			}

			// The secure-print category is built only when the printer enables secure printing,
			// matching the cleanup above.
			if ((securePrint != null) && securePrint.enable) {
				mSecPrintCategory = new PreferenceCategory(activity);
				mSecPrintCategory.setKey(resources
						.getString(R.string.opts_secprn_category_key));
				mSecPrintCategory.setTitle(resources
						.getString(R.string.opts_secprn_category_title));
				getPreferenceScreen().addPreference(mSecPrintCategory);

				// When secure printing is forced there is no enable switch and the PIN entries are
				// always shown; otherwise this switch decides whether they are visible.
				if (!securePrint.force) {
					SwitchPreference enableSecurePrintPref = new SwitchPreference(
							activity);
					enableSecurePrintPref.setKey(printerId
							+ resources
									.getString(R.string.opts_secprn_enable_key));
					enableSecurePrintPref.setTitle(resources
							.getString(R.string.opts_secprn_enable_title));
					enableSecurePrintPref.setSummary(resources
							.getString(R.string.opts_secprn_enable_summary));
					enableSecurePrintPref.setDefaultValue(false);
					mSecPrintCategory.addPreference(enableSecurePrintPref);
					enableSecurePrintPref
							.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
								@Override
								public boolean onPreferenceChange(
										Preference preference, Object newValue) {
									// The listener uses the fields at the time it is called; they
									// are assigned further down in onCreate, before the user can
									// touch the switch.
									boolean enabled = (Boolean) newValue;

									if (enabled) {
										mSecPrintCategory
												.addPreference(mSecPrintPinPref);
										mSecPrintCategory
												.addPreference(mSecPrintRememberPinPref);
									} else {
										mSecPrintCategory
												.removePreference(mSecPrintPinPref);
										mSecPrintCategory
												.removePreference(mSecPrintRememberPinPref);
									}
									// Returning true lets the switch store its new value, and the
									// initial visibility check below reads that stored value.
									return true;
								}
							});
				}

				mSecPrintPinPref = new TrimmedEditTextPreference(activity);
				mSecPrintPinPref.setKey(printerId
						+ resources.getString(R.string.opts_secprn_pin_key));
				mSecPrintPinPref.setTitle(resources
						.getString(R.string.opts_secprn_pin_title));
				mSecPrintPinPref.setSummary(resources
						.getString(R.string.opts_secprn_pin_summary));

				// The dialog's EditText is configured directly, so the keyboard type, hint and
				// length limit apply each time the PIN dialog opens.
				final EditText editText = mSecPrintPinPref.getEditText();
				int inputType;
				// PIN style 2: digits only
				if (securePrint.pinStyle == 2) {
					inputType = InputType.TYPE_CLASS_NUMBER
							| InputType.TYPE_NUMBER_VARIATION_PASSWORD;
					editText.setHint(String.format(
							resources
									.getString(R.string.opts_secprn_pin_hint_digits),
							securePrint.pinMin, securePrint.pinMax));
				} else {
					inputType = InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD;
					editText.setHint(String.format(
							resources.getString(R.string.opts_secprn_pin_hint),
							securePrint.pinMin, securePrint.pinMax));
				}
				editText.setInputType(inputType);
				// The length filter stops typing past pinMax, so only the lower bound is checked
				// when the value is submitted.
				editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
						securePrint.pinMax) });
				mSecPrintPinPref
						.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
							@Override
							public boolean onPreferenceChange(
									Preference preference, Object newValue) {
								// The text field is read and trimmed rather than newValue; a PIN
								// shorter than pinMin shows a message box and returns false, so
								// the preference keeps its old value.
								boolean valid = true;

								String pin = editText.getText().toString()
										.trim();

								if (pin.length() < securePrint.pinMin) {
									MessageBox.show(
											getActivity(),
											resources
													.getString(R.string.opts_secprn_pin_val_title),
											String.format(
													resources
															.getString(R.string.opts_secprn_pin_val_message),
													securePrint.pinMin,
													securePrint.pinMax));
									valid = false;
								}

								return valid;
							}
						});

				// Its key is the remember-PIN key that the activity checks before moving the PIN
				// out of storage on pause.
				mSecPrintRememberPinPref = new CheckBoxPreference(activity);
				mSecPrintRememberPinPref.setKey(printerId
						+ resources
								.getString(R.string.opts_secprn_remember_pin_key));
				mSecPrintRememberPinPref
						.setTitle(resources
								.getString(R.string.opts_secprn_remember_pin_title));
				mSecPrintRememberPinPref
						.setSummary(resources
								.getString(R.string.opts_secprn_remember_pin_summary));

				// The PIN and remember-PIN entries are shown at start when secure printing is
				// forced or when the enable switch was saved as on; later changes go through the
				// switch's listener.
				if (securePrint.force
						|| preferences
								.getBoolean(
										printerId
												+ resources
														.getString(R.string.opts_secprn_enable_key),
										false)) {
					mSecPrintCategory.addPreference(mSecPrintPinPref);
					mSecPrintCategory.addPreference(mSecPrintRememberPinPref);
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "onCreate(): " + e.getMessage());
		}
	}
}
