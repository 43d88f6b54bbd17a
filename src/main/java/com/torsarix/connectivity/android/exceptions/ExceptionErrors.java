/*
 * Error-message constants logged when the API is used before initialization.
 */
package com.torsarix.connectivity.android.exceptions;

public interface ExceptionErrors {

    String NEEDS_INITIALIZATION = "The method initialize in AndroidConnectivityAPI has not been called";
}
