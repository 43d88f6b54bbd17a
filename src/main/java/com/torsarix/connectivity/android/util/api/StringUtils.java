/*
 * String helpers used when parsing refresh tags: one strips all whitespace and one removes quote
 * characters.
 */
package com.torsarix.connectivity.android.util.api;

import android.support.annotation.Nullable;

import java.util.regex.Pattern;

public class StringUtils {

  private StringUtils() {
    // Utility class
  }


  public static String deleteWhitespace(String str) {

    if (str == null) {
      return null;
    }

    if (str.isEmpty()) {
      return str;
    }

    int sz = str.length();
    char[] chs = new char[sz];
    int count = 0;
    for (int i = 0; i < sz; i++) {
      if (!Character.isWhitespace(str.charAt(i))) {
        chs[count++] = str.charAt(i);
      }
    }

    // Returns the same instance when nothing was removed; e.g. " a b" has count 2 of 4, so a new
    // "ab" is built.
    if (count == sz) {
      return str;
    }

    return new String(chs, 0, count);
  }

  @Nullable
  public static String replaceLiteral(String text) {

    if (text == null || text.isEmpty()) {
      return text;
    }

    // Removes every single and double quote anywhere in the text, not only at the ends;
    // Pattern.quote makes each one a literal regex.
    return text.replaceAll(Pattern.quote("'"), "")
        .replaceAll(Pattern.quote("\""), "");
  }

}
