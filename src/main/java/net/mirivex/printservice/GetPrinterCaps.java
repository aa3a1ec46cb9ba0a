/*
 * Fetches a printer's capabilities from the server by POSTing {"printerId": id} as JSON to the
 * getprintercaps path on a connection from the MobilePrintApi base class. The response body is
 * parsed by GetPrinterCapsResponse, and the caps are returned only when its status code is
 * success. Connection and authentication outcomes are reported to the base class through its
 * handle methods. A 401 repeats the whole request while handleAuthenticationError returns true.
 * Any other status, I/O error or unsuccessful parse yields null.
 */
package net.mirivex.printservice;

import android.util.JsonWriter;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;

public class GetPrinterCaps extends MobilePrintApi {
	private static String LOG_TAG = "GetPrinterCaps";
	private static boolean LOG_STATS = BuildConfig.DEBUG && true;
	private static boolean LOCAL_LOGD = BuildConfig.DEBUG && true;

	private static String APP_URL = "/api/print/getprintercaps";

	public GetPrinterCaps(String serverBaseUrl, boolean authEnabled,
			String authUser, String authPassword) {
		super(serverBaseUrl, authEnabled, authUser, authPassword);
	}

	public PrinterCaps get(String printerId) {
		if (LOCAL_LOGD)
			Log.d(LOG_TAG, "get()");

		PrinterCaps printerCaps = null;
		boolean retry;

		// Each pass opens a new connection; only the 401 branch sets retry, so every other outcome
		// ends the loop after one pass.
		do {
			retry = false;

			HttpURLConnection connection = null;
			try {
				int responseCode;
				String responseMessage;

				connection = createConnection(APP_URL);

				// The body must be written before getResponseCode, which sends the request and
				// waits for the reply.
				sendRequest(connection.getOutputStream(), printerId);

				StopWatch stopWatch = null;
				if (LOG_STATS) {
					stopWatch = new StopWatch();
					stopWatch.start();
				}
				responseCode = connection.getResponseCode();
				responseMessage = connection.getResponseMessage();
				if (LOG_STATS) {
					stopWatch.stop();
					Log.d(LOG_TAG,
							"get(): getResponseCode() duration = "
									+ stopWatch.elapsedMilliseconds()
									/ 1000.0 + " seconds");
				}
				if (LOCAL_LOGD)
					Log.d(LOG_TAG, "Server response: " + responseCode + "/"
							+ responseMessage);

				// Reported for any HTTP reply, including 401 and other error codes, because the
				// server was reached.
				handleConnectionSuccess();

				if (HttpURLConnection.HTTP_OK == responseCode) {
					handleAuthenticationSuccess();

					GetPrinterCapsResponse response = new GetPrinterCapsResponse(
							connection.getInputStream());

					// A parsed reply whose status is not success leaves printerCaps null.
					if (response.getCode() == Status.CODE_SUCCESS)
						printerCaps = response.getPrinterCaps();
				} else if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {
					retry = handleAuthenticationError();
					if (retry) {
						if (LOCAL_LOGD)
							Log.d(LOG_TAG,
									"get(): Received HTTP_UNAUTHORIZED.  Retrying ...");
						// continue jumps to the while (retry) test; the finally block still
						// disconnects this connection before the next pass.
						continue;
					}
				} else {
					Log.e(LOG_TAG,
							"get(): Received unexpected response code from the server: "
									+ responseCode);
				}
			} catch (IOException e) {
				Log.e(LOG_TAG, "get(): " + e.getMessage(), e);
				handleConnectionError(e.getMessage());
			} finally {
				if (connection != null)
					connection.disconnect();
			}

		} while (retry);

		return printerCaps;
	}

	/**
	 * Writes the single-field JSON object as UTF-8; closing the writer also closes the
	 * connection's output stream. Errors from flush or close are logged, not thrown, while an
	 * error while writing still propagates to get.
	 */
	private void sendRequest(OutputStream os, String printerId)
			throws IOException {
		StopWatch stopWatch = null;
		if (LOG_STATS) {
			stopWatch = new StopWatch();
			stopWatch.start();
		}

		JsonWriter writer = null;
		try {
			writer = new JsonWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.beginObject();
			writer.name("printerId").value(printerId);
			writer.endObject();
		} finally {
			if (writer != null) {
				try {
					writer.flush();
					writer.close();
				} catch (IOException e) {
					Log.e(LOG_TAG, "sendRequest(): " + e.getMessage(), e);
				}

				if (LOG_STATS) {
					stopWatch.stop();
					Log.d(LOG_TAG,
							"sendRequest(): duration = "
									+ (stopWatch.elapsedMilliseconds() / 1000.0)
									+ " seconds");
				}
			}
		}
	}
}
