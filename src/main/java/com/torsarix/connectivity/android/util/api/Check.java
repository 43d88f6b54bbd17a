package com.torsarix.connectivity.android.util.api;

/**
 * Argument checks that throw {@link IllegalArgumentException}.
 */
public class Check {

  private Check() {
    // nothing
  }

  /**
   * Checks if a specific parameter is null. If it is not null is returned.
   *
   * @param obj The object to check if is null.
   * @param message The message in the exception if the object is null.
   * @return The object, if it is not null.
   */
  public static <T> T requireNonNull(T obj, String message) {
    if (obj == null)
      throw new IllegalArgumentException(message + " cannot be null");
    return obj;
  }

  /**
   * Checks if an object is null or an empty String. If it is not, it is returned.
   *
   * @param obj The object to check.
   * @param message The message in the exception if the object is an empty String.
   * @return The object, if it is not null or empty.
   */
  public static <T> T requireNotEmpty(T obj, String message) {

    // A null argument throws without the message text.
    if (obj == null) {
      throw new IllegalArgumentException();
    }

    // Only Strings are checked for emptiness. Any other non-null object passes, even an empty
    // collection.
    if (obj instanceof String && ((String) obj).isEmpty()) {
      throw new IllegalArgumentException(message + " cannot be empty");
    }
    return obj;
  }
}
