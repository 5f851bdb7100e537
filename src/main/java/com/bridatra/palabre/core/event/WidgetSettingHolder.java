/*
 * Immutable wrapper around a WidgetType set at construction; unlike the events here it does not
 * extend Event.
 */
package com.bridatra.palabre.core.event;

import com.bridatra.palabre.provider.widgets.model.WidgetType;

public class WidgetSettingHolder {

	private final WidgetType setting;

	public WidgetSettingHolder(WidgetType setting) {
		this.setting = setting;
	}

	public WidgetType getSetting() {
		return setting;
	}
}
