package com.garsavex.activities.phrasebook

/**
 * A row of the phrase search list: any item that one of the list adapter's plugins shows (phrases,
 * section headers, dividers, the empty message, the upgrade and container upsell rows).
 */
typealias VisitableWrapperViewModel = Any
