/*
 * Plain record for one article row, with public fields read and written directly.
 */
package com.bridatra.palabre.data;

public class Article2 {
    public long rowId;

    public String url;

    public String title;

    public long timestamp;

    public boolean read;

    public String thumbnailUrl;

    public long sourceId;
}
