/*
 * Holds the dotting settings taken from system properties. DEBUG is read once when the class
 * loads, while serverUrl reads its property on every call, so a test can set the property just
 * before the first request.
 */
package com.qh.dot;

/**
 * Settings of the dotting code, read once from system properties.
 */
public class DottingEnv {

    /**
     * The debug traces; on only when the system property qh.dotting.debug is "true".
     */
    public static final Boolean DEBUG = Boolean.getBoolean("qh.dotting.debug");

    public static int APP_TYPE = 0;

    /**
     * With the system property qh.dotting.server set (for example "http://127.0.0.1:8080"), the
     * scheme and host of url are replaced by it; unset, url stands.
     */
    public static String serverUrl(String url) {
        String server = System.getProperty("qh.dotting.server");
        if (null == server || server.isEmpty())
            return url;
        // Keeps everything from the first '/' after "//", i.e. the path and query, and puts the
        // property value in front; a url whose path is "/d/bus?x=1" becomes the property value
        // followed by "/d/bus?x=1".
        return server + url.substring(url.indexOf('/', url.indexOf("//") + 2));
    }
}
