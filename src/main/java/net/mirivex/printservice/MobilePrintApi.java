/*
 * Base for the print server's HTTP API calls. It keeps the server base URL, timeouts and
 * Basic-auth settings, builds configured POST connections, and forwards connection and
 * authentication outcomes to an optional listener. Subclasses call createConnection for each
 * request and report results through the handle methods. It also declares callback interfaces for
 * printer lists, printer capabilities, print completion and connection state.
 */
package net.mirivex.printservice;

import android.printservice.PrintJob;
import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class MobilePrintApi {

    public interface IAddPrinterCapsListener {
        void onAddPrinterCaps(String printerId, PrinterCaps printerCaps);
    }
    
    public interface IAddPrintersListener {
        void onAddPrinters(List<UPPrinterInfo> printerInfoList);
    }
    
    public interface IConnectionListener {
        void onAuthenticationError();
        void onAuthenticationSuccess();
        void onConnectionError(String exceptionMessage);
        void onConnectionSuccess();
    }

    public interface IPrintEndListener {
        void onPrintEnd(PrintJob printJob, int errorCode);
    }

    /**
     * Timeouts are in milliseconds and are copied from the static defaults in the constructor, so
     * each instance can change its own.
     */
    protected int 					mConnectTimeout;
    protected int 					mReadTimeout;
    protected boolean 				mAuthEnabled;
    protected String 				mAuthUser;
    protected String 				mAuthPassword;
    protected String				mServerBaseUrl;
    
    /**
     * Null until setConnectionListener is called. Every handle method checks for null, so having
     * no listener simply means no callbacks.
     */
    private IConnectionListener 	mConnectionListener;

    public MobilePrintApi(String serverBaseUrl, boolean authEnabled, 
    		String authUser, String authPassword) {
        mConnectTimeout = CONNECT_TIMEOUT;
        mReadTimeout = READ_TIMEOUT;
        mServerBaseUrl = serverBaseUrl;
        mAuthEnabled = authEnabled;
        mAuthUser = authUser;
        mAuthPassword = authPassword;
    }

	/**
	 * Only connections created after this call use the new base URL.
	 */
	public void setServerBaseUrl(String serverBaseUrl) {
		mServerBaseUrl = serverBaseUrl;
	}
    
    public void setConnectionListener(IConnectionListener cl) {
        mConnectionListener = cl;
    }

    protected void setAuthHeader(HttpURLConnection conn) throws UnsupportedEncodingException {
        if (mAuthEnabled && mAuthUser != null && mAuthPassword != null) {
            String credentials = mAuthUser + ":" + mAuthPassword;
            StringBuilder authHeader = new StringBuilder();
            // Example: user "u" and password "p" give "u:p", which Base64-encodes to "dTpw",
            // producing the header "Basic dTpw". NO_WRAP keeps the encoded text free of line
            // breaks, which a header value cannot contain.
            authHeader.append("Basic ").append(Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
            conn.setRequestProperty("Authorization", authHeader.toString());
        }
    }

    protected HttpURLConnection createConnection(String api) throws IOException {
        URL url = new URL(mServerBaseUrl + api);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(mConnectTimeout);
        conn.setReadTimeout(mReadTimeout);
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        setAuthHeader(conn);
        conn.setRequestProperty("Connection", "keep-alive");
        conn.setRequestProperty("Cache-Control", "no-cache");
        conn.setRequestProperty("Accept", "application/json");
        // Kept as a separate overridable method so a subclass can declare a body type other than
        // JSON.
        setConnectionContentType(conn);
        return conn;
    }

    protected void setConnectionContentType(HttpURLConnection conn) {
        conn.setRequestProperty("Content-Type", "application/json");
    }

    protected boolean handleAuthenticationError() {
        if (mConnectionListener != null)
            mConnectionListener.onAuthenticationError();
        // Turns auth on only once. The first 401 with auth off enables it and tells the caller to
        // retry, while a 401 with auth already on returns false.
        if (!mAuthEnabled) {
            mAuthEnabled = true;
            return true;
        }
        return false;
    }

    protected void handleAuthenticationSuccess() {
        if (mConnectionListener != null)
            mConnectionListener.onAuthenticationSuccess();
    }

    protected void handleConnectionError(String exceptionMessage) {
        if (mConnectionListener != null)
            mConnectionListener.onConnectionError(exceptionMessage);
    }

    protected void handleConnectionSuccess() {
        if (mConnectionListener != null)
            mConnectionListener.onConnectionSuccess();
    }
    
    /**
     * 20 * 1000 is 20,000 ms, or 20 seconds. These values are read only in the constructor, so
     * changing them affects only instances created later.
     */
    protected static int CONNECT_TIMEOUT = 20 * 1000;
    protected static int READ_TIMEOUT = 20 * 1000;
    

}
