/*
 * Maps a TransientGuide to the GuideList data model that has the same guide id; the result is
 * nullable.
 */
package com.garsavex.activities.welcome

import com.garsavex.guide.GuideDataModel
import com.garsavex.guide.GuideList
import com.garsavex.models.TransientGuide

class GuideDataModelLookup(private val guideList: GuideList) : (TransientGuide) -> GuideDataModel? {
    override fun invoke(p: TransientGuide) = guideList.getGuideDataModel(p.guideId)
}
