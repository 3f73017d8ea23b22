/*
 * ORMLite entity recording a fact filter for a location type, fact type, guide and language, which
 * together form a unique combination. The fact class is stored as its enum name string, and the
 * factClass getter turns it back into a FactClass value.
 */
package com.garsavex.models

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import com.garsavex.database.dao.LocationFactFilterableDao

@DatabaseTable(daoClass = LocationFactFilterableDao::class)
data class LocationFactFilterable(
		@DatabaseField(columnName = COLUMN_LOCATION_TYPE, uniqueCombo = true) var locationType: Int,
		@DatabaseField(columnName = COLUMN_FACT_TYPE, uniqueCombo = true) var factType: Int,
		@DatabaseField(columnName = COLUMN_GUIDE_ID, uniqueCombo = true) var guideId: Int,
		@DatabaseField(columnName = COLUMN_LANGUAGE, uniqueCombo = true) var language: Language?,
		@DatabaseField(columnName = COLUMN_FACT_CLASS) private var factClassName: String,
		@DatabaseField(columnName = COLUMN_SEQ_ORDER) var seqOrder: Int) {

	/**
	 * ORMLite builds rows through a no-argument constructor; here the language is null, the class
	 * name is empty and seqOrder is -1.
	 */
	constructor() : this(0, 0, 0, null, "", -1)

	/**
	 * The match is exact and case-sensitive: "PRICE_RANGE" yields PRICE_RANGE, while "price_range"
	 * or "" yields UNKNOWN.
	 */
	val factClass: FactClass
		get() {
			for (factClass in FactClass.values()) {
				if (factClass.name == factClassName) {
					return factClass
				}
			}
			return FactClass.UNKNOWN
		}

	companion object {
		const val COLUMN_LOCATION_TYPE = "locationTypeId"
		const val COLUMN_FACT_TYPE = "factTypeId"
		const val COLUMN_GUIDE_ID = "guideId"
		const val COLUMN_LANGUAGE = "language"
		const val COLUMN_FACT_CLASS = "factClass"
		const val COLUMN_SEQ_ORDER = "seqOrder"
	}
}
