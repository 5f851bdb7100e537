/*
 * A request body with an action and a type, lists of category and feed ids, and an asOf long
 * value.
 */
package com.bridatra.palabre.core.feedly.data.requestbody;

import java.util.List;

public class ArticleReadBefore {
    public String action;
    public String type;
    public List<String> categoryIds;
    public List<String> feedIds;
    public long asOf;
}
