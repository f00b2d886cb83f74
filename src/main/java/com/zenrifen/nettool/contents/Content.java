/*
 * Holds shared public static constants: an instance number, a channel label, and strings naming
 * device id, first run, location permission and language.
 */
package com.zenrifen.nettool.contents;

public class Content {
    public static int INSTANCE_ID = 23;
    public static String CHANNEL = "local dl";
    public static String DEVICE_ID = "deviceId";
    // parameters
    public static String FIRST = "first";
    public static String LOCATION_PERMISSION = "location_permission";
    public static String LANGUAGE = "mLanguage";

}
