package com.app.util;

/**
 * Names the ad component gives by default.
 */
public final class Constants {

    private static final String DEFAULT_NAME = "default";

    private Constants() { }

    /**
     * The same fixed name on every call.
     */
    public static String getDefaultName() {
        return DEFAULT_NAME;
    }
}
