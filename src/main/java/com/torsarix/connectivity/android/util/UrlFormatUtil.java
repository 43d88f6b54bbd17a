/*
 * Ensures a URL ends with a slash; e.g. "a/b" becomes "a/b/".
 */
package com.torsarix.connectivity.android.util;

public class UrlFormatUtil {

  private UrlFormatUtil() {
    // Utility class
  }

  public static String formatUrlEnd(String url) {

    if (!url.endsWith("/")) {
      url = url.concat("/");
    }
    return url;
  }
}
