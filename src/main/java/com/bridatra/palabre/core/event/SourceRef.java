/*
 * Immutable pairing of a BillingHelper with a URL string, both set at construction; it does not
 * extend Event.
 */
package com.bridatra.palabre.core.event;

import com.bridatra.palabre.billing.BillingHelper;

public class SourceRef {

	private final BillingHelper source;
	private final String url;

	public SourceRef(BillingHelper source, String url) {
		this.source = source;
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public BillingHelper getSource() {
		return source;
	}
}
