/*
 * Data for one map-snapshot row: image path, icon, and the icon's two tint colors.
 */
package com.garsavex.activities.placedetail

import com.garsavex.map.provider.MapIcon

data class MapSnapshotItem(
    val snapshotPath: String,
    val icon: MapIcon,
    val iconBackgroundColor: Int,
    val iconForegroundColor: Int
)
