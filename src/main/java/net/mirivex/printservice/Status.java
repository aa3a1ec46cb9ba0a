package net.mirivex.printservice;

import android.util.JsonReader;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Client-side implementation of the status every MobilePrint JSON reply carries: "code" and
 * "message". Subclasses read their own keys in readNextValue and hand the rest back here.
 */
public class Status {
	public static final int CODE_SUCCESS = 0;

	private static String LOG_TAG = "Status";

	private int    mCode;
	private String mMessage;

	public int getCode() {
		return mCode;
	}

	public void setCode(int code) {
		mCode = code;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	public Status() {
	}

	/**
	 * Reads one JSON object from the stream and closes it.
	 */
	public Status(InputStream stream) throws IOException {
		JsonReader reader = new JsonReader(new InputStreamReader(stream, "UTF-8"));
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				readNextValue(reader, reader.nextName());
			}
			reader.endObject();
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				Log.e(LOG_TAG, "Status(): " + e.getMessage());
			}
		}
	}

	/**
	 * Reads the value of the key just read. Keys other than "code" and "message" are skipped.
	 */
	protected void readNextValue(JsonReader reader, String name) throws IOException {
		if (name.equals("code")) {
			setCode(reader.nextInt());
		} else if (name.equals("message")) {
			setMessage(reader.nextString());
		} else {
			reader.skipValue();
		}
	}
}
