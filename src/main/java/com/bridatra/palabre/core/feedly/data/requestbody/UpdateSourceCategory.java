/*
 * One category entry with an id and a label, used in UpdateSource's list of categories.
 */
package com.bridatra.palabre.core.feedly.data.requestbody;

public class UpdateSourceCategory {
    public String id;
    public String label;
}
