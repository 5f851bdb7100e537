/*
 * Marker event with no fields; only its type carries meaning.
 */
package com.bridatra.palabre.core.bus;

public class ArticleOpenedEvent extends EventBusEvent {

}
