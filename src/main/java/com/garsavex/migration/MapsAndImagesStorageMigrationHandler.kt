/*
 * Moves map and photo storage to the user's preferred location after an upgrade, unless the map
 * provider names its own preferred directory or the preference already points at the internal
 * files directory. Components that fail to move are saved to preferences as a comma-separated list
 * of enum names, and unmovedFromString turns that text back into a set.
 */
package com.garsavex.migration

import android.content.Context
import android.os.Handler
import com.garsavex.helpers.StorageManager
import com.garsavex.helpers.UserSharedPreferences
import com.garsavex.map.provider.MapProviderFactory
import com.garsavex.settings.storage.StoragePickerFragment
import java.io.File

class MapsAndImagesStorageMigrationHandler : MigrationManager.MigrationHandler {

    override fun migrate(context: Context, uiHandler: Handler) {
        val prefs = UserSharedPreferences.get()

        val mapProvider = MapProviderFactory.getMapProvider(context)

        val internalFilesDirReplacement = mapProvider.getPreferredStorageDirectory()
        val userPreferredStoragePath = prefs.userPreferredStoragePath
        val userPreferredStorage = File(userPreferredStoragePath)

        if (internalFilesDirReplacement != null || userPreferredStorage == StorageManager.getInstance().internalFilesDir) {
            return
        }

        val componentsToMove = setOf(StoragePickerFragment.MovableComponent.MAPS, StoragePickerFragment.MovableComponent.PHOTOS)
        val result = StoragePickerFragment.changeStoragePath(userPreferredStorage, componentsToMove = componentsToMove)
        if (result.success) {
            return
        }

        // Example: if only MAPS moved, the stored string is "PHOTOS".
        prefs.mapAndImagesStorageMigrationUnmoved = componentsToMove.filter { !result.movedComponents.contains(it) }
                .joinToString(",")
    }

    companion object {
        @JvmStatic
        fun unmovedFromString(unmoved: String): Set<StoragePickerFragment.MovableComponent> {
            val unmovedNames = unmoved.split(",").toSet()
            return StoragePickerFragment.MovableComponent.values().filter { c -> unmovedNames.contains(c.name) }.toSet()
        }
    }

}
