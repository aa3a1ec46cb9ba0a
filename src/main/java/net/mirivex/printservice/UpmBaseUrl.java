/*
 * Passes a URL through BaseUrl.verify, then appends "upm" (adding a slash first if needed) unless
 * it already ends with it.
 */
package net.mirivex.printservice;

public class UpmBaseUrl extends BaseUrl {
  public static final String APP_NAME = "upm";

  public static String verify(String url) {
    url = BaseUrl.verify(url);
    if (!url.endsWith(APP_NAME)) {
      StringBuilder builder = new StringBuilder(url);
      if (!url.endsWith("/")) {
        builder.append("/");
      }
      builder.append(APP_NAME);
      url = builder.toString();
    }
    return url;
  }
}
