/*
 * Sends a ping request to the print server and turns an HTTP 200 reply into a PingResponse. The
 * request needs no authentication, and every failure, whether a missing URL, a non-200 status or
 * an I/O error, comes back as null rather than as an exception.
 */
package net.mirivex.printservice;

import android.util.JsonWriter;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;

/**
 * This class implements API - "ping".
 */
public class Ping extends MobilePrintApi {
	private static final String LOG_TAG = "Ping";
	private static boolean LOCAL_LOGD;
	private static final String API_URL = "/api/print/ping";

	/**
	 * Конструктор.
	 * @param baseUrl	Базовый Url, куда посылается запрос.
	 */
	public Ping(String baseUrl) {
		// Authentication is turned off and both credentials are empty, since ping needs neither.
		super(baseUrl, false, "", "");
	}

	/**
	 * Отправка запроса к серверу.
	 * @return Полученный от сервера ответ.
	 */
	public PingResponse get()  {
		// Returns null without opening a connection when no base URL is set.
		if (mServerBaseUrl == null || mServerBaseUrl.isEmpty()) {
			return null;
		}

		HttpURLConnection httpConnection = null;
		try {
			httpConnection = createConnection(API_URL);
			// The body must be fully written before getResponseCode() is called, since reading the
			// status completes the request.
			sendRequest(httpConnection.getOutputStream());

			if (LOCAL_LOGD) Log.d(LOG_TAG, android.os.Process.myTid() + " Server response: " + httpConnection.getResponseCode() + "/" + httpConnection.getResponseMessage());

			// Any status other than 200, such as 401 or 500, is reported the same way as a network
			// failure.
			if (HttpURLConnection.HTTP_OK != httpConnection.getResponseCode()) {
				return null;
			}
			return new PingResponse(httpConnection.getInputStream());
		} catch (IOException e) {
			Log.e(LOG_TAG, "get(): " + e.getMessage(), e);
			return null;
		} finally {
			// Disconnect runs on every path, including after the PingResponse has been built from
			// the stream.
			if (httpConnection != null)	httpConnection.disconnect();
		}
	}

	/**
	 * Формирование запроса к серверу.
	 */
	private void sendRequest(OutputStream outputStream) throws IOException {
		JsonWriter writer = null;
		try {
			writer = new JsonWriter(new OutputStreamWriter(outputStream, "UTF-8"));
			writer.beginObject();
			  // The request body is the single-field object {"ping":"ping"}.
			  writer.name("ping").value("ping");
			writer.endObject();
		} finally {
			if (writer != null) {
				try {
					// Errors from flush or close are only logged, so get() goes on to read the
					// response status.
					writer.flush();
					writer.close();
				} catch (Exception e) {
					Log.e(LOG_TAG, "sendRequest(): " + e.getMessage(), e);
				}
			}
		}
	}
}
