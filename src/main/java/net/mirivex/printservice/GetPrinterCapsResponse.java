/*
 * Parses a JSON reply to a printer-capabilities request into one PrinterCaps object, which the
 * caller gets through getPrinterCaps. The constructor reads the whole stream at once. parse wraps
 * it in a UTF-8 JsonReader, readMessage stores the status code and message through the inherited
 * Status setters, and readCaps fills simple flags and numbers directly while passing nested
 * objects and arrays to their own readers. Every reader writes into the shared mPrinterCaps and
 * creates nested objects as PrinterCaps inner-class instances. Unknown keys are skipped, so key
 * order and extra fields do not matter.
 */
package net.mirivex.printservice;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class GetPrinterCapsResponse extends Status {
	
	public PrinterCaps getPrinterCaps() {
		return mPrinterCaps;
	}
	/**
	 * Created up front, so getPrinterCaps returns a non-null object even when the reply has no
	 * "caps" key; its fields then keep the initial values PrinterCaps gives them.
	 */
	private PrinterCaps mPrinterCaps = new PrinterCaps(); 

	
	////////////////////////////////////////////////////////////////////////////
	public GetPrinterCapsResponse(InputStream in) throws IOException {
	    // Parsing finishes inside the constructor, and any exception thrown while reading escapes
	    // it, so a caller never receives a half-built response.
	    parse(in);
	}
	
	private static boolean LOCAL_LOGD;
    private static String LOG_TAG = "GetPrinterCapsRespon";

    private void parse(InputStream in) throws IOException {
        JsonReader reader = null;
        try {
            reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
            readMessage(reader);
            
        } finally {
            if (reader != null) {
                try {
                    // Closing the reader also closes the InputStreamReader and the response stream
                    // beneath it. A failure here is only logged, so it cannot replace an exception
                    // already thrown by readMessage.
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
            switch (name) {
		        case "code": setCode(reader.nextInt());
		        	break;
		        case "message": setMessage(reader.nextString());
			    	break;
		        case "caps": readCaps(reader);
			    	break;
		        // skipValue consumes the whole value, including nested objects or arrays, which
		        // leaves the reader positioned at the next name.
		        default: reader.skipValue();
		        	break;
            }
        }
        reader.endObject();
    }
    
	private void readCaps(JsonReader reader) throws IOException {
        // {
        //     "color":true,
        //     "duplex":true,
        //     "copies":10,
        //     "orientation":3,
        //     "collate":true,
        //     "defaults": {  },
        //     "papers": [ {  } ],
        //     "profiles": [ {  } ],
        //     "resolutions": [ {  } ]
        // }
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
            // Top-level flags are read as JSON booleans, and copies and orientation as integers. A
            // value of another type makes the matching next call throw and aborts the whole parse.
            case "color": mPrinterCaps.color = reader.nextBoolean();
            	break;
            case "duplex": mPrinterCaps.duplex = reader.nextBoolean();
            	break;
            case "copies": mPrinterCaps.copies = reader.nextInt();
            	break;
            case "orientation": mPrinterCaps.orientation = reader.nextInt();
	        	break;
            case "collate": mPrinterCaps.collate = reader.nextBoolean();
            	break;
            case "fitToPage": mPrinterCaps.fitToPage = reader.nextBoolean();
            	break;
            case "defaults": readDefaults(reader);
	        	break;
            case "securePrint": readSecurePrint(reader);
            	break;
            case "papers": readPapers(reader);
            	break;
            case "profiles": readProfiles(reader);
	        	break;
            case "resolutions": readResolutions(reader);
            	break;
            default: reader.skipValue();
            	break;
            }
        }
        reader.endObject();
    }
    
    private void readDefaults(JsonReader reader) throws IOException {
        // A fresh Defaults is made for each "defaults" key. A repeated key therefore replaces the
        // earlier values, and keys absent from the object keep the initial values of Defaults.
        mPrinterCaps.defaults = mPrinterCaps.new Defaults();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
            // Unlike the top-level caps, every default here, including collate, color, duplex and
            // fitToPage, is read with nextInt. The server must send numbers, because a JSON true
            // or false fails this call.
            case "collate": mPrinterCaps.defaults.collate = reader.nextInt();
        		break;
            case "color": mPrinterCaps.defaults.color = reader.nextInt();
            	break;
            case "copies": mPrinterCaps.defaults.copies = reader.nextInt();
            	break;
            case "duplex": mPrinterCaps.defaults.duplex = reader.nextInt();
            	break;
            case "fitToPage": mPrinterCaps.defaults.fitToPage = reader.nextInt();
	        	break;
            case "orientation": mPrinterCaps.defaults.orientation = reader.nextInt();
            	break;
            default: reader.skipValue();
            	break;
            }
        }
        reader.endObject();
    }
    	
    private void readSecurePrint(JsonReader reader) throws IOException {
        // As with defaults, each "securePrint" key replaces any earlier SecurePrint object.
        mPrinterCaps.securePrint = mPrinterCaps.new SecurePrint();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
            case "enable": mPrinterCaps.securePrint.enable = reader.nextBoolean();
        		break;
            case "force": mPrinterCaps.securePrint.force = reader.nextBoolean();
            	break;
            case "pinMin": mPrinterCaps.securePrint.pinMin = reader.nextInt();
            	break;
            case "pinMax": mPrinterCaps.securePrint.pinMax = reader.nextInt();
            	break;
            case "pinStyle": mPrinterCaps.securePrint.pinStyle = reader.nextInt();
	        	break;
            default: reader.skipValue();
    			break;
            }
        }
        reader.endObject();
    }
    
    private void readPapers(JsonReader reader) throws IOException {
        // Each "papers" key starts a new list, so a repeated key discards earlier entries. The
        // value must be a JSON array: beginArray accepts no null here, unlike the check in
        // readProfiles.
        mPrinterCaps.papers = new ArrayList<PrinterCaps.Paper>();
        reader.beginArray();
    	while (reader.hasNext()) {
        	readPaper(reader);
        }
    	reader.endArray();
    }
    
    private void readPaper(JsonReader reader) throws IOException {
        PrinterCaps.Paper paper = mPrinterCaps.new Paper();
    	reader.beginObject();
    	while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
            case "isDefault": paper.isDefault = reader.nextBoolean();
        		break;
            case "id": paper.id = reader.nextString();
            	break;
            case "name": paper.name = reader.nextString();
            	break;
            // The Size is created here and filled in place by readSize, which readResolution also
            // uses. A paper without a "size" key keeps the size Paper starts with.
            case "size": 
            	paper.size = mPrinterCaps.new Size();
            	readSize(reader, paper.size);
            	break;
            default: reader.skipValue();
            	break;
            }
        }
    	reader.endObject();
    	// The paper is added only after endObject succeeds, so one that fails to parse never
    	// enters the list. The list follows the JSON array order, and readPaper relies on
    	// readPapers having created it.
    	mPrinterCaps.papers.add(paper);
    }
 
    /**
     * Takes an already-created Size and sets only width and height, so the caller decides when a
     * new Size is allocated.
     */
    private void readSize(JsonReader reader, PrinterCaps.Size size) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("width")) {
            	size.width = reader.nextInt();
            } else if (name.equals("height")) {
            	size.height = reader.nextInt();
            } else {
            	reader.skipValue();
            }
        }
        reader.endObject();
    }
    
    private void readProfiles(JsonReader reader) throws IOException {
    	// "profiles" may be null
    	 JsonToken t = reader.peek();
         if (t == null || t.equals(JsonToken.NULL)) {
             reader.skipValue();
         } else {
        	mPrinterCaps.profiles = new ArrayList<PrinterCaps.Profile>();
        	reader.beginArray();
        	while (reader.hasNext()) {
        		readProfile(reader);
            }
        	reader.endArray();
         }
    }
    
    private void readProfile(JsonReader reader) throws IOException {
        PrinterCaps.Profile profile = mPrinterCaps.new Profile();
    	reader.beginObject();
    	while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
            case "isDefault": profile.isDefault = reader.nextBoolean();
        		break;
            case "id": profile.id = reader.nextString();
            	break;
            case "name": profile.name = reader.nextString();
            	break;
            default: reader.skipValue();
            	break;
            }
        }
    	reader.endObject();
    	// Like readPaper, this relies on readProfiles having created the list before any element
    	// is read.
    	mPrinterCaps.profiles.add(profile);
    }

    private void readResolutions(JsonReader reader) throws IOException {
        // Resolutions follow the same pattern as papers: a new list for each key, a required JSON
        // array, and one Resolution appended per element in array order.
        mPrinterCaps.resolutions = new ArrayList<PrinterCaps.Resolution>();
        reader.beginArray();
    	while (reader.hasNext()) {
        	readResolution(reader);
        }
    	reader.endArray();
    }
    
    private void readResolution(JsonReader reader) throws IOException {
        PrinterCaps.Resolution resolution = mPrinterCaps.new Resolution();
    	reader.beginObject();
    	while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
            case "id": resolution.id = reader.nextString();
        		break;
            case "isDefault": resolution.isDefault = reader.nextBoolean();
            	break;
            case "name": resolution.name = reader.nextString();
            	break;
            case "size":
            	resolution.size = mPrinterCaps.new Size();
            	readSize(reader, resolution.size);
            	break;
            default: reader.skipValue();
            	break;
            }
        }
    	reader.endObject();
    	mPrinterCaps.resolutions.add(resolution);
    }

}
