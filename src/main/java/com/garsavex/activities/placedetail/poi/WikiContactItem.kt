/*
 * A ContactItem variant that carries a wiki Chapter to present.
 */
package com.garsavex.activities.placedetail.poi

import com.garsavex.models.Chapter

data class WikiContactItem(
        val wikiChapter: Chapter
) : ContactItem()
