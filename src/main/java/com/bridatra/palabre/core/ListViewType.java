/*
 * Holds the article list layouts, each tied to an integer code. Preferences store that code as a
 * string; fromCode maps it back and falls back to MAGAZINE.
 */
package com.bridatra.palabre.core;

import android.content.SharedPreferences;

public enum ListViewType {

	MAGAZINE(0), LIST_BIG(1), LIST(2);

	private final int code;

	private ListViewType(int code) {
		this.code = code;
	}

	public static ListViewType fromCode(int code) {
		for (ListViewType listViewType : ListViewType.values()) {
			if (code == listViewType.code)
				return listViewType;
		}
		return MAGAZINE;
	}

	public static ListViewType fromPreferences(SharedPreferences preferences) {
		// The default "0" yields MAGAZINE, and "7" also yields MAGAZINE; a non-numeric string
		// makes parseInt throw NumberFormatException.
		return fromCode(Integer.parseInt(preferences.getString("LIST_VIEW_TYPE", "0")));
	}
}
