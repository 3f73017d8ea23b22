/*
 * Accepts a guide only when it is downloaded and accessible to the given user id.
 */
package com.garsavex.activities.welcome

import com.garsavex.guide.GuideDataModel

class ValidGuideFilter(private val userId: Long) : (GuideDataModel) -> Boolean {
    override fun invoke(p: GuideDataModel) = p.isDownloaded && p.isAccessible(userId)
}
