/*
 * Event naming a PremiumActivity product card, fixed at construction.
 */
package com.bridatra.palabre.core.event;

import com.bridatra.palabre.ui.activity.PremiumActivity;

public class PremiumEvent extends Event {

	private final PremiumActivity.PremiumCard product;
	
	/**
	 * Without an argument the product defaults to REMOVE_ADS.
	 */
	public PremiumEvent() {
		this.product = PremiumActivity.PremiumCard.REMOVE_ADS;
	}

	public PremiumEvent(PremiumActivity.PremiumCard product) {
		this.product = product;
	}

	public PremiumActivity.PremiumCard getProduct() {
		return product;
	}
}
