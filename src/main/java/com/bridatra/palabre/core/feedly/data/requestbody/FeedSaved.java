/*
 * A request body with public fields for an action, a type and a set of entry ids.
 */
package com.bridatra.palabre.core.feedly.data.requestbody;

import java.util.Set;

public class FeedSaved {
    public String action;
    public String type;
    public Set<String> entryIds;

}
