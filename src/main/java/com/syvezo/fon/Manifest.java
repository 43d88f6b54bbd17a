package com.syvezo.fon;

/**
 * Custom permission names, each prefixed with the app package "com.syvezo.fon".
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.syvezo.fon.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.syvezo.fon.permission.MAPS_RECEIVE";
    }
}
