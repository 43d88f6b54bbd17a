/* STAND-IN for the CartoDB Java client (served by no registry here): a failed query. */
package com.cartodb;

public class CartoDBException extends Exception {

    public CartoDBException(String message) {
        super(message);
    }

    public CartoDBException(String message, Throwable cause) {
        super(message, cause);
    }
}
