/*
 * Loads a printer's profile list and secure-print settings from JSON strings kept in
 * SharedPreferences. Each preference key is the printer id followed by a resource string. update()
 * clears both values and reloads them, so callers should call it before using the getters;
 * whatever cannot be parsed stays null.
 */
package net.mirivex.printservice;

import android.content.SharedPreferences;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrinterVendorCaps {
	private String                   mPrinterId;
	private Resources                mResources;
	private SharedPreferences        mPreferences;
	private Profile[]                mProfiles;
	private SecurePrint              mSecurePrint;

	public Profile[] getProfiles() { return mProfiles; }
	public SecurePrint getSecurePrint() { return mSecurePrint; }

	public PrinterVendorCaps(String printerId, Resources resources,	SharedPreferences preferences) {
		mPrinterId   = printerId;
		mResources   = resources;
		mPreferences = preferences;
	}

	public void update() {
		// Clearing first means a missing or unparsable preference leaves null rather than stale
		// data.
		mProfiles = null;
		mSecurePrint = null;
		updateProfiles();
		updateSecurePrint();
	}

	private void updateProfiles() {
		// Key example: printer id "P1" plus the caps_profiles string; a missing key yields "",
		// which skips parsing.
		String strProfiles = mPreferences.getString(mPrinterId + mResources.getString(R.string.caps_profiles), "");
		if (!strProfiles.isEmpty()) {
			try {
				JSONObject jsonObject   = new JSONObject(strProfiles);
				JSONArray  jsonProfiles = jsonObject.getJSONArray("profiles");
				// An empty array leaves mProfiles null.
				if (jsonProfiles.length() > 0) {
					mProfiles = new Profile[jsonProfiles.length()];

					for (int i = 0; i < jsonProfiles.length(); i++) {
						JSONObject jsonProfile = jsonProfiles.getJSONObject(i);

						// name, id and isDefault are required; if entry two of three lacks "name",
						// the array stays set as [profile0, null, null].
						Profile profile = new Profile(jsonProfile.getString("name"),
								                      jsonProfile.getString("id"),
													  jsonProfile.getBoolean("isDefault"));

						mProfiles[i] = profile;
					}
				}
			} catch (JSONException e) {
			}
		}
	}

	private void updateSecurePrint() {
		// There is no empty check: "" makes the JSONObject constructor throw, the catch swallows
		// it and mSecurePrint stays null.
		String strVendors = mPreferences.getString(mPrinterId + mResources.getString(R.string.caps_secure_print), "");
		try {
			JSONObject jsonObject   = new JSONObject(strVendors);
			JSONObject jsonSecurePrint = jsonObject.getJSONObject("securePrint");
			mSecurePrint = new SecurePrint(jsonSecurePrint.getBoolean("enable"),
					                       jsonSecurePrint.getBoolean("force"),
										   jsonSecurePrint.getInt("pinMin"),
								           jsonSecurePrint.getInt("pinMax"),
										   jsonSecurePrint.getInt("pinStyle"));
		} catch (JSONException e) {

		}
	}

	public static class Profile {
		private String  mName;
		private String  mId;
		private boolean mDefault;

		public String getName() { return mName; }
		public String getId() { return mId; }
		public boolean isDefault() { return mDefault; }
		public Profile(String name, String id, boolean isDefault) {
			mName    = name;
			mId      = id;
			mDefault = isDefault;
		}
	}

	public static class SecurePrint {
		private boolean mEnable;
		private boolean mForce;
		private int  mPinMin;
		private int  mPinMax;
		private int  mPinStyle;

		public boolean isEnabled() { return mEnable; }
		public boolean isForced() { return mForce; }
		public int getPinMin() { return mPinMin; }
		public int getPinMax() { return mPinMax; }
		public int getPinStyle() { return mPinStyle; }

		public SecurePrint(boolean enable, boolean force, int pinMin, int pinMax, int pinStyle) {
			mEnable   = enable;
			mForce    = force;
			mPinMin   = pinMin;
			mPinMax   = pinMax;
			mPinStyle = pinStyle;
		}
	}
}
