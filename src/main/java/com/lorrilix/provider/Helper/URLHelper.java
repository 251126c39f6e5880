/*
 * Holds the two endpoint URLs, each read once from a JVM system property when the class loads; the
 * availability path is appended to the base URL.
 */
package com.lorrilix.provider.Helper;

public class URLHelper {

    // Settings; the API defaults to the stand-in of stubs/.
    public static final String UPDATE_AVAILABILITY_API =
            System.getProperty("lorrilix.base_url", "http://localhost:18089/") + "api/provider/profile/available";
    public static final String STATIC_MAP_API =
            System.getProperty("lorrilix.static_map_url", "https://maps.googleapis.com/maps/api/staticmap?");
}
