/*
 * Parses the JSON reply to a printer-list request, during construction, into a Status code and
 * message plus a list of UPPrinterInfo objects. parse opens a UTF-8 JsonReader and closes it
 * afterwards. readMessage dispatches on the top-level keys, and readPrinterInfos walks the array,
 * where readPrinterInfo builds one entry per element.
 */
package net.mirivex.printservice;

import android.util.JsonReader;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class GetPrintersResponse extends Status {
	
	public List<UPPrinterInfo> getPrinterInfos() {
		return mPrinterInfos;
	}
	/**
	 * Starts empty and getPrinterInfos returns it directly. Callers never get null, see an empty
	 * list when "printerInfos" is absent, and share this instance rather than a copy.
	 */
	private ArrayList<UPPrinterInfo> mPrinterInfos = new ArrayList<UPPrinterInfo>();
	
	////////////////////////////////////////////////////////////////////////////
	public GetPrintersResponse(InputStream in) throws IOException {
	    parse(in);
	}
	
	private static boolean LOCAL_LOGD;
    private static String LOG_TAG = "GetPrintersResponse";

    private void parse(InputStream in) throws IOException {
        JsonReader reader = null;
        try {
            reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
            readMessage(reader);
            
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "parse(): " + e.getMessage());
                }
            }
        }
    }

    private void readMessage(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("code")) {
            	setCode(reader.nextInt());
            } else if (name.equals("message")) {
            	setMessage(reader.nextString());
            } else if (name.equals("printerInfos")) {
            	// A repeated "printerInfos" key appends to the same list, because nothing resets
            	// it here.
            	readPrinterInfos(reader);
            } else {
            	reader.skipValue();
            }
        }
        reader.endObject();
    }
    
    private void readPrinterInfos(JsonReader reader) throws IOException {
        // The value must be a JSON array; a null or object makes beginArray throw and aborts the
        // parse.
        reader.beginArray();
    	while (reader.hasNext()) {
        	readPrinterInfo(reader);
        }
    	reader.endArray();
    }
    
    private void readPrinterInfo(JsonReader reader) throws IOException {
        UPPrinterInfo info = new UPPrinterInfo();
        reader.beginObject();
    	while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("description")) {
            	info.setDescription(reader.nextString());
            } else if (name.equals("id")) {
            	info.setId(reader.nextString());
            } else if (name.equals("location")) {
            	info.setLocation(reader.nextString());
            } else if (name.equals("name")) {
            	info.setName(reader.nextString());
            } else {
            	reader.skipValue();
            }
        }
    	reader.endObject();
        // Entries keep array order. Keys other than the four strings read above are skipped, and
        // missing ones stay at the defaults of UPPrinterInfo.
        mPrinterInfos.add(info);
    }

    
}
