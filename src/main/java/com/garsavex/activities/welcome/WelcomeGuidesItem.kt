package com.garsavex.activities.welcome

import com.garsavex.guide.GuideDataModel

data class WelcomeGuidesItem(val guides: List<GuideDataModel>) {

    // Items of this type are equal regardless of their content
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Any two instances compare equal, so a list diff treats a new guide list as the same
        // item.
        return javaClass == other?.javaClass
    }

    /**
     * Matches equals: every instance shares one hash.
     */
    override fun hashCode(): Int = javaClass.hashCode()
}
