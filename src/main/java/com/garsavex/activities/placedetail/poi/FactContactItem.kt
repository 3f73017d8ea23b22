/*
 * Contact row holding one Fact, whose type id and value the plugin shows.
 */
package com.garsavex.activities.placedetail.poi

import com.garsavex.models.Fact

data class FactContactItem(
        val fact: Fact
) : ContactItem()
