package net.mirivex.printservice;

import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Client-side implementation of a MobilePrint JSON response to an upload file request
 */
public class UploadFileStatus extends Status {

  private String mFileName;

  /**
   * Gets the file name as returned by the server
   */
  public String getFileName() {
    return mFileName;
  }

  public UploadFileStatus(InputStream stream) throws IOException {
    super(stream);
  }

  /**
   * Parses the JSON and extracts values
   */
  @Override
  protected void readNextValue(JsonReader reader, String name) throws IOException {
    // Only "fileName" is taken here; every other key is left to Status. The name stays null if the
    // reply lacks it.
    if (name.equals("fileName")) {
      mFileName = reader.nextString();
    } else {
      super.readNextValue(reader, name);
    }
  }
}
