package com.torsarix.connectivity.android.receivers.model;

/**
 * An alarm event, carrying the extra data the alarm was started with.
 */
public class Alarm {

    private final String extraData;

    public Alarm(String extraData) {
        this.extraData = extraData;
    }

    public String getExtraData() {
        return extraData;
    }
}
