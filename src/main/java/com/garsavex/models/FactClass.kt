/*
 * Fact value kinds; UNKNOWN is the fallback for unmatched stored names.
 */
package com.garsavex.models

enum class FactClass {
	UNKNOWN,
	TEXT,
	PRICE_RANGE,
	DURATION_RANGE
}
