/*
 * Serializable data holder for one article, with public fields and its date stored as a long.
 */
package com.bridatra.palabre.common.data;

import java.io.Serializable;

public class Article implements Serializable {

	public long id;
	public String title;
	public String description;
	public String imageURL;
	public long date;
	public String feedlyId;
	public String source;
	public String sourceIcon;
	
}
