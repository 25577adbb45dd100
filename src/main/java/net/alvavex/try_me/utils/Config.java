/*
 * Holds the API version string as a public static field that is not final.
 */
package net.alvavex.try_me.utils;

public class Config {
    public static String API_VERSION = "v1.4";
}
