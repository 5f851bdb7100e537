/*
 * Carries a list of ids that starts empty, so callers can add ids without creating the list.
 */
package com.bridatra.palabre.core.feedly.data.requestbody;

import java.util.ArrayList;
import java.util.List;

public class IdList {
    public List<String> ids = new ArrayList<>();

}
