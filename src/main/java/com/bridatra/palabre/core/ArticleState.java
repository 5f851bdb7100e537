/*
 * Maps a stored ordinal back to a state, falling back to UNREAD when none matches, such as 5.
 */
package com.bridatra.palabre.core;

public enum ArticleState {

	UNREAD, READ, SAVED;

	public static ArticleState fromOrdinal(int i) {
		for (ArticleState type : ArticleState.values()) {
			if (type.ordinal() == i) {
				return type;
			}
		}
		return UNREAD;
	}

}
