package com.bridatra.palabre.common.data;

/**
 * Plain data holder with public mutable fields and no validation.
 */
public class Article {

	public long id;
	public String title;
	public String description;
	public String imageURL;
	public long date;
	public String feedlyId;
	public String source;
	public String sourceIcon;
	
}
