package com.garsavex.migration

import android.content.Context
import android.os.Handler

import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.models.PlaceListItem
import com.garsavex.models.PlaceListItemData
import com.garsavex.models.PlaceListItemDataType
import com.garsavex.models.PlaceListItemType
import com.garsavex.models.PlaceListToPlaceListItem

import java.util.concurrent.Callable

class TripPlannerDataMigrationHandler : MigrationManager.MigrationHandler {

	override fun migrate(context: Context, uiHandler: Handler) {
		val dbHelper = DBHelperFactory.getHelper(DatabaseType.CORE)
		dbHelper.doInTransactionIfSupported(Callable<Int> {
			val placeListDao = dbHelper.placeListDao
			val placeListItemDao = dbHelper.placeListItemDao
			val placeListToPlaceListItemDao = dbHelper.placeListToPlaceListItemDao
			val placeListItemDataDao = dbHelper.placeListItemDataDao

			// Shift existing items down and insert a day separator at the start of each list
			for (placeList in placeListDao.queryBuilder().where().eq("isDeleted", false).query()) {
				// The shift runs before the new link exists, so only the old items move: sequences
				// 1, 2, 3 become 2, 3, 4, and the separator takes 1.
				placeListToPlaceListItemDao.executeRaw("UPDATE PlaceListToPlaceListItem SET sequence = sequence + 1 WHERE placeListId = ? AND isDeleted = 0;", placeList.placeListId.toString())

				val dayStartPlcLstItm = PlaceListItem()
				dayStartPlcLstItm.type = PlaceListItemType.SEPARATOR
				// The item is inserted first so it exists when the data row and link row below are
				// written for it.
				placeListItemDao.create(dayStartPlcLstItm)
				val dayStartPlcLstItmDt = PlaceListItemData(dayStartPlcLstItm, PlaceListItemDataType.AUTO_GENERATED_DAY, "1")
				placeListItemDataDao.createOrUpdate(dayStartPlcLstItmDt)
				val dayStartPlcLstToPlcLstItm = PlaceListToPlaceListItem(placeList, dayStartPlcLstItm)
				dayStartPlcLstToPlcLstItm.sequence = 1
				placeListToPlaceListItemDao.create(dayStartPlcLstToPlcLstItm)
			}

			// This runs once, not per list, and has no filter on list, so it also covers rows of
			// deleted lists.
			dbHelper.placeListDataDao.executeRaw("DELETE FROM PlaceListData WHERE placeListDataTypeId = 2;")
		})
	}

}
