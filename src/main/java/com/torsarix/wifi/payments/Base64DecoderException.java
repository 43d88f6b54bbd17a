package com.torsarix.wifi.payments;

/** Thrown when a Base64 string cannot be decoded. */
public class Base64DecoderException extends Exception {
    public Base64DecoderException(String message) {
        super(message);
    }
}
