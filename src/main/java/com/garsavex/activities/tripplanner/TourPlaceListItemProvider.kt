package com.garsavex.activities.tripplanner

import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.models.Language
import com.garsavex.models.PlaceListItem
import com.garsavex.models.PlaceListItemData
import com.garsavex.models.PlaceListItemDataType
import com.garsavex.models.PlaceListItemType

import java.sql.SQLException

/**
 * A [PlaceListItemProvider] retrieving data from a [Tour].
 */
class TourPlaceListItemProvider(private val fullTourId: String, val language: Language) : PlaceListItemProvider {

    /**
     * Returns the non-deleted item for the tour, creating and storing one with its data entries if
     * none exists yet.
     */
    @Throws(SQLException::class)
    override fun getPlaceListItem(): PlaceListItem {
        val helper = DBHelperFactory.getHelper(DatabaseType.CORE)

        // check for existing one
        var result = helper.placeListItemDao.getNonDeletedItemForTour(fullTourId)

        if (result == null) {
            result = PlaceListItem()

            // create the PlaceListItem and its data in one transaction so that it's either written in full or not at all.
            helper.doInTransactionIfSupported {
                // A missing tour throws inside the transaction, so nothing for this item is
                // written; the exception reaches the caller.
                val tour = helper.tourDao.find(fullTourId, language) ?: throw NullPointerException()

                result.type = PlaceListItemType.TOUR
                helper.placeListItemDao.create(result)
                val placeListItemDataDao = helper.placeListItemDataDao
                // The data entries reference result, so it must be created before them to have its
                // identity.
                placeListItemDataDao.createOrUpdate(PlaceListItemData(result, PlaceListItemDataType.FULL_TOUR_ID, fullTourId))
                placeListItemDataDao.createOrUpdate(PlaceListItemData(result, PlaceListItemDataType.NAME, tour.name))

                // reload the item after its data entries were written
                helper.placeListItemDao.refresh(result)
            }
        }

        return result
    }
}
