/*
 * Selector that returns a GuideDataModel's guide id.
 */
package com.garsavex.activities.welcome

import com.garsavex.guide.GuideDataModel

object GuideIdSelector : (GuideDataModel) -> Int {
    override fun invoke(p: GuideDataModel) = p.guideId
}
