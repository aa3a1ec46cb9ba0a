/*
 * Sends one file to the MobilePrint upload endpoint as a multipart/form-data POST and returns the
 * file name the server assigns, or null on failure. The content-type header and the body both take
 * their boundary from getFormBoundary, which creates it once per instance, so the two always
 * match. The body is written in order: the opening boundary, a form-data header naming the file, a
 * blank line, the raw file bytes, and then the closing boundary. cancel disconnects the same
 * connection that upload uses.
 */
package net.mirivex.printservice;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Calendar;

/**
 * Uploads a file to the MobilePrint application service as a multipart form and returns the file name assigned by
 * the server.
 */
public class UploadFile extends MobilePrintApi {

  private static String LOG_TAG = "UploadFile";

  private static
  boolean LOCAL_LOGD;

  private static String APP_URL = "/api/print/uploadfile";

  private static String FORM_KEY = "file";

  private static int BUFFER_SIZE = 8192;

  private static String CR_LF = "\r\n";
  private static String TWO_HYPHENS = "--";

  private String mFormBoundary;

  HttpURLConnection mConnection;

  private String getFormBoundary() {
    if (mFormBoundary == null) {
      // Twenty-seven hyphens followed by the current time in milliseconds as hex; the value is
      // cached so later calls return the same string.
      mFormBoundary = "---------------------------" + Long.toHexString(Calendar.getInstance().getTimeInMillis());
    }
    return mFormBoundary;
  }

  public UploadFile(String serverBaseUrl, boolean authEnabled, String authUser, String authPassword) {
    super(serverBaseUrl, authEnabled, authUser, authPassword);
  }

  public String upload(FileInputStream stream, String fileName) {
    if (LOCAL_LOGD) Log.d(LOG_TAG, "upload(): file name='" + fileName + "'");

    DataOutputStream outStream = null;
    String serverFileName = null;
    InputStream inStream = null;
    try {
      mConnection = createConnection(APP_URL);

      // Open the output stream of the HTTP connection
      outStream = new DataOutputStream(mConnection.getOutputStream());
      outStream.writeBytes(TWO_HYPHENS + getFormBoundary() + CR_LF);
      outStream.writeBytes("Content-Disposition: form-data; name=\"" + FORM_KEY + "\"; filename=\"" + fileName + "\"" + CR_LF);
      outStream.writeBytes(CR_LF);


      // Read file
      byte[] buffer = new byte[BUFFER_SIZE];

      // Copies the file in chunks of up to 8192 bytes until read returns -1; the caller's input
      // stream is not closed here.
      int bytes = stream.read(buffer, 0, buffer.length);
      while (bytes != -1) {
        outStream.write(buffer, 0, bytes);
        bytes = stream.read(buffer, 0, buffer.length);
      }
      outStream.writeBytes(CR_LF);
      outStream.writeBytes(TWO_HYPHENS + getFormBoundary() + TWO_HYPHENS + CR_LF);

      // Finished writing the file
      outStream.flush();
      outStream.close();

      // Get the server response
      int serverResponse = mConnection.getResponseCode();
      String serverResponseMessage = mConnection.getResponseMessage();
      if (LOCAL_LOGD)
        Log.d(LOG_TAG, "Server response: " + serverResponse + "/" + serverResponseMessage);

      // Get status or error message
      if (HttpURLConnection.HTTP_OK == serverResponse) {
        inStream = mConnection.getInputStream();
        UploadFileStatus status = new UploadFileStatus(inStream);
        if (status.getCode() == Status.CODE_SUCCESS) {
          serverFileName = status.getFileName();
          if (LOCAL_LOGD) Log.d(LOG_TAG, "upload(): unique file name='" + serverFileName + "'");
        } else {
          Log.e(LOG_TAG, "upload(): failed! Status code: " + status.getCode());
        }
      }
    } catch (IOException e) {
      Log.e(LOG_TAG, "upload(): file='" + fileName + "'. Error: " + e.getMessage());
    } finally {
      if (mConnection != null) {
        mConnection.disconnect();
      }
      if (outStream != null) {
        try {
          outStream.flush();
          outStream.close();
        } catch (IOException e) {
        }
      }
      if (inStream != null) {
        try {
          inStream.close();
        } catch (IOException e) {
        }
      }
    }

    return serverFileName;
  }

  @Override
  protected void setConnectionContentType(HttpURLConnection connection) {
    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + getFormBoundary());
  }

  /**
   * Disconnects the connection to cancel the upload
   */
  public void cancel() {
    // Any IOException this causes inside upload is caught there, and upload then returns null.
    if (mConnection != null) {
      mConnection.disconnect();
    }
  }
}
