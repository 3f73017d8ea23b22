/*
 * Holds one phrase row's two texts, its file path and its locked state.
 */
package com.garsavex.activities.phrasebook

data class PhraseItem(
    val translated: String,
    val original: String,
    val filePath: String,
    val sectionCommonName: String,
    val locked: Boolean
)
