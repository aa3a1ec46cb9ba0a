/*
 * Collects optional printer-filter values by field name and writes them as a JSON key/value array.
 * Only non-empty values are stored, so unset fields are left out of the request.
 */
package net.mirivex.printservice;

import android.util.JsonWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Фильтр принтеров.
 */
public class PrintersFilter {
	private static String DEVICE_ID = "deviceId";
	private static String USER_ID   = "userId";
	private static String EMAIL     = "email";
	private static String LOCATION  = "location";

	Map <String, String> mFields = new HashMap<>();

	public PrintersFilter() { }
	public PrintersFilter(String deviceId, String userId, String email, String location) {
		setDeviceId(deviceId);
		setUserId(userId);
		setEmail(email);
		setLocation(location);
	}

	private String getField(String name) {
		// Returns null for a field that was never set or was only given a null or empty value.
		return mFields.containsKey(name) ? mFields.get(name) : null;
	}

	private void setField(String name, String value) {
		// Null or empty values are ignored, so passing "" does not clear a value set before.
		if (name == null || name.isEmpty() || value == null || value.isEmpty()) return;
		mFields.put(name, value);
	}

	public String getDeviceId()                 { return getField(DEVICE_ID);	 }
	public void   setDeviceId(String value)     { setField(DEVICE_ID, value); }
	public String getUserId()                   { return getField(USER_ID);	     }
	public void   setUserId(String value)       { setField(USER_ID, value);   }
	public String getEmail()                    { return getField(EMAIL);		 }
	public void   setEmail(String value)        { setField(EMAIL, value);     }
	public String getLocation()                 { return getField(LOCATION);  }
	public void   setLocation(String value)     { setField(LOCATION, value);  }

	/**
	 * With only userId "u1" set the output is {"filter":[{"key":"userId","value":"u1"}]}; with
	 * nothing set it is {"filter":[]}.
	 */
	public void writeJsonStream(JsonWriter writer) throws IOException {
		writer.beginObject();
		writer.name("filter");
		  writer.beginArray();
			// HashMap iteration order is unspecified, so field order in the array can vary.
			for (Map.Entry<String, String> entry : mFields.entrySet()) {
				writer.beginObject();
				writer.name("key").value(entry.getKey());
				writer.name("value").value(entry.getValue());
				writer.endObject();
			}
		writer.endArray();
		writer.endObject();
	}
}
