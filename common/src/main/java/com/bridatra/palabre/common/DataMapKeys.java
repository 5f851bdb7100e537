/*
 * Key names for values read from a Wearable DataMap; the wear service reads its image asset under
 * BITMAP.
 */
package com.bridatra.palabre.common;

public class DataMapKeys {
    public static String ARTICLES = "articles";
    public static final String BITMAP = "bitmap";
}
