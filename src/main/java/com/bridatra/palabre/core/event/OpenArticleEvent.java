/*
 * Marker event; it adds nothing to the empty Event base.
 */
package com.bridatra.palabre.core.event;

public class OpenArticleEvent extends Event {
}
