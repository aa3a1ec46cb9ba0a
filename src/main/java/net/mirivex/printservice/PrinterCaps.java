/*
 * Models a printer's capabilities as nested types that convert to and from org.json objects.
 * Parsing reads the securePrint, profiles and papers sections each in its own try block, so a bad
 * section is skipped and the others are still read. Serialization writes securePrint and both
 * lists; the other capability fields and the resolutions list are neither written nor read here.
 */
package net.mirivex.printservice;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrinterCaps {
	/**
	 * Each of id, name and isDefault is required; getString and getBoolean throw JSONException
	 * when the key is missing.
	 */
	public class BaseCaps {
		public String       id;
		public String       name;
		public boolean isDefault;

		public JSONObject toJson() throws JSONException {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("id",        id);
			jsonObject.put("name",      name);
			jsonObject.put("isDefault", isDefault);
			return jsonObject;
		}

		public void fromJson(JSONObject jsonObject) throws JSONException, ParseException {
			id        = jsonObject.getString("id");
			name      = jsonObject.getString("name");
			isDefault = jsonObject.getBoolean("isDefault");
		}
	}

	public class Profile extends BaseCaps {
		public final String PRINT_PROFILE_NONE = "None";

		public Profile() {

		}

		@Override
		public JSONObject toJson() throws JSONException {
			return super.toJson();
		}

		@Override
		public void fromJson(JSONObject jsonObject) throws JSONException, ParseException {
			super.fromJson(jsonObject);
		}
	}

	/**
	 * Uses the BaseCaps conversion unchanged, so its size is neither serialized nor parsed.
	 */
	public class Resolution extends BaseCaps {
		public Size size;
	}

	public class Paper extends BaseCaps {
		public Size size;

		@Override
		public JSONObject toJson() throws JSONException {
			JSONObject jsonObject = super.toJson();
			// size must be set first, or this throws NullPointerException.
			jsonObject.put("size", size.toJson());
			return jsonObject;
		}

		@Override
		public void fromJson(JSONObject jsonObject) throws JSONException, ParseException {
			super.fromJson(jsonObject);
			// A paper entry without a "size" object throws JSONException, which aborts the whole
			// papers list in the outer parser.
			size = new Size();
			size.fromJson(jsonObject.getJSONObject("size"));
		}
	}

	/**
	 * Has no JSON conversion, and nothing here fills it.
	 */
	public class Defaults {
		int orientation;
		int duplex;
		int color;
		int fitToPage;
		int collate;
		int copies;
	}

	public class SecurePrint {
		public boolean enable;
		public boolean force;
		public int     pinMin;
		public int     pinMax;
		public int     pinStyle;

		public JSONObject toJson() throws JSONException {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("enable",   enable);
			jsonObject.put("force",    force);
			jsonObject.put("pinMin",   pinMin);
			jsonObject.put("pinMax",   pinMax);
			jsonObject.put("pinStyle", pinStyle);
			return jsonObject;
		}

		public void fromJson(JSONObject jsonObject) throws JSONException, ParseException {
			enable   = jsonObject.getBoolean("enable");
			force    = jsonObject.getBoolean("force");
			pinMin   = jsonObject.getInt("pinMin");
			pinMax   = jsonObject.getInt("pinMax");
			pinStyle = jsonObject.getInt("pinStyle");
		}
	}

	public class Size {
		public int width;
		public int height;

		public JSONObject toJson() throws JSONException {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("width",  width);
			jsonObject.put("height", height);
			return jsonObject;
		}

		public void fromJson(JSONObject jsonObject) throws JSONException, ParseException {
			width  = jsonObject.getInt("width");
			height = jsonObject.getInt("height");
		}

	}

	public SecurePrint        securePrint;
	public List<Profile>      profiles;
	public List<Paper>        papers;
	public List<Resolution>   resolutions;
	public boolean color;
	public boolean fitToPage;
	public boolean collate;
	public boolean duplex;
	public int     copies;
	public int     orientation;
	public Defaults defaults;

	/**
	 * securePrint is written only when set, while profiles and papers are always written as
	 * arrays, empty when their list is null.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject jsonObject = new JSONObject();

		if (securePrint != null) {
			jsonObject.put("securePrint", securePrint.toJson());
		}

		JSONArray jsonProfiles = new JSONArray();
		if (profiles != null) {
			for (Profile profile : profiles) {
				jsonProfiles.put(profile.toJson());
			}
		}
		jsonObject.put("profiles", jsonProfiles);

		JSONArray jsonPapers = new JSONArray();
		if (papers != null) {
			for (Paper paper : papers) {
				jsonPapers.put(paper.toJson());
			}
		}
		jsonObject.put("papers", jsonPapers);


		return jsonObject;
	}

	public void fromJson(JSONObject jsonObject) throws JSONException, ParseException {
		try {
			JSONObject jsonSecurePrint = jsonObject.getJSONObject("securePrint");
			SecurePrint securePrint = new SecurePrint();
			securePrint.fromJson(jsonSecurePrint);
			// Assigned only after a full parse, so a broken securePrint object leaves the previous
			// value in place.
			this.securePrint = securePrint;
		} catch (JSONException e) {
		}


		try {
			JSONArray profiles = jsonObject.getJSONArray("profiles");
			// The list is created only on the first element, so an empty array sets profiles to
			// null rather than to an empty list.
			List<Profile> list = null;
			for (int i = 0; i < profiles.length(); i++) {
				if (list == null) {
					list = new ArrayList<>();
				}
				JSONObject item = profiles.getJSONObject(i);
				Profile profile = new Profile();
				profile.fromJson(item);
				list.add(profile);
			}
			// If any profile fails, the exception skips this assignment and profiles keeps its
			// earlier value.
			this.profiles = list;
		} catch (JSONException e) {
		}

		// The empty default survives a missing "papers" key or any failing element; an empty array
		// still ends as null, since the local list is never created.
		this.papers = new ArrayList<>();
		try {
			JSONArray jsonPapers = jsonObject.getJSONArray("papers");
			List<Paper> papers = null;
			for (int i = 0; i < jsonPapers.length(); i++) {
				if (papers == null) {
					papers = new ArrayList<>();
				}
				JSONObject jsonPaper = jsonPapers.getJSONObject(i);
				Paper capsPaper = new Paper();
				capsPaper.fromJson(jsonPaper);
				papers.add(capsPaper);
			}
			this.papers = papers;
		} catch (JSONException e) {
		}
	}

	public PrinterCaps() {

	}

	public PrinterCaps(String data) throws JSONException, ParseException {
		// Malformed text throws JSONException here, before any field is set.
		JSONObject jsonObject = new JSONObject(data);
		fromJson(jsonObject);
	}
}
