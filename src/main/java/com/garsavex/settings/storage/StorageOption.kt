package com.garsavex.settings.storage

/**
 * One storage root offered by StoragePickerFragment; free and total space are -1 where the root
 * cannot be fully accessed.
 */
data class StorageOption(
        val title: String,
        val path: String,
        val freeSpace: Long,
        val totalSpace: Long,
        val isCurrent: Boolean,
        val isRemovable: Boolean,
        val requiresGoToSettings: Boolean
)
