/*
 * Abstracts how a place-list item is obtained; implementations may use the database and throw
 * SQLException.
 */
package com.garsavex.activities.tripplanner

import com.garsavex.models.PlaceListItem
import java.io.Serializable
import java.sql.SQLException

interface PlaceListItemProvider : Serializable {

    @Throws(SQLException::class)
    fun getPlaceListItem(): PlaceListItem
}
