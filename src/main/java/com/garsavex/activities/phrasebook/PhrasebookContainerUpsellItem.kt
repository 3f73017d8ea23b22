package com.garsavex.activities.phrasebook

import com.garsavex.models.Guide

/**
 * Row that offers the full guide of the phrasebook's location in the container app.
 */
data class PhrasebookContainerUpsellItem(
    val guide: Guide,
    val message: String
)
