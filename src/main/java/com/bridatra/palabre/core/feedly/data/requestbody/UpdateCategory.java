/*
 * A request body with a single public label field, which is null until assigned.
 */
package com.bridatra.palabre.core.feedly.data.requestbody;

public class UpdateCategory {
    public String label;
}
