/*
 * Maps numeric ids to media categories; fromId returns UNKNOWN for any id other than 21.
 */
package com.garsavex.models

import kotlin.jvm.JvmStatic

enum class LocationMediaCategory(val id: Int) {
	UNKNOWN(-1),
	GENERIC_IMAGE(21);

	companion object {
		@JvmStatic fun fromId(id: Int): LocationMediaCategory {
			for (locationFactCategory in values()) {
				if (id == locationFactCategory.id) {
					return locationFactCategory
				}
			}
			return UNKNOWN
		}
	}
}
