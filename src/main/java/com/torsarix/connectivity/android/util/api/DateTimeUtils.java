/*
 * Whole minutes from firstDate to secondDate in milliseconds, truncated; e.g. 150000 ms apart
 * gives 2.
 */
package com.torsarix.connectivity.android.util.api;

import java.util.concurrent.TimeUnit;

public class DateTimeUtils {

  private DateTimeUtils() {
    // Utility class
  }

  public static long minuteDifference(long firstDate, long secondDate) {
    return TimeUnit.MILLISECONDS.toMinutes(secondDate - firstDate);
  }
}
