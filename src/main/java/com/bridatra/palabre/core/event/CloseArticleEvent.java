/*
 * Carries no data; subscribers react only to the event type.
 */
package com.bridatra.palabre.core.event;

public class CloseArticleEvent extends Event {

}
