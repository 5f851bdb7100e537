package app.common;

/**
 * The available time period scalings.
 */
public enum RetryPolicy {

	INCREMENTAL,
	EXPONENTIAL,
	NONE;
}
