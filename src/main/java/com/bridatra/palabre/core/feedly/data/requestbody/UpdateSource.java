/*
 * A request body that pairs a source id with a list of category entries, each with an id and a
 * label.
 */
package com.bridatra.palabre.core.feedly.data.requestbody;

import java.util.List;

public class UpdateSource {
    public String id;
    public List<UpdateSourceCategory> categories;
}
