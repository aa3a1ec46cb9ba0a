/*
 * Fetches the printer list from the server by POSTing a PrintersFilter as JSON to a fixed API path
 * and parsing the reply with GetPrintersResponse. Each attempt builds its connection with the
 * inherited createConnection, writes the body with sendRequest, then branches on the HTTP status.
 * Along the way it calls the inherited handle hooks that notify any connection listener. A 401 can
 * trigger one repeat of the whole request with authentication switched on.
 */
package net.mirivex.printservice;

import android.util.JsonWriter;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.List;

public class GetPrinters extends MobilePrintApi {
	
	public GetPrinters(String serverBaseUrl, boolean authEnabled, 
			String authUser, String authPassword) {
		super(serverBaseUrl, authEnabled, authUser, authPassword);
	}
	
	////////////////////////////////////////////////////////////////////////////
	public List<UPPrinterInfo> get(PrintersFilter filter) {
        if (LOCAL_LOGD) Log.d(LOG_TAG, "get()");
        boolean retryRequest = false;
        // Stays null unless the server answers 200 and the body's code equals Status.CODE_SUCCESS.
        // Any other status, a failure code or an IOException returns null to the caller.
        List<UPPrinterInfo> printerInfos = null;
        // The loop runs again only after a 401 when handleAuthenticationError returns true, which
        // happens only when auth was off and that call has just turned it on. A second 401 then
        // finds auth on, so at most two attempts are made.
        do {
            retryRequest = false;
            HttpURLConnection connection = null;
            try {
                connection = createConnection(APP_URL);
                sendRequest(filter, connection.getOutputStream());

                StopWatch sw = null;
                if (LOG_STATS) { sw = new StopWatch(); sw.start(); }
                // The body is already written and closed, so this call waits for the server's
                // reply. The stopwatch around it reports that wait in seconds, as milliseconds
                // divided by 1000.0.
                int responseCode = connection.getResponseCode();   
                String responseMessage = connection.getResponseMessage();
                if (LOG_STATS) { sw.stop(); Log.d(LOG_TAG, "get(): getResponseCode() duration = " + sw.elapsedMilliseconds() / 1000.0 + " seconds"); }
                if (LOCAL_LOGD) Log.d(LOG_TAG, "Server response: " + responseCode + "/" + responseMessage);
                // Called for every HTTP status, including 401 and unexpected codes, because
                // reaching this point means the server answered.
                handleConnectionSuccess();

                if (HttpURLConnection.HTTP_OK == responseCode) {
                    handleAuthenticationSuccess();
                    GetPrintersResponse response = new GetPrintersResponse(
                    		connection.getInputStream());
                    if (response.getCode() == Status.CODE_SUCCESS) {
                        printerInfos = response.getPrinterInfos();
                        if (LOCAL_LOGD) Log.d(LOG_TAG, "get(): Received " + printerInfos.size() + " printers");
                    }
                    retryRequest = false;
                } else if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {
                	retryRequest = handleAuthenticationError();
                	if (retryRequest && LOCAL_LOGD) Log.d(LOG_TAG, "get(): Received HTTP_UNAUTHORIZED.  Retrying ...");
                } else {
                    Log.e(LOG_TAG, "get(): Received unexpected response code from the server: " + responseCode);
                    retryRequest = false;
                }

            } catch (IOException e) {
                Log.e(LOG_TAG, "get(): " + e.getMessage(), e);
                handleConnectionError(e.getMessage());
            } finally {
                // Each attempt disconnects its own connection, whether it succeeded, failed or is
                // about to be retried.
                if (connection != null)
                    connection.disconnect();
            }
        } while(retryRequest);
        return printerInfos;
    }
	
	/**
	 * Appended to the base URL by createConnection to form the request address.
	 */
	private static String APP_URL = "/api/print/getprinters";
	private static boolean LOCAL_LOGD;
    private static boolean LOG_STATS;
    private static String LOG_TAG = "GetPrinters";

    private void sendRequest(PrintersFilter filter, OutputStream out)
            throws IOException {
        JsonWriter writer = null;
        try {
            writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
            filter.writeJsonStream(writer);
        } finally {
            if (writer != null) {
                try {
                    // flush pushes any bytes still buffered in the OutputStreamWriter. close then
                    // also closes the connection's output stream, which ends the request body.
                    // Errors from writeJsonStream propagate to get, while flush and close errors
                    // are only logged.
                    writer.flush();
                    writer.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "sendRequest(): " + e.getMessage());
                }
            }
        }
    }

}
