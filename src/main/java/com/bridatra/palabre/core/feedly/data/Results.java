package com.bridatra.palabre.core.feedly.data;

/**
 * One feed found by search/feeds.
 */
public class Results extends FeedDescription {
}
