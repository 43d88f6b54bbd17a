/*
 * Detects and parses HTML meta refresh tags in a page body into a MetaRefresh holding the body,
 * the delay in seconds and the redirect target. existsMetaRefresh is a cheap text search;
 * parseContent does the full jsoup parse.
 */
package com.torsarix.connectivity.android.util;

import com.torsarix.connectivity.android.model.MetaRefresh;
import com.torsarix.connectivity.android.util.api.StringUtils;
import com.torsarix.connectivity.android.util.log.FonLog;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MetaRefreshUtil {

  private static final Class LOG_CLASS = MetaRefreshUtil.class;
  private static final String LOG_TAG = "META-REF-UTIL";

  private MetaRefreshUtil() {
    // Utility class
  }

  /**
   * Case-insensitive search for http-equiv with a double- or single-quoted refresh value; content
   * must not be null.
   */
  public static boolean existsMetaRefresh(String content) {
    return content.toLowerCase().contains("http-equiv=\"refresh\"")
        || content.toLowerCase().contains("http-equiv='refresh'");
  }

  public static MetaRefresh parseContent(String content) {

    try {
      org.jsoup.nodes.Document document = Jsoup.parse(content);
      Elements metaTagList = document.getElementsByTag("meta");
      for (Element metaTag : metaTagList) {

        if (metaTag.attr("http-equiv").equalsIgnoreCase("refresh")) {
          String refreshContent = StringUtils.deleteWhitespace(metaTag.attr("content"));
          // For content "5; url='/next'", whitespace removal gives "5;url='/next'", so the delay
          // is 5 and the redirection after the prefix and quotes are stripped is /next.
          int refreshTime = Integer.parseInt(refreshContent.substring(0, refreshContent.indexOf(';')));
          // Skips the "url=" prefix after the semicolon
          String redirection = refreshContent.substring(refreshContent.indexOf(';') + 1).substring(4);
          redirection = StringUtils.replaceLiteral(redirection);
          return new MetaRefresh(content, refreshTime, redirection);
        }
      }
    } catch (Exception ex) {
      // Any parse failure, such as a missing ';' or a non-numeric delay, is logged and falls
      // through to the same result as no refresh tag: delay -1 and null redirect.
      FonLog.printError(LOG_CLASS, LOG_TAG, ex.toString(), ex);
    }
    return new MetaRefresh(content, -1, null);
  }
}
