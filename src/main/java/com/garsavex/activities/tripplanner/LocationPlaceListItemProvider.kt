/*
 * Supplies the place-list item for a guide location. A non-deleted item already stored for the
 * location id is reused. Otherwise a new location-type item is created in the core database with
 * its guide id, location id, name, category, latitude and longitude data rows, inside one
 * transaction where the helper supports it. The location details are read from the guide database
 * for the given guide and language.
 */
package com.garsavex.activities.tripplanner

import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.models.Language
import com.garsavex.models.PlaceListItem
import com.garsavex.models.PlaceListItemData
import com.garsavex.models.PlaceListItemDataType
import com.garsavex.models.PlaceListItemType
import java.sql.SQLException
import java.util.concurrent.Callable

class LocationPlaceListItemProvider(
    val locationId: Int,
    val guideId: Int,
    val language: Language
) : PlaceListItemProvider {

    @Throws(SQLException::class)
    override fun getPlaceListItem(): PlaceListItem {
        val coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE)
        val guideHelper = DBHelperFactory.getHelper(guideId, DatabaseType.GUIDES)
        // Returning the stored item here keeps a second item from being created for the same
        // location.
        coreHelper.placeListItemDao.getNonDeletedItemForPoi(locationId)?.let { return it }

        val placeListItem = PlaceListItem()

        coreHelper.doInTransactionIfSupported(
            Callable {
                val guideLocation = guideHelper.guideLocationDao.getGuideLocationWithId(locationId, guideId, language)

                placeListItem.type = PlaceListItemType.GARSAVEX_LOCATION
                // The item must be created first so the data rows below can reference it.
                coreHelper.placeListItemDao.create(placeListItem)

                val placeListItemDataDao = coreHelper.placeListItemDataDao
                placeListItemDataDao.createOrUpdate(PlaceListItemData(placeListItem, PlaceListItemDataType.GUIDE_ID, guideId.toString()))
                placeListItemDataDao.createOrUpdate(PlaceListItemData(placeListItem, PlaceListItemDataType.LOCATION_ID, locationId.toString()))
                placeListItemDataDao.createOrUpdate(PlaceListItemData(placeListItem, PlaceListItemDataType.NAME, guideLocation.name))
                placeListItemDataDao.createOrUpdate(PlaceListItemData(placeListItem, PlaceListItemDataType.LOCATION_TYPE_ID, guideLocation.categorySubId.toString()))
                placeListItemDataDao.createOrUpdate(PlaceListItemData(placeListItem, PlaceListItemDataType.LATITUDE, guideLocation.latitude.toString()))
                placeListItemDataDao.createOrUpdate(PlaceListItemData(placeListItem, PlaceListItemDataType.LONGITUDE, guideLocation.longitude.toString()))

                // Rereads the item from the database after its data rows are written, so the
                // returned object reflects the stored state.
                coreHelper.placeListItemDao.refresh(placeListItem)
            }
        )

        return placeListItem
    }
}
