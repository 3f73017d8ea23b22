package com.garsavex.activities.tripplanner

/**
 * Written for the gap (no file defined it): the refresh of a [DayOverviewFragment]
 * (refreshListTask) as one object, through which its steps RefreshListLoad,
 * RefreshListPlaceListUpdate and RefreshListFinish reach the fragment.
 */
internal class RefreshListTask(val fragment: DayOverviewFragment)
