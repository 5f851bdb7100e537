/*
 * Path strings that tag Wearable messages and data items. The wear service matches REFRESH and
 * BITMAP, and BitmapUtils sends GET_BITMAP with a URL as payload.
 */
package com.bridatra.palabre.common;

public class MessagingPathes {

    public static final String REFRESH = "/REFRESH";
    public static final String REFRESH_NEEDED = "/REFRESH_NEEDED";
    public static final String BITMAP = "/BITMAP";
    public static final String GET_BITMAP = "/GET_BITMAP";
    public static final String MARK_AS_SAVED = "/MARK_AS_SAVED";
    public static final String MARK_AS_READ = "/MARK_AS_READ";

}
